/*
 * Behaves exactly as ServiceCacheListener, reporting to the service held by the given loader
 * receiver.
 */
package com.beltedex.music_aymaneserhani;

/**
 * The listener of a map that the loader receiver put in place of the service's map.
 */
public class LoaderCacheListener extends ServiceCacheListener {

    public LoaderCacheListener(AudioCacheService.AudioCacheLoaderReceiver loaderReceiver) {
        super(loaderReceiver.service);
    }
}
