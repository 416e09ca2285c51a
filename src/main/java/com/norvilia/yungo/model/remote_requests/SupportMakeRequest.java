/*
 * Gson body of a support message: the sender's first and last name, email, a subject and the
 * message text. Each value is copied in through a setter and serialized under the key in its
 * @SerializedName.
 */
package com.norvilia.yungo.model.remote_requests;

import com.google.gson.annotations.SerializedName;

public class SupportMakeRequest {

    /**
     * None of the five string fields is checked here, and any field that is never set stays null.
     */
    @SerializedName("firstName")
    private String firstName;

    @SerializedName("lastName")
    private String lastName;

    @SerializedName("email")
    private String email;

    @SerializedName("subject")
    private String subject;

    /**
     * The text is stored exactly as passed, with no trimming or length check in this class.
     */
    @SerializedName("message")
    private String message;

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSubject() {
        return subject;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
