/*
 * TagListener that shows read tags in dialog 2 for one AudioItem. Artist, album and year come from
 * the tags; everything else comes from the item or is blanked.
 */
package com.mivorio.dev614087.app999044;

final class Audio556320TrackInfoLoadedCallback implements TrackInfoTask.TagListener {
    final Audio556334 audio;
    final AudioItem item;

    Audio556320TrackInfoLoadedCallback(Audio556334 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTagsRead(TrackTags trackInfo) {
        // Dialog 3 is removed and the old state cleared before the fields are refilled, so nothing
        // from an earlier item remains.
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null TrackTags still shows dialog 2, with artist, album and year blank. Title and
        // description always come from the item.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The tags never fill the shoutcast field on this path, so it is blanked on every call.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.prepareTrackInfoView();
        // The flag goes true between the two prepareTrackInfoView calls and before showDialog(2).
        audio.trackInfoShowing = true;
        audio.prepareTrackInfoView();
        audio.showDialog(2);
    }
}
