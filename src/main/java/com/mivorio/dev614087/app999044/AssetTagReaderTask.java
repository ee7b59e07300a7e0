/*
 * Passes an asset's AssetFileDescriptor to a MediaMetadataRetriever so TagReaderTask can read its
 * tags, closing the descriptor afterwards. Each constructor gives the superclass either a
 * TagListener or a Callback, with null for the other.
 */
package com.mivorio.dev614087.app999044;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file, given as the descriptor from AssetManager.openFd, which it
 * closes when done.
 */
public class AssetTagReaderTask extends TagReaderTask<AssetFileDescriptor> {

    public AssetTagReaderTask(TagListener listener) {
        super(listener, null);
    }

    /**
     * Reports the file's title as the current song of a status (Audio556309's track info).
     */
    public AssetTagReaderTask(ShoutcastInfoTask.Listener listener) {
        // The lambda turns each TrackTags into a ShoutcastInfo with ShoutcastInfo.fromTags before
        // passing it on.
        this((TrackTags tags) -> listener.onShoutcastInfo(ShoutcastInfo.fromTags(tags)));
    }

    /**
     * The callback takes the tags from the retriever itself.
     */
    public AssetTagReaderTask(Callback callback) {
        super(null, callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) throws IOException {
        try (AssetFileDescriptor descriptor = file) {
            // Offset and length keep the read inside this asset, whose descriptor can point into a
            // larger file such as the APK.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        }
    }
}
