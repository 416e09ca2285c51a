package com.norvilia.yungo.model.remote_responses;

import com.google.gson.annotations.SerializedName;

/**
 * Error body of the top-up calls: {"errors": {...}}.
 */
public class ErrorsResponse {

	@SerializedName("errors")
	private Errors errors;

	public void setErrors(Errors errors) {
		this.errors = errors;
	}

	public Errors getErrors() {
		return errors;
	}
}
