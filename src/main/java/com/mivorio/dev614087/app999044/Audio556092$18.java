package com.mivorio.dev614087.app999044;

final class Audio556092$18 implements Runnable {
    final Audio556092 audio;
    final AudioItem item;

    Audio556092$18(Audio556092 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Shows the same dialog as a successful lookup, but only the item's title and description are
     * filled. Everything else is blanked.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio556092.access$4500(audio);
        Audio556092.access$4700(audio);
        audio.infoTitle = item.title;
        audio.infoAlbum = "";
        audio.infoArtist = "";
        audio.infoYear = "";
        audio.infoNotes = "";
        audio.infoDescription = item.description;
        Audio556092.access$4300(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
