/*
 * Runs a publish session across three threads: a worker connects, starts the encoder and the frame
 * sender, then drains sendQueue into the RTMP connection; the sender's callback converts and
 * encodes each frame under this object's lock and muxes the output into tags on that queue;
 * stopPublish tears it all down from the caller's thread. Queue length drives the weak and resume
 * events sent through the SrsEncodeHandler, while the RtmpHandler hears the connection's progress.
 */
package net.midezo.yasea;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.github.faucamp.simplertmp.RtmpHandler;
import com.github.faucamp.simplertmp.RtmpPublisher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Publishes the frames of an ImageFrameSender over RTMP: each NV21 frame is brought to the output
 * resolution, encoded as H.264 and sent as an FLV video message, the AVC sequence header first.
 */
public class SrsPublisher implements ImageFrameSender.PreviewCallback {

    private static final String VIDEO_MIME = "video/avc";
    private static final int FPS = 24;
    private static final int GOP_SECONDS = 2;
    /**
     * 496 × 1024 = 507,904 bit/s by default; setVideoHDMode raises it to 1200 × 1024 = 1,228,800.
     */
    private static final int VIDEO_BITRATE_LD = 496 * 1024;
    private static final int VIDEO_BITRATE_HD = 1200 * 1024;
    /**
     * About half a second of frames waiting to be sent counts as a weak network.
     */
    private static final int WEAK_QUEUE_SIZE = 12;

    private final ImageFrameSender imageFrameSender;
    private SrsEncodeHandler encodeHandler;
    private RtmpHandler rtmpHandler;
    private SrsRecordHandler recordHandler;
    private int previewWidth;
    private int previewHeight;
    private int outputWidth;
    private int outputHeight;
    /**
     * Read only when the encoder starts, so a change afterwards does not affect a running encoder.
     */
    private int videoBitrate = VIDEO_BITRATE_LD;

    /**
     * Filled by the frame callback and drained by the worker thread; the blocking queue carries
     * tags between them.
     */
    private final BlockingQueue<VideoTag> sendQueue = new LinkedBlockingQueue<>();
    /**
     * Volatile because stopPublish clears it on the caller's thread while the worker reads it in
     * sendFrames.
     */
    private volatile boolean publishing;
    private volatile boolean networkWeak;
    private MediaCodec encoder;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private RtmpPublisher rtmpPublisher;
    private Thread worker;
    /**
     * The last SPS and PPS seen, compared with each new pair to decide whether a new sequence
     * header is due.
     */
    private byte[] sps;
    private byte[] pps;
    private boolean sequenceHeaderSent;
    private long startNanos;

    public SrsPublisher(ImageFrameSender imageFrameSender) {
        this.imageFrameSender = imageFrameSender;
    }

    public void setEncodeHandler(SrsEncodeHandler encodeHandler) {
        this.encodeHandler = encodeHandler;
    }

    public void setRtmpHandler(RtmpHandler rtmpHandler) {
        this.rtmpHandler = rtmpHandler;
    }

    public void setRecordHandler(SrsRecordHandler recordHandler) {
        this.recordHandler = recordHandler;
    }

