/*
 * Gson-mapped list of guide listings, each Data record holding contact channels, social links, a
 * category and images. Images are stored as one comma-separated string of file names and expanded
 * into full download URLs on demand. Location is also a comma-separated string, split when read.
 * GuideDetail reuses Data for a single listing.
 */
package net.dorrerex.antepguide.Modules;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import net.dorrerex.antepguide.API.APIClient;

public class Guide extends CommonResponse {

    @SerializedName("data")
    private List<Data> guideData;

    public List<Data> getGuideData() {
        return guideData;
    }

    public static class Data {

        @SerializedName("id")
        private Integer id;

        @SerializedName("title")
        private String title;

        @SerializedName("owner")
        private String owner;

        @SerializedName("ownerId")
        private String ownerId;

        @SerializedName("phoneNumber")
        private String phoneNumber;

        @SerializedName("mobileNumber")
        private String mobileNumber;

        @SerializedName("facebook")
        private String facebook;

        @SerializedName("twitter")
        private String twitter;

        @SerializedName("youtube")
        private String youtube;

        @SerializedName("instagram")
        private String instagram;

        @SerializedName("whatsApp")
        private String whatsApp;

        @SerializedName("email")
        private String email;

        @SerializedName("webSite")
        private String webSite;

        @SerializedName("address")
        private String address;

        /**
         * The flags isApproved, isFeatured and isPremiumUser are primitives, so they read false
         * when the JSON omits them, and neither constructor sets them.
         */
        @SerializedName("isApproved")
        private boolean isApproved;

        @SerializedName("category")
        private String category;

        @SerializedName("categoryId")
        private Integer categoryId;

        /**
         * Raw comma-separated file names from which getImagesAsArray and getThumbnail derive URLs.
         */
        @SerializedName("images")
        private String images;

        @SerializedName("categoryImage")
        private String categoryImage;

        @SerializedName("isFeatured")
        private boolean isFeatured;

        @SerializedName("description")
        private String desc;

        @SerializedName("location")
        private String location;

        @SerializedName("isPremiumUser")
        private boolean isPremiumUser;

        @SerializedName("youtubeVideoId")
        private String youtubeVideoId;

        /**
         * Fills every editable field. id stays null, and so do the flags and categoryImage.
         * categoryId is boxed from an int, so it is never null here.
         */
        public Data(String title, String phoneNumber, String owner, String mobileNumber, String ownerId, String facebook, String twitter,
                    String youtube, String instagram, String whatsApp, String email, String webSite, String address, int categoryId, String images,
                    String category, String desc, String location, String youtubeVideoId) {
            this.title = title;
            this.phoneNumber = phoneNumber;
            this.owner = owner;
            this.mobileNumber = mobileNumber;
            this.ownerId = ownerId;
            this.facebook = facebook;
            this.twitter = twitter;
            this.youtube = youtube;
            this.instagram = instagram;
            this.whatsApp = whatsApp;
            this.email = email;
            this.webSite = webSite;
            this.address = address;
            this.categoryId = categoryId;
            this.images = images;
            this.category = category;
            this.desc = desc;
            this.location = location;
            this.youtubeVideoId = youtubeVideoId;
        }

        /**
         * Same assignments as the constructor above, plus the id.
         */
        public Data(Integer id, String title, String phoneNumber, String owner, String mobileNumber, String ownerId, String facebook, String twitter,
                    String youtube, String instagram, String whatsApp, String email, String webSite, String address, int categoryId, String images,
                    String category, String desc, String location, String youtubeVideoId) {
            this.id = id;
            this.title = title;
            this.phoneNumber = phoneNumber;
            this.owner = owner;
            this.mobileNumber = mobileNumber;
            this.ownerId = ownerId;
            this.facebook = facebook;
            this.twitter = twitter;
            this.youtube = youtube;
            this.instagram = instagram;
            this.whatsApp = whatsApp;
            this.email = email;
            this.webSite = webSite;
            this.address = address;
            this.categoryId = categoryId;
            this.images = images;
            this.category = category;
            this.desc = desc;
            this.location = location;
            this.youtubeVideoId = youtubeVideoId;
        }

        public Integer getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getOwner() {
            return owner;
        }

        public String getOwnerId() {
            return ownerId;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public String getMobileNumber() {
            return mobileNumber;
        }

        public String getFacebook() {
            return facebook;
        }

        public String getTwitter() {
            return twitter;
        }

        public String getYoutube() {
            return youtube;
        }

        public String getInstagram() {
            return instagram;
        }

        public String getWhatsApp() {
            return whatsApp;
        }

        public String getEmail() {
            return email;
        }

        public String getWebSite() {
            return webSite;
        }

        public String getAddress() {
            return address;
        }

        /**
         * Splits on every comma without trimming, so "1.5, 2.5" gives "1.5" and " 2.5". A null
         * location gives null rather than an empty array.
         */
        public String[] getLocation() {
            return location != null ? location.split(",") : null;
        }

        public boolean isApproved() {
            return isApproved;
        }

        public String getCategory() {
            return category;
        }

        public Integer getCategoryId() {
            return categoryId;
        }

        /**
         * Builds a fresh array on each call by splitting the stored names on commas and prefixing
         * each part with APIClient.IMAGES_DOWNLOAD_URL, so "a.jpg,b.jpg" becomes two full URLs.
         * String.split drops trailing empty parts, so "a.jpg," yields one URL. Changing the
         * returned array leaves the stored string untouched. A null images field returns null.
         */
        public String[] getImagesAsArray() {

            if (images == null)
                return null;

            String[] image = images.split(",");

            for (int i = 0; i < image.length; i++) {

                image[i] = APIClient.IMAGES_DOWNLOAD_URL + image[i];

            }

            return image;

        }

        /**
         * Uses the first image URL when images is set, otherwise falls back to the category image
         * URL. On the first path getImagesAsArray runs twice and builds two arrays.
         */
        public String getThumbnail() {

            if (getImagesAsArray() != null) {

                return getImagesAsArray()[0];

            }

            return getCategoryImage();
        }

        /**
         * Returns the comma-separated names as received, without the URL prefix.
         */
        public String getImagesAsString() {
            return images;
        }

        /**
         * Prefixes APIClient.IMAGES_DOWNLOAD_URL, so a null categoryImage yields the base URL
         * followed by the text null and this never returns null.
         */
        public String getCategoryImage() {
            return APIClient.IMAGES_DOWNLOAD_URL + categoryImage;
        }

        public String getDesc() {
            return desc;
        }

        public boolean isFeatured() {
            return isFeatured;
        }

        public boolean isPremiumUser() {
            return isPremiumUser;
        }

        public String getYoutubeVideoId() {
            return youtubeVideoId;
        }

    }

}
