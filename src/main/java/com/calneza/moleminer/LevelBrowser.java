/*
 * Shows a paged list of levels fetched from the server, with segmented buttons that choose the
 * order (popularity, date or name). Each button's index is also the filter id of its own list
 * adapter. An adapter grows as the user scrolls: asking for the row past the loaded entries shows
 * an animated loading row and starts a background request for the next batch of up to 30. The
 * results are appended, and paging stops once a batch comes back short. Tapping a row selects it
 * and adds a Play button; Play downloads that full level, stores it in the database and the pack
 * manager's maps, and finishes the activity with the level in the result intent.
 */
package com.calneza.moleminer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.net.URL;
import java.sql.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LevelBrowser extends Activity implements AdapterView.OnItemClickListener
{
	/**
	 * Batch size sent as the c parameter; a reply with fewer rows than this marks the end of the
	 * list.
	 */
	private static final int LEVELINFOS_PER_REQUEST = 30;
	private static final String TAG = "LevelBrowser";
	
	/**
	 * Keeps the buttons in the order they were added; current is the index of the pressed one and
	 * also selects the entry in adapters.
	 */
	private class SegmentedButtons
	{
		public int current = 0;
		
		public List<Button> buttons = new LinkedList<Button>();

		/**
		 * Looks the button up in the activity's layout, so it must run after setContentView.
		 */
		public void add(int id)
		{
			Button b = (Button)findViewById(id);
			b.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Button b = (Button)v;
					
					// Finds the pressed button by identity to get its index.
					for (int i=0; i<buttons.size(); i++)
					{
						if (buttons.get(i) == b)
						{
							current = i;
							update();
							break;
						}
					}
				}
			});
			buttons.add(b);
		}
		
		/**
		 * Swaps in the list adapter first, then restyles every button. The first and last buttons
		 * use end-cap drawables and the rest use middle ones; the current one uses the selected
		 * variant and white text. With three buttons, pressing the second gives left, selected
		 * middle, right.
		 */
		public void update()
		{
			setCurrentAdapter();
			for (int i=0; i<buttons.size(); i++)
			{
				int resid = R.drawable.segment_ctrl_mid;
				if (i == current)
					resid = R.drawable.segment_ctrl_sel_mid;
				if (i == 0)
				{
					resid = R.drawable.segment_ctrl_left;
					if (i == current)
						resid = R.drawable.segment_ctrl_sel_left;
				}
				else if (i >= (buttons.size()-1))
				{
					resid = R.drawable.segment_ctrl_right;
					if (i == current)
						resid = R.drawable.segment_ctrl_sel_right;
				}
				int textColor = Color.BLACK;
				if (i == current)
					textColor = Color.WHITE;
				buttons.get(i).setBackgroundResource(resid);
				buttons.get(i).setTextColor(textColor);
			}
		}
	};
	
	SegmentedButtons btns = new SegmentedButtons();
	
	/**
	 * One row's summary as parsed from the server's JSON; the full level is fetched only when Play
	 * is pressed.
	 */
	private class LevelInfo
	{
		int id;
		String name;
		String description;
		Date updated;
		String author;
		double rating;
	}

	/**
	 * Each adapter keeps its own loaded rows, paging state and in-flight task, so switching order
	 * keeps the rows already loaded for each one.
	 */
	public class LevelListAdapter extends BaseAdapter implements DownloadLevelsTask.OnLevelsDownloadedListener
	{
		ViewGroup currentlySelectedView;
		/**
		 * -1 means no row is selected.
		 */
		int selectedIndex = -1;

		/**
		 * Set once a batch comes back short; from then on no loading row is counted or shown.
		 */
		boolean thatsAllFolks;

		final Handler mHandler = new Handler();

		int filterId;
		List<LevelInfo> levelInfos;
		DownloadLevelInfosTask task;
		
		View loadingView;
		AnimationDrawable waitanim;

		public LevelListAdapter(Context c, int filterId)
		{
			this.filterId = filterId;
			this.levelInfos = new LinkedList<LevelInfo>();
		}

		/**
		 * Runs when a full level download finishes, and uses only the first level in the array.
		 * Result code 1 and the "level" extra carry it back to the calling activity, which works
		 * because Level is Serializable.
		 */
		@Override
		public void onLevelsDownloaded(Level[] levels)
		{
			Log.d(TAG, "In level downloaded callback!!");
			Level level = levels[0];
			//Save this to the levels table.
			Database.insertNewLevel(level);
			//Then add it to the list of all levels.
			LevelPackManager.all_levels.put(level.levelid, level);
			LevelPackManager.downloaded_levels.put(level.levelid, level);
			
			Intent result = new Intent();
			result.putExtra("level", level);
			setResult(1, result);
			LevelBrowser.this.finish();
			
		}
		
		/**
		 * Clears the old row's highlight and removes its Play button, found by id 123, before
		 * marking the new row, so at most one row carries a button.
		 */
		void setItemSelected(ViewGroup v)
		{
			if (currentlySelectedView != null)
			{
				currentlySelectedView.setBackgroundDrawable(null);
				currentlySelectedView.removeView(currentlySelectedView.findViewById(123));
			}
			this.currentlySelectedView = v;
			currentlySelectedView.setBackgroundColor(0xFF202040);
			
			Button btnPlay = new Button(LevelBrowser.this);
			btnPlay.setText("Play!");
			btnPlay.setId(123);
			btnPlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT));
			btnPlay.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Reads selectedIndex at the moment of the press; a position past the loaded
					// rows gives id 0.
					long id = getItemId(selectedIndex);
					Log.d(TAG, "Downloading id " + id);
					DownloadLevelsTask t = new DownloadLevelsTask(id, LevelListAdapter.this);
					t.execute(new URL[0]);
				}
			});
			currentlySelectedView.addView(btnPlay);
		}

		public void onItemClick(View v, int pos)
		{
			this.selectedIndex = pos;
			setItemSelected((ViewGroup)v);
		}

		/**
		 * Posted to the handler, so the animation starts in a later message on this thread, after
		 * getView has returned the loading row.
		 */
		void startLoadAnim()
		{
			mHandler.post(new Runnable() { public void run() {
				if (waitanim != null)
					waitanim.start();
			}});
		}
		
		/**
		 * Runs from the task's onPostExecute on the UI thread. Clearing task lets the next loading
		 * row start another request. A null list counts as zero rows; for example, a batch of 25
		 * ends paging while a batch of 30 keeps the loading row.
		 */
		public void onLevelsDownloaded(List<LevelInfo> newLevelInfos)
		{
			task = null;
			
			int i = (newLevelInfos == null ? 0 : newLevelInfos.size());
			
			if (i<LEVELINFOS_PER_REQUEST)
				thatsAllFolks = true;
			
			if (i>0)
			{
				levelInfos.addAll(newLevelInfos);
			}
			
			notifyDataSetChanged();
		}

		//---returns the number of items, plus the loading row while more may follow---
		@Override
		public int getCount()
		{
			// With 60 rows loaded and more possible this returns 61; the extra position is the
			// loading row.
			int n = levelInfos.size();
			if (!thatsAllFolks)
				n++;
			return n;
		}

		@Override
		public Object getItem(int pos)
		{
			return pos;
		}

		//---returns the ID of an item---
		@Override
		public long getItemId(int pos)
		{
			// The loading row has no level, so it reports id 0.
			if (pos >= levelInfos.size())
				return 0;
			return levelInfos.get(pos).id;
		}

		private void setItemText(View v, int id, String s)
		{
			TextView tv = (TextView)v.findViewById(id);
			tv.setText(s);
		}
		
		@Override
		public View getView(int pos, View v, ViewGroup p)
		{
			LayoutInflater vi = (LayoutInflater)LevelBrowser.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// The loading view is inflated once and reused for the extra position.
			if (loadingView == null)
			{
				this.loadingView = vi.inflate(R.layout.lb_waiting, null);
				ImageView img = (ImageView)loadingView.findViewById(R.id.waitanim);
				img.setBackgroundResource(R.drawable.wait);
				waitanim = (AnimationDrawable)img.getBackground();
			}
			
			if (pos >= levelInfos.size())
			{
				// Showing the loading row is what triggers the next page; the task check keeps a
				// second request from starting while one is pending.
				if (task == null)
				{
					task = new DownloadLevelInfosTask(LevelListAdapter.this);
					task.execute(new URL[0]);
					startLoadAnim();
				}
				
				v = loadingView;
			}
			else
			{
				LevelInfo levelInfo = levelInfos.get(pos);
				// A recycled view may be the shared loading view or the highlighted row carrying
				// the Play button, so a fresh row layout is inflated instead of reusing it.
				if (v == loadingView || v == null || v == currentlySelectedView)
				    v = vi.inflate(R.layout.lb_item, null);
				
				setItemText(v, R.id.toptext, levelInfo.name);
				setItemText(v, R.id.author, "by " + levelInfo.author);
				RatingBar r = (RatingBar)v.findViewById(R.id.rating);
				r.setStepSize(0.25f);
				r.setNumStars(5);
				r.setMax(5);
				r.setRating((float) levelInfo.rating);
				// Formats the date in the device locale's medium style.
				setItemText(v, R.id.datePublished, DateFormat.getMediumDateFormat(MoleMinerApp.theAppContext).format(levelInfo.updated));
				
				// Reapplies the highlight and Play button when the selected row is rebuilt, for
				// example after scrolling back to it.
				if (pos==this.selectedIndex)
					setItemSelected((ViewGroup)v);
			}
			    
			return v;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Forwards to the adapter for the current order, which tracks its own selection.
		this.adapters[btns.current].onItemClick(view, position);
	}
	
	/**
	 * Indexed by btns.current; onCreate fills slots 0 to 2, one per button.
	 */
	LevelListAdapter[] adapters = new LevelListAdapter[4];
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.level_browser);
		
		ListView lv = (ListView)findViewById(R.id.listView);
		lv.setOnItemClickListener(this);
		
		for (int i=0; i<3; i++)
			this.adapters[i] = new LevelListAdapter(LevelBrowser.this, i);
		
		btns.add(R.id.sortByPopularity);
		btns.add(R.id.sortByDate);
		btns.add(R.id.sortByName);
		// Attaches the adapter for button 0 and styles the buttons; the list stays empty until
		// this runs.
		btns.update();
	}
	
	void setCurrentAdapter()
	{
		ListView lv = (ListView)findViewById(R.id.listView);
		lv.setAdapter(this.adapters[this.btns.current]);
	}
	
	private class DownloadLevelInfosTask extends DownloadJsonTask<List<LevelInfo>>
	{
		LevelListAdapter adapter;
		
		DownloadLevelInfosTask(LevelListAdapter adapter)
		{
			this.adapter = adapter;
		}

		@Override
		String getUri()
		{
			// s is the number of rows already loaded, so each request asks for the next batch:
			// with 30 loaded, s=30&c=30 asks for rows 30 to 59. Filter id 3 also sends the user id
			// and its hash.
			String s = "_lb.php?a=" + adapter.filterId + "&s=" + adapter.levelInfos.size() + "&c=" + LEVELINFOS_PER_REQUEST + "&v=1";
			if (adapter.filterId == 3)
				s += "&u=" + Server.userId + "&h=" + Server.getUserIdHashed();
			//Add your complete levels to the string.
			if (UserPrefs.ownLevelsCompleted.length() > 0)
				s += "&cl=" + UserPrefs.ownLevelsCompleted;
				
			if (MoleMinerApp.cheatModeEnabled)
				s += "&gnt=1574";
			Log.d(TAG,"getting: " + s);
			return s;
		}
		
		@Override
		List<LevelInfo> processServerResponse(String payload) throws JSONException
		{
			List<LevelInfo> result = new LinkedList<LevelInfo>();
			
			// Expects a JSON array of objects with short keys: id, n for name, d for description,
			// u for a yyyy-mm-dd date as Date.valueOf requires, a for author and r for rating. A
			// missing key throws JSONException.
			JSONArray jLevels = new JSONArray(payload);
			for (int i=0; i<jLevels.length(); i++)
			{
				JSONObject jLevel = (JSONObject)jLevels.get(i);
				
				LevelInfo info = new LevelInfo();
				info.id = jLevel.getInt("id");
				info.name = jLevel.getString("n");
				info.description = jLevel.getString("d");
				info.updated = Date.valueOf(jLevel.getString("u"));
				info.author = jLevel.getString("a");
				info.rating = jLevel.getDouble("r");
				
				result.add(info);
			}

			// The completed own levels have been sent, so reset the list.
			if (UserPrefs.ownLevelsCompleted.length() > 0)
			{
				// Cleared in memory and in stored prefs only after the reply has parsed, so a
				// failed parse leaves the list to be sent with the next request.
				UserPrefs.ownLevelsCompleted = "";
				UserPrefs.putString(UserPrefs.PREFKEY_OWN_LEVELS_COMPLETED, UserPrefs.ownLevelsCompleted);
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(List<LevelInfo> levelInfos)
		{
			// Hands the parsed rows, or null, to the adapter that started this task.
			this.adapter.onLevelsDownloaded(levelInfos);
		}		
	}
}
