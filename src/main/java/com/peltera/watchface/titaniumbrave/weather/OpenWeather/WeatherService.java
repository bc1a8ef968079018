/*
 * Fetches the current weather once per start. onStartCommand moves the work to a new thread and
 * stops that start id when the work ends, whether it succeeded or not. fetchWeather needs coarse
 * location permission and a last known network location. It builds the query from weatherUrl,
 * reads the temperature and condition id from the JSON, converts the id with ConvertCondition and
 * commits three values, then redraws the widgets. Any failure logs and returns before the widgets
 * are touched; the repeating alarm from Utils starts the service again later.
 */
package com.peltera.watchface.titaniumbrave.weather.OpenWeather;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.peltera.watchface.titaniumbrave.R;
import com.peltera.watchface.titaniumbrave.utils.PelteraData;
import com.peltera.watchface.titaniumbrave.utils.Utils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Each start fetches the current weather for the last known location on a worker thread, stores
 * it in PelteraData("data") and refreshes the widgets, then stops. The endpoint is the preference
 * weatherUrl.
 */
public class WeatherService extends Service {
	private static final String TAG = "WeatherService";
	private static final String DEFAULT_URL = "https://api.openweathermap.org/data/2.5/weather";

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				fetchWeather();
				// stopSelf(startId) stops the service only if no later start has arrived, so
				// overlapping fetches each run to the end.
				stopSelf(startId);
			}
		}).start();
		// If the process is killed, the service is not restarted; the next alarm starts it.
		return START_NOT_STICKY;
	}

	private void fetchWeather() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			return;
		Location location = ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (location == null)
			return;

		SharedPreferences sharedPrefs = getSharedPreferences("TitaniumBrave_Prefs", Context.MODE_PRIVATE);
		// units=imperial means the temperature is stored in Fahrenheit.
		String url = sharedPrefs.getString("weatherUrl", DEFAULT_URL) + "?lat=" + location.getLatitude() + "&lon=" + location.getLongitude()
				+ "&units=imperial&appid=" + getString(R.string.openweather_api_key);
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					Log.e(TAG, "HTTP " + connection.getResponseCode());
					return;
				}
				JSONObject weather = new JSONObject(read(connection.getInputStream()));
				// Rounded to the nearest whole degree, so 71.6 is stored as 72.
				int temp = (int) Math.round(weather.getJSONObject("main").getDouble("temp"));
				// Only the first entry in the weather array counts.
				int condition = ConvertCondition.ConvertConditionResult(weather.getJSONArray("weather").getJSONObject(0).getInt("id"));

				PelteraData pelteraData = new PelteraData(this, "data", "DiaMoND!ThrIlLeR");
				pelteraData.putInt("currentTemp", temp);
				pelteraData.putInt("weatherCondition", condition);
				// The time is stamped only after a successful parse, so timeToCheck measures from
				// the last good fetch.
				pelteraData.putLong("weatherLastChecked", System.currentTimeMillis());
			} finally {
				// Runs on the early return for a non-200 response as well.
				connection.disconnect();
			}
		} catch (Exception e) {
			Log.e(TAG, "weather not fetched", e);
			return;
		}
		Utils.updateWidgets(this, sharedPrefs);
	}

	private static String read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1; )
			out.write(buffer, 0, n);
		// Bytes are decoded as UTF-8 only after all of them have arrived, so a character split
		// across two reads stays whole.
		return out.toString("UTF-8");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
