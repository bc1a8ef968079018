/*
 * Static helpers that tie the widgets, the refresh service and the weather alarm together. A
 * widget update draws a new widget-mode DrawWatchFace and pushes it only to providers whose flags
 * are set in the prefs. Those same two flags keep RefreshService running when a stop is requested.
 * Weather runs on a repeating RTC alarm whose PendingIntent is built the same way when set and
 * when cancelled, so cancelWeatherAlarm matches the alarm that weatherServiceAction set.
 * timeToCheck gives the first delay from the stored last-check time.
 */
package com.peltera.watchface.titaniumbrave.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import com.peltera.watchface.titaniumbrave.R;
import com.peltera.watchface.titaniumbrave.watchface.DrawWatchFace;
import com.peltera.watchface.titaniumbrave.weather.OpenWeather.WeatherService;
import com.peltera.watchface.titaniumbrave.widgets.ClockWidgetLarge;
import com.peltera.watchface.titaniumbrave.widgets.ClockWidgetSmall;
import com.peltera.watchface.titaniumbrave.widgets.RefreshService;

public class Utils {
	/**
	 * 45 × 60 × 1000 = 2,700,000 ms between weather fetches.
	 */
	private static final long WEATHER_INTERVAL = 45 * 60 * 1000L;

	/**
	 * Decodes a drawable and scales it to width, the height in proportion.
	 */
	public static Bitmap getBitmapFromResource(Resources resources, int drawable, float width) {
		Bitmap bitmap = BitmapFactory.decodeResource(resources, drawable);
		// Height keeps the aspect ratio, with float math because width is a float. A 200 x 100
		// drawable scaled to width 50 gives round(100 × 50 / 200) = 25.
		int height = Math.round(bitmap.getHeight() * width / bitmap.getWidth());
		return Bitmap.createScaledBitmap(bitmap, Math.round(width), height, true);
	}

	/**
	 * Draws the face in widget mode once and pushes it into each provider whose flag is set.
	 */
	public static void updateWidgets(Context context, SharedPreferences sharedPrefs) {
		// With no widget placed, nothing is drawn at all.
		if (!isFaceActive(sharedPrefs))
			return;
		// Each update builds a new face at a fixed 1000 px with no view, so no drawing state
		// carries over between updates.
		DrawWatchFace watchFace = new DrawWatchFace(context, null, true, 1000);
		watchFace.createWatchWidget();
		// One RemoteViews holds the bitmap for both providers, so the large and small widgets show
		// the same image.
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_clock);
		views.setImageViewBitmap(R.id.widget_image, watchFace.getWidgetBitmap());
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		if (sharedPrefs.getBoolean("isLargeWidgetActive", false))
			appWidgetManager.updateAppWidget(appWidgetManager.getAppWidgetIds(new ComponentName(context, ClockWidgetLarge.class)), views);
		if (sharedPrefs.getBoolean("isSmallWidgetActive", false))
			appWidgetManager.updateAppWidget(appWidgetManager.getAppWidgetIds(new ComponentName(context, ClockWidgetSmall.class)), views);
	}

	/**
	 * True while either widget is still placed.
	 */
	public static boolean isFaceActive(SharedPreferences sharedPrefs) {
		return sharedPrefs.getBoolean("isLargeWidgetActive", false) || sharedPrefs.getBoolean("isSmallWidgetActive", false);
	}

	/**
	 * "Start" starts the refresh service; any other action stops it unless a widget is placed.
	 */
	public static void refreshServiceAction(Context context, String action) {
		Intent intent = new Intent(context, RefreshService.class);
		// The match is case-sensitive: "start" falls through to the stop branch.
		if (action.equals("Start"))
			context.startService(intent);
		else if (!isFaceActive(context.getSharedPreferences("TitaniumBrave_Prefs", Context.MODE_PRIVATE)))
			context.stopService(intent);
	}

	/**
	 * Milliseconds until the next check: the time stored under key plus interval, less now, never
	 * below 0.
	 */
	public static long timeToCheck(PelteraData pelteraData, String key, long interval) {
		// Last check 1,000,000, interval 2,700,000 and now 3,000,000 give 700,000 ms. With nothing
		// stored the key reads 0, the sum lies long past and the result is 0, which means check
		// right away.
		return Math.max(0, pelteraData.getLong(key, 0) + interval - System.currentTimeMillis());
	}

	/**
	 * "Start" sets a repeating alarm that starts the weather service, first after delay, then every
	 * 45 minutes; "Stop" stops the service.
	 */
	public static void weatherServiceAction(Context context, String action, long delay) {
		if (action.equals("Start")) {
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// Setting an alarm with a matching PendingIntent replaces the earlier one, so calling
			// Start again only moves the schedule. RTC alarms do not wake a sleeping device.
			alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + delay, WEATHER_INTERVAL, weatherIntent(context));
		} else if (action.equals("Stop")) {
			// Stop ends a running fetch only; the alarm stays set until cancelWeatherAlarm. Any
			// action other than Start or Stop does nothing.
			context.stopService(new Intent(context, WeatherService.class));
		}
	}

	public static void cancelWeatherAlarm(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Cancels by matching the PendingIntent that weatherIntent rebuilds.
		alarmManager.cancel(weatherIntent(context));
	}

	private static PendingIntent weatherIntent(Context context) {
		// Request code 0 and no flags on every call, so each PendingIntent matches the same alarm.
		return PendingIntent.getService(context, 0, new Intent(context, WeatherService.class), 0);
	}
}
