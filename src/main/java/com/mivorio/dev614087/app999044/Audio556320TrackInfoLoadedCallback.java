package com.mivorio.dev614087.app999044;

final class Audio556320TrackInfoLoadedCallback implements TrackInfoTask.TagListener {
    final /* synthetic */ Audio556334 audio;
    final /* synthetic */ AudioItem val$item;

    Audio556320TrackInfoLoadedCallback(Audio556334 paramAudio556320, AudioItem paramAudioItem) {
        audio = paramAudio556320;
        val$item = paramAudioItem;
    }

    @Override
    public final void onTagsRead(TrackTags paramTrackInfo) {
        // Dialog 3 is removed and the old state cleared before the fields are refilled, so nothing
        // from an earlier item remains.
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = val$item.title;
        // A null TrackTags still shows dialog 2, with artist, album and year blank. Title and
        // description always come from the item.
        if (paramTrackInfo != null) {
            audio.trackInfoArtist = paramTrackInfo.artist;
            audio.trackInfoAlbum = paramTrackInfo.album;
            audio.trackInfoYear = paramTrackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = val$item.description;
        audio.prepareTrackInfoView();
        audio.trackInfoShowing = true;
        audio.prepareTrackInfoView();
        audio.showDialog(2);
    }
}
