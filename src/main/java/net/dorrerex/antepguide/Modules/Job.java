/*
 * Gson-mapped list of job postings. Each Data record carries contact details, a job category,
 * approval and premium flags, and a creation time in two forms. One form is a preformatted string.
 * The other is a millisecond value that getTimeSpanOfCreateDate passes to Util for a relative
 * span.
 */
package net.dorrerex.antepguide.Modules;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import net.dorrerex.antepguide.API.APIClient;
import net.dorrerex.antepguide.Common.Util;

public class Job extends CommonResponse {

    @SerializedName("data")
    private List<Data> dataList;

    public List<Data> getDataList() {
        return dataList;
    }

    public static class Data {

        @SerializedName("id")
        private Integer id;

        @SerializedName("title")
        private String title;

        /**
         * The JSON key is spelled corprate while the Java field is corporate. Changing the key
         * here would stop Gson from filling this field from that JSON.
         */
        @SerializedName("corprate")
        private String corporate;

        @SerializedName("phoneNumber")
        private String phoneNumber;

        @SerializedName("email")
        private String email;

        @SerializedName("jobCategoryId")
        private Integer jobCategoryId;

        @SerializedName("jobCategory")
        private String jobCategory;

        @SerializedName("isApproved")
        private boolean isApproved;

        @SerializedName("description")
        private String desc;

        @SerializedName("jobCategoryImage")
        private String jobCategoryImage;

        @SerializedName("isPremiumUser")
        private boolean isPremiumUser;

        @SerializedName("createdDate")
        private String createDate;

        /**
         * Primitive long, so it is 0 when the JSON omits it, and that 0 is what Util then
         * receives.
         */
        @SerializedName("createdDateMs")
        private long createdDateMs;

        /**
         * Boxed, so it is null when absent, and no constructor sets it.
         */
        @SerializedName("jobType")
        private Integer jobType;

        /**
         * Sets only the posting's editable fields. id, jobType, the category name and image, both
         * dates and the flags keep their defaults of null, 0 or false.
         */
        public Data(String title, String corporate, String phoneNumber, String email, Integer jobCategoryId, String desc) {
            this.title = title;
            this.corporate = corporate;
            this.phoneNumber = phoneNumber;
            this.email = email;
            this.jobCategoryId = jobCategoryId;
            this.desc = desc;
        }

        /**
         * Identical to the constructor above except that it also sets id.
         */
        public Data(Integer id, String title, String corporate, String phoneNumber, String email, Integer jobCategoryId, String desc) {
            this.id = id;
            this.title = title;
            this.corporate = corporate;
            this.phoneNumber = phoneNumber;
            this.email = email;
            this.jobCategoryId = jobCategoryId;
            this.desc = desc;
        }

        public Integer getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getCorporate() {
            return corporate;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public String getEmail() {
            return email;
        }

        public String getJobCategory() {
            return jobCategory;
        }

        public Integer getJobCategoryId() {
            return jobCategoryId;
        }

        public boolean isApproved() {
            return isApproved;
        }

        public Integer getJobType() {
            return jobType;
        }

        public String getDesc() {
            return desc;
        }

        /**
         * Always prefixes APIClient.IMAGES_DOWNLOAD_URL, so a missing image name still yields a
         * non-null string ending in null.
         */
        public String getJobCategoryImage() {
            return APIClient.IMAGES_DOWNLOAD_URL + jobCategoryImage;
        }

        public boolean isPremiumUser() {
            return isPremiumUser;
        }

        public String getCreateDate() {
            return createDate;
        }

        /**
         * Computed on every call from createdDateMs rather than stored.
         */
        public String getTimeSpanOfCreateDate() {

            return Util.getTimeSpanFromCreateItem(createdDateMs);

        }

    }
}
