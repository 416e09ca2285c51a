/*
 * Runs a background service that watches the events data URI and the network state, and processes
 * every dirty event row whose process timestamp is unset or already past. Both triggers go through
 * postProcessingEvents, which posts a delayed message to a handler on a private background thread.
 * That handler runs processEvent only while an internet connection is active. Each row is handed
 * to the factory for its type and subtype, which dispatches it as incoming or outgoing. onCreate
 * sets up the thread, observer and monitor, and onDestroy tears them down.
 */
package unique.packagename.events.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.util.Date;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.util.connection.INetworkConnectionMonitor;
import unique.packagename.util.connection.INetworkConnectionMonitorListener;
import unique.packagename.util.connection.NetworkConnectionMonitor;

public class EventsService extends Service {
	static final String TAG = EventsService.class.getSimpleName();

	/**
	 * The only message code this handler acts on; the delay below is in milliseconds.
	 */
	private static final int MSG_PROCESS_EVENT = 1;
	private static final int MSG_PROCESS_EVENT_DELAY = 500;

	private OnDataChangedObserver mObserver;

	private NetworkConnectionMonitor mNetworkConnectionMonitor;

	/**
	 * Reconnecting schedules a pass so that events which waited while offline get processed;
	 * disconnect notifications are ignored.
	 */
	private INetworkConnectionMonitorListener mNetworkConnectionMonitorListener = 
			new INetworkConnectionMonitorListener() {
		@Override
		public void onNetworkConnectionStateChanged(
				INetworkConnectionMonitor networkConnectionMonitor,
				boolean isConnected,
				Context context) {
			if (isConnected) {
				postProcessingEvents();
			}
		}
	};

	private ServiceHandler mServiceHandler;

	public static void startService(Context ctx) { 
		Intent service = new Intent(ctx, EventsService.class);
		ctx.startService(service);
	}

	public static void stopService(Context ctx) {
		Intent service = new Intent(ctx, EventsService.class);
		ctx.stopService(service);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Log.d(TAG, "onCreate");

		// Background-priority thread whose looper runs ServiceHandler, keeping database queries
		// and dispatch off the main thread.
		HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		final Looper mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);

		// The observer is given the same handler, so its change callbacks arrive on the background
		// thread; passing true also reports changes to descendant URIs.
		mObserver = new OnDataChangedObserver(mServiceHandler);
		getContentResolver().registerContentObserver(EventsContract.DataColumns.CONTENT_URI, true, mObserver);

		mNetworkConnectionMonitor = new NetworkConnectionMonitor(this);
		mNetworkConnectionMonitor.init();
		mNetworkConnectionMonitor.addListener(mNetworkConnectionMonitorListener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// handleMessage checks the monitor for null, so a message handled after this point skips
		// processing; quitting the looper ends the background thread.
		getContentResolver().unregisterContentObserver(mObserver);
		mNetworkConnectionMonitor.release();
		mNetworkConnectionMonitor = null;
		mServiceHandler.getLooper().quit();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Removing the pending message before re-posting it debounces bursts: three changes 100 ms
	 * apart give one run, 500 ms after the last change.
	 */
	private void postProcessingEvents() {
		mServiceHandler.removeMessages(MSG_PROCESS_EVENT);
		mServiceHandler.sendEmptyMessageDelayed(MSG_PROCESS_EVENT, MSG_PROCESS_EVENT_DELAY);
	}

	/**
	 * The selection argument is the current time in milliseconds, so rows whose process timestamp
	 * lies in the future wait for a later pass.
	 */
	private void processEvent() {
		Cursor c = getContentResolver().query(EventsContract.DataColumns.CONTENT_URI,
				EventsContract.DataColumns.PROJECTION,
				"dirty > 0 AND (process_timestamp is null OR process_timestamp < ?)",
						new String[] { Long.toString(new Date().getTime()) }, null);
		if(c != null) {
			while (c.moveToNext()) {
				// columns 6 and 7 hold the event type and subtype
				IEventFactory factory = EventFactoryProvider.getFactoryByType(c.getInt(6)
						,c.getInt(7));
				
				// With no factory there is nothing to dispatch to, so the row is wrapped in a
				// plain EventData, logged, and then saved and finished.
				if (factory == null) {
					EventData localData = new EventData(c);
					Log.w(TAG, "cannot bind a factory to type:" + c.getInt(6) 
							+ " and subtype:" + c.getInt(7) +  " data:" + localData);
					localData.saveAndFinishProcessing(this);
				} else {
					EventData localData = factory.newData(c);
					Log.d(TAG, "process event:" + localData);
					if(localData.isIncoming()) {
						factory.dispatchIncomingEvent(getBaseContext(), localData);
					} else {
						factory.dispatchOutgoingEvent(getBaseContext(),localData);
					}
				}
			}
			c.close();
		}
	}

	private class OnDataChangedObserver extends ContentObserver {
		public OnDataChangedObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			Log.d(TAG, "onChange:" + selfChange);
		}

		/**
		 * Only this two-argument callback schedules processing; the one-argument form above only
		 * logs.
		 */
		@Override
		public void onChange(boolean selfChange, Uri uri) {
			postProcessingEvents();
		}
	}

	private class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MSG_PROCESS_EVENT: {
					if (
							(mNetworkConnectionMonitor != null) && 
							(mNetworkConnectionMonitor.isInternetConnectionActive()))
					{
						processEvent();
					}
					break;
				}
			}
			
		}
	}
}
