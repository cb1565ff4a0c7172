/*
 * Plays the game's audio through three channels: short effects from a SoundPool indexed by the SID
 * constants, one looping background-music MediaPlayer, and one narration MediaPlayer. init must
 * run before initSounds or any play call, because it creates the pool and both id arrays;
 * initSounds then loads every effect once. The setNicholas methods only choose a raw resource into
 * preferredNicholasSample, keeping a short history in UserPrefs so recent clips are not repeated.
 * startNicholas later plays that choice, clears it, and lowers the music until the clip ends. All
 * state is static and shared by every caller.
 */
package com.calneza.moleminer;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

public class Sound {
	static final int STREAM_EAT = 1;
	static final int STREAM_DEATH = 2;

	/**
	 * The SID values are indexes into soundIds and streamIds; they are not in declaration order,
	 * but together they fill every slot from 0 to MAX_SOUNDS - 1.
	 */
	static final int SID_DIAMOND_EAT = 0;
	static final int SID_EARTH_EAT = 1;
	static final int SID_KEY_EAT = 2;
	static final int SID_SAPPHIRE_EAT = 3;
	static final int SID_ROCK_FALLING = 4;
	static final int SID_ROCK_IMPACT = 5;
	static final int SID_EGG_CRACK = 12;
	static final int SID_EXPLOSION = 7;
	static final int SID_ELECTROCUTION = 6;
	static final int SID_EXIT_ACTIVATED = 8;
	static final int SID_LEVEL_COMPLETE = 9;
	static final int SID_DERVISH_TRAPPED = 10;
	static final int SID_LEVEL_UNLOCKED = 13;
	static final int SID_SPLATTER_DEATH = 11;

	static final int SID_NICHOLAS_NEW_LOCAL_RECORD = 14;
	static final int SID_NICHOLAS_NEW_LOCAL_RECORD_HAHA = 15;
	static final int SID_NICHOLAS_NEW_NATIONAL_RECORD = 16;
	static final int SID_NICHOLAS_NEW_NATIONAL_RECORD_THATS_MY_MOLE = 17;
	static final int SID_NICHOLAS_NEW_WORLD_RECORD_GOOD_SHOW = 18;

	static final int MAX_SOUNDS = 19;
	/**
	 * Upper limit of effects the pool plays at once.
	 */
	static final int MAX_STREAMS = 8;

	/**
	 * Created in init; every load, play and stop goes through it.
	 */
	static SoundPool pool;
	/**
	 * SoundPool sound ids per SID; a slot left at 0 means nothing is loaded, and play skips it.
	 */
	static int[] soundIds;
	/**
	 * Stream id of the latest playback per SID, 0 when none is tracked; stop and stopAll reset
	 * slots to 0.
	 */
	static int[] streamIds;

	/**
	 * Guards initSounds so the pool is loaded only once.
	 */
	static boolean soundsInitialised = false;

	/**
	 * Background music player; null when no track is prepared.
	 */
	static MediaPlayer player;
	/**
	 * Narration player; null when no clip is active.
	 */
	static MediaPlayer nicholasParsons;
	/**
	 * Music volume while narration plays, restored to 1 when the clip completes.
	 */
	public static final float REDUCED_VOLUME = 0.3f;

	/**
	 * Raw resource id of the next narration clip; 0 means none is queued, and most setNicholas
	 * methods leave a queued clip in place.
	 */
	public static int preferredNicholasSample = 0;

	public static final int NICHOLAS_QUIET_YOU = 0;
	/**
	 * Chance that a random pick replaces a pending choice; for example, 0.15 means about one call
	 * in seven picks a new intro.
	 */
	public static final double NICHOLAS_INTRO_RANDOMNESS = 0.15;
	public static final double NICHOLAS_MISC_RANDOMNESS = 0.4;
	public static final double NICHOLAS_DEATH_RANDOMNESS = 0.3;

	private static final int[] nicholasIntros = {
		R.raw.nicholas_intro_a_mole_with_an_undaunting_will,
		R.raw.nicholas_intro_hes_a_mole_hes_a_miner,
		R.raw.nicholas_intro_in_the_world_where_moles_fear_the_dark,
		R.raw.nicholas_intro_it_was_a_tale_of_love,
		R.raw.nicholas_intro_observe_the_plucky_mole,
		R.raw.nicholas_intro_welcome_adventurer
	};

