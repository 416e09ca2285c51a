/*
 * Immutable holder of one search string, set in the constructor and read through its getter.
 */
package com.norvilia.yungo.view.contacts;

public class ContactFilterEventBus {

    private final String searchText;

    public ContactFilterEventBus(String searchText) {
        this.searchText = searchText;
    }


    public String getSearchText() {
        return searchText;
    }
}
