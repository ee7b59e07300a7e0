package com.mivorio.dev614087.app999044;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file given by its URI, such as an http URL.
 */
public class RemoteTagReaderTask extends TrackInfoTask<String, TrackTags> {
    private final TagListener listener;

    public RemoteTagReaderTask(TagListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackTags doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with headers is the one that takes a URL rather than a local path.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return new TrackTags(retriever);
        } catch (RuntimeException e) {
            // The retriever throws for a URI it cannot read.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing more to release
            }
        }
    }

    @Override
    protected void onPostExecute(TrackTags tags) {
        listener.onTagsRead(tags);
    }
}
