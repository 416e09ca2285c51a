/*
 * Holds a rechargeAmount and a threshold as ints and an enable flag, serialized by Gson under
 * those names. None of the three can be null, so every field is always written, with defaults of
 * 0, false and 0. The boolean getter is named isEnable, but Gson reads the field itself, so the
 * key stays enable.
 */
package com.norvilia.yungo.model.remote_requests;

import com.google.gson.annotations.SerializedName;

public class FinanceAutoRechargeRequest {

    @SerializedName("rechargeAmount")
    private int rechargeAmount;

    @SerializedName("enable")
    private boolean enable;

    @SerializedName("threshold")
    private int threshold;

    public void setRechargeAmount(int rechargeAmount) {
        this.rechargeAmount = rechargeAmount;
    }

    public int getRechargeAmount() {
        return rechargeAmount;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public int getThreshold() {
        return threshold;
    }

    @Override
    public String toString() {
        return
                "FinanceAutoRechargeRequest{" +
                        "rechargeAmount = '" + rechargeAmount + '\'' +
                        ",enable = '" + enable + '\'' +
                        ",threshold = '" + threshold + '\'' +
                        "}";
    }
}
