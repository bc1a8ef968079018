/*
 * Drives the live wallpaper engine through a fake surface and reads where the watch face lands in
 * the drawn bitmap. show() replays a host's lifecycle calls in order. The tests then check pixels
 * and counted frames: drawing repeats while visible and stops once hidden, and stored placement
 * and size plus the launcher offset move the face.
 */
package com.peltera.watchface.titaniumbrave.watchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveWallpaperServiceTest {
	/** A surface whose canvas draws into a 320 x 470 bitmap. */
	static class BitmapHolder implements SurfaceHolder {
		final Bitmap bitmap = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
		int posts;

		/**
		 * Each lock gives a new Canvas over the same bitmap, so every frame paints the one picture
		 * the assertions read.
		 */
		public Canvas lockCanvas() { return new Canvas(bitmap); }
		public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
		/**
		 * posts counts finished frames, which shows whether redraws continue or stop.
		 */
		public void unlockCanvasAndPost(Canvas canvas) { posts++; }
		public void addCallback(Callback callback) {}
		public void removeCallback(Callback callback) {}
		public boolean isCreating() { return false; }
		public void setType(int type) {}
		public void setFixedSize(int width, int height) {}
		public void setSizeFromLayout() {}
		public void setFormat(int format) {}
		public void setKeepScreenOn(boolean screenOn) {}
		public Rect getSurfaceFrame() { return new Rect(0, 0, 320, 470); }
		public Surface getSurface() { return null; }
	}

	private static WallpaperService.Engine show(SurfaceHolder holder, int xPixels) {
		WallpaperService.Engine engine = Robolectric.buildService(LiveWallpaperService.class).create().get().onCreateEngine();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		// Only xPixels is non-zero: it is the launcher's horizontal offset in pixels, set to -40
		// in the second test to shift the face left.
		engine.onOffsetsChanged(0, 0, 0, 0, xPixels, 0);
		engine.onVisibilityChanged(true);
		return engine;
	}

	@Test
	public void drawsTheFaceInItsFrameUntilHidden() {
		BitmapHolder holder = new BitmapHolder();
		WallpaperService.Engine engine = show(holder, 0);
		// Placement 2 (default): the frame (320 px) 2.5 % below the top, centred across.
		assertEquals("centre cap", 0xFFC62828, holder.bitmap.getPixel(160, 171), 0x202020);
		assertEquals("frame", 0xFF424242, holder.bitmap.getPixel(160, 171 - 122));
		assertEquals("below", 0, Color.alpha(holder.bitmap.getPixel(160, 420)));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// More than three posts in 100 ms of looper time shows redraws keep being scheduled on the
		// main looper while visible.
		assertTrue(holder.posts > 3);
		engine.onVisibilityChanged(false);
		int posts = holder.posts;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(posts, holder.posts);
	}

	@Test
	public void placementAndSizeFollowThePreferences() {
		RuntimeEnvironment.getApplication().getSharedPreferences("TitaniumBrave_Prefs", Context.MODE_PRIVATE).edit()
				.putInt("wallpaperPlacement", 1).putInt("wallpaperSize", 0).commit();
		BitmapHolder holder = new BitmapHolder();
		show(holder, -40);
		// Near the bottom with a 14 % margin, moved 40 px left by the launcher's offset.
		assertEquals("centre cap", 0xFFC62828, holder.bitmap.getPixel(120, 244), 0x202020);
		assertEquals("top", 0, Color.alpha(holder.bitmap.getPixel(120, 50)));
	}
}
