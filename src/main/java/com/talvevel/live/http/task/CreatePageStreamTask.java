/*
 * Creates a live video on a page through the Graph API on a background thread. params[0] is the
 * page id and params[1] is the access token sent with the request. The result is the parsed
 * CreateStreamResponse, or null when the call throws or the reply has an error status.
 */
package com.talvevel.live.http.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.talvevel.live.common.Const;
import com.talvevel.live.http.FacebookService;
import com.talvevel.live.http.json.CreateStreamResponse;

import java.util.concurrent.TimeUnit;

import retrofit.JacksonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

public class CreatePageStreamTask extends AsyncTask<String, Integer, CreateStreamResponse> {

    private Context context;

    public CreatePageStreamTask(Context context) {
        this.context = context;
    }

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
            // Fewer than two params throw here; the exception is caught and logged, and the task
            // returns null.
            Response<CreateStreamResponse> retrofitResponse = facebookService.createPageStream(params[0], params[1]).execute();
            createStreamResponse = retrofitResponse.body();
        } catch (Exception e) {
            Log.e(CreatePageStreamTask.class.getName(), "", e);
            e.printStackTrace();
        }
        return createStreamResponse;
    }
}