    public void setPreviewResolution(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    public void setOutputResolution(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    public void setVideoHDMode() {
        videoBitrate = VIDEO_BITRATE_HD;
    }

    /**
     * Connects and publishes on a worker thread; the connection's events reach the RtmpHandler.
     */
    public void startPublish(final String url) {
        // Set before the thread starts so sendFrames loops and the catch blocks report errors.
        publishing = true;
        final RtmpPublisher publisher = new RtmpPublisher();
        rtmpPublisher = publisher;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                rtmpHandler.notifyRtmpConnecting("Connecting to " + url);
                try {
                    publisher.connect(url);
                    publisher.publish("live");
                    rtmpHandler.notifyRtmpConnected("Connected to " + url);
                    // The encoder is started before the sender gets this callback and starts, so
                    // frames have somewhere to go; onGetYuvFrame also skips frames while encoder
                    // is null.
                    startEncoder();
                    imageFrameSender.setPreviewCallback(SrsPublisher.this).start();
                    // Returns only when publishing turns false or an exception ends the loop.
                    sendFrames(publisher);
                } catch (SocketException e) {
                    // After stopPublish has closed the connection, the resulting socket error is
                    // expected and not reported.
                    if (publishing) {
                        rtmpHandler.notifyRtmpSocketException(e);
                    }
                } catch (IOException e) {
                    if (publishing) {
                        rtmpHandler.notifyRtmpIOException(e);
                    }
                } catch (IllegalArgumentException e) {
                    encodeHandler.notifyEncodeIllegalArgumentException(e);
                } catch (InterruptedException ignored) {
                } finally {
                    publisher.close();
                }
            }
        });
        worker.start();
    }

    /**
     * Stops the frame sender, the encoder and the connection.
     */
    public void stopPublish() {
        // Cleared first so errors caused by the following close go unreported and sendFrames ends.
        publishing = false;
        imageFrameSender.stop();
        if (worker != null) {
            // Wakes the worker from its 100 ms poll; the InterruptedException ends the thread.
            worker.interrupt();
        }
        if (rtmpPublisher != null) {
            rtmpPublisher.close();
        }
        // Takes the same lock as onGetYuvFrame, so the encoder is never released while a frame is
        // being encoded; once it is null, later frames return at once.
        synchronized (this) {
            if (encoder != null) {
                encoder.stop();
                encoder.release();
                encoder = null;
            }
            sendQueue.clear();
        }
        rtmpHandler.notifyRtmpStopped();
    }

    private synchronized void startEncoder() throws IOException {
        // Configured for semi-planar input at the output resolution, which toOutputFrame produces.
        encoder = MediaCodec.createEncoderByType(VIDEO_MIME);
        MediaFormat format = MediaFormat.createVideoFormat(VIDEO_MIME, outputWidth, outputHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, videoBitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FPS);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, GOP_SECONDS);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
        // Cleared so a new session sends a fresh sequence header before any frame.
        sps = null;
        pps = null;
        sequenceHeaderSent = false;
        startNanos = System.nanoTime();
    }

    private void sendFrames(RtmpPublisher publisher) throws IOException, InterruptedException {
        while (publishing) {
            VideoTag tag = sendQueue.poll(100, TimeUnit.MILLISECONDS);
            if (tag != null) {
                publisher.publishVideoData(tag.data, tag.timestamp);
            } else if (networkWeak) {
                networkWeak = false;
                encodeHandler.notifyNetworkResume();
            }
        }
    }

    /**
     * Called by the frame sender's timer with each NV21 frame.
     */
    @Override
    public synchronized void onGetYuvFrame(byte[] data) {
        if (encoder == null || data == null) {
            return;
        }
        byte[] frame = toOutputFrame(data, previewWidth, previewHeight, outputWidth, outputHeight);
        // A frame that finds no free input buffer within 10 ms is dropped; the next one follows.
        int inputIndex = encoder.dequeueInputBuffer(10000);
        if (inputIndex >= 0) {
            ByteBuffer input = encoder.getInputBuffer(inputIndex);
            input.clear();
            input.put(frame, 0, Math.min(frame.length, input.remaining()));
            // Presentation time is in microseconds since startEncoder; muxVideo receives it in
            // milliseconds, e.g. 2,500,000 µs becomes 2500.
            encoder.queueInputBuffer(inputIndex, 0, input.position(), (System.nanoTime() - startNanos) / 1000, 0);
        }
        // Drains every output the codec has ready without waiting; the loop ends at
        // INFO_TRY_AGAIN_LATER, and other negative codes such as a format change are skipped.
        for (int outputIndex = encoder.dequeueOutputBuffer(bufferInfo, 0); outputIndex != MediaCodec.INFO_TRY_AGAIN_LATER;
             outputIndex = encoder.dequeueOutputBuffer(bufferInfo, 0)) {
            if (outputIndex >= 0) {
                ByteBuffer output = encoder.getOutputBuffer(outputIndex);
                byte[] encoded = new byte[bufferInfo.size];
                output.position(bufferInfo.offset);
                output.get(encoded);
                muxVideo(encoded, (int) (bufferInfo.presentationTimeUs / 1000));
                encoder.releaseOutputBuffer(outputIndex, false);
            }
        }
    }

    /**
     * Turns the encoder's Annex B output into FLV video tags: SPS and PPS become the sequence
     * header, sent again whenever they change, and the other NAL units are sent length-prefixed.
     */
    private void muxVideo(byte[] annexB, int timestamp) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        boolean keyFrame = false;
        boolean configChanged = false;
        for (byte[] nalu : splitNalUnits(annexB)) {
            // The low five bits of the NAL header give the unit type: 7 SPS, 8 PPS, 5 IDR slice,
            // which also sets the key-frame flag.
            int type = nalu[0] & 0x1F;
            if (type == 7) {
                configChanged |= !Arrays.equals(sps, nalu);
                sps = nalu;
            } else if (type == 8) {
                configChanged |= !Arrays.equals(pps, nalu);
                pps = nalu;
            } else {
                keyFrame |= type == 5;
                // Four-byte big-endian length prefix; write keeps the low 8 bits of each shift, so
                // a 300-byte unit is written as 00 00 01 2C.
                frame.write(nalu.length >>> 24);
                frame.write(nalu.length >>> 16);
                frame.write(nalu.length >>> 8);
                frame.write(nalu.length);
                frame.write(nalu, 0, nalu.length);
            }
        }
        // Both SPS and PPS must be known before a header can be built; a change in either resends
        // it, stamped with the frame's timestamp.
        if (configChanged && sps != null && pps != null) {
            enqueue(flvVideoTag(true, 0, avcSequenceHeader(sps, pps)), timestamp);
            sequenceHeaderSent = true;
        }
        // Frames before the first sequence header can't be decoded, so they are dropped.
        if (frame.size() > 0 && sequenceHeaderSent) {
            enqueue(flvVideoTag(keyFrame, 1, frame.toByteArray()), timestamp);
        }
    }

    private void enqueue(byte[] tag, int timestamp) {
        sendQueue.add(new VideoTag(tag, timestamp));
        // The weak event fires once per crossing; networkWeak stays set until sendFrames sees an
        // empty queue.
        if (sendQueue.size() > WEAK_QUEUE_SIZE && !networkWeak) {
            networkWeak = true;
            encodeHandler.notifyNetworkWeak();
        }
    }

    /**
     * Scales an NV21 frame to the output size and reorders its chroma to NV12, the encoder's
     * semi-planar input.
     */
    static byte[] toOutputFrame(byte[] nv21, int width, int height, int outWidth, int outHeight) {
        // Y plane plus half-size interleaved chroma: 320×240 gives 76,800 + 38,400 = 115,200
        // bytes.
        byte[] out = new byte[outWidth * outHeight * 3 / 2];
        for (int y = 0; y < outHeight; y++) {
            // Nearest-neighbour row pick: scaling 480 rows to 240, output row 10 reads source row
            // 10·480/240 = 20, at offset 20·640 for width 640.
            int sourceRow = y * height / outHeight * width;
            for (int x = 0; x < outWidth; x++) {
                out[y * outWidth + x] = nv21[sourceRow + x * width / outWidth];
            }
        }
        for (int y = 0; y < outHeight / 2; y++) {
            // Chroma rows start after the width·height luma bytes; each holds width/2 V,U pairs,
            // so one row spans width bytes.
            int sourceRow = width * height + y * (height / 2) / (outHeight / 2) * width;
            for (int x = 0; x < outWidth / 2; x++) {
                int source = sourceRow + x * (width / 2) / (outWidth / 2) * 2;
                int target = outWidth * outHeight + y * outWidth + x * 2;
                // NV21 stores V before U and NV12 the reverse, hence the swap.
                out[target] = nv21[source + 1];
                out[target + 1] = nv21[source];
            }
        }
        return out;
    }

    /**
     * The NAL units of an Annex B stream, without their start codes.
     */
    static List<byte[]> splitNalUnits(byte[] annexB) {
        // Example: 00 00 00 01 65 AA 00 00 01 41 yields [65 AA] and [41]; the scan matches 00 00
        // 01 at index 1, then at index 6, where the first unit is cut.
        List<byte[]> nalUnits = new ArrayList<>();
        int start = -1;
        for (int i = 0; i + 2 < annexB.length; i++) {
            if (annexB[i] == 0 && annexB[i + 1] == 0 && annexB[i + 2] == 1) {
                if (start >= 0) {
                    // A zero just before the match belongs to a four-byte start code and is
                    // trimmed from the previous unit.
                    int end = i > start && annexB[i - 1] == 0 ? i - 1 : i;
                    nalUnits.add(Arrays.copyOfRange(annexB, start, end));
                }
                start = i + 3;
                i += 2;
            }
        }
        // Input with no start code yields an empty list, and a start code at the very end adds no
        // empty unit.
        if (start >= 0 && start < annexB.length) {
            nalUnits.add(Arrays.copyOfRange(annexB, start, annexB.length));
        }
        return nalUnits;
    }

    /**
     * The FLV video tag body: frame type and codec id (AVC), the AVC packet type (0 sequence
     * header, 1 NAL units) and a composition time of 0.
     */
    static byte[] flvVideoTag(boolean keyFrame, int avcPacketType, byte[] data) {
        byte[] tag = new byte[5 + data.length];
        // High nibble is the frame type, 1 key or 2 inter; low nibble 7 is AVC. Bytes 2 to 4, the
        // composition time, stay zero from the allocation.
        tag[0] = (byte) (keyFrame ? 0x17 : 0x27);
        tag[1] = (byte) avcPacketType;
        System.arraycopy(data, 0, tag, 5, data.length);
        return tag;
    }

    /**
     * The AVCDecoderConfigurationRecord of one SPS and one PPS, with 4-byte NAL unit lengths.
     */
    static byte[] avcSequenceHeader(byte[] sps, byte[] pps) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        // Version 1, then profile, compatibility and level copied from SPS bytes 1 to 3, so the
        // SPS must be at least four bytes long.
        record.write(1);
        record.write(sps, 1, 3);
        // 0xFF: reserved bits with length size minus one = 3, matching the four-byte NAL lengths
        // muxVideo writes.
        record.write(0xFF);
        // 0xE1: reserved bits with an SPS count of 1.
        record.write(0xE1);
        record.write(sps.length >> 8);
        record.write(sps.length);
        record.write(sps, 0, sps.length);
        record.write(1);
        record.write(pps.length >> 8);
        record.write(pps.length);
        record.write(pps, 0, pps.length);
        return record.toByteArray();
    }

    private static class VideoTag {

        final byte[] data;
        final int timestamp;

        VideoTag(byte[] data, int timestamp) {
            this.data = data;
            this.timestamp = timestamp;
        }
    }
}
