package com.mivorio.dev614087.app999044;

final class Audio556341TrackInfoLoadedCallback implements TrackInfoTask.TagListener {
    final AudioItem item;
    final Audio556334 outer;

    Audio556341TrackInfoLoadedCallback(Audio556334 audio556341, AudioItem audioItem) {
        this.outer = audio556341;
        this.item = audioItem;
    }

    /**
     * Clears dialog 3 and the info waiter, then fills the track fields and opens dialog 2.
     */
    @Override
    public final void onTagsRead(TrackTags trackInfo) {
        this.outer.removeDialog(3);
        this.outer.resetTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year so values from an earlier track do not
        // remain. Title and description always come from the item.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.prepareTrackInfoView();
        this.outer.trackInfoShowing = true;
        this.outer.prepareTrackInfoView();
        this.outer.showDialog(2);
    }
}
