/*
 * Static helpers shared by the Robolectric tests: startStandIns launches a Python Graph server and
 * nginx as child processes unless their ports already answer, resetApp clears static app state
 * between tests, and launch, signIn, idle, waitUntil and send drive MainActivity while pumping the
 * paused main looper. Tests call resetApp and addEncoder before signIn, which itself starts the
 * servers and launches the activity.
 */
package com.talvevel.live;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;

import com.facebook.login.LoginManager;
import com.talvevel.live.broadcast.BroadcastService;
import com.talvevel.live.common.ConfigKeeper;
import com.talvevel.live.common.Const;
import com.talvevel.live.ui.MainActivity;
import com.talvevel.live.ui.custom.ScreenDataKeeper;
import com.talvevel.live.ui.fragment.LoginFragment;
import com.talvevel.live.ui.fragment.StreamFragment;
import com.talvevel.live.ui.fragment.UserInfoFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.zip.Deflater;

/**
 * Starts the stand-ins of stubs/ where they are not running yet, and drives the app as its
 * host does: the main looper runs while a test waits.
 */
public final class TestSupport {

    /**
     * Fixed ports: the Graph server is given GRAPH_PORT and an RTMP base URL on RTMP_PORT.
     */
    public static final int GRAPH_PORT = 8090;
    public static final int RTMP_PORT = 1935;
    /**
     * Absolute so nginx's -p prefix and its working directory agree; tests read recordings beneath
     * it.
     */
    public static final File NGINX_PREFIX = new File("target/nginx").getAbsoluteFile();

    private TestSupport() {
    }

