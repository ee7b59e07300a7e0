/*
 * Runnable that opens dialog 2 for an AudioItem with no looked-up details. After dialog 3 is
 * dropped and the fields are reset, only title and description come from the item and the rest
 * become empty strings.
 */
package com.mivorio.dev614087.app999044;

final class Audio556320ShowTrackInfoTask implements Runnable {
    final Audio556334 audio;
    final AudioItem item;

    Audio556320ShowTrackInfoTask(Audio556334 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // This fills the same fields as Audio556320TrackInfoLoadedCallback does for a null
        // TrackTags, but prepares the view before setting them as well as after.
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.prepareTrackInfoView();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.prepareTrackInfoView();
        // Set after the last prepareTrackInfoView, whereas the loaded callback sets it between two
        // of those calls.
        audio.trackInfoShowing = true;
        audio.showDialog(2);
    }
}
