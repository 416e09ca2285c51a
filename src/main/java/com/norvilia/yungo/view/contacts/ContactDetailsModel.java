package com.norvilia.yungo.view.contacts;

import com.norvilia.yungo.model.RowModel;

/**
 * One row of the contact details list.
 */
public class ContactDetailsModel extends RowModel<ContactDetailsCard> {

    public ContactDetailsModel(int type, ContactDetailsCard data) {
        super(type, data);
    }
}
