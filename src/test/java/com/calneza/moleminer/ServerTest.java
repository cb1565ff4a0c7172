/*
 * Robolectric tests of the client's server traffic. They cover the full sync (score upload,
 * tables, marquee texts and server settings), the brick message, and the online level browser with
 * paging, sorting, download and play. They also cover an unreachable level server, the own-levels
 * login details and refresh, and record verification after a game. A test that needs the server
 * starts a Python process on port 2500 with JSON files it writes, and waits until the port accepts
 * a connection. The @After method kills that process and restores the default time zone.
 * Background work is awaited with waitFor, which alternates between running the main looper and
 * sleeping the real thread.
 */
package com.calneza.moleminer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs that talk to the game's servers, against stubs/game_server.py, which each test starts.
 */
@Config(shadows = ServerTest.OnePlaceGeocoder.class)
public class ServerTest extends AppTestCase
{
	/**
	 * The URL the full sync hands out as set_ld_url and that the browser tests open; the
	 * unanswered-server test uses port 2501, where nothing listens.
	 */
	static final String STAND_IN_LD_URL = "http://www.level-server.example:2500/ld/";
	/**
	 * One hour in milliseconds, the unit of SimpleTimeZone offsets.
	 */
	static final long HOUR = 3600000;
	/**
	 * Null in tests that start no server, which stopServer checks.
	 */
	Process server;
	/**
	 * Captured when the test instance is created, so stopServer can undo the zones that the sync
	 * test installs.
	 */
	TimeZone defaultZone = TimeZone.getDefault();

