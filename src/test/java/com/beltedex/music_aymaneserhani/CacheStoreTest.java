/*
 * Checks AudioCacheMap through the running service. Status changes reach both the client listener
 * and a STATUS_CHANGE broadcast, and ACTION_DELETE resets the entry whether or not a file existed.
 * It also checks that unknown URIs read as empty and that an entry survives a Parcel round trip.
 */
package com.beltedex.music_aymaneserhani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheStoreTest {

    /**
     * Serves only as a key and as the source of a file name; nothing is downloaded.
     */
    private static final String URI = "http://127.0.0.1/song.mp3";

    private final AudioCacheHost host = new AudioCacheHost();
    private final AudioCacheService service = host.start();

    @Test
    public void statusChangeReachesClientListenerAndBroadcast() {
        List<String> heard = new ArrayList<>();
        // The lambda is the CacheListener that the service hands changes to; it records each call
        // in order.
        service.setListener((fromUri, status) -> heard.add(fromUri + " " + status));

        service.setStatus(URI, CacheStatus.READY);
        // pump runs pending main-thread work before the broadcasts are read.
        host.pump();

        assertEquals(List.of(URI + " READY"), heard);
        Intent broadcast = host.broadcasts(AudioCacheService.BROADCAST_STATUS_CHANGE).get(0);
        assertEquals("READY", broadcast.getStringExtra(AudioCacheService.EXTRA_STATUS));
        // The broadcast carries the URI under EXTRA_FILE and the status as its constant name.
        assertEquals(URI, broadcast.getStringExtra(AudioCacheService.EXTRA_FILE));
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        // The file goes at the cache path in the external cache folder; its parent folders are
        // created first because they need not exist.
        File file = new File(service.getCachePath(URI));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        service.setCached(URI, true);
        service.setStatus(URI, CacheStatus.DOWNLOADED);

        // Deleting runs CacheDeleteTask on the host's background thread and its callback on the
        // main looper; settle waits for both.
        host.send(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, URI);
        host.settle();

        assertFalse(file.exists());
        assertFalse(service.isCached(URI));
        assertEquals(CacheStatus.READY, service.getStatus(URI));
        assertEquals(URI, host.broadcasts(AudioCacheService.BROADCAST_DELETED).get(0).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }

    @Test
    public void deleteOfMissingFileOnlyResetsEntry() throws Exception {
        // No file exists at the cache path, so File.delete returns false.
        service.setCached(URI, true);
        service.setStatus(URI, CacheStatus.DOWNLOADED);

        host.send(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, URI);
        host.settle();

        assertFalse(service.isCached(URI));
        assertEquals(CacheStatus.READY, service.getStatus(URI));
        // The entry is still reset, but no DELETED broadcast is sent for a file that was not
        // there.
        assertTrue(host.broadcasts(AudioCacheService.BROADCAST_DELETED).isEmpty());
    }

    @Test
    public void unknownUriGivesNoneAndEmptyItem() {
        // Nothing was set for URI, so each getter answers from a fresh empty item and no entry is
        // added.
        assertEquals(CacheStatus.NONE, service.getStatus(URI));
        assertFalse(service.getItem(URI).cached);
        assertFalse(service.contains(URI));
    }

    @Test
    public void entriesSurviveParcelRoundTrip() {
        AudioCacheMap map = new AudioCacheMap();
        map.setEntry(URI, 40, CacheStatus.DOWNLOADED);
        map.setPath(URI, "/cache/song.mp3");
        map.setCached(URI, true);

        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data; reading must start from 0.
        parcel.setDataPosition(0);
        CacheItem item = AudioCacheMap.CREATOR.createFromParcel(parcel).getItem(URI);
        parcel.recycle();

        // All four fields come back, including the stored path, which the path methods never use.
        assertEquals("/cache/song.mp3", item.path);
        assertEquals(40, item.progress);
        assertEquals(CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.cached);
    }
}
