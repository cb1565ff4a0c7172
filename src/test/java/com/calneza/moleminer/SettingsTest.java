/*
 * Robolectric tests of the settings screen. Each test opens the screen through the main screen's
 * options menu. The tests check the summaries and input rules of the preferences and the initials
 * prompt. They also check that edits reach the static fields of UserPrefs, which only happens when
 * the screen pauses. Static state such as Server.resendAllUserScores is read straight after the
 * lifecycle calls that change it.
 */
package com.calneza.moleminer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsTest extends AppTestCase
{
	/**
	 * The menu call returns false, yet it is what launches the settings activity that startNext
	 * then brings up, so the assertion must come before startNext.
	 */
	ActivityController<UserPrefs> openSettings()
	{
		MainActivity main = startMain();
		assertFalse(main.onPrepareOptionsMenu(null));
		return startNext(main, UserPrefs.class);
	}

	@Test
	public void everyPreferenceShowsItsValueAndInitialsAreCapped()
	{
		ActivityController<UserPrefs> settings = openSettings();
		UserPrefs prefs = settings.get();
		// These summaries show the stored defaults, each wrapped as "Current setting: " plus the
		// entry text; initials with no value show a fixed text instead.
		assertEquals("Current setting: Gestures", prefs.findPreference(UserPrefs.PREFKEY_TOUCH_METHOD).getSummary().toString());
		assertEquals("Current setting: 150 miles", prefs.findPreference(UserPrefs.PREFKEY_LOCAL_DISTANCE).getSummary().toString());
		assertEquals("Current setting: Medium", prefs.findPreference(UserPrefs.PREFKEY_TRACKBALL_SENSITIVITY).getSummary().toString());
		assertEquals("Initials not set", prefs.findPreference(UserPrefs.PREFKEY_USER_INITIALS).getSummary().toString());
		((ListPreference)prefs.findPreference(UserPrefs.PREFKEY_TOUCH_METHOD)).setValue("3");
		assertEquals("Current setting: Finger pads", prefs.findPreference(UserPrefs.PREFKEY_TOUCH_METHOD).getSummary().toString());

		EditTextPreference initials = (EditTextPreference)prefs.findPreference(UserPrefs.PREFKEY_USER_INITIALS);
		initials.getEditText().setText("xyz");
		// Typing "xyz" gives "XY": the field upper-cases input and keeps at most two characters.
		assertEquals("XY", initials.getEditText().getText().toString());
	}

	@Test
	public void initialsPromptShowsOnceAndSettingThemSyncs()
	{
		ActivityController<UserPrefs> settings = openSettings();
		// With no initials saved, opening settings pops a dialog whose message is the
		// up_enterinitials string.
		assertEquals(settings.get().getString(R.string.up_enterinitials), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Clearing the recorded dialog lets the check after resume prove that no second prompt
		// appears once initials exist.
		ShadowAlertDialog.reset();
		((EditTextPreference)settings.get().findPreference(UserPrefs.PREFKEY_USER_INITIALS)).setText("MM");
		// Pausing is what copies the saved initials into UserPrefs.userInitials and flags every
		// score for resending.
		settings.pause();
		assertEquals("MM", UserPrefs.userInitials);
		assertTrue(Server.resendAllUserScores);
		settings.resume();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void switchesTakeEffectWhenLeaving()
	{
		ActivityController<UserPrefs> settings = openSettings();
		// Writing to the shared preferences directly skips the screen's widgets, so the static
		// fields stay unchanged until pause, as the next check shows.
		UserPrefs.getPrefs().edit().putBoolean(UserPrefs.PREFKEY_SOUNDFX_ENABLED, false).putBoolean(UserPrefs.PREFKEY_MUSIC_ENABLED, false)
			.putBoolean(UserPrefs.PREFKEY_NARRATIVE_ENABLED, false).putBoolean(UserPrefs.PREFKEY_VIBRATE_ALLOWED, false).putString(UserPrefs.PREFKEY_LOCAL_DISTANCE, "25").commit();
		assertTrue(UserPrefs.soundEnabled);
		settings.pause();
		assertFalse(UserPrefs.soundEnabled);
		assertFalse(UserPrefs.musicEnabled);
		assertFalse(UserPrefs.narrativeEnabled);
		assertFalse(UserPrefs.vibrateAllowed);
		// The distance is stored as the string "25" and read back as the int 25.
		assertEquals(25, UserPrefs.localDistanceMiles);
	}

	@Test
	public void menuKeyInTheGameOpensSettings()
	{
		MainActivity main = startMain();
		main.play();
		GameActivity game = startNext(main, GameActivity.class).get();
		// The game's menu call also returns false and leaves the settings activity as the next one
		// to start.
		assertFalse(game.onPrepareOptionsMenu(null));
		Intent next = shadowOf(game).getNextStartedActivity();
		assertEquals(UserPrefs.class.getName(), next.getComponent().getClassName());
	}
}
