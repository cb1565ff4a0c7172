/*
 * Keeps the game's level and level-pack data in one SQLite database through static methods that
 * share a single open handle, db, obtained through the nested SQLiteOpenHelper subclass. init must
 * run first. It builds the helper and opens the database. On a fresh install that creates both
 * tables and installs the built-in packs; on an older version it runs the upgrade, which saves
 * player progress, rebuilds the packs and writes the progress back. At startup loadLevels reads
 * every pack and a light set of level columns into LevelPackManager's maps, and the layout and
 * score columns are read later, on demand, by getLevelAllData and getLevelHighScores. Later score,
 * rating and pack-progress changes are written back row by row, mostly through updateLevel and
 * updatePack, which hold a database reference for the length of each write.
 */
package com.calneza.moleminer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;

public class Database {
	private final static String TAG = "Database";
		
	/**
	 * Column names of the levels table. They must match the literal names in LEVELS_TABLE_CREATE,
	 * because that SQL spells the names out rather than using these constants.
	 */
	public final static String KEY_LEVELID = "levelid";
	public final static String KEY_VERSION = "version";
	public final static String KEY_OWNERID = "ownerid";
	public final static String KEY_SEQUENCE = "sequence";
	
	public final static String KEY_PUBLISHED = "published";
	
	public final static String KEY_NAME = "name";
	public final static String KEY_DESCRIPTION = "description";
	public final static String KEY_AUTHOR = "author";
	public final static String KEY_GLOBAL_DIFFICULTY_RATING = "globaldifficultyrating";
	public final static String KEY_GLOBAL_FUN_RATING = "globalfunrating";
	public final static String KEY_MY_DIFFICULTY_RATING = "mydifficultyrating";
	public final static String KEY_MY_FUN_RATING = "myfunrating";
	public final static String KEY_SIZE_X = "sizex";
	public final static String KEY_SIZE_Y = "sizey";
	public final static String KEY_WRAP_X = "wrapx";
	public final static String KEY_WRAP_Y = "wrapy";
	public final static String KEY_TIME_BONUS = "timebonus";
	public final static String KEY_PASSMARK = "passmark";
	public final static String KEY_BORDER = "border";
	public final static String KEY_FLOOR = "floor";
	public final static String KEY_WALL1 = "wall1";
	public final static String KEY_WALL2 = "wall2";
	public final static String KEY_WALL3 = "wall3";
	public final static String KEY_WALL4 = "wall4";
	public final static String KEY_LAYOUT = "layout";

	/**
	 * Set to 1 when a level's score or rating changes and still has to go to the server;
	 * loadLevels fully loads every level that has it set.
	 */
	public final static String KEY_SEND_SCORE_TO_SERVER = "sendscoretoserver";
	
	// Score column names, used with one of the KEYP_ prefixes below
	public final static String KEYS_SCORE = "score";
	/**
	 * Same text as KEY_TIME_BONUS, but the two never clash because score columns always carry a
	 * prefix, as in mybest_timebonus next to the plain timebonus column.
	 */
	public final static String KEYS_TIME_BONUS = "timebonus";
	public final static String KEYS_SAPPHIRES = "sapphires";
	public final static String KEYS_SLAYINGS = "slayings";
	public final static String KEYS_EMERALDS_REMAINING = "emeralds_remaining";
	public final static String KEYS_INITIALS = "initials";
	public final static String KEYS_LOCATION_NAME = "locationname";
	public final static String KEYS_COUNTRY_CODE = "countrycode";
	public final static String KEYS_TIMESTAMP = "timestamp";
	
	// Prefixes for the "my best" and "my latest" attempt scores
	public final static String KEYP_MY_BEST = "mybest_";		// prefixed
	public final static String KEYP_MY_LATEST = "mylatest_";	// prefixed
	
	// Prefixes for the global, national and local high scores
	public final static String KEYP_GHS1 = "ghs1_";
	public final static String KEYP_GHS2 = "ghs2_";
	public final static String KEYP_GHS3 = "ghs3_";
	public final static String KEYP_NHS1 = "nhs1_";
	public final static String KEYP_NHS2 = "nhs2_";
	public final static String KEYP_NHS3 = "nhs3_";
	public final static String KEYP_LHS1 = "lhs1_";
	public final static String KEYP_LHS2 = "lhs2_";
	public final static String KEYP_LHS3 = "lhs3_";
	
	/**
	 * Changing the name makes SQLiteOpenHelper open a different file, which starts over with
	 * onCreate.
	 */
	private final static String DATABASE_NAME = "moleminer";
	
	private final static String PACKS_TABLE = "packs";
	/**
	 * Raising this number makes getWritableDatabase call onUpgrade on existing installs, which
	 * reinstalls the built-in packs while keeping player progress.
	 */
	private final static int DATABASE_VERSION = 25;
	
	/**
	 * Both fields are static and shared by every method. db is set by open, and also by onCreate
	 * and onUpgrade while the helper is still opening.
	 */
	private static DatabaseHelper DBHelper;

	private static SQLiteDatabase db;
	
	/**
	 * SQLite does not enforce declared lengths such as varchar(30), so this bound holds only where
	 * callers apply it.
	 */
	public final static int MAX_LENGTH_LOCATION_NAME = 30;
	public final static String HIGHSCORE_INITIALS_NOT_PROVIDED = "-";
	
