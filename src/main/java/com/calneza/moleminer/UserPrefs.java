/*
 * Keeps the game's settings and saved state in the app's default SharedPreferences and mirrors
 * them into static fields that other code can read directly. refresh copies each stored value into
 * those fields. The put helpers write single keys straight through with commit. createMarqueeText
 * builds the scrolling banner from fixed resource strings and up to five stored texts, dropping
 * any whose expiry time has passed. The activity shows the controls preference screen and keeps
 * each list summary showing its chosen entry while a change listener is registered between
 * onResume and onPause; on pause it re-reads everything and calls Server.clientServerSync when the
 * initials were first entered or the local distance changed.
 */
package com.calneza.moleminer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Static members need no instance; the instance fields and lifecycle methods serve only the
 * preference screen.
 */
public class UserPrefs extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	

	public static final String PREFKEY_LEVEL_DESIGNER_URL = "LevelDesignerURL"; // base URL for level designer stuff
	public static final String PREFKEY_PHONE_HOME_URL = "PhoneHomeURL"; // URL for phone home stuff
	public static final String PREFKEY_BRICKED_VERSION ="BrickedVersion";
	public static final String PREFKEY_BRICKED_MESSAGE ="BrickedMessage"; // message to be shown on-screen when app is bricked
	public static final String PREFKEY_CURRENT_LEVEL ="CurrentLevel"; // current level player is on
	public static final String PREFKEY_LOCAL_DISTANCE ="LocalDistance"; // local distance
	public static final String PREFKEY_PLAY_COUNT ="PlayCount"; // how many times we've played game
	public static final String PREFKEY_PLAY_COUNT_FREE_CUTOFF ="PlayCountFreeCutoff";
	public static final String PREFKEY_PLAY_COUNT_SINCE_LAST_SERVER_SYNC ="PlayCountSinceLastServerSync"; // how many times we've played game since last server sync
	public static final String PREFKEY_OWN_LEVELS_COMPLETED ="OwnLevelsCompleted"; // own levels we've completed
	public static final String PREFKEY_EARLIEST_INSTALLED_VERSION ="EarliestInstalledVersion"; // version installed when we first installed the game
	public static final String PREFKEY_CURRENT_INSTALLED_VERSION ="CurrentInstalledVersion"; // current installed version
	public static final String PREFKEY_MARQUEE_TEXT_1 ="MarqueeText1";
	public static final String PREFKEY_MARQUEE_TEXT_2 ="MarqueeText2";
	public static final String PREFKEY_MARQUEE_TEXT_3 ="MarqueeText3";
	public static final String PREFKEY_MARQUEE_TEXT_4 ="MarqueeText4";
	public static final String PREFKEY_MARQUEE_TEXT_5 ="MarqueeText5";
	/**
	 * Appended to a marquee key to name its expiry key, so MarqueeText3 is paired with
	 * MarqueeText3Expiry, whose value is parsed in processMarqueeString.
	 */
	public static final String PREFKEY_MARQUEE_TEXT_EXPIRY_SUFFIX ="Expiry";

	public static final String PREFKEY_UPGRADE_NOTIFIED_BY_SERVER_FLAG ="UpgradeNotifiedByServer"; // flag indicating whether server has told the user about upgrades available
	public static final String PREFKEY_UPGRADE_NOTIFIED_BY_SERVER_VALUES ="UpgradeNotifiedByServerValues";
	public static final String PREFKEY_UPGRADE_MICHAEL_PACK_1_NOTIFIED_BY_SERVER ="UpgradeMichaelPack1NotifiedByServer";
	public static final String PREFKEY_UPGRADE_TOM_PACK_1_NOTIFIED_BY_SERVER ="UpgradeTomPack1NotifiedByServer";
	public static final String PREFKEY_SERVER_COMMS_EVER_SUCCESSFUL = "ServerCommsEverSuccessful";
	
	public static final String PREFKEY_UPGRADE_BASE_EVER_INSTALLED ="UpgradeBaseEverInstalled"; // flag indicating whether BASE upgrade was ever installed
	public static final String PREFKEY_UPGRADE_MSR1_EVER_INSTALLED ="UpgradeMSR1EverInstalled"; // flag indicating whether MSR pack 1 upgrade was ever installed
	public static final String PREFKEY_UPGRADE_MSR2_EVER_INSTALLED ="UpgradeMSR2EverInstalled"; // flag indicating whether MSR pack 2 upgrade was ever installed
	public static final String PREFKEY_UPGRADE_TK1_EVER_INSTALLED ="UpgradeTK1EverInstalled"; // flag indicating whether TK pack 1 upgrade was ever installed
	public static final String PREFKEY_UPGRADE_BASE_LICENSED ="UpgradeBaseLicensed"; // master flag that enables base stuff for license
	public static final String PREFKEY_UPGRADE_MSR1_LICENSED ="UpgradeMSR1Licensed"; // flag that enables pack 1 stuff for license
	public static final String PREFKEY_UPGRADE_MSR2_LICENSED ="UpgradeMSR2Licensed"; // flag that enables pack 2 stuff for license
	public static final String PREFKEY_UPGRADE_TK1_LICENSED ="UpgradeTK1Licensed"; // flag that enables pack 1 stuff for license

	// narrator tips
	public static final String PREFKEY_NICHOLAS_MISC ="NicholasMisc";
	public static final String PREFKEY_NICHOLAS_LEVEL_COMPLETE ="NicholasLevelComplete";
	public static final String PREFKEY_NICHOLAS_DEATH ="NicholasDeath";
	public static final String PREFKEY_NICHOLAS_INTRO ="NicholasIntro";
	
	// server stuff
	public static final String PREFKEY_USERID ="UserId"; // id identifying this user
	public static final String PREFKEY_SERVER_VALUEPAIR_ID ="ServerValuepairID";
	public static final String PREFKEY_SERVER_NEXT_SYNC_TIME ="ServerNextSyncTime"; // time of next scheduled server sync
	
	// user preferences
	public static final String PREFKEY_TOUCH_METHOD ="touchMethod";
	public static final String PREFKEY_TOUCH_PAD_LAYOUT ="touchPadLayout";
	public static final String PREFKEY_TOUCH_PAD_SIZE ="touchPadSize";
	public static final String PREFKEY_TOUCH_PAD_SEPARATION ="touchPadSeparation";
	public static final String PREFKEY_TOUCH_PAD_EDGECLEARANCE ="touchPadEdgeClearance";
	public static final String PREFKEY_SOUNDFX_ENABLED = "Sound_effects";
	public static final String PREFKEY_MUSIC_ENABLED = "Sound_music";
	public static final String PREFKEY_NARRATIVE_ENABLED = "Sound_narration";
	public static final String PREFKEY_TILTSENSITIVITY ="keyControls_TiltSensitivity";
	public static final String PREFKEY_TRACKBALL_ENABLED ="TrackballEnabled";
	public static final String PREFKEY_TRACKBALL_SENSITIVITY ="TrackballSensitivity"; 
	public static final String PREFKEY_VIBRATE_ALLOWED ="VibrateAllowed";
	public static final String PREFKEY_USER_INITIALS ="UserInitials";
	public static final String PREFKEY_SHARE_HIGH_SCORES ="ShareHighScores";
	public static final String PREFKEY_GEOCODE_LOCATION ="GeocodeLocation"; // user's location string
	public static final String PREFKEY_GEOCODE_COUNTRY_CODE ="GeocodeCountryCode"; // user's country code
	
	/**
	 * refresh parses the stored touch method string with Integer.parseInt, so a stored "3" becomes
	 * TOUCHMETHOD_PADS and "1" becomes TOUCHMETHOD_GESTURES.
	 */
	final static int TOUCHMETHOD_NONE = 0;
	final static int TOUCHMETHOD_GESTURES = 1;
	final static int TOUCHMETHOD_EDGETOUCH = 2;
	final static int TOUCHMETHOD_PADS = 3;
	
	/**
	 * Layout codes are parsed from strings in the same way, so a stored "3" selects
	 * TOUCHPAD_LAYOUT_HORIZ_LEFT_VERT_RIGHT, the default.
	 */
	final static int TOUCHPAD_LAYOUT_ALL_LEFT = 1;
	final static int TOUCHPAD_LAYOUT_ALL_RIGHT = 2;
	final static int TOUCHPAD_LAYOUT_HORIZ_LEFT_VERT_RIGHT = 3;
	final static int TOUCHPAD_LAYOUT_VERT_LEFT_HORIZ_RIGHT = 4;
	
	final static int DEFAULT_TOUCH_METHOD = TOUCHMETHOD_GESTURES; // default to gestures
	final static int DEFAULT_TOUCH_PAD_LAYOUT = TOUCHPAD_LAYOUT_HORIZ_LEFT_VERT_RIGHT;
	final static int DEFAULT_TOUCH_PAD_SIZE = 35;
	final static int DEFAULT_TOUCH_PAD_SEPERATION = 20;
	final static int DEFAULT_TOUCH_PAD_EDGECLEARANCE = 10;
	/**
	 * Stored in the preferences as a string of hundredths: safeGetPrefsFloat turns this default
	 * into "20", and a stored "20" back into 0.2f.
	 */
	final static float DEFAULT_TRACKBALL_SENSITIVITY = 0.2f;
	final static int DEFAULT_LOCAL_DISTANCE = 150;
	/**
	 * Static mirrors of the stored values; they hold these initial values until refresh runs, and
	 * each refresh overwrites them.
	 */
	static int touchMethod = DEFAULT_TOUCH_METHOD;
	static int touchPadLayout = DEFAULT_TOUCH_PAD_LAYOUT;
	static int touchPadSize = DEFAULT_TOUCH_PAD_SIZE;
	static int touchPadSeperation = DEFAULT_TOUCH_PAD_SEPERATION;
	static int touchPadEdgeClearance = DEFAULT_TOUCH_PAD_EDGECLEARANCE;
	
	static boolean soundEnabled = true;
	static boolean musicEnabled = true;
	static boolean narrativeEnabled = true;
	static boolean vibrateAllowed = true;
	static int tiltSensitivity = 0;
	static float trackballSensitivity = DEFAULT_TRACKBALL_SENSITIVITY;
	static boolean shareHighScores;
	static long serverNextSyncTime;
	static String userInitials;
	static String geocodeLocation = "";
	static String geocodeCountryCode = "";
	static String brickedVersion = "";
	static String brickedMessage = "";
	static String phoneHomeURL = "";
	static String levelDesignerURL = "";
	static String earliestInstalledVersion = "";
	static String currentInstalledVersion = ""; 
	static int serverValuepairID = 0;
	static int localDistanceMiles = DEFAULT_LOCAL_DISTANCE;
	static int playCount = 0; // how many times we've played game
	static int playCountFreeCutoff = 0;
	static int playCountSinceLastServerSync = 0;
	static String ownLevelsCompleted = "";
	static boolean upgradeNotifiedByServerFlag = false;
	static long upgradeNotifiedByServerValues = 0;
	static boolean serverCommsEverSuccessful = false;
	static boolean upgradeBaseEverInstalled = false;
	static boolean upgradeMSR1EverInstalled = false;
	static boolean upgradeTK1EverInstalled = false;
	static boolean upgradeMSR2EverInstalled = false;
	/**
	 * The licence flags start true here and also default to true in refresh when their keys are
	 * absent.
	 */
	static boolean upgradeBaseLicensed = true;
	static boolean upgradeMSR1Licensed = true;
	static boolean upgradeMSR2Licensed = true;
	static boolean upgradeTK1Licensed = true;
	
	private static boolean createdMarqueeTextAtLeastOnceAlready = false; // set once the marquee text has been built the first time
	/**
	 * Static, so the flag outlives any one instance of this activity and lasts as long as the
	 * process.
	 */
	private static boolean naggedAlready = false; // whether the enter-initials nag has been shown already
	
	/**
	 * The value is read as a String and parsed, and the default is first turned into its decimal
	 * string, so a missing key gives back defaultVal. A stored string that is not a decimal
	 * integer makes Integer.parseInt throw NumberFormatException, and a key written with putInt
	 * would make getString throw ClassCastException.
	 */
	static int safeGetPrefsInt(SharedPreferences prefs, String key, int defaultVal) {
		return Integer.parseInt(prefs.getString(key, String.valueOf(defaultVal)));
	}
	/**
	 * Works in hundredths: a default of 0.2f becomes the int default 20, and a stored "35" parses
	 * to 35 and returns 0.35f. Any part of the default finer than 0.01 is cut off by the int cast.
	 */
	static float safeGetPrefsFloat(SharedPreferences prefs, String key, float defaultVal) {
		int i = safeGetPrefsInt(prefs, key, (int)(defaultVal*100));
		return i / 100.0f;
	}

	/**
	 * MoleMinerApp.theAppContext must be set before the first call; the static get and put helpers
	 * and refresh() all go through this store.
	 */
	static SharedPreferences getPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(MoleMinerApp.theAppContext);
	}

	static void refresh() {
		SharedPreferences prefs = getPrefs();
		refresh(prefs);
	}

	
	/**
	 * Returns the text under preferenceKey unless its paired expiry time has passed. The date is
	 * checked only when both the text and the expiry are non-empty, so a text with no expiry never
	 * expires. On expiry, both keys are blanked with putString in the default store and an empty
	 * string is returned, which appendMarqueeText then skips.
	 */
	private static String processMarqueeString(SharedPreferences prefs, String preferenceKey) {
		String marqueeString = prefs.getString(preferenceKey,"");
		String marqueeExpiry = prefs.getString(preferenceKey+PREFKEY_MARQUEE_TEXT_EXPIRY_SUFFIX,"");
		if (marqueeString.length() > 0 && marqueeExpiry.length() > 0) {
			// convert date and time
			try {
				// The pattern is parsed with English month names, as Server stores it, e.g.
				// "05-Mar-11 02:30". An expiry that fails to parse keeps the text.
				SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yy HH:mm", Locale.US);
				Date marqueeExpiryDate = formatter.parse(marqueeExpiry);
				Calendar marqueeExpiryDateCal = Calendar.getInstance();
				marqueeExpiryDateCal.setTime(marqueeExpiryDate);
				// Calendar.before is strict, so an expiry equal to the current moment does not
				// count as passed; only an earlier time clears the text.
				if (marqueeExpiryDateCal.before(Calendar.getInstance())) {
					// marquee text has expired
					marqueeString = "";
					putString(preferenceKey,"");
					putString(preferenceKey+PREFKEY_MARQUEE_TEXT_EXPIRY_SUFFIX,"");
				}
				
			} catch (ParseException e) {
				// couldn't parse date, so just log it and keep the string
				Log.e("UserPrefs", "Failed to parse date for key "+preferenceKey+PREFKEY_MARQUEE_TEXT_EXPIRY_SUFFIX+" - value was"+marqueeExpiry);
			}
		}
		return marqueeString;
	}
	/**
	 * Joins with a spaced separator only when both sides have text: ("", "A") gives "A", ("A", "")
	 * gives "A", and ("A", "B") gives "A      - + -      B".
	 */
	private static String appendMarqueeText(String marqueeText, String textToAppend) {
		if (textToAppend.length() == 0) {
			return marqueeText; // nothing to append
		}
		if (marqueeText.length() == 0) {
			// only string so far, so just return it with no leading separator chars
			return textToAppend;
		}
		return marqueeText + "      - + -      " + textToAppend;
	}

	/**
	 * Builds the banner in a fixed order: the version line, texts 1 and 2, at most one status
	 * message, texts 3 and 4, fixed strings 2 to 5, then text 5. Each part is joined by
	 * appendMarqueeText, so empty or expired texts leave no stray separator. As side effects,
	 * expired texts are cleared from storage, and the first-call flag is set so that later calls
	 * can show the unknown-location message.
	 */
	public static String createMarqueeText(SharedPreferences prefs) {
		String result = "";
		// add version
		result = appendMarqueeText(result, MoleMinerApp.theResources.getString(R.string.up_marquee1) + " " + Server.SERVER_PROTOCOL_VERSION);
		// add any textstring pack1
		result = appendMarqueeText(result, processMarqueeString(prefs, PREFKEY_MARQUEE_TEXT_1));
		// add any textstring pack2
		result = appendMarqueeText(result, processMarqueeString(prefs, PREFKEY_MARQUEE_TEXT_2));
		// add unknown location message if we still don't know the country code
		if (createdMarqueeTextAtLeastOnceAlready && geocodeCountryCode.length() != 2) { // don't try this the first time round, because we won't have had enough time to find out your country code
			// Reached only from the second call on, when geocodeCountryCode as last loaded by
			// refresh is not exactly two characters; the initials check in the else branch is then
			// skipped, so the two messages never appear together.
			result = appendMarqueeText(result, MoleMinerApp.theResources.getString(R.string.up_marqueeunknownlocation));
		} else {
			// add enter your initials message
			if (Server.userNeedsToSetInitialsOrClearShareFlag()) {
				// Checked on the first call whatever the country code is, and on later calls
				// whenever the code is two characters long.
				result = appendMarqueeText(result, MoleMinerApp.theResources.getString(R.string.up_marqueeenteryourinitials));
			}
		}
		// add any textstring pack3
		result = appendMarqueeText(result, processMarqueeString(prefs, PREFKEY_MARQUEE_TEXT_3));
		// add any textstring pack4
		result = appendMarqueeText(result, processMarqueeString(prefs, PREFKEY_MARQUEE_TEXT_4));
		// add the fixed marquee strings
		result = appendMarqueeText(result, MoleMinerApp.theResources.getString(R.string.up_marquee2));
		result = appendMarqueeText(result, MoleMinerApp.theResources.getString(R.string.up_marquee3));
		result = appendMarqueeText(result, MoleMinerApp.theResources.getString(R.string.up_marquee4));
		result = appendMarqueeText(result, MoleMinerApp.theResources.getString(R.string.up_marquee5));
		// add any textstring pack5
		result = appendMarqueeText(result, processMarqueeString(prefs, PREFKEY_MARQUEE_TEXT_5));
		// add bunch of spaces around the text
		createdMarqueeTextAtLeastOnceAlready = true;
		// The padding is part of the returned string, so the banner begins and ends with blank
		// space around the joined text.
		return "                                                    " + result + "                          ";
	}
	
 	/**
 	 * Copies each stored value into its static mirror, with a per-key default when the key is
 	 * absent. Values from list preferences are stored as strings and parsed with safeGetPrefsInt,
 	 * while counters written by putInt are read with getInt; each key must be read with the type
 	 * it was stored as.
 	 */
 	static void refresh(SharedPreferences prefs) {
		soundEnabled = prefs.getBoolean(PREFKEY_SOUNDFX_ENABLED, true);
		musicEnabled = prefs.getBoolean(PREFKEY_MUSIC_ENABLED, true);
		narrativeEnabled = prefs.getBoolean(PREFKEY_NARRATIVE_ENABLED, true);
		vibrateAllowed = prefs.getBoolean(PREFKEY_VIBRATE_ALLOWED, true);
				
		touchMethod = safeGetPrefsInt(prefs, PREFKEY_TOUCH_METHOD, DEFAULT_TOUCH_METHOD);
		touchPadLayout = safeGetPrefsInt(prefs, PREFKEY_TOUCH_PAD_LAYOUT, DEFAULT_TOUCH_PAD_LAYOUT);
		touchPadSize=safeGetPrefsInt(prefs, PREFKEY_TOUCH_PAD_SIZE, DEFAULT_TOUCH_PAD_SIZE);
		touchPadSeperation=safeGetPrefsInt(prefs, PREFKEY_TOUCH_PAD_SEPARATION, DEFAULT_TOUCH_PAD_SEPERATION);
		touchPadEdgeClearance=safeGetPrefsInt(prefs, PREFKEY_TOUCH_PAD_EDGECLEARANCE, DEFAULT_TOUCH_PAD_EDGECLEARANCE);
		tiltSensitivity=safeGetPrefsInt(prefs, PREFKEY_TILTSENSITIVITY, 0);
		// The trackball value is stored as hundredths, so a stored "50" becomes 0.5f.
		trackballSensitivity=safeGetPrefsFloat(prefs, PREFKEY_TRACKBALL_SENSITIVITY, DEFAULT_TRACKBALL_SENSITIVITY);
		userInitials=prefs.getString(PREFKEY_USER_INITIALS, "");
		shareHighScores=prefs.getBoolean(PREFKEY_SHARE_HIGH_SCORES, true);
		// Read with getLong to match the putLong in setServerNextSyncTime.
		serverNextSyncTime = prefs.getLong(PREFKEY_SERVER_NEXT_SYNC_TIME, 0);
		
		geocodeLocation = prefs.getString(PREFKEY_GEOCODE_LOCATION, "");
		geocodeCountryCode = prefs.getString(PREFKEY_GEOCODE_COUNTRY_CODE, "");
		brickedVersion=prefs.getString(PREFKEY_BRICKED_VERSION, "");
		brickedMessage=prefs.getString(PREFKEY_BRICKED_MESSAGE, "");
		phoneHomeURL = prefs.getString(PREFKEY_PHONE_HOME_URL, "");
		levelDesignerURL = prefs.getString(PREFKEY_LEVEL_DESIGNER_URL, "http://www.levels.example/ld/");
		earliestInstalledVersion = prefs.getString(PREFKEY_EARLIEST_INSTALLED_VERSION, "");
		currentInstalledVersion = prefs.getString(PREFKEY_CURRENT_INSTALLED_VERSION, "");
		serverValuepairID = prefs.getInt(PREFKEY_SERVER_VALUEPAIR_ID, 0);
		// The local distance comes from a list preference, so it is parsed from a string; onPause
		// compares this value with the snapshot taken in onResume.
		localDistanceMiles = safeGetPrefsInt(prefs, PREFKEY_LOCAL_DISTANCE, DEFAULT_LOCAL_DISTANCE);
		// These counters are written by incrementPlayCount and resetPlayCountSinceLastServerSync
		// through putInt, so they are read with getInt.
		playCount = prefs.getInt(PREFKEY_PLAY_COUNT, 0);
		playCountFreeCutoff = prefs.getInt(PREFKEY_PLAY_COUNT_FREE_CUTOFF, 0);
		playCountSinceLastServerSync  = prefs.getInt(PREFKEY_PLAY_COUNT_SINCE_LAST_SERVER_SYNC, 0);
		ownLevelsCompleted = prefs.getString(PREFKEY_OWN_LEVELS_COMPLETED, "");
		upgradeBaseEverInstalled = prefs.getBoolean(PREFKEY_UPGRADE_BASE_EVER_INSTALLED, false);
		upgradeMSR1EverInstalled = prefs.getBoolean(PREFKEY_UPGRADE_MSR1_EVER_INSTALLED, false);
		upgradeMSR2EverInstalled = prefs.getBoolean(PREFKEY_UPGRADE_MSR2_EVER_INSTALLED, false);
		upgradeTK1EverInstalled = prefs.getBoolean(PREFKEY_UPGRADE_TK1_EVER_INSTALLED, false);
		upgradeBaseLicensed = prefs.getBoolean(PREFKEY_UPGRADE_BASE_LICENSED, true);
		upgradeMSR1Licensed = prefs.getBoolean(PREFKEY_UPGRADE_MSR1_LICENSED, true);
		upgradeMSR2Licensed = prefs.getBoolean(PREFKEY_UPGRADE_MSR2_LICENSED, true);
		upgradeTK1Licensed = prefs.getBoolean(PREFKEY_UPGRADE_TK1_LICENSED, true);
		upgradeNotifiedByServerFlag = prefs.getBoolean(PREFKEY_UPGRADE_NOTIFIED_BY_SERVER_FLAG, false);
		upgradeNotifiedByServerValues = prefs.getLong(PREFKEY_UPGRADE_NOTIFIED_BY_SERVER_VALUES, 0);
		serverCommsEverSuccessful = prefs.getBoolean(PREFKEY_SERVER_COMMS_EVER_SUCCESSFUL, false);
		
	}
	static int getInt(String key, int defaultVal) {
		SharedPreferences prefs = getPrefs();
		return prefs.getInt(key, defaultVal);
	}

	/**
	 * Writes one key and commits at once; no static mirror is touched, so callers that keep one
	 * must set it themselves or call refresh.
	 */
	static void putInt(String key, int val) {
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, val);
		editor.commit();
	}

	static void putLong(String key, long val) {
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(key, val);
		editor.commit();
	}

	static void putBoolean(String key, boolean val) {
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, val);
		editor.commit();
	}

	static void putString(String key, String val) {
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, val);
		editor.commit();
	}

	/**
	 * Pre-increments each static counter and stores the new value, so a playCount of 4 is written
	 * as 5 and the field and storage stay equal. The counts start from the static fields rather
	 * than from storage, so refresh has to have run first, or the stored totals are replaced by
	 * counts starting from zero.
	 */
	static void incrementPlayCount() {
		putInt(PREFKEY_PLAY_COUNT, ++playCount);
		putInt(PREFKEY_PLAY_COUNT_SINCE_LAST_SERVER_SYNC, ++playCountSinceLastServerSync);
	}
	/**
	 * Zeroes the since-sync counter in memory and in storage together; the lifetime playCount is
	 * left alone.
	 */
	static void resetPlayCountSinceLastServerSync() {
		playCountSinceLastServerSync = 0;
		putInt(PREFKEY_PLAY_COUNT_SINCE_LAST_SERVER_SYNC, playCountSinceLastServerSync);
	}
	/**
	 * Stores the level id of LevelPackManager.currentLevel, which must be non-null at the call; no
	 * static mirror is kept for the current level.
	 */
	static void setCurrentLevel( ) {
		putInt(PREFKEY_CURRENT_LEVEL, LevelPackManager.currentLevel.levelid);
	}

	/**
	 * Unlike the plain put helpers, this also updates the serverNextSyncTime mirror, so readers
	 * see the new time without a refresh.
	 */
	static void setServerNextSyncTime(long time) {
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(PREFKEY_SERVER_NEXT_SYNC_TIME, time);
		editor.commit();
		serverNextSyncTime = time; 
	}
	
	/**
	 * Looked up by key in onCreate from R.xml.controls and used to refresh summaries; a key absent
	 * from that XML leaves its field null.
	 */
	private ListPreference mListPreference_TouchMethod;
	private ListPreference mListPreference_TouchPadLayout;
	private ListPreference mListPreference_TouchPadSize;
	private ListPreference mListPreference_TouchPadSeparation;
	private ListPreference mListPreference_TouchPadEdgeClearance;
	private ListPreference mListPreference_TrackballSensitivity;
	private ListPreference mListPreference_TiltSensitivity;
	private ListPreference mListPreference_LocalDistance;
	private EditTextPreference mPref_UserInitials;
	/**
	 * Snapshots taken at the end of onResume and compared in onPause after refresh to decide
	 * whether to sync.
	 */
	private String previousInitials;
	private int previousLocalDistance;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before any content is added, so it comes ahead of
		// addPreferencesFromResource.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // go full screen with no title
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); // as above

		// Inflates the preference screen; the findPreference lookups below depend on its keys
		// matching the PREFKEY constants and on each entry having the type it is cast to.
		addPreferencesFromResource(R.xml.controls);
		
		mListPreference_TouchMethod = (ListPreference)getPreferenceScreen().findPreference(PREFKEY_TOUCH_METHOD);
		mListPreference_TouchPadLayout = (ListPreference)getPreferenceScreen().findPreference(PREFKEY_TOUCH_PAD_LAYOUT);
		mListPreference_TouchPadSize = (ListPreference)getPreferenceScreen().findPreference(PREFKEY_TOUCH_PAD_SIZE);
		mListPreference_TouchPadSeparation = (ListPreference)getPreferenceScreen().findPreference(PREFKEY_TOUCH_PAD_SEPARATION);
		mListPreference_TouchPadEdgeClearance = (ListPreference)getPreferenceScreen().findPreference(PREFKEY_TOUCH_PAD_EDGECLEARANCE);
		mListPreference_TiltSensitivity = (ListPreference)getPreferenceScreen().findPreference(PREFKEY_TILTSENSITIVITY);
		mListPreference_TrackballSensitivity = (ListPreference)getPreferenceScreen().findPreference(PREFKEY_TRACKBALL_SENSITIVITY);
		mPref_UserInitials = (EditTextPreference)getPreferenceScreen().findPreference(PREFKEY_USER_INITIALS);
		mListPreference_LocalDistance = (ListPreference)getPreferenceScreen().findPreference(PREFKEY_LOCAL_DISTANCE);

		// add input filter to limit initials to 2 chars length and convert to upper case - not checking that they are actual alphabet chars, but that'll do ok
		InputFilter FilterArray[] = new InputFilter[] { new InputFilter.LengthFilter(2), new InputFilter.AllCaps() };
		mPref_UserInitials.getEditText().setFilters(FilterArray);
	}
	
	/**
	 * Shows the stored initials through the up_currentsetting format, or the not-set string when
	 * the text is null or empty, as it is before the user first saves any initials.
	 */
	void setUserInitialsSummary() { 
		String s = mPref_UserInitials.getText();
		boolean gotInitials = (s != null && s.length() != 0);
		mPref_UserInitials.setSummary(gotInitials ? String.format(MoleMinerApp.theResources.getString(R.string.up_currentsetting),s) : String.format(MoleMinerApp.theResources.getString(R.string.up_initialsnotset)));
	}
	
	/**
	 * getEntry gives the human-readable label for the stored value, so a layout stored as "3" is
	 * shown by its label and not by the digit.
	 */
	void setSummaryAsCurrentValue(ListPreference pref) {
		pref.setSummary(String.format(MoleMinerApp.theResources.getString(R.string.up_currentsetting),pref.getEntry()));
	}
    @Override
    protected void onResume() {
        super.onResume();
    	// Summaries are set before the listener is registered, so the screen is correct even if
    	// nothing changes; from then on the listener keeps them current.
    	setSummaryAsCurrentValue(mListPreference_TouchMethod);
    	setSummaryAsCurrentValue(mListPreference_TouchPadLayout);
    	setSummaryAsCurrentValue(mListPreference_TouchPadSize);
    	setSummaryAsCurrentValue(mListPreference_TouchPadSeparation);
    	setSummaryAsCurrentValue(mListPreference_TouchPadEdgeClearance);
    	setSummaryAsCurrentValue(mListPreference_TiltSensitivity);
    	setSummaryAsCurrentValue(mListPreference_TrackballSensitivity);
    	setSummaryAsCurrentValue(mListPreference_LocalDistance);
    	setUserInitialsSummary();
        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        
        // The dialog appears at most once per process, because naggedAlready is static and is only
        // ever set to true here.
        if (Server.userNeedsToSetInitialsOrClearShareFlag()) {
        	if (!naggedAlready) {
        		// ask the user once to enter their initials
		    	new AlertDialog.Builder(this)
				.setMessage(MoleMinerApp.theResources.getString(R.string.up_enterinitials))
				.setPositiveButton(MoleMinerApp.theResources.getString(R.string.up_okbuttontext), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
				
				naggedAlready = true;
        	}
        }
        
        // The snapshots come from the static mirrors, so they reflect the last refresh rather than
        // the screen. refresh must have run once before this screen opens, because userInitials
        // starts null and onPause calls length() on this snapshot.
        previousLocalDistance = localDistanceMiles;
        previousInitials = userInitials;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // Unregister the listener whenever a key changes
        SharedPreferences sharedPrefs = getPreferenceScreen().getSharedPreferences();
        // Pairs with the register call in onResume, so no listener is held while the screen is
        // paused.
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        // Re-reads every value, including anything changed on this screen, into the static mirrors
        // before they are compared with the onResume snapshots.
        refresh(sharedPrefs);
        
        // First-time initials take priority over a distance change. With a previous "" and a new
        // "AB", the full score resend is flagged and a single sync is made, and a change from 150
        // to 300 in the same visit adds no second sync. Clearing the initials back to empty starts
        // a sync only if the distance also changed.
        if (previousInitials.length() == 0 && userInitials.length() > 0) {
        	// initials just entered, so do a full score dump to the server
        	Server.resendAllUserScores = true;
        	Server.clientServerSync(true,false);
        } else if (previousLocalDistance != localDistanceMiles) {
        	Server.clientServerSync(true, false);
        }
    }

	/**
	 * Only refreshes summaries; the static mirrors stay unchanged until onPause calls refresh, and
	 * keys not listed here, such as PREFKEY_SOUNDFX_ENABLED, change no summary.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    	// update the summary of the preference that changed
		if (key.equals(PREFKEY_TOUCH_METHOD)) {
			setSummaryAsCurrentValue(mListPreference_TouchMethod);
		} else if (key.equals(PREFKEY_TOUCH_PAD_LAYOUT)) {
			setSummaryAsCurrentValue(mListPreference_TouchPadLayout);
		} else if (key.equals(PREFKEY_TOUCH_PAD_SIZE)) {
			setSummaryAsCurrentValue(mListPreference_TouchPadSize);
		} else if (key.equals(PREFKEY_TOUCH_PAD_SEPARATION)) {
			setSummaryAsCurrentValue(mListPreference_TouchPadSeparation);
		} else if (key.equals(PREFKEY_TOUCH_PAD_EDGECLEARANCE)) {
			setSummaryAsCurrentValue(mListPreference_TouchPadEdgeClearance);
		} else if (key.equals(PREFKEY_TILTSENSITIVITY)) {
			setSummaryAsCurrentValue(mListPreference_TiltSensitivity);
		} else if (key.equals(PREFKEY_TRACKBALL_SENSITIVITY)) {
			setSummaryAsCurrentValue(mListPreference_TrackballSensitivity);
		} else if (key.equals(PREFKEY_LOCAL_DISTANCE)) {
			setSummaryAsCurrentValue(mListPreference_LocalDistance);
		} else if (key.equals(PREFKEY_USER_INITIALS)) {
			setUserInitialsSummary();
		}

    }
}
