package net.dorrerex.antepguide.Modules;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The signed-in premium user's own shops (api/Shops/MineList).
 */
public class PremiumUserShop extends CommonResponse {

    @SerializedName("data")
    private List<Data> shops;

    public List<Data> getShops() {
        return shops;
    }

    public static class Data {

        @SerializedName("id")
        private int id;

        @SerializedName("title")
        private String title;

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }
    }
}
