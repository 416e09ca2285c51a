package com.norvilia.yungo.utils.country;

/**
 * A country of the sign-up picker, as the country_&lt;x&gt;_code, _name and _number strings give it:
 * code is the ISO 3166 two-letter code (e.g. "US"), name the display name, number the calling
 * code (e.g. "1").
 */
public class Country {
    String code;
    String name;
    String number;

    public Country() {
    }

    public Country(String code, String name, String number) {
        this.code = code;
        this.name = name;
        this.number = number;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
