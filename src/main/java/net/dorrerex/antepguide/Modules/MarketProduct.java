/*
 * Gson-mapped list of marketplace products. Each Data record holds a name, a description, a Double
 * price, contact and owner fields, a category and a creation time. Images and location arrive as
 * comma-separated strings that getImagesAsArray and getLocation split when read, and the image
 * names are expanded to download URLs.
 */
package net.dorrerex.antepguide.Modules;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import net.dorrerex.antepguide.API.APIClient;
import net.dorrerex.antepguide.Common.Util;

public class MarketProduct extends CommonResponse {

    @SerializedName("data")
    private List<Data> dataList;

    public List<Data> getMarketProducts() {
        return dataList;
    }

    public static class Data {

        @SerializedName("id")
        private Integer id;

        @SerializedName("name")
        private String name;

        @SerializedName("description")
        private String desc;

        /**
         * Boxed Double, so it may be null, and both price getters then produce the text null.
         */
        @SerializedName("price")
        private Double price;

        @SerializedName("address")
        private String address;

        @SerializedName("phoneNumber")
        private String phoneNumber;

        @SerializedName("owner")
        private String owner;

        @SerializedName("ownerId")
        private String ownerId;

        @SerializedName("isApproved")
        private boolean isApproved;

        @SerializedName("category")
        private String category;

        @SerializedName("images")
        private String images;

        @SerializedName("location")
        private String location;

        @SerializedName("categoryId")
        private Integer categoryId;

        @SerializedName("isPremiumUser")
        private boolean isPremiumUser;

        @SerializedName("createdDate")
        private String createDate;

        /**
         * Primitive long, so it is 0 when the JSON omits it.
         */
        @SerializedName("createdDateMs")
        private long createdDateMs;

        /**
         * Sets only the editable fields. id, owner, the category name, the dates and the flags
         * keep their defaults, and categoryId is boxed from an int.
         */
        public Data(String name, String desc, Double price, String address, String phoneNumber, int categoryId, String images, String location) {
            this.name = name;
            this.desc = desc;
            this.price = price;
            this.address = address;
            this.phoneNumber = phoneNumber;
            this.images = images;
            this.categoryId = categoryId;
            this.location = location;
        }

        /**
         * Same as the constructor above, plus id.
         */
        public Data(Integer id, String name, String desc, Double price, String address, String phoneNumber, int categoryId, String images, String location) {
            this.id = id;
            this.name = name;
            this.desc = desc;
            this.price = price;
            this.address = address;
            this.phoneNumber = phoneNumber;
            this.images = images;
            this.categoryId = categoryId;
            this.location = location;
        }

        public String getName() {
            return name;
        }

        public String getDesc() {
            return desc;
        }

        /**
         * Appends the unit with no space after Double's string form, so 25.0 becomes "25.0Tl".
         * Values of ten million or more come out in E notation, such as "1.0E7Tl".
         */
        public String getPrice() {
            return price + "Tl";
        }

        /**
         * Same Double text without the unit, for example "25.0".
         */
        public String getPriceWithoutUnit() {
            return String.valueOf(price);
        }

        public String getAddress() {
            return address;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public boolean isApproved() {
            return isApproved;
        }

        public String getOwner() {
            return owner;
        }

        public String getOwnerId() {
            return ownerId;
        }

        /**
         * Creates a new array on each call by splitting the stored names on commas, with
         * String.split dropping trailing empty parts, and prefixing each part with
         * APIClient.IMAGES_DOWNLOAD_URL. A null images field returns null.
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

        public String getImagesAsString() {
            return images;
        }

        /**
         * Splits on each comma without trimming. A null location stays null rather than becoming
         * an empty array.
         */
        public String[] getLocation() {
            return location != null ? location.split(",") : null;
        }

        public Integer getCategoryId() {
            return categoryId;
        }

        public boolean isPremiumUser() {
            return isPremiumUser;
        }

        public Integer getId() {
            return id;
        }

        public String getCategory() {
            return category;
        }

        /**
         * Passes createdDateMs to Util on every call, so a creation time missing from the JSON
         * arrives there as 0.
         */
        public String getTimeSpanOfCreateDate() {

            return Util.getTimeSpanFromCreateItem(createdDateMs);

        }

    }
}
