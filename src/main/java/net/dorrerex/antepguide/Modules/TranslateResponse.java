/*
 * Gson-mapped translation response in which data holds a list of results, each with the translated
 * text and the language code detected for the source.
 */
package net.dorrerex.antepguide.Modules;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TranslateResponse extends CommonResponse {

    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    public class Data {

        @SerializedName("translations")
        private List<TranslatedResult> translatedResultList;

        public List<TranslatedResult> getTranslatedResultList() {
            return translatedResultList;
        }

        /**
         * An inner, non-static class, so each instance is tied to an enclosing Data, which in turn
         * is tied to a TranslateResponse.
         */
        public class TranslatedResult {

            @SerializedName("translatedText")
            private String translatedText;

            @SerializedName("detectedLanguageCode")
            private String detectedLanguage;

            public String getTranslatedText() {
                return translatedText;
            }

            public String getDetectedLanguage() {
                return detectedLanguage;
            }
        }
    }
}
