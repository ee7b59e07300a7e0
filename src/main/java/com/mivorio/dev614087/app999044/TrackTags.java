/*
 * Copies five text tags out of a MediaMetadataRetriever once, into final fields, so the tags stay
 * available after the retriever is gone.
 */
package com.mivorio.dev614087.app999044;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file; each is null when the file has none.
 */
public class TrackTags {
    public final String title;
    public final String artist;
    public final String album;
    /**
     * Holds the raw text the retriever returns; it is never parsed as a number.
     */
    public final String year;
    public final String genre;

    /**
     * Reads the tags from a retriever whose data source is set.
     */
    TrackTags(MediaMetadataRetriever retriever) {
        // Every key is read separately, so any mix of fields may be null. Later changes to the
        // retriever do not reach this object.
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
    }
}
