/*
 * Immutable event naming an owned number by id and country name, with a type for the action;
 * LocalSearchAdapter posts it with TYPE_SET_AS_NUMBER.
 */
package com.norvilia.yungo.view.localNumbers;

public class OwnedNumberEventBus {

    private final int id;
    private final String countryName;

    public int getType() {
        return type;
    }

    private final int type;

    public OwnedNumberEventBus(int id, int type, String countryName) {
        this.id = id;
        this.type = type;
        this.countryName = countryName;
    }

    public int getId() {
        return id;
    }

    public String getCountryName() {
        return countryName;
    }
}
