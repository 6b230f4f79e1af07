/*
 * Returns the very AudioCacheService instance to a client bound in the same process, so the client
 * can call the service's methods directly.
 */
package com.beltedex.music_aymaneserhani;

import android.os.Binder;

/**
 * Gives a bound client the service itself.
 */
public class AudioCacheBinder extends Binder {

    private final AudioCacheService service;

    public AudioCacheBinder(AudioCacheService service) {
        this.service = service;
    }

    public AudioCacheService getService() {
        return service;
    }
}
