/*
 * Runnable that, when run, removes dialog 3 from the held activity and then shows a long toast
 * saying track info could not be obtained.
 */
package com.miritix.babirye;

import android.widget.Toast;

/** Implements a <code>Runnable</code> for track info failure. */

final class TrackInfoFailedRunnable implements Runnable {

    /**
     * Used both to remove the dialog and as the toast's context.
     */
    final Audio607887     activity;

    TrackInfoFailedRunnable(final Audio607887 activity) {
        super();
        this.activity = activity;
    }

    /** {@inheritDoc} */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
