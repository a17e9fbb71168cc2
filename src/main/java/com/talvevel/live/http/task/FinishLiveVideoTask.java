/*
 * Ends a live video by posting end_live_video=true for the id in params[0], using the current
 * Facebook access token. The reply is parsed as CreateStreamResponse and becomes the task result,
 * or null when the call throws or the reply has an error status.
 */
package com.talvevel.live.http.task;

import android.os.AsyncTask;
import android.util.Log;

import com.facebook.AccessToken;
import com.squareup.okhttp.OkHttpClient;
import com.talvevel.live.common.Const;
import com.talvevel.live.http.FacebookService;
import com.talvevel.live.http.json.CreateStreamResponse;

import java.util.concurrent.TimeUnit;

import retrofit.JacksonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

public class FinishLiveVideoTask extends AsyncTask<String, Integer, CreateStreamResponse> {
    @Override
    protected CreateStreamResponse doInBackground(String... params) {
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
        CreateStreamResponse createStreamResponse = null;
        try {
            // A missing id or token throws here; the exception is logged, and the task returns
            // null.
            Response<CreateStreamResponse> retrofitResponse =
                    facebookService.finishStream(params[0], AccessToken.getCurrentAccessToken().getToken()).execute();
            createStreamResponse = retrofitResponse.body();
        } catch (Exception e) {
            Log.e(FinishLiveVideoTask.class.getName(), "", e);
            e.printStackTrace();
        }

        return createStreamResponse;
    }
}
