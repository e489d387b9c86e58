package net.dorrerex.antepguide.Modules;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import net.dorrerex.antepguide.API.APIClient;

public class News extends CommonResponse {

    @SerializedName("data")
    private List<Data> news;

    public List<Data> getNews() {
        return news;
    }

    /**
     * One news item. The description is HTML; imageFile is a bare file name.
     */
    public static class Data {

        @SerializedName("title")
        private String title;

        @SerializedName("description")
        private String description;

        @SerializedName("imageFile")
        private String imageFile;

        @SerializedName("createdDate")
        private String date;

        public String getTitle() {
            return title;
        }

        public String getImg() {
            return APIClient.IMAGES_DOWNLOAD_URL + imageFile;
        }

        public String getDescription() {
            return description;
        }

        public String getDate() {
            return date;
        }
    }
}
