/*
 * Runnable that opens dialog 2 on an Audio556334 for an item whose details were not looked up. It
 * first removes dialog 3 and resets the track fields.
 */
package com.mivorio.dev614087.app999044;

final class Audio556334ShowTrackInfoTask implements Runnable {
	final Audio556334 audio;
	final AudioItem item;

	Audio556334ShowTrackInfoTask(final Audio556334 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// This shows dialog 2 with only the item's own title and description, leaving all other
		// track fields blank.
		audio.removeDialog(3);
		audio.resetTrackInfo();
		// Runs on the reset fields; a second call follows once the fields are refilled.
		audio.prepareTrackInfoView();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.prepareTrackInfoView();
		audio.trackInfoShowing = true;
		audio.showDialog(2);
	}
}
