package com.mivorio.dev614087.app999044;

final class Audio556320$18 implements Runnable {
    final /* synthetic */ Audio556320 audio;
    final /* synthetic */ AudioItem val$item;

    Audio556320$18(Audio556320 paramAudio556320, AudioItem paramAudioItem) {
        audio = paramAudio556320;
        val$item = paramAudioItem;
    }

    @Override
    public final void run() {
        // This fills the same fields as Audio556320$17 does for a null TrackInfo, but refreshes
        // the view before setting them instead of after.
        audio.removeDialog(3);
        audio.clearTrackInfoState();
        audio.refreshTrackInfoView();
        audio.trackTitle = val$item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = val$item.description;
        audio.notifyTrackInfoChanged();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
