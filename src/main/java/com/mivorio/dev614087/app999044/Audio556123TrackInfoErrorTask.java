/*
 * Runnable for a failed track info lookup: it removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev614087.app999044;

import android.widget.Toast;

final class Audio556123TrackInfoErrorTask implements Runnable
{
    final Audio556334 activity;

    Audio556123TrackInfoErrorTask(Audio556334 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
