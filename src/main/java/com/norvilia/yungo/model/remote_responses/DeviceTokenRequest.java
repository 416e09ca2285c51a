/*
 * Two-field Gson body that AppRequests.sendFirebaseToken fills before sending.
 */
package com.norvilia.yungo.model.remote_responses;

import com.google.gson.annotations.SerializedName;

/**
 * Body of /api/device/token: the Firebase messaging token of this device.
 */
public class DeviceTokenRequest {

	@SerializedName("token")
	private String token;

	/**
	 * Set only when the stored user has a Device. Otherwise it stays null, and the body carries
	 * just the token.
	 */
	@SerializedName("deviceId")
	private String deviceId;

	public void setToken(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceId() {
		return deviceId;
	}
}