    /**
     * Synchronized so two callers in one JVM do not launch the same server twice.
     */
    public static synchronized void startStandIns() throws Exception {
        if (!listening(GRAPH_PORT)) {
            final Process graph = new ProcessBuilder("python3", "stubs/graph/graph_server.py", "--port", String.valueOf(GRAPH_PORT),
                    "--rtmp", "rtmp://localhost:" + RTMP_PORT + "/live").inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(graph::destroy));
        }
        if (!listening(RTMP_PORT)) {
            new File(NGINX_PREFIX, "recordings").mkdirs();
            final String[] nginx = {"nginx", "-p", NGINX_PREFIX + "/", "-c", new File("stubs/nginx/nginx.conf").getAbsolutePath()};
            // Waits at most 10 s for the launch command itself to return.
            new ProcessBuilder(nginx).directory(NGINX_PREFIX).inheritIO().start().waitFor(10, TimeUnit.SECONDS);
            // On JVM exit, nginx is asked to quit using the same prefix and config.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> stopNginx(nginx)));
        }
        // Polls both ports every 100 ms for up to 10 s; the assertion below fails the test if
        // either is still closed.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!(listening(GRAPH_PORT) && listening(RTMP_PORT)) && System.nanoTime() < deadline) {
            Thread.sleep(100);
        }
        assertTrue("the stand-ins did not start", listening(GRAPH_PORT) && listening(RTMP_PORT));
    }

    private static void stopNginx(String[] nginx) {
        try {
            String[] stop = java.util.Arrays.copyOf(nginx, nginx.length + 2);
            stop[nginx.length] = "-s";
            stop[nginx.length + 1] = "quit";
            new ProcessBuilder(stop).start().waitFor(5, TimeUnit.SECONDS);
        } catch (Exception ignored) {
        }
    }

    /**
     * Any connect failure, refused or otherwise, counts as not listening; a socket that connects
     * is closed at once.
     */
    private static boolean listening(int port) {
        try (Socket ignored = new Socket("localhost", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Clears what the app keeps in static fields, as a new process would have it.
     */
    public static void resetApp() throws Exception {
        // With the instance field null, the next getInstance makes a new manager, dropping
        // receivers an earlier test registered.
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        MainActivity.state = 0;
        MainActivity.skipAutoLogin.set(false);
        LoginManager.getInstance().logOut();
        BroadcastService.streamInProgress.set(false);
        BroadcastService.reactionsCount.clear();
        // Emptied, otherwise signIn's wait for three images could see an earlier test's list.
        ConfigKeeper.getInstance(RuntimeEnvironment.getApplication()).getBackgroundImages().clear();
        ScreenDataKeeper keeper = ScreenDataKeeper.getInstance();
        keeper.unregisterAll();
        keeper.getUserImages().clear();
        keeper.setTitle(null);
        keeper.onBackGroundImageSelected(null);
        keeper.setMainBitmap(null);
        keeper.resetResizeImage();
        // Private statics of the fragments are reached by reflection by field name; a renamed
        // field makes this throw NoSuchFieldException.
        setStatic(UserInfoFragment.class, "accounts", null);
        ((AtomicBoolean) getStatic(StreamFragment.class, "streamInProgress")).set(false);
        ((AtomicBoolean) getStatic(StreamFragment.class, "dontShowAgain")).set(false);
        setStatic(StreamFragment.class, "time", 0L);
        ((java.util.concurrent.atomic.AtomicLong) getStatic(StreamFragment.class, "lastWeakConnectionMessage")).set(0);
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static MainActivity launch() {
        // setup runs the activity through create, start, resume and visible; idle then runs what
        // those steps posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        // Returns the first fragment of the type in the manager; a pager page not yet created is
        // not found and the AssertionError below is thrown.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    public static ViewPager pager(FragmentActivity activity) {
        return (ViewPager) activity.findViewById(R.id.container);
    }

    /**
     * Starts the app and signs in with the setting's token, up to the user-info page.
     */
    public static MainActivity signIn() throws Exception {
        startStandIns();
        final MainActivity activity = launch();
        // Sign-in begins with a click on the login page's background image view.
        fragment(activity, LoginFragment.class).getView().findViewById(R.id.fragment_login_background_image).performClick();
        waitUntil("the user-info page shows", () -> pager(activity).getCurrentItem() == Const.FRAGMENT_USER_INFO);
        waitUntil("the background config loads", () -> ConfigKeeper.getInstance(activity).getBackgroundImages().size() == 3);
        return activity;
    }

    /**
     * The host's H.264 encoder: Robolectric's codec, made to give Annex B output, its picture
     * unit holding the whole frame, deflated.
     */
    public static void addEncoder() {
        // Input buffers are 4 << 20 = 4,194,304 bytes and output buffers 1024 bytes more.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(4 << 20, (4 << 20) + 1024, (in, out) -> {
            // Each output begins with the same fixed 22 bytes, followed by the deflated input
            // frame.
            out.put(new byte[]{0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1F, (byte) 0xE9, 0, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80, 0, 0, 0, 1, 0x65});
            byte[] frame = new byte[in.remaining()];
            in.get(frame);
            Deflater deflater = new Deflater(Deflater.BEST_SPEED);
            deflater.setInput(frame);
            deflater.finish();
            byte[] buffer = new byte[65536];
            // Deflates in chunks of up to 64 KiB until the whole frame is written; end then frees
            // the Deflater's native memory.
            while (!deflater.finished()) {
                out.put(buffer, 0, deflater.deflate(buffer));
            }
            deflater.end();
        }));
    }

    public static void idle() {
        // Runs the tasks already due on the paused main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, its clock keeping pace with real time, until the condition holds, for
     * at most 15 s.
     */
    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        while (System.nanoTime() < deadline) {
            // Each round moves the looper clock 20 ms and runs what came due, checks the
            // condition, then sleeps 20 ms of real time so background threads progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting until " + what);
    }

    public static void send(String action) {
        // LocalBroadcastManager delivers through the main looper, so idle makes the receivers run
        // before send returns.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent(action));
        idle();
    }

    /**
     * A POST to the Graph stand-in, as a viewer does.
     */
    public static void postToGraph(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + GRAPH_PORT + path).openConnection();
        connection.setRequestMethod("POST");
        // Any status other than 200 fails the test, with the path as message.
        assertTrue(path, connection.getResponseCode() == 200);
        connection.disconnect();
    }
}
