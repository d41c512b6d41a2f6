/*
 * Background download service: each queued intent names a source URI and target path, and the
 * worker thread fetches it with a Wi-Fi lock held. Progress and outcome go out as local broadcasts
 * (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR, CANCELLED), each carrying the requesting intent's
 * extras so receivers can match them to their request. A CANCEL intent is handled on the main
 * thread in onStartCommand, which compares it with the fromUri and timestamp recorded by the
 * running download. On a match it sets the shared cancelled flags that the progress reporter hands
 * back to the fetcher. localBroadcastManager is set in onCreate, before any intent is handled.
 */
package com.garrilia.mp3.lagu.sunda.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	/**
	 * Written by the worker thread in onHandleIntent and read on the main thread in
	 * onStartCommand, hence volatile.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	private volatile boolean cancelled;
	volatile ProgressReporter reporter;

	android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the target file on success, or the already existing file when overwrite is false.
	 * Returns null on missing arguments or on an IOException, which also sends ERROR. Throws if
	 * toPath is a directory and no file name can be derived.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
		if (fromUri == null || toPath == null) {
			return null;
		}
		File toFile = new File(toPath);
		if (toFile.isDirectory()) {
			// Only reached when toPath names a directory; the name is guessed from fromUri.
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename != null) {
				toFile = new File(toFile, filename);
			} else {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
		}
		if (! overwrite && toFile.exists()) {
			return toFile;
		}
		// The lock keeps Wi-Fi awake for the transfer; failure to create or acquire it does not
		// stop the download.
		WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try {
			if (wifiLock != null) {
				// Without reference counting, the single release in the finally block frees the
				// lock however it was acquired.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			String path = toFile.getAbsolutePath();
			Intent broadcast = new Intent();
			broadcast.setAction("com.garrilia.mp3.lagu.sunda.offline.FileDownloader.broadcast.DOWNLOADING");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) {
				broadcast.putExtras(intent.getExtras());
			}
			broadcast.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.FROM_URI", fromUri);
			broadcast.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.TO_PATH", path);
			localBroadcastManager.sendBroadcast(broadcast);
			// Kept in a field so onStartCommand and onDestroy can flag this reporter while the
			// fetch runs on the worker thread.
			reporter = new ProgressReporter(fromUri, new Intent(intent));
			FileFetcher.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, reporter);
			return toFile;
		} catch (IOException e) {
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage(), intent);
			return null;
		} finally {
			// Runs on success and on failure; isHeld guards the case where acquire threw and the
			// lock was never held.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
	}

	private void broadcastCancelled(String fromUri, Intent intent) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.garrilia.mp3.lagu.sunda.offline.FileDownloader.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			broadcast.putExtras(intent.getExtras());
		}
		broadcast.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.FROM_URI", fromUri);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent intent) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.garrilia.mp3.lagu.sunda.offline.FileDownloader.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			broadcast.putExtras(intent.getExtras());
		}
		broadcast.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.ERROR_MESSAGE", errorMessage);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flags the running reporter so its next onProgress returns true to the fetcher.
		cancelled = true;
		if (reporter != null) {
			reporter.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was acted on in onStartCommand; queued behind the downloads, it is not one.
		if ("com.garrilia.mp3.lagu.sunda.offline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		// Stored in fields, not locals, so a CANCEL arriving on the main thread can be matched
		// against this download.
		fromUri = intent.getStringExtra("com.garrilia.mp3.lagu.sunda.offline.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.garrilia.mp3.lagu.sunda.offline.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.garrilia.mp3.lagu.sunda.offline.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.garrilia.mp3.lagu.sunda.offline.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.garrilia.mp3.lagu.sunda.offline.extra.UNACCEPTABLE_MIME_TYPES");
		// Without the extra, an existing file is replaced.
		boolean overwrite = intent.getBooleanExtra("com.garrilia.mp3.lagu.sunda.offline.extra.OVERWRITE", true);
		if (fromUri == null || toPath == null) {
			String errorMessage = getString(R.string.error_invalid_parameters);
			broadcastError(fromUri, errorMessage, intent);
		} else {
			File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// Checked before the result, so a download cancelled midway reports CANCELLED even if
			// a file came back.
			if (cancelled) {
				broadcastCancelled(fromUri, intent);
			} else if (toFile != null) {
				String path = toFile.getAbsolutePath();
				Intent broadcast = new Intent();
				broadcast.setAction("com.garrilia.mp3.lagu.sunda.offline.FileDownloader.broadcast.DOWNLOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					broadcast.putExtras(intent.getExtras());
				}
				broadcast.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.FROM_URI", fromUri);
				broadcast.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.TO_PATH", path);
				localBroadcastManager.sendBroadcast(broadcast);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals("com.garrilia.mp3.lagu.sunda.offline.FileDownloader.action.CANCEL")) {
				String uri = intent.getStringExtra("com.garrilia.mp3.lagu.sunda.offline.extra.FROM_URI");
				long cancelTimestamp = intent.getLongExtra("com.garrilia.mp3.lagu.sunda.offline.extra.TIMESTAMP", 0);
				// Only false when both stamps are set and the cancel is older: a cancel stamped
				// 100 against a download stamped 200 is ignored. A zero on either side counts as
				// valid.
				boolean timestampValid = !(cancelTimestamp != 0 && timestamp != 0 && cancelTimestamp < timestamp);
				// && binds tighter than ||: a null uri cancels whatever is running; otherwise the
				// uri must be non-empty, equal the current fromUri and pass the timestamp check.
				if (uri == null || uri.length() > 0 && uri.equals(fromUri) && timestampValid) {
					cancelled = true;
					if (reporter != null) {
						reporter.cancelled = true;
					}
					broadcastCancelled(fromUri, intent);
					stopSelf();     // NOTE: This code ignores the startId
				}
			}
		}
		// Cancel intents also reach the super call, so they are queued; onHandleIntent skips them.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Progress listener for one download: broadcasts each progress report and returns the cancel
	 * flag to the fetcher.
	 */
	private final class ProgressReporter implements FileFetcher.ProgressListener {
		private String fromUri;
		private long totalBytes;
		private Intent originalIntent;
		volatile boolean cancelled;

		ProgressReporter(String fromUri, Intent original) {
			super();
			this.fromUri = fromUri;
			this.originalIntent = original;
		}

		@Override
		public final int getBufferSize() {
			// The larger of 5% of the total and 2 MiB: a 100,000,000-byte file gives 5,000,000; a
			// 10,000,000-byte file gives 500,000, so 2,097,152 is used. Before setTotalBytes runs,
			// totalBytes is 0 and the result is 2 MiB.
			return Math.max((int) (totalBytes * 0.05), 2097152);
		}

		@Override
		public final boolean onProgress(long progress) {
			// Once cancelled, no more PROGRESS broadcasts are sent and true is returned on every
			// call.
			if (! cancelled) {
				Intent broadcast = new Intent();
				broadcast.setAction("com.garrilia.mp3.lagu.sunda.offline.FileDownloader.broadcast.PROGRESS");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				if (originalIntent != null) {
					broadcast.putExtras(originalIntent.getExtras());
				}
				broadcast.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.FROM_URI", fromUri);
				broadcast.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.PROGRESS_BYTES", progress);
				// Sent as 0 if the fetcher never reported a total.
				broadcast.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.TOTAL_BYTES", totalBytes);
				localBroadcastManager.sendBroadcast(broadcast);
			}
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long total) {
			totalBytes = total;
		}
	}

}
