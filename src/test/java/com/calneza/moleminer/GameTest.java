package com.calneza.moleminer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class GameTest extends AppTestCase
{
	GameActivity play(MainActivity main, int levelId)
	{
		main.onLevelSelected(LevelPackManager.all_levels.get(levelId));
		return startNext(main, GameActivity.class).get();
	}

	@Test
	public void levelIsPlayedThroughToTheNextOne()
	{
		MainActivity main = startMain();
		main.findViewById(R.id.play_button).performClick();
		main.levelsDlg.dlgLevelPackSelect.findViewById(R.id.play).performClick();
		GameActivity game = startNext(main, GameActivity.class).get();
		LevelInPlay lip = game.levelInPlay;
		assertEquals(2, lip.diamonds);

		move(game, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(2, lip.player.x);
		assertEquals(LevelInPlay.SCORE_EARTH, lip.player.score);
		move(game, KeyEvent.KEYCODE_DPAD_RIGHT);
		move(game, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertFalse(lip.exitActivated);
		move(game, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(0, lip.diamonds);
		assertTrue(lip.exitActivated);
		LevelPack pack = LevelPackManager.packs.get(1);
		assertEquals(1, pack.highestLevelNumber);

		move(game, KeyEvent.KEYCODE_DPAD_RIGHT);
		move(game, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue(lip.levelCompleted);
		int score = lip.player.score;
		assertTrue(score > 2 * LevelInPlay.SCORE_DIAMOND);
		frames(201);
		assertTrue(game.isFinishing());
		assertEquals(score, LevelPackManager.all_levels.get(101).myBestScore.score);
		assertEquals(102, LevelPackManager.currentLevel.levelid);

		mainController.pause().resume();
		assertEquals("Safe Keeping", ((TextView)main.findViewById(R.id.level_indicator)).getText().toString());
	}

	@Test
	public void rocksFallWhenTheEarthBelowIsDug()
	{
		GameActivity game = play(startMain(), 101);
		LevelInPlay lip = game.levelInPlay;
		assertTrue(lip.grid[3][2]._occupiedBy instanceof LevelInPlay.Rock);
		move(game, KeyEvent.KEYCODE_DPAD_DOWN);
		move(game, KeyEvent.KEYCODE_DPAD_DOWN);
		move(game, KeyEvent.KEYCODE_DPAD_RIGHT);
		move(game, KeyEvent.KEYCODE_DPAD_RIGHT);
		move(game, KeyEvent.KEYCODE_DPAD_RIGHT);
		frames(10);
		assertTrue(lip.grid[3][3]._occupiedBy instanceof LevelInPlay.Rock);
		assertFalse(lip.player.playerDead);
	}

	@Test
	public void deathAfterACheckpointRestartsFromItAndSelfDestructLeaves()
	{
		GameActivity game = play(startMain(), 103);
		move(game, KeyEvent.KEYCODE_DPAD_RIGHT);
		move(game, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertNotNull(game.checkpointLevelInPlay);
		assertEquals(GameActivity.CHECKPOINT_RESTARTS_QTY, game.checkpointRestartCount);
		LevelInPlay before = game.levelInPlay;

		key(game, KeyEvent.KEYCODE_BACK);
		assertTrue(before.player.playerDead);
		frames(62);
		assertTrue(game.levelInPlay != before);
		assertEquals(3, game.levelInPlay.player.x);
		assertFalse(game.levelInPlay.player.playerDead);
		assertEquals(GameActivity.CHECKPOINT_RESTARTS_QTY - 1, game.checkpointRestartCount);
		assertFalse(game.isFinishing());

		key(game, KeyEvent.KEYCODE_BACK);
		frames(3);
		assertTrue(game.isFinishing());
	}

	@Test
	public void gameContinuesWhenTheActivityIsRecreated()
	{
		MainActivity main = startMain();
		main.onLevelSelected(LevelPackManager.all_levels.get(101));
		ActivityController<GameActivity> controller = startNext(main, GameActivity.class);
		move(controller.get(), KeyEvent.KEYCODE_DPAD_RIGHT);
		key(controller.get(), KeyEvent.KEYCODE_DPAD_RIGHT);
		frames(4);
		int score = controller.get().levelInPlay.player.score;
		controller.recreate();
		GameActivity game = controller.get();
		assertTrue(game.resumingGame);
		assertEquals(score, game.levelInPlay.player.score);
		assertEquals(2, game.levelInPlay.diamonds);
		frames(6);
		assertEquals(3, game.levelInPlay.player.x);
		assertEquals(1, game.levelInPlay.diamonds);
		move(game, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(4, game.levelInPlay.player.x);
	}
}
