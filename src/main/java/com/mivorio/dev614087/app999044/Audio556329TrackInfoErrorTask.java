/*
 * Runnable for a failed lookup on an Audio556329. Dialog 3 goes and a long toast shows
 * R.string.unable_to_get_track_info.
 */
package com.mivorio.dev614087.app999044;

import android.widget.Toast;

final class Audio556329TrackInfoErrorTask implements Runnable {
	final Audio556329 owner;
	
	Audio556329TrackInfoErrorTask(Audio556329 owner2) {
        owner = owner2;
    }

    @Override
    public final void run() {
    	owner.removeDialog(3);
		Toast.makeText(owner, (int)R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
