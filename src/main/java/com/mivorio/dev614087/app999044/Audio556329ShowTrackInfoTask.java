/*
 * Runnable for an Audio556329 that stops any pending fetch and the playing-track info. It then
 * fills the track fields from the item alone and opens dialog 2.
 */
package com.mivorio.dev614087.app999044;

// Shows the track info dialog without fetched details.
final class Audio556329ShowTrackInfoTask implements Runnable {
	final Audio556329 owner;
    final AudioItem item;

    Audio556329ShowTrackInfoTask(Audio556329 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
    	owner.removeDialog(3);
    	owner.cancelTrackInfoFetcher();
		owner.dismissPlayingTrackInfo();
    	owner.trackInfoTitle = item.title;
    	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
    	owner.updateTrackInfoDialog();
    	// Set after updateTrackInfoDialog and before showDialog(2).
    	owner.showingTrackInfo = true;
    	owner.showDialog(2);
    }
}
