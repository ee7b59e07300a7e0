/*
 * Runnable that replaces dialog 3 with dialog 2 for an AudioItem that has no looked-up details.
 * The activity's track fields are reset and then filled from the item alone.
 */
package com.mivorio.dev614087.app999044;

final class Audio556092ShowTrackInfoTask implements Runnable {
    final Audio556334 audio;
    final AudioItem item;

    Audio556092ShowTrackInfoTask(Audio556334 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Shows the same dialog as a successful lookup, but only the item's title and description are
     * filled. Everything else is blanked.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        // Runs on the reset fields, and again after they are refilled; trackInfoShowing is set
        // only after that second call.
        audio.prepareTrackInfoView();
        audio.trackInfoTitle = item.title;
        audio.trackInfoAlbum = "";
        audio.trackInfoArtist = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.prepareTrackInfoView();
        audio.trackInfoShowing = true;
        audio.showDialog(2);
    }
}
