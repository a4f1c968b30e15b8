/*
 * Receives broadcasts delivered to it and takes no action on any intent.
 */
package com.mivorio.dev27966.app200789;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, final Intent intent)
	{
	}
}
