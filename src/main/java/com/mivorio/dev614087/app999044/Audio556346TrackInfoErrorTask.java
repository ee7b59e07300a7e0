/*
 * Runnable for a failed lookup: it removes dialog 3 and shows a long toast, leaving all track
 * fields untouched.
 */
package com.mivorio.dev614087.app999044;

import android.widget.Toast;

final class Audio556346TrackInfoErrorTask
	implements Runnable
{
	final Audio556334 owner;
	Audio556346TrackInfoErrorTask(Audio556334 owner)
	{
		this.owner = owner;
	}

@Override
public final void run()
{
	owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
