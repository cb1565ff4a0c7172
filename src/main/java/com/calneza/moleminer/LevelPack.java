package com.calneza.moleminer;

import java.util.LinkedList;

public class LevelPack
{
	String name, description, author;
    int ownerId;
    int currentLevelNumber; //This is updated when the player completes a level in the pack.
    LinkedList<Level> levels = new LinkedList<Level>();
	int highestLevelNumber; //The highest unlocked level; later levels are locked

    /**
     * An out-of-range index falls back to 0. An empty level list still makes get(0) throw.
     */
    public Level getCurrentLevel()
    {
        if( currentLevelNumber >= this.levels.size())
        {
        	// Out of range: fall back to the first level.
            this.currentLevelNumber = 0;
        }
    	
        return levels.get(currentLevelNumber);
    }

    boolean onLevelComplete()
    {
        boolean noMoreLevels = false;
		// The next level comes from the current level's sequence, not currentLevelNumber. With 3
		// levels, sequence 2 gives 3, so it returns true and nothing changes.
		int newLevelNum = LevelPackManager.currentLevel.sequence+1;
		if( newLevelNum >= this.levels.size())
		{
		    noMoreLevels = true;
		}
		
		if( noMoreLevels == false )
		{
		    this.currentLevelNumber = newLevelNum;
		    LevelPackManager.currentLevel = this.levels.get(newLevelNum);
			UserPrefs.setCurrentLevel();
		    Database.updatePackCurrentLevelNum(this);
		}
		
		return noMoreLevels;
    }

	void unlockNextLevel()
	{
		int nextLevelNum = this.currentLevelNumber + 1;
		// Only raises highestLevelNumber, never past the last index, and persists only when the
		// value changes.
		if (nextLevelNum < this.levels.size() && nextLevelNum > this.highestLevelNumber)
		{
			this.highestLevelNumber = nextLevelNum;
			Database.updatePackHighestLevelNum(this);
		}
	}

	LevelPack()
	{
	}
}
