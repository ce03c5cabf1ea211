/*
 * When its broadcast arrives and the stored sync time has passed, it checks connectivity and
 * records a sync failure through Util if the needed network is missing. With the wifi preference
 * set it needs an available Wi-Fi network that is connected, and otherwise any connection. It
 * starts no sync itself.
 */
package org.apache.cordova.sqlite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SchedulerEventReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context ctx, Intent intent)
	{
		long current_date=Util.getCurrentTime();
		// getSyncTime returns -1 when no time was stored, so the first broadcast counts as due.
		long sync_date=Util.getSyncTime(ctx);
        if(current_date>=sync_date)
        {
        	if(Util.getWifiStatus(ctx))
        	{
        		if(Util.isWifiNetworkAvailable(ctx))
        		{
        			if(!Util.isNetworkAvailable(ctx))
        			{
        				Util.updateSyncFailure(ctx,true);
        			}
        			
        		}
        		else
        		{
        			Util.updateSyncFailure(ctx,true);
        		}
        	}
        	else
        	{
        		if(!Util.isNetworkAvailable(ctx))
        		{
        			Util.updateSyncFailure(ctx,true);
        		} 
        	}
        }
	}
}
