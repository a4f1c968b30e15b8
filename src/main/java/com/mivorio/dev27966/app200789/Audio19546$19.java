package com.mivorio.dev27966.app200789;

import android.widget.Toast;

final class Audio19546$19 implements Runnable {

    final Audio19545 owner;

    Audio19546$19(Audio19545 activity) {
        owner = activity;
    }

    public final void run() {
        owner.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, 2131624329, 1).show();
    }
}
