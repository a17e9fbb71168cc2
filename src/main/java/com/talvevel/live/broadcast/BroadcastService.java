/*
 * Runs a background service that, on local START and STOP broadcasts, creates a live stream
 * through the server, publishes a still image over RTMP and keeps that image updated with reaction
 * counts. A START sends a user or page stream request, chosen by a stored preference, to get a
 * stream URL and id. The response starts a polling loop on the main-thread handler and builds the
 * publisher from the current bitmap. Each poll fetches the view total and each selected reaction's
 * count, redraws the counts onto a copy of the shared main bitmap and swaps the encoded frame into
 * the running sender. STOP or onDestroy finishes the video on the server and stops publishing and
 * polling.
 */
package com.talvevel.live.broadcast;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.github.faucamp.simplertmp.RtmpHandler;
import com.talvevel.live.R;
import com.talvevel.live.common.Const;
import com.talvevel.live.http.json.CreateStreamResponse;
import com.talvevel.live.http.json.LiveViewsResponse;
import com.talvevel.live.http.json.ReactionsResponse;
import com.talvevel.live.http.task.CreatePageStreamTask;
import com.talvevel.live.http.task.CreateUserStreamTask;
import com.talvevel.live.http.task.FinishLiveVideoTask;
import com.talvevel.live.http.task.GetLiveViewsTask;
import com.talvevel.live.http.task.GetReactionsTask;
import com.talvevel.live.ui.custom.ScreenDataKeeper;

import java.io.IOException;
import java.net.SocketException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.midezo.yasea.Frame;
import net.midezo.yasea.ImageFrameSender;
import net.midezo.yasea.SrsEncodeHandler;
import net.midezo.yasea.SrsPublisher;
import net.midezo.yasea.SrsRecordHandler;

