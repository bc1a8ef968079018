/*
 * A started, sticky service whose only job is to hold two receivers registered at run time. The
 * minute tick redraws the widgets, and a battery change stores the phone's charge as a percentage
 * and then redraws. Both receivers are registered in onCreate and removed in onDestroy, so they
 * live exactly as long as the service. Utils.refreshServiceAction starts and stops it.
 */
package com.peltera.watchface.titaniumbrave.widgets;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.IBinder;

import com.peltera.watchface.titaniumbrave.utils.Utils;

/**
 * Keeps the widgets' minutes current and stores the phone's battery as "NN%" under phoneBattery.
 * Both broadcasts can only be received by receivers registered at run time.
 */
public class RefreshService extends Service {
	private SharedPreferences sharedPrefs;

	private final BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Utils.updateWidgets(RefreshService.this, sharedPrefs);
		}
	};

	private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Level 42 on scale 50 gives 42 × 100 / 50 = "84%". A missing level gives -1 and, with
			// the default scale, "-1%".
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			// Committed before updateWidgets, so the redraw reads the new value.
			sharedPrefs.edit().putString("phoneBattery", level * 100 / scale + "%").commit();
			Utils.updateWidgets(RefreshService.this, sharedPrefs);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		sharedPrefs = getSharedPreferences("TitaniumBrave_Prefs", Context.MODE_PRIVATE);
		registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
		// Battery-changed is a sticky broadcast, so the last value arrives at once and
		// phoneBattery is set right after creation.
		registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// After killing it, the system creates the service again, and onCreate registers the
		// receivers once more.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(timeTickReceiver);
		unregisterReceiver(batteryReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
