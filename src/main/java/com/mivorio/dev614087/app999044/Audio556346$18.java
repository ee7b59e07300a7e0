package com.mivorio.dev614087.app999044;

final class Audio556346$18
	implements Runnable
{
	final Audio556346 owner0;
	final AudioItem audioItem;
	Audio556346$18(Audio556346 owner0, AudioItem audioItem)
	{
		this.owner0 = owner0;
		this.audioItem = audioItem;
	}

@Override
public final void run()
{
	// Same result as having no track info. Every field from an earlier track is overwritten, with
	// empty strings where there is no value.
	owner0.removeDialog(3);
    com.mivorio.dev614087.app999044.Audio556346.access$4500(owner0);
    com.mivorio.dev614087.app999044.Audio556346.access$4700(owner0);
	owner0.trackTitle = audioItem.title;
	owner0.trackArtist = "";
	owner0.trackAlbum = "";
	owner0.trackGenre = "";
	owner0.trackComment = "";
	owner0.trackDescription = audioItem.description;
	com.mivorio.dev614087.app999044.Audio556346.access$4300(owner0);
	owner0.showingTrackInfo = true;
	owner0.showDialog(2);
}
}
