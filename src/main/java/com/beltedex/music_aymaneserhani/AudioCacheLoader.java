/*
 * Runs on the IntentService worker thread, one intent at a time: it reads the whole named file,
 * rebuilds the Parcel from its bytes, turns that into an AudioCacheMap and sends one broadcast
 * whose action suffix tells the outcome, with the filename echoed back. onDestroy runs on the main
 * thread and only raises the cancelled flag. The flag is read after the read has ended, so a load
 * that succeeded can still be reported as CANCELLED, with the map attached.
 */
package com.beltedex.music_aymaneserhani;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the app's private file named by EXTRA_FILENAME, as AudioCacheSaver wrote it, and
 * broadcasts LOADED with the map in EXTRA_AUDIO_CACHE, ERROR or, when stopped before it ends,
 * CANCELLED.
 */
public class AudioCacheLoader extends IntentService {

	/**
	 * Set by onDestroy on the main thread, read on the worker thread.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result = "LOADED";
		Intent broadcastIntent = new Intent();
		File file = getFileStreamPath(filename);
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			byte[] bytes = new byte[(int) file.length()];
			in.readFully(bytes);
			Parcel parcel = Parcel.obtain();
			parcel.unmarshall(bytes, 0, bytes.length);
			// unmarshall leaves the position at the end of the data; without this rewind the map
			// constructor would read past it.
			parcel.setDataPosition(0);
			broadcastIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, AudioCacheMap.CREATOR.createFromParcel(parcel));
			parcel.recycle();
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		broadcastIntent.setAction("com.example.musicapp.AudioCacheLoader.broadcast." + (cancelled ? "CANCELLED" : result));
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
