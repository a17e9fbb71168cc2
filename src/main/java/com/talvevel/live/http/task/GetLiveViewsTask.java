/*
 * Reads the current live view count of the video whose id is params[0], using the current Facebook
 * access token, on a background thread. The task result is the parsed LiveViewsResponse, or null
 * when the call throws or the reply has an error status.
 */
package com.talvevel.live.http.task;

import android.os.AsyncTask;
import android.util.Log;

import com.facebook.AccessToken;
import com.squareup.okhttp.OkHttpClient;
import com.talvevel.live.common.Const;
import com.talvevel.live.http.FacebookService;
import com.talvevel.live.http.json.LiveViewsResponse;

import java.util.concurrent.TimeUnit;

import retrofit.JacksonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

public class GetLiveViewsTask extends AsyncTask<String, Integer, LiveViewsResponse> {

    @Override
    protected LiveViewsResponse doInBackground(String... params) {
        // Timeouts are 10 s to connect and 60 s for reads and writes. The client is rebuilt on
        // each run.
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(60L, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(10L, TimeUnit.SECONDS);
        okHttpClient.setWriteTimeout(60L, TimeUnit.SECONDS);

        FacebookService facebookService = new Retrofit.Builder()
                .baseUrl(Const.FACEBOOK_URL)
                .addConverterFactory(JacksonConverterFactory.create())
                .client(okHttpClient)
                .build()
                .create(FacebookService.class);
        LiveViewsResponse liveViewsResponse = null;
        try {
            Response<LiveViewsResponse> retrofitResponse =
                    facebookService.getLiveViews(params[0], AccessToken.getCurrentAccessToken().getToken()).execute();
            liveViewsResponse = retrofitResponse.body();
        } catch (Exception e) {
            // The failure is only logged, and the task returns null.
            Log.e(GetLiveViewsTask.class.getName(), "", e);
        }

        return liveViewsResponse;
    }
}
