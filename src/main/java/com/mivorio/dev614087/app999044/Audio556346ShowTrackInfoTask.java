package com.mivorio.dev614087.app999044;

final class Audio556346ShowTrackInfoTask
	implements Runnable
{
	final Audio556334 owner0;
	final AudioItem audioItem;
	Audio556346ShowTrackInfoTask(Audio556334 owner0, AudioItem audioItem)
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
    owner0.resetTrackInfo();
    owner0.prepareTrackInfoView();
	owner0.trackInfoTitle = audioItem.title;
	owner0.trackInfoArtist = "";
	owner0.trackInfoAlbum = "";
	owner0.trackInfoYear = "";
	owner0.trackInfoShoutcast = "";
	owner0.trackInfoDescription = audioItem.description;
	owner0.prepareTrackInfoView();
	owner0.trackInfoShowing = true;
	owner0.showDialog(2);
}
}
