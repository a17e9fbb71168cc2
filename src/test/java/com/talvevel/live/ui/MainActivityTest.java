package com.talvevel.live.ui;

import static com.talvevel.live.TestSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.talvevel.live.R;
import com.talvevel.live.TestSupport;
import com.talvevel.live.broadcast.BroadcastService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
    }

    @Test
    public void startShowsLoginPageInThreePagePagerAndStartsBroadcastService() {
        MainActivity activity = launch();

        ViewPager pager = (ViewPager) activity.findViewById(R.id.container);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertTrue(activity.findViewById(R.id.fragment_login_background_image).isShown());
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(BroadcastService.class.getName(), service.getComponent().getClassName());

        activity.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(!activity.isFinishing());
    }
}
