/*
 * Runs MainActivity under Robolectric and checks what reaches the screen. launch takes the
 * activity through setup, then alternates real sleeps with idling the main looper until the
 * ImageView has a drawable. One test samples pixels from the natively drawn bitmap. The other uses
 * reflection to reach the face's private canvas and checks that a time zone change reaches the
 * drawn text. drawnText and field are shared with DrawWatchFaceTest.
 */
package com.peltera.watchface.titaniumbrave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.peltera.watchface.titaniumbrave.watchface.DrawWatchFace;
import com.peltera.watchface.titaniumbrave.watchface.DrawWatchFaceTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Captured when the test instance is built, so restoreZone can put back the zone a test
	 * changed.
	 */
	private final TimeZone startZone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(startZone);
	}

	/** Launches the activity and lets the setup task and the first redraws run. */
	static ImageView launch(ActivityController<MainActivity> controller) throws InterruptedException {
		ImageView imageView = controller.setup().get().findViewById(R.id.watch_face);
		// Up to 500 rounds, about 5 s of real time and 10 s of looper time, before it returns
		// whatever is shown.
		for (int i = 0; i < 500 && imageView.getDrawable() == null; i++) {
			// The sleep lets work on other threads progress; idleFor then runs main-thread tasks
			// that fall due within 20 ms of fake time.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		return imageView;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void screenShowsTheDrawnFace() throws Exception {
		ImageView imageView = launch(Robolectric.buildActivity(MainActivity.class));
		Bitmap face = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
		int size = face.getWidth();
		float c = size / 2f;

		// The corner pixel lies outside a round mask, so it must be fully transparent.
		assertEquals("outside the mask", 0, Color.alpha(face.getPixel(2, 2)));
		// The tolerance applies to the packed colour as one number, not to each channel.
		assertEquals("centre cap", 0xFFC62828, face.getPixel((int) c, (int) c), 0x202020);
		// The digital plate left of, right of and under the digital time. A hand or its shadow may
		// cover one or two of these points, never all three.
		assertTrue("plate", plate(face, 0.29, 0.66) || plate(face, 0.70, 0.66) || plate(face, 0.50, 0.77));
		// A light minute hand along this minute's direction, or the last one's when drawn just before it turned.
		int minute = Calendar.getInstance().get(Calendar.MINUTE);
		// At minute 0 the fallback is −1, an angle of −6°, the same direction as minute 59.
		assertTrue("minute hand", light(face, minute, c) || light(face, minute - 1, c));
	}

	private static boolean plate(Bitmap face, double x, double y) {
		// An exact colour match, so a hand or its shadow over one point fails only that point.
		return face.getPixel((int) (face.getWidth() * x), (int) (face.getHeight() * y)) == 0xFF37474F;
	}

	private static boolean light(Bitmap face, int minute, float c) {
		// Six degrees per minute, measured clockwise from twelve and sampled at 0.6 of the radius.
		// Minute 15 gives 90°, a point 0.6c to the right of the centre.
		double angle = Math.toRadians(minute * 6);
		int pixel = face.getPixel((int) (c + Math.sin(angle) * c * 0.6), (int) (c - Math.cos(angle) * c * 0.6));
		// A channel sum above 400 of a possible 765 counts as light.
		return Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) > 400;
	}

	@Test
	public void timeZoneChangeReachesTheDigitalTime() throws Exception {
		// GMT is set before launch so the face starts in a known zone.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		launch(controller);
		DrawWatchFace face = (DrawWatchFace) field(controller.get(), "watchFace");
		ShadowCanvas canvas = shadowOf((Canvas) field(face, "canvas"));

		TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
		// The idle below delivers the broadcast on the main looper.
		controller.get().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		// Clears the recorded draws so only the text from the next onDraw is checked.
		canvas.resetCanvasHistory();
		face.onDraw();

		// false asks for the 12-hour form.
		assertTrue(DrawWatchFaceTest.showsTime(drawnText(canvas), "GMT+05:00", false));
	}

	public static List<String> drawnText(ShadowCanvas canvas) {
		List<String> text = new ArrayList<>();
		for (int i = 0; i < canvas.getTextHistoryCount(); i++)
			text.add(canvas.getDrawnTextEvent(i).text);
		return text;
	}

	public static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the runtime class, so a field declared in a superclass is
		// not found.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
