/*
 * Runs on the IntentService worker thread: it writes the given map into a fresh Parcel, writes
 * that Parcel's raw bytes to the named private file, and broadcasts one action telling the
 * outcome, with the filename echoed back. AudioCacheLoader reads these bytes back, so both
 * services depend on AudioCacheMap's parcel layout staying the same.
 */
package com.beltedex.music_aymaneserhani;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap in EXTRA_AUDIO_CACHE, as its Parcel's bytes, to the app's private file
 * named by EXTRA_FILENAME, and broadcasts SAVED, ERROR or, when stopped before it ends, CANCELLED.
 */
public class AudioCacheSaver extends IntentService {

	/**
	 * Set by onDestroy on the main thread, read on the worker thread.
	 */
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
		String result = "SAVED";
		Parcel parcel = Parcel.obtain();
		// MODE_PRIVATE replaces any earlier content of the file rather than appending to it.
		try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
			cache.writeToParcel(parcel, 0);
			out.write(parcel.marshall());
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		} finally {
			// The Parcel is recycled whether or not the write failed.
			parcel.recycle();
		}
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.musicapp.AudioCacheSaver.broadcast." + (cancelled ? "CANCELLED" : result));
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		sendBroadcast(broadcastIntent);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
