/*
 * Draws the face on a live wallpaper through an Engine that loops on a Handler. Each draw has
 * DrawWatchFace render, copies the face onto the locked surface shifted by the launcher's page
 * offset, and posts itself again while the wallpaper is visible. Visibility changes, surface loss
 * and destroy all remove any pending draw, so only one loop runs at a time. Destroy also frees the
 * face's bitmaps.
 */
package com.peltera.watchface.titaniumbrave.watchface;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * Shows the face in its device frame on a live wallpaper, redrawn every updateTime ms while
 * visible.
 */
public class LiveWallpaperService extends WallpaperService {

	@Override
	public Engine onCreateEngine() {
		return new WatchEngine();
	}

	class WatchEngine extends Engine {
		/**
		 * Created with the looper of the thread that builds the engine, so every draw runs on that
		 * thread.
		 */
		private final Handler handler = new Handler();
		private DrawWatchFace watchFace;
		private SurfaceHolder surfaceHolder;
		private float offsetX;
		private boolean visible;

		private final Runnable drawRunnable = new Runnable() {
			@Override
			public void run() {
				draw();
			}
		};

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			this.surfaceHolder = surfaceHolder;
			// The frame is 1.48 x the face, so the face is sized to keep the frame on the screen.
			int size = (int) (getResources().getDisplayMetrics().widthPixels / 1.48F);
			watchFace = new DrawWatchFace(LiveWallpaperService.this, null, false, size);
			watchFace.resetEverything();
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			this.visible = visible;
			// Removing the pending draw first keeps a second loop from starting when visible is
			// reported twice.
			handler.removeCallbacks(drawRunnable);
			if (visible)
				draw();
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			surfaceHolder = holder;
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			surfaceHolder = holder;
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			visible = false;
			handler.removeCallbacks(drawRunnable);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixels, int yPixels) {
			// Stores the horizontal scroll in pixels; draw adds it to the centre so the face moves
			// with the launcher pages.
			offsetX = xPixels;
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			handler.removeCallbacks(drawRunnable);
			watchFace.recycleAllBitmaps();
		}

		private void draw() {
			// onDraw runs even when the surface gives no canvas.
			watchFace.onDraw();
			Canvas canvas = surfaceHolder.lockCanvas();
			// lockCanvas returns null when the surface is not ready. That frame is skipped, but
			// the loop still posts the next one.
			if (canvas != null) {
				// Clearing to transparent wipes the previous frame, so a face that has moved
				// leaves no trail.
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				watchFace.setLiveWallpaper(canvas, canvas.getWidth() / 2F + offsetX);
				surfaceHolder.unlockCanvasAndPost(canvas);
			}
			if (visible)
				handler.postDelayed(drawRunnable, getSharedPreferences("TitaniumBrave_Prefs", MODE_PRIVATE).getInt("updateTime", 20));
		}
	}
}
