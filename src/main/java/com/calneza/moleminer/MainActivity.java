/*
 * Runs the game's main menu screen: it works out which paid upgrades are present, shows the menu
 * buttons and level indicator, and decides whether Play starts the game or shows a purchase
 * prompt. onCreate calls checkInstalledUpgrades first so the static MoleMinerApp upgrade flags are
 * filled in before the out-of-date and removed-upgrade alerts read them. play() is the single gate
 * into GameActivity: licensing, per-pack ownership and the free-play cutoff are checked there in
 * that order. Alerts about upgrade problems all report cancellation to onCancel, which opens a
 * market page and finishes the activity. Touch and key sequences drive cheat mode and a forced
 * crash through small index counters kept between events.
 */
package com.calneza.moleminer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Acts as the click listener for the menu buttons and as the cancel listener for every
 * upgrade-problem alert, so onClick and onCancel here serve several views and dialogs.
 */
public class MainActivity extends Activity implements OnClickListener, OnCancelListener {

	private static final String TAG = "MoleMiner.MainActivity";

	/**
	 * Working copy of the latest intent's flags; dbgFlag clears each named bit, so whatever
	 * remains after onNewIntent is the bits it has no name for.
	 */
	int intFlags;
	/**
	 * Names of the flags dbgFlag found set, joined with " | ", built up for the onNewIntent log
	 * line.
	 */
	String strFlags;

	/**
	 * Static so it outlives this activity: play() sets it before starting GameActivity, and the
	 * next onResume reads and clears it to pick fresh speech.
	 */
	static boolean levelPlayedSinceNicholasLastSpoke;

	/**
	 * Set only in onResume when the stored bricked version matches; being static, it stays true
	 * for the rest of the process.
	 */
	static boolean bricked = false;

	// touch sequences over a 3x3 screen grid that enable cheat mode
	static final int touchMiniCheatX[] = new int[] { 0, 1, 2, 0, 2, 1, 2, 0, 1 };
	/**
	 * Row of each step in the mini sequence, paired by index with touchMiniCheatX; a step needs
	 * both the column and the row to match.
	 */
	static final int touchMiniCheatY[] = new int[] { 0, 0, 0, 1, 1, 1, 2, 2, 2 };
	/**
	 * Full sequence columns; its first six steps are the same cells as the mini sequence, so both
	 * counters advance together until step seven.
	 */
	static final int touchFullCheatX[] = new int[] { 0, 1, 2, 0, 2, 1, 1, 0, 2 };
	/**
	 * Rows of the full sequence, paired by index with touchFullCheatX.
	 */
	static final int touchFullCheatY[] = new int[] { 0, 0, 0, 1, 1, 1, 2, 2, 2 };
	// keyboard commands
	private static int cheatKeys[] = new int[] { KeyEvent.KEYCODE_L, 
		KeyEvent.KEYCODE_F, KeyEvent.KEYCODE_T }; // L, F, T
	/**
	 * Key sequence that calls crash() once every key arrives in order with no other key between.
	 */
	private static int crashKeys[] = new int[] { KeyEvent.KEYCODE_C, 
		KeyEvent.KEYCODE_R, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_H }; // C, R, A, S, H

	/**
	 * Package names of the separate upgrade apps; the pack names are also used to build market
	 * search links in onShowUpgradeClicked.
	 */
	public static final String MM_UPGRADE_APPLICATION_NAME = "com.calneza.moleminer.upgrade";
	public static final String MM_UPGRADE_MSR1_APPLICATION_NAME = "com.calneza.moleminer.upgrademsr1";
	public static final String MM_UPGRADE_MSR2_APPLICATION_NAME = "com.calneza.moleminer.upgrademsr2";
	public static final String MM_UPGRADE_TK1_APPLICATION_NAME = "com.calneza.moleminer.upgradetk1";
	/**
	 * Main activity of each upgrade app; finding it through PackageManager is what counts as that
	 * upgrade being installed.
	 */
	private static final String MM_UPGRADE_CLASS_NAME = MM_UPGRADE_APPLICATION_NAME + ".MainActivity";
	private static final String MM_UPGRADE_MSR1_CLASS_NAME = MM_UPGRADE_MSR1_APPLICATION_NAME + ".MainActivity";
	private static final String MM_UPGRADE_MSR2_CLASS_NAME = MM_UPGRADE_MSR2_APPLICATION_NAME + ".MainActivity";
	private static final String MM_UPGRADE_TK1_CLASS_NAME = MM_UPGRADE_TK1_APPLICATION_NAME + ".MainActivity";

	/**
	 * Licensing activity of each upgrade app; an installed upgrade without this activity is marked
	 * out of date.
	 */
	private static final String MM_UPGRADE_LICENSING_CLASS_NAME = MM_UPGRADE_APPLICATION_NAME + ".MarketLicensingActivity";
	private static final String MM_UPGRADE_MSR1_LICENSING_CLASS_NAME = MM_UPGRADE_MSR1_APPLICATION_NAME + ".MarketLicensingActivity";
	private static final String MM_UPGRADE_MSR2_LICENSING_CLASS_NAME = MM_UPGRADE_MSR2_APPLICATION_NAME + ".MarketLicensingActivity";
	private static final String MM_UPGRADE_TK1_LICENSING_CLASS_NAME = MM_UPGRADE_TK1_APPLICATION_NAME + ".MarketLicensingActivity";

	/**
	 * Bit masks tested against UserPrefs.upgradeNotifiedByServerValues; the base bit is declared
	 * but the base check reads only the server flag itself.
	 */
	private static final long MM_UPGRADE_BIT_BASE = 1;
	private static final long MM_UPGRADE_BIT_MSR1 = 4;
	private static final long MM_UPGRADE_BIT_MSR2 = 64;
	private static final long MM_UPGRADE_BIT_TK1 = 16;

