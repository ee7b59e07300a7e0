/*
 * Runnable for a failed track info lookup on an Audio556334. It leaves every track field and
 * trackInfoShowing untouched.
 */
package com.mivorio.dev614087.app999044;

import android.widget.Toast;

final class Audio556092TrackInfoErrorTask implements Runnable {
    final Audio556334 audio;

    Audio556092TrackInfoErrorTask(Audio556334 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Removes dialog 3 before showing the failure toast.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
