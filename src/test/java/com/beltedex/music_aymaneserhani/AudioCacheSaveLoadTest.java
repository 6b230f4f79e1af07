/*
 * Checks, through AudioCacheHost, that the service writes its map with AudioCacheSaver and reads
 * it back with AudioCacheLoader. It also checks that a load replaces the map, that the loaded file
 * is saved before switching files or stopping, and that a failed load keeps the map. JUnit makes a
 * new instance for each test, so each test gets a fresh host and started service, yet files
 * written by one host stay readable by another host in the same test.
 */
package com.beltedex.music_aymaneserhani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheSaveLoadTest {

    /**
     * Used only as map keys; nothing is fetched from them.
     */
    private static final String FIRST = "http://127.0.0.1/first.mp3";
    private static final String SECOND = "http://127.0.0.1/second.mp3";

    private final AudioCacheHost host = new AudioCacheHost();
    /**
     * Started in the field initializer, so every test begins with a bound, running service.
     */
    private final AudioCacheService service = host.start();

    /**
     * settle waits until the saver has stopped and its broadcast has been handled.
     */
    private static void save(AudioCacheHost host, String filename) throws InterruptedException {
        host.send(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, filename);
        host.settle();
    }

    private static void load(AudioCacheHost host, String filename) throws InterruptedException {
        host.send(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, filename);
        host.settle();
    }

    /**
     * Saves a map with FIRST to a.dat and loads it.
     */
    private void loadFirst() throws InterruptedException {
        // Leaves a.dat as the loaded file, holding FIRST alone.
        service.setStatus(FIRST, CacheStatus.DOWNLOADED);
        save(host, "a.dat");
        load(host, "a.dat");
    }

    @Test
    public void savedMapIsLoadedBack() throws Exception {
        service.setCached(FIRST, true);
        service.setStatus(FIRST, CacheStatus.DOWNLOADED);
        save(host, "a.dat");
        // Added after the save, so the map read back lacks it; this shows that a load replaces the
        // map rather than merging into it.
        service.setStatus(SECOND, CacheStatus.QUEUED);

        load(host, "a.dat");

        assertEquals(1, host.broadcasts(AudioCacheService.BROADCAST_SAVED).size());
        assertEquals(1, host.broadcasts(AudioCacheService.BROADCAST_LOADED).size());
        assertEquals("a.dat", service.loadedFile);
        assertTrue(service.isCached(FIRST));
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(FIRST));
        assertFalse(service.contains(SECOND));
        // The loaded map reports its status changes as the first one did.
        service.setStatus(FIRST, CacheStatus.READY);
        host.pump();
        List<Intent> changes = host.broadcasts(AudioCacheService.BROADCAST_STATUS_CHANGE);
        assertEquals("READY", changes.get(changes.size() - 1).getStringExtra(AudioCacheService.EXTRA_STATUS));
    }

    @Test
    public void selectFileSavesLoadedFileBeforeLoadingOther() throws Exception {
        // b.dat holds the empty starting map.
        save(host, "b.dat");
        loadFirst();
        // SECOND exists only in memory until selectFile saves it.
        service.setStatus(SECOND, CacheStatus.READY);

        service.selectFile("b.dat");
        host.settle();

        List<String> results = new ArrayList<>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (intent.getAction().equals(AudioCacheService.BROADCAST_SAVED) || intent.getAction().equals(AudioCacheService.BROADCAST_LOADED)) {
                String action = intent.getAction();
                results.add(action.substring(action.lastIndexOf('.') + 1) + " " + intent.getStringExtra(AudioCacheService.EXTRA_FILENAME));
            }
        }
        // The first SAVED comes from saving b.dat and the next pair from loadFirst; selectFile
        // then adds SAVED a.dat, holding SECOND, before LOADED b.dat.
        assertEquals(List.of("SAVED b.dat", "SAVED a.dat", "LOADED a.dat", "SAVED a.dat", "LOADED b.dat"), results);
        assertEquals("b.dat", service.loadedFile);
        // b.dat was saved empty, so the new map lacks FIRST.
        assertFalse(service.contains(FIRST));
        service.selectFile("a.dat");
        host.settle();
        // Reloading a.dat finds SECOND, which only the save inside selectFile could have written.
        assertTrue(service.contains(SECOND));
    }

    @Test
    public void stopSavesLoadedFile() throws Exception {
        loadFirst();
        service.setStatus(SECOND, CacheStatus.READY);

        // Destroying the service saves a.dat; the new host below reads that file from the same
        // application files.
        host.stop();
        host.settle();

        AudioCacheHost next = new AudioCacheHost();
        AudioCacheService restarted = next.start();
        load(next, "a.dat");
        assertTrue(restarted.contains(SECOND));
    }

    @Test
    public void missingFileGivesErrorAndKeepsMap() throws Exception {
        loadFirst();

        // The loader's FileNotFoundException turns into one ERROR broadcast.
        load(host, "missing.dat");

        assertEquals(1, host.broadcasts(AudioCacheService.BROADCAST_ERROR).size());
        // A failed load changes neither the loaded file name nor the map.
        assertEquals("a.dat", service.loadedFile);
        assertTrue(service.contains(FIRST));
    }

    @Test
    public void emptyFilenameUsesCacheFilename() throws Exception {
        service.setStatus(FIRST, CacheStatus.READY);

        // An empty name makes the service use CACHE_FILENAME for both the save and the load.
        save(host, "");
        load(host, "");

        assertEquals(AudioCacheService.CACHE_FILENAME, service.loadedFile);
        assertTrue(service.contains(FIRST));
    }
}
