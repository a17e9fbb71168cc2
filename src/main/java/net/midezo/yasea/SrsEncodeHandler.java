/*
 * Relays three events from worker threads to an SrsEncodeListener: each notify method posts a
 * message, and the main looper later calls the matching listener method, so listener code runs on
 * the UI thread in posting order.
 */
package net.midezo.yasea;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Hands the encoder's and the send queue's events to the listener on the main thread.
 */
public class SrsEncodeHandler extends Handler {

    private static final int MSG_NETWORK_WEAK = 0;
    private static final int MSG_NETWORK_RESUME = 1;
    private static final int MSG_ENCODE_ILLEGAL_ARGUMENT_EXCEPTION = 2;

    /**
     * Must be non-null, since handleMessage calls it without a check.
     */
    private final SrsEncodeListener listener;

    public SrsEncodeHandler(SrsEncodeListener listener) {
        // Bound to the main looper whatever thread constructs it.
        super(Looper.getMainLooper());
        this.listener = listener;
    }

    public void notifyNetworkWeak() {
        sendEmptyMessage(MSG_NETWORK_WEAK);
    }

    public void notifyNetworkResume() {
        sendEmptyMessage(MSG_NETWORK_RESUME);
    }

    public void notifyEncodeIllegalArgumentException(IllegalArgumentException e) {
        // The exception travels in msg.obj and is cast back in handleMessage.
        obtainMessage(MSG_ENCODE_ILLEGAL_ARGUMENT_EXCEPTION, e).sendToTarget();
    }

    @Override
    public void handleMessage(Message msg) {
        // Any other what value is ignored.
        switch (msg.what) {
            case MSG_NETWORK_WEAK:
                listener.onNetworkWeak();
                break;
            case MSG_NETWORK_RESUME:
                listener.onNetworkResume();
                break;
            case MSG_ENCODE_ILLEGAL_ARGUMENT_EXCEPTION:
                listener.onEncodeIllegalArgumentException((IllegalArgumentException) msg.obj);
                break;
        }
    }

    public interface SrsEncodeListener {

        void onNetworkWeak();

        void onNetworkResume();

        void onEncodeIllegalArgumentException(IllegalArgumentException e);
    }
}
