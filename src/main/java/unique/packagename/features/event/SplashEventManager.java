/*
 * Picks the splash-screen layout for a given day. A fixed table of date and layout pairs is
 * scanned, and the first entry falling on the same day wins; with no match the default splash
 * layout is used. getSplashLayoutSafe turns any failure into the default.
 */
package unique.packagename.features.event;

import com.jalvatra.util.Log;

import java.util.Calendar;
import java.util.Date;

import unique.packagename.R;
import unique.packagename.util.DateAndTimeFormater;

public class SplashEventManager {
	private static int defaultLay = R.layout.splash;
	
	private static class SplashEvent{
		Date date;
		int splashLay;
		
		
		
		public SplashEvent(Date date,int splashLay) {
			this.date = date;
			this.splashLay = splashLay;
		}
		
		
	}
	
	private static SplashEvent [] splashEvents = new SplashEvent[]{
		new SplashEvent(new Date(114,1,14), R.layout.splash_02_14_14)
	};
	

	
	public static  int getSplashLayoutForDate(Date now){
		int splashLay = defaultLay;
		for (SplashEvent event : splashEvents) {
			Log.d("SplashEventManager date date" + event.date.toString()+ now.toString());
			if(DateAndTimeFormater.compareDatesByDate(now, event.date)){
				splashLay = event.splashLay;
				break;
			}
			
		}
		
		return splashLay;
	}
	
	public static int getSplashLayout(){
		
		Calendar cal = Calendar.getInstance();
		Date now = cal.getTime();
		
		return getSplashLayoutForDate(now);
	}
	
	/**
	 * Any Throwable falls back to the default layout, so callers always get a usable layout id.
	 */
	public static int getSplashLayoutSafe(){
		int ret = defaultLay;
		try {
			ret = getSplashLayout();
		} catch (Throwable e) {
			Log.e("SplashEventManager sth went wrong getting splash layout ");
			ret = defaultLay;
		}
		
		return ret;
	}
	
	
}
