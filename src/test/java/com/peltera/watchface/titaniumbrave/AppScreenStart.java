/*
 * Launches MainActivity with native Robolectric graphics, waits until its ImageView holds a
 * drawable, then writes that bitmap as a PNG. The target directory must already exist, because
 * FileOutputStream does not create it.
 */
package com.peltera.watchface.titaniumbrave;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The README's start command: Robolectric hosts the launcher activity here, lets its redraw chain
 * run and saves what its ImageView shows to target/screen.png. Outside the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppScreenStart {
	@Test
	public void start() throws Exception {
		// launch returns even if no drawable appeared within its rounds; getBitmap then throws.
		ImageView imageView = MainActivityTest.launch(Robolectric.buildActivity(MainActivity.class));
		try (OutputStream out = new FileOutputStream("target/screen.png")) {
			((BitmapDrawable) imageView.getDrawable()).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
