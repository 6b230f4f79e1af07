/*
 * Drives AudioCacheService under Robolectric's paused main looper as the system would.
 * cacheService holds the service, running holds every other service the app started, keyed by
 * class name, and one start-id counter serves them all. start must be called first. send, cancel
 * and stop each end in pump, which delivers pending work, and settle repeats pump until services,
 * worker threads, the AsyncTask executor and the main looper are all idle. The tests reuse start,
 * send, pump, settle and broadcasts without printing anything.
 */
package com.beltedex.music_aymaneserhani;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The start: Android's part for the audio cache, played under Robolectric. It creates
 * AudioCacheService with ACTION_START and binds to it, runs the steps given in -Dsteps (separated
 * by ';'), runs each service that the app starts with the intent it was started with, and prints
 * each broadcast that the app sends. Downloads run in the background until a step other than
 * DOWNLOAD and CANCEL waits for them. Not in the default test run:
 * mvn test -Dtest=AudioCacheHost -Dsteps="DOWNLOAD http://127.0.0.1:8000/a.mp3; STATUS http://127.0.0.1:8000/a.mp3"
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheHost {

    /**
     * The tests read the recorded broadcasts through this application.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built with the ACTION_START intent, which the first startCommand delivers.
     */
    private final ServiceController<AudioCacheService> cacheService = Robolectric.buildService(AudioCacheService.class,
            new Intent(AudioCacheService.ACTION_START));
    /**
     * One controller per service class, so later intents for a class go to the instance already
     * running, as on a device; an entry is removed once that service stops.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * The start id last passed to each running service; pump compares it with the id the service
     * stopped itself with.
     */
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    /**
     * Worker threads of services destroyed while still handling an intent; settle waits until
     * these threads end.
     */
    private final List<Thread> ending = new ArrayList<>();
    /**
     * A single thread replaces AsyncTask's executor, so tasks run one at a time and settle can see
     * both the running task and the queued ones.
     */
    private final ThreadPoolExecutor background = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
    /**
     * Every startCommand here takes its id from this counter, so ids never repeat across services.
     */
    private int startId;
    /**
     * Index of the first recorded broadcast not yet printed.
     */
    private int printed;
    /**
     * Set only by run, so tests that use the other methods print nothing.
     */
    private boolean print;

    @Test
    public void run() throws Exception {
        print = true;
        AudioCacheService service = start();
        // A missing property gives one empty step, which the empty case skips. For example,
        // "DOWNLOAD u; STATUS u" gives two steps; each is trimmed and cut at its first whitespace
        // only, so the argument can contain spaces.
        for (String step : System.getProperty("steps", "").split(";")) {
            String[] words = step.trim().split("\\s+", 2);
            String argument = words.length > 1 ? words[1] : "";
            boolean download = words[0].equals("DOWNLOAD");
            // DOWNLOAD and CANCEL don't wait first, so a CANCEL can reach the download that the
            // step before it started.
            if (!download && !words[0].equals("CANCEL")) {
                settle();
            }
            System.out.println("> " + step.trim());
            switch (words[0]) {
                case "DOWNLOAD": send(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, argument); break;
                case "DELETE": send(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, argument); break;
                case "SAVE_CACHE": send(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, argument); break;
                case "LOAD_CACHE": send(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, argument); break;
                case "SELECT": service.selectFile(argument); break;
                case "CANCEL": cancel(service, argument); break;
                case "STATUS":
                    CacheItem item = service.getItem(argument);
                    System.out.println("status=" + item.status + " cached=" + item.cached + " path=" + service.getCachePath(argument));
                    break;
                case "STOP": stop(); break;
                case "": break;
                default: System.out.println("unknown step: " + words[0]);
            }
            if (download) {
                // Only a pump, which leaves the download running on the background thread.
                pump();
            } else {
                settle();
            }
        }
        // Lets the services and downloads of the last steps finish before the run ends.
        settle();
    }

    /**
     * Creates AudioCacheService as the system does for ACTION_START and binds to it as a client.
     */
    AudioCacheService start() {
        // Must come before create, so every AsyncTask the service starts goes to background.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // The id comes from the shared counter; pump then runs what onCreate and onStartCommand
        // posted to the main looper.
        cacheService.create().startCommand(0, ++startId);
        pump();
        // The cast holds only while onBind returns an AudioCacheBinder.
        return ((AudioCacheBinder) cacheService.get().onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    /**
     * Waits until the downloader has started on the entry, as a user would, then cancels it as a
     * bound client.
     */
    void cancel(AudioCacheService service, String uri) throws InterruptedException {
        // At most 3000 rounds of 10 ms, about 30 seconds. The cancel is sent as soon as the status
        // leaves QUEUED, or when the rounds run out.
        for (int i = 0; i < 3000 && service.getStatus(uri) == CacheStatus.QUEUED; i++) {
            pump();
            Thread.sleep(10);
        }
        service.cancelDownload(uri);
        pump();
    }

    /**
     * Delivers an intent to AudioCacheService as startService does.
     */
    void send(String action, String extra, String value) {
        // withIntent replaces the controller's intent, so each call delivers only the new action
        // and extra.
        cacheService.withIntent(new Intent(action).putExtra(extra, value)).startCommand(0, ++startId);
        pump();
    }

    /**
     * The system destroys AudioCacheService.
     */
    void stop() {
        cacheService.destroy();
        pump();
    }

    /**
     * Delivers what is due: main-thread messages and broadcasts, the services the app started, the
     * end of services that stopped; then prints the new broadcasts.
     */
    void pump() {
        // Runs queued main-thread messages, including broadcasts to receivers registered in the
        // app.
        shadowOf(Looper.getMainLooper()).idle();
        // Delivering one intent can start other services or post work, so the looper is idled
        // after each delivery and the queue is read again until it is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            deliver(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Destroys and drops each service whose last stopSelf id equals the last start id it was
        // given. An earlier id means later intents are still queued, because Android stops a
        // service only on its latest id.
        running.entrySet().removeIf(entry -> {
            ShadowService shadow = shadowOf(entry.getValue().get());
            // IntentService stops itself with the start id of each intent it has handled.
            boolean done = shadow.isStoppedBySelf() && lastStartIds.get(entry.getKey()) == shadow.getStopSelfId();
            if (done) {
                entry.getValue().destroy();
            }
            return done;
        });
        // Prints each new broadcast as its action followed by every extra, with each key cut to
        // the part after its last dot; a key ending in .EXTRA_STATUS prints as EXTRA_STATUS=READY.
        while (print && printed < shadowOf(app).getBroadcastIntents().size()) {
            Intent broadcast = shadowOf(app).getBroadcastIntents().get(printed++);
            StringBuilder line = new StringBuilder("broadcast ").append(broadcast.getAction());
            Bundle extras = broadcast.getExtras();
            for (String key : extras == null ? Collections.<String>emptySet() : extras.keySet()) {
                line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
            }
            System.out.println(line);
        }
    }

    /**
     * The broadcasts sent so far with this action.
     */
    List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        // Iterates over a copy, because service worker threads may send broadcasts while the list
        // is being read.
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        // The first intent for a class creates its service, and later intents reuse it.
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            running.put(name, controller);
        }
        ShadowService shadow = shadowOf(controller.get());
        // Remembered so that a plain stopSelf() during this start can be told from stopSelf(id),
        // which changes the id.
        int stopSelfId = shadow.getStopSelfId();
        // Clears the shadow's private selfStopped flag so isStoppedBySelf reflects only this start
        // and what follows it.
        ReflectionHelpers.setField(shadow, "selfStopped", false);
        // The id this start gets, which pump later compares with the service's stop id.
        lastStartIds.put(name, ++startId);
        controller.withIntent(intent).startCommand(0, startId);
        if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == stopSelfId) {
            // stopSelf() with no start id: Android destroys the service now, and the intents still
            // queued in an IntentService are dropped; the one it is handling runs to its end.
            controller.destroy();
            // mServiceLooper is IntentService's private worker looper; its thread is kept so
            // settle waits for the intent still being handled.
            ending.add(((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).getThread());
            // A later intent for this class creates a new instance.
            running.remove(name);
        }
    }

    /**
     * Waits until every service the app started has stopped and nothing is left to deliver.
     */
    void settle() throws InterruptedException {
        pump();
        // Any running service, live worker thread, pending main-thread message, or busy or queued
        // background task keeps the wait going. It polls every 10 ms and has no time limit.
        while (!running.isEmpty() || ending.stream().anyMatch(Thread::isAlive) || !shadowOf(Looper.getMainLooper()).isIdle()
                || background.getActiveCount() > 0 || !background.getQueue().isEmpty()) {
            Thread.sleep(10);
            pump();
        }
    }
}
