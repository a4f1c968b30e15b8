/*
 * Removes dialog 3 from the given activity, then shows a long toast saying the audio cannot be
 * loaded.
 */
package com.mivorio.dev27966.app200789;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {
    final Audio19547 audio;

    ErrorToastRunnable(Audio19547 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Toast.makeText takes the audio object as its context.
        Toast.makeText(audio, R.string.audio_cannot_load, Toast.LENGTH_LONG).show();
    }
} // ErrorToastRunnable
