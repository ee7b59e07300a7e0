package com.mivorio.dev614087.app999044;

/**
 * Hands the info request result for this item back to the activity.
 */
final class Audio556092$16 implements InfoRequest.ResultListener {
    final Audio556092 audio;
    final AudioItem item;

    Audio556092$16(Audio556092 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ResultData resultData) {
        Audio556092.access$2900(audio, item, resultData);
    }

    @Override
    public final void onMessage(String str, int i) {
        // Only message codes -3 and -1 are stored as the request error message. Other codes are
        // dropped.
        if (i == -3 || i == -1) {
            audio.requestErrorMessage = str;
        }
    }
}
