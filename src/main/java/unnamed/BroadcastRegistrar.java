package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/** Broadcasts inside the app, through the support library's LocalBroadcastManager. */
public class BroadcastRegistrar {
	private final LocalBroadcastManager manager;

	private BroadcastRegistrar(LocalBroadcastManager manager) {
		this.manager = manager;
	}

	public static BroadcastRegistrar getInstance(Context context) {
		return new BroadcastRegistrar(LocalBroadcastManager.getInstance(context));
	}

	public void register(BroadcastReceiver receiver, IntentFilter filter) {
		manager.registerReceiver(receiver, filter);
	}

	public void unregister(BroadcastReceiver receiver) {
		manager.unregisterReceiver(receiver);
	}

	public boolean sendBroadcast(Intent intent) {
		return manager.sendBroadcast(intent);
	}
}
