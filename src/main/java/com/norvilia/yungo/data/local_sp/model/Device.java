package com.norvilia.yungo.data.local_sp.model;

/**
 * The device as the sign-up challenge describes it: deviceType is ChallengeTypes.Device_Type's
 * value (phone or tablet), osType ChallengeTypes.OsType's (Android), deviceId identifies this
 * install.
 */
public class Device {
    int deviceType;
    String deviceId;
    int osType;

    public Device() {
    }

    public Device(int deviceType, String deviceId, int osType) {
        this.deviceType = deviceType;
        this.deviceId = deviceId;
        this.osType = osType;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getOsType() {
        return osType;
    }
}
