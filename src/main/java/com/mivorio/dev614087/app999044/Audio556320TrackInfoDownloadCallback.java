package com.mivorio.dev614087.app999044;

final class Audio556320TrackInfoDownloadCallback implements DefaultRequester.ResultListener {
    final /* synthetic */ Audio556334 audio;
    final /* synthetic */ AudioItem val$item;

    Audio556320TrackInfoDownloadCallback(Audio556334 paramAudio556320, AudioItem paramAudioItem) {
        audio = paramAudio556320;
        val$item = paramAudioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo paramResultData) {
        // Results go to onShoutcastInfoLoaded() together with the item captured when this listener
        // was created.
        audio.onShoutcastInfoLoaded(val$item, paramResultData);
    }

    @Override
    public final void onError(String paramString, int paramInt) {
        // Only error codes -3 and -1 keep the message in lastBadHtml. Other codes are ignored.
        if ((paramInt == -3) || (paramInt == -1))
            audio.lastBadHtml = paramString;
    }
}
