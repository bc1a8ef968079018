/*
 * Runs the weather fetch against a local HTTP server and checks what it sends and stores. serve()
 * starts the server, points the stored weatherUrl at it and grants location with a known position.
 * runService() starts WeatherService and waits for it to stop itself. The captured query and the
 * PelteraData values are then asserted, and the first test also places and removes a widget to
 * cover the repeating alarm.
 */
package com.peltera.watchface.titaniumbrave.weather.OpenWeather;

import static com.peltera.watchface.titaniumbrave.widgets.ClockWidgetTest.place;
import static com.peltera.watchface.titaniumbrave.widgets.ClockWidgetTest.remove;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.peltera.watchface.titaniumbrave.utils.PelteraData;
import com.peltera.watchface.titaniumbrave.utils.Utils;
import com.peltera.watchface.titaniumbrave.widgets.ClockWidgetLarge;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowService;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class WeatherServiceTest {
	private Application app;
	private PelteraData data;
	private HttpServer server;
	private String query;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		data = new PelteraData(app, "data", "");
	}

	@After
	public void stopServer() {
		// serve() is the only thing that creates the server, so it stays null in timeToCheck.
		// stop(0) shuts it down without waiting.
		if (server != null)
			server.stop(0);
	}

	private void serve(int status, String body) throws Exception {
		// Port 0 lets the system choose a free port, which is read back through getAddress() when
		// building the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/data/2.5/weather", exchange -> {
			// This runs on the server's thread and keeps the last request's decoded query for the
			// assertions.
			query = exchange.getRequestURI().getQuery();
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		app.getSharedPreferences("TitaniumBrave_Prefs", Context.MODE_PRIVATE).edit()
				.putString("weatherUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/data/2.5/weather").commit();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(51.5);
		location.setLongitude(-0.12);
		// These are the lat and lon the service is expected to send.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
	}

	private void runService() throws InterruptedException {
		ShadowService service = shadowOf(Robolectric.buildService(WeatherService.class).create().startCommand(0, 1).get());
		// The service finishes on its own schedule, so this polls for up to 5 s (500 × 10 ms)
		// before asserting stopSelf.
		for (int i = 0; i < 500 && !service.isStoppedBySelf(); i++)
			Thread.sleep(10);
		assertTrue(service.isStoppedBySelf());
	}

	@Test
	public void placingAWidgetSchedulesWeatherAndTheFaceShowsIt() throws Exception {
		serve(200, "{\"weather\":[{\"id\":500,\"main\":\"Rain\"}],\"main\":{\"temp\":71.6},\"name\":\"London\"}");
		app.getSharedPreferences("TitaniumBrave_Prefs", Context.MODE_PRIVATE).edit()
				.putBoolean("isWeatherSwitch", true).putBoolean("isCelciusRadio", false).commit();
		place(new ClockWidgetLarge(), 1);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// The alarm repeats every 2,700,000 ms (45 min), and its PendingIntent starts
		// WeatherService.
		assertEquals(45 * 60 * 1000L, alarm.getIntervalMs());
		assertEquals(WeatherService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		long before = System.currentTimeMillis();
		runService();
		// isCelciusRadio false gives units=imperial. The comparison is exact, so parameter order
		// matters.
		assertEquals("lat=51.5&lon=-0.12&units=imperial&appid=", query);
		// 71.6 is stored rounded to 72, and condition id 500 is stored as 11.
		assertEquals(72, data.getInt("currentTemp", 0));
		assertEquals(11, data.getInt("weatherCondition", 0));
		assertTrue(data.getLong("weatherLastChecked", 0) >= before);
		// The widgets' face was redrawn from the stored weather.
		assertEquals("72\u00b0", app.getSharedPreferences("TitaniumBrave_Prefs", Context.MODE_PRIVATE).getString("temp", null));

		remove(new ClockWidgetLarge());
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void errorAnswerStoresNothing() throws Exception {
		serve(401, "{\"cod\":401,\"message\":\"Invalid API key\"}");
		runService();
		// After a 401 answer neither the check time nor a temperature is written, so both reads
		// return their defaults.
		assertEquals(0, data.getLong("weatherLastChecked", 0));
		assertEquals(-1, data.getInt("currentTemp", -1));
	}

	@Test
	public void timeToCheck() {
		long interval = 45 * 60 * 1000L;
		// A key that was never set (read as 0) and a check overdue by a second both give 0, never
		// a negative wait.
		assertEquals(0, Utils.timeToCheck(data, "weatherLastChecked", interval));
		data.putLong("weatherLastChecked", System.currentTimeMillis() - interval - 1000);
		assertEquals(0, Utils.timeToCheck(data, "weatherLastChecked", interval));
		data.putLong("weatherLastChecked", System.currentTimeMillis() - 15 * 60 * 1000L);
		// A check 15 min into a 45 min interval leaves about 30 min, less the milliseconds elapsed
		// since then.
		long left = Utils.timeToCheck(data, "weatherLastChecked", interval);
		assertTrue(left > 29 * 60 * 1000L && left <= 30 * 60 * 1000L);
	}
}
