/*
 * Helpers for the game tests: activities are built and set up through Robolectric, and time moves
 * only when a test advances the paused main looper. That way the game loop's ticks run exactly as
 * many times as the test asks.
 */
package com.calneza.moleminer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as Android does and puts the app's static state back afterwards, since
 * Robolectric keeps the classes loaded from one test to the next. Robolectric ends each test with
 * MoleMinerApp.onTerminate, which stops the server thread that MainActivity started.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase
{
	ActivityController<MainActivity> mainController;

	MainActivity startMain()
	{
		// Kept so that tests can pause and resume the main screen later.
		mainController = Robolectric.buildActivity(MainActivity.class).setup();
		return mainController.get();
	}

	/**
	 * Starts the activity that the given one asked for last.
	 */
	<T extends Activity> ActivityController<T> startNext(Activity from, Class<T> type)
	{
		// Robolectric records activity starts instead of performing them, so the next activity is
		// built from the recorded intent.
		Intent intent = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(type, intent).setup();
	}

	static void idle(long millis)
	{
		// Runs every main-looper task that falls due within the time, the game's posted ticks
		// included.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static void frames(int n)
	{
		// Each step of FRAME_MILLIS runs one tick, since every tick posts the next with that
		// delay.
		for (int i = 0; i < n; i++)
			idle(GameView.FRAME_MILLIS);
	}

	static void key(Activity a, int keyCode)
	{
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		// Down and up at once: the held direction is cleared again, but the pending one set on key
		// down still moves the mole one cell.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	/**
	 * One cell: the key is tapped and the 8 ticks of the move run.
	 */
	static void move(Activity a, int keyCode)
	{
		key(a, keyCode);
		// Nine frames, one more than the move's eight ticks.
		frames(9);
	}

	@After
	public void resetAppState()
	{
		MoleMinerApp.serverInitialised = false;
		MoleMinerApp.cheatModeEnabled = false;
		MoleMinerApp.upgradeBaseInstalled = MoleMinerApp.upgradeMSR1Installed = MoleMinerApp.upgradeMSR2Installed = MoleMinerApp.upgradeTK1Installed = false;
		MoleMinerApp.upgradeBaseOutOfDate = MoleMinerApp.upgradeMSR1OutOfDate = MoleMinerApp.upgradeMSR2OutOfDate = MoleMinerApp.upgradeTK1OutOfDate = false;
		MainActivity.bricked = false;
		MainActivity.levelPlayedSinceNicholasLastSpoke = false;
		Server.location = null;
		Server.resendAllUserScores = false;
		LevelPackManager.packs = null;
		LevelPackManager.currentLevel = null;
		LevelPackManager.all_levels.clear();
		LevelPackManager.downloaded_levels.clear();
		LevelPackManager.my_own_levels.clear();
		Graphics.res = null;
		Graphics.images.clear();
		Sound.soundsInitialised = false;
		Sound.player = null;
		Sound.nicholasParsons = null;
		Sound.preferredNicholasSample = 0;
	}
}
