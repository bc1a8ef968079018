/*
 * Drives the clock widgets as a launcher does and checks their picture and background refresh.
 * place() and remove() send the host's broadcasts and are shared with WeatherServiceTest. The
 * tests read the widget's bitmap through the shadow AppWidgetManager and the stored preferences.
 * They also track RefreshService, which runs only while some widget is placed.
 */
package com.peltera.watchface.titaniumbrave.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

/** The widgets as the launcher drives them, and the refresh service that keeps them current. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockWidgetTest {
	private Application app;
	private SharedPreferences prefs;
	private ShadowApplication shadowApp;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowApp = shadowOf(app);
		prefs = app.getSharedPreferences("TitaniumBrave_Prefs", Context.MODE_PRIVATE);
	}

	public static void place(AppWidgetProvider provider, int id) {
		// The id is bound first so AppWidgetManager can hold this provider's views for it. ENABLED
		// then precedes UPDATE, as for a first instance.
		shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).bindAppWidgetId(id, new ComponentName(RuntimeEnvironment.getApplication(), provider.getClass()));
		provider.onReceive(RuntimeEnvironment.getApplication(), new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
		provider.onReceive(RuntimeEnvironment.getApplication(), new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
	}

	public static void remove(AppWidgetProvider provider) {
		// DISABLED is what the framework sends when a provider's last instance goes, so this
		// removes every widget of that kind.
		provider.onReceive(RuntimeEnvironment.getApplication(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
	}

	private Drawable widgetImage(int id) {
		// This expects the widget layout's root view to be an ImageView.
		return ((ImageView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)).getDrawable();
	}

	@Test
	public void placingShowsTheFaceInItsFrameAndRemovingStopsRefresh() {
		prefs.edit().putInt("widgetImage", 5).commit();
		place(new ClockWidgetLarge(), 1);
		assertTrue(prefs.getBoolean("isLargeWidgetActive", false));
		assertEquals(RefreshService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());

		Bitmap widget = ((BitmapDrawable) widgetImage(1)).getBitmap();
		int c = widget.getWidth() / 2;
		// With a 320 px bitmap, c is 160 and the frame is sampled at row 30, which is 130/160 of
		// the radius above centre.
		assertEquals("frame", 0xFFE91E63, widget.getPixel(c, c - c * 130 / 160));
		assertEquals("centre cap", 0xFFC62828, widget.getPixel(c, c), 0x202020);

		place(new ClockWidgetSmall(), 2);
		remove(new ClockWidgetLarge());
		assertFalse(prefs.getBoolean("isLargeWidgetActive", true));
		// The small widget is still placed, so RefreshService keeps running until the last widget
		// type is disabled.
		assertNull(shadowApp.getNextStoppedService());
		remove(new ClockWidgetSmall());
		assertEquals(RefreshService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void refreshServiceStoresBatteryAndRedrawsEachMinute() {
		prefs.edit().putBoolean("isPhoneSwitch", true).commit();
		place(new ClockWidgetLarge(), 1);
		Robolectric.buildService(RefreshService.class).create().startCommand(0, 1);
		Bitmap before = ((BitmapDrawable) widgetImage(1)).getBitmap();

		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 50));
		shadowOf(Looper.getMainLooper()).idle();
		// Level 42 of scale 50 gives 84 %. It is stored only after idle() delivers the broadcast.
		assertEquals("84%", prefs.getString("phoneBattery", null));
		Bitmap after = ((BitmapDrawable) widgetImage(1)).getBitmap();
		// The phone battery text, left of the centre.
		int c = after.getWidth() / 2, changed = 0;
		// With c = 160 the box spans x 104 to 151 and y 128 to 159. Any changed pixel there shows
		// the battery text was redrawn.
		for (int x = c - c * 35 / 100; x < c - c * 5 / 100; x++)
			for (int y = c - c * 20 / 100; y < c; y++)
				if (before.getPixel(x, y) != after.getPixel(x, y))
					changed++;
		assertNotEquals(0, changed);

		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		shadowOf(Looper.getMainLooper()).idle();
		// assertNotSame checks that the minute tick pushed a new bitmap object; it does not
		// compare pixels.
		assertNotSame(after, ((BitmapDrawable) widgetImage(1)).getBitmap());
	}
}
