/*
 * Keeps the "isSmallWidgetActive" preference in step with whether a small clock widget exists, and
 * starts or stops background work through Utils. On enable it sets the flag, passes "Start" to
 * refreshServiceAction, starts the weather service when "isWeatherSwitch" is true, then redraws
 * all widgets. On disable it clears the flag, and stops weather only if Utils.isFaceActive returns
 * false. On each update it only sets the flag and redraws.
 */
package com.peltera.watchface.titaniumbrave.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.peltera.watchface.titaniumbrave.utils.PelteraData;
import com.peltera.watchface.titaniumbrave.utils.Utils;

/**
 * A new instance is made for each broadcast, which is why preferences are held in static fields
 * and pelteraData is recreated per call.
 */
public class ClockWidgetSmall extends AppWidgetProvider {
	private final String TAG = "ClockWidgetSmall";
	private final String SHARED_PREF_NAME = "TitaniumBrave_Prefs";
	private PelteraData pelteraData;
	private static SharedPreferences sharedPrefs;
	private static SharedPreferences.Editor prefEditor;

	static final String UPDATE_TIME = "com.peltera.watchface.titaniumbrave.WIDGET_UPDATE";

	@Override
	public void onEnabled(Context context) {
		Log.d(TAG, "onEnabled()");
		super.onEnabled(context);

		sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		prefEditor = sharedPrefs.edit();
		// Storing the flag first means updateWidgets, which is handed these same preferences, sees
		// the small widget as active.
		prefEditor.putBoolean("isSmallWidgetActive", true).commit();

		this.pelteraData = new PelteraData(context, "data", "DiaMoND!ThrIlLeR");

		Utils.refreshServiceAction(context, "Start");
		if (sharedPrefs.getBoolean("isWeatherSwitch", false)) {
			// The interval is 45 * 60 * 1000L = 2,700,000 ms (45 minutes), passed as a long
			// together with the "weatherLastChecked" key.
			Utils.weatherServiceAction(context, "Start", Utils.timeToCheck(this.pelteraData, "weatherLastChecked", 45 * 60 * 1000L));
		}

		Utils.updateWidgets(context, sharedPrefs);
	}

	@Override
	public void onDisabled(Context context) {
		Log.d(TAG, "onDisabled()");
		super.onDisabled(context);

		sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		prefEditor = sharedPrefs.edit();
		prefEditor.putBoolean("isSmallWidgetActive", false).commit();

		this.pelteraData = new PelteraData(context, "data", "DiaMoND!ThrIlLeR");

		Utils.refreshServiceAction(context.getApplicationContext(), "");
		// Weather work keeps running when isFaceActive is true, even after the last small widget
		// is removed.
		if (!Utils.isFaceActive(sharedPrefs)) {
			Utils.weatherServiceAction(context.getApplicationContext(), "Stop", Utils.timeToCheck(this.pelteraData, "weatherLastChecked", 45 * 60 * 1000L));
			Utils.cancelWeatherAlarm(context.getApplicationContext());
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.d(TAG, "onUpdate()");

		sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		prefEditor = sharedPrefs.edit();
		// The flag is set to true again on every update broadcast; appWidgetIds play no part, as
		// updateWidgets gets only the context and the preferences.
		prefEditor.putBoolean("isSmallWidgetActive", true).commit();

		Utils.updateWidgets(context, sharedPrefs);
	}
}
