/*
 * Gson holder for an error payload: a message string, a requiresAction flag and a customData map
 * from string keys to string values.
 */
package com.norvilia.yungo.model.remote_responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class Errors {

    @SerializedName("error")
    @Expose
    private String error;
    /**
     * This is a boxed Boolean, so an absent key leaves null rather than false; check for null
     * before unboxing.
     */
    @SerializedName("requiresAction")
    @Expose
    private Boolean requiresAction;
    @SerializedName("customData")
    @Expose
    private Map<String, String> customData;

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public Boolean getRequiresAction() {
        return requiresAction;
    }

    public void setRequiresAction(Boolean requiresAction) {
        this.requiresAction = requiresAction;
    }

    public Map<String, String> getCustomData() {
        return customData;
    }

    public void setCustomData(Map<String, String> customData) {
        this.customData = customData;
    }

}
