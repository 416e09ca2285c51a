package com.norvilia.yungo.view.contacts;

/**
 * One row of the contact details list: the row type the adapter picks
 * its layout by, and the card with its data.
 */
public class ContactDetailsModel {

    private final int type;
    private final ContactDetailsCard data;

    public ContactDetailsModel(int type, ContactDetailsCard data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public ContactDetailsCard getData() {
        return data;
    }
}
