package com.mivorio.dev614087.app999044;

final class Audio556320$17 implements TrackInfoCallback {
    final /* synthetic */ Audio556320 audio;
    final /* synthetic */ AudioItem val$item;

    Audio556320$17(Audio556320 paramAudio556320, AudioItem paramAudioItem) {
        audio = paramAudio556320;
        val$item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        // Dialog 3 is removed and the old state cleared before the fields are refilled, so nothing
        // from an earlier item remains.
        audio.removeDialog(3);
        audio.clearTrackInfoState();
        audio.trackTitle = val$item.title;
        // A null TrackInfo still shows dialog 2, with artist, album and year blank. Title and
        // description always come from the item.
        if (paramTrackInfo != null) {
            audio.trackArtist = paramTrackInfo.artist;
            audio.trackAlbum = paramTrackInfo.album;
            audio.trackYear = paramTrackInfo.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = val$item.description;
        audio.notifyTrackInfoChanged();
        audio.showingTrackInfo = true;
        audio.refreshTrackInfoView();
        audio.showDialog(2);
    }
}
