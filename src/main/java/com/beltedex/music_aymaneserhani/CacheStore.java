/*
 * Implemented by AudioCacheMap, where the path methods derive names from the URI, getters leave
 * the store unchanged, and setters add an entry for an unknown URI. Only setStatus and setEntry
 * reach the listener.
 */
package com.beltedex.music_aymaneserhani;

/**
 * The audio cache's queries and updates, keyed by the URI that a file was downloaded from.
 */
public interface CacheStore {

    boolean isCached(String uri);

    boolean contains(String uri);

    String getCacheDirPath();

    String getFileName(String uri);

    String getCachePath(String uri);

    String getTempPath(String uri);

    CacheItem getItem(String key);

    void setListener(CacheListener listener);

    void setEntry(String fromUri, int progress, CacheStatus status);

    void setPath(String fromUri, String path);

    void setStatus(String fromUri, CacheStatus status);

    CacheStatus getStatus(String fromUri);

    void setCached(String fromUri, boolean cached);

    void setProgress(String fromUri, int progress);
}
