package com.mivorio.dev614087.app999044;

/**
 * A live stream's status as its server reports it. empty() stands for "no status".
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    // 0 when the stream is offline
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    // in kbit/s
    public int bitrate;
    String currentSong = "";

    /**
     * The one "no status" value; callers compare with it by reference.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * The title of what the stream plays now, or "" when it names none.
     */
    public String getCurrentSong() {
        return currentSong;
    }
}
