package com.mivorio.dev614087.app999044;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file, given as the descriptor from AssetManager.openFd, which it
 * closes when done.
 */
public class AssetTagReaderTask extends TrackInfoTask<AssetFileDescriptor, TrackTags> {
    private final TagListener listener;
    private Callback callback;
    private MediaMetadataRetriever retriever;

    public AssetTagReaderTask(TagListener listener) {
        this.listener = listener;
    }

    /**
     * Reports the file's title as the current song of a status (Audio556309's track info).
     */
    public AssetTagReaderTask(ShoutcastInfoTask.Listener listener) {
        this((TrackTags tags) -> listener.onShoutcastInfo(ShoutcastInfo.fromTags(tags)));
    }

    /**
     * The callback takes the tags from the retriever itself.
     */
    public AssetTagReaderTask(Callback callback) {
        this((TagListener) null);
        this.callback = callback;
    }

    @Override
    protected TrackTags doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = this.retriever = new MediaMetadataRetriever();
        try (AssetFileDescriptor file = files[0]) {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return new TrackTags(retriever);
        } catch (IOException | RuntimeException e) {
            // The retriever throws for a file it cannot read.
            return null;
        } finally {
            // A callback reads the retriever on the main thread, and onPostExecute releases it.
            if (callback == null) {
                release();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackTags tags) {
        if (callback == null) {
            listener.onTagsRead(tags);
            return;
        }
        if (tags != null) {
            callback.onTrackInfoLoaded(retriever);
        } else {
            callback.onTrackInfoFailed();
        }
        release();
    }

    private void release() {
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing more to release
        }
    }
}
