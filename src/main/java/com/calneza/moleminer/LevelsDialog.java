/*
 * Shows a full-screen level picker as a dialog: an expandable list built from LevelPackManager's
 * static collections, with one group per level pack plus two fixed groups for downloaded levels
 * and the player's own levels. Tapping through moves a ViewFlipper from the list to a details page
 * for one level. That page shows the level's ratings and high-score tables and starts a Runnable
 * that cycles through its scores every five seconds. shownLevelDetails is the shared state that
 * ties these together: it names the level on the details page (null while the list is shown) and
 * is read by the Play and Delete buttons, the rating listener and the score cycler. Every way of
 * leaving the page (play, delete, cancel, back) calls resetHighScoreCycling so no timer keeps
 * posting, and results go back to MainActivity through onLevelSelected or onLevelDeleted.
 */
package com.calneza.moleminer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Creating an instance builds and shows the dialog at once; the instance then lives as long as the
 * dialog, and the cancel listener clears the activity's levelsDlg reference to it.
 */
public class LevelsDialog {
    /**
     * Slot in the high-score rotation: 1 is the player's best, 2 to 4 are world places 1 to 3, 5
     * to 7 are national places and 8 to 10 are local places. 0 means the rotation restarts, so the
     * next tick moves to slot 1.
     */
    private int displayedHighScore;
    /**
     * Level whose details page is on screen, or null while the list is showing (the back key sets
     * it back to null). The buttons and the rating listener read it when they fire, not when they
     * are created.
     */
    Level shownLevelDetails;

    MainActivity activity;
    Dialog dlgLevelPackSelect;
    LevelPackAdapter adapter;
    /**
     * Runs mUpdateHighscoresTask after a delay; resetHighScoreCycling removes any pending run from
     * it.
     */
    private Handler mHighScoreCyclingHandler = new Handler();

    private static final String TAG = "LevelsDialog";

    /**
     * Group positions first cover every pack in LevelPackManager.packs, then two extra groups.
     * Subtracting packs.size() from a position gives GROUP_DOWNLOADED or GROUP_MY_OWN; with 3
     * packs, groups 0 to 2 are packs, 3 is downloaded levels and 4 is own levels.
     */
    private static class LevelPackAdapter implements ExpandableListAdapter {

        private LayoutInflater vi;

