/*
 * Hosts one level of play. onCreate either builds a fresh LevelInPlay for
 * LevelPackManager.currentLevel, or restores it together with the checkpoint snapshot and restart
 * count from the saved Bundle, and then hands it to a GameView. onResume and onPause work as a
 * pair: they take and release a screen wake lock, attach or drop the vibrator, register or
 * unregister the orientation listener, and start or stop the view. The orientation listener treats
 * its first reading as the neutral pose. After that it turns any tilt beyond
 * UserPrefs.tiltSensitivity into -1, 0 or +1 steps on the view. restartMidLevel rebuilds play from
 * the serialized checkpoint.
 */
package com.calneza.moleminer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.util.List;

/**
 * Game Activity
 */
public class GameActivity extends Activity {
	static final int CHECKPOINT_RESTARTS_QTY = 5;
	GameView view = null;
	LevelInPlay levelInPlay = null;
	byte[] checkpointLevelInPlay; // serialized LevelInPlay saved at the last checkpoint
	/**
	 * Decremented by each restartMidLevel call and carried across activity re-creation in the
	 * Bundle.
	 */
	int checkpointRestartCount = 0;
	boolean resumingGame = false;
	/**
	 * tiltCalibrated is cleared each time onResume registers the listener, so the next sensor
	 * reading becomes the new neutral pose.
	 */
	private transient boolean tiltCalibrated,tiltListenerActivated;
	PowerManager.WakeLock wakelock;
	
