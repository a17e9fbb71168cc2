/*
 * Robolectric tests drive MainActivity through TestSupport helpers: launch builds the activity,
 * pager and fragment reach its ViewPager and pages, and waitUntil polls until asynchronous sign-in
 * work shows a result. They check the opening state (a three-page pager on the login page, with
 * BroadcastService started), the three sign-in outcomes, skipping login while a session is live,
 * the about dialog's links and the exit confirmation. A test that changes a system property sets
 * it back in a finally block, so a failed wait does not leave the changed value for later tests.
 */
package com.talvevel.live.ui;

import static com.talvevel.live.TestSupport.fragment;
import static com.talvevel.live.TestSupport.launch;
import static com.talvevel.live.TestSupport.pager;
import static com.talvevel.live.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.facebook.AccessToken;
import com.talvevel.live.R;
import com.talvevel.live.TestSupport;
import com.talvevel.live.broadcast.BroadcastService;
import com.talvevel.live.common.Const;
import com.talvevel.live.ui.fragment.LoginFragment;
import com.talvevel.live.ui.fragment.UserInfoFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs before every test. The start-on-login assertions need no session carried over from an
     * earlier test; the session-skip test below shows a live session sends the pager to user info
     * instead.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
    }

    @Test
    public void startShowsLoginPageInThreePagePagerAndStartsBroadcastService() {
        MainActivity activity = launch();

        // The adapter holds three pages and the activity opens on the login page, with its
        // background image visible.
        assertEquals(3, pager(activity).getAdapter().getCount());
        assertEquals(Const.FRAGMENT_LOGIN, pager(activity).getCurrentItem());
        assertTrue(fragment(activity, LoginFragment.class).getView().findViewById(R.id.fragment_login_background_image).isShown());
        // The shadow's started-service queue shows that launching alone starts BroadcastService.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(BroadcastService.class.getName(), service.getComponent().getClassName());

        // Back on the login page neither moves the pager nor finishes the activity.
        activity.onBackPressed();
        assertEquals(Const.FRAGMENT_LOGIN, pager(activity).getCurrentItem());
        assertFalse(activity.isFinishing());
    }

    /**
     * Clicking the login page's background image starts sign-in. The result arrives
     * asynchronously, so callers follow it with waitUntil.
     */
    private static void tapLogin(MainActivity activity) {
        fragment(activity, LoginFragment.class).getView().findViewById(R.id.fragment_login_background_image).performClick();
    }

    @Test
    public void signInWithAllPermissionsSavesProfileAndShowsUserInfo() throws Exception {
        // startStandIns is called before the tests that expect the login flow to return a token.
        // The unreachable-Graph test leaves it out.
        TestSupport.startStandIns();
        final MainActivity activity = launch();

        tapLogin(activity);
        // Sign-in completes off the calling thread, so the test polls until the pager reaches user
        // info instead of asserting right after the click.
        waitUntil("the user-info page shows", () -> pager(activity).getCurrentItem() == Const.FRAGMENT_USER_INFO);

        SharedPreferences preferences = activity.getSharedPreferences(Const.PREFERENCES, Context.MODE_PRIVATE);
        // A first sign-in writes the same id, name and avatar to both the current keys and the
        // PR_DEF_ keys. The avatar URL starts with the same base that the facebook.url property is
        // set back to below.
        assertEquals("1001", preferences.getString(Const.PR_ID, null));
        assertEquals("1001", preferences.getString(Const.PR_DEF_ID, null));
        assertEquals("Anna Berg", preferences.getString(Const.PR_NAME, null));
        assertEquals("Anna Berg", preferences.getString(Const.PR_DEF_NAME, null));
        assertEquals("http://localhost:8090/v2.8/1001/picture", preferences.getString(Const.PR_AVATAR, null));
        assertEquals("http://localhost:8090/v2.8/1001/picture", preferences.getString(Const.PR_DEF_AVATAR, null));
        assertTrue(preferences.getBoolean(Const.PR_IS_USER, false));
        // The SDK's current token is the value that the facebook.login.token property holds in the
        // other tests.
        assertEquals("anna-token", AccessToken.getCurrentAccessToken().getToken());
    }

    @Test
    public void signInWithAPermissionDeclinedGoesBackToLoginAndLogsOut() throws Exception {
        TestSupport.startStandIns();
        final MainActivity activity = launch();
        // With the returned token switched to carl-token, the flow ends in the
        // accept-all-permissions toast awaited below. The finally block puts anna-token back even
        // if that wait times out.
        System.setProperty("facebook.login.token", "carl-token");
        try {
            tapLogin(activity);
            waitUntil("the permissions toast", () -> activity.getString(R.string.accept_all_permissions).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.setProperty("facebook.login.token", "anna-token");
        }
        // After a declined permission the app stays on login, the SDK has no current token and no
        // user id is stored.
        assertEquals(Const.FRAGMENT_LOGIN, pager(activity).getCurrentItem());
        assertNull(AccessToken.getCurrentAccessToken());
        assertFalse(activity.getSharedPreferences(Const.PREFERENCES, Context.MODE_PRIVATE).contains(Const.PR_ID));
    }

    @Test
    public void signInWithTheGraphUnreachableShowsConnectionToast() throws Exception {
        final MainActivity activity = launch();
        // Port 1 on localhost is pointed at so that the Graph request cannot connect, which leads
        // to the connection-error toast.
        System.setProperty("facebook.url", "http://localhost:1");
        try {
            tapLogin(activity);
            waitUntil("the connection toast", () -> activity.getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.setProperty("facebook.url", "http://localhost:8090");
        }
        // A failed connection keeps the login page and leaves no token.
        assertEquals(Const.FRAGMENT_LOGIN, pager(activity).getCurrentItem());
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void loginPageSkipsToUserInfoWhileASessionIsLive() throws Exception {
        TestSupport.startStandIns();
        // A first activity signs in so that a token is current when the second one launches.
        final MainActivity first = launch();
        tapLogin(first);
        waitUntil("signed in", () -> pager(first).getCurrentItem() == Const.FRAGMENT_USER_INFO);

        // The app starts again while the session lasts.
        MainActivity.state = 0;
        // The second launch happens while the token from the first sign-in is still current, and
        // the pager is expected to open straight on user info.
        MainActivity activity = launch();

        assertEquals(Const.FRAGMENT_USER_INFO, pager(activity).getCurrentItem());
    }

    @Test
    public void aboutDialogOpensEachLinkInABrowser() {
        MainActivity activity = launch();
        View login = fragment(activity, LoginFragment.class).getView();
        // Each row pairs a view id in the about dialog with the string resource holding the URL
        // that view should open.
        int[][] links = {{R.id.facebook, R.string.facebook_link}, {R.id.web, R.string.talvevel_web}, {R.id.tos, R.string.tos_link}};
        for (int[] link : links) {
            // The dialog is reopened for each link because clicking a link dismisses it, as the
            // assertion after the click checks.
            login.findViewById(R.id.user_info_about).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.findViewById(link[0]).performClick();
            assertFalse(dialog.isShowing());
            // The link opens as an ACTION_VIEW intent whose data string equals the link resource.
            Intent browser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(activity.getString(link[1]), browser.getDataString());
        }
        // The speedtap image and its text view sit on the login page itself, and both open the
        // same store page.
        login.findViewById(R.id.speedtap).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.example.speedtap", shadowOf(activity).getNextStartedActivity().getDataString());
        login.findViewById(R.id.Tv_speedtap).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.example.speedtap", shadowOf(activity).getNextStartedActivity().getDataString());

        // The user-info page has its own about button. Its cancel closes the dialog without
        // starting any activity, so the started-activity queue is empty.
        fragment(activity, UserInfoFragment.class).getView().findViewById(R.id.user_info_about).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.dialog_info_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void exitAsksFirstAndClosesOnlyOnYes() {
        MainActivity activity = launch();

        // Sending Const.EXIT first shows the close confirmation instead of finishing.
        TestSupport.send(Const.EXIT);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_close_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // idle runs queued main-thread work before the dialog and finishing state are checked.
        TestSupport.idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        TestSupport.send(Const.EXIT);
        // Only the positive button finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(activity.isFinishing());
    }
}
