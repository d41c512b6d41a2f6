package com.garrilia.mp3.lagu.sunda.offline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Reads a live stream's status from its SHOUTcast server: the status page "/7.html" on the
 * stream URL's host and port, which holds "current listeners, online, peak listeners, max
 * listeners, unique listeners, bitrate, song title" separated by commas.
 * The callback gets onResolved with the status; when it cannot be had, onResolveError with the
 * stream URL and an ERROR_ code first, then onResolved with ResolvedTrack.empty().
 */
final class LoadMetadataTask extends InfoLoadTask<String, ResolvedTrack> {
	interface ResolveCallback {
		void onResolved(ResolvedTrack track);

		void onResolveError(String url, int errorCode);
	}

	/** The status page could not be read: the server, or its page, is not there. */
	static final int ERROR_UNREADABLE = -1;
	/** The server did not answer in time: it may answer next time. */
	static final int ERROR_TIMEOUT = -2;
	/** The page read holds no stream status. */
	static final int ERROR_NO_STATUS = -3;

	private static final int TIMEOUT_MILLIS = 10000;

	private final ResolveCallback callback;
	private String url;
	private int errorCode;

	LoadMetadataTask(final ResolveCallback callback) {
		this.callback = callback;
	}

	@Override
	protected ResolvedTrack doInBackground(final String... urls) {
		url = urls[0];
		try {
			final URL stream = new URL(url);
			final URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			final ResolvedTrack track = parse(read(statusPage));
			if (track == null)
				errorCode = ERROR_NO_STATUS;
			return track;
		} catch (SocketTimeoutException e) {
			errorCode = ERROR_TIMEOUT;
		} catch (IOException e) {
			errorCode = ERROR_UNREADABLE;
		}
		return null;
	}

	@Override
	protected void onPostExecute(final ResolvedTrack track) {
		if (track == null) {
			callback.onResolveError(url, errorCode);
			callback.onResolved(ResolvedTrack.empty());
		} else {
			callback.onResolved(track);
		}
	}

	private static String read(final URL page) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) page.openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		// SHOUTcast servers send the status page only to browsers; to other clients they send the stream.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		try {
			final InputStream in = connection.getInputStream();
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[1024];
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
			in.close();
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	/** The status in the page, null if it holds none. */
	private static ResolvedTrack parse(final String page) {
		final String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7)
			return null;
		try {
			return new ResolvedTrack(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
