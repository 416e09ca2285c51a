/*
 * Process-wide singleton list of presence contacts; every access is synchronized on the instance,
 * so lookups and additions from different threads don't interleave.
 */
package com.norvilia.yungo.utils.sip;

import java.util.ArrayList;
import java.util.List;

/**
 * The presence contacts known in this process, by SIP address.
 */
public class ContactManager {

    private static ContactManager mInstance;

    private final List<Contact> contacts = new ArrayList<>();

    public static synchronized ContactManager Instance() {
        if (mInstance == null) {
            mInstance = new ContactManager();
        }
        return mInstance;
    }

    public synchronized Contact FindContactBySipAddr(String sipAddr) {
        for (Contact contact : contacts) {
            if (contact.SipAddr != null && contact.SipAddr.equals(sipAddr)) {
                return contact;
            }
        }
        return null;
    }

    /**
     * Appends without checking for an existing address, so a duplicate is kept and lookups return
     * the earlier one.
     */
    public synchronized void AddContact(Contact contact) {
        contacts.add(contact);
    }
}
