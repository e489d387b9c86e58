/*
 * Gson-mapped list of categories in which each Data entry may nest its own subcategories in
 * childrenItems, forming a tree. Data can also be built locally from a name and an image resource
 * id. It can be passed through Android Parcels, which carry only the id, name and icon.
 */
package net.dorrerex.antepguide.Modules;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import net.dorrerex.antepguide.API.APIClient;

public class Category extends CommonResponse {

    @SerializedName("data")
    private ArrayList<Data> categories;

    public ArrayList<Data> getCategories() {
        return categories;
    }

    public static class Data implements Parcelable {

        @SerializedName("id")
        private Integer id;

        @SerializedName("title")
        private String categoryName;

        @SerializedName("icon")
        private String icon;

        @SerializedName("subCategories")
        private ArrayList<Data> childrenItems;

        /**
         * Has no SerializedName tag, so Gson can fill it only under its field name. The
         * two-argument constructor is the only code here that sets it.
         */
        private Integer localImg;

        /**
         * Builds a local entry whose id, icon and children stay null.
         */
        public Data(String categoryName, int localImg) {
            this.categoryName = categoryName;
            this.localImg = localImg;
        }

        public Integer getId() {
            return id;
        }

        public String getCategoryName() {
            return categoryName;
        }

        public String getIcon() {
            return APIClient.IMAGES_DOWNLOAD_URL + icon;
        }

        public Integer getLocalImg() {
            return localImg;
        }

        public ArrayList<Data> getChildrenItems() {
            return childrenItems;
        }

        public void setChildrenItems(ArrayList<Data> childrenItems) {
            this.childrenItems = childrenItems;
        }

        public Data(Parcel parcel) {

            readFromParcel(parcel);

        }

        /**
         * Reads fields in the same order writeToParcel writes them: id as a nullable value, then
         * name, then icon. Changing one order without the other misaligns every field.
         * childrenItems and localImg are not restored and stay null.
         */
        public void readFromParcel(Parcel parcel) {

            id = (Integer) parcel.readValue(Integer.class.getClassLoader());
            categoryName = parcel.readString();
            icon = parcel.readString();

        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {

            parcel.writeValue(id);
            parcel.writeString(categoryName);
            parcel.writeString(icon);

        }

        public static final Parcelable.Creator<Data> CREATOR = new Parcelable.Creator<Data>(){

                @Override
                public Data createFromParcel(Parcel in){
                    return new Data(in);
                }

                @Override
                public Data[] newArray(int size){
                    return new Data[size];
                }

        };
    }


}
