/*
 * Puts the face on the screen. onCreate builds a DrawWatchFace drawing into the watch_face view
 * and sized to the shorter display side. The lifecycle then starts its refresh on resume, ends it
 * on pause and reports it hidden before destruction.
 */
package com.peltera.watchface.titaniumbrave;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.peltera.watchface.titaniumbrave.watchface.DrawWatchFace;

/**
 * Shows the live face in its ImageView.
 */
public class MainActivity extends Activity {
	private DrawWatchFace watchFace;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The shorter side keeps a square face on screen in either orientation; a 1080 x 1920
		// display gives 1080.
		watchFace = new DrawWatchFace(this, findViewById(R.id.watch_face), false, Math.min(metrics.widthPixels, metrics.heightPixels));
		watchFace.createWatch();
	}

	@Override
	protected void onResume() {
		super.onResume();
		watchFace.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		watchFace.endWatchRefresh();
	}

	@Override
	protected void onDestroy() {
		watchFace.onVisibilityChanged(false);
		super.onDestroy();
	}
}
