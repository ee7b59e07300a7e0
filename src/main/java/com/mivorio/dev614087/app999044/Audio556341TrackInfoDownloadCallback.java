package com.mivorio.dev614087.app999044;

final class Audio556341TrackInfoDownloadCallback implements DefaultRequester.ResultListener {
    final AudioItem item;
    final Audio556334 outer;

    Audio556341TrackInfoDownloadCallback(Audio556334 audio556341, AudioItem audioItem) {
        this.outer = audio556341;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo resultData) {
        this.outer.onShoutcastInfoLoaded(this.item, resultData);
    }

    @Override
    public final void onError(String str, int i) {
        // Only codes -3 and -1 store the message as lastBadHtml. All other codes are ignored.
        if (i == -3 || i == -1) {
            this.outer.lastBadHtml = str;
        }
    }
}
