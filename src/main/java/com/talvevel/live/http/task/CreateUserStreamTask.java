/*
 * Creates a live video on the signed-in user's own profile through the Graph API on a background
 * thread, using the current Facebook access token. The privacy setting is fixed by the endpoint in
 * FacebookService. The result is the parsed CreateStreamResponse, or null on any failure.
 */
package com.talvevel.live.http.task;

import android.content.Context;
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

public class CreateUserStreamTask extends AsyncTask<Void, Integer, CreateStreamResponse> {

    private Context context;

    public CreateUserStreamTask(Context context) {
        this.context = context;
    }

    @Override
    protected CreateStreamResponse doInBackground(Void... params) {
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
            // A missing current token throws here, and the task returns null.
            Response<CreateStreamResponse> retrofitResponse =
                    facebookService.createUserStream(AccessToken.getCurrentAccessToken().getToken()).execute();
            // Unlike AccountsTask, an error status does not log the user out; the body is simply
            // null.
            createStreamResponse = retrofitResponse.body();
        } catch (Exception e) {
            Log.e(CreateUserStreamTask.class.getName(), "", e);
            e.printStackTrace();
        }

        return createStreamResponse;
    }
}
