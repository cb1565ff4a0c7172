/*
 * An Application subclass that holds app-wide statics (the current activity, the app context and
 * resources, and upgrade flags) and runs startup in a fixed order in onCreate. Crashes on the
 * thread that started the app are caught by a shared handler, which builds a report of the message
 * and stack traces, logs it and shows it in a dialog on a separate HandlerThread.
 */
package com.calneza.moleminer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

public class MoleMinerApp extends Application {
	public static Activity theCurrentActivity=null;
	public static Context theAppContext=null;
	public static Resources theResources=null;
	private static final String TAG = "MoleMiner.MoleMinerApp";
	/**
	 * Adds only one level of cause to the report, and does not rethrow the exception.
	 */
	static Thread.UncaughtExceptionHandler exceptionHandler = new Thread.UncaughtExceptionHandler() {
		public void uncaughtException(Thread t, Throwable e) {
			
			String str = e.getMessage() + "\n\n";
			str += getStackTrace(e);
			if (e.getCause() != null) {
				str += "\ncaused by:\n" + getStackTrace(e.getCause());
			}
			Log.e("MoleMinerEx", str);
			ExceptionDialog ex = new ExceptionDialog(str);
			ex.start();
		}
	};
	
	/**
	 * Writes one line per frame as "method file:line", and returns an empty string when there are
	 * no frames.
	 */
	static String getStackTrace(Throwable t) {
    	String str = "";
    	StackTraceElement[] aste = t.getStackTrace();
    	for (int i=0; i<aste.length; i++) {
    		StackTraceElement ste = aste[i];
    		str = str 
    			+ ste.getMethodName()
    			+ " "
    			+ ste.getFileName()
    			+ ":"
    			+ ste.getLineNumber()
    			+ "\n";
    	}
    	return str;
	}
	
	static void setupExceptionHandling() {
		// Only the calling thread gets the handler; onCreate calls it on the application's main
		// thread.
		Thread.currentThread().setUncaughtExceptionHandler(exceptionHandler);
	}
	
	public static boolean serverInitialised=false;
	public static boolean cheatModeEnabled=false;
	
	public static boolean grandfatheredIn=false;
	
	public static final int upgradePlayQtyFree=100;
	
	public static boolean upgradeBaseInstalled=false;
	public static boolean upgradeBaseOutOfDate=false;
	public static boolean upgradeMSR1Installed=false;
	public static boolean upgradeMSR1OutOfDate=false;
	public static boolean upgradeMSR2Installed=false;
	public static boolean upgradeMSR2OutOfDate=false;
	public static boolean upgradeTK1Installed=false;
	public static boolean upgradeTK1OutOfDate=false;
	
	@Override
    public void onCreate() {

		super.onCreate();
		// Must be set before the init calls below, because LevelPackManager reads theAppContext
		// and theResources when it parses pack XML.
		theAppContext = this;
		theResources = theAppContext.getResources();
		
		Log.d("MoleMinerApp", "*** onCreate ***"); 
		
		Log.d("MoleMinerApp", "onCreate setupExceptionHandling");
		setupExceptionHandling();
		Log.d("MoleMinerApp", "onCreate UserPrefs.refresh");
		// UserPrefs.refresh and Database.init have to run before LevelPackManager.init, which
		// reads the saved level id from the preferences and loads the packs from the Database.
		UserPrefs.refresh();
		Server.initUserId();
		Log.d("MoleMinerApp", "onCreate Database.init");
		Database.init();
		
		Log.d("MoleMinerApp", "onCreate Graphics.init");
		Graphics.init();

		Log.d("MoleMinerApp", "onCreate Sound.init");
		Sound.init();

		Log.d("MoleMinerApp", "onCreate LevelPackManager.init");
		LevelPackManager.init();
		
		Log.d("MoleMinerApp", "*** onCreate finished ***");
	}

	@Override
	public void onTerminate() {
		
		super.onTerminate();
		Log.d("MoleMinerApp", "*** onTerminate ***");
		Server.uninit();
		Database.close();
		// theResources and theCurrentActivity are left set.
		theAppContext = null;
	}
	
	/*
	 * MoleMinerApp.theCurrentActivity isn't always valid, so the dialog is only shown when it is set.
	 */
    static class ExceptionDialog extends HandlerThread {
    	String str;
    	ExceptionDialog(String str) {
    		super("ExceptionDialog");
    		this.str = str;
    	}
    	public void run() { 
			Looper.prepare();
			if (theCurrentActivity != null) {
				AlertDialog.Builder bld = new AlertDialog.Builder(theCurrentActivity);
				bld.setTitle("Oops!....");
				bld.setPositiveButton(MoleMinerApp.theResources.getString(R.string.up_okbuttontext), null);
				bld.setMessage(MoleMinerApp.theResources.getString(R.string.mma_crashed)+"\n\n" + str);
				bld.show();
			} else {
				Log.e("MoleMiner.MoleMinerApp", "Unable to display error message dialog as theCurrentActivity is null. Error text: "+str);
			}
			Looper.loop();
    	}
    }

		
}