	private static final int[] nicholasDeaths = {
		R.raw.nicholas_death_i_bet_you_were_expecting_this_to_be_easy,
		R.raw.nicholas_death_isnt_it_fascinating_how_one_little_mole,
		R.raw.nicholas_death_just_testing_the_death_mechanics_there,
		R.raw.nicholas_death_moles_have_feelings_too,
		R.raw.nicholas_death_oh_do_watch_out_for_those
	};

	private static final int[] nicholasMiscellany = {
		R.raw.nicholas_misc_and_now_from_norwich,
		R.raw.nicholas_misc_between_us_this_game_is_more_fun,
		R.raw.nicholas_misc_i_hope_you_realise,
		R.raw.nicholas_misc_if_you_turned_this_on,
		R.raw.nicholas_misc_now_i_understand_this_modern_gaming_age,
		R.raw.nicholas_misc_run_moley_run,
		R.raw.nicholas_misc_try_your_best_not_to_think_too_hard
		};

	private static final int[] nicholasNextLevel = {
		R.raw.nicholas_lc_another_level_and_more_emeralds_when_will_the_fun_ever_end,
		R.raw.nicholas_lc_excellent_keep_up_good_work,
		R.raw.nicholas_lc_lara_croft_and_indiana_jones,
		R.raw.nicholas_lc_i_feel_giddy_just_watching_you_navigate,
		R.raw.nicholas_lc_make_a_miner_out_of_you_yet,
		R.raw.nicholas_lc_that_was_brilliant,
		R.raw.nicholas_lc_what_a_fantastic_score,
		R.raw.nicholas_lc_not_everyone_as_marvellous_as_myself,
		R.raw.nicholas_lc_just_a_little_more
	};

	/**
	 * Last clip of each two-way alternation; held in memory only, so each starts from its first
	 * clip again after the class is reloaded.
	 */
	private transient static int lastNicholasEmeraldsButNotAllSapphiresSpeech = 0;
	private transient static int lastNicholasEmeraldsWhenNoSapphiresSpeech = 0;
	private transient static int lastNicholasEmeraldsAndAllSapphiresSpeech = 0;

	/**
	 * Loads a raw resource into the pool at priority 1 and returns its sound id; requires init to
	 * have created the pool.
	 */
	static int poolLoad(int resid) {
		return pool.load(MoleMinerApp.theAppContext, resid, 1);
	}


	/**
	 * Creates the pool with up to MAX_STREAMS streams on the music stream and allocates both
	 * arrays, then forces an intro pick so one is queued from the start.
	 */
	static void init() {
		Log.d("Sound", "*** init ***");
		pool = new SoundPool(Sound.MAX_STREAMS, AudioManager
				.STREAM_MUSIC, 0);
		soundIds = new int[MAX_SOUNDS];
		streamIds = new int[MAX_SOUNDS];
		
		setNicholasIntroSpeech(true);
		
		Log.d("Sound", "*** init end ***");
	}
	
