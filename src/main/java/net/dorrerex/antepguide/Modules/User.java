/*
 * Gson-mapped response carrying one user record. Its constructors build records holding
 * credentials, profile fields or an email alone. The same fields also receive the server's account
 * state, such as activation, email confirmation and premium status. Gender is stored as a number
 * and turned into a display label when read.
 */
package net.dorrerex.antepguide.Modules;

import com.google.gson.annotations.SerializedName;

import net.dorrerex.antepguide.API.APIClient;

public class User extends CommonResponse {

    @SerializedName("data")
    private Data userData;

    public Data getUserData() {
        return userData;
    }

    public static class Data {

        @SerializedName("id")
        private String id;

        @SerializedName("email")
        private String email;

        @SerializedName("isActive")
        private boolean isActive;

        @SerializedName("displayName")
        private String name;

        /**
         * password and confirmPassword are set only by the first constructor, and only password
         * has a getter.
         */
        @SerializedName("password")
        private String password;

        @SerializedName("confirmPassword")
        private String confirmPassword;

        @SerializedName("phoneNumber")
        private String phoneNumber;

        @SerializedName("residenceLocation")
        private String residenceLocation;

        @SerializedName("profilePhoto")
        private String profilePhoto;

        @SerializedName("intro")
        private String intro;

        @SerializedName("currentJob")
        private String currentJob;

        @SerializedName("gender")
        private Integer gender;

        /**
         * The JSON key emailConfirmed maps to isEmailConfirmed. Like the other primitive booleans
         * here, it reads false when absent.
         */
        @SerializedName("emailConfirmed")
        private boolean isEmailConfirmed;

        @SerializedName("isPremium")
        private boolean isPremium;

        public Data(String email, String name, String password, String confirmPassword) {
            this.email = email;
            this.name = name;
            this.password = password;
            this.confirmPassword = confirmPassword;
        }

        /**
         * Takes name before email, while the first constructor takes email first. Both are
         * Strings, so swapping them still compiles.
         */
        public Data(String name, String email, String phoneNumber, String residenceLocation, String profilePhoto, String intro, String currentJob, Integer gender) {
            this.email = email;
            this.name = name;
            this.phoneNumber = phoneNumber;
            this.residenceLocation = residenceLocation;
            this.profilePhoto = profilePhoto;
            this.intro = intro;
            this.currentJob = currentJob;
            this.gender = gender;
        }

        /**
         * Leaves every other field null or false.
         */
        public Data(String email) {
            this.email = email;
        }

        public String getEmail() {
            return email;
        }

        public boolean isEmailConfirmed() {
            return isEmailConfirmed;
        }

        public String getName() {
            return name;
        }

        public String getIntro() {
            return intro;
        }

        public String getResidenceLocation() {
            return residenceLocation;
        }

        public String getCurrentJob() {
            return currentJob;
        }

        /**
         * Maps 0 and 1 to two fixed labels. null and any other number, such as 2 or -1, share a
         * third label.
         */
        public String getGender() {

            if (gender == null) {
                return "غير معروف";
            } else if (gender == 0) {
                return "ذكر";
            } else if (gender == 1) {
                return "أنثى";
            } else {
                return "غير معروف";
            }

        }

        /**
         * Prefixes APIClient.IMAGES_DOWNLOAD_URL, so this is never null even when profilePhoto is
         * unset.
         */
        public String getProfilePhoto() {
            return APIClient.IMAGES_DOWNLOAD_URL + profilePhoto;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public String getPassword() {
            return password;
        }

        public boolean isPremium() {
            return isPremium;
        }
    }
}
