/*
 * Listener for one item's track info request. A result goes to the activity's
 * onShoutcastInfoLoaded with the item kept at construction; an error can only record text.
 */
package com.mivorio.dev614087.app999044;

/**
 * Hands the info request result for this item back to the activity.
 */
final class Audio556092TrackInfoDownloadCallback implements DefaultRequester.ResultListener {
    final Audio556334 audio;
    final AudioItem item;

    Audio556092TrackInfoDownloadCallback(Audio556334 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo resultData) {
        // resultData is passed on as it is, with no null check here.
        audio.onShoutcastInfoLoaded(item, resultData);
    }

    @Override
    public final void onError(String str, int i) {
        // Only message codes -3 and -1 are stored as the request error message. Other codes are
        // dropped.
        if (i == -3 || i == -1) {
            audio.lastBadHtml = str;
        }
    }
}
