/*
 * Holds one SDP line as a single-character key, a name and a value, and rebuilds it as
 * 'key=name:value', or 'key=name' when the value is empty. parseAttr builds an instance from a raw
 * line; instances made with the constructor default to key 'a'.
 */
package org.webrtc;

import android.text.TextUtils;

public class MediaSdpAttr {
    private char key = 'a';
    private String name;
    private String value;

    public MediaSdpAttr() {
    }

    public String toString() {
        if (TextUtils.isEmpty(value)) return name;
        else return name + ':' + value;
    }

    public String getFullLine() {
        return key + "=" + this.toString();
    }

    public static MediaSdpAttr parseAttr(String attr) {
        MediaSdpAttr mediaSdpAttr = new MediaSdpAttr();
        // The line must start with the key character and '=', since the name is read from index 2
        // onward.
        mediaSdpAttr.key = attr.charAt(0);
        int index = attr.indexOf(":");
        if (index > 0) {
            // Only names that carry a value are lowercased; 'a=rtpmap:111 opus/48000/2' gives name
            // 'rtpmap' and value '111 opus/48000/2'.
            mediaSdpAttr.name = attr.substring(2, index).toLowerCase();
            mediaSdpAttr.value = attr.substring(index + 1);
        } else {
            mediaSdpAttr.name = attr.substring(2);
            mediaSdpAttr.value = "";
        }
        return mediaSdpAttr;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Returns the key's character code as an int, not the character itself.
     */
    public int getKey() {
        return key;
    }
}
