/*
 * Wraps one MediaPlayer used for one track: AudioService makes a new AudioPlayer per track, calls
 * prepare, and starts it only after its own onPrepared fires through the listeners wired in the
 * constructor. Position, duration and seeking are read only once the track is prepared, and after
 * release the object is not used again; liveStream, set by prepare, is its only other state.
 */
package com.mivorio.dev614087.app999044;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays one track for AudioService with a MediaPlayer: a file in the app's assets or a URL. The
 * service hears through its listeners when the track is prepared, has ended or has failed.
 */
class AudioPlayer {

    /**
     * What a player can do besides play and pause. A live stream cannot be sought.
     */
    enum Capability {
        SEEK_TO
    }

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private boolean liveStream;

    AudioPlayer(AudioService service) {
        // Stream type and listeners are set before any data source, since prepareAsync reports
        // through them.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(service);
        mediaPlayer.setOnCompletionListener(service);
        mediaPlayer.setOnErrorListener(service);
    }

    /**
     * Starts preparing item; an asset file is looked up under assetFolder (null or empty: the
     * top of the assets).
     */
    void prepare(Context context, AudioItem item, String assetFolder) throws IOException {
        liveStream = item.type.isLiveStream();
        if (item.isAsset()) {
            // Example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; with no folder the
            // path is "a.mp3".
            String path = assetFolder == null || assetFolder.length() == 0 ? item.uri : assetFolder + "/" + item.uri;
            // openFd needs the asset stored uncompressed in the APK.
            AssetFileDescriptor descriptor = context.getAssets().openFd(path);
            try {
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            } finally {
                // Closed on both paths, so a failing setDataSource does not leak the descriptor.
                descriptor.close();
            }
        } else {
            mediaPlayer.setDataSource(item.uri);
        }
        // Returns at once; the outcome reaches the service later as onPrepared or onError.
        mediaPlayer.prepareAsync();
    }

    /**
     * SEEK_TO, the only capability, is missing for a live stream.
     */
    boolean hasCapability(Capability capability) {
        return !liveStream;
    }

    void start() {
        mediaPlayer.start();
    }

    void pause() {
        mediaPlayer.pause();
    }

    void seekTo(int position) {
        mediaPlayer.seekTo(position);
    }

    int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    int getDuration() {
        return mediaPlayer.getDuration();
    }

    void release() {
        mediaPlayer.release();
    }
}
