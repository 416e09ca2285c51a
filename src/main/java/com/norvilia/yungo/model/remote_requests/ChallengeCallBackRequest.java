/*
 * Carries a validationToken and a lang string as a flat object that Gson writes under those same
 * JSON keys. Both start null and are set through the setters. toString prints both values in
 * quotes, null included.
 */
package com.norvilia.yungo.model.remote_requests;

import com.google.gson.annotations.SerializedName;

public class ChallengeCallBackRequest {

    @SerializedName("validationToken")
    private String validationToken;

    @SerializedName("lang")
    private String lang;

    public void setValidationToken(String validationToken) {
        this.validationToken = validationToken;
    }

    public String getValidationToken() {
        return validationToken;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getLang() {
        return lang;
    }

    @Override
    public String toString() {
        return
                "ChallengeCallBackRequest{" +
                        "validationToken = '" + validationToken + '\'' +
                        ",lang = '" + lang + '\'' +
                        "}";
    }
}