        public LevelPackAdapter(LayoutInflater vi) {
            super();
            this.vi = vi;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public int getGroupCount() {
            // The two extra groups come after all the packs.
            return LevelPackManager.packs.size() + 2;
        }

        @Override
        public Object getGroup(int groupPosition) {
            // Group views are built straight from the position in getGroupView, so no group object
            // is needed.
            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            if (groupPosition < LevelPackManager.packs.size()) {
                LevelPack pack = LevelPackManager.packs.list.get(groupPosition);
                return pack.levels.get(childPosition);
            } else {
                // Both extra groups start with action rows that are not levels: one row (browse
                // online) in the downloaded group and two rows (login details, refresh) in the
                // own-levels group. Level indexes are shifted by that count; own-levels child 3
                // maps to my_own_levels.list.get(1). Action rows return null.
                switch(groupPosition - LevelPackManager.packs.size()) {
                    case GROUP_DOWNLOADED:
                        return (childPosition == 0) ? null: LevelPackManager.downloaded_levels.list.get(childPosition-1);
                    case GROUP_MY_OWN:
                        return (childPosition == 0) ? null : (childPosition == 1) ? null : LevelPackManager.my_own_levels.list.get(childPosition-2);
                    default:
                        return null;
                }
            }
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        /**
         * Always inflates a new row and ignores the recycled view v. It fills in the label and the
         * action's icon.
         */
        View getNonLevelView(View v, String text, int icon) {
            View view = vi.inflate(R.layout.ld_level, null);
            setViewText(view, R.id.name, text);
            setImage(view, R.id.icon, icon);            
            return  view;
        }

        /**
         * A new row takes the layout's icon. A recycled row may have been an action row showing
         * another icon, so its icon is set back to the level icon.
         */
        View getLevelView(View v, Level level) {
            if (v == null) {
                v = vi.inflate(R.layout.ld_level, null);
            } else {
                setImage(v, R.id.icon, R.drawable.level);
            }
            String name = level.name;
            // Levels inside a pack get their 1-based place in the pack as a prefix (sequence 0
            // shows as "1. name"); loose downloaded or own levels show only their name.
            if (level.pack != null) {
                name = (level.sequence+1)+". "+name;
            }
            // Locked levels are drawn grey and others white.
            setViewTextAndColour(v, R.id.name, name, level.isLevelLocked() ? Color.GRAY : Color.WHITE);
            // The current level gets a blue background. Other rows are set transparent explicitly
            // because a recycled row may still carry the blue from an earlier use.
            if (level == LevelPackManager.currentLevel) {
                v.setBackgroundColor(Color.BLUE);
            } else {
                v.setBackgroundColor(Color.TRANSPARENT);
            }
            return v;
        }
        
        @Override
        public View getChildView(int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {
            // Uses the same row offsets as getChild and getChildrenCount, so these three methods
            // must change together.
            View v = null;
            if (groupPosition < LevelPackManager.packs.size()) {
                // get the pack position
                LevelPack pack = LevelPackManager.packs.list.get(groupPosition);
                Level level = pack.levels.get(childPosition);
                v = getLevelView(convertView, level);
            } else {
                switch(groupPosition - LevelPackManager.packs.size()) { 
                    case GROUP_DOWNLOADED:
                        if (childPosition == 0) {
                            v = getNonLevelView(convertView, MoleMinerApp.theResources.getString(R.string.ld_browselevelsonline), R.drawable.magnifying_glass);
                        } else {
                            v = getLevelView(convertView, LevelPackManager.downloaded_levels.list.get(childPosition-1));
                        }
                        break;
                    case GROUP_MY_OWN:
                        if (childPosition == 0) {
                            v = getNonLevelView(convertView, MoleMinerApp.theResources.getString(R.string.ld_logindetails), R.drawable.level);
                        } else if (childPosition == 1) {
                            v = getNonLevelView(convertView, MoleMinerApp.theResources.getString(R.string.ld_refresh), R.drawable.refresh);
                        } else {
                            v = getLevelView(convertView, LevelPackManager.my_own_levels.list.get(childPosition-2));
                        }
                        break;
                }                
            }
            return v;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Counts must agree with the offsets used in getChild and getChildView: the downloaded
            // group adds 1 action row and the own-levels group adds 2. With 4 own levels, that
            // group reports 6 children.
            if (groupPosition < LevelPackManager.packs.size()) {
                // get the pack position
                LevelPack pack = LevelPackManager.packs.list.get(groupPosition);
                return pack.levels.size();
            } else {
                switch(groupPosition - LevelPackManager.packs.size()) {
                    case GROUP_DOWNLOADED:
                        return LevelPackManager.downloaded_levels.size() + 1;
                    case GROUP_MY_OWN:
                        return LevelPackManager.my_own_levels.size() + 2;
                    default:
                        return 0;
                }
            }
        }

        @Override
        public long getCombinedChildId(long groupId, long childId) {
            return childId;
        }

        @Override
        public long getCombinedGroupId(long groupId) {
            return groupId;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {
            View v;
            // Each group row is inflated fresh. Pack groups keep the layout's icon and fill name,
            // author and description; the two extra groups set their own icon, name and
            // description and leave author untouched.
            v = vi.inflate(R.layout.ld_pack, null);
            if (groupPosition < LevelPackManager.packs.size()) {
                LevelPack pack = LevelPackManager.packs.list.get(groupPosition);
                setViewText(v, R.id.name, pack.name);
                setViewText(v, R.id.author, pack.author);
                setViewText(v, R.id.description, pack.description);
            } else {
                switch(groupPosition - LevelPackManager.packs.size()) {
                    case GROUP_DOWNLOADED:
                        setImage(v, R.id.icon, R.drawable.community);
                        setViewText(v, R.id.name, MoleMinerApp.theResources.getString(R.string.ld_communitylevels));
                        setViewText(v, R.id.description, MoleMinerApp.theResources.getString(R.string.ld_playdownloadedlevels));
                        break;
                    case GROUP_MY_OWN: 
                        setImage(v, R.id.icon, R.drawable.spanner);
                        setViewText(v, R.id.name, MoleMinerApp.theResources.getString(R.string.ld_myownlevels));
                        setViewText(v, R.id.description, MoleMinerApp.theResources.getString(R.string.ld_createandtest));
                        break;
                }
            }
            return v;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;            
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public void onGroupCollapsed(int groupPosition) {
        }

        @Override
        public void onGroupExpanded(int groupPosition) {
        }

        /**
         * Holds only the last observer registered. MyLevelsDownloadedListener calls onChanged on
         * it so the list re-reads its counts after a refresh. Unregistering does not clear it.
         */
        DataSetObserver observer;
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            this.observer = observer;
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
        }
    }

    /**
     * Does nothing if the id is not inside v, so the helper can be used on layouts that lack some
     * fields.
     */
    private static void setViewText(View v, int id, String val) {
        TextView txt = (TextView) v.findViewById(id);
        if (txt != null)
            txt.setText(val);
    }

    /**
     * Same lookup as setViewText, but also sets the text colour.
     */
    private static void setViewTextAndColour(View v, int id, String val, int colour) {
        TextView txt = (TextView) v.findViewById(id);
        if (txt != null)
        {
            txt.setText(val);
            txt.setTextColor(colour);
        }
    }

    /**
     * Loads the drawable through the application context's resources and skips silently when the
     * id is not found.
     */
    private static void setImage(View v, int id, int resId) {
        ImageView imgview = (ImageView) v.findViewById(id);
        if (imgview != null)
            imgview.setImageDrawable(MoleMinerApp.theAppContext.getResources().getDrawable(resId));
    }

    /**
     * The world, national and local tables reuse the same row ids hs1 to hs3, so every lookup
     * starts from the table's id first. Each score array is read at indexes 0 to 2 and needs at
     * least three entries.
     */
    private void populateHighScoreTable(Level level) {
        // World high scores
        setHighScoreTitle(R.id.globalHS, MoleMinerApp.theResources.getString(R.string.gv_world));
        setScore(R.id.globalHS, R.id.hs1, 1, level.globalHighScore[0]);
        setScore(R.id.globalHS, R.id.hs2, 2, level.globalHighScore[1]);
        setScore(R.id.globalHS, R.id.hs3, 3, level.globalHighScore[2]);

        // national high scores
        setHighScoreTitle(R.id.nationalHS, MoleMinerApp.theResources.getString(R.string.gv_national));
        setScore(R.id.nationalHS, R.id.hs1, 1, level.nationalHighScore[0]);
        setScore(R.id.nationalHS, R.id.hs2, 2, level.nationalHighScore[1]);
        setScore(R.id.nationalHS, R.id.hs3, 3, level.nationalHighScore[2]);

        // local high scores
        setHighScoreTitle(R.id.localHS, MoleMinerApp.theResources.getString(R.string.gv_local));
        setScore(R.id.localHS, R.id.hs1, 1, level.localHighScore[0]);
        setScore(R.id.localHS, R.id.hs2, 2, level.localHighScore[1]);
        setScore(R.id.localHS, R.id.hs3, 3, level.localHighScore[2]);    
    }

    /**
     * Play action for the details page, and the end of the dialog: it cancels the dialog, stops
     * the score cycling and only then hands the level to the activity to load.
     */
    public void onLevelPlayClicked(Level level) {
        // Remember from the checkbox whether the details screen is skipped next time
        if (this.showingSpecificLevel) {
            // The checkbox is only made visible when the dialog was opened for a specific level.
            // Leaving it unchecked sets the level to skip the details screen on its next play.
            CheckBox showNextTime = (CheckBox)dlgLevelPackSelect.findViewById(R.id.showNextTime);
            level.skipLevelDetailScreenOnPlay = (showNextTime.isChecked() == false);
        }

        // dismiss dialogue
        dlgLevelPackSelect.cancel();
        resetHighScoreCycling();
        
        // load & play the level        
        activity.onLevelSelected(level);
    }

    /**
     * Removes only loose levels (not in a pack) that are not owned by the current user, which
     * matches when the Delete button is made visible. It deletes from the database and from both
     * id-keyed maps. The dialog still closes and the activity is still told, even when nothing was
     * removed.
     */
    public void onLevelDeleteClicked(Level level) {
        if (level != null && level.pack == null && level.ownerid != Server.userId) {
            Database.deleteLevel(level);
            LevelPackManager.all_levels.remove(Integer.valueOf(level.levelid));
            LevelPackManager.downloaded_levels.remove(Integer.valueOf(level.levelid));
        }
        
        // dismiss dialogue
        dlgLevelPackSelect.cancel();
        resetHighScoreCycling();
        
        // tell the activity the level was deleted
        activity.onLevelDeleted(level);
    }

    /**
     * Fills the details page for a level and flips to it. Full level data is loaded from the
     * database first, only if not already loaded, because the description, ratings and score
     * fields below depend on it.
     */
    public void onLevelDetailsClicked(Level level) {
        if (!level.loadedAllData) {
            Database.getLevelAllData(level);
        }
        dlgLevelPackSelect.setTitle(level.name);

        ViewFlipper flipper = (ViewFlipper) dlgLevelPackSelect.findViewById(R.id.flipper);
        setViewText(flipper, R.id.LevelAuthor, String.format(MoleMinerApp.theResources.getString(R.string.lpd_byauthor), level.author));
        setViewText(flipper, R.id.LevelDescription, level.description);
        
        // Passmark outside 1..100 is shown as 100
        TextView tvPassmark = (TextView) dlgLevelPackSelect.findViewById(R.id.PassmarkPercent);
        tvPassmark.setText(String.format(MoleMinerApp.theResources.getString(R.string.gv_passmarkpercent),
                                        String.valueOf(((level.passmarkPercent > 0) && (level.passmarkPercent <= 100)) ? 
                                                        level.passmarkPercent : 100)));

        populateHighScoreTable(level);

        Button playButton = (Button)dlgLevelPackSelect.findViewById(R.id.play);
        // A locked level keeps its details page, but Play is disabled and relabelled.
        if (level.isLevelLocked()) {
            playButton.setText(MoleMinerApp.theResources.getString(R.string.ld_locked));
            playButton.setEnabled(false);
        } else {
            playButton.setText(MoleMinerApp.theResources.getString(R.string.ld_play));
            playButton.setEnabled(true);
        }

        TableLayout communityStarRating = (TableLayout) dlgLevelPackSelect.findViewById(R.id.CommunityRatingSection);
        // The community rating row is hidden until the level has any global rating above zero.
        if (level.globalFunRating > 0) {

            // Community has rated this, so show the section & value
            communityStarRating.setVisibility(View.VISIBLE);

            RatingBar communityRatingBar = (RatingBar)dlgLevelPackSelect.findViewById(R.id.CommunityRatingBar);
            communityRatingBar.setRating(level.globalFunRating);

        } else {

            communityStarRating.setVisibility(View.GONE);

        }

        // Allow the player to rate it themselves ("My rating"),
        //    only if they have a best score on it and it's not their own level
        boolean allowRating = (level.ownerid != Server.userId) && (level.myBestScore.score > 0);

        // Show the player's own rating section
        TableLayout yourStarRating = (TableLayout) dlgLevelPackSelect.findViewById(R.id.YourRatingSection);
        yourStarRating.setVisibility(allowRating ? View.VISIBLE: View.GONE);

        if (allowRating) {
            TextView yourRatingText = (TextView) dlgLevelPackSelect.findViewById(R.id.YourRatingTitle);
            // The title says "my rating" once the player has rated the level, and asks for a
            // rating otherwise.
            yourRatingText.setText(level.myFunRating > 0 ? R.string.ld_myrating : R.string.ld_pleaseratelevel);

            RatingBar yourRatingBar = (RatingBar)dlgLevelPackSelect.findViewById(R.id.YourRatingBar);
            yourRatingBar.setRating(level.myFunRating);

            // A new listener is attached each time the page is filled. It writes to
            // shownLevelDetails at the moment of the change, so it always targets the level
            // currently shown. The fromUser check stops later setRating calls from the code (on
            // the next level shown) from writing to the database.
            yourRatingBar.setOnRatingBarChangeListener(new OnRatingBarChangeListener() {

                public void onRatingChanged(RatingBar ratingBar, float rating,
                                            boolean fromUser) {
                    if (fromUser) {
                        if (shownLevelDetails != null) {
                            // Make the 'please rate this' text display itself as 'your rating'
                            TextView yourRatingText = (TextView) dlgLevelPackSelect.findViewById(R.id.YourRatingTitle);
                            yourRatingText.setText(R.string.ld_myrating);

                            // Update the one in the database, and set the main value
                            shownLevelDetails.myFunRating = (int) rating;
                            Database.updateLevelFunRating(shownLevelDetails);
                        }
                    }
                }
            });
        }

        // The level is set before resetHighScoreCycling because reset decides table visibility
        // from shownLevelDetails. Setting displayedHighScore to 0 makes the first run start at
        // slot 1, and calling run() directly shows a score at once before it reschedules itself.
        shownLevelDetails = level;
        resetHighScoreCycling();
        displayedHighScore = 0;
        mUpdateHighscoresTask.run();

        CheckBox showNextTime = (CheckBox)dlgLevelPackSelect.findViewById(R.id.showNextTime);
        showNextTime.setVisibility(showingSpecificLevel ? View.VISIBLE : View.GONE);
        // When browsing the list, the checkbox is hidden and the skip flag is cleared, so a level
        // picked here shows its details page again next time.
        if (showingSpecificLevel == false)
            level.skipLevelDetailScreenOnPlay = false;

        Button deleteLevel = (Button)dlgLevelPackSelect.findViewById(R.id.delete);
        // Delete appears only for loose levels the current user does not own, the same test
        // onLevelDeleteClicked applies.
        deleteLevel.setVisibility((level.pack == null && level.ownerid != Server.userId) ? View.VISIBLE: View.GONE);

        // The details page slides in from the right while the list slides out to the left; the
        // back key reverses both directions.
        flipper.setInAnimation(rightAnimation(true));
        flipper.setOutAnimation(leftAnimation(false));
        flipper.showNext();
    }

    /**
     * Offsets of the two extra groups after the last pack; they select cases in getChild,
     * getChildView, getChildrenCount, getGroupView and onNonLevelItemClicked.
     */
    public static final int GROUP_DOWNLOADED = 0;
    public static final int GROUP_MY_OWN = 1;

    /**
     * Replaces the whole own-levels list with a freshly downloaded set. A null array leaves the
     * current list and database untouched.
     */
    private class MyLevelsDownloadedListener implements DownloadLevelsTask.OnLevelsDownloadedListener {
        public void onLevelsDownloaded(Level[] levels) {
            if (levels != null) {
                // Clear my levels
                for (int i=0; i<LevelPackManager.my_own_levels.size(); i++) {
                    Level level = LevelPackManager.my_own_levels.list.get(i);
                    Database.deleteLevel(level);
                    LevelPackManager.all_levels.remove(Integer.valueOf(level.levelid));
                }
                LevelPackManager.my_own_levels.clear();

                // Add the new lot in
                for (int i=0; i<levels.length; i++) {
                    Level level = levels[i];
                    Database.insertNewLevel(level);

                    // New levels go into both maps under their levelid, the same key
                    // onLevelDeleteClicked uses to remove them.
                    LevelPackManager.all_levels.put(level.levelid, level);
                    LevelPackManager.my_own_levels.put(level.levelid, level);
                }

                // Tells the list that the data changed so the own-levels group is redrawn with its
                // new child count.
                if (LevelsDialog.this.adapter.observer != null) {
                    LevelsDialog.this.adapter.observer.onChanged();
                }
            }
        }
    }

    /**
     * Starts the download and shows the toast straight away, without waiting for the result; the
     * list is updated later by MyLevelsDownloadedListener.
     */
    private void refreshMyLevels() {
        // Initiate a download of my levels
        DownloadLevelsTask t = new DownloadLevelsTask(-1, new MyLevelsDownloadedListener());
        t.execute();
        Toast.makeText(MoleMinerApp.theAppContext, MoleMinerApp.theResources.getString(R.string.ld_refreshinglevels), Toast.LENGTH_LONG).show();
    }

    public void onNonLevelItemClicked(int groupPosition, int childPosition) {
        // Uses the same group offset as the adapter. The downloaded group has only one action row,
        // so childPosition is not checked there.
        switch(groupPosition - LevelPackManager.packs.size()) {
            case GROUP_DOWNLOADED:
                // Launch new activity that allows the user to browse all the other online levels
                Intent intent = new Intent(activity, LevelBrowser.class);
                activity.startActivityForResult(intent, 42);
                break;
            case GROUP_MY_OWN:
                if (childPosition == 0) {
                    // Show log-in details!
                    final Dialog dialog = new Dialog(activity);
                    dialog.setContentView(R.layout.ld);
                    dialog.setTitle(MoleMinerApp.theResources.getString(R.string.ld_logindetails));

                    TextView tvUsername = (TextView) dialog.findViewById(R.id.username);
                    TextView tvPassword = (TextView) dialog.findViewById(R.id.password);
                    TextView tvWebsiteURL = (TextView) dialog.findViewById(R.id.websiteurl);

                    tvUsername.setText(Server.getUserId());
                    tvPassword.setText(Server.getUserIdHashed());
                    tvWebsiteURL.setText(UserPrefs.levelDesignerURL);

                    dialog.findViewById(R.id.cancel_button).setOnClickListener(new OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            dialog.cancel();
                        }
                    });
                    dialog.show();
                } else if (childPosition == 1) {
                    // Refresh my levels
                    refreshMyLevels();
                }
                break;
        }
    }

    /**
     * True when the dialog was opened for a given level. In that case the "show next time"
     * checkbox is visible and no back-key handler is installed.
     */
    private boolean showingSpecificLevel;
    /**
     * Builds the list view, wires the Play and Delete buttons on the details page, shows the
     * dialog, and when specificLevel is not null goes straight to that level's details page.
     */
    public LevelsDialog(MainActivity mainActivity, Level specificLevel) {
        showingSpecificLevel = specificLevel != null;
        activity = mainActivity;
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle(MoleMinerApp.theResources.getString(R.string.ma_selectlevel));
        {
            LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = vi.inflate(R.layout.level_select, null);
            LevelListView lv = (LevelListView) v.findViewById(R.id.LevelListView);

            adapter = new LevelPackAdapter(vi);
            lv.setAdapter(adapter);
            // Gives the list view a reference back to this dialog.
            lv.dlg = this;

            builder.setView(v);

            // Play acts on whichever level is shown when it is clicked.
            Button btnPlay = (Button) v.findViewById(R.id.play);
            btnPlay.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    onLevelPlayClicked(shownLevelDetails);
                }
            });

