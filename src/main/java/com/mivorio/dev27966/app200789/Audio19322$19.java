/*
 * Closes the progress dialog and shows a long toast saying track info is unavailable.
 */
package com.mivorio.dev27966.app200789;

import android.widget.Toast;

final class Audio19322$19 implements Runnable
{
	final Audio19545 audio;
	
	Audio19322$19(Audio19545 a)
	{
		super();
		audio = a;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(Audio19545.DIALOG_PROGRESS);
		Toast.makeText(audio, R.string.track_info_not_available, Toast.LENGTH_LONG).show();
	}
}
