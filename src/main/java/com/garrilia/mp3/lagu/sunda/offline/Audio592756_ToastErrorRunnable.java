package com.garrilia.mp3.lagu.sunda.offline;

import android.widget.Toast;

/**
 * Closes the loading dialog and shows a long toast saying the track info could not be
 * loaded.
 */
final class Audio592756_ToastErrorRunnable implements Runnable {
	final Audio592756 owner;

	Audio592756_ToastErrorRunnable(final Audio592756 audio) {
		super();
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio592756.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
