/*
 * Plays real levels through the activities with Robolectric, moving the mole by keys, touch,
 * trackball and tilt, and running the ticks frame by frame. The tests cover finishing a level and
 * unlocking the next, falling rocks and their sound, and checkpoint restarts with a quick exit.
 * They also cover each input method, the time bonus, and a game that survives being parcelled.
 */
package com.calneza.moleminer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.android.controller.ActivityController;

public class GameTest extends AppTestCase
{
	GameActivity play(MainActivity main, int levelId)
	{
		// Selects the level as the level list would and builds the GameActivity that the selection
		// started.
		main.onLevelSelected(LevelPackManager.all_levels.get(levelId));
		return startNext(main, GameActivity.class).get();
	}

	@Test
	public void levelIsPlayedThroughToTheNextOne()
	{
		MainActivity main = startMain();
		// Plays the first level of pack 1 from the main screen's play button; it has two diamonds
		// and the mole starts at x 1.
		main.findViewById(R.id.play_button).performClick();
		main.levelsDlg.dlgLevelPackSelect.findViewById(R.id.play).performClick();
		GameActivity game = startNext(main, GameActivity.class).get();
		LevelInPlay lip = game.levelInPlay;
		assertEquals(2, lip.diamonds);

		move(game, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(2, lip.player.x);
		// Digging one earth cell scores SCORE_EARTH.
		assertEquals(LevelInPlay.SCORE_EARTH, lip.player.score);
		move(game, KeyEvent.KEYCODE_DPAD_RIGHT);
		move(game, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertFalse(lip.exitActivated);
		move(game, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(0, lip.diamonds);
		assertTrue(lip.exitActivated);
		LevelPack pack = LevelPackManager.packs.get(1);
		// Once the last diamond is taken the exit is open and the pack's highestLevelNumber is 1.
		assertEquals(1, pack.highestLevelNumber);

		move(game, KeyEvent.KEYCODE_DPAD_RIGHT);
		move(game, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue(lip.levelCompleted);
		int score = lip.player.score;
		assertTrue(score > 2 * LevelInPlay.SCORE_DIAMOND);
		// Enough frames for the exit countdown to finish the activity, after which the best score
		// is saved and the current level has moved on to 102.
		frames(201);
		assertTrue(game.isFinishing());
		assertEquals(score, LevelPackManager.all_levels.get(101).myBestScore.score);
		assertEquals(102, LevelPackManager.currentLevel.levelid);

		// Pausing and resuming the main screen makes it show the new current level's name.
		mainController.pause().resume();
		assertEquals("Safe Keeping", ((TextView)main.findViewById(R.id.level_indicator)).getText().toString());
	}

	@Test
	public void rocksFallWhenTheEarthBelowIsDug() throws Exception
	{
		GameActivity game = play(startMain(), 101);
		LevelInPlay lip = game.levelInPlay;
		assertEquals(lip.sizeInBlocks.y, lip.level.sizeY);
		assertTrue(lip.grid[3][2]._occupiedBy instanceof LevelInPlay.Rock);
		// Real time, up to 2 seconds, is given for the sounds to be set up before the sound check.
		for (int i = 0; i < 100 && !Sound.soundsInitialised; i++)
			Thread.sleep(20);
		move(game, KeyEvent.KEYCODE_DPAD_DOWN);
		move(game, KeyEvent.KEYCODE_DPAD_DOWN);
		move(game, KeyEvent.KEYCODE_DPAD_RIGHT);
		move(game, KeyEvent.KEYCODE_DPAD_RIGHT);
		move(game, KeyEvent.KEYCODE_DPAD_RIGHT);
		// The mole has dug under the rock at (3, 2) and moved on; these frames let the rock fall
		// one cell without hitting the mole.
		frames(10);
		assertTrue(lip.grid[3][3]._occupiedBy instanceof LevelInPlay.Rock);
		assertFalse(lip.player.playerDead);
		// the falling sound loops while the rock falls and stops when it lands
		assertTrue(shadowOf(Sound.pool).wasResourcePlayed(R.raw.rock_falling));
		assertEquals(0, Sound.streamIds[Sound.SID_ROCK_FALLING]);
	}

	@Test
	public void deathAfterACheckpointRestartsFromItAndSelfDestructLeaves()
	{
		GameActivity game = play(startMain(), 103);
		// Two moves right take the mole onto the checkpoint, which stores a snapshot and a full
		// set of restarts.
		move(game, KeyEvent.KEYCODE_DPAD_RIGHT);
		move(game, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertNotNull(game.checkpointLevelInPlay);
		assertEquals(GameActivity.CHECKPOINT_RESTARTS_QTY, game.checkpointRestartCount);
		LevelInPlay before = game.levelInPlay;

		key(game, KeyEvent.KEYCODE_BACK);
		assertTrue(before.player.playerDead);
		// These frames cover the exit countdown after the back key's death; the restart brings a
		// new LevelInPlay with the mole back at the checkpoint's x 3 and one restart used.
		frames(62);
		assertTrue(game.levelInPlay != before);
		assertEquals(3, game.levelInPlay.player.x);
		assertFalse(game.levelInPlay.player.playerDead);
		assertEquals(GameActivity.CHECKPOINT_RESTARTS_QTY - 1, game.checkpointRestartCount);
		assertFalse(game.isFinishing());

		// the last level of the pack opens its exit without unlocking a next level
		LevelInPlay restarted = game.levelInPlay;
		move(game, KeyEvent.KEYCODE_DPAD_RIGHT);
		move(game, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue(restarted.exitActivated);
		// Drawing makes the progression texts, which are only built on the first draw of a
		// message.
		game.view.draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
		assertEquals(game.getString(R.string.gv_exitactivated2a), restarted.levelProgressionLine2);

		// after a restart the game still ticks once a frame: the next countdown is as long
		key(game, KeyEvent.KEYCODE_BACK);
		frames(55);
		assertTrue(game.levelInPlay == restarted);
		// The restart lands between 55 and 62 frames after the death, the same window as the first
		// one.
		frames(7);
		assertTrue(game.levelInPlay != restarted);
		assertEquals(GameActivity.CHECKPOINT_RESTARTS_QTY - 2, game.checkpointRestartCount);

		// A back press straight after the restart leaves the level within three frames, though
		// restarts remain.
		key(game, KeyEvent.KEYCODE_BACK);
		frames(3);
		assertTrue(game.isFinishing());
	}

	static void touch(GameView view, int action, float x, float y)
	{
		// A single-pointer event with down time 0 and no modifier keys.
		MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
		view.dispatchTouchEvent(e);
	}

	@Test
	public void touchTrackballAndTiltMoveTheMoleAsSet()
	{
		GameActivity game = play(startMain(), 101);
		GameView view = game.view;
		LevelInPlay.Player mole = game.levelInPlay.player;
		int w = view.getWidth(), h = view.getHeight();

		// With touch off, a touch at the right edge is not used and the mole stays at x 1.
		UserPrefs.touchMethod = UserPrefs.TOUCHMETHOD_NONE;
		touch(view, MotionEvent.ACTION_DOWN, w - 2, h / 2);
		frames(9);
		assertEquals(1, mole.x);
		touch(view, MotionEvent.ACTION_UP, w - 2, h / 2);

		UserPrefs.touchMethod = UserPrefs.TOUCHMETHOD_GESTURES;
		touch(view, MotionEvent.ACTION_DOWN, w / 2, h / 2);
		// 5 pixels is under the gesture threshold, so nothing moves until the finger is 40 pixels
		// to the right.
		touch(view, MotionEvent.ACTION_MOVE, w / 2 + 5, h / 2);
		frames(9);
		assertEquals(1, mole.x);
		touch(view, MotionEvent.ACTION_MOVE, w / 2 + 40, h / 2 + 10);
		frames(8);
		touch(view, MotionEvent.ACTION_UP, w / 2 + 40, h / 2 + 10);
		assertEquals(2, mole.x);

		UserPrefs.touchMethod = UserPrefs.TOUCHMETHOD_EDGETOUCH;
		// A touch at the left edge steers left, back to x 1.
		touch(view, MotionEvent.ACTION_DOWN, 2, h / 2 + 20);
		frames(8);
		touch(view, MotionEvent.ACTION_UP, 2, h / 2 + 20);
		assertEquals(1, mole.x);

		UserPrefs.touchMethod = UserPrefs.TOUCHMETHOD_PADS;
		UserPrefs.touchPadLayout = UserPrefs.TOUCHPAD_LAYOUT_HORIZ_LEFT_VERT_RIGHT;
		float d = view.getResources().getDisplayMetrics().density;
		float size = UserPrefs.touchPadSize * d, step = size + UserPrefs.touchPadSeperation * d, edge = UserPrefs.touchPadEdgeClearance * d;
		// The middle of the view hits no pad.
		touch(view, MotionEvent.ACTION_DOWN, w / 2, h / 2);
		frames(9);
		assertEquals(1, mole.x);
		// the down pad: bottom right
		touch(view, MotionEvent.ACTION_DOWN, w - edge - size / 2, h - edge - size / 2);
		frames(8);
		touch(view, MotionEvent.ACTION_UP, w - edge - size / 2, h - edge - size / 2);
		assertEquals(2, mole.y);
		// the right pad: bottom left, second
		touch(view, MotionEvent.ACTION_DOWN, edge + step + size / 2, h - edge - size / 2);
		frames(8);
		touch(view, MotionEvent.ACTION_UP, edge + step + size / 2, h - edge - size / 2);
		assertEquals(2, mole.x);

		// Half the sensitivity rolled right does nothing; adding -2 times it leaves -1.5 times,
		// enough to move one cell left.
		view.dispatchTrackballEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, UserPrefs.trackballSensitivity / 2, 0, 0));
		frames(9);
		assertEquals(2, mole.x);
		view.dispatchTrackballEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, -2 * UserPrefs.trackballSensitivity, 0, 0));
		frames(9);
		assertEquals(1, mole.x);
	}

	@Test
	public void tiltMovesTheMoleBeyondTheSensitivity()
	{
		UserPrefs.tiltSensitivity = 5;
		SensorManager sensors = (SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		// The orientation sensor is added before the game starts, so the view takes up tilt.
		shadowOf(sensors).addSensor(orientation);
		GameActivity game = play(startMain(), 101);
		assertTrue(game.view.tiltInUse);
		LevelInPlay.Player mole = game.levelInPlay.player;
		// With sensitivity 5, pitch 13 is only 3 from the first reading of 10 and leaves the mole
		// at y 1, while pitch 2 is 8 below and moves it down; back at 10, the mole stays put.
		tilt(sensors, orientation, 10, 0);
		tilt(sensors, orientation, 13, 0);
		frames(9);
		assertEquals(1, mole.y);
		// portrait: pitch below the calibrated one moves down
		tilt(sensors, orientation, 2, 0);
		frames(8);
		assertEquals(2, mole.y);
		tilt(sensors, orientation, 10, 0);
		frames(9);
		assertEquals(2, mole.y);
		assertEquals(1, mole.x);
	}

	static void tilt(SensorManager sensors, Sensor sensor, float pitch, float roll)
	{
		SensorEvent e = SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] { 0, pitch, roll }).build();
		shadowOf(sensors).sendSensorEventToListeners(e);
	}

	@Test
	public void timeBonusCountsDownOncePlayHasBegun()
	{
		GameActivity game = play(startMain(), 101);
		LevelInPlay lip = game.levelInPlay;
		// Before the first move the bonus stays at 300; afterwards a few points go, with the range
		// allowing for the move's ticks and where the ticker stood; at 0 it goes no lower.
		frames(LevelInPlay.FRAMES_PER_TIME_BONUS_POINT * 3);
		assertEquals(300, lip.timeBonus);
		move(game, KeyEvent.KEYCODE_DPAD_RIGHT);
		frames(LevelInPlay.FRAMES_PER_TIME_BONUS_POINT * 3);
		assertTrue(lip.timeBonus < 300 && lip.timeBonus >= 300 - 5);
		lip.timeBonus = 0;
		frames(LevelInPlay.FRAMES_PER_TIME_BONUS_POINT * 2);
		assertEquals(0, lip.timeBonus);
	}

	@Test
	public void gameContinuesAfterItsStateWasParcelled()
	{
		MainActivity main = startMain();
		main.onLevelSelected(LevelPackManager.all_levels.get(101));
		ActivityController<GameActivity> controller = startNext(main, GameActivity.class);
		key(controller.get(), KeyEvent.KEYCODE_DPAD_RIGHT);
		// Four frames leave the mole part way through its move when the state is saved.
		frames(4);
		Bundle state = new Bundle();
		// The saved state goes through a real Parcel, as when the process is killed, and a new
		// activity is built from it.
		controller.pause().saveInstanceState(state).stop().destroy();
		Parcel parcel = Parcel.obtain();
		state.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
		// The class loader lets the game's own classes be found when the bundle is read.
		restored.setClassLoader(GameActivity.class.getClassLoader());
		GameActivity game = Robolectric.buildActivity(GameActivity.class).setup(restored).get();
		assertTrue(game.resumingGame);
		// Six more frames finish the interrupted move.
		frames(6);
		assertEquals(2, game.levelInPlay.player.x);
		move(game, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(3, game.levelInPlay.player.x);
		// The next move takes one of the level's two diamonds.
		assertEquals(1, game.levelInPlay.diamonds);
	}
}
