/*
 * Contract for a holder of per-call quality and encryption state that supplies drawables and text
 * for display and can compare its quality with another holder.
 */
package com.jalvatra.media.audio.mos;

import android.content.Context;
import android.graphics.drawable.Drawable;

public interface ICallInfoHolder {
	
	boolean isQualityLow(); //if quality is poor
	Drawable getCallQualityIndicatorImage(Context context);
	Drawable getCallSrtpIndicatorImage(Context context);
	String getCallQualityDescriptionString(Context context);
	Drawable getCallQualityDescriptionBackground(Context context);
	void setInvalidQuality();
	boolean isQualityValid();
	boolean containsSameQuality(ICallInfoHolder mosHolder);
	boolean isSrtpActive();
}
