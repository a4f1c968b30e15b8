/*
 * Closes the progress dialog and shows a long toast with the no_connection string resource.
 */
package com.mivorio.dev27966.app200789;

import android.widget.Toast;

final class Audio19544$19 implements Runnable {
	final Audio19545 audio;

	Audio19544$19(Audio19545 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio19545.DIALOG_PROGRESS);
		Toast.makeText(audio, R.string.no_connection, Toast.LENGTH_LONG).show();
	}
}
