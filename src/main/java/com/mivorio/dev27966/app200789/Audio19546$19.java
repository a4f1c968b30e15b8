/*
 * Handles a track-info lookup that gave nothing: closes the progress dialog and shows a long toast
 * saying so.
 */
package com.mivorio.dev27966.app200789;

import android.widget.Toast;

final class Audio19546$19 implements Runnable {

    final Audio19545 owner;

    Audio19546$19(Audio19545 activity) {
        owner = activity;
    }

    public final void run() {
        owner.removeDialog(Audio19545.DIALOG_PROGRESS);
        Toast.makeText(owner, R.string.track_info_not_available, Toast.LENGTH_LONG).show();
    }
}
