/*
 * Runnable that opens dialog 2 on an Audio556334 for an item with no looked-up details. It first
 * removes dialog 3 and resets the track fields.
 */
package com.mivorio.dev614087.app999044;

final class Audio556346ShowTrackInfoTask
	implements Runnable
{
	final Audio556334 owner;
	final AudioItem audioItem;
	Audio556346ShowTrackInfoTask(Audio556334 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}

@Override
public final void run()
{
	// Same result as having no track info. Every field from an earlier track is overwritten, with
	// empty strings where there is no value.
	owner.removeDialog(3);
    owner.resetTrackInfo();
    owner.prepareTrackInfoView();
	owner.trackInfoTitle = audioItem.title;
	owner.trackInfoArtist = "";
	owner.trackInfoAlbum = "";
	owner.trackInfoYear = "";
	owner.trackInfoShoutcast = "";
	owner.trackInfoDescription = audioItem.description;
	owner.prepareTrackInfoView();
	// Set after the last prepareTrackInfoView and just before the dialog opens.
	owner.trackInfoShowing = true;
	owner.showDialog(2);
}
}
