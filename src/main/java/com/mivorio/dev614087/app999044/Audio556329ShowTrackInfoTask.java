package com.mivorio.dev614087.app999044;

// Shows the track info dialog without fetched details.
final class Audio556329ShowTrackInfoTask implements Runnable {
	final Audio556329 owner;
    final AudioItem val$item;

    Audio556329ShowTrackInfoTask(Audio556329 owner2, AudioItem audioItem) {
        owner = owner2;
        val$item = audioItem;
    }

    @Override
    public final void run() {
    	owner.removeDialog(3);
    	owner.cancelTrackInfoFetcher();
		owner.dismissPlayingTrackInfo();
    	owner.trackInfoTitle = val$item.title;
    	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = val$item.description;
    	owner.updateTrackInfoDialog();
    	owner.showingTrackInfo = true;
    	owner.showDialog(2);
    }
}
