/*
 * Runnable for a failed lookup: dialog 3 is removed, then a long toast shows
 * R.string.unable_to_get_track_info. The track fields stay as they were.
 */
package com.mivorio.dev614087.app999044;

import android.widget.Toast;

final class Audio556341TrackInfoErrorTask implements Runnable {
    final Audio556334 audio;

    Audio556341TrackInfoErrorTask(Audio556334 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
