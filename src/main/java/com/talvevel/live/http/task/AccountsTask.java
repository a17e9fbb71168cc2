/*
 * Fetches the signed-in user's accounts from the Graph API on a background thread, using the
 * current Facebook access token. A 400 reply or an empty body logs the user out and sends a local
 * GO_TO_LOGIN_SCREEN broadcast. The parsed body, or null, becomes the task result.
 */
package com.talvevel.live.http.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.squareup.okhttp.OkHttpClient;
import com.talvevel.live.common.Const;
import com.talvevel.live.http.FacebookService;
import com.talvevel.live.http.json.AccountsResponse;

import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import retrofit.JacksonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

public class AccountsTask extends AsyncTask<Void, Integer, AccountsResponse> {

    private Context context;

    public AccountsTask(Context context) {
        this.context = context;
    }

    @Override
    protected AccountsResponse doInBackground(Void... params) {

        // Timeouts are 10 s to connect and 60 s for reads and writes. The client and Retrofit
        // service are built anew on each run.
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
        AccountsResponse accountsResponse = null;
        try {
            // A missing current token makes this line throw; the exception is logged below, and
            // the task returns null without broadcasting.
            Response<AccountsResponse> retrofitResponse = facebookService.getUserAccounts(AccessToken.getCurrentAccessToken().getToken()).execute();
            // Retrofit leaves body null for non-2xx replies, so any error status, not only 400,
            // leads to logout and the login screen.
            if (retrofitResponse.code() == HttpsURLConnection.HTTP_BAD_REQUEST || retrofitResponse.body() == null) {
                LoginManager.getInstance().logOut();
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(Const.GO_TO_LOGIN_SCREEN));
            }
            // The body is still returned after a logout, and it is null in that case.
            accountsResponse = retrofitResponse.body();
        } catch (Exception e) {
            Log.e(AccountsTask.class.getName(), "", e);
            e.printStackTrace();
        }

        return accountsResponse;
    }
}
