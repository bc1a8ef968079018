/*
 * Converts whole Fahrenheit degrees to whole Celsius.
 */
package com.peltera.watchface.titaniumbrave.watchface;

public class ConverterUtil {
	/**
	 * Rounded to the nearest degree: 212 gives 100, 0 gives -18.
	 */
	public static int convertFahrenheitToCelsius(int fahrenheit) {
		// The 9F divisor makes the division float before rounding; -40 stays -40.
		return Math.round((fahrenheit - 32) * 5 / 9F);
	}
}
