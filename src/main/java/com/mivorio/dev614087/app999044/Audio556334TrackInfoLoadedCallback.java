/*
 * TagListener that presents read tags for one AudioItem. Dialog 3 is removed, the activity's track
 * fields are reset and refilled, and dialog 2 is shown.
 */
package com.mivorio.dev614087.app999044;

final class Audio556334TrackInfoLoadedCallback implements TrackInfoTask.TagListener {
	final Audio556334 audio;
	final AudioItem item;

	Audio556334TrackInfoLoadedCallback(final Audio556334 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTagsRead(TrackTags info) {
		// Dialog 3 is removed before dialog 2 is shown. A null info leaves artist, album and year
		// empty, while title and description always come from the item.
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The tags never fill the shoutcast field, so it is blanked on both paths.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.prepareTrackInfoView();
		// Set between the two prepareTrackInfoView calls, before showDialog(2).
		audio.trackInfoShowing = true;
		audio.prepareTrackInfoView();
		audio.showDialog(2);
	}
}
