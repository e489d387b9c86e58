package net.dorrerex.antepguide.Modules;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Envelope shared by the API replies: a success flag and, when it is false, the error messages.
 * Subclasses add their own "data" field.
 */
public class CommonResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("errors")
    private List<String> errors;

    public boolean getSuccess() {
        return success;
    }

    public List<String> getErrors() {
        return errors;
    }
}
