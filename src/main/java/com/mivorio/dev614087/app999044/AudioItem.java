/*
 * Carries one track between the service and the screens as a Parcelable with public, mutable
 * fields. Identity goes by uri, title and type only, so copies from another Playlist instance, or
 * with another description or tags, count as the same track; AudioService relies on this to choose
 * between restarting and resuming. Type decides how AudioPlayer opens the uri and whether the
 * track can be cached or shared.
 */
package com.mivorio.dev614087.app999044;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: where it is (uri), what the screens show of it, and its type.
 */
public class AudioItem implements Parcelable {

    /**
     * A track's type. The sections' *_track_types arrays name it in lower case:
     * <ul>
     * <li>"file": an audio file in the app's assets; uri is its path under the playlist's
     * storageDir.</li>
     * <li>"url": an audio file on the web; uri is its URL. It can be downloaded to the cache.</li>
     * <li>"stream": a live stream; uri is its URL. It has no end, cannot be sought and is never
     * downloaded.</li>
     * <li>"playlist": a list of audio file URLs, one a line (M3U); uri is its URL. A playlist
     * with such a track is expandable: its PlaylistExpander puts the listed files in its
     * place.</li>
     * </ul>
     */
    public enum Type {
        FILE, URL, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            // AudioPlayer uses this to drop SEEK_TO for a stream.
            return this == STREAM;
        }

        static Type of(String name) {
            // Example: " Url " trims and upper-cases to "URL", giving URL. Locale.US keeps the
            // upper-casing from depending on the device's language; an unknown name makes valueOf
            // throw IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * One shared instance with public fields, so writing to any field of what empty() returns
     * changes it for every caller.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The "no track" item, which matches no track of a playlist.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Whether a and b are the same track; two nulls are too.
     */
    public static boolean same(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.matches(b);
    }

    /**
     * Whether other is this track: the same uri, title and type, even in another copy of the
     * playlist.
     */
    public boolean matches(AudioItem other) {
        // description, artist, album and year play no part.
        return other != null && equal(uri, other.uri) && equal(title, other.title) && type == other.type;
    }

    public boolean isAsset() {
        return type == Type.FILE;
    }

    public boolean isCacheable() {
        return type == Type.URL;
    }

    /**
     * Whether uri is a web address that others can open; an asset path is not.
     */
    public boolean isShareableUri() {
        return type == Type.URL || type == Type.STREAM;
    }

    private static boolean equal(String a, String b) {
        // Two null titles are equal, so two title-less URL items match by uri and type alone.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must stay the same as the read order in CREATOR; type must be set, or
        // name() throws.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so uri, title and description are read
            // in the order they were written; type is filled in below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
