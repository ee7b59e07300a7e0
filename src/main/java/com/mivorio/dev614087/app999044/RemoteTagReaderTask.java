package com.mivorio.dev614087.app999044;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file given by its URI, such as an http URL.
 */
public class RemoteTagReaderTask extends TrackInfoTask<String, TrackTags> {
    private final TagListener listener;
    private Callback callback;
    private MediaMetadataRetriever retriever;

    public RemoteTagReaderTask(TagListener listener) {
        this.listener = listener;
    }

    /**
     * Reports the file's title as the current song of a status (Audio556309's track info).
     */
    public RemoteTagReaderTask(ShoutcastInfoTask.Listener listener) {
        this((TrackTags tags) -> listener.onShoutcastInfo(ShoutcastInfo.fromTags(tags)));
    }

    /**
     * The callback takes the tags from the retriever itself.
     */
    public RemoteTagReaderTask(Callback callback) {
        this((TagListener) null);
        this.callback = callback;
    }

    @Override
    protected TrackTags doInBackground(String... uris) {
        MediaMetadataRetriever retriever = this.retriever = new MediaMetadataRetriever();
        try {
            // The form with headers is the one that takes a URL rather than a local path.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return new TrackTags(retriever);
        } catch (RuntimeException e) {
            // The retriever throws for a URI it cannot read.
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
