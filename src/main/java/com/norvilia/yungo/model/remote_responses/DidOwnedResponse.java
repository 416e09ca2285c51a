/*
 * Gson wrapper for the accountDids list of AccountDidsItem records. The list is returned by
 * reference and is null if the key is absent.
 */
package com.norvilia.yungo.model.remote_responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DidOwnedResponse{

	@SerializedName("accountDids")
	private List<AccountDidsItem> accountDids;

	public void setAccountDids(List<AccountDidsItem> accountDids){
		this.accountDids = accountDids;
	}

	public List<AccountDidsItem> getAccountDids(){
		return accountDids;
	}

	@Override
 	public String toString(){
		return 
			"DidOwnedResponse{" + 
			"accountDids = '" + accountDids + '\'' + 
			"}";
		}
}
