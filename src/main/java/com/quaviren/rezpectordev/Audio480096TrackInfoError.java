package com.quaviren.rezpectordev;

import android.widget.Toast;

/**
 * Tells the user that the track info could not be retrieved.
 */
final class Audio480096TrackInfoError implements Runnable {
    final Audio480094 audio;

    Audio480096TrackInfoError(Audio480094 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Only dialog 3 is removed; the pending request fields stay as they were.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