	/**
	 * Action broadcast at startup asking installed upgrades to check their licensing.
	 */
	private static final String CHECK_MARKET_LICENSING = "com.calneza.moleminer.CHECK_MARKET_LICENSING";

	/**
	 * Upgrade type codes passed to upgradeNag and onShowUpgradeClicked; they are compared by value
	 * only, so their order carries no meaning.
	 */
	private static final int UPGRADE_STANDARD = 0;
	private static final int UPGRADE_MICHAEL_PACK_1 = 1;
	private static final int UPGRADE_MICHAEL_PACK_2 = 3;
	private static final int UPGRADE_TOM_PACK_1 = 2;

	/**
	 * Focus listener given to every menu button by initButton; its callback does nothing.
	 */
	private OnFocusChangeListener btnListener = new OnFocusChangeListener()
	{
		public void onFocusChange(View v, boolean hasFocus)
		{
		}
	};

	/**
	 * Gives a layout button the menu look (no background, 24sp pale yellow text, 4px vertical
	 * padding) and routes its clicks to onClick.
	 */
	private void initButton(int id)
	{
		Button btn = (Button)findViewById(id);
		btn.setOnClickListener(this);
		btn.setBackgroundDrawable(null);
		btn.setOnFocusChangeListener(btnListener);
		btn.setTextSize(TypedValue.COMPLEX_UNIT_SP,24);
		btn.setTextColor(Color.argb(255, 255,255,128));
		btn.setOnClickListener(this);
		btn.setPadding(0, 4, 0, 4);
	}

