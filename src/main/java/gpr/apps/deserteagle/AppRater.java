/*
 * Counts launches per installed version code and the time since the first of them, keeps these in
 * a preferences file named after the package, and on launch may ask the user to rate the app.
 * appLaunched is the only entry point: it keeps the context, loads the saved state into static
 * fields, adds one use (restarting the count when the version code changes), saves, and shows the
 * dialog only when the thresholds are met, neither answer has been given for this version and a
 * network is connected. The dialog's buttons write their answer back through the same static
 * fields and saveSettings, so appLaunched must have set mContext first.
 */
package gpr.apps.deserteagle;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.util.Date;

public class AppRater {
	
	static SharedPreferences prefs;
    static SharedPreferences.Editor editor;
	
	private final static String appName = "Desert Eagle";
	private final static int icono = R.drawable.ic_launcher;
	
	// Estas son las opciones
    private final static int DAYS_UNTIL_PROMPT = 3; //Min number of days
    private final static int USES_UNTIL_PROMPT = 3; //Min number of uses
    private final static boolean DEBUG = false;

    /**
     * Set only by appLaunched; every load, save and network check reads it.
     */
    private static Context mContext;
    private static int mUseCount;
    /**
     * Version code that the counters belong to; -1 marks a failed package lookup, and a fresh
     * install starts at the field default 0.
     */
    private static int mCurrentVersion;
    /**
     * Start of the waiting period; null until the first counted launch, stored as -1 while null.
     */
    private static Date mFirstUseDate;
    private static boolean mRatedCurrentVersion;
    private static boolean mDeclinedToRate;
    
    private static final String APPIRATER_FIRST_USE_DATE = "APPIRATER_FIRST_USE_DATE";
    private static final String APPIRATER_USE_COUNT = "APPIRATER_USE_COUNT";
    private static final String APPIRATER_CURRENT_VERSION = "APPIRATER_CURRENT_VERSION";
    private static final String APPIRATER_RATED_CURRENT_VERSION = "APPIRATER_RATED_CURRENT_VERSION";
    private static final String APPIRATER_DECLINED_TO_RATE = "APPIRATER_DECLINED_TO_RATE";
    


    /**
     * Order matters: saved state must be loaded before counting, and counting sets mFirstUseDate,
     * which ratingConditionsHaveBeenMet reads.
     */
    public static void appLaunched(Context context) {
        mContext = context;
        loadSettings();
        incrementUseCount();
        if (ratingConditionsHaveBeenMet() && connectedToNetwork()) 
        	showRatingAlert(mContext,editor);
    }

    /**
     * Example: on a fresh install nothing is loaded, so mCurrentVersion is 0; with version code 7
     * the else branch runs and sets count 1, a new first-use date and both answers to false.
     */
    private static void incrementUseCount() {
        int version = -1;
        try {
            version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {}

        // A stored -1 is adopted as the current version rather than treated as an upgrade.
        if (mCurrentVersion== -1) {
            mCurrentVersion = version;
        }
        
        // Same version keeps counting; a new version restarts the wait and clears both answers, so
        // each version can be asked again.
        if (mCurrentVersion== version) {
            if (mFirstUseDate== null) {
                mFirstUseDate= new Date();
            }
            mUseCount++;
        } else {
            mCurrentVersion= version;
            mFirstUseDate= new Date();
            mUseCount= 1;
            mRatedCurrentVersion= false;
            mDeclinedToRate= false;
        }
        saveSettings();
    }

    // Check network state
    private static boolean connectedToNetwork(){
         // True only when an active network exists and is both available and connected.
         ConnectivityManager conMgr = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
         NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
         if (activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected()) {
        	    return true;
        	} else {
        	    return false;
        }
    }
        
    private static boolean ratingConditionsHaveBeenMet() {
        Date now = new Date();
        
        // Cuanto tiempo hace que se instalo la app
        long timeSinceFirstLaunch = now.getTime() - mFirstUseDate.getTime();
        // 3 days is 259,200,000 ms, which still fits in an int before widening to long.
        long timeUntilRate = 1000 * 60 * 60 * 24 * DAYS_UNTIL_PROMPT; // En milisegundos
        if (timeSinceFirstLaunch < timeUntilRate) return false;

        // Cuantas veces se ha abierto la app
        if (mUseCount < USES_UNTIL_PROMPT) return false;

        //Si se declina el Rate
        if (mDeclinedToRate) return false;

        //Si se ha Rated una versión
        if (mRatedCurrentVersion) return false;

        return true;
    }

    /**
     * Both answers persist through saveSettings, so the next launch reads them and stops asking
     * for this version.
     */
    public static void showRatingAlert(Context contexto, SharedPreferences.Editor editor ) {
    	//Crea el popup
    	   	
    	final AlertDialog popup = new AlertDialog.Builder(contexto).create();
    	popup.setTitle("Please rate " + appName);
    	popup.setMessage("If you like "+appName+", please take a moment to rate it.\n\nThanks for your support!"); 
    	popup.setIcon(R.drawable.ic_launcher);
    	popup.setButton("No", new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog, int which) {
		    	 mDeclinedToRate = true;
		    	 saveSettings();
		         popup.dismiss();
		     }
		});
    	popup.setButton2("Ok!", new DialogInterface.OnClickListener() {
   		     public void onClick(DialogInterface dialog, int which) {
   		    	// Store page for the calling context's own package.
   		    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + contexto.getPackageName()));
   		    	// With no market app the store can't open, but the answer is still kept.
   		    	try {
   		    		contexto.startActivity(intent);
   		    	} catch (ActivityNotFoundException e) {}
   		        mRatedCurrentVersion=true;
   		        saveSettings();
   		     	popup.dismiss();
   		     }
   		});
    	popup.show();
    }

    /**
     * With no saved first-use date the fields keep their current static values, which on a fresh
     * process are the Java defaults.
     */
    private static void loadSettings() {
        SharedPreferences settings= mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
        if (settings.contains(APPIRATER_FIRST_USE_DATE)) {
            // -1 is the marker saveSettings writes for a null date, so it restores null.
            long            timestamp= settings.getLong(APPIRATER_FIRST_USE_DATE, -1);
            if (-1 != timestamp) {
                mFirstUseDate= new Date(timestamp);
            }
            mUseCount= settings.getInt(APPIRATER_USE_COUNT, 0);
            mCurrentVersion= settings.getInt(APPIRATER_CURRENT_VERSION, 0);
            mRatedCurrentVersion= settings.getBoolean(APPIRATER_RATED_CURRENT_VERSION, false);
            mDeclinedToRate= settings.getBoolean(APPIRATER_DECLINED_TO_RATE, false);
        }
    }

    /**
     * Writes all five fields together and commits synchronously, overwriting whatever was stored.
     */
    private static void saveSettings() {
        SharedPreferences settings = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        
        long timestamp = -1;
        if (null != mFirstUseDate) {
            timestamp = mFirstUseDate.getTime();
        }
         
        editor.putLong(APPIRATER_FIRST_USE_DATE, timestamp);
        editor.putInt(APPIRATER_USE_COUNT, mUseCount);
        editor.putInt(APPIRATER_CURRENT_VERSION, mCurrentVersion);
        editor.putBoolean(APPIRATER_RATED_CURRENT_VERSION, mRatedCurrentVersion);
        editor.putBoolean(APPIRATER_DECLINED_TO_RATE, mDeclinedToRate);
        editor.commit();
    }
}
