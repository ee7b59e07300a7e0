/*
 * TagListener that shows one AudioItem's read tags in dialog 2 of an Audio556334. Artist, album
 * and year come from the tags; title and description come from the item.
 */
package com.mivorio.dev614087.app999044;

final class Audio556341TrackInfoLoadedCallback implements TrackInfoTask.TagListener {
    final AudioItem item;
    final Audio556334 audio;

    Audio556341TrackInfoLoadedCallback(Audio556334 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Clears dialog 3 and the pending lookup, then fills the track fields and opens dialog 2.
     */
    @Override
    public final void onTagsRead(TrackTags trackInfo) {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year so values from an earlier track do not
        // remain. Title and description always come from the item.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // This path never sets the shoutcast field from the tags, so it is blanked on every call.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.prepareTrackInfoView();
        // Set between the two prepareTrackInfoView calls, so the second call sees it true, and
        // before showDialog(2).
        this.audio.trackInfoShowing = true;
        this.audio.prepareTrackInfoView();
        this.audio.showDialog(2);
    }
}
