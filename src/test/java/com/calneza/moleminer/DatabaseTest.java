/*
 * Turns the database the app created back into an older one and checks that reopening it upgrades
 * without losing data.
 */
package com.calneza.moleminer;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DatabaseTest extends AppTestCase
{
	@Test
	public void upgradeFromAnOlderVersionKeepsScoresAndRatingsAndRestoresProgress()
	{
		startMain();
		// Starting the main screen creates the database file; closing it lets the test edit the
		// file directly.
		Database.close();
		SQLiteDatabase old = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("moleminer").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		ContentValues v = new ContentValues();
		v.put("mybest_score", 480);
		v.put("mylatest_score", 300);
		v.put("myfunrating", 4);
		old.update("levels", v, "levelid=?", new String[] { "102" });
		old.execSQL("UPDATE packs SET highestLevel = 0");
		// Marks the file as schema version 24, so the next open sees it as older.
		old.setVersion(24);
		old.close();

		// Cleared so that onCreate loads the packs again from the upgraded database.
		LevelPackManager.packs = null;
		LevelPackManager.all_levels.clear();
		((MoleMinerApp)RuntimeEnvironment.getApplication()).onCreate();

		Level level = LevelPackManager.all_levels.get(102);
		Database.getLevelAllData(level);
		assertEquals(480, level.myBestScore.score);
		assertEquals(300, level.myLatestScore.score);
		assertEquals(4, level.myFunRating);
		assertEquals(3, LevelPackManager.packs.get(1).levels.size());
		// Pack 1's progress, zeroed above, comes back as 2, while pack 2, whose levels were given
		// no scores, stays at 0.
		assertEquals(2, LevelPackManager.packs.get(1).highestLevelNumber);
		assertEquals(0, LevelPackManager.packs.get(2).highestLevelNumber);
	}
}
