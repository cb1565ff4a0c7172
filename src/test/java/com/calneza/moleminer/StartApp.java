/*
 * Starts the main activity the way the manifest launch would, logs two of its texts and saves a
 * screenshot.
 */
package com.calneza.moleminer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric, as Android would from the manifest, prints what the
 * main screen shows and writes a picture of it to target/main-screen.png. Run it with
 * mvn -q test -Dtest=StartApp (it is not part of the test suite).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("Level: " + ((TextView)main.findViewById(R.id.level_indicator)).getText());
		System.out.println("Marquee: " + main.rssFeed.getText().toString().trim());
		View root = main.getWindow().getDecorView();
		// Bitmap.createBitmap rejects a zero width or height, so this relies on setup having laid
		// out the decor view.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// Real pixels come out only because the class runs in native graphics mode.
		root.draw(new Canvas(picture));
		// The relative path resolves against the working directory of the test run.
		File file = new File("target/main-screen.png");
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality value of 100 has no effect.
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Picture: " + file.getAbsolutePath());
	}
}
