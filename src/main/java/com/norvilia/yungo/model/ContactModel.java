/*
 * Plain data holder that is filled and read through its setters and getters. Each field's
 * @SerializedName fixes its JSON key, so renaming a Java field keeps cached JSON readable, while
 * changing an annotation value stops old cached entries from mapping.
 */
package com.norvilia.yungo.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A phone-book contact as cached (Gson JSON) in the "contactModel" preferences: numbers in E.164 form
 * where they parse.
 */
public class ContactModel {

    /**
     * A primitive int, so a cached entry without this key reads back as 0, not null.
     */
    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("uri")
    private String uri;

    /**
     * Several numbers per contact. This is null when never set or missing from the cached JSON, so
     * check it before iterating.
     */
    @SerializedName("mobileNumbers")
    private List<String> mobileNumbers;

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    public void setMobileNumbers(List<String> mobileNumbers) {
        this.mobileNumbers = mobileNumbers;
    }

    public List<String> getMobileNumbers() {
        return mobileNumbers;
    }
}
