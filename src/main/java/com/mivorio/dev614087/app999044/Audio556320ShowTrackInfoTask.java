package com.mivorio.dev614087.app999044;

final class Audio556320ShowTrackInfoTask implements Runnable {
    final /* synthetic */ Audio556334 audio;
    final /* synthetic */ AudioItem val$item;

    Audio556320ShowTrackInfoTask(Audio556334 paramAudio556320, AudioItem paramAudioItem) {
        audio = paramAudio556320;
        val$item = paramAudioItem;
    }

    @Override
    public final void run() {
        // This fills the same fields as Audio556320TrackInfoLoadedCallback does for a null
        // TrackTags, but prepares the view before setting them as well as after.
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.prepareTrackInfoView();
        audio.trackInfoTitle = val$item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = val$item.description;
        audio.prepareTrackInfoView();
        audio.trackInfoShowing = true;
        audio.showDialog(2);
    }
}
