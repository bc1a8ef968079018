/*
 * Builds two date strings from three settings fixed at construction. Each call reads the clock
 * again, so one instance can serve every redraw.
 */
package com.peltera.watchface.titaniumbrave.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The current day in the default locale: the day of the week, then the date. Format 0 is
 * day-month ("16 Dec"), any other month-day ("Dec 16"). With one line both stand on the first
 * line and the second is "".
 */
public class DateFormatter {
	private final int lines;
	private final int format;
	private final boolean isAbrev;

	public DateFormatter(int lines, int format, boolean isAbrev) {
		this.lines = lines;
		this.format = format;
		this.isAbrev = isAbrev;
	}

	public String[] getDateStringArray() {
		// isAbrev chooses short or full names for both the month and the weekday, such as "Dec"
		// and "Tue" or "December" and "Tuesday".
		String month = isAbrev ? "MMM" : "MMMM";
		Date now = new Date();
		String day = new SimpleDateFormat(isAbrev ? "EEE" : "EEEE", Locale.getDefault()).format(now);
		String date = new SimpleDateFormat(format == 0 ? "d " + month : month + " d", Locale.getDefault()).format(now);
		// Only a value of exactly 1 joins the parts; 0, 2 or 3 all give two separate lines.
		if (lines == 1)
			return new String[] {day + " " + date, ""};
		return new String[] {day, date};
	}
}
