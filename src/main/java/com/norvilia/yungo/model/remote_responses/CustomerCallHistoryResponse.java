/*
 * Gson wrapper for the call-history list. records is null when the key is missing, not an empty
 * list.
 */
package com.norvilia.yungo.model.remote_responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CustomerCallHistoryResponse {

	@SerializedName("records")
	private List<RecordsItem> records;

	public void setRecords(List<RecordsItem> records) {
		this.records = records;
	}

	public List<RecordsItem> getRecords() {
		return records;
	}
}
