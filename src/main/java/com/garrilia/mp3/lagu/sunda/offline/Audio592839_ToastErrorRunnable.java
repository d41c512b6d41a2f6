/*
 * Closes dialog 3 on the owning activity and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.garrilia.mp3.lagu.sunda.offline;

import android.widget.Toast;

final class Audio592839_ToastErrorRunnable implements Runnable {
	final Audio592839 owner;

	Audio592839_ToastErrorRunnable(final Audio592839 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
