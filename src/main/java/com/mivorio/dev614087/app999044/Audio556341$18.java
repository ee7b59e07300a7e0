package com.mivorio.dev614087.app999044;

final class Audio556341$18 implements Runnable {
    final AudioItem item;
    final Audio556341 outer;

    Audio556341$18(Audio556341 audio556341, AudioItem audioItem) {
        this.outer = audio556341;
        this.item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.cancelInfoWaiter();
        this.outer.updateTrackInfo();
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        this.outer.refreshInfoText();
        this.outer.showInfo = true;
        this.outer.showDialog(2);
    }
}
