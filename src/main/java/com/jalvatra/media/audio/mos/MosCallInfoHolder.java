/*
 * Parses call-info text for a MOS score and SRTP status, sorts the score into fixed ranges, and
 * maps the range to an indicator drawable. handleCallInfo feeds setQuality, which stores the score
 * and sets validity. The range lookup in getRange then drives the icon, the low-quality check and
 * the sameness comparison. The range table is static and shared by all instances.
 */
package com.jalvatra.media.audio.mos;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.norvilia.yungo.R;

import java.util.ArrayList;
import java.util.List;

public class MosCallInfoHolder implements ICallInfoHolder {
	private static final List<QualityRange> sRanges = new ArrayList<QualityRange>();

	private Quality mQuality;
	private boolean mValid;
	private boolean mSrtpActive;

	static {
		initRanges();
	}

	/**
	 * Ranges are half-open [min, max) and checked in list order, so a score of 3.1 lands in the
	 * second range. A score below 0, or at or above 4.5, matches none and gets no icon.
	 */
	private static void initRanges() {
		sRanges.add(new QualityRange(0f, 3.1f, R.drawable.ic_call_quality_mos_poor));
		sRanges.add(new QualityRange(3.1f, 4.5f, R.drawable.ic_call_quality_mos_very_good));
	}

	@Override
	public boolean isQualityLow() {
		// Only index 0, the poor range, is checked, so this is true only for scores from 0 up to
		// but not including 3.1.
		for (int i = 0; i < 1; i++) {
			QualityRange poor = sRanges.get(i);
			if (mQuality != null && mQuality.isInRange(poor)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Drawable getCallQualityIndicatorImage(Context context) {
		QualityRange range = getRange();
		int icon = -1;
		if (range != null) {
			icon = range.mIcon;
			return context.getResources().getDrawable(icon);
		}
		return null;
	}

	@Override
	public Drawable getCallSrtpIndicatorImage(Context context) {
		return (isSrtpActive()) ? context.getResources().getDrawable(R.drawable.call_encrypted)
				: context.getResources().getDrawable(R.drawable.call_unencrypted);
	}

	private QualityRange getRange() {
		if (mQuality != null) {
			for (QualityRange qualityRange : sRanges) {
				if (mQuality.isInRange(qualityRange)) {
					return qualityRange;
				}
			}
		}
		return null;
	}

	@Override
	public String getCallQualityDescriptionString(Context context) {
		return null;
	}

	@Override
	public Drawable getCallQualityDescriptionBackground(Context context) {
		return null;
	}

	@Override
	public void setInvalidQuality() {
		mValid = false;
	}

	@Override
	public boolean isQualityValid() {
		return mValid;
	}

	@Override
	public boolean containsSameQuality(ICallInfoHolder otherHolder) {
		boolean result = false;
		if (otherHolder instanceof MosCallInfoHolder) {
			MosCallInfoHolder mos = (MosCallInfoHolder) otherHolder;
			boolean isValidSame = false;
			if (mos.isQualityValid() != isQualityValid()) {
				isValidSame = false;
			} else {
				isValidSame = true;
			}
			boolean isRangeSame = false;
			QualityRange range = getRange();
			if (range != null) {
				// QualityRange has no equals override, so this compares identity. That works
				// because both holders pick their entries from the same static list. A null own
				// range gives false.
				isRangeSame = range.equals(mos.getRange());
			}
			result = isValidSame && isRangeSame;
		}

		return result;
	}

	public void setQuality(float qualityValie) {
		mQuality = new Quality(qualityValie);
		// A score within 0.001 of zero marks the quality invalid, though the poor range still
		// matches it for the icon.
		mValid = !isEqual(qualityValie, 0f);

	}

	private boolean isEqual(float val1, float val2) {
		return Math.abs(val1 - val2) < 0.001f;
	}

	public void handleCallInfo(String callInfo) {
		// Each line containing MOS is read as the float after its first '=', so 'MOS=3.8' gives
		// 3.8 and the very good icon. Text that isn't a float makes parseFloat throw, and a later
		// MOS line overwrites an earlier one.
		String[] lines = callInfo.split("[\r\n]+");

		for (String line : lines) {
			if (line.contains("MOS")) {
				String qualityString = line.substring(line.indexOf("=") + 1);
				float quality = Float.parseFloat(qualityString);
				setQuality(quality);
			}
			if (line.contains("SRTP")) {
				mSrtpActive = line.contains("Active");
			}
		}
	}

	private static class QualityRange {
		private float mMin;
		private float mMax;
		private int mIcon;

		public QualityRange(float min, float max, int icon) {
			this.mMin = min;
			this.mMax = max;
			this.mIcon = icon;
		}

		public boolean isIn(Quality q) {
			float val = q.getValue();
			return val >= mMin && val < mMax;
		}
	}

	private static class Quality {
		private float mVal;

		public Quality(float mVal) {
			this.mVal = mVal;
		}

		public boolean isInRange(QualityRange range) {
			return range.isIn(this);
		}

		public float getValue() {
			return mVal;
		}
	}

	@Override
	public boolean isSrtpActive() {
		return mSrtpActive;
	}
}
