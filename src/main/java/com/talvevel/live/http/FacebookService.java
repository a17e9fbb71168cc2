/*
 * Retrofit interface for the Graph API v2.8 calls the task classes make: listing the user's
 * accounts, creating a live video on the user or on a page, ending one, and reading its live view
 * count and reaction totals. Each method returns a Call, which the tasks run synchronously with
 * execute on a background thread. The access token is always sent as a query parameter.
 */
package com.talvevel.live.http;

import com.talvevel.live.http.json.AccountsResponse;
import com.talvevel.live.http.json.CreateStreamResponse;
import com.talvevel.live.http.json.LiveViewsResponse;
import com.talvevel.live.http.json.ReactionsResponse;

import retrofit.Call;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface FacebookService {

    @GET("/v2.8/me/accounts")
    Call<AccountsResponse> getUserAccounts(@Query("access_token") String token);

    /**
     * The privacy value is fixed in the path template, so each user stream is created with value
     * EVERYONE.
     */
    @POST("/v2.8/me/live_videos?privacy={'value':'EVERYONE'}")
    Call<CreateStreamResponse> createUserStream(@Query("access_token") String token);

    @POST("/v2.8/{page_id}/live_videos")
    Call<CreateStreamResponse> createPageStream(@Path("page_id") String pageId,
                                                @Query("access_token") String token);

    @POST("/v2.8/{live_video_id}?end_live_video=true")
    Call<CreateStreamResponse> finishStream(@Path("live_video_id") String liveVideoId,
                                            @Query("access_token") String token);

    @GET("/v2.8/{stream_id}?fields=live_views")
    Call<LiveViewsResponse> getLiveViews(@Path("stream_id") String streamId,
                                         @Query("access_token") String token);

    /**
     * type selects which reaction is counted, and summary=total_count requests the total in the
     * reply.
     */
    @GET("/v2.8/{stream_id}/reactions?summary=total_count")
    Call<ReactionsResponse> getReactions(@Path("stream_id") String streamId,
                                         @Query("type") String type,
                                         @Query("access_token") String token);

}
