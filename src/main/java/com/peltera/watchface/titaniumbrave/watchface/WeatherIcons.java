/*
 * Maps a stored condition code to an icon by choosing a drawable in a switch and then decoding it.
 * The grouping is many to one: several codes share each picture. Each call decodes a new, unscaled
 * Bitmap, and scaling and recycling are left to the caller.
 */
package com.peltera.watchface.titaniumbrave.watchface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.peltera.watchface.titaniumbrave.R;

/**
 * Icons for the codes that ConvertCondition returns, grouped as its comments name them. Any other
 * code, such as -1 (nothing stored) or 3200, gives the "unknown" icon.
 */
public class WeatherIcons {
	public static Bitmap getWeatherIcon(int weatherCondition, Context context) {
		int drawable;
		// Codes are grouped by picture, not by number; drizzle 9 and rain 11, for example, share
		// the rain drawable.
		switch (weatherCondition) {
			case 4: // storm
			case 37: // severe thunder storm
				drawable = R.drawable.weather_storm;
				break;
			case 8: // freezing rain
			case 9: // drizzle
			case 10: // freezing rain, snow shower
			case 11: // rain
			case 12: // hard rain
				drawable = R.drawable.weather_rain;
				break;
			case 5: // rain and snow
			case 14: // light snow
			case 16: // snow
			case 41: // heavy snow
				drawable = R.drawable.weather_snow;
				break;
			case 17: // hail
				drawable = R.drawable.weather_hail;
				break;
			case 15: // fogs
			case 20: // haze
				drawable = R.drawable.weather_fog;
				break;
			case 2: // tornado
			case 24: // flags
				drawable = R.drawable.weather_wind;
				break;
			case 25: // cold
				drawable = R.drawable.weather_cold;
				break;
			case 36: // hot
				drawable = R.drawable.weather_hot;
				break;
			case 32: // clear sky
				drawable = R.drawable.weather_clear;
				break;
			case 44: // clouds
				drawable = R.drawable.weather_clouds;
				break;
			// Every code without a case lands here, negative ones included.
			default:
				drawable = R.drawable.weather_unknown;
		}
		// Decoding happens once, after the switch, so every branch only has to choose the resource
		// id.
		return BitmapFactory.decodeResource(context.getResources(), drawable);
	}
}
