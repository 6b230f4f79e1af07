/*
 * Runs an Android service that keeps a map of audio URIs to cache entries and drives three helper
 * services through intents and broadcasts. Start commands and direct calls queue downloads to
 * FileDownloader, delete cached files, and save or load the whole map through AudioCacheSaver and
 * AudioCacheLoader. Three nested receivers take those helpers' result broadcasts. They update the
 * map for the URI or file involved and announce the outcome again under this service's own
 * actions. The fields savingFile, loadingFile, loadedFile and pendingFile are shared with the
 * receivers and order file switches: the save of the current file must end before a pending file
 * is loaded.
 */
package com.beltedex.music_aymaneserhani;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheStore by passing each store call to the inner cache field, so callers can treat
 * the service itself as the store; after onDestroy those calls return defaults instead.
 */
public class AudioCacheService extends Service implements CacheStore {

    /**
     * Actions handled in onStartCommand; an intent whose action matches none of them is accepted
     * and ignored.
     */
    public static final String ACTION_START = "com.example.musicapp.AudioCache.action.START";
    public static final String ACTION_DOWNLOAD = "com.example.musicapp.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.example.musicapp.AudioCache.action.DELETE";
    public static final String ACTION_SAVE_CACHE = "com.example.musicapp.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.example.musicapp.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.example.musicapp.AudioCache.action.SET_ITEM";

    /**
     * Actions this service sends to its listeners; every one goes out with CATEGORY_DEFAULT, so a
     * listener's filter must list that category to match.
     */
    public static final String BROADCAST_DOWNLOADED = "com.example.musicapp.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.example.musicapp.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_STATUS_CHANGE = "com.example.musicapp.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DELETED = "com.example.musicapp.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ERROR = "com.example.musicapp.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.example.musicapp.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_SAVED = "com.example.musicapp.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.example.musicapp.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.example.musicapp.AudioCache.broadcast.CANCELLED";

    /**
     * Extra keys put on intents to the helper services; the helpers' result broadcasts are read
     * back with the same keys.
     */
    public static final String EXTRA_ACCEPT_HEADER = "com.beltedex.music_aymaneserhani.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.beltedex.music_aymaneserhani.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_FROM_URI = "com.beltedex.music_aymaneserhani.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.beltedex.music_aymaneserhani.extra.TO_PATH";
    public static final String EXTRA_AUDIO_CACHE = "com.example.musicapp.extra.AUDIO_CACHE";
    public static final String EXTRA_OVERWRITE = "com.beltedex.music_aymaneserhani.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.beltedex.music_aymaneserhani.extra.AUTOPLAY";
    public static final String EXTRA_FILE = "com.example.musicapp.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = "com.beltedex.music_aymaneserhani.extra.ERROR_MESSAGE";
    public static final String EXTRA_STATUS = "com.example.musicapp.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.example.musicapp.extra.FILENAME";
    /**
     * Default cache file used when a save or load command carries no name or an empty one.
     */
    public static final String CACHE_FILENAME = "com.example.musicapp_cache.dat";

    /**
     * Each receiver is registered once in onCreate and set back to null in onDestroy after
     * unregistering, so the null checks prevent double registration.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private final Handler handler = new Handler();
    /**
     * Name of the cache file now being saved or loaded; empty means none is in flight, and result
     * broadcasts naming any other file are ignored.
     */
    String savingFile;
    String loadingFile;

    /**
     * Set true when a save or load starts and false when any result for it arrives.
     */
    boolean saving;
    boolean loading;

