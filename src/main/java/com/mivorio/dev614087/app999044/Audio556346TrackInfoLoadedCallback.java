/*
 * TagListener that shows read tags for one AudioItem in dialog 2 of an Audio556334. It first
 * removes dialog 3 and resets the track fields.
 */
package com.mivorio.dev614087.app999044;

final class Audio556346TrackInfoLoadedCallback
	implements TrackInfoTask.TagListener
{
	final Audio556334 owner;
	final AudioItem audioItem;
	Audio556346TrackInfoLoadedCallback(Audio556334 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}

@Override
public final void onTagsRead(TrackTags trackInfo)
{
	owner.removeDialog(3);
    owner.resetTrackInfo();
	owner.trackInfoTitle = audioItem.title;
	// Without track info, artist, album and genre become empty strings rather than null. Title and
	// description always come from the audio item.
	if(trackInfo != null)
	{
		owner.trackInfoArtist = trackInfo.artist;
		owner.trackInfoAlbum = trackInfo.album;
		owner.trackInfoYear = trackInfo.genre;
	} else
	{
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
	}
	// Never filled from the tags, so always blank on this path.
	owner.trackInfoShoutcast = "";
	owner.trackInfoDescription = audioItem.description;
	owner.prepareTrackInfoView();
	// Set between the two prepareTrackInfoView calls, so the second call runs with it true.
	owner.trackInfoShowing = true;
    owner.prepareTrackInfoView();
	// Shown only after every field is set.
	owner.showDialog(2);
}
}