	/** The geocoder answers every location with the place that the test put the phone in. */
	@Implements(Geocoder.class)
	public static class OnePlaceGeocoder
	{
		/**
		 * Static and shared by every test; placeThePhoneIn replaces it, and getFromLocation
		 * returns it alone whatever the coordinates and maxResults.
		 */
		static Address place;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults)
		{
			return Collections.singletonList(place);
		}
	}

	/**
	 * Writes the value pairs to a temporary file; levels null means the checked-in
	 * stubs/levels.json is served instead.
	 */
	void startServer(String valuepairs, String levels) throws Exception
	{
		File pairs = File.createTempFile("valuepairs", ".json");
		Files.writeString(pairs.toPath(), valuepairs);
		String levelsPath = "stubs/levels.json";
		if (levels != null)
		{
			File f = File.createTempFile("levels", ".json");
			Files.writeString(f.toPath(), levels);
			levelsPath = f.getPath();
		}
		// Error output is merged into standard output, so the process has one stream.
		server = new ProcessBuilder("python3", "stubs/game_server.py", "--port", "2500", "--valuepairs", pairs.getPath(), "--levels", levelsPath)
			.redirectErrorStream(true).start();
		// Polls up to 100 times at 50 ms, about 5 seconds; a successful connect, closed at once,
		// shows that the process is listening.
		for (int i = 0; i < 100; i++)
		{
			try (Socket s = new Socket("127.0.0.1", 2500))
			{
				return;
			}
			catch (Exception e)
			{
				Thread.sleep(50);
			}
		}
		fail("the game server stand-in did not start");
	}

	@After
	public void stopServer() throws Exception
	{
		// Restored first, and even when no server was started.
		TimeZone.setDefault(defaultZone);
		if (server != null)
		{
			server.destroy();
			// Waiting for the process to end frees port 2500 before the next test starts its own.
			server.waitFor();
		}
	}

	static void waitFor(BooleanSupplier condition) throws Exception
	{
		// At most 500 rounds, each running 10 ms of looper time and then sleeping 10 ms of real
		// time, so worker threads and main-thread callbacks both advance; the final assertion
		// reports a timeout.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
		{
			idle(10);
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** A sync as the phone would send it, made by the test, e.g. from an earlier install. */
	static void postSync(String json) throws Exception
	{
		// Sends phonehomerequest=<URL-encoded json> as a form body to the same URL the app syncs
		// with, and requires HTTP 200.
		HttpURLConnection c = (HttpURLConnection)new URL(Server.DEFAULT_PHONE_HOME_URL).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream())
		{
			out.write(("phonehomerequest=" + URLEncoder.encode(json, "UTF-8")).getBytes("UTF-8"));
		}
		assertEquals(200, c.getResponseCode());
		c.getInputStream().close();
	}

	/**
	 * Points the geocoder at the given place and gives the enabled network provider a last known
	 * fix at the coordinates.
	 */
	static void placeThePhoneIn(double latitude, double longitude, String locality, String adminArea, String countryCode)
	{
		OnePlaceGeocoder.place = new Address(Locale.ROOT);
		OnePlaceGeocoder.place.setLocality(locality);
		OnePlaceGeocoder.place.setAdminArea(adminArea);
		OnePlaceGeocoder.place.setCountryCode(countryCode);
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		LocationManager lm = (LocationManager)RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
	}

	@Test
	public void syncSendsScoresAndBringsDownTablesTextsAndSettings() throws Exception
	{
		// Five value pairs with ids 1 to 5: two marquee texts, the level designer URL, an upgraded
		// value of 4 and the server URL, so serverValuepairID ends at 5.
		startServer("[{\"id\":1,\"key\":\"mq1\",\"value\":\"001en#Hello miners\"},"
				+ "{\"id\":2,\"key\":\"mq2\",\"value\":\"000fr#Bonjour\"},"
				+ "{\"id\":3,\"key\":\"set_ld_url\",\"value\":\"" + STAND_IN_LD_URL + "\"},"
				+ "{\"id\":4,\"key\":\"set_upgraded\",\"value\":\"4\"},"
				+ "{\"id\":5,\"key\":\"set_server_url\",\"value\":\"" + Server.DEFAULT_PHONE_HOME_URL + "\"}]", null);
		int me = Server.userId;
		// Before the app runs, the server receives one sync as this user, carrying k 500 and 777
		// on level 102, and one as another player with 900 on level 101; the app's first sync then
		// brings back its own play count, score and pack progress.
		postSync("{\"p\":" + me + ",\"k\":500,\"i\":\"MM\",\"c\":\"GB\",\"w\":\"Leeds\",\"x\":-1.55,\"y\":53.8,\"z\":150,\"h\":0,"
				+ "\"ll\":[{\"l\":102,\"s\":777,\"c\":\"20260101\",\"t\":5}]}");
		postSync("{\"p\":99,\"k\":1,\"i\":\"OT\",\"c\":\"GB\",\"w\":\"York\",\"x\":-1.08,\"y\":53.96,\"z\":150,\"h\":0,"
				+ "\"ll\":[{\"l\":101,\"s\":900,\"c\":\"20260102\",\"t\":7}]}");
		UserPrefs.putString(UserPrefs.PREFKEY_USER_INITIALS, "MM");
		UserPrefs.refresh();
		// the first fix in the USA already gets its state
		placeThePhoneIn(30.27, -97.74, "Austin", "Texas", "US");
		// the sync is made at 14:xx local time
		long afternoon = (14 - ZonedDateTime.now(ZoneOffset.UTC).getHour()) * HOUR;
		// Offset that puts the local hour at 14; when it exceeds ten hours, a day is subtracted.
		// For example, at 02 UTC 14-2=12 becomes -12, and 02 minus 12 hours is 14 on the previous
		// day.
		if (afternoon > 10 * HOUR)
			afternoon -= 24 * HOUR;
		TimeZone.setDefault(new SimpleTimeZone((int)afternoon, "afternoon"));

		startMain();
		// The state is abbreviated in geocodeLocation, while the toast below spells out the
		// country.
		waitFor(() -> UserPrefs.serverCommsEverSuccessful && UserPrefs.playCount == 500 && UserPrefs.geocodeLocation.equals("Austin, TX"));
		assertEquals("US", UserPrefs.getPrefs().getString(UserPrefs.PREFKEY_GEOCODE_COUNTRY_CODE, ""));
		waitFor(() -> ShadowToast.showedToast("Location set to Austin, TX, United States"));
		// the first sync brings back the player's own scores and the pack progress
		waitFor(() -> LevelPackManager.all_levels.get(102).myBestScore.score == 777 && LevelPackManager.packs.get(1).highestLevelNumber == 2);
		assertEquals("Hello miners", UserPrefs.getPrefs().getString(UserPrefs.PREFKEY_MARQUEE_TEXT_1, ""));
		// Only the first of the two marquee texts is stored.
		assertEquals("", UserPrefs.getPrefs().getString(UserPrefs.PREFKEY_MARQUEE_TEXT_2, ""));
		assertTrue(UserPrefs.createMarqueeText(UserPrefs.getPrefs()).contains("Hello miners"));
		// the one-day text still shows 13 hours later
		TimeZone.setDefault(new SimpleTimeZone((int)(afternoon + 13 * HOUR), "13 hours later"));
		// Moving the zone 13 hours on moves the local clock forward, and the text is kept.
		assertTrue(UserPrefs.createMarqueeText(UserPrefs.getPrefs()).contains("Hello miners"));
		assertEquals(STAND_IN_LD_URL, UserPrefs.getPrefs().getString(UserPrefs.PREFKEY_LEVEL_DESIGNER_URL, ""));
		// set_upgraded 4 arrives as upgradeNotifiedByServerValues and also sets the flag.
		assertEquals(4, UserPrefs.upgradeNotifiedByServerValues);
		assertTrue(UserPrefs.upgradeNotifiedByServerFlag);
		assertEquals(5, UserPrefs.serverValuepairID);
		Level level = LevelPackManager.all_levels.get(101);
		waitFor(() -> level.globalHighScore[0].score == 900);
		assertEquals("OT", level.globalHighScore[0].initials);

		// a completed level's score goes up and comes back in the tables
		Database.getLevelAllData(level);
		// A new latest score of 950 and a rating of 4 are written through Database, and the toast
		// queue is reset, so the later toast check sees only this sync's toast.
		level.myLatestScore.score = 950;
		level.myLatestScore.timeStamp = "20261215";
		Database.updateLevelScores(level, true);
		level.myFunRating = 4;
		Database.updateLevelFunRating(level);
		ShadowToast.reset();
		Server.clientServerSync(true, false);
		// The send flag going false shows that the forced sync uploaded the score; 950 then heads
		// the global table and pushes 900 to second place.
		waitFor(() -> level.globalHighScore[0].score == 950 && !level.sendScoreToServer);
		assertEquals("MM", level.globalHighScore[0].initials);
		assertEquals(900, level.globalHighScore[1].score);
		assertEquals(950, level.localHighScore[0].score);
		// The only rating sent is 4, so the global fun rating comes back as 4.
		assertEquals(4f, level.globalFunRating, 0.01f);
		waitFor(() -> ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.s_highscoresupdated)));
		// A successful sync schedules the next one SYNC_WAIT_AFTER_SUCCESS ahead, and checking for
		// more than half of that allows for elapsed time.
		waitFor(() -> UserPrefs.serverNextSyncTime > SystemClock.uptimeMillis() + Server.SYNC_WAIT_AFTER_SUCCESS / 2);
		// A fresh Level read from the database proves that the returned tables were stored.
		Level stored = new Level(101);
		Database.getLevelAllData(stored);
		assertEquals(950, stored.globalHighScore[0].score);
		assertEquals(4f, LevelPackManager.all_levels.get(101).globalFunRating, 0.01f);

		// an expired text drops out of the marquee
		UserPrefs.putString(UserPrefs.PREFKEY_MARQUEE_TEXT_1 + UserPrefs.PREFKEY_MARQUEE_TEXT_EXPIRY_SUFFIX, "01-Jan-2020 10:00");
		assertFalse(UserPrefs.createMarqueeText(UserPrefs.getPrefs()).contains("Hello miners"));
		assertEquals("", UserPrefs.getPrefs().getString(UserPrefs.PREFKEY_MARQUEE_TEXT_1, ""));
	}

	@Test
	public void brickMessageBlocksTheMenu() throws Exception
	{
		// A brick_the_phone pair carries the message to show.
		startServer("[{\"id\":7,\"key\":\"brick_the_phone\",\"value\":\"This version has been retired.\"}]", null);
		MainActivity main = startMain();
		waitFor(() -> UserPrefs.brickedMessage.length() > 0 && UserPrefs.brickedVersion.equals(Server.SERVER_PROTOCOL_VERSION));
		// Pausing and resuming makes MainActivity act on the stored brick message and show it in
		// an alert; cancelling that alert finishes the activity.
		mainController.pause().resume();
		assertTrue(MainActivity.bricked);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("This version has been retired.", shadowOf(alert).getMessage().toString());
		alert.cancel();
		idle(0);
		assertTrue(main.isFinishing());
	}

	/**
	 * JSON for n levels with ids 8001 to 8000+n; the name letter counts down, 'A' + (n-i)%26, so
	 * name order differs from id order. For n=35, level 35 gets "Level A35", which the name sort
	 * puts first.
	 */
	static String manyLevels(int n)
	{
		StringBuilder b = new StringBuilder("[");
		for (int i = 1; i <= n; i++)
		{
			b.append(i > 1 ? "," : "").append("{\"id\":").append(8000 + i).append(",\"name\":\"Level ").append((char)('A' + (n - i) % 26)).append(i)
				.append("\",\"description\":\"d\",\"updated\":\"2026-01-").append(10 + i % 18).append("\",\"author\":\"Tester\",\"authorId\":1234567,\"rating\":")
				.append(i % 5).append(",\"sizeX\":5,\"sizeY\":3,\"wrapX\":0,\"wrapY\":0,\"layout\":[\"#####\",\"#@*./\",\"#####\"],")
				.append("\"border\":\"bg_default_wall\",\"floor\":\"bg_default_floor\",\"walls\":[\"bg_2_064\",\"bg_1_020\",\"bg_3_124\",\"bg_4_177\"],")
				.append("\"timeBonus\":100,\"passmark\":100}");
		}
		return b.append("]").toString();
	}

	ActivityController<LevelBrowser> openLevelBrowser(MainActivity main, String url)
	{
		UserPrefs.putString(UserPrefs.PREFKEY_LEVEL_DESIGNER_URL, url);
		UserPrefs.refresh();
		main.findViewById(R.id.level_button).performClick();
		// Child 0 of the downloaded group opens LevelBrowser; startNext returns the controller of
		// the activity that this started.
		main.levelsDlg.onNonLevelItemClicked(LevelPackManager.packs.size() + LevelsDialog.GROUP_DOWNLOADED, 0);
		return startNext(main, LevelBrowser.class);
	}

	@Test
	public void onlineLevelsAreListedPagedPickedDownloadedAndPlayed() throws Exception
	{
		// 35 levels give a first page of 30, and then a last page of 5 once the list end is
		// reached.
		startServer("[]", manyLevels(35));
		placeThePhoneIn(53.80, -1.55, "Leeds", null, "GB");
		MainActivity main = startMain();
		waitFor(() -> UserPrefs.serverCommsEverSuccessful && UserPrefs.geocodeLocation.equals("Leeds"));
		// The completed own levels go out with the first request and are then cleared from
		// UserPrefs.
		UserPrefs.putString(UserPrefs.PREFKEY_OWN_LEVELS_COMPLETED, "77,78");
		ActivityController<LevelBrowser> controller = openLevelBrowser(main, STAND_IN_LD_URL);
		LevelBrowser browser = controller.get();
		ListView list = (ListView)browser.findViewById(R.id.listView);
		LevelBrowser.LevelListAdapter byRating = browser.adapters[0];
		// a page of 30, then at the end of the list the next page, which is the last
		waitFor(() -> byRating.levelInfos.size() == 35 && byRating.thatsAllFolks);
		assertEquals(35, byRating.getCount());
		// the completed own levels go with the first request, beside the version, not in its place
		String asked = ShadowLog.getLogsForTag("LevelBrowser").stream().map(log -> log.msg).filter(m -> m.startsWith("getting: ")).findFirst().get();
		assertTrue(asked.contains("&v=1") && !asked.contains("&v=77") && asked.contains("=77,78"));
		assertEquals("", UserPrefs.ownLevelsCompleted);

		browser.findViewById(R.id.sortByName).performClick();
		assertEquals(browser.adapters[2], list.getAdapter());
		LevelBrowser.LevelListAdapter byName = browser.adapters[2];
		// The first getView on the new adapter starts fetching that ordering; the row is built
		// again once the data has arrived.
		byName.getView(0, null, list);
		waitFor(() -> byName.levelInfos.size() >= 30);
		View row = byName.getView(0, null, list);
		assertEquals("Level A35", ((TextView)row.findViewById(R.id.toptext)).getText().toString());

		// Selecting the row adds a control with id 123 to it; clicking that downloads the level
		// and finishes the browser with result code 1.
		byName.onItemClick(row, 0);
		row.findViewById(123).performClick();
		waitFor(() -> browser.isFinishing());
		assertEquals(1, shadowOf(browser).getResultCode());
		assertTrue(LevelPackManager.downloaded_levels.containsKey(8035));
		// the result crosses to MainActivity parcelled, as Android hands it on
		Parcel parcel = Parcel.obtain();
		shadowOf(browser).getResultIntent().writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent result = Intent.CREATOR.createFromParcel(parcel);
		// Without this class loader, the Level extra in the unparcelled intent could not be read
		// back.
		result.setExtrasClassLoader(Level.class.getClassLoader());
		// Delivered as the result for request code 1, which makes the downloaded level current.
		shadowOf(main).receiveResult(new Intent(main, LevelBrowser.class), 1, result);
		assertEquals(8035, LevelPackManager.currentLevel.levelid);
		GameActivity game = startNext(main, GameActivity.class).get();
		// Three DPAD_RIGHT moves complete the downloaded level.
		move(game, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(0, game.levelInPlay.diamonds);
		move(game, KeyEvent.KEYCODE_DPAD_RIGHT);
		move(game, KeyEvent.KEYCODE_DPAD_RIGHT);
		int score = game.levelInPlay.player.score;
		assertTrue(game.levelInPlay.levelCompleted);
		// the next sync sends the score, and the record check sees it come back
		Server.clientServerSync(true, false);
		// Waits until the global table's top entry equals the score just made and the game marks
		// the record as verified.
		waitFor(() -> LevelPackManager.all_levels.get(8035).globalHighScore[0].score == score && game.levelInPlay.levelCompletedWithVerifiedRecord);
		// Rebuilding from the database shows that the downloaded level was persisted.
		LevelPackManager.packs = null;
		LevelPackManager.all_levels.clear();
		LevelPackManager.downloaded_levels.clear();
		LevelPackManager.init();
		assertTrue(LevelPackManager.downloaded_levels.containsKey(8035));
	}

	@Test
	public void levelServerThatDoesNotAnswerLeavesTheListEmpty() throws Exception
	{
		// No server is started, so the request to port 2501 gets no answer.
		MainActivity main = startMain();
		LevelBrowser browser = openLevelBrowser(main, "http://www.level-server.example:2501/ld/").get();
		LevelBrowser.LevelListAdapter adapter = browser.adapters[0];
		// The adapter gives up with thatsAllFolks and no rows, and the browser stays open.
		waitFor(() -> adapter.thatsAllFolks);
		assertEquals(0, adapter.getCount());
		assertFalse(browser.isFinishing());
	}

	@Test
	public void myOwnLevelsShowLoginDetailsAndRefreshFromTheServer() throws Exception
	{
		startServer("[]", null);
		UserPrefs.putInt(UserPrefs.PREFKEY_USERID, 4242);
		// initUserId picks up the id just written to the preferences.
		Server.initUserId();
		MainActivity main = startMain();
		UserPrefs.putString(UserPrefs.PREFKEY_LEVEL_DESIGNER_URL, STAND_IN_LD_URL);
		UserPrefs.refresh();
		main.findViewById(R.id.level_button).performClick();
		int myGroup = LevelPackManager.packs.size() + LevelsDialog.GROUP_MY_OWN;
		// Child 0 of the own-levels group shows login details: the user id as the username, the
		// hashed id (different from the plain one) as the password, and the designer URL.
		main.levelsDlg.onNonLevelItemClicked(myGroup, 0);
		Dialog login = ShadowDialog.getLatestDialog();
		assertEquals("4242", ((TextView)login.findViewById(R.id.username)).getText().toString());
		assertEquals(Server.getUserIdHashed(), ((TextView)login.findViewById(R.id.password)).getText().toString());
		assertNotEquals("4242", Server.getUserIdHashed());
		assertEquals(STAND_IN_LD_URL, ((TextView)login.findViewById(R.id.websiteurl)).getText().toString());
		login.findViewById(R.id.cancel_button).performClick();
		assertFalse(login.isShowing());

		// Child 1 refreshes own levels from the server; the group then has three children, the
		// fetched level sitting after the two action rows.
		main.levelsDlg.onNonLevelItemClicked(myGroup, 1);
		assertEquals(main.getString(R.string.ld_refreshinglevels), ShadowToast.getTextOfLatestToast());
		waitFor(() -> LevelPackManager.my_own_levels.containsKey(9005));
		assertEquals(1, LevelPackManager.my_own_levels.size());
		ExpandableListAdapter adapter = main.levelsDlg.adapter;
		assertEquals(3, adapter.getChildrenCount(myGroup));
		assertEquals("My First Level", ((Level)adapter.getChild(myGroup, 2)).name);
	}

	@Test
	public void aRecordMadeInTheGameIsVerifiedByTheLiteSync() throws Exception
	{
		startServer("[]", null);
		UserPrefs.putString(UserPrefs.PREFKEY_USER_INITIALS, "MM");
		UserPrefs.refresh();
		placeThePhoneIn(53.80, -1.55, "Leeds", null, "GB");
		MainActivity main = startMain();
		// Also waits for the sounds, so that the record sound can be checked afterwards.
		waitFor(() -> UserPrefs.serverCommsEverSuccessful && UserPrefs.geocodeLocation.equals("Leeds") && Sound.soundsInitialised);
		main.play();
		GameActivity game = startNext(main, GameActivity.class).get();
		// Six DPAD_RIGHT moves complete the first level.
		for (int i = 0; i < 6; i++)
			move(game, KeyEvent.KEYCODE_DPAD_RIGHT);
		LevelInPlay lip = game.levelInPlay;
		assertTrue(lip.levelCompleted);
		// A possible record is flagged at once, and the sync later confirms it as verified.
		assertTrue(lip.levelCompletedWithPossibleRecord);
		waitFor(() -> lip.levelCompletedWithVerifiedRecord);
		assertEquals(main.getString(R.string.gv_newworldrecord), lip.levelCompletedRecordText1);
		// Confirmation shows the new world record text and plays its sound, while the game stays
		// open.
		assertTrue(shadowOf(Sound.pool).wasResourcePlayed(R.raw.nicholas_congrats_new_world_record_good_show));
		assertFalse(game.isFinishing());
	}
}
