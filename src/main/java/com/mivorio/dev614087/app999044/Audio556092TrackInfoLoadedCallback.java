/*
 * TagListener that turns read tags into the track info dialog. It drops dialog 3, resets and
 * refills the activity's fields from the item and the tags, then shows dialog 2.
 */
package com.mivorio.dev614087.app999044;

final class Audio556092TrackInfoLoadedCallback implements TrackInfoTask.TagListener {
    final Audio556334 audio;
    final AudioItem item;

    Audio556092TrackInfoLoadedCallback(Audio556334 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTagsRead(TrackTags trackInfo) {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        // Null track info blanks album, artist and year, so values from a previous track are not
        // shown.
        if (trackInfo != null) {
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoAlbum = "";
            audio.trackInfoArtist = "";
            audio.trackInfoYear = "";
        }
        // This path never fills the shoutcast field, so it is always blank.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.prepareTrackInfoView();
        // Set between two prepareTrackInfoView calls, so the second call runs with the flag
        // already true.
        audio.trackInfoShowing = true;
        audio.prepareTrackInfoView();
        audio.showDialog(2);
    }
}
