/*
 * Robolectric tests of the sound effects, the music player and the narration player in Sound. Each
 * test changes a UserPrefs switch or the current level between lifecycle calls on mainController.
 * It then checks whether a player exists and which raw resource it holds. Players are matched by
 * the data source they were given, so every raw resource must be playable under the shadows.
 */
package com.calneza.moleminer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class SoundTest extends AppTestCase
{
	@Before
	public void mediaPlayersKnowEveryRawResource()
	{
		// Every source is reported with a 1000 ms duration and no preparation delay, so any raw
		// resource prepares at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	static DataSource raw(MainActivity main, int id)
	{
		// Builds the android.resource URI with the numeric resource id, the form the players' data
		// sources are compared against.
		return DataSource.toDataSource("android.resource://" + main.getPackageName() + "/" + id);
	}

	@Test
	public void effectsPlayOnlyWhenSoundIsOn() throws Exception
	{
		startMain();
		// Polls at most 100 times at 20 ms, about two seconds, because the sound pool may finish
		// loading after startMain returns.
		for (int i = 0; i < 100 && !Sound.soundsInitialised; i++)
			Thread.sleep(20);
		Sound.playDiamondEat();
		assertTrue(shadowOf(Sound.pool).wasResourcePlayed(R.raw.emerald_munch));
		UserPrefs.soundEnabled = false;
		Sound.playEarthEat();
		assertFalse(shadowOf(Sound.pool).wasResourcePlayed(R.raw.earth_munch));
	}

	@Test
	public void musicFollowsTheLevelAndTheMenu()
	{
		MainActivity main = startMain();
		assertTrue(Sound.player.isPlaying());
		assertEquals(raw(main, R.raw.theme_p_drums), shadowOf(Sound.player).getDataSource());
		// Pause only halts playback; stop releases the player and leaves the field null.
		mainController.pause();
		assertFalse(Sound.player.isPlaying());
		mainController.stop();
		assertNull(Sound.player);
		// With level entry 102 current, the next resume must pick the trance theme instead of the
		// drums theme.
		LevelPackManager.currentLevel = LevelPackManager.all_levels.get(102);
		mainController.restart().resume();
		assertEquals(raw(main, R.raw.theme_trance), shadowOf(Sound.player).getDataSource());
		mainController.pause().stop();
		UserPrefs.musicEnabled = false;
		mainController.restart().resume();
		assertNull(Sound.player);
	}

	@Test
	public void narrationPlaysTheQueuedSpeechOnlyWhenOn()
	{
		MainActivity main = startMain();
		assertEquals(raw(main, R.raw.nicholas_intro_in_the_world_where_moles_fear_the_dark), shadowOf(Sound.nicholasParsons).getDataSource());
		assertTrue(Sound.nicholasParsons.isPlaying());
		assertEquals(0, Sound.preferredNicholasSample);
		mainController.pause().stop();
		// Queues a speech id in preferredNicholasSample, which must survive while narration is off
		// and then play once narration is turned back on.
		Sound.setNicholasDeathSpeech(false);
		int queued = Sound.preferredNicholasSample;
		UserPrefs.narrativeEnabled = false;
		mainController.restart().resume();
		assertNull(Sound.nicholasParsons);
		assertEquals(queued, Sound.preferredNicholasSample);
		mainController.pause().stop();
		UserPrefs.narrativeEnabled = true;
		mainController.restart().resume();
		assertEquals(raw(main, queued), shadowOf(Sound.nicholasParsons).getDataSource());
	}
}
