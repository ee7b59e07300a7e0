package com.mivorio.dev614087.app999044;

final class Audio556346TrackInfoLoadedCallback
	implements TrackInfoTask.TagListener
{
	final Audio556334 owner0;
	final AudioItem audioItem;
	Audio556346TrackInfoLoadedCallback(Audio556334 owner0, AudioItem audioItem)
	{
		this.owner0 = owner0;
		this.audioItem = audioItem;
	}

@Override
public final void onTagsRead(TrackTags trackinfo)
{
	owner0.removeDialog(3);
    owner0.resetTrackInfo();
	owner0.trackInfoTitle = audioItem.title;
	// Without track info, artist, album and genre become empty strings rather than null. Title and
	// description always come from the audio item.
	if(trackinfo != null)
	{
		owner0.trackInfoArtist = trackinfo.artist;
		owner0.trackInfoAlbum = trackinfo.album;
		owner0.trackInfoYear = trackinfo.genre;
	} else
	{
		owner0.trackInfoArtist = "";
		owner0.trackInfoAlbum = "";
		owner0.trackInfoYear = "";
	}
	owner0.trackInfoShoutcast = "";
	owner0.trackInfoDescription = audioItem.description;
	owner0.prepareTrackInfoView();
	owner0.trackInfoShowing = true;
    owner0.prepareTrackInfoView();
	// Shown only after every field is set.
	owner0.showDialog(2);
}
}
