/*
 * Static helpers for connectivity checks, date formatting and sync bookkeeping, plus a copy of a
 * database file to external storage. The bookkeeping lives in the private shared-preferences file
 * named time, under the keys synctime, synclastdate, wifi and synfailure. Writers save with
 * commit, which writes synchronously; getters fall back to -1 or false when a key was never
 * stored.
 */
package org.apache.cordova.sqlite;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Util {

	public static String getDate(long milliSeconds, String dateFormat)
	{
	    // Create a DateFormatter object for displaying date in specified format.
	    SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
	 
	    // Create a calendar object that will convert the date and time value in milliseconds to date. 
	     Calendar calendar = Calendar.getInstance();
	     // The calendar and the formatter both use the device's default time zone, and the
	     // formatter also uses the default locale.
	     calendar.setTimeInMillis(milliSeconds);
	     return formatter.format(calendar.getTime());
	}
	
	public static boolean isWifiNetworkAvailable(Context ctx)
	{
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	    
	    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	    boolean nw_type = false;
	    // True only if there is an active network, it is available and its type is Wi-Fi; whether
	    // it is connected isn't checked here.
	    if(activeNetwork!=null)
	    {
	    	if(activeNetwork.isAvailable())
	    	{
	    		
	    	if(activeNetwork.getType()==ConnectivityManager.TYPE_WIFI)
	    	{  		
	    		nw_type=true;
	    	}
	    	}
	    }
	    
		return nw_type;
	}
	
	public static boolean isNetworkAvailable(Context ctx)
	{
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	    
	    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	    boolean flag = false;
	    if(activeNetwork!=null)
	    {
	    	// A network that is still connecting counts as available; no active network gives
	    	// false.
	    	flag=activeNetwork.isConnectedOrConnecting();
	    }
	    
		return flag;
	}
	
	public static long getSyncTime(Context ctx)
	{
		 SharedPreferences settings = ctx.getSharedPreferences("time",Context.MODE_PRIVATE);
	     // Returns -1 when no sync time has been stored.
	     return settings.getLong("synctime", -1);
	}
	
	public static void updateSyncTime(Context ctx)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		// Sets the next sync time 180 seconds ahead, so a call at 12:00:00 stores the millisecond
		// value for 12:03:00.
		cal.add(Calendar.SECOND, 180);
		
	    long startTime = cal.getTimeInMillis();
	    String key="synctime"; 
	    SharedPreferences sharedPref = ctx.getSharedPreferences("time",Context.MODE_PRIVATE);
	    	Log.i("Updated Syntime", "synctime "+startTime);
	        SharedPreferences.Editor editor = sharedPref.edit();
	        editor.putLong(key,startTime);
	        editor.commit();
	}
	
	public static long getCurrentTime()
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		
	    return cal.getTimeInMillis();
	}
	
	public static boolean getWifiStatus(Context ctx)
	{
	    SharedPreferences settings = ctx.getSharedPreferences("time",Context.MODE_PRIVATE);
	        
		// False until updateWifiStatus has stored a value.
		return settings.getBoolean("wifi",false);
	}
	
	public static void startSync(Context ctx)
	{
		// Only logs; nothing is started here.
		Log.i("SchedulerEventReceiver", "Sync Starting..");
    }
	
	public static void setupAlarm(Context ctx)
	{
		Intent intent=new Intent("com.example.testproject.USER_ACTION");
		// Sends an implicit broadcast with this action; whatever receivers are registered for it
		// decide what happens.
		ctx.sendBroadcast(intent);
	}
	
	public static void updateSyncFailure(Context ctx,boolean status)
	{
		Log.i("SchedulerEventReceiver", "Sync failure..");
		SharedPreferences sharedPref = ctx.getSharedPreferences("time",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("synfailure",status);
        editor.commit();
	}
	
	public static void updateLastSyncDate(Context ctx)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		
	    long startTime = cal.getTimeInMillis();
	    String key="synclastdate"; 
	    SharedPreferences sharedPref = ctx.getSharedPreferences("time",Context.MODE_PRIVATE);
	    	Log.i("Updated Syntime", "synctime "+startTime);
	        SharedPreferences.Editor editor = sharedPref.edit();
	        editor.putLong(key,startTime);
	        editor.commit();
	}
	
	public static String getLastSyncDate(Context ctx)
	{
	    SharedPreferences settings = ctx.getSharedPreferences("time",Context.MODE_PRIVATE);
	    // If no date was stored, -1 is formatted, which is one millisecond before the epoch shown
	    // in the default time zone.
	    long sync_date = settings.getLong("synclastdate", -1);
		return getDate(sync_date, "dd/MM/yyyy HH:mm:ss.SSS");
	}
	
	public static void updateWifiStatus(Context ctx,boolean status)
	{
		SharedPreferences sharedPref = ctx.getSharedPreferences("time",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("wifi",status);
        editor.commit();
	}
	
public static void backupDatabase() throws IOException
{
    //Open your local db as the input stream
    String inFileName =Environment.getDataDirectory()+"/data/com.syterio.smapp/databases/"+"smapp_inapp_temp";
    // The source is the temporary database file under the app's data directory. The copy goes to
    // the Download folder on external storage and replaces any file already there.
    File dbFile = new File(inFileName);
    //Open the backup file as the output stream
    String outFileName = Environment.getExternalStorageDirectory()+"/Download/smapp_inapp.sqlite"; 
    //Both streams are closed on any failure
    try (FileInputStream fis = new FileInputStream(dbFile);
         OutputStream output = new FileOutputStream(outFileName)) {
    //transfer bytes from the input file to the output file
    byte[] buffer = new byte[102445];
    int length;
    // read returns -1 at end of file, which stops the loop; each pass writes only the bytes
    // actually read.
    while ((length = fis.read(buffer))>0){
       output.write(buffer, 0, length);
    }
    output.flush();
    }
}
}
