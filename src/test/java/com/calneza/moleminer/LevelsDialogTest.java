/*
 * Robolectric tests for the level dialog that MainActivity opens from its level button. The tests
 * cover its expandable list of packs, downloaded levels and own levels, the details page held in a
 * ViewFlipper, the cycling high-score panel, rating, playing and deleting. Each test starts the
 * activity with startMain and opens the dialog. It then drives main.levelsDlg directly or through
 * touch and key events, and checks both the views and the static LevelPackManager maps and
 * Database rows that the dialog reads and writes. Some tests rebuild LevelPackManager from the
 * database to prove that a change was stored and not only held in memory.
 */
package com.calneza.moleminer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class LevelsDialogTest extends AppTestCase
{
	/**
	 * Builds a 4x3 level with the given id, inserts it into the database and registers it in both
	 * all_levels and downloaded_levels, so the dialog lists it among downloaded levels. The tests
	 * call it before startMain so that the dialog built afterwards already includes it.
	 */
	static Level downloadedLevel(int id)
	{
		Level level = new Level(id);
		level.name = "Community " + id;
		level.author = "Someone";
		level.description = "From the level server";
		level.ownerid = 999;
		level.sizeX = 4;
		level.sizeY = 3;
		// The layout has sizeY rows of sizeX characters each, separated by newlines, matching the
		// 4 and 3 set above.
		level.rawlayout = "####\n#@*/\n####";
		// The chained assignment gives the border, the floor and all four wall slots the same
		// image id.
		level.idBorder = level.idFloor = level.idWalls[0] = level.idWalls[1] = level.idWalls[2] = level.idWalls[3] = "bg_default_wall";
		level.timeBonus = 100;
		level.passmarkPercent = 100;
		Database.insertNewLevel(level);
		LevelPackManager.all_levels.put(id, level);
		LevelPackManager.downloaded_levels.put(id, level);
		return level;
	}

	/**
	 * Reads a TextView's text from the dialog; the View overload further down serves rows inside
	 * it, and Java picks between them by the argument's static type.
	 */
	static String text(Dialog d, int id)
	{
		return ((TextView)d.findViewById(id)).getText().toString();
	}

	@Test
	public void listsPacksCommunityAndOwnLevelsWithLockedOnesGrey()
	{
		downloadedLevel(5001);
		MainActivity main = startMain();
		main.findViewById(R.id.level_button).performClick();
		ExpandableListAdapter adapter = main.levelsDlg.adapter;
		// Seven pack groups are followed by two further groups, indexed below as 7 for downloaded
		// levels and 8 for own levels.
		assertEquals(7 + 2, adapter.getGroupCount());
		// Group positions follow the order of packs.list, so the position of the pack with key 1
		// is looked up rather than assumed to be zero.
		int builtin = LevelPackManager.packs.list.indexOf(LevelPackManager.packs.get(1));
		assertEquals(3, adapter.getChildrenCount(builtin));
		View first = adapter.getChildView(builtin, 0, false, null, null);
		View locked = adapter.getChildView(builtin, 1, false, null, null);
		assertEquals("1. First Dig", ((TextView)first.findViewById(R.id.name)).getText().toString());
		assertEquals(Color.WHITE, ((TextView)first.findViewById(R.id.name)).getCurrentTextColor());
		// The second level of a fresh pack is still locked, and its name is drawn grey rather than
		// white.
		assertEquals(Color.GRAY, ((TextView)locked.findViewById(R.id.name)).getCurrentTextColor());
		// Child 0 of the downloaded group is not a level, so the one downloaded level sits at
		// child 1.
		assertEquals(2, adapter.getChildrenCount(7));
		assertEquals("Community 5001", ((Level)adapter.getChild(7, 1)).name);
		assertEquals(2, adapter.getChildrenCount(8));
	}

	@Test
	public void aTapOnARowPlaysTheLevelAndATapOnItsChevronShowsTheDetails()
	{
		MainActivity main = startMain();
		main.findViewById(R.id.level_button).performClick();
		LevelListView list = (LevelListView)main.levelsDlg.dlgLevelPackSelect.findViewById(R.id.LevelListView);
		int builtin = LevelPackManager.packs.list.indexOf(LevelPackManager.packs.get(1));
		list.expandGroup(builtin);
		int firstLevel = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(builtin, 0));
		// The x position of this touch-down decides how the following performItemClick is treated:
		// at x=10 it counts as the chevron, so flipper child 1 (the details) appears and no game
		// starts.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.performItemClick(null, firstLevel, 0);
		assertEquals(1, ((ViewFlipper)main.levelsDlg.dlgLevelPackSelect.findViewById(R.id.flipper)).getDisplayedChild());
		// Back on the details page flips to the list without closing the dialog, so the same list
		// can be tapped again.
		main.levelsDlg.dlgLevelPackSelect.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The second level is still locked: a tap on its middle shows the details, with Play disabled.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 10, 0));
		// The locked level falls back to its details, so nothing is queued in the activity's
		// started intents.
		list.performItemClick(null, firstLevel + 1, 0);
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(1, ((ViewFlipper)main.levelsDlg.dlgLevelPackSelect.findViewById(R.id.flipper)).getDisplayedChild());
		assertFalse(main.levelsDlg.dlgLevelPackSelect.findViewById(R.id.play).isEnabled());
		main.levelsDlg.dlgLevelPackSelect.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 10, 0));
		// At x=200 on the unlocked first level, the tap starts GameActivity directly.
		list.performItemClick(null, firstLevel, 0);
		assertEquals(GameActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void detailsShowTheLevelAndTheBackKeyReturnsToTheList()
	{
		Level level = LevelPackManager.all_levels.get(102);
		MainActivity main = startMain();
		// Set on the in-memory Level, which the details page reads when it opens, so the community
		// rating bar shows 3.5.
		level.globalFunRating = 3.5f;
		main.findViewById(R.id.level_button).performClick();
		LevelsDialog dlg = main.levelsDlg;
		// Opens the details page directly, without going through a list tap.
		dlg.onLevelDetailsClicked(level);
		Dialog d = dlg.dlgLevelPackSelect;
		ViewFlipper flipper = (ViewFlipper)d.findViewById(R.id.flipper);
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals("by Calneza", text(d, R.id.LevelAuthor));
		assertEquals(level.description, text(d, R.id.LevelDescription));
		assertEquals("Passmark: 100%", text(d, R.id.PassmarkPercent));
		// Level 102 is the locked second level of pack 1 in a fresh install, so Play stays
		// disabled.
		assertFalse(d.findViewById(R.id.play).isEnabled());
		assertEquals(View.VISIBLE, d.findViewById(R.id.CommunityRatingSection).getVisibility());
		assertEquals(3.5f, ((RatingBar)d.findViewById(R.id.CommunityRatingBar)).getRating(), 0.01f);
		// The player's own rating section stays hidden here, where no best score was set; the
		// rating test shows it once a best score exists.
		assertEquals(View.GONE, d.findViewById(R.id.YourRatingSection).getVisibility());

		// Back returns the flipper to the list, clears shownLevelDetails and leaves the dialog
		// showing.
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(0, flipper.getDisplayedChild());
		assertNull(dlg.shownLevelDetails);
		assertTrue(d.isShowing());
	}

	@Test
	public void highScoreTableCyclesEveryFiveSeconds()
	{
		Level level = LevelPackManager.all_levels.get(101);
		// Loads the stored score data into the level, then overrides the player's best and the
		// first global entry that the panel will show.
		Database.getLevelAllData(level);
		level.myBestScore.score = 300;
		level.globalHighScore[0].score = 500;
		level.globalHighScore[0].initials = "AB";
		level.globalHighScore[0].locationname = "Leeds";
		MainActivity main = startMain();
		main.findViewById(R.id.level_button).performClick();
		main.levelsDlg.onLevelDetailsClicked(level);
		Dialog d = main.levelsDlg.dlgLevelPackSelect;
		assertEquals(main.getString(R.string.gv_yourpreviousbest) + " 300", text(d, R.id.hsdLine1));
		// After 5000 ms of looper time the panel switches to the world record and shows the table;
		// after another 5000 ms it is back to the previous best, so it alternates between the two.
		idle(5000);
		assertEquals(main.getString(R.string.gv_worldrecord) + ": 500", text(d, R.id.hsdLine1));
		assertEquals(View.VISIBLE, d.findViewById(R.id.highScoresTable).getVisibility());
		assertEquals("500", text(d.findViewById(R.id.globalHS), R.id.hsScore));
		idle(5000);
		assertEquals(main.getString(R.string.gv_yourpreviousbest) + " 300", text(d, R.id.hsdLine1));
	}

	/**
	 * The same lookup for a view inside the dialog, such as the globalHS row, whose hsScore child
	 * is read.
	 */
	static String text(View v, int id)
	{
		return ((TextView)v.findViewById(id)).getText().toString();
	}

	@Test
	public void playFromTheDetails()
	{
		MainActivity main = startMain();
		main.findViewById(R.id.level_button).performClick();
		main.levelsDlg.onLevelDetailsClicked(LevelPackManager.all_levels.get(101));
		main.levelsDlg.dlgLevelPackSelect.findViewById(R.id.play).performClick();
		assertEquals(GameActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Starting the game from the details page also drops the activity's reference to the
		// dialog.
		assertNull(main.levelsDlg);
	}

	@Test
	public void ratingALevelIsStoredAndMarkedForTheServer()
	{
		Level level = LevelPackManager.all_levels.get(101);
		Database.getLevelAllData(level);
		level.myBestScore.score = 120;
		MainActivity main = startMain();
		main.findViewById(R.id.level_button).performClick();
		main.levelsDlg.onLevelDetailsClicked(level);
		Dialog d = main.levelsDlg.dlgLevelPackSelect;
		assertEquals(View.VISIBLE, d.findViewById(R.id.YourRatingSection).getVisibility());
		RatingBar bar = (RatingBar)d.findViewById(R.id.YourRatingBar);
		// Calls the listener as a user drag to 4 stars would, with fromUser true.
		bar.getOnRatingBarChangeListener().onRatingChanged(bar, 4, true);
		assertEquals(4, level.myFunRating);
		assertTrue(level.sendScoreToServer);
		assertEquals(main.getString(R.string.ld_myrating), text(d, R.id.YourRatingTitle));
		// Clearing packs and all_levels and then calling init reloads every level from the
		// database, so the reloaded level proves that the rating and the send flag were stored.
		LevelPackManager.packs = null;
		LevelPackManager.all_levels.clear();
		LevelPackManager.init();
		Level reloaded = LevelPackManager.all_levels.get(101);
		assertEquals(4, reloaded.myFunRating);
		assertTrue(reloaded.sendScoreToServer);
	}

	@Test
	public void ownLevelsCannotBeRated()
	{
		Level level = LevelPackManager.all_levels.get(101);
		// Owning the level hides the rating section, even though a best score exists.
		level.ownerid = Server.userId;
		level.myBestScore.score = 120;
		MainActivity main = startMain();
		main.findViewById(R.id.level_button).performClick();
		main.levelsDlg.onLevelDetailsClicked(level);
		assertEquals(View.GONE, main.levelsDlg.dlgLevelPackSelect.findViewById(R.id.YourRatingSection).getVisibility());
	}

	@Test
	public void deletingTheCurrentDownloadedLevelFallsBackToTheFirst()
	{
		Level level = downloadedLevel(5002);
		MainActivity main = startMain();
		// Makes the downloaded level current; this starts a game, whose intent the next line
		// consumes.
		main.onLevelSelected(level);
		shadowOf(main).getNextStartedActivity();
		main.findViewById(R.id.level_button).performClick();
		main.levelsDlg.onLevelDetailsClicked(level);
		Dialog d = main.levelsDlg.dlgLevelPackSelect;
		assertEquals(View.VISIBLE, d.findViewById(R.id.delete).getVisibility());
		d.findViewById(R.id.delete).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the work posted by the confirmation run before the maps are checked.
		idle(0);
		assertFalse(LevelPackManager.all_levels.containsKey(5002));
		assertFalse(LevelPackManager.downloaded_levels.containsKey(5002));
		// The current level falls back to 101, the first level of pack 1, and the main screen's
		// indicator shows its name.
		assertEquals(101, LevelPackManager.currentLevel.levelid);
		assertEquals("First Dig", ((TextView)main.findViewById(R.id.level_indicator)).getText().toString());
		LevelPackManager.packs = null;
		LevelPackManager.all_levels.clear();
		LevelPackManager.init();
		assertFalse(LevelPackManager.all_levels.containsKey(5002));
	}
}