public class BroadcastService extends Service implements SrsEncodeHandler.SrsEncodeListener, RtmpHandler.RtmpListener,
        SrsRecordHandler.SrsRecordListener {


    /**
     * Set before the create request starts and cleared on failure or stop, so a START that arrives
     * while a stream is being created or is running is ignored.
     */
    public static AtomicBoolean streamInProgress = new AtomicBoolean(false);
    /**
     * Latest total per reaction, keyed by the type string returned by the reactions request and
     * read when counts are drawn. It is cleared on STOP so the next stream starts with every count
     * drawn as 0.
     */
    public static Map<String, Long> reactionsCount = new ConcurrentHashMap<>();

    private Handler handler;
    /**
     * Milliseconds between polling rounds, so 3000 gives one round of view and reaction requests
     * every 3 seconds.
     */
    private long delay = 3000;
    private String streamUrl;
    private String streamId;
    /**
     * Last composed frame image, accessed only through the synchronized getter and setter.
     */
    private Bitmap streamBitmap;

    /**
     * Single thread that runs reconnectRunnable after socket errors.
     */
    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    private SrsPublisher publisher;
    /**
     * Pending reconnect schedule. It is null until the first socket exception, and until then the
     * cancel calls throw and are caught.
     */
    private ScheduledFuture<?> reconnectFuture;
    private ImageFrameSender imageFrameSender;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and is driven only through local
        // broadcasts.
        return null;
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case Const.START_BROADCAST:
                    if (!streamInProgress.get()) {
                        createFacebookStream();
                    }
                    break;
                case Const.STOP_BROADCAST:
                    stopStream();
                    // Clearing the bitmap makes the next startStream redraw it from the main
                    // bitmap instead of reusing a frame with old counts.
                    setStreamBitmap(null);
                    reactionsCount.clear();
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter intentFilter = new IntentFilter(Const.START_BROADCAST);
        intentFilter.addAction(Const.STOP_BROADCAST);
        // Registered once per service instance and unregistered in onDestroy, so only local
        // broadcasts inside the app reach the receiver.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, intentFilter);
        // Created in onCreate on the main thread, so the polling runnables run on the main looper.
        handler = new Handler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any running stream before the executor shuts down and the receiver is removed.
        stopStream();
        executor.shutdown();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
    }

    @Override
    public void onNetworkWeak() {
        // Forwarded as a local broadcast so UI components can react to the weak connection.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(Const.WEAK_NETWORK));
    }

    @Override
    public void onNetworkResume() {
        Log.i("BroadcastService", "onNetworkResume");
    }

    @Override
    public void onEncodeIllegalArgumentException(IllegalArgumentException e) {
        Log.i("BroadcastService", "onEncodeIllegalArgumentException: " + e.toString());
    }

    @Override
    public void onRtmpConnecting(String s) {
        Log.i("BroadcastService", "onRtmpConnecting: " + s);
    }

    @Override
    public void onRtmpConnected(String s) {
        try {
            // A successful connection ends any reconnect schedule. Before the first socket error
            // reconnectFuture is null, and the exception is swallowed.
            reconnectFuture.cancel(false);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onRtmpAudioStreaming() {

    }

    @Override
    public void onRtmpVideoStreaming() {

    }

    @Override
    public void onRtmpAudioBitrateChanged(double v) {

    }

    @Override
    public void onRtmpVideoBitrateChanged(double v) {

    }

    @Override
    public void onRtmpDisconnected() {

    }

    @Override
    public void onRtmpVideoFpsChanged(double v) {

    }

    @Override
    public void onRtmpStopped() {
        Log.i("BroadcastService", "onRtmpStopped");
    }

    @Override
    public void onRtmpSocketException(SocketException e) {
        Log.i("BroadcastService", "onRtmpSocketException: " + e.toString());
        try {
            reconnectFuture.cancel(false);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // Any earlier schedule is cancelled first so only one retry loop runs. The first retry
        // comes after 5 seconds and then 10 seconds after each attempt ends, until onRtmpConnected
        // or stopStream cancels it.
        reconnectFuture = executor.scheduleWithFixedDelay(reconnectRunnable, 5, 10, TimeUnit.SECONDS);
    }

    @Override
    public void onRtmpIOException(IOException e) {
        Log.i("BroadcastService", "onRtmpIOException: " + e.toString());
    }

    @Override
    public void onRtmpIllegalArgumentException(IllegalArgumentException e) {
        Log.i("BroadcastService", "onRtmpIllegalArgumentException: " + e.toString());
    }

    @Override
    public void onRtmpIllegalStateException(IllegalStateException e) {
        Log.i("BroadcastService", "onRtmpIllegalStateException: " + e.toString());
    }

    @Override
    public void onRecordPause() {
        Log.i("BroadcastService", "onRecordPause");
    }

    @Override
    public void onRecordResume() {
        Log.i("BroadcastService", "onRecordResume");
    }

    @Override
    public void onRecordStarted(String s) {
        Log.i("BroadcastService", "onRecordStarted");
    }

    @Override
    public void onRecordFinished(String s) {
        Log.i("BroadcastService", "onRecordFinished");
    }

    @Override
    public void onRecordIllegalArgumentException(IllegalArgumentException e) {
        Log.i("BroadcastService", "onRecordIllegalArgumentException: " + e.toString());
    }

    @Override
    public void onRecordIOException(IOException e) {
        Log.i("BroadcastService", "onRecordIOException: " + e.toString());
    }

    private void stopStream() {
        try {
            // The flag is cleared first, so a later START can still begin a new stream even if a
            // following step in this try block throws.
            streamInProgress.set(false);
            new FinishLiveVideoTask().execute(streamId);
            // Removing every handler callback ends the polling loop started by
            // startUpdateStreamInfo.
            handler.removeCallbacksAndMessages(null);
            publisher.stopPublish();
            reconnectFuture.cancel(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void createFacebookStream() {
        streamInProgress.set(true);
        final SharedPreferences sp = getApplicationContext().getSharedPreferences(Const.PREFERENCES, MODE_PRIVATE);

        // A user stream request takes no arguments. A page stream request gets the stored id and
        // token, with empty strings when they are absent.
        final boolean isPersonProfile = sp.getBoolean(Const.PR_IS_USER, false);
        if (isPersonProfile) {
            new CreateUserStreamTask(getApplicationContext()) {
                @Override
                protected void onPostExecute(CreateStreamResponse result) {
                    super.onPostExecute(result);
                    handleStreamResponse(result);
                }
            }.execute();
            // Returning here keeps the page request from also being sent.
            return;
        }
        new CreatePageStreamTask(getApplicationContext()) {
            @Override
            protected void onPostExecute(CreateStreamResponse result) {
                super.onPostExecute(result);
                handleStreamResponse(result);
            }
        }.execute(sp.getString(Const.PR_ID, ""), sp.getString(Const.PR_TOKEN, ""));

    }

    private void handleStreamResponse(CreateStreamResponse result) {
        // A null result means the stream could not be created: the flag is cleared so a later START
        // can try again. This callback runs on the main thread, so showing a Toast is allowed here.
        if (result != null) {
            streamUrl = result.getStream_url();
            streamId = result.getId();
            // Polling is scheduled before publishing starts, and its first round runs after one
            // delay.
            startUpdateStreamInfo();
            startStream();
        } else {
            streamInProgress.set(false);
            Toast.makeText(getApplicationContext(), getString(R.string.stream_connect_error), Toast.LENGTH_LONG).show();
        }
    }

    private void startStream() {
        try {

            // A frame already composed by polling or by a previous stream is reused. Otherwise one
            // is drawn from the main bitmap with the current counts.
            if (getStreamBitmap() == null) {
                updateStreamBitmap();
            }
            // A new publisher is built for each stream, with this service as its encode, RTMP and
            // record listener.
            initRecorder();
            publisher.startPublish(streamUrl);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void initRecorder() {
        // The bitmap is wrapped in a Frame whose bytes feed the sender and whose sizes set the
        // preview and output resolutions.
        Frame frame = new Frame(this, getStreamBitmap());
        imageFrameSender = new ImageFrameSender(this, frame.getBytes());
        publisher = new SrsPublisher(imageFrameSender);
        publisher.setEncodeHandler(new SrsEncodeHandler(this));
        publisher.setRtmpHandler(new RtmpHandler(this));
        publisher.setRecordHandler(new SrsRecordHandler(this));
        publisher.setPreviewResolution(frame.getWidth(), frame.getHeight());
        publisher.setOutputResolution(frame.getOutputWidth(), frame.getOutputHeight());
        publisher.setVideoHDMode();
    }

    // Polls views and reactions periodically until the handler's callbacks are removed.
    private void startUpdateStreamInfo() {
        // Each run sends one round of requests and then schedules the next, so rounds follow every
        // delay ms without waiting for earlier responses.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startUpdateTasks();
                startUpdateStreamInfo();
            }
        }, delay);
    }

    private void startUpdateTasks() {
        new GetLiveViewsTask() {
            @Override
            protected void onPostExecute(LiveViewsResponse result) {
                super.onPostExecute(result);
                if (result != null) {
                    Intent intent = new Intent(Const.TOTAL_VIEWS);
                    intent.putExtra(Const.TOTAL_VIEWS, result.getLive_views());
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, streamId);

        // One reactions request is sent per selected reaction, with the stream id, the text after
        // the last dot of the reaction name and the full name; for example, "x.y.z" sends "z".
        for (String reaction : ScreenDataKeeper.getInstance().getUserReactions()) {
            new GetReactionsTask() {
                @Override
                protected void onPostExecute(ReactionsResponse result) {
                    super.onPostExecute(result);
                    if (result != null) {
                        // Each response stores its count, redraws the whole image and replaces the
                        // frame the running sender streams. It then notifies the UI with the type
                        // and total.
                        reactionsCount.put(result.getType(), result.getSummary().getTotal_count());
                        updateStreamBitmap();
                        Frame frame = new Frame(BroadcastService.this, getStreamBitmap());
                        imageFrameSender.setFrame(frame.getBytes());
                        Intent intent = new Intent(Const.REACTIONS);
                        intent.putExtra(Const.REACTIONS, result.getType());
                        intent.putExtra(Const.REACTIONS_VALUE, result.getSummary().getTotal_count());
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, streamId, reaction.split("\\.")[reaction.split("\\.").length - 1], reaction);
        }
    }

    private void updateStreamBitmap() {
        Bitmap bitmap = ScreenDataKeeper.getInstance().getMainBitmap();
        // Without a main bitmap the stream bitmap is left unchanged.
        if (bitmap != null) {
            drawTotalCountIntoBitmap(bitmap);
        }
    }

    private void drawTotalCountIntoBitmap(Bitmap oldBitmap) {
        // Drawing on a mutable copy keeps the shared main bitmap free of counts, so each redraw
        // starts from a clean image.
        Bitmap bitmap = oldBitmap.copy(oldBitmap.getConfig(), true);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);

        for (String reaction : ScreenDataKeeper.getInstance().getUserReactions()) {
            String key = ScreenDataKeeper.getInstance().getKeyByReaction(reaction);
            ScreenDataKeeper.ImageInfo info = ScreenDataKeeper.getInstance().getImageInfoByKey(key);
            if (info != null) {
                // A reaction with no response yet is drawn as 0.
                Long count = reactionsCount.get(reaction);
                if (count == null) {
                    count = 0L;
                }

                Rect bounds = new Rect();
                // Text size, count area and bottom indent all scale with the image height; for a
                // height of 200 the text size is 30, the area 60 and the indent 36.
                paint.setTextSize(info.getHeight() * 0.15f);
                paint.getTextBounds(String.valueOf(count), 0, String.valueOf(count).length(), bounds);

                int countHeight = (int) (info.getHeight() * 0.3f);

                double indent = info.getHeight() * 0.18;

                // Centers the text horizontally: for x 100, width 200 and text 40 wide, textX is
                // 100 + 80 = 180.
                int textX = (int) info.getX() + (info.getWidth() - bounds.width()) / 2;
                // The baseline sits above the image bottom by the indent plus half the spare
                // height of the count area. For y 50, height 200 and text 20 tall this gives 50 +
                // 200 - 36 - (60 - 20) / 2 = 194.
                int textY = (int) info.getY()
                        + info.getHeight()
                        - (int) indent
                        - (countHeight - bounds.height()) / 2;

                canvas.drawText(String.valueOf(count), textX, textY, paint);
            }
        }
        // The new bitmap is only set after all counts are drawn, so readers get the old image or
        // the finished new one.
        setStreamBitmap(bitmap);
    }


    /**
     * Synchronized together with the setter, so a write on one thread is seen by reads on another.
     */
    public synchronized Bitmap getStreamBitmap() {
        return streamBitmap;
    }

    public synchronized void setStreamBitmap(Bitmap streamBitmap) {
        this.streamBitmap = streamBitmap;
    }


    private Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the executor thread and restarts publishing to the same stream URL with the
            // existing publisher.
            publisher.stopPublish();
            publisher.startPublish(streamUrl);
        }
    };

}
