package net.dorrerex.antepguide.API;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the shared Retrofit instance that every APIInterface call goes through.
 */
public class APIClient {

    private static Retrofit retrofit = null;
    /**
     * A host-only URL, so Retrofit accepts it without a trailing slash, and the relative paths in
     * APIInterface resolve against its root. The system property api.base.url overrides it, so that
     * runs and tests reach the backend replacement on this machine (README.md).
     */
    public static final String BASE_URL = System.getProperty("api.base.url", "https://backend.example");
    public static final String IMAGES_DOWNLOAD_URL = BASE_URL + "/api/Services/Download/";


    public static Retrofit getClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        builder.connectTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS);

        // logging interceptor is configured but not attached to the client
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        // Only the first call builds the client. Later calls return that same instance, so timeout
        // changes above take effect only before the first call.
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(builder.build())
                    .build();
        }
        return retrofit;
    }

}
