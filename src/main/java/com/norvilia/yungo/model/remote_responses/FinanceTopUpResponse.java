/*
 * Gson sets these eight fields straight from the matching @SerializedName keys of a JSON body, and
 * the getters and setters only read or replace the stored values. Reference fields left out of the
 * body stay null, and status stays 0. toString joins all eight fields into one line for logs.
 */
package com.norvilia.yungo.model.remote_responses;

import com.google.gson.annotations.SerializedName;

public class FinanceTopUpResponse{

	@SerializedName("additionalProp1")
	private AdditionalProp1 additionalProp1;

	/**
	 * The three AdditionalProp fields are filled by Gson through their own types' mappings and are
	 * passed through here untouched.
	 */
	@SerializedName("additionalProp2")
	private AdditionalProp2 additionalProp2;

	@SerializedName("additionalProp3")
	private AdditionalProp3 additionalProp3;

	@SerializedName("detail")
	private String detail;

	@SerializedName("instance")
	private String instance;

	/**
	 * status is a primitive, so a missing key gives 0, and a fractional or out-of-range number
	 * makes Gson reject the body.
	 */
	@SerializedName("status")
	private int status;

	@SerializedName("title")
	private String title;

	@SerializedName("type")
	private String type;

	public void setInstance(String instance){
		this.instance = instance;
	}

	public String getInstance(){
		return instance;
	}

	public void setAdditionalProp1(AdditionalProp1 additionalProp1){
		this.additionalProp1 = additionalProp1;
	}

	public AdditionalProp1 getAdditionalProp1(){
		return additionalProp1;
	}

	public void setAdditionalProp3(AdditionalProp3 additionalProp3){
		this.additionalProp3 = additionalProp3;
	}

	public AdditionalProp3 getAdditionalProp3(){
		return additionalProp3;
	}

	public void setDetail(String detail){
		this.detail = detail;
	}

	public String getDetail(){
		return detail;
	}

	public void setAdditionalProp2(AdditionalProp2 additionalProp2){
		this.additionalProp2 = additionalProp2;
	}

	public AdditionalProp2 getAdditionalProp2(){
		return additionalProp2;
	}

	public void setType(String type){
		this.type = type;
	}

	public String getType(){
		return type;
	}

	public void setTitle(String title){
		this.title = title;
	}

	public String getTitle(){
		return title;
	}

	public void setStatus(int status){
		this.status = status;
	}

	public int getStatus(){
		return status;
	}

	@Override
 	public String toString(){
		// Every value is wrapped in single quotes whatever its type, e.g. status 200 gives status
		// = '200', and the order does not follow the declarations.
		return 
			"FinanceTopUpResponse{" + 
			"instance = '" + instance + '\'' + 
			",additionalProp1 = '" + additionalProp1 + '\'' + 
			",additionalProp3 = '" + additionalProp3 + '\'' + 
			",detail = '" + detail + '\'' + 
			",additionalProp2 = '" + additionalProp2 + '\'' + 
			",type = '" + type + '\'' + 
			",title = '" + title + '\'' + 
			",status = '" + status + '\'' + 
			"}";
		}
}
