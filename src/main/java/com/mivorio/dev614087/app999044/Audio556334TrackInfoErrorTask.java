/*
 * Runnable for a failed track info lookup on an Audio556334. The track fields and trackInfoShowing
 * keep whatever values they had.
 */
package com.mivorio.dev614087.app999044;

import android.widget.Toast;

final class Audio556334TrackInfoErrorTask implements Runnable {
	final Audio556334 audio;

	Audio556334TrackInfoErrorTask(final Audio556334 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is closed and a long toast tells the user the track info could not be fetched.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
