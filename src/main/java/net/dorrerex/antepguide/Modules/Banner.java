/*
 * Gson-mapped response holding a list of banner entries, each with a description, a link and an
 * image file name that is turned into a full download URL.
 */
package net.dorrerex.antepguide.Modules;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import net.dorrerex.antepguide.API.APIClient;

public class Banner extends CommonResponse {

    @SerializedName("data")
    private List<Data> banners;

    public List<Data> getBanners() {
        return banners;
    }

    public class Data {

        @SerializedName("description")
        private String description;

        @SerializedName("imageFile")
        private String image;

        @SerializedName("url")
        private String url;

        /**
         * Prefixes the stored file name with APIClient.IMAGES_DOWNLOAD_URL. A missing name yields
         * the base URL followed by the text null.
         */
        public String getImage() {

            return APIClient.IMAGES_DOWNLOAD_URL + image;

        }

        public String getUrl() {
            return url;
        }

        public String getDescription() {
            return description;
        }
    }
}
