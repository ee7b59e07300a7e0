/*
 * Request listener for an Audio556329. Unlike the Audio556334 listeners, it passes a result to
 * startTrackInfoLoad, together with the item captured at construction.
 */
package com.mivorio.dev614087.app999044;

// Receives the result of a request for an audio item
final class Audio556329TrackInfoDownloadCallback implements DefaultRequester.ResultListener {
    final Audio556329 owner;
    final AudioItem item;

    Audio556329TrackInfoDownloadCallback(Audio556329 owner, AudioItem item) {
        this.owner = owner;
		this.item = item;
    }

	@Override
	public final void onResult(ShoutcastInfo resultData) {
		// There is no null check, so a null resultData reaches startTrackInfoLoad as it is.
		owner.startTrackInfoLoad(item, resultData);
	}

	@Override
	public final void onError(String message, int statusCode) {
		// Only these two status codes keep the message, as the owner's lastBadHtml. Any other
		// error is ignored.
		if (statusCode == -3 || statusCode == -1) {
			owner.lastBadHtml = message;
		}
	}
}
