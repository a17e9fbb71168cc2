/*
 * Once started, a non-daemon Timer hands the current frame array to the preview callback every 24
 * ms, after a 1 s delay. setFrame swaps the array that later ticks send. The callback must be set
 * before start(). If the callback throws a RuntimeException, including a NullPointerException from
 * an unset callback, the timer is cancelled.
 */
package net.midezo.yasea;

import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Sends the same frame to the preview callback repeatedly at a fixed rate.
 */
public class ImageFrameSender {
    /**
     * Volatile so the timer thread sees arrays swapped in by setFrame.
     */
    private volatile byte[] frame;
    private PreviewCallback previewCallback;
    private Timer timer;
    private Context context;

    public ImageFrameSender(Context context, byte[] frame) {
        this.frame = frame;
        this.context = context;
    }

    public ImageFrameSender setFrame(byte[] frame) {
        this.frame = frame;
        return this;
    }

    public ImageFrameSender setPreviewCallback(PreviewCallback previewCallback) {
        this.previewCallback = previewCallback;
        return this;
    }

    public void start() {
        timer = new Timer(false);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    previewCallback.onGetYuvFrame(frame);
                } catch (RuntimeException e) {
                    stop();
                }
            }
        }, 1000, 24);
    }

    public void stop() {
        if (timer != null)
            timer.cancel();

        // Clearing the reference lets a later start() create a fresh Timer, since a cancelled one
        // cannot be rescheduled.
        timer = null;
    }

    public interface PreviewCallback {
        void onGetYuvFrame(byte[] data);
    }
}
