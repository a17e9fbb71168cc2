package net.midezo.yasea;

/**
 * Listener for connection success, failure with a reason, disconnect, authentication outcome and
 * new bitrate values.
 */
public interface ConnectCheckerRtmp {

    void onConnectionSuccessRtmp();
    void onConnectionFailedRtmp(String reason);
    void onDisconnectRtmp();
    void onAuthErrorRtmp();
    void onAuthSuccessRtmp();
    void onNewBitrateRtmp(long bitrate);
}
