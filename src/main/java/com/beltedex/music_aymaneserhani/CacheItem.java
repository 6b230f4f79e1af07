/*
 * A plain holder that AudioCacheMap changes in place; its defaults are an empty path, progress 0,
 * status NONE and not cached.
 */
package com.beltedex.music_aymaneserhani;

/**
 * One entry of the audio cache: where its file is, how far its download got, its status and
 * whether the file is cached.
 */
public class CacheItem {

    public String path = "";
    public int progress;
    public CacheStatus status = CacheStatus.NONE;
    public boolean cached;

    /**
     * The item given for a URI the cache holds no entry for.
     */
    public static CacheItem empty() {
        // A new object on each call, so no caller can change another caller's empty item.
        return new CacheItem();
    }
}