	/**
	 * Loads all effect and congratulation samples; the flag makes repeated calls harmless.
	 */
	static void initSounds() {
		Log.d("Sound", "*** initSounds ***");
		if (!soundsInitialised) {
			Log.d("Sound", "Initialising soundpool");

			soundIds[SID_DIAMOND_EAT] = poolLoad(R.raw.emerald_munch);
			soundIds[SID_EARTH_EAT] = poolLoad(R.raw.earth_munch);
			soundIds[SID_ROCK_IMPACT] = poolLoad(R.raw.rock_impact);
			soundIds[SID_EXPLOSION] = poolLoad(R.raw.explosion);
			soundIds[SID_EGG_CRACK] = poolLoad(R.raw.egg_crack);
			soundIds[SID_SPLATTER_DEATH] = poolLoad(R.raw.splatter_death);
			soundIds[SID_ELECTROCUTION] = poolLoad(R.raw.electrocute);

			soundIds[SID_KEY_EAT] = poolLoad(R.raw.key_munch);
			soundIds[SID_SAPPHIRE_EAT] = poolLoad(R.raw.sapphire_munch);
			
			soundIds[SID_ROCK_FALLING] = poolLoad(R.raw.rock_falling);
			soundIds[SID_EXIT_ACTIVATED] = poolLoad(R.raw.exit_activated);
			soundIds[SID_DERVISH_TRAPPED] = poolLoad(R.raw.dervish_trapped);
			soundIds[SID_LEVEL_UNLOCKED] = poolLoad(R.raw.level_unlocked);
			soundIds[SID_LEVEL_COMPLETE] = poolLoad(R.raw.level_complete);
			
			soundIds[SID_NICHOLAS_NEW_LOCAL_RECORD] = poolLoad(R.raw.nicholas_congrats_new_local_record);
			soundIds[SID_NICHOLAS_NEW_LOCAL_RECORD_HAHA] = poolLoad(R.raw.nicholas_congrats_new_local_record_haha);
			soundIds[SID_NICHOLAS_NEW_NATIONAL_RECORD] = poolLoad(R.raw.nicholas_congrats_new_national_record);
			soundIds[SID_NICHOLAS_NEW_NATIONAL_RECORD_THATS_MY_MOLE] = poolLoad(R.raw.nicholas_congrats_new_national_record_thats_my_mole);
			soundIds[SID_NICHOLAS_NEW_WORLD_RECORD_GOOD_SHOW] = poolLoad(R.raw.nicholas_congrats_new_world_record_good_show);
			
			
			soundsInitialised = true;
			Log.d("Sound", "Soundpool initialised");
		}
		Log.d("Sound", "*** initSounds end ***");
	}

	/**
	 * Stops the tracked stream for this SID, if any, and marks the slot empty.
	 */
	static void stop(int sid) {
		if (streamIds[sid] != 0) {
			pool.stop(streamIds[sid]);
			streamIds[sid] = 0;
		}
	}

	/**
	 * Plays only when the matching preference is on (narration for speech, sound otherwise) and
	 * the sample is loaded. Any earlier stream of the same SID is stopped first, so each SID has
	 * at most one tracked stream. A loop of -1 repeats until stopped; priority is 0 and rate 1.
	 */
	static void play(int sid,float volume, boolean loop, boolean isSpeech) {
		if ((isSpeech?UserPrefs.narrativeEnabled:UserPrefs.soundEnabled)
				&& (soundIds[sid]!=0)) {
			stop(sid);
			streamIds[sid] = pool.play(soundIds[sid], volume, volume, 0,
					(loop) ? -1 : 0, 1f);
		}
	}

	static void playSapphireEat() {
		play(SID_SAPPHIRE_EAT, 1f, false, false);
	}

	static void playDiamondEat() {
		play(SID_DIAMOND_EAT, 0.4f, false, false);
	}

	static void playKeyEat() {
		play(SID_KEY_EAT, 1f, false, false);
	}

	static void playEarthEat() {
		play(SID_EARTH_EAT, 0.3f, false, false);
	}

	/**
	 * Keeps one looping rock-fall stream: starts it only when none is tracked and stops it only
	 * when one is. A tracked loop never ends by itself, so repeated start calls do not stack.
	 */
	static void playRockFalling(boolean start) {
		boolean playing = streamIds[SID_ROCK_FALLING] != 0;

		if (!playing & start)
			play(SID_ROCK_FALLING, 1f, true, false);
		else if (!start & playing)
			stop(SID_ROCK_FALLING);
	}

	static void playRockImpact() {
		play(SID_ROCK_IMPACT, 1f, false, false);
	}

	
	static void playLevelUnlocked() {
		play(SID_LEVEL_UNLOCKED,1f,false, false);
	}
	
	static void playEggImpact() {
		play(SID_EGG_CRACK, 1f, false, false);
	}

	static void playExplosion() {
		play(SID_EXPLOSION, 1f, false, false);
	}

	static void playElectroblock(float volume) {
	}

	static void playExitActivated() {
		play(SID_EXIT_ACTIVATED, 1f, false, false);
	}
	
	static void playLevelComplete() {
		play(SID_LEVEL_COMPLETE,1f,false, false);
	}
	
	static void playDervishTrapped() {
		play(SID_DERVISH_TRAPPED,1f,false, false);
	}
	
	static void playMongy(float volume) {
	}
	
	static void playSplatterDeath() {
		play(SID_SPLATTER_DEATH, 1f, false, false);
	}

