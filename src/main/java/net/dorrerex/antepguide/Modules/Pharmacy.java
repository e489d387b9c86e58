/*
 * Gson-mapped list of open pharmacies. Each Data entry holds an id, a name, a phone number, a
 * location text and separate Double latitude and longitude values. Unlike the other responses
 * here, the list and every Data field have setters, so these objects can also be built or altered
 * in code.
 */
package net.dorrerex.antepguide.Modules;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Pharmacy extends CommonResponse {

    @SerializedName("data")
    private List<Data> openPharmacies = new ArrayList<>();

    public List<Data> getOpenPharmacies() {
        return openPharmacies;
    }

    public void setOpenPharmacies(List<Data> openPharmacies) {
        this.openPharmacies = openPharmacies;
    }


    public class Data {

        /**
         * Id, PharmacyLatitude and PharmacyLongitude begin with capitals, which is why their
         * setters assign them without this.
         */
        @SerializedName("id")
        private Integer Id;

        @SerializedName("pharmacyName")
        private String pharmacyName;

        /**
         * The JSON key is all lower-case phonenumber, unlike phoneNumber in the other records.
         */
        @SerializedName("phonenumber")
        private String pharmacyPhoneNumber;

        @SerializedName("location")
        private String pharmacyLocation;

        @SerializedName("latitude")
        private Double PharmacyLatitude;

        @SerializedName("longitude")
        private Double PharmacyLongitude;

        public Integer getId() {
            return Id;
        }

        public void setId(Integer id) {
            Id = id;
        }

        public String getPharmacyName() {
            return pharmacyName;
        }

        public void setPharmacyName(String pharmacyName) {
            this.pharmacyName = pharmacyName;
        }

        public String getPharmacyPhoneNumber() {
            return pharmacyPhoneNumber;
        }

        public void setPharmacyPhoneNumber(String pharmacyPhoneNumber) {
            this.pharmacyPhoneNumber = pharmacyPhoneNumber;
        }

        public String getPharmacyLocation() {
            return pharmacyLocation;
        }

        public void setPharmacyLocation(String pharmacyLocation) {
            this.pharmacyLocation = pharmacyLocation;
        }

        public Double getPharmacyLatitude() {
            return PharmacyLatitude;
        }

        public void setPharmacyLatitude(Double latitude) {
            PharmacyLatitude = latitude;
        }

        public Double getPharmacyLongitude() {
            return PharmacyLongitude;
        }

        public void setPharmacyLongitude(Double longitude) {
            PharmacyLongitude = longitude;
        }
    }
}
