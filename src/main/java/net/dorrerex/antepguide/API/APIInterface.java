/*
 * Declares the backend's HTTP contract as a Retrofit service: Retrofit builds the implementation
 * from these annotations on top of the client that APIClient.getClient() creates, and each method
 * returns an unstarted Call that sends nothing until it is executed or enqueued. The three
 * connect/token methods post form fields and return a LoginResponse. A token from that response is
 * what callers put into the Authorization header parameters of the account, "Mine", create, edit,
 * delete, notification and upload calls. Retrofit sends that header value exactly as given, so any
 * scheme prefix must already be part of the string. Gson, the only converter registered on the
 * client, turns @Body objects into JSON and turns response bodies into the model types.
 */
package net.dorrerex.antepguide.API;

import net.dorrerex.antepguide.Modules.Banner;
import net.dorrerex.antepguide.Modules.Category;
import net.dorrerex.antepguide.Modules.ChangePassword;
import net.dorrerex.antepguide.Modules.CommonResponse;
import net.dorrerex.antepguide.Modules.ContactUsMessage;
import net.dorrerex.antepguide.Modules.Currency;
import net.dorrerex.antepguide.Modules.Guide;
import net.dorrerex.antepguide.Modules.GuideDetail;
import net.dorrerex.antepguide.Modules.Job;
import net.dorrerex.antepguide.Modules.LoginResponse;
import net.dorrerex.antepguide.Modules.MarketProduct;
import net.dorrerex.antepguide.Modules.News;
import net.dorrerex.antepguide.Modules.NotificationBody;
import net.dorrerex.antepguide.Modules.Pharmacy;
import net.dorrerex.antepguide.Modules.PremiumUserShop;
import net.dorrerex.antepguide.Modules.TranslateRequestBody;
import net.dorrerex.antepguide.Modules.TranslateResponse;
import net.dorrerex.antepguide.Modules.UploadPhoto;
import net.dorrerex.antepguide.Modules.User;
import net.dorrerex.antepguide.Modules.Weather;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Paths have no leading slash, so Retrofit resolves each one against BASE_URL. That URL is
 * host-only, so for example "api/Shops" becomes BASE_URL + "/api/Shops", and
 * "api/Services/Download/" lines up with IMAGES_DOWNLOAD_URL.
 */
public interface APIInterface {


    /////// log in apis\\\\\\\

    //log in
    @Headers("Content-Type:application/x-www-form-urlencoded")
    @FormUrlEncoded
    @POST("connect/token")
    Call<LoginResponse> logIn(
            @Field("username") String email,
            @Field("password") String password,
            @Field("grant_type") String grant_type,
            @Field("scope") String scope
    );

    //log in facebook google
    @Headers("Content-Type:application/x-www-form-urlencoded")
    @FormUrlEncoded
    @POST("connect/token")
    Call<LoginResponse> logInGoogleAndFacebook(
            @Field("grant_type") String grant_type,
            @Field("access_token") String token,
            @Field("scope") String scope
    );

    // for refresh token
    @Headers("Content-Type:application/x-www-form-urlencoded")
    @FormUrlEncoded
    @POST("connect/token")
    Call<LoginResponse> getRefreshAccessToken(
            @Field("grant_type") String grant_type,
            @Field("refresh_token") String refresh_token
    );

    /////////////////////////////////////////////////////////////////////
    ////// news api\\\\\\\
    @GET("api/Articles")
    Call<News> getNews(@Query("page") Integer  page);
    ////////////////////////////////////////////////////////////////////////


    ///////////// guide api \\\\\\\\\\\\\\\\
    @GET("api/Shops")
    Call<Guide> getGuideProducts(@Query("page") Integer page);

    /**
     * Calls the same endpoint as getGuideProducts with two optional filters. Retrofit leaves out
     * any query parameter whose value is null, so page 2 with a null category and the search key
     * "cafe" sends only ?page=2&q=cafe.
     */
    @GET("api/Shops")
    Call<Guide> getGuideProductsPerCategory(@Query("page") Integer page, @Query("categoryId") Integer CategoryId,
                                            @Query("q") String searchKey);

    //get products near the user location
    @GET("api/Shops")
    Call<Guide> getNearGuideProducts(@Query("lat") Double latitude, @Query("lng") Double longitude);

