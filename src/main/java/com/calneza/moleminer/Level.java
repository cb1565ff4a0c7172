/*
 * Holds one playable level: its raw layout and grid size, its place in a pack, the player's own
 * best and latest scores, three tiers of three high-score entries, and the ids of its floor,
 * border and wall textures. The texture ids are serialized but the drawables are transient, so
 * ensureGotTextures has to run on a new or deserialized level before its textures are used.
 * ensureGotTextures resolves each id to a drawable resource by name and falls back to built-in
 * defaults. Static helpers turn a two-letter country code into a localized country name, and a
 * U.S. state or Canadian province name into its postal abbreviation.
 */
package com.calneza.moleminer;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import java.io.Serializable;

public class Level implements Serializable
{
	/**
	 * Fixed, so a serialized level, such as one put into an Intent extra, reads back after
	 * compatible field changes.
	 */
	private static final long serialVersionUID = 1L;

	String rawlayout;
	String name;
	String description;
	String author;
	int sizeX;
	int sizeY;
	int sequence;
	int levelid;
	int ownerid;
	
	boolean skipLevelDetailScreenOnPlay = false;
	
	int myFunRating;
	int myDifficultyRating;
		
	int version;

	LevelPack pack;
	
	int passmarkPercent;
	int timeBonus;

	float globalFunRating;
	float globalDifficultyRating;
	// Player-specific high score
	Score myBestScore = new Score();
	Score myLatestScore = new Score();
	
	/**
	 * Each tier holds exactly three entries, created up front so every slot can be reset or filled
	 * without a null check.
	 */
	HighScore[] globalHighScore = new HighScore[] { new HighScore(), new HighScore(), new HighScore() };
	HighScore[] nationalHighScore = new HighScore[] { new HighScore(), new HighScore(), new HighScore() };
	HighScore[] localHighScore = new HighScore[] { new HighScore(), new HighScore(), new HighScore() };

	boolean sendScoreToServer;

	String idFloor;
	String idBorder;
	/**
	 * Four wall texture ids, indexed 0 to 3 in step with walls; a null or empty id picks that
	 * slot's default texture.
	 */
	String idWalls[] = new String[4];
	/**
	 * Not serialized; ensureGotTextures fills it from idWalls.
	 */
	transient BitmapDrawable walls[] = new BitmapDrawable[4];
	transient BitmapDrawable floor;
	transient BitmapDrawable border;
	
	boolean loadedAllData = false;
	boolean loadedHighScoreData = false;
	
	boolean wrapX;
	boolean wrapY;
	
	boolean highScoreAchievedSinceLastSync;
	
	boolean published;

	/**
	 * True when sequence is at or past the pack's last index: for a pack of 5 levels, a sequence
	 * of 4 or more gives true. A level with no pack is never the last.
	 */
	boolean isLastLevelInPack()
	{
		return (pack==null ? false : sequence>= (pack.levels.size()-1));
	}

	// Used for disabling levels in a pack
	boolean isLevelLocked()
	{
		// A level outside any pack is never locked.
		if (pack == null)
			return false;

		// Levels beyond the highest unlocked one are locked.
		return sequence > pack.highestLevelNumber;
	}

	/**
	 * Only the id is set; the other fields keep their defaults and the score objects start reset.
	 */
	Level (int levelid)
	{
		this.levelid = levelid;
	}
	
	/**
	 * A plain score record; copyTo writes every field into an existing instance, so the target
	 * object keeps its identity.
	 */
	static class Score implements Serializable
	{
		int score;
		int timebonus;
		int sapphires;
		int slayings;
		int emeralds;
		String timeStamp;
		/**
		 * Resetting here makes timeStamp start as an empty string rather than null.
		 */
		Score()
		{
			this.reset();
		}
		void copyTo(Score s)
		{
			s.score = score;
			s.timebonus = timebonus;
			s.sapphires = sapphires;
			s.slayings = slayings;			
			s.emeralds = emeralds;
			s.timeStamp = timeStamp;
		}
		void reset()
		{
			this.score = 0;
			this.timebonus = 0;
			this.sapphires = 0;
			this.slayings = 0;
			this.emeralds = 0;
			this.timeStamp = "";
		}
	}

	/**
	 * Adds who and where to a score; countryname is derived from countrycode and is set through
	 * setCountryCode so the two stay consistent.
	 */
	static class HighScore extends Score
	{
		String initials;
		String locationname;
		String countryname;
		String countrycode;
		/**
		 * Score's constructor already reaches this override through dispatch; the second call only
		 * assigns the same constants again.
		 */
		HighScore()
		{
			this.reset();
		}
		void setCountryCode(String cc)
		{
			this.countrycode = cc;
			this.countryname = getCountryFromCode(this.countrycode);
		}
		@Override
		void reset()
		{
			super.reset();
			this.initials = "";
			this.locationname = "";
			this.countrycode = "";
			this.countryname = "";
		}
	}
	
