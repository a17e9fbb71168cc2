/*
 * Reads the total count of one reaction type on a live video. params[0] is the stream id,
 * params[1] is the type sent to the API, and params[2] is stored on the response with setType so
 * the caller can tell which request it answers. All three params are required.
 */
package com.talvevel.live.http.task;

import android.os.AsyncTask;
import android.util.Log;

import com.facebook.AccessToken;
import com.squareup.okhttp.OkHttpClient;
import com.talvevel.live.common.Const;
import com.talvevel.live.http.FacebookService;
import com.talvevel.live.http.json.ReactionsResponse;

import java.util.concurrent.TimeUnit;

import retrofit.JacksonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

public class GetReactionsTask extends AsyncTask<String, Integer, ReactionsResponse> {
    @Override
    protected ReactionsResponse doInBackground(String... params) {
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
        ReactionsResponse reactionsResponse = null;
        try {
            Response<ReactionsResponse> retrofitResponse =
                    facebookService.getReactions(params[0], params[1], AccessToken.getCurrentAccessToken().getToken()).execute();
            reactionsResponse = retrofitResponse.body();
            // On an error status the body is null, so this line throws. An error reply therefore
            // ends in the catch and returns null, exactly like a network failure.
            reactionsResponse.setType(params[2]);
        } catch (Exception e) {
            Log.e(GetReactionsTask.class.getName(), "", e);
            reactionsResponse = null;
        }

        return reactionsResponse;
    }
}
