/*
 * Request listener tying one AudioItem to an Audio556334. Results go with that item to
 * onShoutcastInfoLoaded, and the listener shows nothing itself.
 */
package com.mivorio.dev614087.app999044;

final class Audio556346TrackInfoDownloadCallback
	implements DefaultRequester.ResultListener
{
	final Audio556334 owner;
	final AudioItem audioItem;
	Audio556346TrackInfoDownloadCallback(Audio556334 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}

@Override
public final void onResult(ShoutcastInfo resultData)
{
	// resultData is passed on without a null check.
	owner.onShoutcastInfoLoaded(audioItem, resultData);
}

@Override
public final void onError(String resultText, int resultCode)
{
	// Only codes -3 and -1 keep the message on the owner; other codes are dropped.
	if(resultCode == -3 || resultCode == -1)
		owner.lastBadHtml = resultText;
}
}
