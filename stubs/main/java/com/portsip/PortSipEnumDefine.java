/*
 * Stand-in for com.portsip.PortSipEnumDefine of the PortSIP VoIP SDK (vendor SDK with native
 * libraries, not served): the audio output devices the engine can route a call to.
 */
package com.portsip;

public class PortSipEnumDefine {

    public enum AudioDevice {
        SPEAKER_PHONE,
        WIRED_HEADSET,
        EARPIECE,
        BLUETOOTH,
        NONE
    }
}
