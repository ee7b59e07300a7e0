package com.mivorio.dev614087.app999044;

final class Audio556346$17
	implements TrackInfoCallback
{
	final Audio556346 owner0;
	final AudioItem audioItem;
	Audio556346$17(Audio556346 owner0, AudioItem audioItem)
	{
		this.owner0 = owner0;
		this.audioItem = audioItem;
	}

@Override
public final void onTrackInfo(TrackInfo trackinfo)
{
	owner0.removeDialog(3);
    com.mivorio.dev614087.app999044.Audio556346.access$4500(owner0);
	owner0.trackTitle = audioItem.title;
	// Without track info, artist, album and genre become empty strings rather than null. Title and
	// description always come from the audio item.
	if(trackinfo != null)
	{
		owner0.trackArtist = trackinfo.artist;
		owner0.trackAlbum = trackinfo.album;
		owner0.trackGenre = trackinfo.genre;
	} else
	{
		owner0.trackArtist = "";
		owner0.trackAlbum = "";
		owner0.trackGenre = "";
	}
	owner0.trackComment = "";
	owner0.trackDescription = audioItem.description;
	com.mivorio.dev614087.app999044.Audio556346.access$4300(owner0);
	owner0.showingTrackInfo = true;
    com.mivorio.dev614087.app999044.Audio556346.access$4700(owner0);
	// Shown only after every field is set.
	owner0.showDialog(2);
}
}