    // get featured service providers
    @GET("api/Shops")
    Call<Guide> getGuideDistinctiveProducts(@Query("featured") Boolean featured, @Query("take") Integer take);

    // get product by id
    @GET("api/Shops/{id}")
    Call<GuideDetail> getGuideProductDetail(@Path("id") Integer id);

    /**
     * Guide, market and job categories all come back as the same Category model, each from its own
     * Categories sub-path.
     */
    @GET("api/Shops/Categories")
    Call<Category> getGuideCategories();

    // get current user guide products
    @GET("api/Shops/Mine")
    Call<Guide> getUserGuideProducts(@Header("Authorization") String access_token, @Query("page") Integer page);

    // add new guide item
    @Headers({"Content-Type:application/json"})
    @POST("api/Shops")
    Call<CommonResponse> addNewGuideItem(@Header("Authorization") String access_token,
                                         @Body Guide.Data guideProduct);

    // edit guide item
    @Headers({"Content-Type:application/json"})
    @PUT("api/Shops")
    Call<CommonResponse> editGuideItem(@Header("Authorization") String access_token,
                                         @Body Guide.Data guideProduct);


    @Headers({"Content-Type:application/json"})
    @DELETE("api/Shops/{id}")
    Call<CommonResponse> deleteGuideItem(@Header("Authorization") String access_token, @Path("id") Integer id);
    ////////////////////////////////////////////////////////////////////////

    /////// user auth apis \\\\\\\
    @Headers({"Content-Type:application/json"})
    @POST("api/Account")
    Call<CommonResponse> createUser(@Body User.Data data);

    /**
     * Profile updates go through a POST to a separate UpdateUser path rather than a PUT on
     * api/Account. The body uses the same User.Data type that createUser posts, and the caller's
     * token picks the account to change.
     */
    @Headers({"Content-Type:application/json"})
    @POST("api/Account/UpdateUser")
    Call<CommonResponse> updateUserInfo(@Header("Authorization") String access_token,
                                        @Body User.Data data);

    /**
     * The ChangePassword object is serialized by Gson into the JSON body. The result comes back
     * only as a CommonResponse, so success must be read from that response and not from a returned
     * user.
     */
    @Headers({"Content-Type:application/json"})
    @POST("api/Account/ChangePassword")
    Call<CommonResponse> changePassword(@Header("Authorization") String access_token,
                                        @Body ChangePassword data);
    ///////////////////////////////////////////////////////////////////////

    //////// weather\\\\\\\\
    @GET("api/weather")
    Call<Weather> getWeatherData();
    ////////////////////////////////////////////////////////////////////////

    //////////// contact us \\\\\\\\\\
    @Headers("Content-Type:application/json")
    @POST("api/Contact")
    Call<CommonResponse> contactUsMessage(@Body ContactUsMessage message);

    ///////////// currency \\\\\\\\\\
    @GET("api/Currencies")
    Call<Currency> getCurrencyData();
    ////////////////////////////////////////////////////////

    //// market product\\\\\\\\\
    @GET("api/marketItems")
    Call<MarketProduct> getMarketProducts(@Query("page") Integer page, @Query("q") String searchKey);

    /**
     * Works like getMarketProducts with an added categoryId filter, and null query values are left
     * out in the same way. This path is written "MarketItems" while getMarketProducts uses
     * "marketItems", so the two requests do not share the same URL string.
     */
    @GET("api/MarketItems")
    Call<MarketProduct> getMarketProductsPerCategory(@Query("page") Integer page, @Query("categoryId") Integer categoryId,
                                                     @Query("q") String searchKey);


    /**
     * Returns market categories as the shared Category model. No token is sent with this request.
     */
    @GET("api/MarketItems/Categories")
    Call<Category> getMarketCategories();

    // get current user shop products
    @GET("api/MarketItems/Mine")
    Call<MarketProduct> getUserMarketProducts(@Header("Authorization") String access_token, @Query("page") Integer page);

    // add new market item
    @Headers({"Content-Type:application/json"})
    @POST("api/MarketItems")
    Call<CommonResponse> addNewMarketItem(@Header("Authorization") String access_token,
                                          @Body MarketProduct.Data marketProduct);

