/*
 * Called synchronously by AudioCacheMap.setStatus, on whatever thread set the status.
 */
package com.beltedex.music_aymaneserhani;

/**
 * Told of each status change of a cache entry.
 */
public interface CacheListener {

    void onStatusChange(String fromUri, CacheStatus status);
}
