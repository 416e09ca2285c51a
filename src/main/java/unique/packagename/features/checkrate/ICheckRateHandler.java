package unique.packagename.features.checkrate;

import android.content.Context;

/**
 * Interface that provides method to check current call rate
 */
public interface ICheckRateHandler {

	/**
	 * Holds information about retrieved call rate
	 */
	public static class RateInfo {		
		/**
		 * Destination
		 */
		public final String mDestination;
		
		/**
		 * Call rate
		 */
		public final String mRate;
		
		/**
		 * Duration (may be null if not available)
		 */
		public final String mDuration;

		/**
		 * rate prefix
		 */
		public final String mPrefix;

		/**
		 * sms rate
		 */
		public final String mSmsRate;
		
		/**
		 * Without an SMS rate argument, mSmsRate is set to "-1".
		 */
		RateInfo(String destination, String rate, String duration, String prefix) {
			super();
			mDestination = destination;
			mRate = rate;
			mDuration = duration;
			mPrefix = prefix;
			mSmsRate = "-1";
		}
		
		/**
		 * smsRate comes third here, before duration, so argument order differs from the
		 * four-argument form.
		 */
		RateInfo(String destination, String rate, String smsRate, String duration, String prefix) {
			super();
			mDestination = destination;
			mRate = rate;
			mDuration = duration;
			mPrefix = prefix;
			mSmsRate = smsRate;
		}

		@Override
		public String toString() {
			return "RateInfo [mDestination=" + mDestination + ", mRate=" + mRate
					+ ", mSmsRate=" + mSmsRate + ", mDuration=" + mDuration
					+ ", mPrefix=" + mPrefix + "]";
		}

		/**
		 * Only mutable field; no constructor sets it and toString leaves it out.
		 */
		private String mSipNumber;

		public String getSipNumber() {
			return mSipNumber;
		}

		public void setSipNumber(String mSipNumber) {
			this.mSipNumber = mSipNumber;
		}
				
	}
	
	/**
	 * Fields a handler could not find arrive as null or "", depending on the handler.
	 */
	public static interface ICheckRateListener {
		void onCheckRate(RateInfo rateInfo);
		void onError();
	}
	
	/**
	 * Registers listener for check rate
	 * @param listener
	 */
	void registerListener(ICheckRateListener listener);

	/**
	 * Unregisters check rate listener
	 * @param listener
	 */
	void unregisterListener(ICheckRateListener listener);
	
	/**
	 * Checks call rate for given number
	 * @param context Context
	 * @param user user
	 * @param password password
	 * @param number number which rate is checked
	 */
	void check(Context context, String user, String password, String number);
}
