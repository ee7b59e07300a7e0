package com.mivorio.dev614087.app999044;

import android.widget.Toast;

final class Audio556346TrackInfoErrorTask
	implements Runnable
{
	final Audio556334 owner0;
	Audio556346TrackInfoErrorTask(Audio556334 owner0)
	{
		this.owner0 = owner0;
	}

@Override
public final void run()
{
	owner0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
    Toast.makeText(owner0, R.string.unable_to_get_track_info, 1).show();
}
}
