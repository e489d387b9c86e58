package net.dorrerex.antepguide.Modules;

import com.google.gson.annotations.SerializedName;

/**
 * Body of api/Account/ChangePassword.
 */
public class ChangePassword {

    @SerializedName("oldPassword")
    private String oldPassword;

    @SerializedName("newPassword")
    private String newPassword;

    @SerializedName("confirmPassword")
    private String confirmPassword;

    public ChangePassword(String oldPassword, String newPassword, String confirmPassword) {
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
        this.confirmPassword = confirmPassword;
    }
}