	static void playElectrocutionDeath() {
		play(SID_ELECTROCUTION, 1f, false, false);
	}

	static void playDervish(float volume) {
	}

	
	static void playNicholasNewLocalRecord() {
		play(SID_NICHOLAS_NEW_LOCAL_RECORD, 1f, false, true);
	}
	
	static void playNicholasNewLocalRecordHaha() {
		play(SID_NICHOLAS_NEW_LOCAL_RECORD_HAHA, 1f, false, true);
	}
	
	static void playNicholasNewNationalRecord() {
		play(SID_NICHOLAS_NEW_NATIONAL_RECORD, 1f, false, true);
	}
	
	static void playNicholasNewNationalRecordThatsMyMole() {
		play(SID_NICHOLAS_NEW_NATIONAL_RECORD_THATS_MY_MOLE, 1f, false, true);
	}

	static void playNicholasNewWordRecordGoodShow() {
		play(SID_NICHOLAS_NEW_WORLD_RECORD_GOOD_SHOW, 1f, false, true);
	}


	/**
	 * Stops every tracked effect stream; the music and narration players are not touched.
	 */
	static void stopAll() {
		for (int i = 0; i < MAX_SOUNDS; i++) {
			if (streamIds[i] != 0) {
				pool.stop(streamIds[i]);
				streamIds[i] = 0;
			}
		}
	}

	/**
	 * Picks an intro clip; without force it acts only when nothing is queued. The first-ever call
	 * (no history) gets a fixed clip. Otherwise, with chance NICHOLAS_INTRO_RANDOMNESS or always
	 * when forced, it draws at random until the clip differs from the last three; six intros leave
	 * at least three choices.
	 */
	static void setNicholasIntroSpeech(boolean force) {
		if (preferredNicholasSample==0 || force) {
			int last1 = UserPrefs.getInt("NicholasIntro1", 0);
			int last2 = UserPrefs.getInt("NicholasIntro2", 0);
			int last3 = UserPrefs.getInt("NicholasIntro3", 0);
			if (last1 == 0)
				preferredNicholasSample = R.raw.nicholas_intro_in_the_world_where_moles_fear_the_dark;
			else if (Math.random() < NICHOLAS_INTRO_RANDOMNESS || force) {
				do {
					preferredNicholasSample = nicholasIntros[(int)(Math.random()*nicholasIntros.length)];
					} while (preferredNicholasSample==last1 || preferredNicholasSample==last2 || preferredNicholasSample==last3);
			}
			// Shifts the history: the new clip becomes entry 1, old 1 becomes 2, old 2 becomes 3,
			// and old 3 is dropped. If no clip was chosen nothing is written.
			if (preferredNicholasSample!=0) {
				UserPrefs.putInt("NicholasIntro1", preferredNicholasSample);
				UserPrefs.putInt("NicholasIntro2", last1);
				UserPrefs.putInt("NicholasIntro3", last2);
			}
		}
	}

	/**
	 * Picks a death clip only when nothing is queued. The first death gets a fixed clip and the
	 * second always draws. Later deaths draw with chance NICHOLAS_DEATH_RANDOMNESS, avoiding the
	 * last two and, after a suicide, one further clip.
	 */
	static void setNicholasDeathSpeech(boolean wasSuicide) {
		if (preferredNicholasSample==0) {
			int last1 = UserPrefs.getInt("NicholasDeath1", 0);
			int last2 = UserPrefs.getInt("NicholasDeath2", 0);
			if (last1 == 0)
				preferredNicholasSample = R.raw.nicholas_death_i_bet_you_were_expecting_this_to_be_easy;
			else if (Math.random() < NICHOLAS_DEATH_RANDOMNESS
					|| last2 == 0) {
				do {
					preferredNicholasSample = nicholasDeaths[(int)(Math.random()*nicholasDeaths.length)];
					} while (preferredNicholasSample==last1 || preferredNicholasSample==last2 || (wasSuicide && preferredNicholasSample==R.raw.nicholas_death_oh_do_watch_out_for_those));
			}
			if (preferredNicholasSample!=0) {
				UserPrefs.putInt("NicholasDeath1", preferredNicholasSample);
				UserPrefs.putInt("NicholasDeath2", last1);
			}
		}
	}

