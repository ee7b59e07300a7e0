/*
 * Request listener bound to one AudioItem and one Audio556334 activity. It never shows anything
 * itself, so any error feedback depends on what the activity does with lastBadHtml.
 */
package com.mivorio.dev614087.app999044;

final class Audio556320TrackInfoDownloadCallback implements DefaultRequester.ResultListener {
    final Audio556334 audio;
    final AudioItem item;

    Audio556320TrackInfoDownloadCallback(Audio556334 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo resultData) {
        // Results go to onShoutcastInfoLoaded() together with the item captured when this listener
        // was created.
        audio.onShoutcastInfoLoaded(item, resultData);
    }

    @Override
    public final void onError(String resultText, int resultCode) {
        // Only error codes -3 and -1 keep the message in lastBadHtml. Other codes are ignored.
        if ((resultCode == -3) || (resultCode == -1))
            audio.lastBadHtml = resultText;
    }
}