	/**
	 * Builds the six score columns for one prefix, for example mybest_score through
	 * mybest_timestamp. The literal names must stay equal to the KEYS_ constants, because
	 * getScoreIndexes looks columns up by those constants.
	 */
	private static String makeScoreFieldsDef( String fnp ) {
		return 
			fnp + "score int(8) DEFAULT 0, " +
			fnp + "timebonus int(6) DEFAULT 0, " +
			fnp + "sapphires int(6) DEFAULT 0, " +
			fnp + "slayings int(6) DEFAULT 0, " +
			fnp + "emeralds_remaining int(6) DEFAULT 0, " +
			fnp + "timestamp datetime DEFAULT NULL";
	}

	/**
	 * Adds initials, location name and country code to the six score columns, nine columns per
	 * prefix. The comma goes before the prefix so the pieces join as ...DEFAULT NULL,ghs1_initials
	 * char(2)....
	 */
	private static String makeHighScoreFieldsDef( String fnp ) {
		return 
			makeScoreFieldsDef(fnp) + ("," + fnp) + "initials char(2) DEFAULT '', " +
			fnp + "locationname varchar(" + Database.MAX_LENGTH_LOCATION_NAME + ") DEFAULT '', " +
			fnp + "countrycode char(2) DEFAULT ''";
	}
	
	private final static String LEVELS_TABLE = "levels";
	/**
	 * The levels table holds 26 fixed columns, plus 6 each for the best and latest scores and 9
	 * each for the nine high-score slots, 119 columns in all, with levelid as the primary key.
	 */
	private final static String LEVELS_TABLE_CREATE =
                "create table levels (levelid bigint(20) not null primary key, " +
                "version int(6) not null default 1, " +
                "ownerid bigint(20) not null, " +
                "sequence int(6) not null, " +
                "published boolean default false, " +
                "sendscoretoserver boolean default false, " +
                "name varchar(128) not null, " +
                "description varchar(512), " +
                "author varchar(128), " +
                "globaldifficultyrating float, " +
                "globalfunrating float, " +
                "mydifficultyrating int(1) default 0, " +
                "myfunrating int(1) default 0, " +
                "sizex int(4) not null, " +
                "sizey int(4) not null, " +
                "wrapx boolean default false, " +
                "wrapy boolean default false, " +
                "timebonus int(6) not null, " +
                "passmark int(3) not null, " +
                "border varchar(20) not null, " +
                "floor varchar(20) not null, " +
                "wall1 varchar(20) not null, " +
                "wall2 varchar(20) not null, " +
                "wall3 varchar(20) not null, " +
                "wall4 varchar(20) not null, " +
                "layout varchar(4000) not null, " +
                makeScoreFieldsDef(KEYP_MY_BEST) + "," + 
                makeScoreFieldsDef(KEYP_MY_LATEST) + "," +
                makeHighScoreFieldsDef(KEYP_GHS1) + "," + 
                makeHighScoreFieldsDef(KEYP_GHS2) + "," + 
                makeHighScoreFieldsDef(KEYP_GHS3) + "," + 
                makeHighScoreFieldsDef(KEYP_NHS1) + "," + 
                makeHighScoreFieldsDef(KEYP_NHS2) + "," + 
                makeHighScoreFieldsDef(KEYP_NHS3) + "," + 
                makeHighScoreFieldsDef(KEYP_LHS1) + "," + 
                makeHighScoreFieldsDef(KEYP_LHS2) + "," + 
                makeHighScoreFieldsDef(KEYP_LHS3) + ")";
                
	
	/**
	 * One row per pack, keyed by ownerid, which levels share through their own ownerid column.
	 * currentLevel and highestLevel are spelled as literals in the pack update methods, loadLevels
	 * and restoreLevelPackProgress, so a rename must reach those strings too.
	 */
	private final static String PACKS_TABLE_CREATE =
                "create table " + PACKS_TABLE + " (ownerid bigint(20) not null primary key, " +
                "name varchar(128) not null, " +
                "description varchar(512), " +
                "author varchar(128), " +
                "currentLevel int(4) not null DEFAULT 0, " +
                "highestLevel int(4) not null DEFAULT 0)";

