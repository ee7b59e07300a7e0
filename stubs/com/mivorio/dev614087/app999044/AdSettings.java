package com.mivorio.dev614087.app999044;

/**
 * Stand-in for the ad settings: only names the placements; no ad is shown.
 */
public final class AdSettings {

    public enum Placement {
        CONTENT
    }
}
