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

    public AssetTagReaderTask(TagListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackTags doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try (AssetFileDescriptor file = files[0]) {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return new TrackTags(retriever);
        } catch (IOException | RuntimeException e) {
            // The retriever throws for a file it cannot read.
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
