/*
 * Checks DrawWatchFace's choices in widget mode at 300 px. Each draw writes the prefs, draws once
 * and reads two records: the shadow bitmap's description, which lists each drawable drawn with its
 * scale and transform, and the canvas's text history. Tests run in GMT with the US locale, and the
 * zone is restored afterwards. Time checks accept this minute or the last one, in case the minute
 * turns during the draw.
 */
package com.peltera.watchface.titaniumbrave.watchface;

import static com.peltera.watchface.titaniumbrave.MainActivityTest.drawnText;
import static com.peltera.watchface.titaniumbrave.MainActivityTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;

import com.peltera.watchface.titaniumbrave.utils.DateFormatter;
import com.peltera.watchface.titaniumbrave.utils.PelteraData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** The face's rules, drawn in widget mode (Robolectric's legacy canvas records what is drawn). */
@RunWith(RobolectricTestRunner.class)
public class DrawWatchFaceTest {
	/**
	 * Captured at construction because setUp switches the default zone to GMT.
	 */
	private final TimeZone startZone = TimeZone.getDefault();
	private Context context;
	private SharedPreferences prefs;
	private String drawn;
	private List<String> text;
	private ShadowCanvas canvas;
	private DrawWatchFace face;

	@Before
	public void setUp() {
		Locale.setDefault(Locale.US);
		TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
		context = RuntimeEnvironment.getApplication();
		prefs = context.getSharedPreferences("TitaniumBrave_Prefs", Context.MODE_PRIVATE);
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(startZone);
	}

	/**
	 * Arguments alternate key and value. Boolean and Integer values choose their putter, and
	 * anything else is cast to String, so a Long value would throw ClassCastException.
	 */
	private void draw(Object... settings) throws Exception {
		// clear() on the same editor means keys from an earlier draw never carry into the next
		// one.
		SharedPreferences.Editor editor = prefs.edit().clear();
		for (int i = 0; i < settings.length; i += 2) {
			if (settings[i + 1] instanceof Boolean)
				editor.putBoolean((String) settings[i], (Boolean) settings[i + 1]);
			else if (settings[i + 1] instanceof Integer)
				editor.putInt((String) settings[i], (Integer) settings[i + 1]);
			else
				editor.putString((String) settings[i], (String) settings[i + 1]);
		}
		editor.commit();
		// A new face for each draw, so it reads the prefs that were just committed.
		face = new DrawWatchFace(context, null, true, 300);
		face.createWatchWidget();
		Bitmap bitmap = face.getWidgetBitmap();
		// Robolectric builds this description as drawables are drawn onto the bitmap.
		drawn = shadowOf(bitmap).getDescription();
		canvas = shadowOf((Canvas) field(face, "canvas"));
		text = drawnText(canvas);
	}

	private boolean shows(String drawable) {
		// The trailing " scaled" stops a short name from matching a longer one, so
		// watch_bg_digital does not match watch_bg_digital_date_weather.
		return drawn.contains("drawable/" + drawable + " scaled");
	}

	/** Whether the text holds the digital time of this minute or, drawn just before it turned, the last one. */
	public static boolean showsTime(List<String> text, String zone, boolean army) {
		// Going back 60,000 ms gives the previous minute's text.
		return text.contains(time(zone, army, 0)) || text.contains(time(zone, army, 60000));
	}

