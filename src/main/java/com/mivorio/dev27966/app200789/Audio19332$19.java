/*
 * Closes the progress dialog and shows a long toast telling the user that track info is not
 * available.
 */
package com.mivorio.dev27966.app200789;

import android.widget.Toast;

final class Audio19332$19 implements Runnable
{
    final Audio19545 activity;
    
    Audio19332$19(final Audio19545 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(Audio19545.DIALOG_PROGRESS);
        Toast.makeText(this.activity, R.string.track_info_not_available, Toast.LENGTH_LONG).show();
    }
}
