/*
 * Drives the signed-in profile page under Robolectric and checks the outcome in its views,
 * dialogs, SharedPreferences, the pager, ConfigKeeper and cache files. Tests act by clicks or
 * TestSupport.send messages. waitUntil polls for results that arrive asynchronously, and idleFor
 * advances the main looper's clock for timed movement. The cases cover the profile and avatar, the
 * poll icon's bounce, the account picker and page switching, a rejected token forcing logout,
 * create-poll leading to StreamFragment's setup, and ConfigKeeper deleting cached images it lists.
 */
package com.talvevel.live.ui.fragment;

import static com.talvevel.live.TestSupport.fragment;
import static com.talvevel.live.TestSupport.pager;
import static com.talvevel.live.TestSupport.signIn;
import static com.talvevel.live.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.talvevel.live.R;
import com.talvevel.live.TestSupport;
import com.talvevel.live.common.ConfigKeeper;
import com.talvevel.live.common.Const;
import com.talvevel.live.common.CryptoUtil;
import com.talvevel.live.http.json.AccountsResponse;
import com.talvevel.live.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UserInfoFragmentTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test begins from the state TestSupport.resetApp sets
        // rather than one left by an earlier test.
        TestSupport.resetApp();
    }

    @Test
    public void userInfoShowsProfileMovesPollIconAndLoadsAccountsAndConfig() throws Exception {
        MainActivity activity = signIn();
        View view = fragment(activity, UserInfoFragment.class).getView();

        assertEquals("Anna Berg", ((TextView) view.findViewById(R.id.user_info_name)).getText().toString());
        final ImageView avatar = (ImageView) view.findViewById(R.id.user_info_avatar);
        // The avatar loads asynchronously, so the test polls for a drawable rather than checking
        // at once.
        waitUntil("the avatar loads", () -> avatar.getDrawable() != null);
        waitUntil("the background config loads", () -> ConfigKeeper.getInstance(activity).getBackgroundImages().size() == 3);
        assertEquals(Uri.parse("file:///android_asset/background_1.png"), ConfigKeeper.getInstance(activity).getBackgroundImages().get(0));

        View icon = view.findViewById(R.id.create_poll_icon);
        float y = icon.getY();
        // After 500 ms of main-looper time the icon sits R.dimen.shift pixels off its start, and
        // 500 ms later it is back. For example, from y 100 with a 20 px shift it must read 120,
        // then 100. The 0.01 delta absorbs float rounding.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(y + activity.getResources().getDimensionPixelSize(R.dimen.shift), icon.getY(), 0.01);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(y, icon.getY(), 0.01);

        view.findViewById(R.id.change_to_page).performClick();
        waitUntil("the accounts arrive", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        // Cancelled, the picker stays closed when the page is shown again and fetches the accounts.
        Dialog picker = ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.dialog_accounts_cancel).performClick();
        // accounts is a private static field, hence setAccessible and get(null). The current
        // object is kept so that a refetch is seen by reference, even if the new accounts equal
        // the old ones.
        final Field accounts = UserInfoFragment.class.getDeclaredField("accounts");
        accounts.setAccessible(true);
        final Object fetched = accounts.get(null);
        TestSupport.send(Const.FRAGMENT_USER_INFO_INIT);
        waitUntil("the accounts are fetched again", () -> {
            try {
                return accounts.get(null) != fetched;
            } catch (IllegalAccessException e) {
                // The lambda cannot throw the checked IllegalAccessException, so it is rethrown as
                // an AssertionError.
                throw new AssertionError(e);
            }
        });
        assertFalse(picker.isShowing());
    }

    @Test
    public void choosingAPageStoresItAsActiveAndRedraws() throws Exception {
        MainActivity activity = signIn();
        View view = fragment(activity, UserInfoFragment.class).getView();

        view.findViewById(R.id.change_to_page).performClick();
        waitUntil("the account dialog shows", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.dialog_accounts_list_content);
        // Three rows: the signed-in user first, then two pages.
        assertEquals(3, list.getAdapter().getCount());
        AccountsResponse.Account user = (AccountsResponse.Account) list.getAdapter().getItem(0);
        assertEquals("Anna Berg", user.getName());
        assertTrue(user.isUser());
        assertEquals("Berg Bakery", ((AccountsResponse.Account) list.getAdapter().getItem(1)).getName());
        assertEquals("Berg Choir", ((AccountsResponse.Account) list.getAdapter().getItem(2)).getName());

        // Builds row 1's view from the adapter and clicks it directly, so the row view itself must
        // handle the click; a ListView item-click listener would not fire this way.
        list.getAdapter().getView(1, null, list).performClick();
        TestSupport.idle();

        SharedPreferences preferences = activity.getSharedPreferences(Const.PREFERENCES, Context.MODE_PRIVATE);
        // Choosing a page stores its id, name, token and a false isUser flag. The avatar URL uses
        // the Graph address, with the avatar size dimension as both width and height; for example,
        // a 96 px size gives width=96&height=96.
        assertEquals("2001", preferences.getString(Const.PR_ID, null));
        assertEquals("Berg Bakery", preferences.getString(Const.PR_NAME, null));
        assertEquals("bakery-page-token", preferences.getString(Const.PR_TOKEN, null));
        assertFalse(preferences.getBoolean(Const.PR_IS_USER, true));
        int size = activity.getResources().getDimensionPixelSize(R.dimen.list_item_account_avatar_size);
        assertEquals("http://localhost:8090/v2.8/2001/picture?width=" + size + "&height=" + size, preferences.getString(Const.PR_AVATAR, null));
        assertEquals("Berg Bakery", ((TextView) view.findViewById(R.id.user_info_name)).getText().toString());
        // The choice closes the dialog, yet its adapter still serves the switch back below.
        assertFalse(dialog.isShowing());

        // Back to the profile: the first entry is the user, with the default name.
        list.getAdapter().getView(0, null, list).performClick();
        TestSupport.idle();
        assertTrue(preferences.getBoolean(Const.PR_IS_USER, false));
        assertEquals("Anna Berg", ((TextView) view.findViewById(R.id.user_info_name)).getText().toString());
    }

    @Test
    public void aRejectedTokenLogsOutAndReturnsToLogin() throws Exception {
        final MainActivity activity = signIn();

        // A token the Graph server rejects is set after sign-in, so the request made by the next
        // init fails.
        AccessToken.setCurrentAccessToken(new AccessToken("revoked-token"));
        TestSupport.send(Const.FRAGMENT_USER_INFO_INIT);

        waitUntil("the login page shows", () -> pager(activity).getCurrentItem() == Const.FRAGMENT_LOGIN);
        assertNull(AccessToken.getCurrentAccessToken());
        // The stream setup, off the pager now, still hears a late poll's count.
        TestSupport.send(Const.TOTAL_VIEWS);
    }

    @Test
    public void createPollShowsTheInterstitialThenTheStreamSetup() throws Exception {
        MainActivity activity = signIn();

        fragment(activity, UserInfoFragment.class).getView().findViewById(R.id.create_poll).performClick();
        TestSupport.idle();

        assertEquals(Const.FRAGMENT_STREAM, pager(activity).getCurrentItem());
        assertEquals(Const.FRAGMENT_STREAM, MainActivity.state);
        View setup = fragment(activity, StreamFragment.class).getView();
        assertTrue(setup.findViewById(R.id.configure_screen_background_images_wrapper).isShown());
        assertEquals(3, ((ListView) setup.findViewById(R.id.configure_screen_background_images)).getAdapter().getCount());
    }

    @Test
    public void configRemovesTheCachedImagesThatItLists() throws Exception {
        File cache = new File(Environment.getExternalStorageDirectory(), "com.talvevel.live");
        cache.mkdirs();
        // Names each cache file as the MD5 string of an image URI plus .1; the test expects
        // ConfigKeeper to find the listed one under that name.
        final File listed = new File(cache, CryptoUtil.getMD5String("file:///android_asset/background_0.png") + ".1");
        File kept = new File(cache, CryptoUtil.getMD5String("file:///android_asset/background_1.png") + ".1");
        // Both files must exist first, or the existence checks below would pass without proving
        // anything.
        assertTrue(listed.createNewFile() && kept.createNewFile());

        ConfigKeeper.getInstance(TestSupport.launch()).initConfig();

        waitUntil("the listed image is removed", () -> !listed.exists());
        // The file for background_1.png must survive, so not every cached image is deleted.
        assertTrue(kept.exists());
    }
}
