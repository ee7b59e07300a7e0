package com.mivorio.dev614087.app999044;

final class Audio556346TrackInfoDownloadCallback
	implements DefaultRequester.ResultListener
{
	final Audio556334 owner0;
	final AudioItem audioItem;
	Audio556346TrackInfoDownloadCallback(Audio556334 owner0, AudioItem audioItem)
	{
		this.owner0 = owner0;
		this.audioItem = audioItem;
	}

@Override
public final void onResult(ShoutcastInfo resultData)
{
	owner0.onShoutcastInfoLoaded(audioItem, resultData);
}

@Override
public final void onError(String s, int i)
{
	// Only codes -3 and -1 keep the message on the owner; other codes are dropped.
	if(i == -3 || i == -1)
		owner0.lastBadHtml = s;
}
}
