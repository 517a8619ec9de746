/*
 * Retrofit interface that posts an ApiResultList as the request body to the results path, with the
 * app id as a query parameter.
 */
package net.zalneza.problemappslib.api;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The results server: one POST per batch of results, tagged with the app id.
 */
public interface ProblemAppsServerApi {
    @POST("results")
    Call<ResponseBody> postResultList(@Body ApiResultList resultList, @Query("app") String appId);
}
