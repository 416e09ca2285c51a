/*
 * Gson holder for a reservation result: an int reservationId and an expiresAt string that is kept
 * unparsed.
 */
package com.norvilia.yungo.model.remote_responses;

import com.google.gson.annotations.SerializedName;

public class DidReserveResponse{

	/**
	 * An absent reservationId leaves 0, which cannot be told apart from a real id of zero.
	 */
	@SerializedName("reservationId")
	private int reservationId;

	@SerializedName("expiresAt")
	private String expiresAt;

	public void setReservationId(int reservationId){
		this.reservationId = reservationId;
	}

	public int getReservationId(){
		return reservationId;
	}

	public void setExpiresAt(String expiresAt){
		this.expiresAt = expiresAt;
	}

	public String getExpiresAt(){
		return expiresAt;
	}

	@Override
 	public String toString(){
		return 
			"DidReserveResponse{" + 
			"reservationId = '" + reservationId + '\'' + 
			",expiresAt = '" + expiresAt + '\'' + 
			"}";
		}
}