	/**
	 * Opens the database file and chooses between creating and upgrading it by comparing the
	 * stored version with DATABASE_VERSION.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

		@Override
		public void onCreate(SQLiteDatabase sqlDb) {
			sqlDb.execSQL(PACKS_TABLE_CREATE);
			sqlDb.execSQL(LEVELS_TABLE_CREATE);
			// getWritableDatabase has not returned yet, so open() has not set db. Assigning it
			// here lets any of this class's methods that run inside installBuiltInPacks reach the
			// database being created.
			db = sqlDb;
			LevelPackManager.installBuiltInPacks();
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion );
			// Keep best/latest scores and player ratings for each level, reinstall the built-in packs,
			// then write the kept values back and restore pack progress
			if (oldVersion < 4) {
				Log.w(TAG, "Modifying levels table - adding version column");
				db.execSQL("ALTER TABLE levels ADD COLUMN version INT(6) NOT NULL DEFAULT 1");
			}

			// Kept progress is keyed by levelid. latestScores gets an entry exactly when
			// bestScores does, so the restore loop can read both with the same key.
			HashMap<Integer, Level.Score> bestScores = new HashMap<Integer, Level.Score>();
			HashMap<Integer, Level.Score> latestScores = new HashMap<Integer, Level.Score>();
			HashMap<Integer, Integer> playerRatings = new HashMap<Integer, Integer>();
			int levelid;
			Level.Score score, latestScore;
			int playerRating;
			Cursor cursor = db.query(LEVELS_TABLE, null, null, null, null, null, null);
			if (cursor.moveToFirst()) {
				do {
					levelid = cursor.getInt(cursor.getColumnIndex(KEY_LEVELID));
					// Only retrieve best and latest scores if a score is set for best
					score = new Level.Score();
					latestScore = new Level.Score();
					Database.readScoreFromCursor(cursor, score, Database.getScoreIndexes(cursor, KEYP_MY_BEST));
					// A best score of 0 counts as never played. For example, a row with
					// mybest_score 0 keeps neither its best nor its latest score, even if
					// mylatest_score is nonzero.
					if (score.score > 0) {
						Database.readScoreFromCursor(cursor, latestScore, Database.getScoreIndexes(cursor, KEYP_MY_LATEST));
						Log.i(TAG, "Upgrade read best score "+score.score+" from level "+levelid);
						bestScores.put(levelid, score);
						latestScores.put(levelid, latestScore);
					}
					else {
						Log.i(TAG, "Upgrade skipped no-score from level "+levelid);
					}
					// Only the fun rating is kept. mydifficultyrating is not read, so reinstalled
					// rows return to its default of 0.
					playerRating = cursor.getInt(cursor.getColumnIndex(KEY_MY_FUN_RATING));
					if (playerRating > 0) {
						Log.i(TAG, "Upgrade read player rating "+playerRating+" from level "+levelid);
						playerRatings.put(levelid, playerRating);
					}
					else {
						Log.i(TAG, "Upgrade skipped no-rating from level "+levelid);
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
			// Now shoot packs and all levels with ownerid belonging to a pack, and then re-initialise
			db.execSQL("DELETE FROM " + LEVELS_TABLE + " WHERE " + KEY_OWNERID + " IN (SELECT ownerID FROM " + PACKS_TABLE + ")");
			db.execSQL("DELETE FROM " + PACKS_TABLE);
			// The parameter shadows the static field, and the helper is still inside
			// getWritableDatabase, so the field is pointed at this handle before
			// installBuiltInPacks runs and before updateLevel below reads it.
			Database.db = db;
			LevelPackManager.installBuiltInPacks();
			
			// Now put back the progress that was kept above
			Set<Integer> hsKeys = bestScores.keySet();
			ContentValues hsValues = new ContentValues();
			// updateLevel matches by levelid, so a kept score whose level is no longer in any
			// reinstalled pack updates no row and is lost.
			for (Integer levelidKey : hsKeys) {
				levelid = levelidKey.intValue();
				Log.i(TAG, "Upgrade wrote best score "+bestScores.get(levelidKey).score+" from level "+levelid);
				Database.writeScoreToContent(hsValues, bestScores.get(levelidKey), Database.KEYP_MY_BEST);
				Database.writeScoreToContent(hsValues, latestScores.get(levelidKey), Database.KEYP_MY_LATEST);
				Database.updateLevel(levelid, hsValues);
				hsValues.clear();
			}
			Set<Integer> ratingKeys = playerRatings.keySet();
			ContentValues ratingValues = new ContentValues();
			for (Integer levelidKey : ratingKeys) {
				levelid = levelidKey.intValue();
				Log.i(TAG, "Upgrade wrote player rating "+playerRatings.get(levelidKey)+" from level "+levelid);
				ratingValues.put(Database.KEY_MY_FUN_RATING, playerRatings.get(levelidKey));
				Database.updateLevel(levelid, ratingValues);
				ratingValues.clear();
			}
			// force LevelPackManager to redo its DB setup
			LevelPackManager.packs = null;
			LevelPackManager.init();
			// Runs after init because it looks levels up in LevelPackManager.all_levels. It
			// recomputes each pack's highestLevel from the restored mybest scores.
			Database.restoreLevelPackProgress();
			UserPrefs.serverNextSyncTime = SystemClock.uptimeMillis();
		}
	}
    
	/**
	 * Must run before any other method here, and only after MoleMinerApp.theAppContext is set. The
	 * open() call is what triggers onCreate or onUpgrade when needed.
	 */
	public static void init() {
		DBHelper = new DatabaseHelper( MoleMinerApp.theAppContext );
		open();
	}
	
