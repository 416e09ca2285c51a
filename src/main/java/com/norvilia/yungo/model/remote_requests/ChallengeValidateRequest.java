/*
 * Wraps a ChallengeValidateModel, which pairs a challengeResponse string with a validationToken,
 * under the JSON key confirmChallengeRequest. The request can be built empty and filled through
 * setConfirmChallengeRequest, or built directly from a model. Either way Gson nests the model's
 * two fields one level down.
 */
package com.norvilia.yungo.model.remote_requests;

import com.google.gson.annotations.SerializedName;

public class ChallengeValidateRequest {

    @SerializedName("confirmChallengeRequest")
    private ChallengeValidateModel confirmChallengeRequest;

    /**
     * Leaves confirmChallengeRequest null until the setter is called. Since Gson drops null fields
     * by default, an unfilled request serializes as an empty object.
     */
    public ChallengeValidateRequest(){}

    public ChallengeValidateRequest(ChallengeValidateModel confirmChallengeRequest) {
        setConfirmChallengeRequest(confirmChallengeRequest);
    }

    public void setConfirmChallengeRequest(ChallengeValidateModel confirmChallengeRequest) {
        this.confirmChallengeRequest = confirmChallengeRequest;
    }

    public ChallengeValidateModel getConfirmChallengeRequest() {
        return confirmChallengeRequest;
    }

    @Override
    public String toString() {
        return
                "ChallengeValidateRequest{" +
                        "confirmChallengeRequest = '" + confirmChallengeRequest + '\'' +
                        "}";
    }

    /**
     * Both strings start null and are serialized only once set, under the keys challengeResponse
     * and validationToken.
     */
    public static class ChallengeValidateModel {
        @SerializedName("challengeResponse")
        private String challengeResponse;
        @SerializedName("validationToken")
        private String validationToken;

        public void setChallengeResponse(String challengeResponse) {
            this.challengeResponse = challengeResponse;
        }

        public String getChallengeResponse() {
            return challengeResponse;
        }

        public void setValidationToken(String validationToken) {
            this.validationToken = validationToken;
        }

        public String getValidationToken() {
            return validationToken;
        }

        @Override
        public String toString() {
            return
                    "ChallengeValidateModel{" +
                            "challengeResponse = '" + challengeResponse + '\'' +
                            ",validationToken = '" + validationToken + '\'' +
                            "}";
        }
    }
}