            // Delete asks for confirmation first; the negative button only closes the
            // confirmation.
            Button btnDelete = (Button) v.findViewById(R.id.delete);
            btnDelete.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    AlertDialog confirmDlg = new AlertDialog.Builder(activity)
                            .setTitle(R.string.ld_confirmdeletelevel)
                            .setPositiveButton(R.string.up_okbuttontext, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    onLevelDeleteClicked(shownLevelDetails);
                                }
                            })
                            .setNegativeButton(R.string.ld_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .create();
                    confirmDlg.show();
                }
            });
        }

        // Runs on every cancel, including the ones made by play and delete, so cycling stops and
        // the activity drops its reference.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                resetHighScoreCycling();
                activity.levelsDlg = null;
            }
        });
        // builder.show() both creates and displays the dialog; the full-screen flag is applied to
        // its window afterwards.
        dlgLevelPackSelect = builder.show();
        dlgLevelPackSelect.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                                                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Only in browsing mode does BACK on a details page return to the list. When no level is
        // shown the handler returns false, so BACK falls through to the dialog's normal cancel.
        // When opened for a specific level, BACK always cancels.
        if (specificLevel == null) {
            dlgLevelPackSelect.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keycode, KeyEvent event) {
                    boolean handled = false;
                    if (shownLevelDetails != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                        switch (event.getKeyCode()) {
                            case KeyEvent.KEYCODE_BACK:

                                ViewFlipper flipper = (ViewFlipper) dlgLevelPackSelect.findViewById(R.id.flipper);

                                dlgLevelPackSelect.setTitle(R.string.ma_selectlevel);
                                flipper.setInAnimation(leftAnimation(true));
                                flipper.setOutAnimation(rightAnimation(false));

                                // Cleared before resetHighScoreCycling so the reset hides the
                                // score table and a pending run would stop.
                                shownLevelDetails = null;
                                flipper.showPrevious();
                                resetHighScoreCycling();
                                handled = true;
                                break;
                        }
                    }
                    return handled;
                }
            });
        }

        // Done last, after the dialog is shown, because onLevelDetailsClicked looks up views
        // inside it.
        if (specificLevel != null) {
            onLevelDetailsClicked(specificLevel);
        }
    }

    /**
     * Moving in goes from one full parent width to the right to position 0; moving out goes from 0
     * to one width right. Both last 500 ms and speed up as they go.
     */
    private Animation rightAnimation(boolean in) {
        //Construct an animation for the right-positions to fly in
        Animation inFromRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, in ? +1.0f : 0.0f, Animation.RELATIVE_TO_PARENT,  in ? 0.0f : +1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );
        inFromRight.setDuration(500);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        return inFromRight;
    }
    
    /**
     * Mirror of rightAnimation on the left: in starts one width to the left, out ends one width to
     * the left.
     */
    private Animation leftAnimation(boolean in) {
        //Construct an animation for the left-positions to fly out
        Animation outtoLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, in ? -1.0f : 0.0f, Animation.RELATIVE_TO_PARENT, in ? 0.0f : -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );
        outtoLeft.setDuration(500);
        outtoLeft.setInterpolator(new AccelerateInterpolator());
        return outtoLeft;
    }

    /**
     * Removes any pending cycling run. The summary views are looked up on the first call and kept
     * in fields. The table stays visible only if a level is shown with a world top score above
     * zero; the details box is made INVISIBLE so it keeps its space until run() reveals it; the
     * grey row highlight is cleared.
     */
    private void resetHighScoreCycling() {
        mHighScoreCyclingHandler.removeCallbacks(mUpdateHighscoresTask);
        // Stop the high score cycling and reset the summary box
        if (hsdMain == null) {
            hsdMain = (TableLayout) dlgLevelPackSelect.findViewById(R.id.highScoresTable);
            
            hsdDetails = (TableLayout) dlgLevelPackSelect.findViewById(R.id.highScoresDetails);
            hsdLine1 = (TextView) dlgLevelPackSelect.findViewById(R.id.hsdLine1);
            hsdLine2 = (TextView) dlgLevelPackSelect.findViewById(R.id.hsdLine2);
            hsdLine3_date = (TextView) dlgLevelPackSelect.findViewById(R.id.hsdLine3_date);
            hsdLine3_timeremaining = (TextView) dlgLevelPackSelect.findViewById(R.id.hsdLine3_timeremaining);
            hsdLine3_emeralds = (TextView) dlgLevelPackSelect.findViewById(R.id.hsdLine3_emeralds);
            hsdLine3_sapphires = (TextView) dlgLevelPackSelect.findViewById(R.id.hsdLine3_sapphires);
            hsdLine3_slayings = (TextView) dlgLevelPackSelect.findViewById(R.id.hsdLine3_slayings);
        }
        // A level whose world record is 0 hides the table here; run() can still show it later when
        // a national or local slot is displayed.
        hsdMain.setVisibility((this.shownLevelDetails != null && this.shownLevelDetails.globalHighScore[0].score > 0) ? View.VISIBLE : View.GONE);
        hsdDetails.setVisibility(View.INVISIBLE);
        setHighlightedHighScore(null);
    }

    private TableLayout hsdMain;
    private TableLayout hsdDetails;
    private TextView hsdLine1;
    private TextView hsdLine2;
    private TextView hsdLine3_date;
    private TextView hsdLine3_timeremaining;
    private TextView hsdLine3_emeralds;
    private TextView hsdLine3_sapphires;
    private TextView hsdLine3_slayings;

    /**
     * Row currently drawn grey to match the score shown in the summary box.
     */
    private View hsdHighlightedHighScore;

    /**
     * Each run moves to the next slot that has a score, shows it and reposts itself after 5
     * seconds. It runs only when the level has a best score of its own or a world record. Because
     * of that guard, slot 1 or slot 2 always shows, so the do-while loop cannot spin forever. If
     * the guard fails, nothing is reposted and the cycle stops.
     */
    private Runnable mUpdateHighscoresTask =new Runnable(){
        @Override
        public void run() {
            // rotate through high scores, showing the next one that exists
            boolean shown = false;
            if (shownLevelDetails != null && (shownLevelDetails.myBestScore.score > 0 || shownLevelDetails.globalHighScore[0].score > 0)) {
                do {
                    // Slots 1 to 9 move up by one, and 10 (or the 0 set on a reset) wraps to 1.
                    // From slot 4 with no national or local scores, the loop tries 5 to 10 and
                    // then lands on slot 1 or 2.
                    displayedHighScore = (displayedHighScore < 10 && displayedHighScore >= 1) ? displayedHighScore + 1 : 1;
                    if (displayedHighScore == 1) {
                        // My best score, if there is one
                        if (shownLevelDetails.myBestScore.score > 0) {
                            hsdLine1.setText(MoleMinerApp.theResources.getString(R.string.gv_yourpreviousbest) + " " + shownLevelDetails.myBestScore.score);
                            // The first matching ranking wins, checked in the order world,
                            // national, then local, so a best score that holds both the world and
                            // national record is labelled as the world record.
                            if (testForPreviousBest(shownLevelDetails.globalHighScore[0])) {
                                hsdLine2.setText(MoleMinerApp.theResources.getString(R.string.gv_worldrecord));
                            } else if (testForPreviousBest(shownLevelDetails.globalHighScore[1])) {
                                hsdLine2.setText(MoleMinerApp.theResources.getString(R.string.gv_world2ndplace));
                            } else if (testForPreviousBest(shownLevelDetails.globalHighScore[2])) {
                                hsdLine2.setText(MoleMinerApp.theResources.getString(R.string.gv_world3rdplace));
                            } else if (testForPreviousBest(shownLevelDetails.nationalHighScore[0])) {
                                hsdLine2.setText(MoleMinerApp.theResources.getString(R.string.gv_nationalrecord));
                            } else if (testForPreviousBest(shownLevelDetails.nationalHighScore[1])) {
                                hsdLine2.setText(MoleMinerApp.theResources.getString(R.string.gv_national2ndplace));
                            } else if (testForPreviousBest(shownLevelDetails.nationalHighScore[2])) {
                                hsdLine2.setText(MoleMinerApp.theResources.getString(R.string.gv_national3rdplace));
                            } else if (testForPreviousBest(shownLevelDetails.localHighScore[0])) {
                                hsdLine2.setText(MoleMinerApp.theResources.getString(R.string.gv_localrecord));
                            } else if (testForPreviousBest(shownLevelDetails.localHighScore[1])) {
                                hsdLine2.setText(MoleMinerApp.theResources.getString(R.string.gv_local2ndplace));
                            } else if (testForPreviousBest(shownLevelDetails.localHighScore[2])) {
                                hsdLine2.setText(MoleMinerApp.theResources.getString(R.string.gv_local3rdplace));
                            } else {
                                // The text is blanked so no label from a previous slot stays on
                                // screen.
                                hsdLine2.setText("");
                            }
                            // Slot 1 shows the player's own best, so no table row is highlighted.
                            updateHighScoreDetails(shownLevelDetails.myBestScore);
                            setHighlightedHighScore(null);
                            shown = true;
                        }
                    } else if (displayedHighScore == 2) {
                        shown = updateHighScoreDisplay(shownLevelDetails.globalHighScore[0], MoleMinerApp.theResources.getString(R.string.gv_worldrecord));
                        if (shown) setHighlightedHighScore(getScoreView(R.id.globalHS, R.id.hs1));
                    } else if (displayedHighScore == 3) {
                        shown = updateHighScoreDisplay(shownLevelDetails.globalHighScore[1], MoleMinerApp.theResources.getString(R.string.gv_world2ndplace));
                        if (shown) setHighlightedHighScore(getScoreView(R.id.globalHS, R.id.hs2));
                    } else if (displayedHighScore == 4) {
                        shown = updateHighScoreDisplay(shownLevelDetails.globalHighScore[2], MoleMinerApp.theResources.getString(R.string.gv_world3rdplace));
                        if (shown) setHighlightedHighScore(getScoreView(R.id.globalHS, R.id.hs3));
                    } else if (displayedHighScore == 5) {
                        shown = updateHighScoreDisplay(shownLevelDetails.nationalHighScore[0], MoleMinerApp.theResources.getString(R.string.gv_nationalrecord));
                        if (shown) setHighlightedHighScore(getScoreView(R.id.nationalHS, R.id.hs1));
                    } else if (displayedHighScore == 6) {
                        shown = updateHighScoreDisplay(shownLevelDetails.nationalHighScore[1], MoleMinerApp.theResources.getString(R.string.gv_national2ndplace));
                        if (shown) setHighlightedHighScore(getScoreView(R.id.nationalHS, R.id.hs2));
                    } else if (displayedHighScore == 7) {
                        shown = updateHighScoreDisplay(shownLevelDetails.nationalHighScore[2], MoleMinerApp.theResources.getString(R.string.gv_national3rdplace));
                        if (shown) setHighlightedHighScore(getScoreView(R.id.nationalHS, R.id.hs3));
                    } else if (displayedHighScore == 8) {
                        shown = updateHighScoreDisplay(shownLevelDetails.localHighScore[0], MoleMinerApp.theResources.getString(R.string.gv_localrecord));
                        if (shown) setHighlightedHighScore(getScoreView(R.id.localHS, R.id.hs1));
                    } else if (displayedHighScore == 9) {
                        shown = updateHighScoreDisplay(shownLevelDetails.localHighScore[1], MoleMinerApp.theResources.getString(R.string.gv_local2ndplace));
                        if (shown) setHighlightedHighScore(getScoreView(R.id.localHS, R.id.hs2));
                    } else if (displayedHighScore == 10) {
                        shown = updateHighScoreDisplay(shownLevelDetails.localHighScore[2], MoleMinerApp.theResources.getString(R.string.gv_local3rdplace));
                        if (shown) setHighlightedHighScore(getScoreView(R.id.localHS, R.id.hs3));
                    }
                } while (!shown);
                // The table is only brought up when a table score is shown, not for my best
                if (displayedHighScore != 1 && hsdMain.getVisibility() != View.VISIBLE) {
                    populateHighScoreTable(shownLevelDetails);
                    hsdMain.setVisibility(View.VISIBLE);
                }
                // Reveals the details box that resetHighScoreCycling left INVISIBLE.
                if (hsdDetails.getVisibility() == View.INVISIBLE) hsdDetails.setVisibility(View.VISIBLE);
                mHighScoreCyclingHandler.postDelayed(this, 5000); // 5 seconds
            }
        }
    };

    /**
     * Fills the third line of the summary box from one score's date, time bonus and collected
     * counts.
     */
    private void updateHighScoreDetails(Level.Score hs) {
        hsdLine3_date.setText(reformatDate(hs.timeStamp));
        hsdLine3_timeremaining.setText(String.valueOf(hs.timebonus));
        hsdLine3_emeralds.setText(String.valueOf(hs.emeralds));
        hsdLine3_sapphires.setText(String.valueOf(hs.sapphires));
        hsdLine3_slayings.setText(String.valueOf(hs.slayings));
    }

    /**
     * Returns false and leaves the views as they are when the score is zero or less, which lets
     * the loop in run() skip to the next slot.
     */
    private boolean updateHighScoreDisplay(Level.HighScore hs, String title) {
        boolean shown = false;
        if (hs.score > 0) {
            hsdLine1.setText(title + ": " + hs.score);
            // The entry reads as the player when it equals their best and passes the same initials
            // test as testForPreviousBest. Otherwise the initials come first unless they are "-";
            // for example initials ABC give "ABC, location, country", and "-" gives "location,
            // country".
            hsdLine2.setText(
                    ((shownLevelDetails.myBestScore.score == hs.score &&
                            (UserPrefs.userInitials.compareToIgnoreCase(hs.initials) == 0 ||
                                    (hs.initials.compareToIgnoreCase("-") == 0 && UserPrefs.userInitials.length() == 0)))
                        ? MoleMinerApp.theResources.getString(R.string.gv_you) + "   "
                        : (hs.initials.compareToIgnoreCase("-") != 0
                            ? hs.initials + ", "
                            : "")) +
                    hs.locationname + ", " + hs.countryname
            );
            updateHighScoreDetails(hs);
            shown = true;
        }
        return shown;
    }

    private void setHighScoreTitle(int idTable, String titleText) {
        View table = dlgLevelPackSelect.findViewById(idTable);
        setViewText(table, R.id.title, titleText);
    }

    /**
     * Writes one table row: "-" for a null entry, empty initials or a zero score, otherwise the
     * place number and initials, such as "2. ABC", plus the score.
     */
    private void setScore(int idTable, int idRow, int num, Level.HighScore score) {
        View table = dlgLevelPackSelect.findViewById(idTable);
        View row = table.findViewById(idRow);

        setViewText(row, R.id.hsName, score == null || score.initials.length() == 0 ? "-" : (num + ". " + score.initials));
        setViewText(row, R.id.hsScore, score == null || score.score == 0 ? "-" : String.valueOf(score.score));
    }

    /**
     * Returns the row view that setHighlightedHighScore draws grey.
     */
    private View getScoreView(int idTable, int idRow) {
        View table = dlgLevelPackSelect.findViewById(idTable);
        return table.findViewById(idRow);
    }

    /**
     * Turns a yyyyMMdd string into day, short month name and year. Text that fails to parse is
     * returned unchanged.
     */
    String reformatDate(String dateAsYYYYMMDD) {
        String s;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
            Date date = formatter.parse(dateAsYYYYMMDD);
            Calendar dateCal = Calendar.getInstance();
            dateCal.setTime(date);

            SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy");
            s = sdf.format(dateCal.getTime());
        } catch (ParseException e) {
            s = dateAsYYYYMMDD;
        }
        return s;
    }

    /**
     * Treats an entry as the player's own when it equals their best score and either the initials
     * match ignoring case, or the entry's initials are "-" and the player has set no initials.
     */
    boolean testForPreviousBest(Level.HighScore hs) {
        return (shownLevelDetails.myBestScore.score == hs.score &&
                (UserPrefs.userInitials.compareToIgnoreCase(hs.initials) == 0 ||
                        (hs.initials.compareToIgnoreCase("-") == 0 && UserPrefs.userInitials.length() == 0)));
    }

    /**
     * Passing null only removes the grey from the row highlighted before; only one row is grey at
     * any time.
     */
    void setHighlightedHighScore(View viewToHighlight) {
        if (hsdHighlightedHighScore != null) {
            hsdHighlightedHighScore.setBackgroundColor(Color.TRANSPARENT);
        }
        hsdHighlightedHighScore = viewToHighlight;
        if (hsdHighlightedHighScore != null) {
            hsdHighlightedHighScore.setBackgroundColor(Color.GRAY);
        }
    }

}
