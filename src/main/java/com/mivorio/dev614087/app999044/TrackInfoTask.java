/*
 * Base type for track info lookups that run off the main thread, built on AsyncTask with no
 * progress values; each subclass picks its own parameter and result types. Results come back
 * through one of two listeners. TagListener receives finished TrackTags. Callback receives the
 * live retriever, which the receiver must read before it is released, or a failure notice.
 */
package com.mivorio.dev614087.app999044;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track info lookup that runs off the main thread: the stream server's status for a live
 * stream, or the tags of a file. A cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Receives the tags read from a file, or null when the file could not be read.
     */
    public interface TagListener {
        void onTagsRead(TrackTags tags);
    }

    /**
     * Receives the retriever that read a file, to take the tags from it before it is released,
     * or hears that the file could not be read.
     */
    public interface Callback {
        /**
         * Reading the retriever after this call returns is not covered by the contract above, so
         * take every needed tag here.
         */
        void onTrackInfoLoaded(MediaMetadataRetriever retriever);

        void onTrackInfoFailed();
    }
}
