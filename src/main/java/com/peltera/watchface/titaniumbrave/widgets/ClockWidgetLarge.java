/*
 * Records whether a large home-screen widget is placed by writing "isLargeWidgetActive" into
 * shared preferences, and drives background work through Utils. onEnabled sets the flag and starts
 * the refresh action. It starts the weather service only when "isWeatherSwitch" is true, then
 * redraws. onDisabled clears the flag and stops the weather service and its alarm only when
 * Utils.isFaceActive is false for the same preferences. onUpdate sets the flag again and redraws.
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
 * Android creates a fresh provider for each broadcast, so shared state lives in static fields and
 * preferences, and pelteraData is rebuilt inside each callback.
 */
public class ClockWidgetLarge extends AppWidgetProvider {
private final String TAG = "ClockWidgetLarge";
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
	// The flag is written before updateWidgets is given sharedPrefs below, so that call already
	// reads it as true.
	prefEditor.putBoolean("isLargeWidgetActive", true).commit();

	this.pelteraData = new PelteraData(context, "data", "DiaMoND!ThrIlLeR");

	Utils.refreshServiceAction(context, "Start");
	if (sharedPrefs.getBoolean("isWeatherSwitch", false)) {
		Log.d(TAG, "isWeatherSwitch");
		// 45 * 60 * 1000L is 2,700,000 ms, or 45 minutes; the L makes the value a long.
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
	prefEditor.putBoolean("isLargeWidgetActive", false).commit();

	this.pelteraData = new PelteraData(context, "data", "DiaMoND!ThrIlLeR");

	Utils.refreshServiceAction(context.getApplicationContext(), "");
	// The weather service and alarm stay running while isFaceActive reports true, even with this
	// widget gone.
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
	// Every update broadcast writes the flag as true again, not only onEnabled; updateWidgets then
	// receives just the context and the preferences.
	prefEditor.putBoolean("isLargeWidgetActive", true).commit();

	Utils.updateWidgets(context, sharedPrefs);
}

}