	/**
	 * Clears each entry in place instead of replacing it, so the array keeps the same objects.
	 */
	private void resetHighScores(HighScore[] highScores)
	{
		for (int i=0; i<highScores.length; i++)
			highScores[i].reset();
	}
	
	public void resetAllHighScores()
	{
		resetHighScores(this.globalHighScore);
		resetHighScores(this.nationalHighScore);
		resetHighScores(this.localHighScore);
	}

	/**
	 * Uses floor as the marker for loaded textures: it is null on a new or deserialized level, and
	 * all five drawables are set together, so any later call does nothing. Wall slot 1 defaults to
	 * a different texture than the other three slots.
	 */
	void ensureGotTextures()
	{
		if (floor == null)
		{
			floor = getTexture(idFloor, R.drawable.bg_default_floor);
			border = getTexture(idBorder, R.drawable.bg_default_wall);
			// Walls
			walls = new BitmapDrawable[4]; // transient too, so a deserialized level has no array
			walls[0] = getTexture(idWalls[0], R.drawable.bg_default_wall);
			walls[1] = getTexture(idWalls[1], R.drawable.bg_1_020);
			walls[2] = getTexture(idWalls[2], R.drawable.bg_default_wall);
			walls[3] = getTexture(idWalls[3], R.drawable.bg_default_wall);
		}
	}

	/**
	 * Maps a name such as "rock.png" to the resource name "drawable/rock" by dropping the text
	 * from the last dot, then looks it up by name in the app package. A null or empty name, or a
	 * name with no matching resource (id 0, logged as an error), yields the default id.
	 */
	static BitmapDrawable getTexture(String name, int defaultTextureId)
	{
		int id = defaultTextureId;
		if (name != null && name.length() != 0)
		{
			Resources res = MoleMinerApp.theAppContext.getResources();
			String s = "drawable/" + name;
			int extpos = s.lastIndexOf('.');
			if (extpos>-1)
			{
				// Strip extension
				s = s.substring(0, extpos);
			}
			id = res.getIdentifier(s, null, "com.calneza.moleminer");
			if (id == 0)
			{
				Log.e("Level", "no such texture resource: " + s);
				id = defaultTextureId;
			}
		}

		return Graphics.getDrawable(id);
	}