    // edit market item
    @Headers({"Content-Type:application/json"})
    @PUT("api/MarketItems")
    Call<CommonResponse> editMarketItem(@Header("Authorization") String access_token,
                                          @Body MarketProduct.Data marketProduct);


    /**
     * Deletes the caller's market item whose id goes into the path, for example DELETE
     * api/MarketItems/7. The outcome is reported through CommonResponse.
     */
    @Headers({"Content-Type:application/json"})
    @DELETE("api/MarketItems/{id}")
    Call<CommonResponse> deleteMarketItem(@Header("Authorization") String access_token, @Path("id") Integer id);

    ///////////////////////////////////////////////////////////////////////////

    //////// start job api \\\\\\\\\\
    @Headers({"Content-Type:application/json"})
    @POST("api/Jobs")
    Call<CommonResponse> addNewJobOffer(@Header("Authorization") String access_token,
                                          @Body Job.Data jobProduct);

    // edit job item
    @Headers({"Content-Type:application/json"})
    @PUT("api/Jobs")
    Call<CommonResponse> editJobItem(@Header("Authorization") String access_token,
                                       @Body Job.Data jobProduct);

    // get jobs
    @GET("api/Jobs")
    Call<Job> getJobs(@Query("page") Integer page, @Query("q") String searchKey);

    //////// get jobs per category \\\\\\\\\
    @GET("api/Jobs")
    Call<Job> getJobProductsPerCategory(@Query("page") Integer page, @Query("categoryId") Integer categoryId,
                                            @Query("q") String searchKey);

    /**
     * Job categories come from their own sub-path of api/Jobs. A category id taken from this
     * response is what getJobProductsPerCategory sends as its categoryId filter.
     */
    @GET("api/Jobs/Categories")
    Call<Category> getJobCategories();

    // get current user job products
    @GET("api/Jobs/Mine")
    Call<Job> getUserJobProducts(@Header("Authorization") String access_token, @Query("page") Integer page);

    /**
     * Mirrors deleteGuideItem and deleteMarketItem: the path carries the id, the header carries
     * the token, and there is no body.
     */
    @Headers({"Content-Type:application/json"})
    @DELETE("api/Jobs/{id}")
    Call<CommonResponse> deleteJobItem(@Header("Authorization") String access_token, @Path("id") Integer id);

    //////////// get banners \\\\\\\\\\
    @GET("api/Banners")
    Call<Banner> getSlides();
    //////////////////////////////////////////////////////////////

    ///////// get open pharmacy \\\\\\\\\
    @GET("api/OpenPharmacies")
    Call<Pharmacy> getOpenPharmacies();

    ///////////////////////////////////////////////////////////////////////////////

    //////// premium user \\\\\\\\\\
    @GET("api/Shops/MineList")
    Call<PremiumUserShop> getPremiumUserShops(@Header("Authorization") String access_token);


    ///////////////////////////////////////////////////////////////////////////////

    //// send notification \\\\\\\\\
    @Headers({"Content-Type:application/json"})
    @POST("api/Notifications")
    Call<CommonResponse> sendNotification(@Header("Authorization") String access_token,
                                          @Body NotificationBody body);

    ///////////// upload photos\\\\\\\\\\
    @Multipart
    @POST("api/Services/SaveUploaded")
    Call<UploadPhoto> uploadUserPhoto(@Header("Authorization") String access_token,
                                      @Part MultipartBody.Part imagePart, @Part("name") RequestBody name);

    /**
     * Posts to the same endpoint as uploadUserPhoto, but each element of the array becomes its own
     * part, so several images travel in one request together with the single "name" part. Because
     * these parts have no name in the annotation, each MultipartBody.Part must carry its own
     * form-data name and file name.
     */
    @Multipart
    @POST("api/Services/SaveUploaded")
    Call<UploadPhoto> uploadProductPhotos(@Header("Authorization") String access_token,
                                          @Part MultipartBody.Part[] imagePart, @Part("name") RequestBody name);

    // forget password
    @Headers({"Content-Type:application/json"})
    @POST("api/Account/ForgetPassword")
    Call<CommonResponse> forgetPassword(@Body User.Data user);

    // get user data
    @GET("api/Account")
    Call<User> getUserInfo(@Header("Authorization") String access_token);


    // translate
    @POST("api/translate")
    Call<TranslateResponse> translate(@Body TranslateRequestBody object);
}
