/*
 * Names UNKNOWN plus in-progress and ending states for the loading, expanding and saving steps.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds;

/**
 * What PlaylistManager is doing, or how its last step ended.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
