/*
 * Receives licensing-result broadcasts and records, for each known upgrade package, whether it is
 * licensed. Each result is stored both in a static UserPrefs field and as a saved preference.
 * upgradesLicensed later combines those flags, but only for the upgrades that UserPrefs marks as
 * ever installed.
 */
package com.calneza.moleminer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MarketLicensingResponse extends BroadcastReceiver {
	
	private static final String TAG = "MoleMiner.MarketLicensingResponse";
	private static final String MARKET_LICENSING_RESULT = "com.calneza.moleminer.MARKET_LICENSING_RESULT";
	private static final String MARKET_LICENCE_VALIDITY = "com.calneza.moleminer.MARKET_LICENCE_VALIDITY";
	private static final String MARKET_LICENCE_UPGRADE_TYPE = "com.calneza.moleminer.MARKET_LICENCE_UPGRADE_TYPE";

	public MarketLicensingResponse() {
	}
	
	@Override
	public void onReceive(Context arg0, Intent arg1) {

		// Broadcasts with any other action are ignored.
		if (arg1.getAction().compareTo(MARKET_LICENSING_RESULT)==0) {
			// A broadcast without the validity extra counts as valid.
			boolean isValid = arg1.getBooleanExtra(MARKET_LICENCE_VALIDITY, true);
			String applicationName = arg1.getStringExtra(MARKET_LICENCE_UPGRADE_TYPE);
			Log.d(TAG, "MARKET_LICENSING_RESULT broadcast received: isValid="+isValid+" applicationName="+applicationName);
			// Package names are compared without regard to case, and each matching upgrade updates
			// both its in-memory flag and its saved preference.
			if (applicationName.equalsIgnoreCase("com.calneza.moleminer.upgrade")) {
				Log.d(TAG, "Base upgrade licence valid = "+isValid);
				UserPrefs.upgradeBaseLicensed = isValid;
				UserPrefs.putBoolean("UpgradeBaseLicensed", isValid);
			} else if (applicationName.equalsIgnoreCase("com.calneza.moleminer.upgrademsr1")) {
				Log.d(TAG, "MSR1 upgrade licence valid = "+isValid);
				UserPrefs.upgradeMSR1Licensed = isValid;
				UserPrefs.putBoolean("UpgradeMSR1Licensed", isValid);
			} else if (applicationName.equalsIgnoreCase("com.calneza.moleminer.upgrademsr2")) {
				Log.d(TAG, "MSR2 upgrade licence valid = "+isValid);
				UserPrefs.upgradeMSR2Licensed = isValid;
				UserPrefs.putBoolean("UpgradeMSR2Licensed", isValid);
			} else if (applicationName.equalsIgnoreCase("com.calneza.moleminer.upgradetk1")) {
				Log.d(TAG, "TK1 upgrade licence valid = "+isValid);
				UserPrefs.upgradeTK1Licensed = isValid;
				UserPrefs.putBoolean("UpgradeTK1Licensed", isValid);
			} else {
				// An unrecognised name changes no flag.
				Log.e(TAG, "Unrecognised applicationName "+applicationName);
			}
		}
	}
	
	/**
	 * Static helper function to determine if all necessary upgrades are licensed.
	 * 
	 * Every upgrade that has ever been installed must be licensed. Licensing results arrive
	 * asynchronously by broadcast, so they are saved to the preferences when received.
	 */
	public static boolean upgradesLicensed() {
		
		// Starts true, so it stays true if no upgrade was ever installed. For example, with Base
		// installed and licensed but MSR1 installed and not licensed, the result is false.
		boolean rc = true;
		if (UserPrefs.upgradeBaseEverInstalled )
			rc &= UserPrefs.upgradeBaseLicensed;
		if (UserPrefs.upgradeMSR1EverInstalled )
			rc &= UserPrefs.upgradeMSR1Licensed;
		if (UserPrefs.upgradeMSR2EverInstalled )
			rc &= UserPrefs.upgradeMSR2Licensed;
		if (UserPrefs.upgradeTK1EverInstalled )
			rc &= UserPrefs.upgradeTK1Licensed;
			
		return(rc);
	}
	
}
