/*
 * Gson-mapped exchange-rate response whose Data holds three Double rates under the keys usdtry,
 * eurusd and eurtry.
 */
package net.dorrerex.antepguide.Modules;

import com.google.gson.annotations.SerializedName;

public class Currency extends CommonResponse {

    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    public class Data {

        /**
         * Boxed Double, so a rate absent from the JSON reads as null rather than 0.
         */
        @SerializedName("usdtry")
        private Double usdTl;

        @SerializedName("eurusd")
        private Double eurUsd;

        @SerializedName("eurtry")
        private Double eurTl;

        public Double getUsdTl() {
            return usdTl;
        }

        public Double getEurUsd() {
            return eurUsd;
        }

        public Double getEurTl() {
            return eurTl;
        }
    }

}
