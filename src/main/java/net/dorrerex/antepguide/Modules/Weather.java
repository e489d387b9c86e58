/*
 * Maps a JSON weather response, through Gson field names, into a list of per-city entries, each
 * holding a nested weather record. The record's getters turn raw numbers into display strings with
 * a degree sign and Arabic labels, and pick a drawable icon from the weather type text. Both the
 * icon and the label need a non-null weather type.
 */
package net.dorrerex.antepguide.Modules;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import net.dorrerex.antepguide.R;

public class Weather extends CommonResponse {

    /**
     * Filled from the "data" key, and stays null if the key is absent.
     */
    @SerializedName("data")
    private List<Data> dataList;

    public List<Data> getDataList() {
        return dataList;
    }

    public class Data {
        @SerializedName("cityName")
        private String cityName;
        @SerializedName("weather")
        private CityWeather cityWeather;

        public String getCityName() {
            return cityName;
        }

        public CityWeather getCityWeather() {
            return cityWeather;
        }

        public class CityWeather {
            @SerializedName("temp")
            private Double temp;
            @SerializedName("minTemp")
            private Double minTemp;
            @SerializedName("maxTemp")
            private Double maxTemp;
            @SerializedName("humidity")
            private Integer humidity;
            @SerializedName("weatherType")
            private String weatherType;
            @SerializedName("weatherTypeDescription")
            private String weatherTypeDesc;
            /**
             * Has no serialized name and is recomputed on every getThumbnail call, so its stored
             * value is only the last result.
             */
            private int thumbnail;

            public String getWeatherType() {
                return weatherType;
            }

            public String getWeatherTypeDesc() {
                return weatherTypeDesc;
            }

            /**
             * Math.round unboxes the Double, so a null temp throws NullPointerException; for
             * example, 21.6 with type "Clouds" gives "22°" followed by the cloud label.
             */
            public String getTemp() {
                return Math.round(temp) + "°" + getArabicWeatherType();
            }

            public String getMinTemp() {
                return Math.round(minTemp) + "°";
            }

            public String getMaxTemp() {
                return Math.round(maxTemp) + "°";
            }

            /**
             * A missing humidity prints as "null%" after the label, because string concatenation
             * converts null.
             */
            public String getHumidity() {
                return "الرطوبة: " + humidity + "%";
            }

            public int getThumbnail() {

                // Checks run in order with case-sensitive substring matching, so the first keyword
                // found wins, and any unmatched type falls back to the mist icon.
                if (getWeatherType().contains("Cloud")) {
                    thumbnail = R.drawable.ic_weather_cloud;
                } else if (getWeatherType().contains("Clear")) {
                    thumbnail = R.drawable.ic_weather_clear;
                } else if (getWeatherType().contains("Rain")) {
                    thumbnail = R.drawable.ic_weather_rain;
                } else if (getWeatherType().contains("Thunderstorm")) {
                    thumbnail = R.drawable.ic_weather_thunderstorm;
                } else if (getWeatherType().contains("Mist")) {
                    thumbnail = R.drawable.ic_weather_mist;
                } else if (getWeatherType().contains("Snow")) {
                    thumbnail = R.drawable.ic_weather_snow;
                } else {
                    thumbnail = R.drawable.ic_weather_mist;
                }

                return thumbnail;
            }

            /**
             * Uses the same keyword order as getThumbnail and returns an empty suffix for
             * unmatched types, so getTemp then shows only the number and degree sign.
             */
            private String getArabicWeatherType() {
                return getWeatherType().contains("Cloud") ? " - غائم" :
                        getWeatherType().contains("Clear") ? " - مشمس" :
                                getWeatherType().contains("Rain") ? " - ماطر" :
                                        getWeatherType().contains("Thunderstorm") ? " - عاصف" :
                                                getWeatherType().contains("Mist") ? " - ضبابي" :
                                                        getWeatherType().contains("Snow") ? " - مثلج" : "";
            }
        }
    }
}