	/**
	 * Works like the death picker with a five-entry history; the first call gets a fixed clip, and
	 * random draws are forced until three entries exist. Seven clips minus five excluded leaves
	 * two choices.
	 */
	static void setNicholasMiscellanySpeech() {
		if (preferredNicholasSample==0) {
			int last1 = UserPrefs.getInt("NicholasMisc1", 0);
			int last2 = UserPrefs.getInt("NicholasMisc2", 0);
			int last3 = UserPrefs.getInt("NicholasMisc3", 0);
			int last4 = UserPrefs.getInt("NicholasMisc4", 0);
			int last5 = UserPrefs.getInt("NicholasMisc5", 0);
			if (last1 == 0)
				preferredNicholasSample = R.raw.nicholas_misc_i_hope_you_realise;
			else if (Math.random() < NICHOLAS_MISC_RANDOMNESS
					|| last3 == 0) {
				do {
					preferredNicholasSample = nicholasMiscellany[(int)(Math.random()*nicholasMiscellany.length)];
					} while (preferredNicholasSample==last1 || preferredNicholasSample==last2 || preferredNicholasSample==last3 || preferredNicholasSample==last4 || preferredNicholasSample==last5);
			}
			if (preferredNicholasSample!=0) {
				UserPrefs.putInt("NicholasMisc1", preferredNicholasSample);
				UserPrefs.putInt("NicholasMisc2", last1);
				UserPrefs.putInt("NicholasMisc3", last2);
				UserPrefs.putInt("NicholasMisc4", last3);
				UserPrefs.putInt("NicholasMisc5", last4);
			}
		}
	}

	/**
	 * Unlike the other pickers this always sets the clip, replacing any queued one. After the
	 * fixed first clip it draws from nine, avoiding the last six; plainmessagesonly also excludes
	 * two clips.
	 */
	static void setNicholasLevelCompleteSpeech(boolean plainmessagesonly) {
		int last1 = UserPrefs.getInt("NicholasLevelComplete1", 0);
		int last2 = UserPrefs.getInt("NicholasLevelComplete2", 0);
		int last3 = UserPrefs.getInt("NicholasLevelComplete3", 0);
		int last4 = UserPrefs.getInt("NicholasLevelComplete4", 0);
		int last5 = UserPrefs.getInt("NicholasLevelComplete5", 0);
		int last6 = UserPrefs.getInt("NicholasLevelComplete6", 0);
		if (last1 == 0)
			preferredNicholasSample = R.raw.nicholas_lc_another_level_and_more_emeralds_when_will_the_fun_ever_end;
		else {
			do {
				preferredNicholasSample = nicholasNextLevel[(int)(Math.random()*nicholasNextLevel.length)];
				} while (preferredNicholasSample==last1 || preferredNicholasSample==last2 || preferredNicholasSample==last3 || preferredNicholasSample==last4 || preferredNicholasSample==last5 || preferredNicholasSample==last6 || (plainmessagesonly && (preferredNicholasSample==R.raw.nicholas_lc_not_everyone_as_marvellous_as_myself || preferredNicholasSample==R.raw.nicholas_lc_just_a_little_more)));
		}
		if (preferredNicholasSample!=0) {
			UserPrefs.putInt("NicholasLevelComplete1", preferredNicholasSample);
			UserPrefs.putInt("NicholasLevelComplete2", last1);
			UserPrefs.putInt("NicholasLevelComplete3", last2);
			UserPrefs.putInt("NicholasLevelComplete4", last3);
			UserPrefs.putInt("NicholasLevelComplete5", last4);
			UserPrefs.putInt("NicholasLevelComplete6", last5);
		}
	}

	/**
	 * Alternates between two clips: the first call after load gives the dapper clip, the next the
	 * other, and so on.
	 */
	static void setNicholasAllEmeraldsButNotAllSapphiresSpeech() {
		// only ever two speeches so keep changing
		int speech = (lastNicholasEmeraldsButNotAllSapphiresSpeech==R.raw.nicholas_lc_you_managed_to_collect_them_all_that_was_dapper) ? R.raw.nicholas_lc_all_emeralds_see_if_sapphires_next_time : R.raw.nicholas_lc_you_managed_to_collect_them_all_that_was_dapper;
		lastNicholasEmeraldsButNotAllSapphiresSpeech = speech;
		preferredNicholasSample = speech;
	}