	/**
	 * Looks up a string resource named "cc_" plus the code. A null code, or one that is not
	 * exactly two characters long, yields an empty string. If the lookup throws, as getString does
	 * for id 0 when no such resource exists, the result is "Country Code " followed by the code.
	 */
	static String getCountryFromCode(String cc)
	{
		String country = "";
		if (cc != null && cc.length() == 2)
			try
			{
				country = MoleMinerApp.theResources.getString(MoleMinerApp.theResources.getIdentifier("cc_" + cc, "string", "com.calneza.moleminer"));
			}
			catch (Exception ex)
			{
				country = "Country Code " + cc;
			}

		return country;
	}
	
	
	/**
	 * Matches case-insensitively and also accepts the Spanish "NUEVO" forms, so "new york" and
	 * "Nuevo York" both give "NY". Canadian provinces and territories map the same way, for
	 * example "quebec" gives "QC".
	 */
	public static String getStateAbbreviationFromFullName(String state)
	{
		if (state.compareToIgnoreCase("NEW YORK") == 0 || state.compareToIgnoreCase("NUEVO YORK") == 0)
			state = "NY";
		else if (state.compareToIgnoreCase("CALIFORNIA") == 0)
			state = "CA";
		else if (state.compareToIgnoreCase("NEW JERSEY") == 0 || state.compareToIgnoreCase("NUEVO JERSEY") == 0)
			state = "NJ";
		else if (state.compareToIgnoreCase("ALABAMA") == 0)
			state = "AL";
		else if (state.compareToIgnoreCase("ALASKA") == 0)
			state = "AK";
		else if (state.compareToIgnoreCase("ARIZONA") == 0)
			state = "AZ";
		else if (state.compareToIgnoreCase("ARKANSAS") == 0)
			state = "AR";
		else if (state.compareToIgnoreCase("COLORADO") == 0)
			state = "CO";
		else if (state.compareToIgnoreCase("CONNECTICUT") == 0)
			state = "CT";
		else if (state.compareToIgnoreCase("DELAWARE") == 0)
			state = "DE";
		else if (state.compareToIgnoreCase("DISTRICT OF COLUMBIA") == 0)
			state = "DC";
		else if (state.compareToIgnoreCase("FLORIDA") == 0)
			state = "FL";
		else if (state.compareToIgnoreCase("GEORGIA") == 0)
			state = "GA";
		else if (state.compareToIgnoreCase("HAWAII") == 0)
			state = "HI";
		else if (state.compareToIgnoreCase("IDAHO") == 0)
			state = "ID";
		else if (state.compareToIgnoreCase("ILLINOIS") == 0)
			state = "IL";
		else if (state.compareToIgnoreCase("INDIANA") == 0)
			state = "IN";
		else if (state.compareToIgnoreCase("IOWA") == 0)
			state = "IA";
		else if (state.compareToIgnoreCase("KANSAS") == 0)
			state = "KS";
		else if (state.compareToIgnoreCase("KENTUCKY") == 0)
			state = "KY";
		else if (state.compareToIgnoreCase("LOUISIANA") == 0)
			state = "LA";
		else if (state.compareToIgnoreCase("MAINE") == 0)
			state = "ME";
		else if (state.compareToIgnoreCase("MARYLAND") == 0)
			state = "MD";
		else if (state.compareToIgnoreCase("MASSACHUSETTS") == 0)
			state = "MA";
		else if (state.compareToIgnoreCase("MICHIGAN") == 0)
			state = "MI";
		else if (state.compareToIgnoreCase("MINNESOTA") == 0)
			state = "MN";
		else if (state.compareToIgnoreCase("MISSISSIPPI") == 0)
			state = "MS";
		else if (state.compareToIgnoreCase("MISSOURI") == 0)
			state = "MO";
		else if (state.compareToIgnoreCase("MONTANA") == 0)
			state = "MT";
		else if (state.compareToIgnoreCase("NEBRASKA") == 0)
			state = "NE";
		else if (state.compareToIgnoreCase("NEVADA") == 0)
			state = "NV";
		else if (state.compareToIgnoreCase("NEW HAMPSHIRE") == 0 || state.compareToIgnoreCase("NUEVO HAMPSHIRE") == 0)
			state = "NH";
		else if (state.compareToIgnoreCase("NEW MEXICO") == 0 || state.compareToIgnoreCase("NUEVO MEXICO") == 0)
			state = "NM";
		else if (state.compareToIgnoreCase("NORTH CAROLINA") == 0)
			state = "NC";
		else if (state.compareToIgnoreCase("NORTH DAKOTA") == 0)
			state = "ND";
		else if (state.compareToIgnoreCase("OHIO") == 0)
			state = "OH";
		else if (state.compareToIgnoreCase("OKLAHOMA") == 0)
			state = "OK";
		else if (state.compareToIgnoreCase("OREGON") == 0)
			state = "OR";
		else if (state.compareToIgnoreCase("PENNSYLVANIA") == 0)
			state = "PA";
		else if (state.compareToIgnoreCase("RHODE ISLAND") == 0)
			state = "RI";
		else if (state.compareToIgnoreCase("SOUTH CAROLINA") == 0)
			state = "SC";
		else if (state.compareToIgnoreCase("SOUTH DAKOTA") == 0)
			state = "SD";
		else if (state.compareToIgnoreCase("TENNESSEE") == 0)
			state = "TN";
		else if (state.compareToIgnoreCase("TEXAS") == 0)
			state = "TX";
		else if (state.compareToIgnoreCase("UTAH") == 0)
			state = "UT";
		else if (state.compareToIgnoreCase("VERMONT") == 0)
			state = "VT";
		else if (state.compareToIgnoreCase("VIRGINIA") == 0)
			state = "VA";
		else if (state.compareToIgnoreCase("WASHINGTON") == 0)
			state = "WA";
		else if (state.compareToIgnoreCase("WEST VIRGINIA") == 0)
			state = "WV";
		else if (state.compareToIgnoreCase("WISCONSIN") == 0)
			state = "WI";
		else if (state.compareToIgnoreCase("WYOMING") == 0)
			state = "WY";
		// Canadian provinces
		else if (state.compareToIgnoreCase("ALBERTA") == 0)
			state = "AB";
		else if (state.compareToIgnoreCase("BRITISH COLUMBIA") == 0)
			state = "BC";
		else if (state.compareToIgnoreCase("MANITOBA") == 0)
			state = "MB";
		else if (state.compareToIgnoreCase("NEW BRUNSWICK") == 0)
			state = "NB";
		else if (state.compareToIgnoreCase("NEWFOUNDLAND AND LABRADOR") == 0)
			state = "NL";
		else if (state.compareToIgnoreCase("NORTHWEST TERRITORIES") == 0)
			state = "NT";
		else if (state.compareToIgnoreCase("NOVA SCOTIA") == 0)
			state = "NS";
		else if (state.compareToIgnoreCase("NUNAVUT") == 0)
			state = "NU";
		else if (state.compareToIgnoreCase("ONTARIO") == 0)
			state = "ON";
		else if (state.compareToIgnoreCase("PRINCE EDWARD ISLAND") == 0)
			state = "PE";
		else if (state.compareToIgnoreCase("QUEBEC") == 0)
			state = "QC";
		else if (state.compareToIgnoreCase("SASKATCHEWAN") == 0)
			state = "SK";
		else if (state.compareToIgnoreCase("YUKON") == 0)
			state = "YT";
		else
			state = "";

		// The result is either a two-letter code or an empty string; the input text itself is
		// never returned.
		return state;
	}
}
