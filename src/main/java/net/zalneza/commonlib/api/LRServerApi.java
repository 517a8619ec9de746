/*
 * Retrofit interface for one GET on the settings path, with app id, language, bucket and version
 * name as query parameters, answered as RemoteConfigData.
 */
package net.zalneza.commonlib.api;

import net.zalneza.commonlib.api.models.RemoteConfigData;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The app's own settings server (RemoteConfigFetcher).
 */
public interface LRServerApi {
    @GET("settings")
    Call<RemoteConfigData> fetchRemoteSettings(@Query("app") String appId, @Query("lang") String language, @Query("bucket") int bucket, @Query("version") String versionName);
}
