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
        activity.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(activity, 2131624329, 1).show();
    }
}
