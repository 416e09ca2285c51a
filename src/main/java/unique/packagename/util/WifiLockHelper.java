/*
 * Keeps the Wi-Fi radio active by holding two process-wide Wi-Fi locks, a full lock and a
 * high-performance lock, which are created and acquired together and released together. Both
 * methods are synchronized on the class, so one thread at a time changes the static fields. Each
 * lock has its own try block, so a failure on one does not stop the other.
 */
package unique.packagename.util;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.jalvatra.util.Log;

import unique.packagename.VippieApplication;

public class WifiLockHelper 
{
	/**
	 * Non-null means acquireWifiLock created this lock, so later calls skip creating it again.
	 */
	private static WifiManager.WifiLock sWifiLock;
	private static WifiManager.WifiLock sWifiLockHighPerf;
	
	
	public synchronized static void acquireWifiLock(final Context context)
	{
		WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		
		if (sWifiLock ==  null)
		{
			try 
			{
				Log.d("WifiLockHelper acquiring WIFI_MODE_FULL wifi lock...");
				sWifiLock =  wm.createWifiLock(WifiManager.WIFI_MODE_FULL,VippieApplication.class.getSimpleName());
	        	if (!sWifiLock.isHeld()) 
				{
					sWifiLock.acquire();
					Log.d("WifiLockHelper WIFI_MODE_FULL wifi lock acquired");
				}
			} 
			catch (Exception e) 
			{
				Log.e("WifiLockHelper Error acquiring WIFI_MODE_FULL wifi lock: "+ e);
				// Clearing the field after a failure lets a later call try again.
				sWifiLock = null;
			}
			
		}
		
		if (sWifiLockHighPerf == null)
		{
			int WIFI_MODE_FULL_HIGH_PREF = WifiManager.WIFI_MODE_FULL_HIGH_PERF;
			try 
			{
				Log.d("WifiLockHelper acquiring WIFI_MODE_FULL_HIGH_PREF wifi lock...");
				sWifiLockHighPerf = wm.createWifiLock(WIFI_MODE_FULL_HIGH_PREF,VippieApplication.class.getSimpleName());
	        	if (!sWifiLockHighPerf.isHeld()) 
				{
	        		sWifiLockHighPerf.acquire();
					Log.d("WifiLockHelper WIFI_MODE_FULL_HIGH_PREF wifi lock acquired");
				}
			} 
			catch (Exception e) 
			{
				Log.e("WifiLockHelper Error acquiring WIFI_MODE_FULL_HIGH_PREF wifi lock: "+ e);
				sWifiLockHighPerf = null;
			}
			
		}
    	
		
    }

    public synchronized static void releaseWifiLock() 
    {
        if (sWifiLock != null) 
        {
        	try 
        	{
        		if (sWifiLock.isHeld()) 
        		{
        			sWifiLock.release();
        			// Nulling after release lets the next acquireWifiLock create and acquire a
        			// fresh lock.
        			sWifiLock = null;
        			Log.d("WifiLockHelper WIFI_MODE_FULL wifi lock released");
        		}
			}
        	catch (Exception e) 
        	{
        		Log.e("WifiLockHelper Error releasing WIFI_MODE_FULL wifi lock: "+ e);
			}
        }
        
        if (sWifiLockHighPerf != null) 
        {
        	try 
        	{
        		if (sWifiLockHighPerf.isHeld()) 
        		{
        			sWifiLockHighPerf.release();
        			sWifiLockHighPerf = null;
        			Log.d("WifiLockHelper WIFI_MODE_FULL_HIGH_PREF wifi lock released");
        		}
			}
        	catch (Exception e) 
        	{
        		Log.e("WifiLockHelper Error releasing WIFI_MODE_FULL_HIGH_PREF wifi lock: "+ e);
			}
        }
    }
}
