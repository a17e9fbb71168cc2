/*
 * Small working replacement for the RTMP client library (not served): a publish-only RTMP client
 * (handshake, connect, createStream, publish, video messages, close). A refused or broken
 * connection is thrown as an exception. See README.md.
 */
package com.github.faucamp.simplertmp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RtmpPublisher {

    private static final int CHUNK_SIZE = 4096;
    private static final int HANDSHAKE_SIZE = 1536;

    private Socket socket;
    private DataInputStream in;
    private OutputStream out;
    private String streamName;
    private int streamId;
    private int transactionId;
    private int serverChunkSize = 128;
    private final Map<Integer, int[]> chunkHeaders = new HashMap<>();
    private final Map<Integer, ByteArrayOutputStream> chunkPayloads = new HashMap<>();

    /**
     * Connects to rtmp://host[:port]/app/stream: handshake, chunk size and the connect command.
     */
    public void connect(String url) throws IOException {
        Matcher matcher = Pattern.compile("rtmp://([^/:]+)(?::(\\d+))?/([^/]+)/(.+)").matcher(url);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid RTMP URL: " + url);
        }
        int port = matcher.group(2) == null ? 1935 : Integer.parseInt(matcher.group(2));
        streamName = matcher.group(4);
        socket = new Socket();
        socket.connect(new InetSocketAddress(matcher.group(1), port), 10000);
        socket.setSoTimeout(10000);
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = new BufferedOutputStream(socket.getOutputStream(), CHUNK_SIZE + 64);
        handshake();

        writeMessage(2, 1, 0, 0, new byte[]{0, 0, (byte) (CHUNK_SIZE >> 8), (byte) CHUNK_SIZE});
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("app", matcher.group(3));
        properties.put("type", "nonprivate");
        properties.put("flashVer", "FMLE/3.0 (compatible; FMSc/1.0)");
        properties.put("tcUrl", url.substring(0, url.lastIndexOf('/')));
        command("connect", ++transactionId, 0, properties);
        awaitCommand("_result", transactionId);
    }

    /**
     * Creates the stream and publishes it under the URL's stream name.
     */
    public void publish(String type) throws IOException {
        command("createStream", ++transactionId, 0, null);
        streamId = ((Double) awaitCommand("_result", transactionId).get(3)).intValue();
        command("publish", 0, streamId, null, streamName, type);
        List<Object> status = awaitCommand("onStatus", 0);
        Object code = status.size() > 3 && status.get(3) instanceof Map ? ((Map<?, ?>) status.get(3)).get("code") : null;
        if (!"NetStream.Publish.Start".equals(code)) {
            throw new IOException("Publish refused: " + code);
        }
    }

    /**
     * Sends one FLV video tag body as an RTMP video message.
     */
    public void publishVideoData(byte[] data, int dts) throws IOException {
        writeMessage(6, 9, dts, streamId, data);
    }

    public void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }

    private void handshake() throws IOException {
        // Simple handshake: C1 has a zero version, so S2 need not be checked.
        byte[] c1 = new byte[HANDSHAKE_SIZE];
        new Random().nextBytes(c1);
        for (int i = 0; i < 8; i++) {
            c1[i] = 0;
        }
        out.write(3);
        out.write(c1);
        out.flush();
        byte[] s1 = new byte[HANDSHAKE_SIZE];
        if (in.readUnsignedByte() != 3) {
            throw new IOException("Unsupported RTMP version");
        }
        in.readFully(s1);
        out.write(s1);
        out.flush();
        in.readFully(new byte[HANDSHAKE_SIZE]);
    }

    private void command(String name, int transaction, int messageStreamId, Map<String, Object> object, Object... arguments) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream amf = new DataOutputStream(body);
        writeAmf(amf, name);
        writeAmf(amf, (double) transaction);
        writeAmf(amf, object);
        for (Object argument : arguments) {
            writeAmf(amf, argument);
        }
        writeMessage(messageStreamId == 0 ? 3 : 4, 20, 0, messageStreamId, body.toByteArray());
    }

    /**
     * Every message is sent as one type-0 header followed by type-3 continuations every 4096
     * bytes, never with the compressed type-1 or type-2 headers. For example, a 10000-byte payload
     * goes out as chunks of 4096, 4096 and 1808 bytes.
     */
    private synchronized void writeMessage(int chunkStreamId, int type, int timestamp, int messageStreamId, byte[] payload) throws IOException {
        boolean extended = timestamp >= 0xFFFFFF;
        DataOutputStream data = new DataOutputStream(out);
        data.write(chunkStreamId);
        writeInt24(data, extended ? 0xFFFFFF : timestamp);
        writeInt24(data, payload.length);
        data.write(type);
        data.writeInt(Integer.reverseBytes(messageStreamId));
        for (int offset = 0; ; ) {
            if (extended) {
                data.writeInt(timestamp);
            }
            int length = Math.min(CHUNK_SIZE, payload.length - offset);
            data.write(payload, offset, length);
            offset += length;
            if (offset >= payload.length) {
                break;
            }
            data.write(0xC0 | chunkStreamId);
        }
        data.flush();
    }

    /**
     * Reads messages until the named command with that transaction id comes; an _error fails.
     */
    private List<Object> awaitCommand(String name, int transaction) throws IOException {
        // Only Set Chunk Size (type 1) and AMF0 command (type 20) messages are acted on. Window
        // acknowledgement size, peer bandwidth and user-control pings are read and dropped, and no
        // acknowledgement is ever sent.
        while (true) {
            int[] header = new int[1];
            byte[] payload = readMessage(header);
            if (header[0] == 1) {
                serverChunkSize = new DataInputStream(new ByteArrayInputStream(payload)).readInt();
            } else if (header[0] == 20) {
                DataInputStream amf = new DataInputStream(new ByteArrayInputStream(payload));
                List<Object> values = new ArrayList<>();
                while (amf.available() > 0) {
                    values.add(readAmf(amf));
                }
                if ("_error".equals(values.get(0))) {
                    throw new IOException("RTMP error: " + values);
                }
                if (name.equals(values.get(0)) && ((Double) values.get(1)).intValue() == transaction) {
                    return values;
                }
            }
        }
    }

    private byte[] readMessage(int[] type) throws IOException {
        while (true) {
            int basic = in.readUnsignedByte();
            int format = basic >> 6;
            int chunkStreamId = basic & 0x3F;
            if (chunkStreamId == 0) {
                chunkStreamId = 64 + in.readUnsignedByte();
            } else if (chunkStreamId == 1) {
                chunkStreamId = 64 + in.readUnsignedByte() + in.readUnsignedByte() * 256;
            }
            // header: timestamp, length, type, extended
            int[] header = chunkHeaders.get(chunkStreamId);
            if (header == null) {
                header = new int[4];
                chunkHeaders.put(chunkStreamId, header);
            }
            if (format <= 2) {
                int timestamp = readInt24();
                if (format <= 1) {
                    header[1] = readInt24();
                    header[2] = in.readUnsignedByte();
                    if (format == 0) {
                        in.readInt();
                    }
                }
                header[3] = timestamp == 0xFFFFFF ? 1 : 0;
            }
            if (header[3] == 1) {
                in.readInt();
            }
            ByteArrayOutputStream payload = chunkPayloads.get(chunkStreamId);
            if (payload == null) {
                payload = new ByteArrayOutputStream();
                chunkPayloads.put(chunkStreamId, payload);
            }
            byte[] chunk = new byte[Math.min(serverChunkSize, header[1] - payload.size())];
            in.readFully(chunk);
            payload.write(chunk);
            if (payload.size() >= header[1]) {
                chunkPayloads.remove(chunkStreamId);
                type[0] = header[2];
                return payload.toByteArray();
            }
        }
    }

    private int readInt24() throws IOException {
        return (in.readUnsignedByte() << 16) | (in.readUnsignedByte() << 8) | in.readUnsignedByte();
    }

    private static void writeInt24(DataOutputStream data, int value) throws IOException {
        data.write(value >> 16);
        data.write(value >> 8);
        data.write(value);
    }

    /**
     * Writes only null, Double, String and Map values. Any other argument, such as a Boolean or
     * Integer, fails the Map cast, and object keys must be Strings.
     */
    private static void writeAmf(DataOutputStream amf, Object value) throws IOException {
        if (value == null) {
            amf.write(5);
        } else if (value instanceof Double) {
            amf.write(0);
            amf.writeDouble((Double) value);
        } else if (value instanceof String) {
            amf.write(2);
            amf.writeUTF((String) value);
        } else {
            amf.write(3);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                amf.writeUTF((String) entry.getKey());
                writeAmf(amf, entry.getValue());
            }
            amf.write(new byte[]{0, 0, 9});
        }
    }

    private static Object readAmf(DataInputStream amf) throws IOException {
        int marker = amf.readUnsignedByte();
        // Reads only the AMF0 number, boolean, string, object, ECMA array, null and undefined
        // types; other markers, such as strict array or date, throw an IOException.
        switch (marker) {
            case 0:
                return amf.readDouble();
            case 1:
                return amf.readUnsignedByte() != 0;
            case 2:
                return amf.readUTF();
            case 3:
            case 8:
                if (marker == 8) {
                    amf.readInt();
                }
                Map<String, Object> object = new LinkedHashMap<>();
                for (String key = amf.readUTF(); ; key = amf.readUTF()) {
                    if (key.isEmpty()) {
                        amf.readUnsignedByte();
                        return object;
                    }
                    object.put(key, readAmf(amf));
                }
            case 5:
            case 6:
                return null;
            default:
                throw new IOException("Unsupported AMF0 marker " + marker);
        }
    }
}
