package com.norvilia.yungo.model.remote_responses;

import com.google.gson.annotations.SerializedName;

/**
 * One SIP server; transport is "tls", "tcp", "PERS_UDP" or "PERS_TCP" (anything else is UDP).
 */
public class SipServersItem {

	@SerializedName("address")
	private String address;

	@SerializedName("port")
	private int port;

	@SerializedName("transport")
	private String transport;

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getPort() {
		return port;
	}

	public void setTransport(String transport) {
		this.transport = transport;
	}

	public String getTransport() {
		return transport;
	}
}