	private static String time(String zone, boolean army, long ago) {
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone(zone));
		now.setTimeInMillis(now.getTimeInMillis() - ago);
		// In 12-hour form, hour 0 shows as 12 with no leading zero; in 24-hour form the hour has
		// two digits. 13:07 gives "1:07" or "13:07", and 00:05 gives "12:05" or "00:05".
		int hour = army ? now.get(Calendar.HOUR_OF_DAY) : now.get(Calendar.HOUR) == 0 ? 12 : now.get(Calendar.HOUR);
		return (army ? String.format("%02d", hour) : String.valueOf(hour)) + ":" + String.format("%02d", now.get(Calendar.MINUTE));
	}

	@Test
	public void digitalPlateFollowsTheSwitches() throws Exception {
		// Each row holds the expected plate suffix followed by pref pairs. With no prefs the plate
		// is digital_date_weather. Watch and phone share one part: either switch, or a third-party
		// complication in the watch slot, adds watch_phone. A third-party digital complication
		// keeps digital in the name even with the digital switch off.
		Object[][] rows = {
				{"digital_date_weather"},
				{"all", "isWatchSwitch", true},
				{"date_weather", "isDigitalSwitch", false},
				{"digital", "isDateSwitch", false},
				{"digital_watch_phone", "isDateSwitch", false, "isPhoneSwitch", true},
				{"watch_phone", "isDigitalSwitch", false, "isDateSwitch", false, "isWatchSwitch", true},
				{"watch_phone_date_weather", "isDigitalSwitch", false, "isThirdPartyCompWatch", true},
				{"all", "isDigitalSwitch", false, "isThirdPartyCompDigital", true, "isWatchSwitch", true, "isDateSwitch", false, "isWeatherSwitch", true},
		};
		for (Object[] row : rows) {
			// copyOfRange drops the expected name and leaves only the pairs.
			draw(Arrays.copyOfRange(row, 1, row.length));
			// The plate and its numbers overlay must both use the same suffix.
			assertTrue(Arrays.toString(row), shows("watch_bg_" + row[0]) && shows("watch_bg_numbers_" + row[0]));
		}
		draw("isDigitalSwitch", false, "isDateSwitch", false);
		assertTrue(shows("watch_bg_numbers_none"));
		// Without " scaled", the check catches any plate whose name starts with watch_bg_digital.
		assertFalse(drawn.contains("drawable/watch_bg_digital"));
	}

	@Test
	public void platesAreLoadedAgainAfterRecycling() throws Exception {
		draw();
		face.recycleAllBitmaps();
		// Order matters: recycle, scale again, then draw; afterwards both fields must point at
		// live bitmaps.
		face.scaleAllImages();
		face.onDraw();
		assertFalse(((Bitmap) field(face, "numbersBitmap")).isRecycled() || ((Bitmap) field(face, "digitalPlateBitmap")).isRecycled());
	}

	@Test
	public void digitalTimeIn12And24Hours() throws Exception {
		draw();
		// The default is 12-hour time, with AM or PM drawn as a separate text.
		assertTrue(text.toString(), showsTime(text, "GMT", false) && (text.contains("AM") || text.contains("PM")));

		draw("isArmyTimeSwitch", true);
		assertTrue(text.toString(), showsTime(text, "GMT", true));
		assertFalse(text.contains("AM") || text.contains("PM"));
	}

	@Test
	public void dateLinesAndWeatherInCelsiusOrFahrenheit() throws Exception {
		// Written to the "data" file, which draw's clear() does not touch, so the weather values
		// survive.
		PelteraData data = new PelteraData(context, "data", "");
		data.putInt("currentTemp", 212);
		data.putInt("weatherCondition", 32);
		draw("isWeatherSwitch", true);
		String[] date = new DateFormatter(2, 1, true).getDateStringArray();
		// The default shows Celsius, so a stored 212 appears as "100°". The default date text
		// matches DateFormatter(2, 1, true).
		assertTrue(text.toString(), text.containsAll(Arrays.asList(date[0], date[1], "100\u00b0")));
		assertTrue(shows("weather_clear"));

		// With the Celsius switch off, the stored Fahrenheit value appears; dateFormat 0 puts the
		// day before the month.
		draw("isWeatherSwitch", true, "isCelciusRadio", false, "dateFormat", 0);
		assertTrue(text.toString(), text.containsAll(Arrays.asList(new DateFormatter(2, 0, true).getDateStringArray()[1], "212\u00b0")));

		draw("isWeatherSwitch", true, "isDateSwitch", false);
		// With the date switch off, the weekday disappears while the weather text stays.
		assertTrue(text.contains("100\u00b0") && !text.contains(date[0]));
	}

	@Test
	public void ambientOutlineAndGrayscaleModes() throws Exception {
		// In ambient mode the first text takes the ambient colour instead of the text colour, the
		// ambient hand and plate are drawn, and there is no background and no second hand.
		draw("inAmbientMode", true, "ambientColorPicker", 0xFF00FF00, "textColorPicker", 0xFFFF0000);
		assertTrue(shows("watch_hand_hour_ambient") && shows("watch_bg_digital_date_weather_ambient"));
		assertFalse(shows("watch_bg_background") || shows("watch_hand_second"));
		assertEquals(0xFF00FF00, canvas.getDrawnTextEvent(0).paint.getColor());

		// This combination draws the normal drawables and white text, ignoring textColorPicker.
		draw("isAlwaysAmbient", true, "screenMode", 2, "textColorPicker", 0xFFFF0000);
		assertTrue(shows("watch_bg_background") && shows("watch_hand_hour") && !shows("watch_hand_hour_ambient"));
		assertEquals(0xFFFFFFFF, canvas.getDrawnTextEvent(0).paint.getColor());

		// With no mode set, the text takes textColorPicker.
		draw("textColorPicker", 0xFFFF0000);
		assertEquals(0xFFFF0000, canvas.getDrawnTextEvent(0).paint.getColor());
	}

	@Test
	public void analogAndDigitalTimeZonesAreSeparate() throws Exception {
		// Analog and digital time each read their own zone id.
		draw("analogTimeZoneSelectedId", "GMT+06:00", "digitalTimeZoneSelectedId", "GMT-03:00", "isArmyTimeSwitch", true);
		Calendar analog = Calendar.getInstance(TimeZone.getTimeZone("GMT+06:00"));
		// At 300 px the hour hand is scaled to 15 x 112 and rotated; the expected angle follows
		// this prefix.
		String hand = "watch_hand_hour scaled to 15 x 112 with filter true with PorterDuffColorFilter transformed by Matrix[pre=[], set={rotate=";
		// 30° per hour plus 0.5° per minute, truncated: 3:20 gives 90 + 10 = 100.
		int hourAngle = (int) (analog.get(Calendar.HOUR) * 30 + analog.get(Calendar.MINUTE) * 0.5f);
		// Accepts one degree back, wrapping at 0: at 0:00 the fallback is (0 + 359) % 360 = 359,
		// the angle for 11:59.
		assertTrue(drawn, drawn.contains(hand + hourAngle + ".0") || drawn.contains(hand + (hourAngle + 359) % 360 + ".0"));
		// The same instant, shown in 24-hour form in GMT-03:00.
		assertTrue(text.toString(), showsTime(text, "GMT-03:00", true));
	}

	@Test
	public void batteryStepsAndThirdPartyComplications() throws Exception {
		// The write grant lets the test place the icon file in external storage, where the face
		// looks for it by this name.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		File icon = new File(Environment.getExternalStorageDirectory(), "PelteRa/WatchFaces/icons/TitaniumBrave_COMPLICATION_DATE_icon.png");
		icon.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(icon)) {
			// A blank 20 x 20 PNG; only its presence and its name are checked.
			Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Only the visible results are checked: the digital complication's text and the date
		// complication's icon file.
		draw("isWatchSwitch", true, "isPhoneSwitch", true, "watchBattery", "77%", "phoneBattery", "42%",
				"isThirdPartyCompDigital", true, "COMPLICATION_DIGITAL_DATA", "false_Rain_soon_-1_-1_-1_false",
				"isThirdPartyCompDate", true, "COMPLICATION_DATE_DATA", "true_TYPE-ICON_x_-1_-1_-1_false");
		assertTrue(text.toString(), text.containsAll(Arrays.asList("77%", "42%", "Rain soon")));
		assertTrue(drawn, drawn.contains("TitaniumBrave_COMPLICATION_DATE_icon.png"));

		draw("isStepSwitch", true, "stepsTotal", 12345, "isDateSwitch", false, "isDigitalSwitch", false);
		// With steps on and date and digital off, the only text drawn is the total, with a US
		// grouping comma.
		assertEquals(Arrays.asList("12,345"), text);
		// Steps add their own plate and the step icon.
		assertTrue(shows("watch_bg_steps") && shows("watch_ic_step_counter"));
	}
}
