/*
 * Saved in parcels by constant name, so renaming a constant breaks cache files written earlier.
 */
package com.beltedex.music_aymaneserhani;

/**
 * The state of one entry in the audio cache.
 */
public enum CacheStatus {
    NONE,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    READY,
    CANCELLED,
    ERROR
}
