/*
 * Keeps every level pack and level in static collections shared by the whole app, and tracks which
 * level is currently selected. init loads the packs from the Database only once, then restores the
 * selected level from user preferences. installBuiltInPacks builds a fresh pack map by parsing XML
 * resources in which each pack tag is followed by its level tags. Every pack and level parsed is
 * first written to the Database and then indexed in packs, in the pack's own level list and in
 * all_levels. Level layout text is padded into a rectangle so that its width and height can be
 * taken from it.
 */
package com.calneza.moleminer;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LevelPackManager {
	
	public static final int OWNERID_MICHAEL_LEVEL_PACK_1 = 4; 
	public static final int OWNERID_TOM_LEVEL_PACK_1 = 5; 
	public static final int OWNERID_MICHAEL_LEVEL_PACK_2 = 7; 
	
	static final int DEFAULT_LEVELID = 101; // fallback level id when none is saved or the saved one is unknown
	
	/**
	 * Set by init and ensureCurrentLevelValid; it stays null if neither the saved id nor
	 * DEFAULT_LEVELID is a key of all_levels.
	 */
	static Level currentLevel = null;
	/**
	 * Filled with put keyed by each pack's ownerId.
	 */
	static HashMapWithList<LevelPack> packs;

	/*
	 * Note: built-in packs are installed from xml files
	 */ 
	static HashMapWithList<Level> downloaded_levels = new HashMapWithList<Level>();
	static HashMapWithList<Level> my_own_levels = new HashMapWithList<Level>();
	/**
	 * Keyed by levelid; it is the lookup that init and ensureCurrentLevelValid use to resolve a
	 * level id, and installPackFromXml adds each parsed level to it.
	 */
	static HashMap<Integer, Level> all_levels = new HashMap<Integer, Level>();

	static void init() {
		
		// The null check makes the Database load happen once; later calls only resolve the current
		// level again.
		if (packs == null) {
			// calling loadLevels will load all levels from database and insert them into the packs list
			packs = new HashMapWithList<LevelPack>();
			Database.loadLevels(packs);
		}

		/* 
		 * Restore the currently selected level, falling back to the default level
		 * if the saved id is not a known level.
		 */
		
		// load this level id
		int savedLevelId = UserPrefs.getPrefs().getInt(UserPrefs.PREFKEY_CURRENT_LEVEL, DEFAULT_LEVELID);
		// An id that is not in all_levels, such as one whose level is no longer present, is
		// replaced by DEFAULT_LEVELID.
		if (!all_levels.containsKey(savedLevelId)) {
			savedLevelId = DEFAULT_LEVELID;
		}
		currentLevel = all_levels.get(savedLevelId);
	}

	/**
	 * Returns false when currentLevel was null or no longer in all_levels and so was replaced by
	 * the default level, and true when it was left as it was.
	 */
	static boolean ensureCurrentLevelValid() {
		boolean success=true;
		if (currentLevel==null||!all_levels.containsKey(currentLevel.levelid)) {
			// default to builtin pack if unrecognised level
			currentLevel = all_levels.get(DEFAULT_LEVELID);
			success=false;
		}
		return success;
	}
	
	/**
	 * Replaces any existing packs map, but all_levels is not cleared: a level id seen again simply
	 * overwrites its earlier entry.
	 */
	static void installBuiltInPacks() {
		packs = new HashMapWithList<LevelPack>();
		installPackFromXml( R.xml.levelpack_builtin);
		installPackFromXml( R.xml.levelpack_michaelsrepton);
		installPackFromXml( R.xml.levelpack_tom_easy);
		installPackFromXml( R.xml.levelpack_michael_easy);
		installPackFromXml( R.xml.levelpack_michael_medium);
		installPackFromXml( R.xml.levelpack_training);
		installPackFromXml( R.xml.levelpack_1986);
	}
	
	/**
	 * A pack tag must come before any level tag, because each level reads its ownerId and default
	 * author from the most recent pack.
	 */
	static void installPackFromXml(int resId) {
		
		// Initialise a level from a pre-packed XML level definition.
		
		Resources res = MoleMinerApp.theAppContext.getResources();
		XmlResourceParser xml = res.getXml(resId);
				
		LevelPack pack = null;
		
		try {
            while(true) {
                // The loop only ends when END_DOCUMENT is reached or an exception is thrown.
                int eventType = xml.next();
                
                switch( eventType ) {
                
                case XmlPullParser.END_DOCUMENT:
	                return;
                	
	            case XmlPullParser.START_TAG:
	            	
	        		String tagName = xml.getName();
	                if (tagName.compareTo("pack")==0) {
	                	
	    				pack = new LevelPack();
	    				pack.name = xml.getAttributeValue(null, "name");
						// A missing or non-numeric ownerid gives 0.
						pack.ownerId = getXmlIntAttribute(xml, "ownerid", 0);
		                pack.author = xml.getAttributeValue(null, "author");
	                	
	                	pack.description = xml.getAttributeValue(null, "description");
	                	// The formatted by-author text is used only when description is empty or
	                	// missing and author is non-empty.
	                	if ((pack.description==null || pack.description.length()==0) && (pack.author!=null && pack.author.length()>0))
	                		pack.description = String.format(MoleMinerApp.theResources.getString(R.string.lpd_byauthor), pack.author);
	                	
	                	Database.insertNewLevelPack(pack);
	                	packs.put(pack.ownerId, pack);
                    	
	                }
	                else if (tagName.compareTo("level")==0) {
                    	
                    	// load level details
	                	int levelid = getXmlIntAttribute(xml, "id", 0); 
	                	Level level = new Level(levelid);
						// A missing version gives 1; the other numeric attributes give 0.
						level.version = getXmlIntAttribute(xml, "version", 1);
	                	level.ownerid = pack.ownerId;
						level.name = xml.getAttributeValue(null, "name");
						// A level without its own author inherits the author of its pack.
						level.author = getXmlStringAttribute(xml, "author", pack.author);
	                	level.description = xml.getAttributeValue(null,"description");
						level.sequence = getXmlIntAttribute(xml, "seq", 0);
	                	level.wrapY = getXmlBoolAttribute(xml, "wrapY", false);
	                	level.wrapX = getXmlBoolAttribute(xml, "wrapX", false);
	                	level.timeBonus = getXmlIntAttribute(xml, "timebonus", 0);
	                	level.passmarkPercent = getXmlIntAttribute(xml, "progressPercent", 0);
						level.idBorder = getXmlStringAttribute(xml, "border", "bg_default_wall");
						level.idFloor = getXmlStringAttribute(xml, "floor", "bg_default_floor");
						level.idWalls[0] = getXmlStringAttribute(xml, "wall1", "bg_default_wall");
						level.idWalls[1] = getXmlStringAttribute(xml, "wall2", "bg_1_020");
						level.idWalls[2] = getXmlStringAttribute(xml, "wall3", "bg_default_wall");
						level.idWalls[3] = getXmlStringAttribute(xml, "wall4", "bg_default_wall");
						level.loadedHighScoreData = true;
	                	level.loadedAllData = true;
						level.pack = pack;						

	                	// read and normalize level layout 
	                	String[] lines = xml.nextText().split("\n");
	                	// The longest row becomes the layout width, sizeX.
	                	int maxlen = 0;
	                	for (int i = 0; i < lines.length; i++) {
	                		if (lines[i].length() > maxlen)
	                			maxlen = lines[i].length();
	                	}
	                	level.rawlayout = "";
	                	for (int i = 0; i < lines.length; i++) {
	                		String l = lines[i];
	                		// Rows of length 0 or 1 are dropped, and i still counts them.
	                		if (l.length() > 1) {
	                			// pad length so all lines the same length and pad from left for top borders
		                		if (l.length() < maxlen) {
		                			// Only the first two raw rows are padded on the left and all
		                			// others on the right; for example, with maxlen 10, a row
		                			// "####" at i=0 becomes six spaces followed by "####".
		                			if (i <= 1)
		                				l = rep(' ', maxlen - l.length()) + l;
		                			else
		                				l = l +  rep(' ', maxlen - l.length());
		                		}
	                			// concatenate line to raw layout with newline
	                			level.rawlayout = level.rawlayout == "" ?  l : level.rawlayout+"\n"+l;
	                		}
	                	}
	                	level.sizeX = maxlen;
	                	// sizeY is the number of kept rows.
	                	level.sizeY = level.rawlayout.split("\n").length;
	                			
				    	Database.insertNewLevel(level);
	                	// The level is placed at the position given by its seq attribute.
	                	pack.levels.add(level.sequence,level);
	                	all_levels.put(level.levelid, level);

	                }
	                
	                break;

	          } // switch
	          	              
            } // while(true)

		} catch(XmlPullParserException e) {
			// error in xml
			Log.e("LevelPackManager", "LevelPack xml is wrong, failed to parse it");
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs on every exit, including the return at END_DOCUMENT.
			xml.close();
		}

	}
	
	/**
	 * Accepts true, false, yes or no in any case; any other value, such as "1", keeps defVal.
	 */
	static boolean getXmlBoolAttribute(XmlPullParser xml, String attributeName, boolean defVal) {
		String v = xml.getAttributeValue(null, attributeName);
		boolean r = defVal;
		if (v!=null) {
			if (v.compareToIgnoreCase("true")==0)
				r = true;
			else if (v.compareToIgnoreCase("false")==0)
				r = false;
			else if (v.compareToIgnoreCase("yes")==0)
				r = true;
			else if (v.compareToIgnoreCase("no")==0)
				r = false;
		}			
		return r;
	}
	
	/**
	 * A missing or unparseable value, such as "12a", gives defVal.
	 */
	static int getXmlIntAttribute(XmlPullParser xml, String attributeName, int defVal) {
		String v = xml.getAttributeValue(null, attributeName);
		int r=defVal;
		if (v!=null) {
			try {
				r = Integer.parseInt(v);
			} catch (Exception e) {
				r=defVal;
			}
		}
		return r;
	}
	
	/**
	 * Only a missing attribute gives defVal; a present but empty value is returned as it is.
	 */
	static String getXmlStringAttribute(XmlPullParser xml, String attributeName, String defVal) {
		String v = xml.getAttributeValue(null, attributeName);
		String r=defVal;
		if (v!=null) {
			r=v;
		}
		return r;
	}
	

    /**
     * Returns n copies of c, and the empty string for n=0; a negative n throws from the array
     * allocation. In this file it is only called with a positive gap.
     */
    public static final String rep(char c, int n) {
    	char[] a = new char[n];
    	for (int i=0; i< n; i++)
    		a[i] = c;
    	return new String(a).intern();
    }
    
}
