/*
 * Gson-mapped response carrying one Guide.Data listing under data, reusing the record type of the
 * list response.
 */
package net.dorrerex.antepguide.Modules;

import com.google.gson.annotations.SerializedName;

public class GuideDetail extends CommonResponse{

    @SerializedName("data")
    private Guide.Data guideProductDetail;

    public Guide.Data getGuideProductDetail() {
        return guideProductDetail;
    }
}