	/**
	 * The menu key opens the UserPrefs activity; returning false means no options menu is
	 * displayed.
	 */
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		startActivity(new Intent(this, UserPrefs.class));
		return false;
	}

	/**
	 * If the bit is set, appends its name to strFlags and clears it with XOR. XOR is safe only
	 * because the bit was just tested as set. Example: flags 0x10000004 yields
	 * "FLAG_ACTIVITY_NEW_TASK | FLAG_FROM_BACKGROUND" and leaves intFlags at 0.
	 */
	void dbgFlag(int flag, String strFlag)
	{
		if ((intFlags & flag) != 0)
		{
			if (strFlags.length() > 0)
				strFlags += " | ";
			strFlags += strFlag;
			intFlags ^= flag;
		}
	}

	/**
	 * Logs each intent that reaches this already-running activity, naming its launch flags; it
	 * changes no other state.
	 */
	protected void onNewIntent(Intent intent)
	{
		this.strFlags = "";
		this.intFlags = intent.getFlags();
		dbgFlag(0x00400000, "FLAG_ACTIVITY_BROUGHT_TO_FRONT");
		dbgFlag(0x04000000, "FLAG_ACTIVITY_CLEAR_TOP");
		dbgFlag(0x00080000, "FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET");
		dbgFlag(0x00800000, "FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS");
		dbgFlag(0x02000000, "FLAG_ACTIVITY_FORWARD_RESULT");
		dbgFlag(0x00100000, "FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY");
		dbgFlag(0x08000000, "FLAG_ACTIVITY_MULTIPLE_TASK");
		dbgFlag(0x10000000, "FLAG_ACTIVITY_NEW_TASK");
		dbgFlag(0x40000000, "FLAG_ACTIVITY_NO_HISTORY");
		dbgFlag(0x00040000, "FLAG_ACTIVITY_NO_USER_ACTION");
		dbgFlag(0x01000000, "FLAG_ACTIVITY_PREVIOUS_IS_TOP");
		dbgFlag(0x00020000, "FLAG_ACTIVITY_REORDER_TO_FRONT");
		dbgFlag(0x00200000, "FLAG_ACTIVITY_RESET_TASK_IF_NEEDED");
		dbgFlag(0x20000000, "FLAG_ACTIVITY_SINGLE_TOP");
		dbgFlag(0x00000004, "FLAG_FROM_BACKGROUND");
		// Any leftover intFlags value printed after the names is a set bit that none of the
		// dbgFlag calls above cover.
		super.onNewIntent(intent);
		Log.d(TAG, "onNewIntent  a="+intent.getAction()+" flags="+strFlags+" (+"+intFlags+")");
	}

	/**
	 * The open level selection dialog, or null; onClick and play() test it so that only one dialog
	 * exists at a time.
	 */
	LevelsDialog levelsDlg;
	/**
	 * Set from the saved bundle and cleared once onResume has rebuilt the dialog.
	 */
	boolean levelsDlgRestoreFlag;
	/**
	 * levelid of the level the dialog was opened on, or 0 when it was opened with no preselection;
	 * saved with the instance state.
	 */
	int levelsDlgRestoreId;
	/**
	 * Scrolling marquee whose text is rebuilt on each resume and whose scrolling is paused in
	 * onPause.
	 */
	ScrollTextView rssFeed;

	/**
	 * Builds the menu. Upgrade detection runs before any layout work because the alerts below and
	 * the upgrade button's visibility depend on the flags it sets.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "onCreate checkInstalledUpgrades");

		// Broadcasts the licensing check and refreshes the MoleMinerApp installed and out-of-date
		// flags and the persisted ever-installed flags.
		checkInstalledUpgrades();

		// Cancelling this alert (for example with Back) calls onCancel, which opens the market
		// page and finishes the activity.
		if (MoleMinerApp.upgradeBaseOutOfDate || MoleMinerApp.upgradeMSR1OutOfDate || MoleMinerApp.upgradeMSR2OutOfDate || MoleMinerApp.upgradeTK1OutOfDate)
		{
			new AlertDialog.Builder(this)
			.setMessage("Your upgrade(s) require a free update. Please go to Android Market, select Downloads, and update all Mole Miner upgrades. Thank you for your continued support.")
			.setOnCancelListener(this)
			.show();
			Log.e(TAG, "Upgrades out of date and require updating");
		}

		// An upgrade recorded as once installed but not found now triggers this alert; its cancel
		// also ends in onCancel.
		if ((UserPrefs.upgradeBaseEverInstalled && !MoleMinerApp.upgradeBaseInstalled) 
				|| (UserPrefs.upgradeMSR1EverInstalled && !MoleMinerApp.upgradeMSR1Installed)
				|| (UserPrefs.upgradeMSR2EverInstalled && !MoleMinerApp.upgradeMSR2Installed)
				|| (UserPrefs.upgradeTK1EverInstalled && !MoleMinerApp.upgradeTK1Installed)
		)
		{
			new AlertDialog.Builder(this)
			.setMessage("Previously-installed upgrades not found. Please reinstall from Android Market.")
			.setOnCancelListener(this)
			.show();
			Log.e(TAG, "Upgrade removal attempted");
		}

		// Records the first version run on this device once; later launches only log the stored
		// values.
		if (UserPrefs.earliestInstalledVersion == "")
		{
			UserPrefs.earliestInstalledVersion = "3.21";
			UserPrefs.putString("EarliestInstalledVersion", UserPrefs.earliestInstalledVersion);
			Log.d(TAG, "earliestInstalledVersion not found - set to current version "+UserPrefs.earliestInstalledVersion);
		}
		else
		{
			Log.d(TAG, "earliestInstalledVersion = "+UserPrefs.earliestInstalledVersion);
			Log.d(TAG, "currentInstalledVersion = "+UserPrefs.currentInstalledVersion);
		}
		// free plays allowed before the upgrade nag screen appears
		if (UserPrefs.playCountFreeCutoff == 0)
		{
			// Zero means no cutoff has been stored yet, so the player gets 100 more plays from
			// now; with playCount 37 the cutoff becomes 137. The value is persisted, so it is set
			// only once.
			UserPrefs.playCountFreeCutoff = UserPrefs.playCount + 100;
			UserPrefs.putInt("PlayCountFreeCutoff", UserPrefs.playCountFreeCutoff);
		}

		Log.d(TAG, "onCreate");

		// Must come before setContentView, since window features cannot be requested after content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.main);

		initButton(R.id.play_button);
		initButton(R.id.level_button);
		initButton(R.id.instructions_button);
		initButton(R.id.credits_button);

		// The upgrade button is hidden once the base upgrade is present, including when a pack
		// upgrade alone set upgradeBaseInstalled.
		Button btnUpgrade = (Button)this.findViewById(R.id.upgrade_button);
		
		if (MoleMinerApp.upgradeBaseInstalled)
		{
			btnUpgrade.setVisibility(View.GONE);
		}
		else
		{
			initButton(R.id.upgrade_button);
			// Replaces the click listener initButton set, so this button opens the standard
			// purchase prompt rather than going through onClick.
			btnUpgrade.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					upgradeNag(v.getContext(), UPGRADE_STANDARD);
				}
			});
		}

		// Must be assigned here because onPause and onResume use rssFeed without a null check.
		rssFeed = (ScrollTextView)findViewById(R.id.rss_summary);  		
	}

	/**
	 * Shows the purchase prompt for one upgrade type. The Upgrade button opens that upgrade's
	 * market page and finishes this activity; Cancel only closes the prompt. An unknown type
	 * leaves the texts and the Upgrade button unset.
	 */
	private void upgradeNag(Context c, int upgradeType) {
		Dialog modalDialog = new Dialog(c);
		modalDialog.setContentView(R.layout.upgrade);
		modalDialog.setTitle(MoleMinerApp.theResources.getText(R.string.donatetomoley));

		TextView upgradeText1 = (TextView)modalDialog.findViewById(R.id.upgradetext1);
		TextView upgradeText2 = (TextView)modalDialog.findViewById(R.id.upgradetext2);
		TextView upgradeText3 = (TextView)modalDialog.findViewById(R.id.upgradetext3);
		Button btnUpgrade = (Button)modalDialog.findViewById(R.id.upg_upgrade_button);

		if (upgradeType == UPGRADE_STANDARD)
		{
			// The format string receives the allowance of 100 free plays and the current play
			// count, both as strings.
			upgradeText1.setText(String.format((String)MoleMinerApp.theResources.getText(R.string.upg_youhaveplayed), String.valueOf(100), String.valueOf(UserPrefs.playCount)));
			upgradeText2.setText((String)MoleMinerApp.theResources.getText(R.string.pleasebuyupgrade2));
			upgradeText3.setText((String)MoleMinerApp.theResources.getText(R.string.pleasebuyupgrade));
			btnUpgrade.setOnClickListener(new OnClickListener()
			{
				public void onClick(View arg0)
				{
					onShowUpgradeClicked(UPGRADE_STANDARD);
				}
			});
		}
		else if (upgradeType == UPGRADE_MICHAEL_PACK_1)
		{
			upgradeText1.setText((String)MoleMinerApp.theResources.getText(R.string.upg_michaelpack1));
			upgradeText3.setText((String)MoleMinerApp.theResources.getText(R.string.upg_pleasebuy_michaelpack1));
			// The extra line saying the pack includes the base upgrade is shown only when the base
			// upgrade is missing; otherwise it is removed from the layout.
			if (!MoleMinerApp.upgradeBaseInstalled)
			{
				upgradeText2.setText((String)MoleMinerApp.theResources.getText(R.string.upg_includesbaseupgrade));
			}
			else
			{
				upgradeText2.setVisibility(View.GONE);
			}
			btnUpgrade.setOnClickListener(new OnClickListener()
			{
				public void onClick(View arg0)
				{
					onShowUpgradeClicked(UPGRADE_MICHAEL_PACK_1);
				}
			});
		}
		else if (upgradeType == UPGRADE_MICHAEL_PACK_2)
		{
			upgradeText1.setText((String)MoleMinerApp.theResources.getText(R.string.upg_michaelpack2));
			upgradeText3.setText((String)MoleMinerApp.theResources.getText(R.string.upg_pleasebuy_michaelpack2));
			if (!MoleMinerApp.upgradeBaseInstalled)
			{
				upgradeText2.setText((String)MoleMinerApp.theResources.getText(R.string.upg_includesbaseupgrade));
			}
			else
			{
				upgradeText2.setVisibility(View.GONE);
			}
			btnUpgrade.setOnClickListener(new OnClickListener()
			{
				public void onClick(View arg0)
				{
					onShowUpgradeClicked(UPGRADE_MICHAEL_PACK_2);
				}
			});
		}
		else if (upgradeType == UPGRADE_TOM_PACK_1)
		{
			upgradeText1.setText((String)MoleMinerApp.theResources.getText(R.string.upg_tompack1));
			upgradeText3.setText((String)MoleMinerApp.theResources.getText(R.string.upg_pleasebuy_tompack1));
			if (!MoleMinerApp.upgradeBaseInstalled)
			{
				upgradeText2.setText((String)MoleMinerApp.theResources.getText(R.string.upg_includesbaseupgrade));
			}
			else
			{
				upgradeText2.setVisibility(View.GONE);
			}
			btnUpgrade.setOnClickListener(new OnClickListener()
			{
				public void onClick(View arg0)
				{
					onShowUpgradeClicked(UPGRADE_TOM_PACK_1);
				}
			});
		}

		// Only one dismiss listener exists, and it is built with false, so cancelling never starts
		// the game.
		Button btnCancel = (Button)modalDialog.findViewById(R.id.upg_cancel_button);

		// cancel just dismisses the dialog without starting the game
		btnCancel.setOnClickListener(new NagDialogDismissListener(modalDialog, false));

		modalDialog.show();
	}

	/**
	 * Shows a dialog built from a layout resource. A titleId of 0 or less leaves it untitled, and
	 * showVersion appends Server.SERVER_PROTOCOL_VERSION to the title.
	 */
	void doModalDialog(int dlgId, int titleId, boolean showVersion)
	{
		Dialog modalDialog = new Dialog(this);
		modalDialog.setContentView(dlgId);
		if (titleId > 0)
			modalDialog.setTitle(getResources().getText(titleId) + (showVersion ? " " + Server.SERVER_PROTOCOL_VERSION : ""));
		modalDialog.show();
	}

	/**
	 * Restores only the level dialog state; onResume then recreates the dialog from it.
	 */
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.d(TAG, "onRestoreInstanceState() - savedInstanceState.size="+(savedInstanceState!=null?savedInstanceState.size():"null"));

		// Bundle.getBoolean and getInt return false and 0 when the keys are absent, which
		// onSaveInstanceState leaves out whenever no dialog was open.
		levelsDlgRestoreFlag = savedInstanceState.getBoolean("levelsDlgRestoreFlag");
		levelsDlgRestoreId = savedInstanceState.getInt("levelsDlgRestoreId");
	}

	/**
	 * The open level dialog is cancelled rather than kept across recreation; only its open state
	 * and level id are stored so onResume can rebuild it.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (levelsDlg != null)
		{
			levelsDlg.dlgLevelPackSelect.cancel();
			levelsDlg = null;
			outState.putBoolean("levelsDlgRestoreFlag", true);
			outState.putInt("levelsDlgRestoreId", this.levelsDlgRestoreId);
		}
		Log.d(TAG, "onSaveInstanceState() - outState.size="+(outState!=null?outState.size():"null"));
	}	

	/**
	 * Clears the current-activity reference and stops the marquee, music and speech while the menu
	 * is hidden.
	 */
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause()");
		// Other code reads MoleMinerApp.theCurrentActivity; while it is null, this screen is not
		// in the foreground.
		MoleMinerApp.theCurrentActivity = null;		
		this.rssFeed.pauseScroll();
		Sound.backgroundMusicPause();
		Sound.stopNicholas();
	}

	/**
	 * Runs on every return to the menu, including after a game. It rebuilds the saved level
	 * dialog, applies the bricked state, and restarts music, marquee and speech.
	 */
	protected void onResume()
	{
		super.onResume();
		Log.d(TAG, "onResume()");
		MoleMinerApp.theCurrentActivity = this;

		if (levelsDlgRestoreFlag)
		{
			Level l = null;
			// An id of 0 means the dialog was opened from the level button with no preselected
			// level, so null is passed just as onClick does.
			if (levelsDlgRestoreId != 0)
				l = LevelPackManager.all_levels.get(levelsDlgRestoreId);
			levelsDlg = new LevelsDialog(this, l);
			levelsDlgRestoreFlag = false;
		}

		// A stored bricked message blocks the menu only while its recorded version equals "3.21";
		// for any other version it is erased and persisted as empty.
		if (UserPrefs.brickedMessage != "")
		{
			if (UserPrefs.brickedVersion.compareTo("3.21") != 0)
			{
				Log.d(TAG, "Unbricking handset. Was bricked at SERVER_PROTOCOL_VERSION "+UserPrefs.brickedVersion+" - now at version 3.21");
				UserPrefs.brickedMessage = "";
				UserPrefs.brickedVersion = "";
				UserPrefs.putString("BrickedMessage", UserPrefs.brickedMessage);
				UserPrefs.putString("BrickedVersion", UserPrefs.brickedVersion);
				Log.d(TAG, "Handset unbricked");
			}
			else
			{
				// The alert's cancel goes to onCancel, which finishes the activity.
				bricked = true;
				new AlertDialog.Builder(this)
				.setMessage(UserPrefs.brickedMessage)
				.setOnCancelListener(this)
				.show();
				Log.e(TAG, "Handset bricked at current SERVER_PROTOCOL_VERSION "+UserPrefs.brickedVersion+" - message was: "+UserPrefs.brickedMessage);		
			}
		}

		// Makes the hardware volume keys change the music stream while this screen is showing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The current level is checked before its name and sequence are read for the indicator and
		// the music choice.
		LevelPackManager.ensureCurrentLevelValid();
		updateLevelIndicator();
		Sound.backgroundMusicStart(this, LevelPackManager.currentLevel.sequence);
		rssFeed.setText(UserPrefs.createMarqueeText(UserPrefs.getPrefs()));
		rssFeed.startScroll();
		// New speech is picked only after a game has been started since the last time speech was
		// set up.
		if (levelPlayedSinceNicholasLastSpoke)
		{
			Sound.setNicholasMiscellanySpeech();
			Sound.setNicholasIntroSpeech(false);
			levelPlayedSinceNicholasLastSpoke = false;
		}
		Sound.startNicholas(this);
		// Server.init runs only once per process; the static flag stops later resumes from
		// repeating it.
		if (!MoleMinerApp.serverInitialised)
		{
			Log.d(TAG, "Server.init");
			Server.init();
			MoleMinerApp.serverInitialised = true;
		}
	}

	/**
	 * Speech and music stop fully here, not just pause, and onResume starts them again.
	 */
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop()");
		Sound.stopNicholas();
		Sound.backgroundMusicStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy()");
	}

	/**
	 * Handles the result of a level selection activity. Only request code 42 with result code 1
	 * leads on to selecting and playing a level.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG," onActivityResult res=" + resultCode);

		if(requestCode == 42) {
			if (resultCode==1) {	// just select and nothing more
				// The "level" extra gives the levelid, which is resolved to the entry held in
				// LevelPackManager.all_levels before it is used.
				Level level = LevelPackManager.all_levels.get(((Level)data.getExtras().getSerializable("level")).levelid);
				onLevelSelected(level);
			}
		}
	}

	/**
	 * Makes the level current, stores that choice, syncs the owning pack's current number, then
	 * goes straight to play(), which may still show a prompt instead of the game.
	 */
	public void onLevelSelected(Level level)
	{
		LevelPackManager.currentLevel = level;
		UserPrefs.setCurrentLevel();				
		// Levels without a pack skip the pack update.
		if (LevelPackManager.currentLevel.pack != null)
			LevelPackManager.currentLevel.pack.currentLevelNumber = LevelPackManager.currentLevel.sequence;
		updateLevelIndicator();
		play();
	}

	/**
	 * Refreshes the indicator only when ensureCurrentLevelValid returns false.
	 */
	public void onLevelDeleted(Level level)
	{
		if (!LevelPackManager.ensureCurrentLevelValid())
			updateLevelIndicator();
	}

	/**
	 * Gate into the game, checked in order: licensing, then the three packs by the current level's
	 * ownerid (4, 7, 5), then the free-play cutoff. Only when every check passes does GameActivity
	 * start and the play count go up.
	 */
	public void play()
	{
		if (levelsDlg != null)
		{
			levelsDlg.dlgLevelPackSelect.cancel();
			levelsDlg = null;
		}

		// The unlicensed alert's cancel goes to onCancel, which may open a market page and always
		// finishes the activity.
		if (!MarketLicensingResponse.upgradesLicensed())
		{
			new AlertDialog.Builder(this)
			.setMessage("Android Market reports that your upgrade(s) are unlicensed. Please go to Android Market and reinstall your upgrades. If you believe this message to be in error, first reboot your phone and try again - if this does not fix it then please contact support@games.example with your order reference number(s) from purchase history as shown in Google Checkout at checkout.google.com")
			.setOnCancelListener(this)
			.show();
			Log.e(TAG, "Upgrades unlicensed");
		}
		else if (LevelPackManager.currentLevel.ownerid == 4 && LevelPackManager.currentLevel.sequence > 0 && !MoleMinerApp.upgradeMSR1Installed)
		{
			// the first level of the pack is playable without the upgrade
			upgradeNag(this, UPGRADE_MICHAEL_PACK_1);
		}
		else if (LevelPackManager.currentLevel.ownerid == 7 && LevelPackManager.currentLevel.sequence > 0 && !MoleMinerApp.upgradeMSR2Installed)
		{
			// the first level of the pack is playable without the upgrade
			upgradeNag(this, UPGRADE_MICHAEL_PACK_2);
		}
		else if (LevelPackManager.currentLevel.ownerid == 5 && LevelPackManager.currentLevel.sequence > 0 && !MoleMinerApp.upgradeTK1Installed)
		{
			// the first level of the pack is playable without the upgrade
			upgradeNag(this, UPGRADE_TOM_PACK_1);
		}
		else if (!MoleMinerApp.upgradeBaseInstalled && UserPrefs.playCount >= UserPrefs.playCountFreeCutoff)
		{
			upgradeNag(this, UPGRADE_STANDARD);
		}
		else
		{
			// Speech and music stop before the game starts, and the speech flag makes the next
			// onResume pick new speech.
			Intent intent = new Intent(this, GameActivity.class);
			Sound.stopNicholas();
			Sound.backgroundMusicStop();
			levelPlayedSinceNicholasLastSpoke = true;
			startActivity(intent);
			// The count rises only when a game really starts, so each prompt shown above costs no
			// free play.
			UserPrefs.incrementPlayCount();
		}
	}

	void doInstructions()
	{
		doModalDialog(R.layout.instructions,R.string.instructions,false);
	}

	void doCredits()
	{
		// showVersion=true means "show app version"
		doModalDialog(R.layout.credits,R.string.app_name,true);
	}

	/**
	 * Opens the market search for the chosen upgrade's package name; any type not matched falls
	 * back to the base upgrade. The menu then finishes, so it is rebuilt and rechecked when
	 * reopened.
	 */
	void onShowUpgradeClicked(int upgradeType)
	{
		Intent i = new Intent();
		i.setAction("android.intent.action.VIEW");
		if (upgradeType == UPGRADE_MICHAEL_PACK_1)
			i.setData(Uri.parse("market://search?q=pname:"+MainActivity.MM_UPGRADE_MSR1_APPLICATION_NAME));
		else if (upgradeType == UPGRADE_MICHAEL_PACK_2)
			i.setData(Uri.parse("market://search?q=pname:"+MainActivity.MM_UPGRADE_MSR2_APPLICATION_NAME));
		else if (upgradeType == UPGRADE_TOM_PACK_1)
			i.setData(Uri.parse("market://search?q=pname:"+MainActivity.MM_UPGRADE_TK1_APPLICATION_NAME));
		else
			i.setData(Uri.parse("market://search?q=pname:"+MainActivity.MM_UPGRADE_APPLICATION_NAME));
		startActivity(i);
		finish();
	}

	/**
	 * Shows the current level's name; the fallback text appears only when no current level is set.
	 */
	void updateLevelIndicator()
	{
		TextView v = (TextView)findViewById(R.id.level_indicator);
		v.setText(LevelPackManager.currentLevel != null ? LevelPackManager.currentLevel.name : "NULL. THIS IS AN ERROR.");
	}

	/**
	 * Routes clicks from the four buttons set up through initButton; the upgrade button has its
	 * own listener.
	 */
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.play_button:
			// A second dialog is never opened while one exists; levelsDlg is cleared only in
			// play() and onSaveInstanceState.
			if (levelsDlg == null)
			{
				// level selection dialog with default selection
				if (LevelPackManager.currentLevel.skipLevelDetailScreenOnPlay)
				{
					play();
				}
				else
				{
					// The level id is remembered so the same dialog can be rebuilt after the
					// activity is recreated.
					levelsDlg = new LevelsDialog(this, LevelPackManager.currentLevel);
					levelsDlgRestoreId = LevelPackManager.currentLevel.levelid;
				}
			}
			break;
		case R.id.level_button:
			if (levelsDlg == null)
			{
				levelsDlg = new LevelsDialog(this, null);
				// 0 tells onResume to rebuild this dialog without a preselected level.
				levelsDlgRestoreId = 0;
			}
			break;
		case R.id.instructions_button:
			doInstructions();
			break;
		case R.id.credits_button:
			doCredits();
			break;
		}
	}

	/**
	 * Click listener that only closes the dialog it was built with.
	 */
	protected class OKListener implements OnClickListener
	{
		private Dialog dialog;
		public OKListener(Dialog dialog)
		{
			this.dialog = dialog;
		}
		public void onClick(View v)
		{
			dialog.dismiss();
		}
	}

	/**
	 * Closes its dialog and, if built with true, then calls play().
	 */
	protected class NagDialogDismissListener implements OnClickListener
	{
		private Dialog dialog;
		private boolean startGameWhenDismissed;

		public NagDialogDismissListener(Dialog dialog, boolean startGameWhenDismissed)
		{
			this.dialog = dialog;
			this.startGameWhenDismissed = startGameWhenDismissed;
		}
		public void onClick(View v)
		{
			dialog.dismiss();
			if (startGameWhenDismissed)
				play();
		}
	}

	/**
	 * Enables cheat mode, with full also marking every upgrade installed, and opens every level of
	 * every pack. The upgrade flags are changed only in memory, and checkInstalledUpgrades
	 * recomputes them on the next onCreate.
	 */
	void enterCheatMode(boolean full)
	{
		MoleMinerApp.cheatModeEnabled = true;
		if (full)
		{
			MoleMinerApp.upgradeTK1Installed = true;
			MoleMinerApp.upgradeMSR2Installed = true;
			MoleMinerApp.upgradeMSR1Installed = true;
			MoleMinerApp.upgradeBaseInstalled = true;
		}
		// Sets each pack's highest level to its last index; a pack of 20 levels gets 19.
		for (LevelPack pack : LevelPackManager.packs.values())
		{
			pack.highestLevelNumber = pack.levels.size()-1;
		}
		updateLevelIndicator();
		Toast.makeText(MoleMinerApp.theAppContext, "Cheat mode!", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Watches finger-down positions on a 3x3 grid of the display and steps the two cheat
	 * sequences. Touches that match a step are kept from the views.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		boolean res=false;

		if (ev.getAction() == MotionEvent.ACTION_DOWN)
		{
			Display display = getWindowManager().getDefaultDisplay();
			int width = display.getWidth();
			int height = display.getHeight();

			// Each cell is a third of the screen: on a 480-wide display a raw x of 350 gives 350 /
			// 160 = 2, the right column.
			int x = (int)(ev.getRawX() / (width / 3));
			int y = (int)(ev.getRawY() / (height / 3));
			// A touch that misses resets the counter to 0 without being checked against the first
			// step, so a correct first cell straight after a miss has to be touched again.
			if (x == touchMiniCheatX[touchMiniCheatIndex] && y == touchMiniCheatY[touchMiniCheatIndex])
			{
				touchMiniCheatIndex++;
				if (touchMiniCheatIndex >= touchMiniCheatX.length)
				{
					touchMiniCheatIndex = 0;
					enterCheatMode(false);
				}
				res=true; // touch is not passed on to the views
			}
			else
			{
				touchMiniCheatIndex = 0;
			}

			// Checked independently of the mini sequence, so one touch can advance both; a touch
			// that matches both finishes the mini sequence at step nine only if it is the mini
			// grid's last cell.
			if (x == touchFullCheatX[touchFullCheatIndex] && y == touchFullCheatY[touchFullCheatIndex])
			{
				touchFullCheatIndex++;
				if (touchFullCheatIndex >= touchFullCheatX.length)
				{
					touchFullCheatIndex = 0;
					enterCheatMode(true);
				}
				res=true;
			}
			else
			{
				touchFullCheatIndex = 0;
			}
		}
		// Returning false without calling super stops matching touches from reaching any child
		// view.
		return (res ? false : super.dispatchTouchEvent(ev));
	}

	/**
	 * Positions in the touch sequences; they persist between events but not across activity
	 * recreation.
	 */
	private int touchMiniCheatIndex = 0;
	private int touchFullCheatIndex = 0;

	/**
	 * Dereferences null on purpose, so a NullPointerException is thrown on the main thread and the
	 * app stops.
	 */
	void crash()
	{
		Object o = null;
		o.hashCode();
	}

	/**
	 * Positions in the cheat and crash key sequences.
	 */
	private int cheatKeysIndex = 0;
	private int crashKeysIndex = 0;

	/**
	 * Steps both key sequences on every key press and then lets the normal key handling run, so
	 * the keys also keep their usual effect.
	 */
	public boolean onKeyDown(int keycode, KeyEvent event)
	{
		// A wrong key resets to 0 without being tested as the first key: pressing L, L, F, T does
		// not trigger, because the second L resets and F is then tested against L.
		if (keycode != cheatKeys[cheatKeysIndex])
		{
			cheatKeysIndex = 0;
		}
		else
		{
			cheatKeysIndex++;
			if (cheatKeysIndex >= cheatKeys.length)
			{
				cheatKeysIndex = 0;
				enterCheatMode(false);
			}
		}
		// Tracked separately from the cheat keys; pressing C, R, A, S, H in order calls crash().
		if (keycode != crashKeys[crashKeysIndex])
		{
			crashKeysIndex = 0;
		}
		else
		{
			crashKeysIndex++;
			if (crashKeysIndex >= crashKeys.length)
			{
				crashKeysIndex = 0;
				crash();
			}
		}
		return super.onKeyDown(keycode, event);
	}

	/**
	 * Handles cancelling any of the upgrade-problem or bricked alerts. It opens the market page
	 * for the first upgrade that is out of date, missing after being installed, or recorded as
	 * unlicensed, in the order base, the two pack-one and pack-two upgrades, then the remaining
	 * pack.
	 */
	@Override
	public void onCancel(DialogInterface arg0) {
		// dialog cancel
		if (MoleMinerApp.upgradeBaseOutOfDate || (UserPrefs.upgradeBaseEverInstalled && !MoleMinerApp.upgradeBaseInstalled) || (UserPrefs.upgradeBaseEverInstalled && !UserPrefs.upgradeBaseLicensed))
		{
			onShowUpgradeClicked(UPGRADE_STANDARD);
		}
		else if (MoleMinerApp.upgradeMSR1OutOfDate || (UserPrefs.upgradeMSR1EverInstalled && !MoleMinerApp.upgradeMSR1Installed) || (UserPrefs.upgradeMSR1EverInstalled && !UserPrefs.upgradeMSR1Licensed))
		{
			onShowUpgradeClicked(UPGRADE_MICHAEL_PACK_1);
		}
		else if (MoleMinerApp.upgradeMSR2OutOfDate || (UserPrefs.upgradeMSR2EverInstalled && !MoleMinerApp.upgradeMSR2Installed) || (UserPrefs.upgradeMSR2EverInstalled && !UserPrefs.upgradeMSR2Licensed))
		{
			onShowUpgradeClicked(UPGRADE_MICHAEL_PACK_2);
		}
		else if (MoleMinerApp.upgradeTK1OutOfDate || (UserPrefs.upgradeTK1EverInstalled && !MoleMinerApp.upgradeTK1Installed) || (UserPrefs.upgradeTK1EverInstalled && !UserPrefs.upgradeTK1Licensed))
		{
			onShowUpgradeClicked(UPGRADE_TOM_PACK_1);
		}
		// finish() runs whether or not any branch matched, so cancelling always closes the menu.
		finish();
	}

	/**
	 * Sets MoleMinerApp's installed and out-of-date flags for the base upgrade and the three pack
	 * upgrades, and updates the persisted ever-installed flags. Base is checked first because any
	 * pack found later also sets upgradeBaseInstalled.
	 */
	void checkInstalledUpgrades()
	{
		// ask installed upgrades to check their licensing
		Log.d(TAG, "Broadcasting "+CHECK_MARKET_LICENSING);
		Intent marketLicensingBroadcast = new Intent();
		marketLicensingBroadcast.setAction(CHECK_MARKET_LICENSING);
		// Fire-and-forget: the result of this broadcast is not awaited, and the checks below use
		// only PackageManager and stored prefs.
		sendBroadcast(marketLicensingBroadcast);

		Intent moleMinerUpgradeIntent = new Intent(Intent.ACTION_MAIN).setClassName(MM_UPGRADE_APPLICATION_NAME, MM_UPGRADE_CLASS_NAME);
		Intent moleMinerLicensingIntent = new Intent(Intent.ACTION_MAIN).setClassName(MM_UPGRADE_APPLICATION_NAME, MM_UPGRADE_LICENSING_CLASS_NAME);
		PackageManager pm = getPackageManager();
		// When the server has reported the upgrades, that decides base ownership, and the
		// ever-installed flags are cleared so the removed-upgrade alert in onCreate cannot fire.
		MoleMinerApp.upgradeBaseInstalled = UserPrefs.upgradeNotifiedByServerFlag;
		if (MoleMinerApp.upgradeBaseInstalled)
		{
			// upgrades notified by the server: clear the "ever installed" flags
			if (UserPrefs.upgradeBaseEverInstalled)
			{
				UserPrefs.upgradeBaseEverInstalled = false;
				UserPrefs.putBoolean("UpgradeBaseEverInstalled", false);
			}
			if (UserPrefs.upgradeMSR1EverInstalled)
			{
				UserPrefs.upgradeMSR1EverInstalled = false;
				UserPrefs.putBoolean("UpgradeMSR1EverInstalled", false);
			}
			if (UserPrefs.upgradeMSR2EverInstalled)
			{
				UserPrefs.upgradeMSR2EverInstalled = false;
				UserPrefs.putBoolean("UpgradeMSR2EverInstalled", false);
			}
			if (UserPrefs.upgradeTK1EverInstalled)
			{
				UserPrefs.upgradeTK1EverInstalled = false;
				UserPrefs.putBoolean("UpgradeTK1EverInstalled", false);
			}
		}
		else
		{
			// Without a server report, base ownership means the upgrade's main activity resolves
			// on this device.
			MoleMinerApp.upgradeBaseInstalled = pm.queryIntentActivities(moleMinerUpgradeIntent, 0).size() > 0;
			if (MoleMinerApp.upgradeBaseInstalled)
			{
				if (!UserPrefs.upgradeBaseEverInstalled)
				{
					UserPrefs.upgradeBaseEverInstalled = true;
					UserPrefs.putBoolean("UpgradeBaseEverInstalled", true);
				}
				// The upgrade is installed, but a copy lacking the licensing activity is flagged
				// out of date, which leads to the update alert in onCreate.
				if (pm.queryIntentActivities(moleMinerLicensingIntent, 0).size() == 0)
				{
					Log.e(TAG, "Base upgrade is out of date");
					MoleMinerApp.upgradeBaseOutOfDate = true;
				}
			}
		}

		moleMinerUpgradeIntent = new Intent(Intent.ACTION_MAIN).setClassName(MM_UPGRADE_MSR1_APPLICATION_NAME, MM_UPGRADE_MSR1_CLASS_NAME);
		moleMinerLicensingIntent = new Intent(Intent.ACTION_MAIN).setClassName(MM_UPGRADE_MSR1_APPLICATION_NAME, MM_UPGRADE_MSR1_LICENSING_CLASS_NAME);
		pm = getPackageManager();
		// A pack counts as owned from the server report only when the server flag is set and its
		// bit is present in the reported values; otherwise the device is queried.
		MoleMinerApp.upgradeMSR1Installed = UserPrefs.upgradeNotifiedByServerFlag && (UserPrefs.upgradeNotifiedByServerValues & MM_UPGRADE_BIT_MSR1) == MM_UPGRADE_BIT_MSR1;
		if (!MoleMinerApp.upgradeMSR1Installed)
		{
			MoleMinerApp.upgradeMSR1Installed = pm.queryIntentActivities(moleMinerUpgradeIntent, 0).size() > 0;
			if (MoleMinerApp.upgradeMSR1Installed)
			{
				// Any installed pack also implies the base upgrade.
				MoleMinerApp.upgradeBaseInstalled = true;

				if (!UserPrefs.upgradeMSR1EverInstalled)
				{
					UserPrefs.upgradeMSR1EverInstalled = true;
					UserPrefs.putBoolean("UpgradeMSR1EverInstalled", true);
				}
				if (pm.queryIntentActivities(moleMinerLicensingIntent, 0).size() == 0)
				{
					Log.e(TAG, "MSR1 upgrade is out of date");
					MoleMinerApp.upgradeMSR1OutOfDate = true;
				}
			}
		}

		moleMinerUpgradeIntent = new Intent(Intent.ACTION_MAIN).setClassName(MM_UPGRADE_MSR2_APPLICATION_NAME, MM_UPGRADE_MSR2_CLASS_NAME);
		moleMinerLicensingIntent = new Intent(Intent.ACTION_MAIN).setClassName(MM_UPGRADE_MSR2_APPLICATION_NAME, MM_UPGRADE_MSR2_LICENSING_CLASS_NAME);
		pm = getPackageManager();
		MoleMinerApp.upgradeMSR2Installed = UserPrefs.upgradeNotifiedByServerFlag && (UserPrefs.upgradeNotifiedByServerValues & MM_UPGRADE_BIT_MSR2) == MM_UPGRADE_BIT_MSR2;
		if (!MoleMinerApp.upgradeMSR2Installed)
		{
			MoleMinerApp.upgradeMSR2Installed = pm.queryIntentActivities(moleMinerUpgradeIntent, 0).size() > 0;
			if (MoleMinerApp.upgradeMSR2Installed)
			{
				MoleMinerApp.upgradeBaseInstalled = true;

				if (!UserPrefs.upgradeMSR2EverInstalled)
				{
					UserPrefs.upgradeMSR2EverInstalled = true;
					UserPrefs.putBoolean("UpgradeMSR2EverInstalled", true);
				}
				if (pm.queryIntentActivities(moleMinerLicensingIntent, 0).size() == 0)
				{
					Log.e(TAG, "MSR2 upgrade is out of date");
					MoleMinerApp.upgradeMSR2OutOfDate = true;
				}
			}
		}

		moleMinerUpgradeIntent = new Intent(Intent.ACTION_MAIN).setClassName(MM_UPGRADE_TK1_APPLICATION_NAME, MM_UPGRADE_TK1_CLASS_NAME);
		moleMinerLicensingIntent = new Intent(Intent.ACTION_MAIN).setClassName(MM_UPGRADE_TK1_APPLICATION_NAME, MM_UPGRADE_TK1_LICENSING_CLASS_NAME);
		pm = getPackageManager();
		MoleMinerApp.upgradeTK1Installed = UserPrefs.upgradeNotifiedByServerFlag && (UserPrefs.upgradeNotifiedByServerValues & MM_UPGRADE_BIT_TK1) == MM_UPGRADE_BIT_TK1;
		// The same check as the other packs, for the last pack: server bit first, then a
		// PackageManager query, then the licensing activity test for out-of-date.
		if (!MoleMinerApp.upgradeTK1Installed)
		{
			MoleMinerApp.upgradeTK1Installed = pm.queryIntentActivities(moleMinerUpgradeIntent, 0).size() > 0;
			if (MoleMinerApp.upgradeTK1Installed)
			{
				MoleMinerApp.upgradeBaseInstalled = true;

				if (!UserPrefs.upgradeTK1EverInstalled)
				{
					UserPrefs.upgradeTK1EverInstalled = true;
					UserPrefs.putBoolean("UpgradeTK1EverInstalled", true);
				}
				if (pm.queryIntentActivities(moleMinerLicensingIntent, 0).size() == 0)
				{
					Log.e(TAG, "TK1 upgrade is out of date");
					MoleMinerApp.upgradeTK1OutOfDate = true;
				}
			}
		}
	}

}