	/**
	 * Alternates between the dapper clip and the legend clip, starting with dapper.
	 */
	static void setNicholasAllEmeraldsWhenNoSapphiresSpeech() {
		int speech = (lastNicholasEmeraldsWhenNoSapphiresSpeech==R.raw.nicholas_lc_you_managed_to_collect_them_all_that_was_dapper) ? R.raw.nicholas_lc_you_sir_or_madam_are_a_legend : R.raw.nicholas_lc_you_managed_to_collect_them_all_that_was_dapper;
		lastNicholasEmeraldsWhenNoSapphiresSpeech = speech;
		preferredNicholasSample = speech;
	}

	/**
	 * Alternates between the all-sapphires clip and the legend clip, starting with all-sapphires.
	 */
	static void setNicholasAllEmeraldsAndAllSapphiresSpeech() {
		int speech = (lastNicholasEmeraldsAndAllSapphiresSpeech==R.raw.nicholas_lc_all_emeralds_all_sapphires) ? R.raw.nicholas_lc_you_sir_or_madam_are_a_legend : R.raw.nicholas_lc_all_emeralds_all_sapphires;
		lastNicholasEmeraldsAndAllSapphiresSpeech = speech;
		preferredNicholasSample = speech;
	}

	/**
	 * Plays the queued clip when narration is enabled, replacing any clip still playing. The queue
	 * is cleared even if MediaPlayer.create fails, so a failed clip is not retried. Music is
	 * lowered before start and restored by the completion listener.
	 */
	static void startNicholas(Activity c) {
		if (UserPrefs.narrativeEnabled && preferredNicholasSample!=0) {
			if (nicholasParsons != null)
				stopNicholas();
			nicholasParsons = MediaPlayer.create(c, preferredNicholasSample);
			clearNicholasThroat();
			if (nicholasParsons != null) {
				// make music quieter
				makeBackgroundMusicQuieterForNicholas();
				nicholasParsons.start();
				nicholasParsons.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {		
					public void onCompletion(MediaPlayer mp) {
						Log.d("Sound","Nicholas finished - onCompletion() called");
						backgroundMusicFullVolume();
					}
				});
			}			
		}
	}
	/**
	 * Stops and releases the narration player; nulling it lets startNicholas and later calls see
	 * no active clip.
	 */
	static void stopNicholas() {
		if (nicholasParsons != null) {
			if (nicholasParsons.isPlaying())
				nicholasParsons.stop();
			nicholasParsons.release();
		}
		nicholasParsons = null;
	}
	static void clearNicholasThroat() {
		preferredNicholasSample = 0;
	}
	
	static void backgroundMusicFullVolume() {
		if (player != null && player.isPlaying()) {
			player.setVolume(1f, 1f);
		}
	}
	static void makeBackgroundMusicQuieterForNicholas() {
		if (player != null && player.isPlaying()) {
			player.setVolume(Sound.REDUCED_VOLUME, Sound.REDUCED_VOLUME);
		}
	}

	/**
	 * Creates a player only when none exists, choosing the track from levelSequence % 3; for
	 * example, 4 gives 1, the trance theme. A negative sequence such as -1 gives -1 and falls to
	 * the default drums track. An existing player is resumed rather than replaced, so the track
	 * changes only after backgroundMusicStop.
	 */
	static void backgroundMusicStart(Activity c,int levelSequence) {
		if (UserPrefs.musicEnabled) {
			if (player == null) {
				int trackId;
				switch (levelSequence % 3) {
				case 0:default:trackId = R.raw.theme_p_drums;break;
				case 1:trackId = R.raw.theme_trance;break;
				case 2:trackId = R.raw.theme_spooky;break;
				}
				player = MediaPlayer.create(c, trackId);
			}
			if (player != null) {
				player.start();
				player.setLooping(true);
			}
		}
	}

	/**
	 * Pauses without releasing, so backgroundMusicStart resumes the same track.
	 */
	static void backgroundMusicPause() {
		if (player != null && player.isPlaying())
			player.pause();
	}

	/**
	 * Releases the player and clears it, so the next backgroundMusicStart picks a track afresh.
	 */
	static void backgroundMusicStop() {
		if (player != null) {
			if (player.isPlaying())
				player.stop();
			player.release();
		}
		player = null;
	}

}
