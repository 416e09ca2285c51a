/*
 * An id and name pair read by Gson. The id is a string, so compare it with equals rather than ==.
 */
package com.norvilia.yungo.model.remote_responses;

import com.google.gson.annotations.SerializedName;

public class DidGroupTypesItem {

	@SerializedName("id")
	private String id;

	@SerializedName("name")
	private String name;

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
