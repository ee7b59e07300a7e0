package com.mivorio.dev614087.app999044;

import android.widget.Toast;

final class Audio556341TrackInfoErrorTask implements Runnable {
    final Audio556334 outer;

    Audio556341TrackInfoErrorTask(Audio556334 audio556341) {
        this.outer = audio556341;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.outer.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast is shown.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
