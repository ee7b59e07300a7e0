package com.mivorio.dev614087.app999044;

final class Audio556341ShowTrackInfoTask implements Runnable {
    final AudioItem item;
    final Audio556334 outer;

    Audio556341ShowTrackInfoTask(Audio556334 audio556341, AudioItem audioItem) {
        this.outer = audio556341;
        this.item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.resetTrackInfo();
        this.outer.prepareTrackInfoView();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.prepareTrackInfoView();
        this.outer.trackInfoShowing = true;
        this.outer.showDialog(2);
    }
}
