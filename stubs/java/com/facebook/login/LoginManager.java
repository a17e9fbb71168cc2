/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): only the members that the
 * app calls. See README.md.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.GraphRequest;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Collection;

/**
 * Signs in as the user whose token the facebook.login.token setting names, once the Graph
 * stand-in has accepted that token.
 */
public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * callbackManager is ignored here, whereas the SDK routes login results through it.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * Unlike the SDK, this opens no login screen and ignores activity and permissions: the token
     * from the facebook.login.token property signs in if a Graph GET accepts it.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final String token = System.getProperty("facebook.login.token", "anna-token");
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                try {
                    GraphRequest.get("/v2.8/me?access_token=" + URLEncoder.encode(token, "UTF-8"));
                } catch (SocketException | SocketTimeoutException | UnknownHostException e) {
                    error = "CONNECTION_FAILURE: " + e;
                } catch (IOException e) {
                    error = e.getMessage();
                }
                final String failure = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure != null) {
                            callback.onError(new FacebookAuthorizationException(failure));
                        } else {
                            AccessToken accessToken = new AccessToken(token);
                            AccessToken.setCurrentAccessToken(accessToken);
                            callback.onSuccess(new LoginResult(accessToken));
                        }
                    }
                });
            }
        }).start();
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
