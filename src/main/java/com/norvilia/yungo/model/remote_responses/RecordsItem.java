/*
 * Gson target for one call history entry: each JSON key fills the field of the same name, and the
 * getters pass the raw server values on unchanged, so callDate still has to be converted, for
 * example with DateParser.getDaysFromDate, before it is shown.
 */
package com.norvilia.yungo.model.remote_responses;

import com.google.gson.annotations.SerializedName;

/**
 * One call: callDate is "yyyy-MM-dd'T'HH:mm:ss" in UTC; direction "Inbound"/"Outbound"; result
 * "Completed"/"Missed"; type "Internal" for Yungo-to-Yungo calls; duration in seconds.
 */
public class RecordsItem {

	@SerializedName("phoneNumber")
	private String phoneNumber;

	@SerializedName("callDate")
	private String callDate;

	@SerializedName("direction")
	private String direction;

	@SerializedName("result")
	private String result;

	@SerializedName("type")
	private String type;

	/**
	 * A missing duration key leaves 0, which reads the same as a zero-second call; missing string
	 * keys leave null.
	 */
	@SerializedName("duration")
	private int duration;

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setCallDate(String callDate) {
		this.callDate = callDate;
	}

	public String getCallDate() {
		return callDate;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public String getDirection() {
		return direction;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getResult() {
		return result;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getDuration() {
		return duration;
	}
}
