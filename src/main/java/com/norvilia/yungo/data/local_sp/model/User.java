/*
 * Holds a user's phone number, validation token, device, default country and token as plain fields
 * with one getter and setter pair each; nothing is checked, derived or copied.
 */
package com.norvilia.yungo.data.local_sp.model;

import com.norvilia.yungo.utils.country.Country;

public class User {
    /**
     * These fields have package access, so other classes in this package can read or write them
     * without going through the setters.
     */
    String phone;
    String validationToken;
    Device device;
    Country defCountry;
    Token token;

    /**
     * Leaves every field null until the setters fill them.
     */
    public User() {
    }

    /**
     * Stores each argument as given, with no null checks; the Device, Country and Token objects
     * are shared with the caller, not copied.
     */
    public User(String phone, String validationToken, Device device, Country defCountry, Token token) {
        this.phone = phone;
        this.validationToken = validationToken;
        this.device = device;
        this.defCountry = defCountry;
        this.token = token;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getValidationToken() {
        return validationToken;
    }

    public void setValidationToken(String validationToken) {
        this.validationToken = validationToken;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public Country getDefCountry() {
        return defCountry;
    }

    public void setDefCountry(Country defCountry) {
        this.defCountry = defCountry;
    }

    public Token getToken() {
        return token;
    }

    public void setToken(Token token) {
        this.token = token;
    }
}
