/*
 * Checks the pure helpers under Robolectric so that Android resources and bitmaps are available:
 * condition mapping, capitalising words, temperature rounding, icon choice and date strings. Icons
 * are compared by the shadow bitmap's description, which names the decoded drawable, so equal
 * descriptions mean the same drawable.
 */
package com.peltera.watchface.titaniumbrave;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import com.peltera.watchface.titaniumbrave.utils.DateFormatter;
import com.peltera.watchface.titaniumbrave.watchface.ConverterUtil;
import com.peltera.watchface.titaniumbrave.watchface.WeatherIcons;
import com.peltera.watchface.titaniumbrave.weather.OpenWeather.ConvertCondition;
import com.peltera.watchface.titaniumbrave.weather.OpenWeather.StringFormater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
	@Test
	public void convertConditionMapsOpenWeatherIds() {
		// Each pair is an OpenWeather id and the expected code. The last three show that unmatched
		// ids such as 505 and 907, and negative ones, map to 3200.
		int[][] cases = {{200, 4}, {232, 4}, {300, 9}, {501, 11}, {502, 12}, {511, 10}, {521, 11}, {531, 12}, {602, 41},
				{611, 8}, {620, 5}, {622, 10}, {741, 15}, {781, 2}, {800, 32}, {804, 44}, {903, 25}, {955, 20}, {960, 37},
				{962, 2}, {505, 3200}, {907, 3200}, {-1, 3200}};
		for (int[] c : cases)
			assertEquals("id " + c[0], c[1], ConvertCondition.ConvertConditionResult(c[0]));
	}

	@Test
	public void capitalizeEachWord() {
		assertEquals("Light Rain", StringFormater.capitalize("light RAIN"));
		assertEquals("", StringFormater.capitalize(""));
		// The double space survives, so spacing between words is not collapsed.
		assertEquals("Light  Rain", StringFormater.capitalize("light  rain"));
	}

	@Test
	public void fahrenheitToCelsiusRounds() {
		// (212 − 32) × 5 / 9 = 100 exactly.
		assertEquals(100, ConverterUtil.convertFahrenheitToCelsius(212));
		assertEquals(-18, ConverterUtil.convertFahrenheitToCelsius(0));
		// (−40 − 32) × 5 / 9 = −40, the point where both scales meet.
		assertEquals(-40, ConverterUtil.convertFahrenheitToCelsius(-40));
	}

	@Test
	public void weatherIconsForKnownAndUnknownCodes() {
		String unknown = icon(3200);
		assertEquals(unknown, icon(-1));
		// Drizzle and rain share one drawable.
		assertEquals(icon(11), icon(9));
		assertNotEquals(unknown, icon(4));
		// Storm and hail use different drawables, and neither is the unknown icon.
		assertNotEquals(icon(4), icon(17));
	}

	private static String icon(int code) {
		return shadowOf(WeatherIcons.getWeatherIcon(code, RuntimeEnvironment.getApplication())).getDescription();
	}

	@Test
	public void dateFormatterLinesAndOrder() {
		Locale.setDefault(Locale.US);
		Calendar now = Calendar.getInstance();
		DateFormatSymbols symbols = DateFormatSymbols.getInstance(Locale.US);
		String day = String.valueOf(now.get(Calendar.DAY_OF_MONTH));
		String shortMonth = symbols.getShortMonths()[now.get(Calendar.MONTH)];
		String shortDay = symbols.getShortWeekdays()[now.get(Calendar.DAY_OF_WEEK)];

		// Format 1 puts the month before the day; any non-zero format, 7 for example, does the
		// same, here with full names.
		assertArrayEquals(new String[] {shortDay, shortMonth + " " + day}, new DateFormatter(2, 1, true).getDateStringArray());
		assertArrayEquals(new String[] {shortDay, day + " " + shortMonth}, new DateFormatter(2, 0, true).getDateStringArray());
		assertArrayEquals(new String[] {symbols.getWeekdays()[now.get(Calendar.DAY_OF_WEEK)], symbols.getMonths()[now.get(Calendar.MONTH)] + " " + day},
				new DateFormatter(2, 7, false).getDateStringArray());
		// With one line, the weekday and date are joined by a space and the second entry is "".
		assertArrayEquals(new String[] {shortDay + " " + shortMonth + " " + day, ""}, new DateFormatter(1, 1, true).getDateStringArray());
	}
}
