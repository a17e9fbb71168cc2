package com.talvevel.live;

import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.talvevel.live.broadcast.BroadcastService;
import com.talvevel.live.ui.MainActivity;
import com.talvevel.live.ui.fragment.LoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start here: MainActivity launched under Robolectric, its host, with the stand-ins of
 * stubs/ running and the host's encoder and service in place. Run: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        TestSupport.startStandIns();
        TestSupport.addEncoder();
        MainActivity activity = TestSupport.launch();
        Robolectric.buildService(BroadcastService.class, shadowOf(activity).getNextStartedService()).create();

        ViewPager pager = TestSupport.pager(activity);
        TextView login = (TextView) TestSupport.fragment(activity, LoginFragment.class).getView().findViewById(R.id.fragment_login_background_image);
        System.out.println("MainActivity started: page " + pager.getCurrentItem() + " of " + pager.getAdapter().getCount()
                + " shows, with \"" + login.getText() + "\"; BroadcastService running.");
    }
}
