package net.dorrerex.antepguide.Modules;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of api/translate: the texts and the target language code.
 */
public class TranslateRequestBody {

    @SerializedName("contents")
    private List<String> textTranslate;

    @SerializedName("targetLanguageCode")
    private String langCode;

    public TranslateRequestBody() {
    }

    public void setTextTranslate(List<String> textTranslate) {
        this.textTranslate = textTranslate;
    }

    public void setLangCode(String langCode) {
        this.langCode = langCode;
    }
}
