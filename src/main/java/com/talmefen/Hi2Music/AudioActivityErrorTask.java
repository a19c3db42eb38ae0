package com.talmefen.Hi2Music;

import android.widget.Toast;

/**
 * A Runnable that causes this activity to display the
 * unable_to_get_track_info error message.
 */
final class AudioActivityErrorTask implements Runnable { 
	final Audio529540 activity;

	AudioActivityErrorTask(Audio529540 activity) {
		this.activity = activity;
	}

	public final void run() {
		// Only dialog 3 is removed; the track info fields are left unchanged.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
