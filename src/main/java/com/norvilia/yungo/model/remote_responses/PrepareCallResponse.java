/*
 * Gson decodes a JSON body into these eight fields by their @SerializedName keys, and callers read
 * them back through the getters. The setters matter only for code that builds an instance by hand.
 * The four int fields default to 0, and the three strings and the list to null, when their keys
 * are missing, so 0 or null is what a caller sees for anything not sent.
 */
package com.norvilia.yungo.model.remote_responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PrepareCallResponse{

	@SerializedName("productDuration")
	private int productDuration;

	/**
	 * The three duration values are plain ints with no unit conversion here; they hold whatever
	 * number the JSON carries, and a fractional one fails the parse.
	 */
	@SerializedName("maxDuration")
	private int maxDuration;

	@SerializedName("callerId")
	private String callerId;

	@SerializedName("productName")
	private String productName;

	@SerializedName("productId")
	private int productId;

	/**
	 * When the key holds an array, Gson supplies an ArrayList. The getter hands back this same
	 * list, so a caller that changes it changes this object.
	 */
	@SerializedName("buddyDestinations")
	private List<String> buddyDestinations;

	@SerializedName("payAsYouGoDuration")
	private int payAsYouGoDuration;

	@SerializedName("referenceId")
	private String referenceId;

	public void setProductId(int productId){
		this.productId = productId;
	}

	public int getProductId(){
		return productId;
	}

	public void setProductDuration(int productDuration){
		this.productDuration = productDuration;
	}

	public int getProductDuration(){
		return productDuration;
	}

	public void setCallerId(String callerId){
		this.callerId = callerId;
	}

	public String getCallerId(){
		return callerId;
	}

	public void setPayAsYouGoDuration(int payAsYouGoDuration){
		this.payAsYouGoDuration = payAsYouGoDuration;
	}

	public int getPayAsYouGoDuration(){
		return payAsYouGoDuration;
	}

	public void setMaxDuration(int maxDuration){
		this.maxDuration = maxDuration;
	}

	public int getMaxDuration(){
		return maxDuration;
	}

	public void setProductName(String productName){
		this.productName = productName;
	}

	public String getProductName(){
		return productName;
	}

	public void setBuddyDestinations(List<String> buddyDestinations){
		this.buddyDestinations = buddyDestinations;
	}

	public List<String> getBuddyDestinations(){
		return buddyDestinations;
	}

	public void setReferenceId(String referenceId){
		this.referenceId = referenceId;
	}

	public String getReferenceId(){
		return referenceId;
	}

	@Override
 	public String toString(){
		// productId comes first, unlike the declaration order. The list prints through its own
		// toString inside the quotes, e.g. buddyDestinations = '[a, b]'.
		return 
			"PrepareCallResponse{" +
			"productId = '" + productId + '\'' +
			",productDuration = '" + productDuration + '\'' + 
			",callerId = '" + callerId + '\'' + 
			",payAsYouGoDuration = '" + payAsYouGoDuration + '\'' + 
			",maxDuration = '" + maxDuration + '\'' + 
			",productName = '" + productName + '\'' + 
			",buddyDestinations = '" + buddyDestinations + '\'' + 
			",referenceId = '" + referenceId + '\'' + 
			"}";
		}
}
