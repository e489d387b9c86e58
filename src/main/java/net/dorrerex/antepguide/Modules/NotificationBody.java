/*
 * Notification payload holding a title and a text in two variants each, keyed titleAr/titleEn and
 * textAr/textEn, plus an entityId.
 */
package net.dorrerex.antepguide.Modules;

import com.google.gson.annotations.SerializedName;

public class NotificationBody {

    @SerializedName("titleAr")
    private String titleAr;

    @SerializedName("titleEn")
    private String titleEn;

    @SerializedName("textAr")
    private String textAr;

    @SerializedName("textEn")
    private String textEn;

    /**
     * Stored and serialized but read by no getter here. Only the constructor or Gson sets it.
     */
    @SerializedName("entityId")
    private String entityId;

    public NotificationBody(String titleAr, String titleEn, String textAr, String textEn, String entityId) {
        this.titleAr = titleAr;
        this.titleEn = titleEn;
        this.textAr = textAr;
        this.textEn = textEn;
        this.entityId = entityId;
    }

    public String getTitleAr() {
        return titleAr;
    }

    public String getTitleEn() {
        return titleEn;
    }

    public String getTextAr() {
        return textAr;
    }

    public String getTextEn() {
        return textEn;
    }
}
