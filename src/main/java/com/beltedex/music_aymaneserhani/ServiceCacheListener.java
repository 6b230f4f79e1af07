/*
 * Set on the service's map and called synchronously from setStatus. The broadcast goes first and
 * the client listener second; the listener is read fresh from service.listener on each change, so
 * a later setListener takes effect at once.
 */
package com.beltedex.music_aymaneserhani;

/**
 * Hands a status change on the service's map on as a STATUS_CHANGE broadcast and to the listener
 * that a client set on the service.
 */
public class ServiceCacheListener implements CacheListener {

    final AudioCacheService service;

    public ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChange(String fromUri, CacheStatus status) {
        service.broadcastStatusChange(fromUri, status);
        if (service.listener != null) {
            service.listener.onStatusChange(fromUri, status);
        }
    }
}