    /**
     * File whose contents are in cache; it is set only when a load succeeds, onDestroy saves back
     * to it, and selectFile compares against it.
     */
    String loadedFile = "";
    /**
     * File to load once the current save ends; empty means no switch is waiting.
     */
    String pendingFile = "";
    /**
     * Only stored by setListener; the inner map gets its own listener in onCreate and after each
     * load.
     */
    CacheListener listener;
    /**
     * Starts as a fresh map, is replaced whole by each loaded map, and is null after onDestroy.
     */
    CacheStore cache = new AudioCacheMap();

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind creates a new AudioCacheBinder around this instance.
        return new AudioCacheBinder(this);
    }

    @Override
    public void onCreate() {
        // NetworkUtils gets its context here, before enqueueDownload and deleteCachedFile ask it
        // whether the network is available.
        NetworkUtils.setContext(this);

        // A null field or the shared EMPTY instance is replaced with a fresh map before a listener
        // is attached to it.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // After a load, the loader receiver attaches a different listener to the new map.
        cache.setListener(new ServiceCacheListener(this));

        if (downloaderReceiver == null) {
            // Listens for FileDownloader's four result actions; a broadcast matches only if its
            // categories are none or just DEFAULT.
            IntentFilter filter = new IntentFilter("com.beltedex.music_aymaneserhani.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.beltedex.music_aymaneserhani.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.beltedex.music_aymaneserhani.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.beltedex.music_aymaneserhani.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver(this);
            registerAppReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            // Saver results; the save state starts out empty when the receiver is registered.
            IntentFilter filter = new IntentFilter("com.example.musicapp.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.musicapp.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.musicapp.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver(this);
            registerAppReceiver(saverReceiver, filter);
            saving = false;
            savingFile = "";
        }

        if (loaderReceiver == null) {
            // Loader results; the load state starts out empty when the receiver is registered.
            IntentFilter filter = new IntentFilter("com.example.musicapp.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.musicapp.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.musicapp.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver(this);
            registerAppReceiver(loaderReceiver, filter);
            loading = false;
            loadingFile = "";
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // On Android 13 (TIRAMISU) and later the receiver is registered as not exported, so only
        // broadcasts from within the app reach it; older releases use the overload without flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Each receiver is unregistered and its in-flight state reset, so no result broadcast
        // reaches this instance after it is destroyed.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        // The loaded map is saved back to its file before cache is set to null, because saveCache
        // does nothing once cache is null; if nothing was loaded, loadedFile is empty and no save
        // starts. The saver's result is not heard, since its receiver was unregistered above.
        saveCache(loadedFile);

        if (cache != null) {
            cache.setListener(null);
        }
        // From here the CacheStore calls return false, empty strings, an empty item or NONE, and
        // the setters do nothing.
        cache = null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START needs no work: the start itself creates the service and runs onCreate if it was
        // not running.
        if (action.equals(ACTION_START)) {
            // Nothing special
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // A missing or empty name falls back to CACHE_FILENAME; the load branch below uses the
            // same rule.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                filename = CACHE_FILENAME;
            }
            saveCache(filename);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                filename = CACHE_FILENAME;
            }
            loadCache(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // Both flags default to false when the extra is absent.
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            enqueueDownload(fromUri, overwrite, autoplay);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(fromUri);
        }

        // Not sticky: if the process is killed, the system does not restart the service to replay
        // commands.
        return START_NOT_STICKY;
    }

    /**
     * Starts AudioCacheSaver with the whole map as an extra and records the file as in flight. A
     * request for the file already being saved is dropped, so two saves of one file never overlap.
     * A null or empty name, or a null cache, does nothing.
     */
    private void saveCache(String filename) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (filename.equals(savingFile)) return;
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // The cast needs the inner store to be an AudioCacheMap, which is what the field
            // initializer, onCreate and the loader receiver put there.
            saveIntent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
            saveIntent.putExtra(EXTRA_FILENAME, filename);
            saving = true;
            savingFile = filename;
            startService(saveIntent);
        }
    }

    /**
     * Package-private so the saver receiver can start a pending load. It starts AudioCacheLoader
     * for the file and drops a repeat request for the file already loading; the map itself changes
     * only when the LOADED broadcast arrives.
     */
    void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (filename.equals(loadingFile)) return;
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra(EXTRA_FILENAME, filename);
            loading = true;
            loadingFile = filename;
            startService(loadIntent);

            // Loading the pending file directly completes the switch, so nothing is left waiting.
            if (filename.equals(pendingFile)) pendingFile = "";
        }
    }

    @Override
    public final boolean isCached(String uri) {
        return cache != null ? cache.isCached(uri) : false;
    }

    @Override
    public final boolean contains(String uri) {
        return cache != null ? cache.contains(uri) : false;
    }

    @Override
    public final String getCacheDirPath() {
        return cache != null ? cache.getCacheDirPath() : "";
    }

    @Override
    public final String getFileName(String uri) {
        return cache != null ? cache.getFileName(uri) : "";
    }

    @Override
    public final String getCachePath(String uri) {
        return cache != null ? cache.getCachePath(uri) : "";
    }

    @Override
    public final String getTempPath(String uri) {
        return cache != null ? cache.getTempPath(uri) : "";
    }

    @Override
    public final CacheItem getItem(String key) {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    @Override
    public final void setListener(CacheListener listener) {
        // Only stored; it is not passed on to the inner map.
        this.listener = listener;
    }

    @Override
    public final void setEntry(String fromUri, int progress, CacheStatus status) {
        if (cache != null) {
            cache.setEntry(fromUri, progress, status);
        }
    }

    @Override
    public final void setPath(String fromUri, String path) {
        if (cache != null) {
            cache.setPath(fromUri, path);
        }
    }

    @Override
    public final void setStatus(String fromUri, CacheStatus status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public final CacheStatus getStatus(String fromUri) {
        return cache != null ? cache.getStatus(fromUri) : CacheStatus.NONE;
    }

    @Override
    public final void setCached(String fromUri, boolean cached) {
        if (cache != null) {
            cache.setCached(fromUri, cached);
        }
    }

    @Override
    public final void setProgress(String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    // Switching to another cache file saves the current one first; the other is loaded once saving ends
    public final void selectFile(String filename) {
        // Example: with a.dat loaded, selectFile("b.dat") sets pendingFile to b.dat and saves
        // a.dat; the SAVED, CANCELLED or ERROR broadcast for a.dat then loads b.dat. With nothing
        // loaded, the load starts at once; choosing the loaded file again drops any waiting
        // switch.
        if (filename != null && filename.length() > 0) {
            if (loadedFile == null || loadedFile.length() == 0) {
                loadCache(filename);
            } else if (!filename.equals(loadedFile)) {
                pendingFile = filename;
                saveCache(loadedFile);
            } else {
                pendingFile = "";
            }
        }
    }

    /**
     * Only a DOWNLOADING entry gets a CANCEL command sent to FileDownloader; QUEUED and every
     * other status are left alone. The status itself changes only when the downloader broadcasts
     * CANCELLED.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheStatus status = cache.getStatus(fromUri);
            if (status != CacheStatus.QUEUED) {
                if (status == CacheStatus.DOWNLOADING) {
                    Intent intent = new Intent("com.beltedex.music_aymaneserhani.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Turns FileDownloader's broadcasts into map updates and into this service's own broadcasts.
     * Every branch ignores a URI that is null, empty or not in the current map.
     */
    public static class FileDownloaderReceiver extends BroadcastReceiver {

        final AudioCacheService service;

        public FileDownloaderReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // DOWNLOADING marks the entry and announces it again with the target path the
            // downloader reported.
            if ("com.beltedex.music_aymaneserhani.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
                    service.broadcastDownloading(fromUri, path);
                }
            }

            if ("com.beltedex.music_aymaneserhani.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    // The entry is marked cached before its status becomes DOWNLOADED; the
                    // autoplay flag the downloader sends back is passed on unchanged.
                    service.cache.setCached(fromUri, true);
                    service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    service.broadcastDownloaded(fromUri, path, autoplay);
                }

            } else if ("com.beltedex.music_aymaneserhani.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
                    // Cancellation only updates the status; no broadcast is sent.
                    service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
                }

            } else if ("com.beltedex.music_aymaneserhani.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
                    service.cache.setStatus(fromUri, CacheStatus.ERROR);

                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                    // A non-empty message is sent with the URI; otherwise a plain error goes out
                    // with an empty file extra.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        service.broadcastErrorMessage(fromUri, errorMessage);
                    } else {
                        service.broadcastError();
                    }
                }
            }

        }
    }

    /**
     * Ends a save started by saveCache. SAVED, CANCELLED and ERROR differ only in the broadcast
     * sent: each clears the save state and then starts any pending load, so a failed save still
     * switches files. A result naming a file other than the one in flight is ignored.
     */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver {

        final AudioCacheService service;

        public AudioCacheSaverReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.example.musicapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(service.savingFile)) {

                    service.broadcastSaved(filename);

                    // The save state is cleared before the pending load starts, so a later save of
                    // the same name is not dropped by saveCache's in-flight check.
                    service.saving = false;
                    service.savingFile = "";

                    if (service.pendingFile != null && service.pendingFile.length() > 0) {
                        service.loadCache(service.pendingFile);
                        // Cleared even when loadCache skipped the request because that file was
                        // already loading.
                        service.pendingFile = "";
                    }
                }

            } else if ("com.example.musicapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(service.savingFile)) {
                    service.broadcastCancelled(filename);
                    service.saving = false;
                    service.savingFile = "";

                    if (service.pendingFile != null && service.pendingFile.length() > 0) {
                        service.loadCache(service.pendingFile);
                        service.pendingFile = "";
                    }
                }

            } else if ("com.example.musicapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(service.savingFile)) {
                    service.broadcastError();
                    service.saving = false;
                    service.savingFile = "";

                    if (service.pendingFile != null && service.pendingFile.length() > 0) {
                        service.loadCache(service.pendingFile);
                        service.pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Ends a load started by loadCache; results for other file names are ignored. Only LOADED
     * changes the map; cancel and error clear the load state and leave loadedFile and the current
     * map as they were.
     */
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver {

        final AudioCacheService service;

        public AudioCacheLoaderReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.example.musicapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(service.loadingFile)) {

                    service.loadedFile = filename;
                    // The service's map is replaced whole by the one carried in the broadcast, and
                    // all later store calls go to it.
                    service.cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);

                    if (filename.equals(service.pendingFile)) service.pendingFile = "";

                    // The new map gets a LoaderCacheListener built on this receiver, not the
                    // ServiceCacheListener set in onCreate.
                    service.cache.setListener(new LoaderCacheListener(this));
                    service.broadcastLoaded(filename);

                    // The load state is cleared only after listeners have been told.
                    service.loading = false;
                    service.loadingFile = "";
                }

            } else if ("com.example.musicapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(service.loadingFile)) {
                    service.broadcastCancelled(filename);
                    service.loading = false;
                    service.loadingFile = "";
                }

            } else if ("com.example.musicapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(service.loadingFile)) {
                    service.broadcastError();
                    service.loading = false;
                    service.loadingFile = "";
                }
            }
        }
    }

    /**
     * Returns true when the file is already present or a download was started, and false for a
     * null cache, a null or empty URI, or no network. Example: with overwrite false and the entry
     * cached with its file on disk, the status becomes READY and ALREADY_IN_CACHE is sent without
     * a download. If the entry is cached but its file is gone, a new download starts.
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {

            if (!overwrite && cache.isCached(fromUri)) {

                String path = cache.getCachePath(fromUri);
                File file = new File(path);
                if (file.exists()) {

                    cache.setStatus(fromUri, CacheStatus.READY);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TO_PATH, path);
                    intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    sendBroadcast(intent);

                    return true;
                }
            }

            if (NetworkUtils.isAvailable()) {

                // The status becomes QUEUED before the downloader starts, and the cache directory
                // is created if missing. The entry's path is set to the temp path, and the
                // downloader gets whatever getCachePath reports after that.
                cache.setStatus(fromUri, CacheStatus.QUEUED);
                File dir = new File(cache.getCacheDirPath());
                dir.mkdirs();
                String temp = cache.getTempPath(fromUri);
                cache.setPath(fromUri, temp);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, cache.getCachePath(fromUri));
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The downloader is always told not to overwrite, whatever the caller passed;
                // overwrite only decides whether the cached copy check above is skipped.
                intent.putExtra(EXTRA_OVERWRITE, false);

                ArrayList<String> values = new ArrayList<>();
                values.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES,
                        values);

                startService(intent);

                return true;
            }
        }
        return false;
    }

    /**
     * Needs a non-null cache, a non-empty URI, an available network and a cached entry; otherwise
     * it returns false. Once those hold it returns true, even if the path is empty and nothing is
     * done. An existing file is handed to a CacheDeleteTask whose callback gets this service, the
     * URI and the path; if the file is already gone, the entry is just marked uncached and READY.
     */
    public final boolean deleteCachedFile(String fromUri) {

        if (cache != null && fromUri != null && fromUri.length() > 0
                && NetworkUtils.isAvailable() && cache.isCached(fromUri)) {

            String path = cache.getCachePath(fromUri);

            if (path != null && path.length() > 0) {

                File file = new File(path);
                if (file.exists()) {

                    CacheDeleteCallback callback = new CacheDeleteCallback(this, fromUri, path);
                    CacheDeleteTask task = new CacheDeleteTask(callback);
                    task.execute(path);

                } else {
                    cache.setCached(fromUri, false);
                    cache.setStatus(fromUri, CacheStatus.READY);
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Each broadcast helper sends one broadcast with CATEGORY_DEFAULT; the save, load and cancel
     * results carry the file name under EXTRA_FILENAME.
     */
    final void broadcastSaved(String file) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);
        sendBroadcast(intent);
    }

    /**
     * Carries the URI and deleted path under the same keys as the download broadcasts.
     */
    final void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        sendBroadcast(intent);
    }

    final void broadcastDownloading(String from, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, path);
        sendBroadcast(intent);
    }

    final void broadcastDownloaded(String from, String path, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, path);
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name, so a receiver can turn it back with
     * CacheStatus.valueOf; the URI goes under EXTRA_FILE, not EXTRA_FROM_URI.
     */
    final void broadcastStatusChange(String from, CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, from);
        sendBroadcast(intent);
    }

    /**
     * The three error helpers share BROADCAST_ERROR and differ in what EXTRA_FILE holds: a name, a
     * URI sent with a message, or an empty string.
     */
    final void broadcastFileError(String file) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, file);
        sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, fromUri);
        sendBroadcast(intent);
    }

    /**
     * Used when no file or message is known; EXTRA_FILE is set to an empty string rather than left
     * out, so readers get an empty string, not null.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        sendBroadcast(intent);
    }
}
