/*
 * Downloads one file per request intent on the IntentService worker thread and reports each stage
 * as a broadcast. onHandleIntent reads the request extras, and downloadFile resolves the
 * destination and holds a WiFi lock while it sends DOWNLOADING and streams the body through
 * HttpUtils. onHandleIntent then sends DOWNLOADED, CANCELLED or nothing more. Cancel intents are
 * handled in onStartCommand, which sets the volatile cancelled flag and the listener's flag that
 * the worker-thread code reads.
 */
package com.beltedex.music_aymaneserhani;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/**
	 * Written from onStartCommand and onDestroy but read in onHandleIntent on the worker thread,
	 * so volatile makes the write visible there.
	 */
	private volatile boolean cancelled;
	/**
	 * URI of the request being handled, which onStartCommand compares against a cancel request's
	 * target.
	 */
	private volatile String sourceUri;
	/**
	 * Replaced for each download, and both cancel paths also set its cancelled field.
	 */
	DownloadProgressListener progressListener;
	
	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the destination file on success or when the download is skipped. Returns null on
	 * null arguments or on an IOException, which first sends ERROR. The IllegalArgumentException
	 * for an unguessable filename is not caught here.
	 */
	private File downloadFile(String source, String dest, String acceptHeader, Collection unacceptableMimeTypes, boolean overwrite) {

		if (source == null || dest == null)		// need to have values for both
			return null;
		
		File destFile = new File(dest);

		// For a directory the name comes from the URL, so a directory "/music" and a source ending
		// in "song.mp3" give "/music/song.mp3".
		if (destFile.isDirectory()) { // if given a directory use the suggested
										// filename
			String filename = URLUtil.guessFileName(source, null, null);
			if (filename == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			destFile = new File(destFile, filename);
		} 

		if (overwrite || !destFile.exists()) {	// skip download if file already exists and we're not forcing overwrite
			
			// lock WiFi to prevent it turning off part way through download
			WifiManager.WifiLock wifiLock = ((WifiManager)getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
			
			try {

				if (wifiLock != null) {
			         // Without reference counting, the single release in finally frees the lock
			         // however many acquires happened.
			         wifiLock.setReferenceCounted(false);
			         try {
			        	 wifiLock.acquire();
			         } catch (UnsupportedOperationException ex) {
			        	 ex.printStackTrace();
			         }
				}
				
				String destPath = destFile.getAbsolutePath();
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.beltedex.music_aymaneserhani.FileDownloader.broadcast.DOWNLOADING");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.beltedex.music_aymaneserhani.extra.FROM_URI", source);
				broadcastIntent.putExtra("com.beltedex.music_aymaneserhani.extra.TO_PATH", destPath);
				sendBroadcast(broadcastIntent);

				progressListener = new DownloadProgressListener(this, source);

				HttpURLConnection urlConnection = HttpUtils.openConnection(source, acceptHeader, null, 30000, 60000);
				if (urlConnection != null) {
					// A null list skips the content-type check. A rejected type closes the
					// connection and throws FileNotFoundException, an IOException, so it ends in
					// the ERROR broadcast and a null result.
					if ((unacceptableMimeTypes == null) || !HttpUtils.hasUnacceptableContentType(urlConnection, unacceptableMimeTypes))
					{
						HttpUtils.downloadToFile(urlConnection, destFile, progressListener);
					} else {
						urlConnection.disconnect();
						throw new FileNotFoundException("Unacceptable content-type.");
					}
				} else {
					throw new IOException("Unable to open a connection.");
				}
			} catch (IOException e) {
				e.printStackTrace();
				broadcastError(source, e.getMessage());
				return null;
			} finally {
				// Runs on every exit from the try, including exceptions that are not IOExceptions.
				if (wifiLock != null) {
					if (wifiLock.isHeld()) {
						wifiLock.release();
					}
				}			
			}
			
		}

		// Also reached when the download was skipped because the file exists, so callers still
		// get the DOWNLOADED broadcast.
		return destFile;
	}

	/**
	 * Package-private, so other classes in the package can report byte progress against a total
	 * for a given source.
	 */
	final void broadcastProgress(String sourceUri, long progress, long total) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.beltedex.music_aymaneserhani.FileDownloader.broadcast.PROGRESS");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.beltedex.music_aymaneserhani.extra.FROM_URI", sourceUri);
		broadcastIntent.putExtra("com.beltedex.music_aymaneserhani.extra.PROGRESS_BYTES", progress);
		broadcastIntent.putExtra("com.beltedex.music_aymaneserhani.extra.TOTAL_BYTES", total);
		sendBroadcast(broadcastIntent);		
	}

	/**
	 * getMessage can return null, so the ERROR_MESSAGE extra may be null.
	 */
	private void broadcastError(String sourceUri, String errorMessage) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.beltedex.music_aymaneserhani.FileDownloader.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.beltedex.music_aymaneserhani.extra.FROM_URI", sourceUri);
		broadcastIntent.putExtra("com.beltedex.music_aymaneserhani.extra.ERROR_MESSAGE", errorMessage);
		sendBroadcast(broadcastIntent);		
	}

	private void broadcastCancelled(String sourceUri) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.beltedex.music_aymaneserhani.FileDownloader.broadcast.CANCELLED");
		broadcastIntent.putExtra("com.beltedex.music_aymaneserhani.extra.FROM_URI", sourceUri);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcastIntent);
	}
	
	@Override
	public void onDestroy() {
		// Flags a download still running on the worker thread as cancelled when the service is
		// torn down.
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel request is handled in onStartCommand; queued, it is no download.
		if ("com.beltedex.music_aymaneserhani.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		// Stored in the field before validation so a cancel arriving mid-download can match it.
		sourceUri = intent.getStringExtra("com.beltedex.music_aymaneserhani.extra.FROM_URI");
		String destPath = intent.getStringExtra("com.beltedex.music_aymaneserhani.extra.TO_PATH");
		String contentType = intent.getStringExtra("com.beltedex.music_aymaneserhani.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.beltedex.music_aymaneserhani.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwrite defaults to true when the extra is absent.
		boolean overwrite = intent.getBooleanExtra("com.beltedex.music_aymaneserhani.extra.OVERWRITE", true);
		
		// check parameters
		if (sourceUri == null || destPath == null) {
			broadcastError(sourceUri, getString(R.string.error_invalid_parameters));
			return;
		}
		
		File destFile = downloadFile(sourceUri, destPath, contentType, unacceptableTypes, overwrite);

		// A cancel during the download turns even a returned file into CANCELLED. A null result
		// that was not cancelled sends nothing more, because downloadFile already sent ERROR.
		if (cancelled) {
			broadcastCancelled(sourceUri);
		} else {
			if (destFile != null) {
				boolean autoplay = intent.getBooleanExtra("com.beltedex.music_aymaneserhani.extra.AUTOPLAY", false);
				String toPath = destFile.getAbsolutePath();
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.beltedex.music_aymaneserhani.FileDownloader.broadcast.DOWNLOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.beltedex.music_aymaneserhani.extra.FROM_URI", sourceUri);
				broadcastIntent.putExtra("com.beltedex.music_aymaneserhani.extra.TO_PATH", toPath);
				broadcastIntent.putExtra("com.beltedex.music_aymaneserhani.extra.AUTOPLAY", autoplay);
				sendBroadcast(broadcastIntent);		
			}
		}
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
	        final String action = intent.getAction();
	        if (action != null && action.equals("com.beltedex.music_aymaneserhani.FileDownloader.action.CANCEL")) {
	        	String targetSource = intent.getStringExtra("com.beltedex.music_aymaneserhani.extra.FROM_URI");
	        	// A null target cancels whatever is running. A non-empty target must equal
	        	// sourceUri, and an empty string matches nothing.
	        	if (targetSource == null || (targetSource.length() > 0 && targetSource.equals(sourceUri))) {
		        	cancelled = true;
		        	if (progressListener != null) {
		        		progressListener.cancelled = true;
		        	}
		        	broadcastCancelled(sourceUri);
		        	stopSelf();		        		
	        	}
	        }        	
        }
        // Every intent, cancels included, still goes to the superclass queue, which is why
        // onHandleIntent drops queued cancel actions.
        return super.onStartCommand(intent, flags, startId);
    }

}
