/*
 * Runs on the main thread from CacheDeleteTask.onPostExecute and turns the delete result into
 * service updates and broadcasts.
 */
package com.beltedex.music_aymaneserhani;

/**
 * Updates the cache once CacheDeleteTask has deleted an entry's file, and reports the result.
 */
public class CacheDeleteCallback {

    private final AudioCacheService service;
    private final String fromUri;
    private final String path;

    public CacheDeleteCallback(AudioCacheService service, String fromUri, String path) {
        this.service = service;
        this.fromUri = fromUri;
        this.path = path;
    }

    void onDeleted(boolean deleted) {
        // On success the entry is marked uncached and READY before DELETED is broadcast; on
        // failure the entry is left untouched and only an error message is broadcast.
        if (deleted) {
            service.setCached(fromUri, false);
            service.setStatus(fromUri, CacheStatus.READY);
            service.broadcastDeleted(fromUri, path);
        } else {
            service.broadcastErrorMessage(fromUri, service.getString(R.string.error_delete_failed));
        }
    }
}
