/*
 * TagListener for an Audio556329 that stops the fetcher, fills the track fields from the item and
 * the read tags, and opens dialog 2.
 */
package com.mivorio.dev614087.app999044;

// Track info has been fetched, show it in the track info dialog.
final class Audio556329TrackInfoLoadedCallback implements TrackInfoTask.TagListener {
	final Audio556329 owner;
    final AudioItem item;

    Audio556329TrackInfoLoadedCallback(Audio556329 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTagsRead(final TrackTags trackInfo) {
    	// Dialog 3 is removed and the fetcher cancelled before dialog 2 is shown.
    	owner.removeDialog(3);
    	owner.cancelTrackInfoFetcher();
    	// The fields are filled before updateTrackInfoDialog runs, so the dialog shows this item.
    	// A null trackInfo gives empty strings for artist, album and year rather than nulls.
    	owner.trackInfoTitle = item.title;
    	if (trackInfo != null) {
    		owner.trackInfoArtist = trackInfo.artist;
    		owner.trackInfoAlbum = trackInfo.album;
    		owner.trackInfoYear = trackInfo.year;
    	} else {
    		owner.trackInfoArtist = "";
    		owner.trackInfoAlbum = "";
    		owner.trackInfoYear = "";
    	}
    	// The shoutcast field is always blank on this path.
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
    	owner.updateTrackInfoDialog();
    	owner.showingTrackInfo = true;
    	// Unlike Audio556329ShowTrackInfoTask, the playing-track info is dismissed only after the
    	// dialog fields are updated and the flag is set, right before dialog 2 opens.
    	owner.dismissPlayingTrackInfo();
    	owner.showDialog(2);
    }
}
