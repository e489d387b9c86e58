/*
 * Gson-mapped upload response whose data is a single string returned by the server.
 */
package net.dorrerex.antepguide.Modules;

import com.google.gson.annotations.SerializedName;

public class UploadPhoto extends CommonResponse {

    @SerializedName("data")
    private String data;

    public String getData() {
        return data;
    }
}
