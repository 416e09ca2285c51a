/*
 * Holds one contact's presence snapshot: a SIP URI, an integer status, optional free text, and
 * stamps for the last avatar, video-profile and presence change. Every field but the URI has a
 * setter; only the constructors set the URI. Equality and hashing treat the object as a value
 * built from the URI, status, text and the avatar and video-profile stamps, and leave out the
 * presence timestamp.
 */
package unique.packagename.sip;

import com.jalvatra.sip.SipUri;

public class PresenceInfo {

    /**
     * Defaults give an empty snapshot with status 0, null text and zero stamps; the no-argument
     * constructor keeps them all and leaves the URI null.
     */
    private int mPresenceStatus = 0;

    private String mPresenceText = null;

    private long mAvatarLastChange = 0;
    
    /**
     * No constructor sets this stamp, so it stays 0 until setVideoProfileLastChange is called.
     */
    private long mVideoProfileLastChange = 0;

    private SipUri mUri;

	private long mPresenceLastChanged = 0;

    public PresenceInfo() {
    }

    public PresenceInfo(SipUri uri, int presence, String presenceText, long alcDate, long presTimestamp) {
        this.mUri = uri;
        this.mPresenceStatus = presence;
        this.mPresenceText = presenceText;
        this.mAvatarLastChange = alcDate;
        this.mPresenceLastChanged = presTimestamp;
    }

    /**
     * Leaves the presence timestamp at 0, the same value the no-argument constructor keeps.
     */
    public PresenceInfo(SipUri uri, int presence, String presenceText, long alcDate) {
        this(uri, presence, presenceText, alcDate, 0);
    }

    public int getPresenceStatus() {
        return mPresenceStatus;
    }

    public String getPresenceText() {
        return mPresenceText;
    }

    public long getAvatarLastChange() {
        return mAvatarLastChange;
    }
    
    public long getVideoProfileLastChange() {
        return mVideoProfileLastChange;
    }

    public void setPresenceStatus(int presenceStatus) {
        mPresenceStatus = presenceStatus;
    }

    public void setPresenceText(String presenceText) {
        mPresenceText = presenceText;
    }

    public void setAvatarLastChange(long avatarLastChange) {
        mAvatarLastChange = avatarLastChange;
    }

    public void setVideoProfileLastChange(long videoProfileLastChange) {
        mVideoProfileLastChange = videoProfileLastChange;
    }

    public void setPresenceTimestamp(long presenceTimestamp) {
        mPresenceLastChanged = presenceTimestamp;
        
    }

    public long getPresenceTimestamp() {
        return mPresenceLastChanged;
        
    }

    @Override
    public String toString() {
        // The URI and presence timestamp are not printed, so two instances with the same output
        // may still be unequal.
        return "PresenceInfo{" + "mPresenceStatus=" + mPresenceStatus + ", mPresenceText='" + mPresenceText + '\''
                + ", mAvatarLastChange=" + mAvatarLastChange + ", mVideoProfileLastChange=" + mVideoProfileLastChange + '}';
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final PresenceInfo that = (PresenceInfo) o;

        // The presence timestamp is not compared, so snapshots that differ only in when presence
        // last changed are equal; a null URI or null text matches only null.
        return mPresenceStatus == that.mPresenceStatus && mAvatarLastChange == that.mAvatarLastChange
               && mVideoProfileLastChange == that.mVideoProfileLastChange && (mUri != null ? mUri.equals(that.mUri) : that.mUri == null) &&
                       !(mPresenceText != null ? !mPresenceText.equals(that.mPresenceText) : that.mPresenceText != null);
    }

    @Override
    public int hashCode() {
        // Uses a subset of the fields equals compares (the video-profile stamp is left out), so
        // equal objects still hash alike; all-null and all-zero fields hash to 0.
        int result = mUri != null ? mUri.hashCode() : 0;
        result = 31 * result + mPresenceStatus;
        result = 31 * result + (mPresenceText != null ? mPresenceText.hashCode() : 0);
        // Folds the long into an int by XORing its halves: for 0x100000001 the shift gives 1, the
        // XOR gives 0x100000000, and the int cast keeps the low 32 bits, 0.
        result = 31 * result + (int) (mAvatarLastChange ^ (mAvatarLastChange >>> 32));
        return result;
    }

    public SipUri getUri() {
        return mUri;
    }
}
