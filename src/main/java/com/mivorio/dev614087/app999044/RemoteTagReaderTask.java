/*
 * Tag reader whose input is a URI string handed straight to MediaMetadataRetriever, for files that
 * are not in the app's assets.
 */
package com.mivorio.dev614087.app999044;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file given by its URI, such as an http URL.
 */
public class RemoteTagReaderTask extends TagReaderTask<String> {

    public RemoteTagReaderTask(TagListener listener) {
        // Listener mode: the base class releases the retriever in the background and passes only
        // TrackTags on.
        super(listener, null);
    }

    /**
     * Reports the file's title as the current song of a status (Audio556309's track info).
     */
    public RemoteTagReaderTask(ShoutcastInfoTask.Listener listener) {
        // Adapts a stream-status listener: the tags are turned into a ShoutcastInfo, which becomes
        // empty() when reading failed or the file has no title.
        this((TrackTags tags) -> listener.onShoutcastInfo(ShoutcastInfo.fromTags(tags)));
    }

    /**
     * The callback takes the tags from the retriever itself.
     */
    public RemoteTagReaderTask(Callback callback) {
        // Callback mode, in which the retriever stays open until onPostExecute has handed it to
        // the callback.
        super(null, callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) {
        // The form with headers is the one that takes a URL rather than a local path.
        retriever.setDataSource(uri, new HashMap<String, String>());
    }
}
