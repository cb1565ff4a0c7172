/*
 * Keeps a background thread that talks to a phone-home server: it picks a user id,
 * reverse-geocodes the device location, and posts score data as JSON for each level, then applies
 * the server's replies to high score tables, preferences and marquee texts. Other threads call the
 * client* methods, which only post Message codes to the thread's Handler, so all network,
 * geocoding, sound and graphics setup runs one message at a time on that thread. init() must run
 * first: it starts the thread, waits until the Handler exists, then queues graphics, sounds,
 * location and sync in that order. State is shared through static fields here and in UserPrefs,
 * and each full or failed sync schedules the next one.
 */
package com.calneza.moleminer;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Server {
	/**
	 * Sent as the version field of every request, and compared in init() with the stored installed
	 * version, where any difference counts as an upgrade.
	 */
	static final String SERVER_PROTOCOL_VERSION = "3.21";

	/**
	 * init() falls back to this URL on every launch until a sync has succeeded once; after that
	 * the URL the server sent in set_server_url is kept.
	 */
	static final String DEFAULT_PHONE_HOME_URL = "http://www.sync-server.example:2500/phonehome/ph2.php";
	static final String DEFAULT_LEVEL_DESIGNER_URL = "http://www.level-server.example/ld/";
	/**
	 * The whole JSON request goes out as the value of this one form field in a URL-encoded POST
	 * body.
	 */
	static final String HOME_POST_FIELDNAME = "phonehomerequest";

	private static final String TAG = "ServerThread";

	// Message type values, used for inter-thread comms
	static final int SERVERTASK_QUIT_SERVER_THREAD = 0; 
	static final int SERVERTASK_UPDATE_LOCATION = 1;
	static final int SERVERTASK_SYNC = 2;
	/**
	 * A lite sync sends only levels with new scores to share, shows no toast, and on success does
	 * not schedule a follow-up sync.
	 */
	static final int SERVERTASK_SYNC_LITE = 3;
	static final int SERVERTASK_INIT_SOUNDS = 4;
	static final int SERVERTASK_INIT_GRAPHICS = 5;

	/**
	 * 1000 * 60 * 10 = 600,000 ms, so a failed sync is retried ten minutes after it started.
	 */
	static final long SYNC_WAIT_AFTER_FAIL = 1000 * 60 * 10; // minimum wait time after we fail to contact server
	/**
	 * 1000 * 60 * 60 * 4 = 14,400,000 ms between successful full syncs; clientServerSync also
	 * treats a next-sync time further ahead than this as stale.
	 */
	static final long SYNC_WAIT_AFTER_SUCCESS = 1000 * 60 * 60 * 4; // normal wait time between syncs

	/**
	 * When true, doSync sends the best score of every level with a positive score, ignoring each
	 * level's send flag; it is cleared after any response that parses as JSON.
	 */
	static
	public transient boolean resendAllUserScores = false;

	/**
	 * Sets userId from the IMEI's hash code; a missing IMEI or a hash of 0 falls back to the
	 * stored preference, and if that is 0 too, a random id below 1,000,000,000 is created and
	 * saved.
	 */
	public static
	void initUserId() {
		// TODO we use IMEI as unique userId but need to check we should be using android_id instead
		// set up user ID using phone constants 
		TelephonyManager telephonyManager = (TelephonyManager) MoleMinerApp.theAppContext.getSystemService(Context.TELEPHONY_SERVICE);
		// Zero marks "no id yet"; each fallback step below checks for it.
		Server.userId = 0;
		if (telephonyManager != null) { 
			String imei = telephonyManager.getDeviceId();
			if (imei != null) {
				Server.userId = imei.hashCode();
				Log.d(TAG, "IMEI is " + imei);
			}
		}

		// Also reached when the IMEI hashes to exactly 0, since 0 is the "unset" value.
		if (Server.userId==0) {
			Log.d(TAG, "IMEI unavailable");

			// try and read user id from preferences
			Server.userId = UserPrefs.getInt(UserPrefs.PREFKEY_USERID, 0);
			
			if (Server.userId==0) {
				// set userid to random integer value - we don't care who you are!
				Server.userId = (int)(Math.random() * 1000000000);
				Log.d(TAG, "IMEI unavailable, so created random userId " + Server.userId);				
				
				// remember user id
				UserPrefs.putInt(UserPrefs.PREFKEY_USERID, Server.userId);
			}
		}
	}

	// this xor mask and modulo are used for anonymizing the user id
	static final long USERIDMASK = 0x5e23b2dL;
	/**
	 * The hashed id is always reduced to the range 0 to 9999.
	 */
	static final long USERIDMODULO = 10000;

	/**
	 * Signed 32-bit id; getUserId() shows it as unsigned, so a negative value never shows up in
	 * text.
	 */
	static int userId = 0;
	/**
	 * Written by updateLocation() on the server thread and read when a request is built and by
	 * canSendHighScore(); it stays null until a network location has been found.
	 */
	static Location location;
	static String locationAddrLine;
	/**
	 * Null before init() and after uninit(); every client* method goes through this thread's
	 * Handler.
	 */
	static ServerConnectionThread thread;

	/**
	 * Resets the URL and upgrade state, starts the server thread, blocks until its Handler is
	 * ready, then queues the startup tasks. After an upgrade the first sync skips the usual wait.
	 */
	static void init() {
		Log.d("Server","init()" + " id is " + Thread.currentThread().getId());

		// log the userId
		Log.d(TAG, "userId = " + userId);

		// Until a sync has succeeded, any stored URL is replaced by the default, so the first
		// contact always goes to the default server.
		if ((UserPrefs.phoneHomeURL == "") || ! UserPrefs.serverCommsEverSuccessful) {
			// we've never synced with a server or have no known server to talk to - set it to default
			UserPrefs.phoneHomeURL = Server.DEFAULT_PHONE_HOME_URL;
			UserPrefs.putString(UserPrefs.PREFKEY_PHONE_HOME_URL, UserPrefs.phoneHomeURL);
			Log.d(TAG, "Set default phone home URL");
		}

		boolean upgraded = false;
		// Any mismatch, older or newer, clears the state that depends on the version, so the next
		// sync rebuilds it from the server.
		if (UserPrefs.currentInstalledVersion.compareTo(SERVER_PROTOCOL_VERSION)!=0) {
			// the app has been upgraded - reset various version dependent flags, so a server sync will fill them in properly
			Log.d(TAG, "Upgraded from " + UserPrefs.currentInstalledVersion + " to " + SERVER_PROTOCOL_VERSION);			

			// clear out old marquee text (they may have been persisted to the database from the previous installed version)
			UserPrefs.putString("MarqueeText1", "");
			UserPrefs.putString("MarqueeText1Expiry", "");
			UserPrefs.putString("MarqueeText2", "");
			UserPrefs.putString("MarqueeText2Expiry", "");
			UserPrefs.putString("MarqueeText3", "");
			UserPrefs.putString("MarqueeText3Expiry", "");
			UserPrefs.putString("MarqueeText4", "");
			UserPrefs.putString("MarqueeText4Expiry", "");
			UserPrefs.putString("MarqueeText5", "");
			UserPrefs.putString("MarqueeText5Expiry", "");

			// set up for complete resync from server
			UserPrefs.serverValuepairID = 0;
			// With value-pair id 0 sent in the request, the server has no record of earlier value
			// pairs being processed, which forces a complete resync.
			UserPrefs.putInt(UserPrefs.PREFKEY_SERVER_VALUEPAIR_ID, UserPrefs.serverValuepairID);

			upgraded = true;
			UserPrefs.currentInstalledVersion = SERVER_PROTOCOL_VERSION;
			UserPrefs.putString(UserPrefs.PREFKEY_CURRENT_INSTALLED_VERSION, UserPrefs.currentInstalledVersion);
		}


		thread = new ServerConnectionThread();
		thread.start();

		/* Wait for the thread to set up its handler before sending it any messages. */
		try {
			// The new thread calls notify() on itself once mHandler is set, and this waits on the
			// same Thread object. The loop re-checks mHandler, so an early or spurious wake-up, or
			// a notify that comes before the wait, can't leave the caller going on with a null
			// Handler.
			synchronized (thread) {
				while (thread.mHandler == null)
					thread.wait();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Messages are handled in the order they are posted, so the location lookup finishes
		// before an immediate sync and the request can carry fresh coordinates.
		clientInitGraphics();
		if (!Sound.soundsInitialised) {
			clientInitSounds();
		}
		clientUpdateLocation();
		// upgraded makes the sync immediate; on a normal start the sync may be delayed until the
		// stored next-sync time.
		clientServerSync(upgraded, false);
	}

	/**
	 * Posts a quit message and drops the reference; Looper.quit() ends the loop without handling
	 * messages still queued, so a delayed sync that is waiting is thrown away.
	 */
	static void uninit() {
		Log.d("Server","uninit()");
		clientQuitServerThread();
		thread = null;
	}

	// converts Java's signed Integer type to unsigned - yeah, yeah, I know...
	private static String unsignedToString(final int i) {
        // Masking into a long keeps the 32 bits as a positive value, e.g. -1 becomes 4294967295.
        long l = i & 0xffffffffL;
        return Long.toString(l);
	}

	/**
	 * Decimal text of userId read as unsigned 32-bit.
	 */
	static String getUserId() {
		return unsignedToString(Server.userId);
	}
	
	// we hash the userid to provide a slightly anonymized id for publication using xor with a random long then signed modulo
	static String getUserIdHashed() {
		long l = Server.userId; 
		long m;
		// For negative l, (-l) XOR 0xffffffff plus 1 equals 2^32 - |l|, which is the unsigned
		// reading of the same bits: -1 gives 0xfffffffe + 1 = 4294967295. A non-negative id is
		// used as it is.
		if (l < 0) {
			// making value positive by inverting bits and adding one converts it to 4 billion, but that's ok
			m = ((-l) ^ 0xffffffffL) + 1;
		} else {			
			m = l;
		}
		// m is never negative and the mask is positive, so the XOR is non-negative and the
		// remainder always falls in 0 to 9999.
		long l2 = (m ^ USERIDMASK) % USERIDMODULO;
		return unsignedToString((int)l2);
	}

	/**
	 * True when sharing is switched on but the initials are null or empty.
	 */
	static
	boolean userNeedsToSetInitialsOrClearShareFlag() {
		// returns true if user has share flag checked, but hasn't yet set their initials
		return UserPrefs.shareHighScores && (UserPrefs.userInitials == null || UserPrefs.userInitials.length() == 0);
	}

	/**
	 * Scores are shared only with sharing on, a known location, a non-empty place name and a
	 * two-letter country code; on failure each input is logged so you can see which one was
	 * missing.
	 */
	static
	boolean canSendHighScore() {
		boolean result = UserPrefs.shareHighScores && 
				Server.location != null &&
				UserPrefs.geocodeLocation != null &&
				UserPrefs.geocodeLocation != "" &&
				UserPrefs.geocodeCountryCode != null && UserPrefs.geocodeCountryCode.length() == 2;
				

		if (! result) {
			Log.d(TAG, "canSendHighScore() fails");
			Log.d(TAG, "canSendHighScore() UserPrefs.shareHighScores = " + UserPrefs.shareHighScores);
			Log.d(TAG, "canSendHighScore() null Server.location = " + (Server.location == null));
			Log.d(TAG, "canSendHighScore() UserPrefs.geocodeLocation = " + (UserPrefs.geocodeLocation == null ? "null" : UserPrefs.geocodeLocation));
			Log.d(TAG, "canSendHighScore() UserPrefs.geocodeCountryCode = " + (UserPrefs.geocodeCountryCode == null ? "null" : UserPrefs.geocodeCountryCode));
		}
		
		return result;
	}

	
	static 
	void clientQuitServerThread() {
		// Message.obtain() takes a message from the shared pool; the Handler returns it to the
		// pool after it is handled.
		Message msg = Message.obtain();
		msg.what = SERVERTASK_QUIT_SERVER_THREAD;
        thread.mHandler.sendMessage(msg);
	}

	static 
	void clientUpdateLocation() {
		Message msg = Message.obtain();
		msg.what = SERVERTASK_UPDATE_LOCATION;
        thread.mHandler.sendMessage(msg);
	}

	/**
	 * Posts a full or lite sync at once when asked to, when the next-sync time has passed, or when
	 * that time lies more than four hours ahead. Otherwise the message is held until
	 * serverNextSyncTime, which is read on the uptimeMillis clock that sendMessageAtTime uses.
	 */
	static 
	void clientServerSync(boolean immediate, boolean onlySendLevelsWithNewScores) {
		Message msg = Message.obtain();
		// The lite flag only picks the message code; the handler turns that code back into
		// doSync's arguments.
		msg.what = onlySendLevelsWithNewScores ?
			SERVERTASK_SYNC_LITE : SERVERTASK_SYNC;

		// we don't really like hammering the servers - the delay mechanism ensure we always have gap between syncs
		if (immediate || UserPrefs.serverNextSyncTime <= SystemClock.uptimeMillis() ||
			UserPrefs.serverNextSyncTime >= SystemClock.uptimeMillis() + SYNC_WAIT_AFTER_SUCCESS) {

			// The third test handles a stale stored time: with now = 1,000,000 and next =
			// 21,000,000, next is above now + 14,400,000, so the sync runs at once instead of
			// waiting about 5.5 hours.
			Log.d(TAG, "clientServerSync requesting immediate server sync. onlySendLevelsWithNewScores=" + onlySendLevelsWithNewScores);
			immediateClientServerSyncEnqueued = true;
			thread.mHandler.sendMessage(msg);
		}
		else
		{
			Log.d(TAG, "clientServerSync requesting server sync postponed until "  + UserPrefs.serverNextSyncTime + ". Time now = " + SystemClock.uptimeMillis() + ". Maximum wait time = " + SYNC_WAIT_AFTER_SUCCESS);
			// The handler calls this method again after each full sync, so there is normally one
			// delayed full sync waiting in the queue.
			thread.mHandler.sendMessageAtTime(msg, UserPrefs.serverNextSyncTime);
		}
	}

	static 
	void clientInitSounds() {
		Message msg = Message.obtain();
		msg.what = SERVERTASK_INIT_SOUNDS;
        thread.mHandler.sendMessage(msg);		
	}		
	
	static 
	void clientInitGraphics() {
		Message msg = Message.obtain();
		msg.what = SERVERTASK_INIT_GRAPHICS;
        thread.mHandler.sendMessage(msg);		
	}		

	/**
	 * Set when an immediate sync is posted and cleared once any sync message has been handled;
	 * updateLocation() checks it so it doesn't queue a second immediate sync.
	 */
	static boolean immediateClientServerSyncEnqueued = false;

	
	/**
	 * Looper thread that owns mHandler; run() publishes the Handler and then loops until a quit
	 * message arrives. All of its work, including the Toasts, runs on this thread, which works
	 * because Looper.prepare() has run here.
	 */
	static class ServerConnectionThread extends Thread {
		public Handler mHandler;

		// JSON field names
		static final String JSON_playerid = "p";
		/**
		 * Keys are short strings, and some constants share the same string; which meaning applies
		 * depends on whether the key sits in the top-level object, a level object or a score
		 * object.
		 */
		static final String JSON_date = "c";
		static final String JSON_locationname = "w";
		static final String JSON_locale = "b";
		static final String JSON_countrycode = "c";
		static final String JSON_location_x = "x";
		static final String JSON_location_y = "y";
		static final String JSON_localsize = "z";
		static final String JSON_highest_processed_valuepair_id = "h";
		static final String JSON_version = "v";
		static final String JSON_languagecode = "o";
		static final String JSON_scores = "ss";
		static final String JSON_levels = "ll";
		static final String JSON_newlevels = "nn";
		static final String JSON_sendlevels = "sl";
		static final String JSON_levelid = "l";
		static final String JSON_levelversion = "q";
		static final String JSON_score = "s";
		static final String JSON_difficulty = "d";
		static final String JSON_fun = "f";
		static final String JSON_initials = "i";
		static final String JSON_datereturned = "a";
		static final String JSON_score_percentile = "a";
		static final String JSON_emeralds = "e";
		static final String JSON_sapphires = "g";
		static final String JSON_slayings = "m";
		static final String JSON_timebonus = "t";
		static final String JSON_playerhighscoresrequest = "getmyscores";
		static final String JSON_playerhighscoresresponse = "r";
		static final String JSON_playcount = "k";
		static final String JSON_playcountsincelastserversync = "n";
		static final String JSON_highscorehash = "j";
		
		/**
		 * Values of the locale field in each returned score, choosing the global, national or
		 * local table it fills.
		 */
		static final int JSON_locale_global = 1;
		static final int JSON_locale_national = 2;
		static final int JSON_locale_local = 3;

		static final String JSON_marquee_string_1 = "mq1"; 
		static final String JSON_marquee_string_2 = "mq2"; 
		static final String JSON_marquee_string_3 = "mq3"; 
		static final String JSON_marquee_string_4 = "mq4"; 
		static final String JSON_marquee_string_5 = "mq5"; 
		
		static final String JSON_requesthighscoresfromserver = "r";

		/**
		 * Top-level response keys that change settings on the device instead of level data.
		 */
		static final String JSON_VALUEPAIR_brick_the_phone = "brick_the_phone"; 
		static final String JSON_VALUEPAIR_set_phone_home_url = "set_server_url"; 
		static final String JSON_VALUEPAIR_set_level_designer_url = "set_ld_url"; 
		static final String JSON_VALUEPAIR_set_upgraded = "set_upgraded"; 
		
		// set up for Cyclic Redundancy Check to create hash of local high score data. 
		private static final int[] crcTable = new int[256];
		
		static {
			// Builds a 256-entry table for byte-wise CRC-32: each entry is its byte index shifted
			// right eight times, XORed with the constant whenever the bit shifted out is 1.
			for (int n=0; n<crcTable.length; n++) {
				int c = n;
				for (int k=7; k>=0; k--) {
			         if ((c&1)==1) c = 0xEDB88320 ^ (c>>>1);
			         else          c =               (c>>>1);
		        }
	            crcTable[n] = c;
	        }
		}
			 
		/**
		 * The order matters: the Looper must be prepared before the Handler is built so the
		 * Handler binds to this thread, and the notify must come after mHandler is set because
		 * init() is waiting for that.
		 */
		@Override
		public void run() {
			Log.d(TAG,"** begin ** id is " + Thread.currentThread().getId());

			MoleMinerApp.setupExceptionHandling();
			Looper.prepare();

			// The Handler is created on this thread, so all its messages are handled here, one at
			// a time.
			mHandler = new Handler() {
				public void handleMessage(Message msg) {
					boolean syncSucceeded;
				    // Handle message coming from other thread.
					Log.d(TAG,"Handling msg " + msg.what);
					switch(msg.what)
					{
						case SERVERTASK_QUIT_SERVER_THREAD:
							// Ends Looper.loop() below, which lets run() return and the thread
							// end.
							getLooper().quit();
							break;

						case SERVERTASK_UPDATE_LOCATION:
							updateLocation(); 
							break;

						case SERVERTASK_SYNC_LITE:
						case SERVERTASK_SYNC:
							long now = SystemClock.uptimeMillis();
							syncSucceeded = false;
							try {
								
								// A full sync sends every level and shows a toast when it
								// succeeds; a lite sync does neither.
								syncSucceeded = doSync(msg.what != SERVERTASK_SYNC_LITE, msg.what == SERVERTASK_SYNC);
							} catch (JSONException e) {
								Log.e(TAG, "JSONException:" + e.toString());
							}								
							immediateClientServerSyncEnqueued = false;
							
							// Success schedules the next sync four hours after this one started
							// and failure ten minutes after; a successful lite sync keeps whatever
							// full sync is already queued. The time is taken before doSync, so the
							// time spent on the network counts toward the gap.
							if (msg.what == SERVERTASK_SYNC || !syncSucceeded) {
								long nextSyncTime = now + (syncSucceeded ? SYNC_WAIT_AFTER_SUCCESS : SYNC_WAIT_AFTER_FAIL);
								UserPrefs.setServerNextSyncTime(nextSyncTime);
								// request another sync at the appropriate time
								clientServerSync(false, false);
							}
							break;
						case SERVERTASK_INIT_SOUNDS:
							initSounds();
							break;
						case SERVERTASK_INIT_GRAPHICS:
							initGraphics();
							break;
					} 
				}
			};

	        // After the thread has fully initialised itself, let the caller of run in this thread/context continue
			Thread t = Thread.currentThread();
			// Locks and notifies the same Thread object that init() waits on.
			synchronized (t) {
				t.notify();	
			}
			
	        // This loop doesn't return until the looper is quit.
			Looper.loop();

			Log.d(TAG,"** end **");
		} 

		/**
		 * Builds one JSON request with the player's details and one object per level, POSTs it,
		 * and returns true only if the reply is HTTP 200 with a body that parses as a JSON object.
		 * It then applies the reply's settings, replaces the high score tables, and on the first
		 * successful sync merges in the player's scores stored on the server.
		 */
		boolean doSync(boolean sendLevelsWithNoPlayerScores, boolean showToastOnSuccessfulComms) throws JSONException {
			
			JSONObject object = new JSONObject();							
			 
			// required fields
			object.put(JSON_version, SERVER_PROTOCOL_VERSION); // version of protocol used by this client
			object.put(JSON_playerid, userId);
			object.put(JSON_initials, (UserPrefs.userInitials.length()>0 ? UserPrefs.userInitials : "-")); // hyphen means no user initials recorded

			// This flag is only set once a first-sync reply has been fully processed, so the
			// request is repeated until that happens.
			if (!UserPrefs.serverCommsEverSuccessful) {
				// send this once to get back the user's previous high scores from the server
				object.put(JSON_playerhighscoresrequest, 1);
			}
			if (Server.location != null) {
				// two decimal places per location coordinate
				object.put(JSON_location_x, Math.round(Server.location.getLongitude()*100)/100.0);
				object.put(JSON_location_y, Math.round(Server.location.getLatitude()*100)/100.0);
			} else {
				object.put(JSON_location_x, 0.0);
				object.put(JSON_location_y, 0.0);
			}
			object.put(JSON_locationname, UserPrefs.geocodeLocation); 
			object.put(JSON_countrycode, UserPrefs.geocodeCountryCode);
			object.put(JSON_localsize, UserPrefs.localDistanceMiles);
			object.put(JSON_highest_processed_valuepair_id, UserPrefs.serverValuepairID);
			object.put(JSON_playcount, UserPrefs.playCount);
			object.put(JSON_playcountsincelastserversync, UserPrefs.playCountSinceLastServerSync);
			try {
				object.put(JSON_languagecode, Locale.getDefault().getLanguage());
			}
			catch (Exception e) {
				// It failed trying to get the language code....?!
				object.put(JSON_languagecode, "xx");				
			}
			// Worked out once, because it decides both which levels are sent and which levels get
			// score fields.
			boolean sendHighScore = canSendHighScore();
						
			JSONArray arr = new JSONArray();			
			for (Level level : LevelPackManager.all_levels.values()) {
				
				// In a lite sync a level is skipped unless sharing is allowed, the level is
				// flagged (or all scores are being resent) and its best score is above 0; a full
				// sync sends every level.
				if (!sendLevelsWithNoPlayerScores && (
					!sendHighScore ||
					!(level.sendScoreToServer || resendAllUserScores) ||
					level.myBestScore.score <= 0)) {
					continue;
				}
				
				JSONObject jlevel = new JSONObject();
				
				// always send this, so we can find local highscores
				jlevel.put(JSON_levelid, level.levelid);
				jlevel.put(JSON_levelversion, level.version);			

				// The hash below needs the stored tables, so they are loaded on demand.
				if (!level.loadedHighScoreData) {
					Database.getLevelHighScores(level);
				}
				
				// The hash joins slots 0 to 2 of the global, national and local tables with ':',
				// for example "500:400:300:...". A level with no global top score sends no hash.
				if (level.globalHighScore[0].score>0) {
					// the global highscore for this level is not blank - send a hash of the
					//   high score table so the server can tell if our data is out of date
					String hashInputString =
						level.globalHighScore[0].score + ":" +
						level.globalHighScore[1].score + ":" +
						level.globalHighScore[2].score + ":" +
						level.nationalHighScore[0].score + ":" +
						level.nationalHighScore[1].score + ":" +
						level.nationalHighScore[2].score + ":" +
						level.localHighScore[0].score + ":" +
						level.localHighScore[1].score + ":" +
						level.localHighScore[2].score;					
						
					jlevel.put(JSON_highscorehash, getCRC32(hashInputString));
				}
				
				// Same test as the lite filter, so a full sync adds score fields only to levels
				// that would also be sent in a lite sync.
				if (sendHighScore && (level.sendScoreToServer || resendAllUserScores) && level.myBestScore.score>0) {
					// only send high score data if there is something to send
					jlevel.put(JSON_score, level.myBestScore.score);
					jlevel.put(JSON_date, level.myBestScore.timeStamp);
					jlevel.put(JSON_timebonus, level.myBestScore.timebonus);
					jlevel.put(JSON_sapphires, level.myBestScore.sapphires);										
					jlevel.put(JSON_slayings, level.myBestScore.slayings);										
					jlevel.put(JSON_emeralds, level.myBestScore.emeralds);										
					jlevel.put(JSON_difficulty, level.myDifficultyRating);										
					jlevel.put(JSON_fun, level.myFunRating);					
				}
				
				arr.put(jlevel);
			}
			object.put(JSON_levels, arr);			
			
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = null;
			HttpPost method = new HttpPost(UserPrefs.phoneHomeURL);
	
	        List<NameValuePair> nvps = new ArrayList<NameValuePair>(1);
			// The request is a single form field whose value is the full JSON text.
			nvps.add(new BasicNameValuePair(Server.HOME_POST_FIELDNAME, object.toString()));
			
			try {
		       method.setEntity(new UrlEncodedFormEntity(nvps));
		       response = httpClient.execute(method);
			} catch (IOException e) {
				Log.e(TAG, "IOException " + e.getMessage());
			}
			
			// Stays false on any IO failure, non-200 status or unparseable body; it is only set
			// true once the reply parses as JSON, even if later level parsing fails.
			boolean result = false;
			// TODO deal with timeout exception etc
			if (response == null) {
				Log.e(TAG, "No response. Network fail?");
			} else {
				int status = response.getStatusLine().getStatusCode();
			    if (HttpStatus.SC_OK!=status) {
		    		Log.e(TAG,"HTTP fail. Expected " + HttpStatus.SC_OK + ", got " + status);
			    } else {
			    	Log.i(TAG, "Response! : ");
			    	JSONObject res = null;
			        try {
			        	String raw_res = EntityUtils.toString(response.getEntity());
						Log.i(TAG, "Response: "+raw_res); 						
						res = new JSONObject(raw_res);
					} catch (ParseException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					if (res==null) {
						Log.e(TAG, "got a response but failed to deserialize it. Protocol error?");
					} else {
						// handshake successful
						result = true;

						// check for some special packet values (no specific level implied) 
						if (!res.isNull(JSON_highest_processed_valuepair_id)) {			
							// Stored so the next request tells the server which value pairs have
							// already been handled.
							UserPrefs.serverValuepairID = res.getInt(JSON_highest_processed_valuepair_id);
							UserPrefs.putInt(UserPrefs.PREFKEY_SERVER_VALUEPAIR_ID, UserPrefs.serverValuepairID);
							Log.d(TAG, "Highest processed valuepaid ID = " + UserPrefs.serverValuepairID);
						}
						
						// Each marquee slot is written only if the reply has that key, so slots
						// that are missing keep their old text.
						if (!res.isNull(JSON_marquee_string_1)) {
							processMarqueeString("MarqueeText1", res.getString(JSON_marquee_string_1));
						}

						if (!res.isNull(JSON_marquee_string_2)) {
							processMarqueeString("MarqueeText2", res.getString(JSON_marquee_string_2));
						}
						
						if (!res.isNull(JSON_marquee_string_3)) {
							processMarqueeString("MarqueeText3", res.getString(JSON_marquee_string_3));
						}

						if (!res.isNull(JSON_marquee_string_4)) {
							processMarqueeString("MarqueeText4", res.getString(JSON_marquee_string_4));
						}

						if (!res.isNull(JSON_marquee_string_5)) {
							processMarqueeString("MarqueeText5", res.getString(JSON_marquee_string_5));
						}						

						// The new URL is stored right away but only used by the next request,
						// because this request's HttpPost has already been built.
						if (!res.isNull(JSON_VALUEPAIR_set_phone_home_url)) {			
							UserPrefs.phoneHomeURL = res.getString(JSON_VALUEPAIR_set_phone_home_url);
							UserPrefs.putString(UserPrefs.PREFKEY_PHONE_HOME_URL, UserPrefs.phoneHomeURL);
							Log.d(TAG, "Phone home URL changed");
						}					
						
						if (!res.isNull(JSON_VALUEPAIR_set_level_designer_url)) {			
							UserPrefs.levelDesignerURL = res.getString(JSON_VALUEPAIR_set_level_designer_url);
							UserPrefs.putString(UserPrefs.PREFKEY_LEVEL_DESIGNER_URL, UserPrefs.levelDesignerURL);
							Log.d(TAG, "Level designer URL changed");
						}
						
						if (!res.isNull(JSON_VALUEPAIR_set_upgraded)) {
							try {
								UserPrefs.upgradeNotifiedByServerValues = Long.parseLong(res.getString(JSON_VALUEPAIR_set_upgraded));
								UserPrefs.putLong("UpgradeNotifiedByServerValues", UserPrefs.upgradeNotifiedByServerValues);		
								// Any value above zero sets the upgrade flag; a value that isn't a
								// number leaves both stored values as they were.
								UserPrefs.upgradeNotifiedByServerFlag = UserPrefs.upgradeNotifiedByServerValues > 0;
								UserPrefs.putBoolean("UpgradeNotifiedByServer", UserPrefs.upgradeNotifiedByServerFlag);										
							} catch (NumberFormatException e) {
								Log.e(TAG, "Error parsing  '" + res.getString(JSON_VALUEPAIR_set_upgraded) + "' as long.");
							}
						}
						
						if (!res.isNull(JSON_playcount)) {
							// update local play count, if it is less than the server's
							// this could happen if the user deletes/reinstalls applications
							int serverPlayCount = res.getInt(JSON_playcount);
							// The count only ever rises, so a smaller server count never replaces
							// the local one.
							if (serverPlayCount > UserPrefs.playCount) {
								Log.d(TAG, "Server reports playcount as " + serverPlayCount + " - device reports playcount as " + UserPrefs.playCount);							
								UserPrefs.playCount = serverPlayCount;
								UserPrefs.putInt("PlayCount", UserPrefs.playCount);
							}
						}
						
						// When this key is present, the rest of the per-level data and the
						// first-sync merge are skipped, but the play count is still reset and the
						// sync still counts as a success.
						if (!res.isNull(JSON_VALUEPAIR_brick_the_phone)) {			
							UserPrefs.brickedMessage = res.getString(JSON_VALUEPAIR_brick_the_phone);
							UserPrefs.brickedVersion = SERVER_PROTOCOL_VERSION;
							UserPrefs.putString("BrickedMessage", UserPrefs.brickedMessage);
							UserPrefs.putString("BrickedVersion", UserPrefs.brickedVersion);
							Log.e(TAG, "Handset bricked at version " + UserPrefs.brickedVersion + ". Message from server: " + UserPrefs.brickedMessage);							
						} else {
							// process fields that refer to a specific level
							// that's all message fields apart from the special ones above
							try {
								// getJSONArray throws if the key is missing or not an array, which
								// jumps to the catch below and also skips the first-sync
								// processing.
								JSONArray jLevels = res.getJSONArray(JSON_levels);
								if (jLevels!=null) {
			    					Level level;
									for (int i=0;i<jLevels.length(); i++) {
										// for each level, deserialize it
										JSONObject jLevel = (JSONObject)jLevels.get(i);
		    							int levelid = jLevel.getInt(JSON_levelid);
		    							level = LevelPackManager.all_levels.get(levelid);
		    							if (level==null) {
											Log.e(TAG, "Unknown levelid in response: " + levelid);
		    							} else {
		    								// The level's tables are cleared first, so any slots
		    								// the server doesn't send end up blank.
		    								level.resetAllHighScores();
		    								int hs_type_index_global = 0;
		    								int hs_type_index_national = 0;
		    								int hs_type_index_local = 0;
		        							JSONArray jScores = jLevel.getJSONArray(JSON_scores);
		        							if (jScores!=null) {
												for (int j=0;j<jScores.length(); j++) {
			    									JSONObject jScore = (JSONObject)jScores.get(j);
			    									Level.HighScore hs = null;
			    									// Each locale fills its own table from slot 0 in the
			    									// order received; entries with any other locale
			    									// value are skipped.
			    									switch (jScore.getInt(JSON_locale)) {
			    									case JSON_locale_global:
			    										hs = level.globalHighScore[hs_type_index_global++];
			    										break;
			    									case JSON_locale_national:
			    										hs = level.nationalHighScore[hs_type_index_national++];
			    										break;
			    									case JSON_locale_local:
			    										hs = level.localHighScore[hs_type_index_local++];
			    										break;
			    									}
			    									if (hs!=null) {
			    										hs.score = jsonGetInt(jScore, JSON_score);
			    										hs.timebonus = jsonGetInt(jScore, JSON_timebonus);
			    										hs.sapphires = jsonGetInt(jScore, JSON_sapphires);
			    										hs.slayings = jsonGetInt(jScore, JSON_slayings);
			    										hs.emeralds = jsonGetInt(jScore, JSON_emeralds);
			    										hs.timeStamp = jsonGetString(jScore, JSON_datereturned);
			    										hs.initials = jsonGetString(jScore, JSON_initials);
			    										hs.locationname = jsonGetString(jScore, JSON_locationname);
			    										hs.setCountryCode(jsonGetString(jScore,  JSON_countrycode));
			    									}
			    								}
			    							}
		        							
		        							// Where the server sends a fun rating for the level,
		        							// it is saved in the same database update as the
		        							// scores.
		        							if (!jLevel.isNull(JSON_fun)) {
		        								// global fun rating returned - store it along with the high scores
		        								level.globalFunRating = (float)jLevel.getDouble(JSON_fun);
		        								Database.updateLevelHighScoresAndGlobalFunRating(level);
		        							} else {
		        								Database.updateLevelHighScores(level);
		        							}
		        						}
									}

									// Reached only after every returned level has been stored, so
									// flags are cleared only when the level array parsed without
									// error.
									if (sendHighScore) {
										// the server has now received our scores, so clear the
										// send-score-to-server flags
	    								for (Level lev : LevelPackManager.all_levels.values())
	    								{
	    									if (lev.sendScoreToServer) {
	    										Database.clearSendScoreToServerFlag(lev);
	    									}
	    								}							
									}
								}
								
								// A missing player-scores array throws here and leaves
								// serverCommsEverSuccessful false, so the next request asks for
								// these scores again.
								if (!UserPrefs.serverCommsEverSuccessful) {
									// on the first successful server sync the server sends us
									// our player's high scores
									jLevels = res.getJSONArray(JSON_playerhighscoresresponse);
									if (jLevels != null) {
				    					Level level;
										for (int i=0;i<jLevels.length(); i++) {
											// for each level, deserialize it
											JSONObject jPlayerHighScore = (JSONObject)jLevels.get(i);
			    							int levelid = jPlayerHighScore.getInt(JSON_levelid);
			    							level = LevelPackManager.all_levels.get(levelid);
			    							if (level==null) {
			    								Log.w(TAG, "Player highscore returned for unknown levelid " + levelid);
			    							}
			    							else 
			    							{
			    								// If the server has a higher highscore for this level,
			    								//   store it locally and to the database as if we had just played it ourselves
			    								if (jsonGetInt(jPlayerHighScore, JSON_score) > level.myLatestScore.score) {
				    								// The server's score is used only if it beats
				    								// myLatestScore, and it is saved as if the player
				    								// had just played the level.
				    								level.myLatestScore.score = jsonGetInt(jPlayerHighScore, JSON_score);
				    								level.myLatestScore.score = jsonGetInt(jPlayerHighScore, JSON_score);
				    								level.myLatestScore.timebonus = jsonGetInt(jPlayerHighScore, JSON_timebonus);
				    								level.myLatestScore.sapphires = jsonGetInt(jPlayerHighScore, JSON_sapphires);
				    								level.myLatestScore.slayings = jsonGetInt(jPlayerHighScore, JSON_slayings);
				    								level.myLatestScore.emeralds = jsonGetInt(jPlayerHighScore, JSON_emeralds);
				    								level.myLatestScore.timeStamp = jsonGetString(jPlayerHighScore, JSON_datereturned);
				    								
				    								Database.updateLevelScores(level, false);
			    								}
			    							}
										} // end for player scores returned
									} // end process player scores

									// Set only after the player scores have been merged; from then
									// on requests stop asking for them and init() keeps the
									// server-supplied URL.
									UserPrefs.serverCommsEverSuccessful = true;
									UserPrefs.putBoolean(UserPrefs.PREFKEY_SERVER_COMMS_EVER_SUCCESSFUL, true);
			
									// restore any missed levelpacks
									Database.restoreLevelPackProgress();
									
								} // process server response if !UserPrefs.serverCommsEverSuccessful

							} catch (JSONException e) {
								Log.e(TAG, "JSONException thrown while parsing response.");
								e.printStackTrace();
							} // catch json exception
							
						} // end else bricked
						
						// reset the summary play count, which is uploaded with all score sync messages, so the server can see a player's overall progress
						// we've done it after the parsing, in case parsing resulted in registered play counts
						UserPrefs.resetPlayCountSinceLastServerSync();
						
						// all scores have now been uploaded, so stop resending them
						Server.resendAllUserScores = false; 
					}
				} // getStatusCode()
			}
			
			// Runs on every path, successful or not, so the client's connections don't stay open.
			httpClient.getConnectionManager().shutdown();

			// Toast.makeText needs a Looper on the calling thread, which run() has set up here.
			if (showToastOnSuccessfulComms && result) {
				Toast toast = Toast.makeText(MoleMinerApp.theAppContext, MoleMinerApp.theResources.getString(R.string.s_highscoresupdated), Toast.LENGTH_SHORT);  							    
				toast.show();
			}
			
			return result;
		}
		
		
		/**
		 * Returns 0 when the field is missing or can't be converted, trying a string parse first;
		 * the text "null" also gives 0.
		 */
		private int jsonGetInt(JSONObject obj, String fieldName) {
			int result = 0;
			
			if (!obj.has(fieldName)) {
				Log.e(TAG, "Field '" + fieldName + "' is missing!");				
			}
			else try {
				result = obj.getInt(fieldName);
			} catch (Exception e1) { 
				try {
					Log.e(TAG, "Field '" + fieldName + "' failed to convert to int, trying string parse");
					String s = obj.getString(fieldName);
					result = s.compareTo("null") == 0 ? 0 : Integer.parseInt(s);
				} catch (Exception e2) { 
					// deal with bombage
					Log.e(TAG, "Field '" + fieldName + "' failed to convert to int");
				}
			}
			
			return result;
		}

		/**
		 * Returns an empty string, never null, when the field is missing or can't be read.
		 */
		private String jsonGetString(JSONObject obj, String fieldName) {
			String result = "";
			
			if (!obj.has(fieldName)) {
				Log.e(TAG, "Field '" + fieldName + "' is missing!");				
			}
			else try {
				result = obj.getString(fieldName);
			} catch (Exception e1) { 
				Log.e(TAG, "Error getting field '" + fieldName + "' as string.");					
			}
			
			return result;
		}

		/**
		 * Same fallbacks as jsonGetInt: 0 when missing, "null" or not a number.
		 */
		private float jsonGetFloat(JSONObject obj, String fieldName) {
			float result = 0;
			
			if (!obj.has(fieldName)) {
				Log.e(TAG, "Field '" + fieldName + "' is missing!");				
			}
			else try {
				result = (float)obj.getDouble(fieldName);
			} catch (Exception e1) { 
				// deal with bombage
				try {
					String s = obj.getString(fieldName);
					result = s.compareTo("null") == 0 ? 0 : Float.parseFloat(s);
				} catch (Exception e2) {
					Log.e(TAG, "Field '" + fieldName + "' failed to convert to float");
				}
			}
			
			return result;
		}
		
		/**
		 * Stores a server marquee text and its expiry time under the key and key + "Expiry", the
		 * same keys init() clears after an upgrade. Texts of three characters or fewer are ignored
		 * completely.
		 */
		private
		void processMarqueeString(String marqueePreferenceKey, String marqueeText) {
			if (marqueeText.length()>3) {
                // process string if it has days to live at the beginning of it
				String marqueeExpiry = "";					
				try {
					// The first three characters give the number of days the text stays valid; 0
					// or less leaves the expiry empty. For example, "007en#Hello" gives an expiry
					// seven days from now.
					int daysValid = Integer.parseInt(marqueeText.substring(0, 3));
					if (daysValid>0) {
						// store a date for when the marquee expires
						Calendar marqueeExpiryDateCal = Calendar.getInstance();
				    	marqueeExpiryDateCal.add(Calendar.DAY_OF_MONTH, daysValid);
				        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.US);
				        marqueeExpiry = sdf.format(marqueeExpiryDateCal.getTime());
					} 
					// Only runs when the three characters parsed, so text without a number prefix
					// is kept whole with no expiry.
					marqueeText = marqueeText.substring(3);
				} catch (Exception e) {
					// set to infinite if no days
					Log.e(TAG, "No days-to-live found at start of marquee text - setting to infinite. marqueePreferenceKey = " + marqueePreferenceKey + "; marqueeText = " + marqueeText);					
				}

				boolean storeMarquee = true;
				// A two-letter language code followed by '#' limits the text to devices with that
				// language: "en#Hello" is stored as "Hello" only on an "en" device. The prefix is
				// removed either way.
				if (marqueeText.length()>3 && marqueeText.charAt(2)=='#') {
					// if marquee text starts with a language code and '#', then only store marquee if language code matches local language code
					if (marqueeText.substring(0, 2).compareToIgnoreCase(Locale.getDefault().getLanguage())==0) { 
						// matches local language - store the text	
					} else {
						// doesn't match - don't store the text
						storeMarquee = false; 						
					}
					// while we're here, lose the language stuff or the marquee 
					marqueeText = marqueeText.substring(3);
				}
				
				// The expiry is written first, and an empty expiry replaces any older one for this
				// slot.
				if (storeMarquee) {
					UserPrefs.putString(marqueePreferenceKey + "Expiry", marqueeExpiry);
					UserPrefs.putString(marqueePreferenceKey, marqueeText);
				}
			}
		}
		
		final
		void initSounds() {
			Sound.initSounds();
		}
		
		final
		void initGraphics() {
			Graphics.init();
		}

		/**
		 * Works through the string's bytes in the platform's default charset: it starts from all
		 * ones, does one table lookup per byte, and inverts the result at the end.
		 * Integer.toHexString drops leading zeros, so the hash can be shorter than eight hex
		 * digits.
		 */
		private String getCRC32(String inputString) {
			final byte[] bytes = inputString.getBytes();
			int crc = 0xFFFFFFFF;
			for (int inputByte : bytes) {
				// Bytes above 127 sign-extend to negative ints, but masking with 0xff after the
				// XOR still gives a valid table index.
				int a = crcTable[(crc^inputByte) & 0xff];
				int b = crc>>>8;
				crc = a ^ b;
			}
			return Integer.toHexString(~crc);
		}

		/**
		 * Takes the last known network location, reverse-geocodes it, and stores a country code
		 * and a place name of up to 30 characters. If the place name changes, it shows a toast and
		 * asks for an immediate sync so the server learns the new location.
		 */
		final
		void updateLocation() {
			LocationManager locationManager = (LocationManager)MoleMinerApp.theAppContext.getSystemService(Context.LOCATION_SERVICE);
			// Only the cached location is read and no new fix is requested; null leaves the stored
			// location and place name as they were.
			Location l = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (l==null) {
				Log.w(TAG, "Location service failed to give us a location");
			} else {
				Server.location = l;					
				Geocoder gc = new Geocoder(MoleMinerApp.theAppContext);
				if (gc==null) {
					Log.w(TAG, "No Geocoder installed");
				} else {
					try
					{
						List<Address> list = gc.getFromLocation(Server.location.getLatitude(), Server.location.getLongitude(), 1);
						String lcc = null;
						String placename = null;
						if (list!=null && list.size()>0) {
							Address a = list.get(0);
							Log.d(TAG, "Location address is " + a.toString());
							Server.locationAddrLine = a.getAddressLine(0);

							// get the two letter country code for this place, falling back to the default locale
							lcc = a.getCountryCode();
							// If the address has no two-letter country code, the country of the
							// default locale is used instead.
							if  (lcc==null || lcc.length() != 2) {
								try {
									lcc = Locale.getDefault().getCountry();
								}
								catch (Exception e) {
									// TODO: handle exception
								}
							}

							// Tries the locality, then the sub-admin area, then the admin area,
							// taking the first one that isn't empty.
							placename = a.getLocality(); // often returns null, even when there is a name
							if (placename == null || placename.length()==0) {
								// try for city or county names
								placename = a.getSubAdminArea();
								if (placename == null || placename.length()==0) {
									// try for region
									placename = a.getAdminArea();
								}
							}
							if (placename!=null && placename.length()>0) {
								// if a place or city name was found, check if this location is within the USA or Canada
								// if we're sure it is, we may need to append a two letter state abbreviation							
								if (lcc.compareToIgnoreCase("US")==0 || lcc.compareToIgnoreCase("CA")==0) {
									// A state abbreviation is added when the admin area differs
									// from the place name, or when it is New York, where the state
									// and city names are the same.
									String adminArea = a.getAdminArea();
									if (adminArea != null && (adminArea.compareToIgnoreCase(placename)!=0 ||
										// special exception for New York, since this is both a state and a city
										adminArea.compareToIgnoreCase("NEW YORK")==0 || adminArea.compareToIgnoreCase("NUEVO YORK")==0)) {
										// probably is a valid state, so append abbreviated state name to make it more unique and useful for leaderboards
										String stateAbbreviation = Level.getStateAbbreviationFromFullName(adminArea);
										// The name is cut to 26 characters so that ", " plus two
										// letters makes at most 30, which fits the limit applied
										// when the name is stored.
										if (stateAbbreviation.length()==2) {
											// the full state name lookup was successful
											// limit place name to 26 characters before appending the state
											placename = ((placename.length() < 26) ? placename : placename.substring(0, 26)) + ", " + stateAbbreviation;
										}
									}								
								}
							} else if (UserPrefs.geocodeLocation == "" && lcc.length()==2) {
								// we have no idea where they are - use the country name as the location
								placename = Level.getCountryFromCode(lcc);
							}
						} else {
							Log.w(TAG, "getFromLocation empty or null");
						} 
						// if geocoder fails, use user's already-set locale as a fallback option

						if  (lcc==null || lcc.length() != 2) {
							try {
								lcc = Locale.getDefault().getCountry();
							}
							catch (Exception e) {
								// TODO: handle exception
							}
						}
						// The stored country code is only replaced by a two-letter value; anything
						// else keeps the previous one.
						if (lcc!=null && lcc.length() == 2) {
							UserPrefs.geocodeCountryCode = lcc;
							UserPrefs.putString(UserPrefs.PREFKEY_GEOCODE_COUNTRY_CODE, UserPrefs.geocodeCountryCode);
						}
						// if we have found a place name, update it and if it differs from the old location then announce it and sync scores
						if (placename!=null && placename.length()>0) {
							String oldLocation = UserPrefs.geocodeLocation;
							// Names of 30 characters or more are cut to the first 30.
							UserPrefs.geocodeLocation = ((placename.length() < 30) ? placename : placename.substring(0, 30));  
							UserPrefs.putString(UserPrefs.PREFKEY_GEOCODE_LOCATION, UserPrefs.geocodeLocation);

							// The comparison ignores case, so a change only in letter case gives
							// no toast and no sync.
							if ((oldLocation == null || oldLocation.compareToIgnoreCase(UserPrefs.geocodeLocation)!=0) && UserPrefs.geocodeCountryCode.length()==2 && MoleMinerApp.theAppContext != null) {
								// location has changed
								Toast toast = Toast.makeText(MoleMinerApp.theAppContext, String.format(MoleMinerApp.theResources.getString(R.string.s_locationsetto), UserPrefs.geocodeLocation, Level.getCountryFromCode(UserPrefs.geocodeCountryCode)), Toast.LENGTH_LONG);  							    
								toast.show();

								// request a quick sync to inform the server of our new location,
								// unless an immediate sync is already queued
								if (!immediateClientServerSyncEnqueued)
									Server.clientServerSync(true, false);
							}
						} // update from geocoder search was not null
					} catch (IOException e) {
						Log.w(TAG, "Geocoder threw an exception!");
					} // catch geocoder
				} // update from geocoder was available
			} // update from location was available
		} // updateLocation()
		
	} // ServerThread class
} // outer Server class