	/**
	 * Derives each pack's highestLevel from saved progress. The query groups the rows with a
	 * positive mybest_score by ownerid and takes max(sequence) per group. SQLite fills the bare
	 * levelid column from the row that holds that maximum.
	 */
	public static void restoreLevelPackProgress() {
		Log.i(TAG, "Restoring levelpack progress...");
		// For each owner, get the highest-sequence level with a mybest>0 score
		
		Cursor cursor = db.query(true, LEVELS_TABLE, new String[]{KEY_LEVELID, "max(" + KEY_SEQUENCE + ")", KEY_OWNERID}, KEYP_MY_BEST + KEYS_SCORE + " > 0",  null, KEY_OWNERID, null, null, null);
		
		Level thisLevel;
		if (cursor.moveToFirst()) {
			do {
				// Levels missing from all_levels, or with no pack, are skipped, so own and
				// downloaded levels never touch the packs table.
				thisLevel = LevelPackManager.all_levels.get(cursor.getInt(cursor.getColumnIndex(KEY_LEVELID)));
				if ((thisLevel != null) && (thisLevel.pack != null)) {
					// The level after the highest scored one, capped at the last level of the pack
					if (thisLevel.sequence+1 < thisLevel.pack.levels.size()) {
						thisLevel.pack.highestLevelNumber = thisLevel.sequence+1;
					}
					else {
						thisLevel.pack.highestLevelNumber = thisLevel.pack.levels.size() - 1;
					}
					Log.i(TAG, "Levelpack " + thisLevel.pack.ownerId + " highestLevelNumber set to " + thisLevel.pack.highestLevelNumber + " - highest scored levelid " + thisLevel.levelid);
					// Both values are ints, so building the SQL by concatenation needs no quoting.
					// The in-memory pack and its row end up with the same number.
					db.execSQL("UPDATE "
	                        + PACKS_TABLE
	                        + " SET highestLevel = " + thisLevel.pack.highestLevelNumber + " WHERE " + KEY_OWNERID + " = " + thisLevel.pack.ownerId);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
	}
    
    /**
     * getWritableDatabase first runs onCreate or onUpgrade when the file is new or its version is
     * older. It throws SQLException if the database cannot be opened.
     */
    public static void open() throws SQLException {
        db = DBHelper.getWritableDatabase();
    }
    
    /**
     * Sets db to null, so open() must run again before any other method here, since they all
     * dereference db.
     */
    public static void close() {
        DBHelper.close();
        db = null;
    }
    
    /**
     * A null score writes nothing, and the matching columns keep their stored values; otherwise
     * all six columns for the prefix are set.
     */
    private static void writeScoreToContent( ContentValues values, Level.Score score, String fnp ) {
    	if (score!=null) {
	    	values.put( fnp + KEYS_SCORE, score.score );
	    	values.put( fnp + KEYS_TIME_BONUS, score.timebonus );
	    	values.put( fnp + KEYS_SAPPHIRES, score.sapphires );
	    	values.put( fnp + KEYS_SLAYINGS, score.slayings );
	    	values.put( fnp + KEYS_EMERALDS_REMAINING, score.emeralds );
	    	values.put( fnp + KEYS_TIMESTAMP, score.timeStamp );
    	}
    }

    /**
     * The HighScore is passed where a Score is expected, so its six score columns go through
     * writeScoreToContent and only the three extra fields are added here.
     */
    private static void writeHighScoreToContent( ContentValues values, Level.HighScore hs, String fnp ) {
    	if (hs!=null) {
    		writeScoreToContent( values, hs, fnp );
	    	values.put( fnp + KEYS_INITIALS, hs.initials );
	    	values.put( fnp + KEYS_LOCATION_NAME, hs.locationname );
	    	values.put( fnp + KEYS_COUNTRY_CODE, hs.countrycode );
    	}
    }
    
    /**
     * The order of this array is the contract with readScoreFromCursor: slot 0 is the score and
     * slot 5 is the timestamp.
     */
    private static int[] getScoreIndexes( final Cursor cursor, final String fnp ) {
    	final int[] indexes = {
    			cursor.getColumnIndex( fnp + KEYS_SCORE ),
    			cursor.getColumnIndex( fnp + KEYS_TIME_BONUS ),
    			cursor.getColumnIndex( fnp + KEYS_SAPPHIRES ),
    			cursor.getColumnIndex( fnp + KEYS_SLAYINGS ),
    			cursor.getColumnIndex( fnp + KEYS_EMERALDS_REMAINING ),
    			cursor.getColumnIndex( fnp + KEYS_TIMESTAMP )
    	};
    	return indexes;
    }
    
    /**
     * Reads slots 0 to 5 only, which lets readHighScoreFromCursor pass its nine-slot array
     * unchanged.
     */
    private static void readScoreFromCursor( Cursor cursor, Level.Score score, int[] indexes ) {
    	score.score = cursor.getInt( indexes[0] );
    	score.timebonus = cursor.getInt( indexes[1] );
    	score.sapphires = cursor.getInt( indexes[2] );
    	score.slayings = cursor.getInt( indexes[3] );
    	score.emeralds = cursor.getInt( indexes[4] );
    	score.timeStamp = cursor.getString( indexes[5] );
    }
    
    /**
     * Extends the getScoreIndexes order with initials, location name and country code at slots 6
     * to 8, as readHighScoreFromCursor expects.
     */
    private static int[] getHighScoreIndexes( final Cursor cursor, final String fnp ) {
    	final int[] indexes = {
    			cursor.getColumnIndex( fnp + KEYS_SCORE ),
    			cursor.getColumnIndex( fnp + KEYS_TIME_BONUS ),
    			cursor.getColumnIndex( fnp + KEYS_SAPPHIRES ),
    			cursor.getColumnIndex( fnp + KEYS_SLAYINGS ),
    			cursor.getColumnIndex( fnp + KEYS_EMERALDS_REMAINING ),
    			cursor.getColumnIndex( fnp + KEYS_TIMESTAMP ),
    			cursor.getColumnIndex( fnp + KEYS_INITIALS ),
    			cursor.getColumnIndex( fnp + KEYS_LOCATION_NAME ),
    			cursor.getColumnIndex( fnp + KEYS_COUNTRY_CODE ),
    	};
    	return indexes;
    }
    
    private static void readHighScoreFromCursor( Cursor cursor, Level.HighScore hs, int[] indexes ) {
    	readScoreFromCursor( cursor, hs, indexes );
    	hs.initials = cursor.getString( indexes[6] );
    	hs.locationname = cursor.getString( indexes[7] );
    	// The country code goes through setCountryCode, while the other two strings are stored
    	// directly.
    	hs.setCountryCode( cursor.getString( indexes[8] ) );
    }

    /**
     * Every level write funnels through here. It reopens a closed handle, holds a reference across
     * the update, and matches the row by levelid passed as a bound argument.
     */
    private static void updateLevel( int levelid, ContentValues values ) {
        String rowId = Integer.toString(levelid);
        if (!db.isOpen())
        	open();
    	db.acquireReference();
        db.update(LEVELS_TABLE, values, KEY_LEVELID+"=?", new String[]{ rowId });
        db.releaseReference();
    }

    /**
     * Replaces the best score only when the latest is strictly higher. With best 100 and latest
     * 120, the best becomes a copy of the latest and both prefixes are written. With latest 100 or
     * 90, only the mylatest_ columns change.
     */
    public static void updateLevelScores( Level level, boolean markToSendToServer ) {
    	ContentValues values = new ContentValues();
    	if (level.myLatestScore.score > level.myBestScore.score) {
    		level.myLatestScore.copyTo( level.myBestScore );
    		// This flag is set on the Level object only; this method does not write it to the
    		// database.
    		if( markToSendToServer ) level.highScoreAchievedSinceLastSync = true;
    		
    		writeScoreToContent( values, level.myBestScore, KEYP_MY_BEST );
    	}
    	
    	writeScoreToContent( values, level.myLatestScore, KEYP_MY_LATEST );
    	
    	// Marking the row as well as the object means loadLevels picks the level up again after a
    	// restart, until clearSendScoreToServerFlag resets it.
    	if( markToSendToServer ) {
    		level.sendScoreToServer = true;
    		values.put( KEY_SEND_SCORE_TO_SERVER, SQLITE_TRUE );
    	}
    	
    	updateLevel( level.levelid, values );
    }

	/**
	 * Writes up to nine high-score slots, three each from the global, national and local arrays,
	 * in one update. Null slots are skipped and keep their stored columns. Each array needs at
	 * least three entries.
	 */
	private static void updateLevelHighScoresHelper(Level level, ContentValues values) {	
    	writeHighScoreToContent( values, level.globalHighScore[0], KEYP_GHS1 );
    	writeHighScoreToContent( values, level.globalHighScore[1], KEYP_GHS2 );
    	writeHighScoreToContent( values, level.globalHighScore[2], KEYP_GHS3 );
    	writeHighScoreToContent( values, level.nationalHighScore[0], KEYP_NHS1 );
    	writeHighScoreToContent( values, level.nationalHighScore[1], KEYP_NHS2 );
    	writeHighScoreToContent( values, level.nationalHighScore[2], KEYP_NHS3 );
    	writeHighScoreToContent( values, level.localHighScore[0], KEYP_LHS1 );
    	writeHighScoreToContent( values, level.localHighScore[1], KEYP_LHS2 );
    	writeHighScoreToContent( values, level.localHighScore[2], KEYP_LHS3 );
    	updateLevel( level.levelid, values );
	}
	
	public static void updateLevelHighScores(Level level) {
    	ContentValues values = new ContentValues();
    	updateLevelHighScoresHelper(level, values);
	}
    
	/**
	 * The rating joins the same ContentValues, so the rating and the high scores land in a single
	 * update.
	 */
	public static void updateLevelHighScoresAndGlobalFunRating(Level level) {
    	ContentValues values = new ContentValues();
    	values.put( KEY_GLOBAL_FUN_RATING, level.globalFunRating );
    	updateLevelHighScoresHelper(level, values);
	}
    
    /**
     * Changing the fun rating also sets the send flag, so a rating change alone is enough for the
     * level to be treated as having data to send.
     */
    public static void updateLevelFunRating( Level level ) {
    	ContentValues values = new ContentValues();
    	values.put( KEY_MY_FUN_RATING, level.myFunRating );
    	level.sendScoreToServer = true;
    	values.put( KEY_SEND_SCORE_TO_SERVER, SQLITE_TRUE );
    	updateLevel( level.levelid, values );
    }
    
    /**
     * Written as 1 and 0, and read back in loadLevels with getShort and a nonzero test.
     */
    private static final short SQLITE_TRUE = 1;
    private static final short SQLITE_FALSE = 0;

    /**
     * Loads the columns that loadLevels leaves out, once per level. loadedAllData guards the work,
     * and loadedHighScoreData is set too, since the high scores come from the same row.
     */
    public static void getLevelAllData(Level level) {
    	if (!level.loadedAllData) {
    		if (!db.isOpen())
    			open();
        	db.acquireReference();
    		Cursor cursor = db.query(LEVELS_TABLE, null, KEY_LEVELID+"=?", new String[]{String.valueOf(level.levelid)}, null, null, null, null);
			// When the row is gone, the reference is released and both flags stay false, so a
			// later call queries again.
			if (!cursor.moveToFirst()) {
				Log.e(TAG, "** UNEXPECTED ERROR: Level not in database now, but must have been at startup?!");
				db.releaseReference();
				cursor.close();
			}
			else {
				level.rawlayout = cursor.getString( cursor.getColumnIndex( KEY_LAYOUT ) );
				level.wrapX = cursor.getInt( cursor.getColumnIndex( KEY_WRAP_X ) ) != 0;
				level.wrapY = cursor.getInt( cursor.getColumnIndex( KEY_WRAP_Y ) ) != 0;
				level.idBorder = cursor.getString( cursor.getColumnIndex( KEY_BORDER ) );
				level.idFloor = cursor.getString( cursor.getColumnIndex( KEY_FLOOR ) );
				// idWalls must already hold at least four entries; wall1 to wall4 map to indexes 0
				// to 3.
				level.idWalls[0] = cursor.getString( cursor.getColumnIndex( KEY_WALL1 ) );
				level.idWalls[1] = cursor.getString( cursor.getColumnIndex( KEY_WALL2 ) );
				level.idWalls[2] = cursor.getString( cursor.getColumnIndex( KEY_WALL3 ) );
				level.idWalls[3] = cursor.getString( cursor.getColumnIndex( KEY_WALL4 ) );
				level.timeBonus = cursor.getInt( cursor.getColumnIndex( KEY_TIME_BONUS ) );
				level.passmarkPercent = cursor.getInt( cursor.getColumnIndex( KEY_PASSMARK ) );
	
				readScoreFromCursor( cursor, level.myBestScore, Database.getScoreIndexes( cursor, KEYP_MY_BEST ));
				readScoreFromCursor( cursor, level.myLatestScore, Database.getScoreIndexes( cursor, KEYP_MY_LATEST ));
				readHighScoreFromCursor( cursor, level.globalHighScore[0], Database.getHighScoreIndexes( cursor, KEYP_GHS1 ));
				readHighScoreFromCursor( cursor, level.globalHighScore[1], Database.getHighScoreIndexes( cursor, KEYP_GHS2 ));
				readHighScoreFromCursor( cursor, level.globalHighScore[2], Database.getHighScoreIndexes( cursor, KEYP_GHS3 ));
				readHighScoreFromCursor( cursor, level.nationalHighScore[0], Database.getHighScoreIndexes( cursor, KEYP_NHS1 ));
				readHighScoreFromCursor( cursor, level.nationalHighScore[1], Database.getHighScoreIndexes( cursor, KEYP_NHS2 ));
				readHighScoreFromCursor( cursor, level.nationalHighScore[2], Database.getHighScoreIndexes( cursor, KEYP_NHS3 ));
				readHighScoreFromCursor( cursor, level.localHighScore[0], Database.getHighScoreIndexes( cursor, KEYP_LHS1 ));
				readHighScoreFromCursor( cursor, level.localHighScore[1], Database.getHighScoreIndexes( cursor, KEYP_LHS2 ));
				readHighScoreFromCursor( cursor, level.localHighScore[2], Database.getHighScoreIndexes( cursor, KEYP_LHS3 ));
				db.releaseReference();
				level.loadedHighScoreData = true;
	    		level.loadedAllData = true;
    			cursor.close();
			}
    	}
    }

    /**
     * A lighter form of getLevelAllData that reads only the nine high-score slots and sets only
     * loadedHighScoreData, so a later getLevelAllData still reads the full row.
     */
    public static void getLevelHighScores(Level level) {
    	if (!level.loadedHighScoreData) {
    		if (!db.isOpen())
    			open();
        	db.acquireReference();
    		Cursor cursor = db.query(LEVELS_TABLE, null, KEY_LEVELID+"=?", new String[]{String.valueOf(level.levelid)}, null, null, null, null);
			if (!cursor.moveToFirst()) {
				Log.e(TAG, "** UNEXPECTED ERROR: Level not in database now, but must have been at startup?!");
				db.releaseReference();
				cursor.close();
			}
			else {
				readHighScoreFromCursor( cursor, level.globalHighScore[0], Database.getHighScoreIndexes( cursor, KEYP_GHS1 ));
				readHighScoreFromCursor( cursor, level.globalHighScore[1], Database.getHighScoreIndexes( cursor, KEYP_GHS2 ));
				readHighScoreFromCursor( cursor, level.globalHighScore[2], Database.getHighScoreIndexes( cursor, KEYP_GHS3 ));
				readHighScoreFromCursor( cursor, level.nationalHighScore[0], Database.getHighScoreIndexes( cursor, KEYP_NHS1 ));
				readHighScoreFromCursor( cursor, level.nationalHighScore[1], Database.getHighScoreIndexes( cursor, KEYP_NHS2 ));
				readHighScoreFromCursor( cursor, level.nationalHighScore[2], Database.getHighScoreIndexes( cursor, KEYP_NHS3 ));
				readHighScoreFromCursor( cursor, level.localHighScore[0], Database.getHighScoreIndexes( cursor, KEYP_LHS1 ));
				readHighScoreFromCursor( cursor, level.localHighScore[1], Database.getHighScoreIndexes( cursor, KEYP_LHS2 ));
				readHighScoreFromCursor( cursor, level.localHighScore[2], Database.getHighScoreIndexes( cursor, KEYP_LHS3 ));
				db.releaseReference();
				level.loadedHighScoreData = true;
    			cursor.close();
			}
    	}
    }

    /**
     * Same pattern as updateLevel, but matches the packs row by the pack's ownerId.
     */
    static void updatePack(LevelPack pack, ContentValues values) {
        String rowId = Integer.toString(pack.ownerId);
        if (!db.isOpen())
        	open();
    	db.acquireReference();
        db.update(PACKS_TABLE, values, KEY_OWNERID+"=?", new String[] { rowId });
        db.releaseReference();
    }

    /**
     * The column names are written as literals here and in updatePackHighestLevelNum, and must
     * match PACKS_TABLE_CREATE.
     */
    static void updatePackCurrentLevelNum(LevelPack pack) {
    	ContentValues values = new ContentValues();
    	values.put( "currentLevel", pack.currentLevelNumber );
    	updatePack(pack, values);
    }

    static void updatePackHighestLevelNum(LevelPack pack) {
    	ContentValues values = new ContentValues();
    	values.put( "highestLevel", pack.highestLevelNumber );
    	updatePack(pack, values);
    }

    /**
     * Inserts the name, description and author; currentLevel and highestLevel take their schema
     * default of 0. True is returned in every case.
     */
    public static boolean insertNewLevelPack(LevelPack pack) {

        ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_OWNERID, pack.ownerId);

		initialValues.put(KEY_NAME, pack.name);
		initialValues.put(KEY_DESCRIPTION, pack.description);
        initialValues.put(KEY_AUTHOR, pack.author);
        
		db.acquireReference();
		db.insert(PACKS_TABLE, "", initialValues);
		db.releaseReference();

        return true;
    }
    
    /**
     * Removes only the levels row. The maps in LevelPackManager are not touched here.
     */
    public static void deleteLevel(Level level) {
        if (!db.isOpen())
        	open();
    	db.acquireReference();
        String rowId = Integer.toString(level.levelid);
        db.delete(LEVELS_TABLE, KEY_LEVELID+"=?", new String[] { rowId });
        db.releaseReference();
    }
    
    
    /**
     * Acts as an upsert decided from memory. If LevelPackManager.all_levels already holds the
     * levelid, the row is updated; otherwise a new row is inserted with the levelid added.
     */
    public static boolean insertNewLevel(Level level) {
        ContentValues initialValues = new ContentValues();
        
        boolean existsAlready = LevelPackManager.all_levels.containsKey(level.levelid);

   		initialValues.put(KEY_VERSION, level.version);
   		initialValues.put(KEY_OWNERID, level.ownerid);
   		initialValues.put(KEY_SEQUENCE, level.sequence);
     	initialValues.put(KEY_PUBLISHED, level.published);
     	
   		initialValues.put(KEY_NAME, level.name);
   		initialValues.put(KEY_DESCRIPTION, level.description);
   		initialValues.put(KEY_AUTHOR, level.author);
    
   		initialValues.put(KEY_GLOBAL_DIFFICULTY_RATING, level.globalDifficultyRating);
   		initialValues.put(KEY_GLOBAL_FUN_RATING, level.globalFunRating);
   		
   		initialValues.put(KEY_SIZE_X, level.sizeX);
   		initialValues.put(KEY_SIZE_Y, level.sizeY);
   		initialValues.put(KEY_WRAP_X, level.wrapX);
   		initialValues.put(KEY_WRAP_Y, level.wrapY);
   		initialValues.put(KEY_TIME_BONUS, level.timeBonus);
   		initialValues.put(KEY_PASSMARK, level.passmarkPercent);
   		initialValues.put(KEY_BORDER, level.idBorder);
   		initialValues.put(KEY_FLOOR, level.idFloor);
   		initialValues.put(KEY_WALL1, level.idWalls[0]);
   		initialValues.put(KEY_WALL2, level.idWalls[1]);
   		initialValues.put(KEY_WALL3, level.idWalls[2]);
   		initialValues.put(KEY_WALL4, level.idWalls[3]);
   		initialValues.put(KEY_LAYOUT, level.rawlayout);
   		
   		if (!db.isOpen())
   			open();
   		db.acquireReference();
        // The update leaves out levelid, every score column, both player ratings and the send
        // flag, so a reinstalled level keeps the player's progress.
        if (existsAlready) {
	        db.update(LEVELS_TABLE, initialValues, KEY_LEVELID+"=?", new String[] { String.valueOf(level.levelid) });
        }
        else {
        	// levelid is added only for inserts; on the update path it already selects the row.
        	initialValues.put(KEY_LEVELID, level.levelid);
       		db.insert(LEVELS_TABLE, "", initialValues);
        }
   		db.releaseReference();
        return true;
    }

    /**
     * Clears the flag both on the object and in the row, undoing what updateLevelScores and
     * updateLevelFunRating set.
     */
    public static void clearSendScoreToServerFlag( Level level ) {
   		ContentValues values = new ContentValues();
   		level.sendScoreToServer = false;
   		values.put( KEY_SEND_SCORE_TO_SERVER, SQLITE_FALSE );
   		updateLevel( level.levelid, values );
    }
    
    /**
     * Fills the given map with every pack. It then reads the light level columns and places each
     * level in its pack, in my_own_levels or in downloaded_levels, and always in all_levels.
     */
    public static void loadLevels(HashMap<Integer, LevelPack> packs) {
    	int index_levelid;
    	int index_version;
    	int index_ownerid;
    	int index_name;
    	int index_description;
    	int index_author;
    	int index_globalDifficultyRating;
    	int index_globalFunRating;
    	int index_myDifficultyRating;
    	int index_myFunRating;
    	int index_sizex;
    	int index_sizey;
    	int index_published;
    	int index_sequence;
    	int index_sendScoreToServer;

    	int index_packs_ownerid;
    	int index_packs_name;
    	int index_packs_description;
    	int index_packs_author;
    	int index_packs_currentLevelNumber;
    	int index_packs_highestLevelNumber;

    	if (!db.isOpen())
    		open();
    	db.acquireReference();

        // Packs are read first because each level row is matched to its pack by ownerid through
        // this map.
        Cursor packsCursor = db.query(PACKS_TABLE, null, null, null, null, null, null, null);
        if (packsCursor.moveToFirst()) {
           	// Column indexes are looked up once, on the first row, and reused for every later row.
           	index_packs_ownerid = packsCursor.getColumnIndex(KEY_OWNERID);
           	index_packs_name = packsCursor.getColumnIndex(KEY_NAME);
           	index_packs_author = packsCursor.getColumnIndex(KEY_AUTHOR);
           	index_packs_description = packsCursor.getColumnIndex(KEY_DESCRIPTION);
           	index_packs_currentLevelNumber = packsCursor.getColumnIndex("currentLevel");
           	index_packs_highestLevelNumber = packsCursor.getColumnIndex("highestLevel");
           	
            LevelPack pack;
            do {
            	pack = new LevelPack();
            	
               	pack.ownerId = packsCursor.getInt(index_packs_ownerid);
               	pack.name = packsCursor.getString(index_packs_name);
               	pack.author = packsCursor.getString(index_packs_author);
               	pack.description = packsCursor.getString(index_packs_description);
               	pack.currentLevelNumber = packsCursor.getInt(index_packs_currentLevelNumber);
               	pack.highestLevelNumber = packsCursor.getInt(index_packs_highestLevelNumber);
            	
               	packs.put(pack.ownerId, pack);
            	
            } while (packsCursor.moveToNext());
        }
        packsCursor.close();

        // Ordering by ownerid and then sequence keeps each pack's rows together and in play order,
        // so p.levels fills in sequence order and the pack lookup below runs once per owner.
        Cursor cursor = db.query(LEVELS_TABLE, new String[]{KEY_LEVELID, KEY_VERSION, KEY_OWNERID, KEY_NAME, KEY_SEND_SCORE_TO_SERVER, KEY_SEQUENCE, KEY_PUBLISHED, KEY_DESCRIPTION, KEY_AUTHOR, KEY_GLOBAL_DIFFICULTY_RATING, KEY_GLOBAL_FUN_RATING, KEY_MY_DIFFICULTY_RATING, KEY_MY_FUN_RATING, KEY_SIZE_X, KEY_SIZE_Y}, null, null, null, null, KEY_OWNERID+","+KEY_SEQUENCE, null);
        // Levels with a score still to send are loaded fully once the cursor and reference are released
        LinkedList<Level> levelsToLoadFullyRightNow = new LinkedList<Level>();
        if (cursor.moveToFirst()) {
        	index_levelid = cursor.getColumnIndex(KEY_LEVELID);
        	index_version = cursor.getColumnIndex(KEY_VERSION);
           	index_ownerid = cursor.getColumnIndex(KEY_OWNERID);
        	index_name = cursor.getColumnIndex(KEY_NAME);
        	index_published = cursor.getColumnIndex(KEY_PUBLISHED);
        	index_sendScoreToServer = cursor.getColumnIndex(KEY_SEND_SCORE_TO_SERVER);
        	index_sequence = cursor.getColumnIndex(KEY_SEQUENCE);

        	index_description = cursor.getColumnIndex(KEY_DESCRIPTION);
        	index_author = cursor.getColumnIndex(KEY_AUTHOR);
        	index_globalDifficultyRating = cursor.getColumnIndex(KEY_GLOBAL_DIFFICULTY_RATING);
        	index_globalFunRating = cursor.getColumnIndex(KEY_GLOBAL_FUN_RATING);
        	index_myDifficultyRating = cursor.getColumnIndex(KEY_MY_DIFFICULTY_RATING);
        	index_myFunRating = cursor.getColumnIndex(KEY_MY_FUN_RATING);
        	index_sizex = cursor.getColumnIndex(KEY_SIZE_X);
        	index_sizey = cursor.getColumnIndex(KEY_SIZE_Y);

        	int ownerId;
        	LevelPack p = null;
            Level l;
            do {
            	ownerId = cursor.getInt(index_ownerid);
            	// For owners 7, 7, 9, the map is searched on the first 7, reused on the second 7
            	// and searched again on 9. When an owner has no pack, p stays null and the search
            	// repeats on each such row.
            	if (p==null || p.ownerId!=ownerId) {
            		p = packs.get(ownerId);
            	}
            	
            	l = new Level(cursor.getInt(index_levelid));
            	
            	l.pack = p;

                l.version = cursor.getInt(index_version);
               	l.ownerid = ownerId;
               	l.sequence = cursor.getInt(index_sequence);
               	l.published = cursor.getInt(index_published) != 0;
                
               	l.name = cursor.getString(index_name);
               	l.description = cursor.getString(index_description);
               	l.author = cursor.getString(index_author);
               	
               	l.sendScoreToServer = cursor.getShort(index_sendScoreToServer) != 0;
               	if (l.sendScoreToServer) {
               		levelsToLoadFullyRightNow.add(l);
               	}

               	l.globalDifficultyRating = cursor.getFloat(index_globalDifficultyRating);
               	l.globalFunRating = cursor.getFloat(index_globalFunRating);
               	l.myDifficultyRating = cursor.getInt(index_myDifficultyRating);
               	l.myFunRating = cursor.getInt(index_myFunRating);
               	l.sizeX = cursor.getInt(index_sizex);
               	l.sizeY = cursor.getInt(index_sizey);
               	
               	if (p==null) { // not in a pack, so it goes in either my own levels or downloaded levels
               		// Compared with Server.userId, so the split between own and downloaded levels
               		// depends on that value being set before this runs.
               		boolean isMine = l.ownerid==Server.userId;
               		if (isMine)
               			LevelPackManager.my_own_levels.put(l.levelid, l);
               		else
               			LevelPackManager.downloaded_levels.put(l.levelid, l);
               	}
               	else {
               		p.levels.add(l);
               	}
           		LevelPackManager.all_levels.put(l.levelid, l);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.releaseReference();
        
        // Now we're released, it's OK to load levels fully
        for (Level l : levelsToLoadFullyRightNow) {
        	Log.i(TAG, "Getting all data for level "+l.name);
        	// getLevelAllData opens its own query and reference, and marks each level as fully
        	// loaded.
        	getLevelAllData(l);
        }
    }
}