	// Restores the level from the saved checkpoint (if any) and restarts play
	public void restartMidLevel(int timeBonus)
	{
		// Deserializing builds a fresh LevelInPlay from the stored bytes, which stay unchanged, so
		// every restart begins from the same snapshot.
		if (this.checkpointLevelInPlay != null)
		{
			ByteArrayInputStream stm = new ByteArrayInputStream(this.checkpointLevelInPlay);
			try {
				ObjectInputStream ostm = new ObjectInputStream(stm);
				this.levelInPlay = (LevelInPlay)ostm.readObject();
				this.levelInPlay.timeBonus = timeBonus;
				this.levelInPlay.player.playHasRestarted = false;
				Sound.playSapphireEat();
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		// With no checkpoint, or when deserialization throws, the existing levelInPlay is kept and
		// restarted as it stands; in both cases the level reference is taken from LevelPackManager
		// rather than from the snapshot.
		this.levelInPlay.level = LevelPackManager.currentLevel;
		this.levelInPlay.setLevelProgression(LevelInPlay.PROGRESS_DISPLAY_CHECKPOINT_ACTIVATED, 100);
		this.resumingGame = true;
		// Decremented once per call, whether or not a snapshot was actually restored.
		this.checkpointRestartCount--;
		// The restored object is linked to this activity's view, and the view back to it, before
		// offscreenInit and start run.
		levelInPlay.view = view;
		view.levelInPlay = levelInPlay;
		view.offscreenInit();
		view.start();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d("GameActivity", "onCreate(" + (savedInstanceState==null?"null":"valid") + ")");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	            WindowManager.LayoutParams.FLAG_FULLSCREEN);

		view = new GameView(this);
		view.setId(1000);
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		this.resumingGame = false; 
		if (savedInstanceState == null)
		{
			// New level, so create new LevelInPlay class
			Level level = LevelPackManager.currentLevel;
			// A level may arrive only partly loaded, so the rest of its data is read from the
			// Database before LevelInPlay is built.
			if (!level.loadedAllData)
			{
				Database.getLevelAllData(level);
			}
			this.levelInPlay = new LevelInPlay(level, view);

			// Determine if next level is locked
			LevelPack pack = LevelPackManager.currentLevel.pack;
			if (pack != null)
			{
				// The next level stays locked while the current level number is at or beyond the
				// highest one reached in the pack.
				this.levelInPlay.nextLevelLocked = pack.currentLevelNumber >= pack.highestLevelNumber;
				int i = pack.currentLevelNumber + 1;
				if (i < pack.levels.size())
					this.levelInPlay.nextLevelName = pack.levels.get(i).name;
			}
			
			// set level progress
			int p = this.levelInPlay.level.passmarkPercent;
			// A passmark outside 1..100 is treated as 100, which means every diamond is needed.
			if (p <= 0 || p > 100)
			{
				p = 100;
			}
			this.levelInPlay.progressPercentToUnlockNext = p;
			// Integer division rounds down: 40 diamonds at 75% need 30 and leave 10 spare, and 7
			// diamonds at 50% need 3 and leave 4.
			this.levelInPlay.progressNumberRequiredToUnlockNext = this.levelInPlay.diamonds * p / 100;
			this.levelInPlay.progressNumberRemainingToUnlockNext = this.levelInPlay.diamonds - this.levelInPlay.progressNumberRequiredToUnlockNext;
		}
		else
		{
			this.resumingGame = true;
			// The activity is being re-created, so restore the level in play
			this.levelInPlay = (LevelInPlay)savedInstanceState.getSerializable("levelInPlay");
			this.checkpointLevelInPlay = (byte[])savedInstanceState.getSerializable("checkpointLevelInPlay");
			this.checkpointRestartCount = savedInstanceState.getInt("restartCount");
			// A new GameView was just created, so the restored level must point at it rather than
			// at any earlier view.
			this.levelInPlay.view = view;
		}
	    setContentView(view);
	    view.initForLevel(this.levelInPlay);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		Log.d("GameActivity", "onRestoreInstanceState()");
	} 
	
    @Override  
    protected void onSaveInstanceState(Bundle outState) 
    {  
    	super.onSaveInstanceState(outState);  
    	Log.d("GameActivity", "onSaveInstanceState()");
 	   	// These three keys must match the ones read back in onCreate.
 	   	outState.putSerializable("levelInPlay", this.levelInPlay);  
 	   	outState.putSerializable("checkpointLevelInPlay", this.checkpointLevelInPlay);
 	   	outState.putInt("restartCount", this.checkpointRestartCount);
    }  
  
    @Override
	protected void onPause() {
		super.onPause();
		Log.d("GameActivity", "onPause()");
		// Cleared here and set again in onResume.
		MoleMinerApp.theCurrentActivity = null;
		
		// release the wakelock, allowing screen to auto-off again
		if (wakelock != null)
		{
			wakelock.release();
			wakelock = null;
		}
		
		// Unregister only when onResume actually registered, which needs a positive sensitivity
		// and an orientation sensor.
		if (tiltListenerActivated)
		{
			SensorManager sm = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
			sm.unregisterListener(myOrientationListener);
		}

		view.stop();
		view.vibrator = null;
	}
  
    @Override
	protected void onResume() {
		super.onResume();
		Log.d("GameActivity", "onResume()");
		MoleMinerApp.theCurrentActivity = this;

		// A new wake lock is taken on every resume, and onPause releases it and sets it to null,
		// so the two calls must stay paired.
		wakelock = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Mole Miner");
		wakelock.acquire();
		
		// volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC); 
		
		// turn on "vibrate" if user has "Vibrate Allowed" in effect in user prefs
		if (UserPrefs.vibrateAllowed)
			view.vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		
		// turn on tilt controls if user preferences indicates that user wants to use this mode of control
		this.tiltListenerActivated=false;
		// A sensitivity of zero or less leaves tilt control off.
		if (UserPrefs.tiltSensitivity > 0)
		{
			SensorManager sm = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
			List<Sensor> orientationList = sm.getSensorList(Sensor.TYPE_ORIENTATION);
			if (orientationList.size() > 0)
			{
				view.tiltInUse = true;
				// Forces recalibration, so the pose held on resume becomes the neutral one.
				this.tiltCalibrated = false;
				sm.registerListener(myOrientationListener, orientationList.get(0),SensorManager.SENSOR_DELAY_GAME);
				this.tiltListenerActivated = true;
			}
		}

		// tell the view whether the user still needs to enter their initials
		this.view.willYouJustEnterYourDamnedInitialsAlready = Server.userNeedsToSetInitialsOrClearShareFlag();
		// The view is started only after the vibrator, tilt and initials flags are in place.
		view.start();
	}
  
    @Override  
    protected void onStop() {  
            super.onStop();
    		Log.d("GameActivity", "onStop()");
            view.stop();
    }  
  
    @Override  
    protected void onDestroy() {  
            super.onDestroy();
    		Log.d("GameActivity", "onDestroy()");
    } 
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	// Halt the level process and launch the user prefs submenu
		view.stop();
		startActivity(new Intent(this,UserPrefs.class));
		// Returning false stops the menu from showing, so the menu key opens the preferences
		// screen instead.
		return false;
    }
    
