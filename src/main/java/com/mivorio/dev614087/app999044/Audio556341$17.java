package com.mivorio.dev614087.app999044;

final class Audio556341$17 implements TrackInfoCallback {
    final AudioItem item;
    final Audio556341 outer;

    Audio556341$17(Audio556341 audio556341, AudioItem audioItem) {
        this.outer = audio556341;
        this.item = audioItem;
    }

    /**
     * Clears dialog 3 and the info waiter, then fills the track fields and opens dialog 2.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.cancelInfoWaiter();
        this.outer.trackTitle = this.item.title;
        // A null result blanks artist, album and year so values from an earlier track do not
        // remain. Title and description always come from the item.
        if (trackInfo != null) {
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
            this.outer.trackYear = trackInfo.year;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
        }
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        this.outer.refreshInfoText();
        this.outer.showInfo = true;
        this.outer.updateTrackInfo();
        this.outer.showDialog(2);
    }
}
