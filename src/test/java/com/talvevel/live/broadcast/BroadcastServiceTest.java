/*
 * Drives a signed-in MainActivity and its BroadcastService end to end against the local Graph
 * server and nginx: going live with a like counter on the screen, finishing, streaming for a page,
 * the weak-network dialog and reconnection. setUp resets static state, installs the encoder, signs
 * in and creates the service MainActivity asked for; the service's private fields and methods are
 * reached by reflection, and the main looper is pumped by hand.
 */
package com.talvevel.live.broadcast;

import static com.talvevel.live.TestSupport.fragment;
import static com.talvevel.live.TestSupport.pager;
import static com.talvevel.live.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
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
        // resetApp runs first so no static state from an earlier test leaks into this sign-in;
        // addEncoder must be in place before any stream starts.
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
        // Moves the looper clock forward and runs each task due in that span, without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private String graph(String path) throws Exception {
        // The token is appended with &, so path must already contain a query; the \A delimiter
        // makes the whole body one token.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + TestSupport.GRAPH_PORT + path + "&access_token=anna-token").openConnection();
        try (Scanner scanner = new Scanner(connection.getInputStream()).useDelimiter("\\A")) {
            return scanner.next();
        }
    }

    /** Lays out a screen with a like icon and goes live. */
    private void goLive() throws Exception {
        // A click on create_poll leads to the stream page, where next is pressed twice before the
        // reactions list is read.
        fragment(activity, UserInfoFragment.class).getView().findViewById(R.id.create_poll).performClick();
        advance(100);
        view = fragment(activity, StreamFragment.class).getView();
        view.findViewById(R.id.configure_screen_next).performClick();
        view.findViewById(R.id.configure_screen_next).performClick();
        advance(100);
        ListView reactions = (ListView) view.findViewById(R.id.configure_screen_reactions);
        // The second row's first child is taken as the like icon; its drawable and width must be
        // ready before it can be dragged.
        final ImageView like = (ImageView) ((android.view.ViewGroup) reactions.getChildAt(1)).getChildAt(0);
        waitUntil("the icon is listed", () -> like.getDrawable() != null && like.getWidth() > 0);
        like.performLongClick();
        // The drag is replayed by hand on the content view: start, a drop at (60, 60) with the
        // icon as local state, then end.
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            view.findViewById(R.id.configure_screen_content).dispatchDragEvent(
                    DragEventBuilder.newBuilder().setAction(action).setX(60).setY(60).setLocalState(like).build());
        }
        advance(100);
        // The last next click is followed by 1.5 s of looper time before the caller checks the
        // live screen.
        view.findViewById(R.id.configure_screen_next).performClick();
        advance(1500);
    }

    @Test
    public void goingLivePublishesTheScreenWithTheLiveCounts() throws Exception {
        goLive();
        // Right after going live, the delay message shows and the like counter starts at 0.
        assertTrue(view.findViewById(R.id.delay_message).isShown());
        TextView counter = (TextView) view.findViewWithTag(Const.REACTIONS_LIKE);
        assertTrue(counter.isShown());
        assertEquals("0", counter.getText().toString());

        final BroadcastService broadcastService = service.get();
        waitUntil("the live video is created", () -> BroadcastService.streamInProgress.get() && broadcastService.getStreamBitmap() != null);
        String videoId = (String) field(broadcastService, "streamId");
        assertTrue(graph("/v2.8/" + videoId + "?fields=live_views").contains("\"LIVE\""));
        final File recording = new File(TestSupport.NGINX_PREFIX, "recordings/" + videoId + ".flv");
        // Waits until the file passes 4096 bytes before reading its start.
        waitUntil("nginx records the stream", () -> recording.length() > 4096);
        byte[] flv = Files.readAllBytes(recording.toPath());
        // An FLV file opens with a 9-byte header and a 4-byte previous-tag size, so byte 13 is the
        // first tag's type, 9 for video.
        assertEquals("FLV", new String(flv, 0, 3, "US-ASCII"));
        // The first video tag is the AVC sequence header: key frame, AVC, packet type 0.
        assertEquals(9, flv[13]);
        // The tag header is 11 bytes, so the tag body starts at 13 + 11 = 24: 0x17 is
        // flvVideoTag's key-frame byte, and byte 25 is the packet type.
        assertEquals(0x17, flv[24]);
        assertEquals(0, flv[25]);

        Object sender = field(broadcastService, "imageFrameSender");
        byte[] frameBefore = (byte[]) field(sender, "frame");
        // One view and two LIKE reactions are posted as a viewer would.
        TestSupport.postToGraph("/viewers/" + videoId + "/views");
        TestSupport.postToGraph("/viewers/" + videoId + "/reactions?type=LIKE");
        TestSupport.postToGraph("/viewers/" + videoId + "/reactions?type=LIKE");
        // 3 s of looper time lets the scheduled polls run; waitUntil then pumps until their
        // answers show.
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

    @Test
    public void finishEndsTheLiveVideoAndResetsTheSetup() throws Exception {
        goLive();
        final BroadcastService broadcastService = service.get();
        waitUntil("the stream starts", () -> broadcastService.getStreamBitmap() != null);
        String videoId = (String) field(broadcastService, "streamId");
        advance(10_000);
        // The polls already under way answer before the finish.
        waitUntil("the polls answer", () -> BroadcastService.reactionsCount.containsKey(Const.REACTIONS_LIKE));
        // Half a second of real time and an idle deliver answers still arriving before the finish,
        // so none refills reactionsCount afterwards.
        Thread.sleep(500);
        TestSupport.idle();

        view.findViewById(R.id.configure_screen_finish_stream).performClick();
        TestSupport.idle();

        // Graph errors count as not yet; the wait ends when the video's status turns VOD.
        waitUntil("the live video ends", () -> {
            try {
                return graph("/v2.8/" + videoId + "?fields=live_views").contains("\"VOD\"");
            } catch (Exception e) {
                return false;
            }
        });
        assertFalse(BroadcastService.streamInProgress.get());
        assertTrue(BroadcastService.reactionsCount.isEmpty());
        // The service's publisher has stopped: its publishing flag is read through two reflective
        // steps.
        assertFalse((Boolean) field(field(broadcastService, "publisher"), "publishing"));
        // The app is back on the user-info page with the screen setup emptied: no registered
        // images, blank title, background choices visible, like counter hidden.
        assertEquals(Const.FRAGMENT_USER_INFO, pager(activity).getCurrentItem());
        assertTrue(ScreenDataKeeper.getInstance().getRegisteredImages().isEmpty());
        assertEquals("", ((TextView) view.findViewById(R.id.configure_screen_title)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.configure_screen_background_images_wrapper).getVisibility());
        assertEquals(View.INVISIBLE, view.findViewWithTag(Const.REACTIONS_LIKE).getVisibility());
    }

    @Test
    public void aPageStreamUsesThePageTokenAndAFailureShowsAToast() throws Exception {
        SharedPreferences preferences = activity.getSharedPreferences(Const.PREFERENCES, Context.MODE_PRIVATE);
        // commit writes synchronously, so the service reads this page id and token when the
        // broadcast below arrives.
        preferences.edit().putBoolean(Const.PR_IS_USER, false).putString(Const.PR_ID, "2001").putString(Const.PR_TOKEN, "choir-page-token").commit();

        // The Graph server refuses this first page token: the connect-error toast shows and no
        // stream is in progress.
        TestSupport.send(Const.START_BROADCAST);
        waitUntil("the failure toast", () -> activity.getString(R.string.stream_connect_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(BroadcastService.streamInProgress.get());

        preferences.edit().putString(Const.PR_TOKEN, "bakery-page-token").commit();
        TestSupport.send(Const.START_BROADCAST);
        final BroadcastService broadcastService = service.get();
        waitUntil("the page's live video", () -> {
            try {
                return field(broadcastService, "streamId") != null;
            } catch (Exception e) {
                return false;
            }
        });
        assertTrue(graph("/v2.8/" + field(broadcastService, "streamId") + "?fields=live_views").contains("\"LIVE\""));
    }

    @Test
    public void aWeakNetworkShowsAtMostOneDialogAMinute() throws Exception {
        fragment(activity, UserInfoFragment.class).getView().findViewById(R.id.create_poll).performClick();
        TestSupport.idle();

        // The event is delivered by calling the listener method on the service directly.
        service.get().onNetworkWeak();
        TestSupport.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_weak_network), shadowOf(dialog).getMessage().toString());
        dialog.dismiss();

        // A second event with no looper time passed shows no new dialog: the latest is still the
        // first.
        service.get().onNetworkWeak();
        TestSupport.idle();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aBrokenConnectionIsRetried() throws Exception {
        final BroadcastService broadcastService = service.get();
        int port;
        // Binding port 0 picks a free port; closing it leaves nothing listening, so the first
        // connect is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Field streamUrl = BroadcastService.class.getDeclaredField("streamUrl");
        streamUrl.setAccessible(true);
        // streamUrl is pointed at that port by reflection, and a main bitmap is supplied before
        // the private startStream is invoked.
        streamUrl.set(broadcastService, "rtmp://localhost:" + port + "/live/retry");
        ScreenDataKeeper.getInstance().setMainBitmap(Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888));
        Method startStream = BroadcastService.class.getDeclaredMethod("startStream");
        startStream.setAccessible(true);

        startStream.invoke(broadcastService);
        // A non-null reconnectFuture shows a retry was scheduled after the refusal.
        waitUntil("the refused connection is reported", () -> {
            try {
                return field(broadcastService, "reconnectFuture") != null;
            } catch (Exception e) {
                return false;
            }
        });

        // Only now is the port opened; accept blocks this thread for up to 8 s, and a
        // SocketTimeoutException fails the test if no retry connects.
        try (ServerSocket ingest = new ServerSocket(port)) {
            ingest.setSoTimeout(8000);
            ingest.accept().close();
        }
    }
}
