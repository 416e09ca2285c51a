/*
 * Carries a productId, a packageName and a token as three strings for Gson, keyed by those same
 * names. All three start null and are left out of the JSON until set.
 */
package com.norvilia.yungo.model.remote_requests;

import com.google.gson.annotations.SerializedName;

public class InAppPurchaseRequest {
    @SerializedName("productId")
    private String productId;
    @SerializedName("packageName")
    private String packageName;
    @SerializedName("token")
    private String token;

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    /**
     * The text form starts with a bare brace and no class name, for example {productId =
     * 'x',packageName = 'y',token = 'z'}.
     */
    @Override
    public String toString() {
        return
                "{" +
                        "productId = '" + productId + '\'' +
                        ",packageName = '" + packageName + '\'' +
                        ",token = '" + token + '\'' +
                        "}";
    }
}
