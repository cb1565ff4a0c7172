/*
 * Launches MainActivity through Robolectric and checks that the level indicator names the first
 * level and that the scrolling feed text holds the first marquee string followed by a space and
 * 3.21.
 */
package com.calneza.moleminer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest
{
	@Test
	public void startsToTheMainScreen()
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("First Dig", ((TextView)main.findViewById(R.id.level_indicator)).getText().toString());
		assertTrue(main.rssFeed.getText().toString().contains(main.getString(R.string.up_marquee1) + " 3.21"));
	}
}
