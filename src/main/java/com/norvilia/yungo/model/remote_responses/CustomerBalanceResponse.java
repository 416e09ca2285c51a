/*
 * Gson model holding one double. A missing balance key reads as 0.0, not null.
 */
package com.norvilia.yungo.model.remote_responses;

import com.google.gson.annotations.SerializedName;

public class CustomerBalanceResponse {

	@SerializedName("balance")
	private double balance;

	public void setBalance(double balance) {
		this.balance = balance;
	}

	public double getBalance() {
		return balance;
	}
}
