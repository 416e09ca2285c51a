/*
 * Gson copies the paymentUrl string from the JSON body into the single field. An absent key leaves
 * it null, and toString then prints 'null' in quotes.
 */
package com.norvilia.yungo.model.remote_responses;

import com.google.gson.annotations.SerializedName;

public class TopUpPayPalCreateResponse{

	@SerializedName("paymentUrl")
	private String paymentUrl;

	public void setPaymentUrl(String paymentUrl){
		this.paymentUrl = paymentUrl;
	}

	public String getPaymentUrl(){
		return paymentUrl;
	}

	@Override
 	public String toString(){
		return 
			"TopUpPayPalCreateResponse{" + 
			"paymentUrl = '" + paymentUrl + '\'' + 
			"}";
		}
}
