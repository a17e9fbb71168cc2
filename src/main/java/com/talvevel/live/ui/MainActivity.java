/*
 * Hosts a paged login, user-info and stream flow and drives it from local broadcasts received by
 * one receiver, which switches the ViewPager page, starts a Facebook login or shows an exit
 * dialog. A Facebook login returns through onActivityResult to the LoginManager callback, which
 * requests the profile with its granted permissions. If every required permission is granted, the
 * profile is saved to SharedPreferences and the user-info page is shown; otherwise the user is
 * logged out and sent back to the login page. onCreate registers the receiver and starts
 * BroadcastService, and onDestroy unregisters the receiver.
 */
package com.talvevel.live.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.talvevel.live.R;
import com.talvevel.live.broadcast.BroadcastService;
import com.talvevel.live.common.Const;
import com.talvevel.live.ui.fragment.adapter.SectionPagerAdapter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {

    /**
     * Set to true when a Facebook login starts and back to false only after the profile has passed
     * the permission check in showUserInfoFragment. It is static, so it outlives this activity
     * instance.
     */
    public static AtomicBoolean skipAutoLogin = new AtomicBoolean(false);

    /**
     * Static index of the page the flow is on; it is written before or alongside each page switch
     * and starts at the login page.
     */
    public static int state = Const.FRAGMENT_LOGIN;

    private CallbackManager facebookCallbackManager;

    private SectionPagerAdapter sectionPagerAdapter;

    private LocalBroadcastManager localBroadcastManager;

    private ViewPager viewPager;

    /**
     * Required permissions; checkAllPermissions succeeds only when the Graph response lists every
     * one of these as granted.
     */
    private Set<String> permissions = new HashSet<String>() {{
        add("public_profile");
        add("publish_video");
        add("manage_pages");
        add("publish_pages");
    }};

    /**
     * Handles only the five actions added to the filter in initBroadcastManager; it uses viewPager
     * and localBroadcastManager, so both must be set before it is registered.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action is mapped to an event number first; an action outside the five stays at
            // -1 and matches no case below.
            int event = -1;
            switch (intent.getAction()) {
                case Const.NEXT_PAGE:
                    event = 0;
                    break;
                case Const.TRY_LOGIN:
                    event = 1;
                    break;
                case Const.EXIT:
                    event = 2;
                    break;
                case Const.GO_TO_USER_INFO:
                    event = 3;
                    break;
                case Const.GO_TO_LOGIN_SCREEN:
                    event = 4;
                    break;
            }
            switch (event) {
                case 4: {
                    MainActivity.state = Const.FRAGMENT_LOGIN;
                    viewPager.setCurrentItem(Const.FRAGMENT_LOGIN, true);
                    break;
                }
                case 3: {
                    MainActivity.state = Const.FRAGMENT_USER_INFO;
                    viewPager.setCurrentItem(Const.FRAGMENT_USER_INFO, true);
                    break;
                }
                case 2: {
                    showExitDialog();
                    break;
                }
                case 1: {
                    loginViaFacebook();
                    break;
                }
                case 0: {
                    // The init broadcast goes to the page about to be shown, so that fragment can
                    // load its data. For example, when the next index equals
                    // Const.FRAGMENT_STREAM, FRAGMENT_STREAM_INIT is sent; any other next index
                    // sends nothing.
                    switch (viewPager.getCurrentItem() + 1) {
                        case Const.FRAGMENT_USER_INFO:
                            localBroadcastManager.sendBroadcast(new Intent(Const.FRAGMENT_USER_INFO_INIT));
                            break;
                        case Const.FRAGMENT_STREAM:
                            localBroadcastManager.sendBroadcast(new Intent(Const.FRAGMENT_STREAM_INIT));
                            break;
                    }
                    // state takes the next index whether or not the page can move.
                    MainActivity.state = viewPager.getCurrentItem() + 1;
                    // The page advances only while a later page exists, so NEXT_PAGE on the last
                    // page does not change the pager.
                    if (viewPager.getAdapter().getCount() > viewPager.getCurrentItem() + 1) {
                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                    }
                    break;
                }
            }
        }
    };

    /**
     * Facebook is set up before the receiver can trigger a login, and the widgets are created
     * before the receiver is registered, because the receiver uses viewPager.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initFacebook();
        initWidgets();
        initBroadcastManager();
        initBroadcastService();
    }

    private void initBroadcastService() {
        Intent broadcastServiceIntent = new Intent(this, BroadcastService.class);
        startService(broadcastServiceIntent);
    }

    private void initBroadcastManager() {
        IntentFilter intentFilter = new IntentFilter(Const.NEXT_PAGE);
        intentFilter.addAction(Const.EXIT);
        intentFilter.addAction(Const.TRY_LOGIN);
        intentFilter.addAction(Const.GO_TO_USER_INFO);
        intentFilter.addAction(Const.GO_TO_LOGIN_SCREEN);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(receiver, intentFilter);
    }

    private void initWidgets() {
        sectionPagerAdapter = new SectionPagerAdapter(getSupportFragmentManager(), this);
        viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(sectionPagerAdapter);
        viewPager.setOffscreenPageLimit(viewPager.getChildCount());
    }

    /**
     * Back presses are ignored; the activity closes only through the exit dialog shown on the EXIT
     * broadcast.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * The activity finishes only on the positive button; cancel just dismisses the dialog.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_close_message)
                .setPositiveButton(R.string.dialog_close_message_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        MainActivity.this.finish();
                    }
                })
                .setNegativeButton(R.string.dialog_close_message_cancel, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * The SDK is initialised before the callback is registered; the callback receives results only
     * because onActivityResult forwards them to facebookCallbackManager.
     */
    private void initFacebook() {
        FacebookSdk.sdkInitialize(getApplicationContext());
        facebookCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(facebookCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        requestProfileFields(loginResult.getAccessToken());
                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onError(FacebookException error) {
                        // A connection failure shows a toast, while other authorization errors log
                        // out and retry the login if a token is still present. Without a token
                        // nothing happens, and errors that are not authorization errors always
                        // show the connection toast.
                        if (error instanceof FacebookAuthorizationException) {
                            if (error.getMessage() != null && error.getMessage().contains("CONNECTION_FAILURE")) {
                                Toast.makeText(MainActivity.this, getString(R.string.connection_error), Toast.LENGTH_LONG).show();
                            } else if (AccessToken.getCurrentAccessToken() != null) {
                                LoginManager.getInstance().logOut();
                                loginViaFacebook();
                            }
                        } else {
                            Toast.makeText(MainActivity.this, getString(R.string.connection_error), Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * The request runs asynchronously, so the save and page switch happen later, in onCompleted.
     */
    private void requestProfileFields(AccessToken currentAccessToken) {
        GraphRequest graphRequest = GraphRequest.newMeRequest(currentAccessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                // A refused permission logs the user out and returns them to the login page with a
                // toast.
                if (checkAllPermissions(object)) {
                    saveUserData(object);
                    showUserInfoFragment();
                } else {
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(Const.GO_TO_LOGIN_SCREEN));
                    Toast.makeText(getApplicationContext(), getString(R.string.accept_all_permissions), Toast.LENGTH_LONG).show();
                    LoginManager.getInstance().logOut();
                }
            }
        });
        Bundle parameters = new Bundle();
        // permissions feeds checkAllPermissions, and picture.type(large) supplies
        // picture.data.url, which saveUserData stores.
        parameters.putString("fields", "name,picture.type(large),permissions");
        graphRequest.setParameters(parameters);
        graphRequest.executeAsync();
    }

    /**
     * Copies the required set and removes each permission reported as granted, so the set empties
     * only when all four are granted. For example, if publish_pages is declined, {publish_pages}
     * remains and the result is false. Missing or malformed JSON also yields false through the
     * catch.
     */
    private boolean checkAllPermissions(JSONObject object) {
        try {
            Set<String> leftPermissions = new HashSet<>();
            leftPermissions.addAll(permissions);
            JSONArray jsonArray = object.getJSONObject("permissions").getJSONArray("data");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject permission = jsonArray.getJSONObject(i);
                if ("granted".equals(permission.getString("status"))) {
                    leftPermissions.remove(permission.getString("permission"));
                }
            }
            if (leftPermissions.isEmpty()) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * GO_TO_USER_INFO is handled by this activity's own receiver to switch the page;
     * FRAGMENT_USER_INFO_INIT then lets the user-info fragment load the saved data.
     */
    private void showUserInfoFragment() {
        MainActivity.skipAutoLogin.set(false);
        localBroadcastManager.sendBroadcast(new Intent(Const.GO_TO_USER_INFO));
        localBroadcastManager.sendBroadcast(new Intent(Const.FRAGMENT_USER_INFO_INIT));
    }

    /**
     * The current and the default id, name and avatar get the same values. If "picture" is
     * missing, the first commit() has already stored id and name, and UPDATE_FACEBOOK_INFO is not
     * sent.
     */
    private void saveUserData(JSONObject object) {
        SharedPreferences sharedPreferences = getSharedPreferences(Const.PREFERENCES, MODE_PRIVATE);
        try {
            sharedPreferences.edit().putString(Const.PR_ID, object.getString("id"))
                    .putString(Const.PR_NAME, object.getString("name"))
                    .putBoolean(Const.PR_IS_USER, true)

                    .putString(Const.PR_DEF_ID, object.getString("id"))
                    .putString(Const.PR_DEF_NAME, object.getString("name"))
                    .putBoolean(Const.PR_IS_USER, true)

                    .commit();
            sharedPreferences.edit()
                    .putString(Const.PR_AVATAR, object.getJSONObject("picture").getJSONObject("data").getString("url"))
                    .putString(Const.PR_DEF_AVATAR, object.getJSONObject("picture").getJSONObject("data").getString("url"))
                    .commit();
            localBroadcastManager.sendBroadcast(new Intent(Const.UPDATE_FACEBOOK_INFO));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The flag is raised before the login screen opens; the outcome arrives later through
     * onActivityResult and the callback from initFacebook.
     */
    private void loginViaFacebook() {
        skipAutoLogin.set(true);

        // All permissions are requested as one comma-separated entry
        LoginManager.getInstance().logInWithReadPermissions(this,
                Arrays.asList("public_profile,publish_video,manage_pages,publish_pages"));
    }

    /**
     * Forwarding to the callback manager is what delivers the login result to the callback;
     * without it onSuccess and onError are never called.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Matches the registration made in initBroadcastManager during onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        localBroadcastManager.unregisterReceiver(receiver);
    }
}
