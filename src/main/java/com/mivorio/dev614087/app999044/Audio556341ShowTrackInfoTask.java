/*
 * Runnable that opens dialog 2 on an Audio556334 for an item without looked-up details. It uses
 * only the item's title and description and sets artist, album, year and shoutcast to empty
 * strings.
 */
package com.mivorio.dev614087.app999044;

final class Audio556341ShowTrackInfoTask implements Runnable {
    final AudioItem item;
    final Audio556334 audio;

    Audio556341ShowTrackInfoTask(Audio556334 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.prepareTrackInfoView();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.prepareTrackInfoView();
        // Set only after both prepareTrackInfoView calls.
        this.audio.trackInfoShowing = true;
        this.audio.showDialog(2);
    }
}
