/*
 * Playback modes for remote tracks, of which STREAM is the only one.
 */
package com.mivorio.dev614087.app999044;

/**
 * How the player plays a remote track: STREAM plays it while it loads.
 */
public enum StreamMode {
    STREAM
}
