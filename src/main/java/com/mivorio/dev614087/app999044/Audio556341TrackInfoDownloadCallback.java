/*
 * Request listener for one AudioItem on an Audio556334. A result goes to onShoutcastInfoLoaded
 * with the item, whatever its content, and the listener itself shows nothing to the user.
 */
package com.mivorio.dev614087.app999044;

final class Audio556341TrackInfoDownloadCallback implements DefaultRequester.ResultListener {
    final AudioItem item;
    final Audio556334 audio;

    Audio556341TrackInfoDownloadCallback(Audio556334 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo resultData) {
        this.audio.onShoutcastInfoLoaded(this.item, resultData);
    }

    @Override
    public final void onError(String resultText, int resultCode) {
        // Only codes -3 and -1 store the message as lastBadHtml. All other codes are ignored.
        if (resultCode == -3 || resultCode == -1) {
            this.audio.lastBadHtml = resultText;
        }
    }
}
