/*
 * Wraps a ChallengeModel under the single JSON key challengeRequest, so Gson writes the phone
 * number, device fields, challenge type and device id as a nested object one level down. The only
 * constructor takes the model, so callers fill in a ChallengeModel first and then wrap it.
 * toString relies on the model's own toString for the nested part.
 */
package com.norvilia.yungo.model.remote_requests;

import com.google.gson.annotations.SerializedName;

public class ChallengeRequest {

    @SerializedName("challengeRequest")
    private ChallengeModel challengeRequest;

    /**
     * Passing null leaves challengeRequest null, and Gson omits null fields by default.
     */
    public ChallengeRequest(ChallengeModel challengeModel) {
        setChallengeRequest(challengeModel);
    }

    public void setChallengeRequest(ChallengeModel challengeRequest) {
        this.challengeRequest = challengeRequest;
    }

    public ChallengeModel getChallengeRequest() {
        return challengeRequest;
    }

    @Override
    public String toString() {
        return
                "ChallengeRequest{" +
                        "challengeRequest = '" + challengeRequest + '\'' +
                        "}";
    }

    /**
     * This is a static nested class, so it can be built on its own without an outer
     * ChallengeRequest. The three int fields default to 0 and the two strings to null until they
     * are set. Gson always writes the ints as JSON numbers, while the strings are written only
     * once set. Nothing here checks that the phone number or device id has a value.
     */
    public static class ChallengeModel {
        @SerializedName("phoneNumber")
        private String phoneNumber;
        @SerializedName("deviceOs")
        private int deviceOs;
        @SerializedName("deviceClass")
        private int deviceClass;
        @SerializedName("challengeType")
        private int challengeType;
        @SerializedName("deviceId")
        private String deviceId;

        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public void setDeviceOs(int deviceOs) {
            this.deviceOs = deviceOs;
        }

        public int getDeviceOs() {
            return deviceOs;
        }

        public void setDeviceClass(int deviceClass) {
            this.deviceClass = deviceClass;
        }

        public int getDeviceClass() {
            return deviceClass;
        }

        public void setChallengeType(int challengeType) {
            this.challengeType = challengeType;
        }

        public int getChallengeType() {
            return challengeType;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        public String getDeviceId() {
            return deviceId;
        }

        /**
         * Every value is quoted, the ints included, so this text form does not match the JSON
         * types.
         */
        @Override
        public String toString() {
            return
                    "ChallengeResponse{" +
                            "phoneNumber = '" + phoneNumber + '\'' +
                            ",deviceOs = '" + deviceOs + '\'' +
                            ",deviceClass = '" + deviceClass + '\'' +
                            ",challengeType = '" + challengeType + '\'' +
                            ",deviceId = '" + deviceId + '\'' +
                            "}";
        }
    }

}
