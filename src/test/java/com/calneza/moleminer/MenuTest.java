/*
 * Robolectric tests for the main menu in MainActivity: starting a game and counting plays, the
 * details-first flow behind the play button, and upgrade offers for paid packs and used-up free
 * plays. They also cover how installed, missing and out-of-date upgrade packages are detected,
 * licence results, the instructions and credits dialogs, and the key and touch sequences that
 * enable cheat mode or force a crash. Tests set the static state of UserPrefs, LevelPackManager
 * and MoleMinerApp before or after startMain. They read results back through Robolectric shadows:
 * started intents, the latest dialog or alert, and toasts.
 */
package com.calneza.moleminer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MenuTest extends AppTestCase
{
	/**
	 * Message of the most recent AlertDialog shown in the test, read through its shadow.
	 */
	static String alertMessage()
	{
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static String dialogText(Dialog d, int id)
	{
		return ((TextView)d.findViewById(id)).getText().toString();
	}

	@Test
	public void playStartsTheGameAndCountsThePlay()
	{
		MainActivity main = startMain();
		// The counter is checked both in memory and in preferences under PREFKEY_PLAY_COUNT, so
		// play must write it back as well as increment it.
		int plays = UserPrefs.playCount;
		main.play();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(plays + 1, UserPrefs.playCount);
		assertEquals(plays + 1, UserPrefs.getPrefs().getInt(UserPrefs.PREFKEY_PLAY_COUNT, 0));
	}

	@Test
	public void playWithoutShowingDetailsOnceTheBoxIsUnticked()
	{
		MainActivity main = startMain();
		// The first click opens the details dialog instead of a game; once showNextTime is
		// unticked and Play is pressed, later clicks go straight to the game and never create
		// levelsDlg.
		main.findViewById(R.id.play_button).performClick();
		assertNull(shadowOf(main).getNextStartedActivity());
		main.levelsDlg.dlgLevelPackSelect.findViewById(R.id.showNextTime).performClick();
		main.levelsDlg.dlgLevelPackSelect.findViewById(R.id.play).performClick();
		assertNotNull(shadowOf(main).getNextStartedActivity());
		main.findViewById(R.id.play_button).performClick();
		assertNull(main.levelsDlg);
		assertNotNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void paidPackBeyondItsFirstLevelOffersTheUpgrade()
	{
		MainActivity main = startMain();
		// Level 401 opens a paid pack and plays freely; 402 is past it, so play shows the upgrade
		// offer and starts nothing.
		LevelPackManager.currentLevel = LevelPackManager.all_levels.get(401);
		main.play();
		assertNotNull(shadowOf(main).getNextStartedActivity());
		LevelPackManager.currentLevel = LevelPackManager.all_levels.get(402);
		main.play();
		assertNull(shadowOf(main).getNextStartedActivity());
		Dialog offer = ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.upg_michaelpack1), dialogText(offer, R.id.upgradetext1));
		// The upgrade button starts a market search for the MSR1 application name and finishes
		// MainActivity.
		offer.findViewById(R.id.upg_upgrade_button).performClick();
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals("market://search?q=pname:" + MainActivity.MM_UPGRADE_MSR1_APPLICATION_NAME, store.getDataString());
		assertTrue(main.isFinishing());
	}

	@Test
	public void freePlaysUsedUpOffersTheUpgradeAndCancelOnlyClosesIt()
	{
		MainActivity main = startMain();
		// Reaching playCountFreeCutoff brings up the offer, whose text includes the play count;
		// cancel only dismisses it, with no intent and no finishing.
		UserPrefs.playCount = UserPrefs.playCountFreeCutoff;
		main.play();
		Dialog offer = ShadowDialog.getLatestDialog();
		assertTrue(dialogText(offer, R.id.upgradetext1).contains(String.valueOf(UserPrefs.playCount)));
		offer.findViewById(R.id.upg_cancel_button).performClick();
		assertFalse(offer.isShowing());
		assertNull(shadowOf(main).getNextStartedActivity());
		assertFalse(main.isFinishing());
	}

	@Test
	public void upgradeButtonShowsOnlyWithoutAnUpgrade()
	{
		MainActivity main = startMain();
		View button = main.findViewById(R.id.upgrade_button);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.UpgradeDetails));

		// After the base upgrade resolves, a new MainActivity hides the button and records that
		// the upgrade was ever installed.
		installUpgrade("com.calneza.moleminer.upgrade", true);
		MainActivity upgraded = startMain();
		assertEquals(View.GONE, upgraded.findViewById(R.id.upgrade_button).getVisibility());
		assertTrue(UserPrefs.getPrefs().getBoolean(UserPrefs.PREFKEY_UPGRADE_BASE_EVER_INSTALLED, false));
	}

	@Test
	public void upgradeWithoutItsLicensingActivityIsOutOfDate()
	{
		// Without its licensing activity the package counts as out of date, which sets the flag
		// and raises an alert asking for an update.
		installUpgrade("com.calneza.moleminer.upgradetk1", false);
		startMain();
		assertTrue(MoleMinerApp.upgradeTK1OutOfDate);
		assertTrue(alertMessage().contains("require a free update"));
	}

	@Test
	public void removedUpgradeIsReported()
	{
		// The preference claims that MSR1 was installed once, but no package resolves, so startup
		// reports it missing; refresh reloads the in-memory fields from the preferences.
		UserPrefs.putBoolean(UserPrefs.PREFKEY_UPGRADE_MSR1_EVER_INSTALLED, true);
		UserPrefs.refresh();
		startMain();
		assertTrue(alertMessage().contains("Previously-installed upgrades not found"));
	}

	@Test
	public void licenceResultIsKeptAcrossARestartAndBlocksPlay()
	{
		UserPrefs.putBoolean(UserPrefs.PREFKEY_UPGRADE_MSR2_EVER_INSTALLED, true);
		Intent result = new Intent("com.calneza.moleminer.MARKET_LICENSING_RESULT");
		result.putExtra("com.calneza.moleminer.MARKET_LICENCE_VALIDITY", false);
		result.putExtra("com.calneza.moleminer.MARKET_LICENCE_UPGRADE_TYPE", MainActivity.MM_UPGRADE_MSR2_APPLICATION_NAME);
		// A licence result with validity false for MSR2; after the looper runs, the receiver has
		// stored it, so refresh overturns the true forced on the next line.
		RuntimeEnvironment.getApplication().sendBroadcast(result);
		idle(0);
		UserPrefs.upgradeMSR2Licensed = true;
		UserPrefs.refresh();
		assertFalse(UserPrefs.upgradeMSR2Licensed);
		MainActivity main = startMain();
		// The stored unlicensed result blocks play and explains why in an alert.
		main.play();
		assertNull(shadowOf(main).getNextStartedActivity());
		assertTrue(alertMessage().contains("unlicensed"));
	}

	/**
	 * Makes the package manager resolve an explicit ACTION_MAIN intent for each listed activity of
	 * packageName, so queries for those intents find the package; withLicensing adds
	 * .MarketLicensingActivity.
	 */
	static void installUpgrade(String packageName, boolean withLicensing)
	{
		String[] activities = withLicensing ? new String[] { ".MainActivity", ".MarketLicensingActivity" } : new String[] { ".MainActivity" };
		for (String activity : activities)
		{
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = packageName;
			info.activityInfo.name = packageName + activity;
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
					new Intent(Intent.ACTION_MAIN).setClassName(packageName, packageName + activity), info);
		}
	}

	@Test
	public void instructionsAndCreditsOpen()
	{
		MainActivity main = startMain();
		main.findViewById(R.id.instructions_button).performClick();
		Dialog instructions = ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.instructions), shadowOf(instructions).getTitle().toString());
		main.findViewById(R.id.credits_button).performClick();
		Dialog credits = ShadowDialog.getLatestDialog();
		// The credits dialog's title is the app name followed by a version number.
		assertEquals(main.getString(R.string.app_name) + " 3.21", shadowOf(credits).getTitle().toString());
	}

	@Test
	public void cheatKeysUnlockEveryPackLevel()
	{
		MainActivity main = startMain();
		// Typing L, F and T in that order turns on cheat mode, shows a toast and sets each pack's
		// highestLevelNumber to its last index, size minus one, without marking the base upgrade
		// as installed.
		key(main, KeyEvent.KEYCODE_L);
		key(main, KeyEvent.KEYCODE_F);
		key(main, KeyEvent.KEYCODE_T);
		assertTrue(MoleMinerApp.cheatModeEnabled);
		assertEquals("Cheat mode!", ShadowToast.getTextOfLatestToast());
		for (LevelPack pack : LevelPackManager.packs.values())
			assertEquals(pack.levels.size() - 1, pack.highestLevelNumber);
		assertFalse(MoleMinerApp.upgradeBaseInstalled);
	}

	@Test
	public void touchPatternUnlocksEveryPackLevel()
	{
		MainActivity main = startMain();
		// The display is split into a 3x3 grid and each touch lands at the centre of cell
		// (touchMiniCheatX[i], touchMiniCheatY[i]); for example, cell (1,2) on a 480x800 display
		// gives w=160 and h=266, so the touch is at x=240, y=665.
		int w = main.getWindowManager().getDefaultDisplay().getWidth() / 3;
		int h = main.getWindowManager().getDefaultDisplay().getHeight() / 3;
		for (int i = 0; i < MainActivity.touchMiniCheatX.length; i++)
		{
			MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN,
					MainActivity.touchMiniCheatX[i] * w + w / 2, MainActivity.touchMiniCheatY[i] * h + h / 2, 0);
			main.dispatchTouchEvent(e);
		}
		assertTrue(MoleMinerApp.cheatModeEnabled);
		// Pack 1 holds three levels, so unlocking it fully gives highestLevelNumber 2.
		assertEquals(2, LevelPackManager.packs.get(1).highestLevelNumber);
	}

	@Test
	public void crashKeysReachTheOopsDialog() throws Exception
	{
		MainActivity main = startMain();
		// The C, R, A, S, H sequence ends in a NullPointerException thrown out of key handling;
		// the test catches it and passes it to the installed handler itself.
		int[] keys = { KeyEvent.KEYCODE_C, KeyEvent.KEYCODE_R, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_H };
		Throwable crash = null;
		try
		{
			for (int k : keys)
				key(main, k);
		}
		catch (NullPointerException e)
		{
			crash = e;
		}
		assertNotNull(crash);
		Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
		assertTrue(handler == MoleMinerApp.exceptionHandler);
		handler.uncaughtException(Thread.currentThread(), crash);
		// Waits up to 250 rounds of 20 ms, about 5 seconds, for the crash alert to appear.
		for (int i = 0; i < 250 && ShadowAlertDialog.getLatestAlertDialog() == null; i++)
			Thread.sleep(20);
		AlertDialog oops = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Oops!....", shadowOf(oops).getTitle().toString());
		assertTrue(alertMessage().startsWith(main.getString(R.string.mma_crashed)));
	}
}
