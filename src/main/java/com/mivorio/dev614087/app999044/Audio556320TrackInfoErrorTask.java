/*
 * Runnable for the failure path of a track info lookup on an Audio556334. No track field or
 * trackInfoShowing is touched, and the toast text comes from R.string.unable_to_get_track_info.
 */
package com.mivorio.dev614087.app999044;

import android.widget.Toast;

final class Audio556320TrackInfoErrorTask implements Runnable {
    final Audio556334 audio;

    Audio556320TrackInfoErrorTask(Audio556334 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, and only a long toast follows, with no track info dialog.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
