/*
 * Runnable that closes the progress dialog on Audio19545 and shows a long toast saying track info
 * is not available.
 */
package com.mivorio.dev27966.app200789;

import android.widget.Toast;

final class Audio19545$19 implements Runnable {

    final Audio19545 activity;

    Audio19545$19(Audio19545 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio19545.DIALOG_PROGRESS);
        // Dialog 3 is removed first.
        Toast.makeText(activity, R.string.track_info_not_available, Toast.LENGTH_LONG).show();
    }
}
