package com.talvevel.live.broadcast;

import static com.talvevel.live.TestSupport.fragment;
import static com.talvevel.live.TestSupport.pager;
import static com.talvevel.live.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.DragEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvevel.live.R;
import com.talvevel.live.TestSupport;
import com.talvevel.live.common.Const;
import com.talvevel.live.ui.MainActivity;
import com.talvevel.live.ui.custom.ScreenDataKeeper;
import com.talvevel.live.ui.fragment.StreamFragment;
import com.talvevel.live.ui.fragment.UserInfoFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BroadcastServiceTest {

    private MainActivity activity;
    private ServiceController<BroadcastService> service;
    private View view;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        TestSupport.addEncoder();
        activity = TestSupport.signIn();
        // The host starts the service that MainActivity asked for.
        service = Robolectric.buildService(BroadcastService.class, shadowOf(activity).getNextStartedService()).create();
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private String graph(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + TestSupport.GRAPH_PORT + path + "&access_token=anna-token").openConnection();
        try (Scanner scanner = new Scanner(connection.getInputStream()).useDelimiter("\\A")) {
            return scanner.next();
        }
    }

    /** Lays out a screen with a like icon and goes live. */
    private void goLive() throws Exception {
        fragment(activity, UserInfoFragment.class).getView().findViewById(R.id.create_poll).performClick();
        advance(100);
        view = fragment(activity, StreamFragment.class).getView();
        view.findViewById(R.id.configure_screen_next).performClick();
        view.findViewById(R.id.configure_screen_next).performClick();
        advance(100);
        ListView reactions = (ListView) view.findViewById(R.id.configure_screen_reactions);
        final ImageView like = (ImageView) ((android.view.ViewGroup) reactions.getChildAt(1)).getChildAt(0);
        waitUntil("the icon is listed", () -> like.getDrawable() != null && like.getWidth() > 0);
        like.performLongClick();
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            view.findViewById(R.id.configure_screen_content).dispatchDragEvent(
                    DragEventBuilder.newBuilder().setAction(action).setX(60).setY(60).setLocalState(like).build());
        }
        advance(100);
        view.findViewById(R.id.configure_screen_next).performClick();
        advance(1500);
    }

    @Test
    public void goingLivePublishesTheScreenWithTheLiveCounts() throws Exception {
        goLive();
        assertTrue(view.findViewById(R.id.delay_message).isShown());
        TextView counter = (TextView) view.findViewWithTag(Const.REACTIONS_LIKE);
        assertTrue(counter.isShown());
        assertEquals("0", counter.getText().toString());

        final BroadcastService broadcastService = service.get();
        waitUntil("the live video is created", () -> BroadcastService.streamInProgress.get() && broadcastService.getStreamBitmap() != null);
        String videoId = (String) field(broadcastService, "streamId");
        assertTrue(graph("/v2.8/" + videoId + "?fields=live_views").contains("\"LIVE\""));
        final File recording = new File(TestSupport.NGINX_PREFIX, "recordings/" + videoId + ".flv");
        waitUntil("nginx records the stream", () -> recording.length() > 4096);
        byte[] flv = Files.readAllBytes(recording.toPath());
        assertEquals("FLV", new String(flv, 0, 3, "US-ASCII"));
        // The first video tag is the AVC sequence header: key frame, AVC, packet type 0.
        assertEquals(9, flv[13]);
        assertEquals(0x17, flv[24]);
        assertEquals(0, flv[25]);

        Object sender = field(broadcastService, "imageFrameSender");
        byte[] frameBefore = (byte[]) field(sender, "frame");
        TestSupport.postToGraph("/viewers/" + videoId + "/views");
        TestSupport.postToGraph("/viewers/" + videoId + "/reactions?type=LIKE");
        TestSupport.postToGraph("/viewers/" + videoId + "/reactions?type=LIKE");
        advance(3000);
        waitUntil("the counts update", () -> "2".equals(counter.getText().toString()));
        assertEquals("1", ((TextView) view.findViewById(R.id.configure_screen_live_viewers_count)).getText().toString());
        assertEquals(Long.valueOf(2), BroadcastService.reactionsCount.get(Const.REACTIONS_LIKE));
        byte[] frameAfter = (byte[]) field(sender, "frame");
        assertFalse("the published frame is redrawn with the count", java.util.Arrays.equals(frameBefore, frameAfter));

        advance(10_000);
        assertFalse(view.findViewById(R.id.delay_message).isShown());
        assertTrue(view.findViewById(R.id.configure_screen_finish_stream).isShown());
        assertTrue(view.findViewById(R.id.current_time).isShown());
    }
}
