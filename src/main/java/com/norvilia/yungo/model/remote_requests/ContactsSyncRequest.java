/*
 * Sends a list of strings under the JSON key phoneBook. The setter keeps the caller's list
 * reference without copying it, so changes made to that list before serialization appear in the
 * output.
 */
package com.norvilia.yungo.model.remote_requests;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ContactsSyncRequest {

    @SerializedName("phoneBook")
    private List<String> phoneBook;

    public void setPhoneBook(List<String> phoneBook) {
        this.phoneBook = phoneBook;
    }

    public List<String> getPhoneBook() {
        return phoneBook;
    }

    @Override
    public String toString() {
        return
                "ContactsSyncRequest{" +
                        "phoneBook = '" + phoneBook + '\'' +
                        "}";
    }
}
