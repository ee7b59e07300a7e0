/*
 * Base for tag reading in the background. The subclass chooses the data source, and doInBackground
 * builds TrackTags from the retriever. In listener mode the retriever is released before the task
 * returns and only the tags are passed on. In callback mode the retriever is kept in a field until
 * onPostExecute has shown it to the callback on the main thread, and then released. Exactly one of
 * listener and callback is expected to be set.
 */
package com.mivorio.dev614087.app999044;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a file through MediaMetadataRetriever, for AssetTagReaderTask and
 * RemoteTagReaderTask. The tags go to a TagListener; a Callback gets the retriever itself, on the
 * main thread, before it is released.
 */
abstract class TagReaderTask<Params> extends TrackInfoTask<Params, TrackTags> {
    private final TagListener listener;
    private final Callback callback;
    /**
     * Set in doInBackground and read in onPostExecute, so one task object serves only one
     * execution.
     */
    private MediaMetadataRetriever retriever;

    TagReaderTask(TagListener listener, Callback callback) {
        this.listener = listener;
        this.callback = callback;
    }

    /**
     * Makes the file the retriever's data source; the retriever throws for a file it cannot read.
     */
    abstract void setDataSource(MediaMetadataRetriever retriever, Params file) throws IOException;

    @Override
    protected TrackTags doInBackground(Params... files) {
        retriever = new MediaMetadataRetriever();
        try {
            // Only the first file is read.
            setDataSource(retriever, files[0]);
            return new TrackTags(retriever);
        } catch (IOException | RuntimeException e) {
            // null marks a failed read in both modes.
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
            // The listener also gets null, so it must handle a failed read.
            listener.onTagsRead(tags);
            return;
        }
        if (tags != null) {
            callback.onTrackInfoLoaded(retriever);
        } else {
            callback.onTrackInfoFailed();
        }
        // Released after the callback returns, so the callback must not keep the retriever.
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
