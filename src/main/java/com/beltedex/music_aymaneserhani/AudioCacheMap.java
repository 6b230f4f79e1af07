/*
 * Holds one CacheItem per URI in a HashMap and answers the CacheStore calls from it. Getters
 * answer without adding entries, setters create the entry first, and only a status change reaches
 * the listener. The same map crosses Parcels to and from AudioCacheSaver and AudioCacheLoader,
 * field by field in a fixed order. The listener is left out of the Parcel, so a map read back
 * starts with none. File names and paths are derived from the URI alone, never from the stored
 * path.
 */
package com.beltedex.music_aymaneserhani;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: an entry for each URI, with the file it is kept in. A setter on a URI that has
 * no entry yet creates one. The listener hears each status change; it is not parcelled.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    /**
     * A single shared map that starts with no entries and no listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new HashMap<>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; a change on one side must be
     * made on the other, or every later field is misread.
     */
    protected AudioCacheMap(Parcel in) {
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            CacheItem item = new CacheItem();
            String uri = in.readString();
            item.path = in.readString();
            item.progress = in.readInt();
            // Status is stored by constant name, so renaming a CacheStatus constant makes valueOf
            // throw IllegalArgumentException on files written before the rename; reordering the
            // constants is harmless.
            item.status = CacheStatus.valueOf(in.readString());
            item.cached = in.readInt() != 0;
            items.put(uri, item);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap(in);
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count comes first so the reader knows how many entries follow; the HashMap's
        // iteration order is not kept, and the reader does not need it.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.path);
            dest.writeInt(item.progress);
            dest.writeString(item.status.name());
            dest.writeInt(item.cached ? 1 : 0);
        }
    }

    /**
     * Creates and stores an empty entry when the URI has none, so every setter works on a URI
     * never seen before.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public boolean isCached(String uri) {
        // An unknown URI reads as not cached, through the empty item.
        return getItem(uri).cached;
    }

    @Override
    public boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /**
     * The app's own cache folder on external storage, the one Context.getExternalCacheDir() names,
     * found without a Context.
     */
    @Override
    public String getCacheDirPath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.beltedex.music_aymaneserhani/cache").getAbsolutePath();
    }

    /**
     * The SHA-1 of the URI in hex, so that distinct URIs get distinct names, with the URI's
     * extension.
     */
    @Override
    public String getFileName(String uri) {
        // SHA-1 gives 20 bytes, and each becomes two hex digits, so the name is 40 characters; a
        // URI ending in .mp3 then gets .mp3 added. The same URI always gives the same name.
        StringBuilder name = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("SHA-1").digest(uri.getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format("%02x", b));
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        // getFileExtensionFromUrl gives an empty string when it finds no extension in the URI; the
        // name then has no dot.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        if (extension.length() > 0) {
            name.append('.').append(extension);
        }
        return name.toString();
    }

    @Override
    public String getCachePath(String uri) {
        return new File(getCacheDirPath(), getFileName(uri)).getAbsolutePath();
    }

    @Override
    public String getTempPath(String uri) {
        // The temporary file sits next to the cached one with .tmp added, so its name is the
        // 40-character hash, the extension, then .tmp.
        return getCachePath(uri) + ".tmp";
    }

    @Override
    public CacheItem getItem(String key) {
        // An unknown key gets a fresh empty item that is not stored, so writing to that item
        // changes nothing in the map.
        return contains(key) ? items.get(key) : CacheItem.empty();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setEntry(String fromUri, int progress, CacheStatus status) {
        // Progress is set before setStatus, so a listener woken by the change already sees the new
        // progress.
        entry(fromUri).progress = progress;
        setStatus(fromUri, status);
    }

    @Override
    public void setPath(String fromUri, String path) {
        // Like setCached and setProgress, this never notifies the listener.
        entry(fromUri).path = path;
    }

    @Override
    public void setStatus(String fromUri, CacheStatus status) {
        entry(fromUri).status = status;
        // The listener runs synchronously on the caller's thread, after the new status is stored.
        if (listener != null) {
            listener.onStatusChange(fromUri, status);
        }
    }

    @Override
    public CacheStatus getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    @Override
    public void setCached(String fromUri, boolean cached) {
        entry(fromUri).cached = cached;
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        entry(fromUri).progress = progress;
    }
}
