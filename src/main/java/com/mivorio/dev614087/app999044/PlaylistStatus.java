/*
 * Progress and outcome of a playlist manager's load, expand and save steps. Each step has a
 * running state, success states, an error state, and a cancelled state for load and expand.
 */
package com.mivorio.dev614087.app999044;

/**
 * Where a playlist manager's last LOAD, EXPAND or SAVE stands. FRESH and STALE tell whether a
 * loaded file was young enough to use; NOT_FOUND, that there was no file.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
