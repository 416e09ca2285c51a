/*
 * Gson model of the customer's SIP login: username and password strings, plus the list of servers
 * to register with.
 */
package com.norvilia.yungo.model.remote_responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * SIP account of the customer. PortSipService registers with the first server of the list.
 */
public class CredentialResponse {

	@SerializedName("username")
	private String username;

	@SerializedName("password")
	private String password;

	/**
	 * This may be null or empty if the server sends no servers, so any caller that takes get(0)
	 * needs a null and size check first.
	 */
	@SerializedName("sipServers")
	private List<SipServersItem> sipServers;

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

	public void setSipServers(List<SipServersItem> sipServers) {
		this.sipServers = sipServers;
	}

	public List<SipServersItem> getSipServers() {
		return sipServers;
	}
}
