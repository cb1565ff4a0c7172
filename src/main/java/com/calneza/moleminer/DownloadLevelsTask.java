/*
 * Downloads one or more levels by id. getUri turns the id array into a query, the inherited
 * background step fetches it, and processServerResponse maps each JSON object in the returned
 * array onto a Level. onPostExecute then passes the array to the listener on the UI thread, or
 * null when the download or parsing failed.
 */
package com.calneza.moleminer;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadLevelsTask extends DownloadJsonTask<Level[]>
{
	Level level;
	long[] levelIds;
	OnLevelsDownloadedListener callback;

	DownloadLevelsTask(long levelId, OnLevelsDownloadedListener callback)
	{
		this.levelIds = new long[1];
		this.levelIds[0] = levelId;
		this.callback = callback;
	}

	DownloadLevelsTask(long[] levelIds, OnLevelsDownloadedListener callback)
	{
		this.levelIds = levelIds;
		this.callback = callback;
	}
	
	@Override
	String getUri()
	{
		// Arrays.toString of {3, 7} gives "[3, 7]", and trimming the brackets leaves "3, 7", so
		// the ids value keeps a space after each comma.
		String s = Arrays.toString(levelIds);
		s = s.substring(1, s.length()-1);
		return "_getLevel.php?ids=" + s + "&h=" + Server.userId;
	}

	@Override
	Level[] processServerResponse(String payload) throws JSONException
	{
		JSONArray jLevels = new JSONArray(payload);
		// The result has one Level per array element in server order; any missing key or wrongly
		// typed element throws JSONException, which the base task turns into a null result.
		Level[] levels = new Level[jLevels.length()];
		for (int i=0; i<jLevels.length(); i++)
		{
			JSONObject jLevel = (JSONObject)jLevels.get(i);
			Level level = new Level(jLevel.getInt("id"));
			level.name = jLevel.getString("n");
			level.description = jLevel.getString("d");
			level.author = jLevel.getString("a");
			level.ownerid = jLevel.getInt("ai");
			level.sizeX = jLevel.getInt("x");
			level.sizeY = jLevel.getInt("y");
			// Any nonzero wrap flag counts as true.
			level.wrapX = jLevel.getInt("xw")==0?false:true;
			level.wrapY = jLevel.getInt("yw")==0?false:true;
			level.rawlayout = jLevel.getString("r");
			level.idBorder = jLevel.getString("idb");
			level.idFloor = jLevel.getString("idf");
			level.idWalls[0] = jLevel.getString("idw1");
			level.idWalls[1] = jLevel.getString("idw2");
			level.idWalls[2] = jLevel.getString("idw3");
			level.idWalls[3] = jLevel.getString("idw4");
			level.timeBonus = jLevel.getInt("t");
			level.passmarkPercent = jLevel.getInt("p");
			levels[i] = level;
		}
		return levels;
	}
	
	@Override
	protected void onPostExecute(Level[] levels)
	{
		// levels is null after a failed download or parse, so the listener has to handle that
		// case.
		callback.onLevelsDownloaded(levels);
	}

	public static interface OnLevelsDownloadedListener
	{
		public void onLevelsDownloaded(Level[] levels);
	}

}
