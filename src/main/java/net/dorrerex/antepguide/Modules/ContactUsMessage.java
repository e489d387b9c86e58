/*
 * Contact form payload that Gson serializes with the JSON keys displayName, title, email and
 * message. It exposes no getters, so its fields are read only by reflection such as Gson's.
 */
package net.dorrerex.antepguide.Modules;

import com.google.gson.annotations.SerializedName;

public class ContactUsMessage {

    @SerializedName("displayName")
    private String name;

    @SerializedName("title")
    private String messageTitle;

    @SerializedName("email")
    private String email;

    @SerializedName("message")
    private String messageBody;

    public ContactUsMessage(String name, String messageTitle, String email, String messageBody) {
        this.name = name;
        this.messageTitle = messageTitle;
        this.email = email;
        this.messageBody = messageBody;
    }
}
