/*
 * Request listener tying one AudioItem to an Audio556334. onResult forwards the data with that
 * item to onShoutcastInfoLoaded, and onError can only store text in lastBadHtml.
 */
package com.mivorio.dev614087.app999044;

final class Audio556334TrackInfoDownloadCallback implements DefaultRequester.ResultListener {
	final Audio556334 audio;
	final AudioItem item;

	Audio556334TrackInfoDownloadCallback(final Audio556334 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final ShoutcastInfo data) { audio.onShoutcastInfoLoaded(item, data); }

	@Override
	public final void onError(final String resultText, final int resultCode) {
		// Only result codes -3 and -1 keep the response text. Other errors are dropped without any
		// feedback.
		if ((resultCode == -3) || (resultCode == -1)) {
			audio.lastBadHtml = resultText;
		}
	}
}