    SensorEventListener myOrientationListener = new SensorEventListener() {
        private transient int calibratedY,calibratedZ;
    	float x1,y1,z1;
    		
        public void onSensorChanged(SensorEvent event) {
	        if (event.sensor.getType() != Sensor.TYPE_ORIENTATION)
	            return;
    		// For the orientation sensor, values[1] is pitch and values[2] is roll, both in
    		// degrees.
    		y1=event.values[1];
    		z1=event.values[2];
            if (!tiltCalibrated)
            {
            	// The first reading only sets the neutral pose and produces no movement.
            	calibrateTilt(y1,z1);
            	tiltCalibrated = true;
            }
            else
            {
            	// use the tiltSensitivity setting to decide if the new tilt (in dy,dz) is large enough to move the mole
            	int tiltDY = ((int)y1-calibratedY);
            	int tiltDZ = ((int)z1-calibratedZ);
            	// The raw deltas are passed to the view as well as the stepped directions.
            	view.tiltEventOccurred = true;
            	view.tiltDY = tiltDY;
            	view.tiltDZ = tiltDZ;
            	// The view counts as landscape when it is wider than tall. With sensitivity 10,
            	// calibratedY 5 and a reading of 18, tiltDY is 13, which gives tiltX -1 in
            	// landscape and tiltY -1 in portrait.
            	if (view.getHeight() < view.getWidth())
            	{
            		// device is in landscape
                	if (tiltDY > UserPrefs.tiltSensitivity)
                		view.tiltX = -1;
                	else if (tiltDY < -UserPrefs.tiltSensitivity)
                		view.tiltX = +1;
                	else
                		// no input
                		view.tiltX = 0;
                	if (tiltDZ > UserPrefs.tiltSensitivity)
                		view.tiltY = +1;
                	else if (tiltDZ < -UserPrefs.tiltSensitivity)
                		view.tiltY = -1;
                	else
                		// no input
                		view.tiltY = 0;
            	}
            	else
            	{
            		// device is in portrait
                	if (tiltDY > UserPrefs.tiltSensitivity)
                	{
                		view.tiltY = -1;
                	}
                	else if (tiltDY < -UserPrefs.tiltSensitivity)
                	{
                		view.tiltY = +1;
                	}
                	else
                		// no input
                		view.tiltY = 0;
                	// In portrait the axes swap: pitch drives the vertical step and roll drives
                	// the horizontal one.
                	if (tiltDZ > UserPrefs.tiltSensitivity)
                		view.tiltX = -1;
                	else if (tiltDZ < -UserPrefs.tiltSensitivity)
                		view.tiltX = +1;
                	else
                		// no input
                		view.tiltX = 0;
            	}
            }
        }
    
        private void calibrateTilt(float y, float z)
        {
        	// The casts truncate toward zero, so 4.9 and -4.9 both calibrate to 4 or -4.
        	this.calibratedY = (int)y;
            this.calibratedZ = (int)z;
        }
        
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };


}
