package com.norvilia.yungo.model;

import com.google.gson.annotations.SerializedName;

/**
 * The "Data" JSON of a Firebase message: type "country", "dial", "rates", "profile" or "rateApp"
 * says which screen the notification opens; info names the country for type "country".
 */
public class NotificationModel {

    @SerializedName("type")
    private String type;

    @SerializedName("title")
    private String title;

    @SerializedName("subtitle")
    private String subtitle;

    @SerializedName("body")
    private String body;

    @SerializedName("info")
    private Info info;

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getBody() {
        return body;
    }

    public Info getInfo() {
        return info;
    }

    public static class Info {

        @SerializedName("countryCode")
        private String countryCode;

        @SerializedName("countryName")
        private String countryName;

        public String getCountryCode() {
            return countryCode;
        }

        public String getCountryName() {
            return countryName;
        }
    }
}
