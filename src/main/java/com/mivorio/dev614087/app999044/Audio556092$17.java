package com.mivorio.dev614087.app999044;

final class Audio556092$17 implements TrackInfoCallback {
    final Audio556092 audio;
    final AudioItem item;

    Audio556092$17(Audio556092 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio556092.access$4500(audio);
        audio.infoTitle = item.title;
        // Null track info blanks album, artist and year, so values from a previous track are not
        // shown.
        if (trackInfo != null) {
            audio.infoAlbum = trackInfo.album;
            audio.infoArtist = trackInfo.artist;
            audio.infoYear = trackInfo.year;
        } else {
            audio.infoAlbum = "";
            audio.infoArtist = "";
            audio.infoYear = "";
        }
        audio.infoNotes = "";
        audio.infoDescription = item.description;
        Audio556092.access$4300(audio);
        audio.showingTrackInfo = true;
        Audio556092.access$4700(audio);
        audio.showDialog(2);
    }
}
