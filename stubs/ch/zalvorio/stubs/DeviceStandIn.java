package ch.zalvorio.stubs;

import ch.zalvorio.android.firmware.api.link.config.ZalvorioDevicePacketFactory;
import ch.zalvorio.firmware.api.link.Crc;
import ch.zalvorio.firmware.api.link.Packet;
import ch.zalvorio.firmware.api.link.PacketJsonTransfer;
import ch.zalvorio.firmware.api.link.PacketLog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the embedded device, for tests: the far end of the byte stream that
 * StreamTransmission talks to. Link layer: ACKs each valid data frame (NACK on a bad CRC), drops
 * duplicates, answers a resync request, sends its own frames. Packet layer, through the project's
 * Packet classes: answers GET, POST and PUT from an in-memory tree of JSON resources, sends
 * PacketLog lines and UPDATE notifications, and serves the firmware resources that FirmwareUpdate
 * uses (/fw, /fw/control, /fw/&lt;pos&gt;/&lt;len&gt;), keeping the written image. A transport
 * (BleGattStandIn, ClassicSocketStandIn) carries the bytes.
 */
public class DeviceStandIn {
    /** Carries bytes from the device to the phone. */
    public interface Link {
        void send(byte[] bytes);
    }

    // Frame layout, as StreamTransmission writes it.
    static final int HEAD_DATA = 0x5A, HEAD_DATA_NOACK = 0x55, HEAD_ACK = 0xA5;
    static final int ACK = 0xDA, NACK = 0x93;
    static final int SYNC_RQ = 0xFF, SYNC_ANS = 0x00;
    static final int HEAD_LENGTH = 4;

    private final int syncLength;
    private final int historyLength;

    private Link link;
    private final ByteArrayOutputStream rx = new ByteArrayOutputStream();
    private final Deque<Integer> lastSeqNums = new ArrayDeque<>();
    private int syncCount = 0;
    private int seqNum = 0;

    /** False: valid data frames get no ACK, as if the device had stopped answering. */
    public volatile boolean acknowledge = true;
    /** The next this many data frames that carry a packet are NACKed. */
    public volatile int nackNext = 0;

    private final Map<String, String> resources = new HashMap<>();
    private final Map<String, Integer> errors = new HashMap<>();
    /** The URIs whose answers are held back, each with the answers held so far. */
    private final Map<String, List<Message>> held = new HashMap<>();
    private int created = 0;

    private final String fwRoot;
    private final int maxChunkSize;
    private final int eraseReads;
    private String fwState = "idle";
    private int eraseReadsLeft = 0;
    private byte[] image = new byte[0];

    /**
     * syncLength and historyLength as in the phone's StreamTransmission.Config; the firmware
     * resources live under fwRoot, take chunks of up to maxChunkSize bytes and stay "erasing" for
     * eraseReads reads of the control resource.
     */
    public DeviceStandIn(int syncLength, int historyLength, String fwRoot, int maxChunkSize, int eraseReads) {
        this.syncLength = syncLength;
        this.historyLength = historyLength;
        this.fwRoot = fwRoot;
        this.maxChunkSize = maxChunkSize;
        this.eraseReads = eraseReads;
    }

    /** A new connection: the link state starts afresh. */
    public synchronized void connect(Link link) {
        this.link = link;
        rx.reset();
        syncCount = 0;
    }

    public synchronized void putResource(String uri, String json) {
        resources.put(uri, json);
    }

    public synchronized String getResource(String uri) {
        return resources.get(uri);
    }

    /** Requests to uri are answered with this PacketJsonTransfer method code. */
    public synchronized void answerWithError(String uri, int method) {
        errors.put(uri, method);
    }

    /** Requests to uri are carried out, but their answers are held back until answerLate(uri). */
    public synchronized void ignore(String uri) {
        held.putIfAbsent(uri, new ArrayList<>());
    }

    /** Sends the answers held back for uri, and answers its later requests at once. */
    public synchronized void answerLate(String uri) {
        for (Message answer : held.getOrDefault(uri, new ArrayList<>())) {
            sendPacket(answer);
        }
        held.remove(uri);
    }

    public synchronized byte[] getImage() {
        return image.clone();
    }

    public synchronized String getFirmwareState() {
        return fwState;
    }

    public synchronized void sendLog(int level, String message, long mstime) {
        sendPacket(new PacketLog(level, message, mstime));
    }

    //
    //   Link layer
    //

    /** Bytes that the phone wrote. */
    public synchronized void receive(byte[] bytes) {
        rx.write(bytes, 0, bytes.length);
        byte[] buf = rx.toByteArray();
        int pos = 0;
        while (pos < buf.length) {
            int b = buf[pos] & 0xFF;
            if (b == SYNC_RQ) {
                // A burst of sync requests as long as the phone's threshold is answered in kind.
                if (++syncCount == syncLength) {
                    syncCount = 0;
                    byte[] answer = new byte[syncLength];
                    Arrays.fill(answer, (byte) SYNC_ANS);
                    link.send(answer);
                }
                pos++;
                continue;
            }
            syncCount = 0;
            if (b != HEAD_DATA && b != HEAD_DATA_NOACK && b != HEAD_ACK) {
                pos++;
                continue;
            }
            if (buf.length - pos < HEAD_LENGTH) {
                break;
            }
            if (buf[pos + 3] != Crc.CRC7Calc(buf, pos, 3)) {
                pos++;
                continue;
            }
            if (b == HEAD_ACK) {
                // The phone's answer to one of our frames; nothing waits for it.
                pos += HEAD_LENGTH;
                continue;
            }
            int len = buf[pos + 1] & 0xFF;
            if (len < HEAD_LENGTH + 2) {
                pos++;
                continue;
            }
            if (buf.length - pos < len) {
                break;
            }
            onDataFrame(b == HEAD_DATA, buf, pos, len);
            pos += len;
        }
        rx.reset();
        rx.write(buf, pos, buf.length - pos);
    }

    private void onDataFrame(boolean wantsAck, byte[] buf, int ofs, int len) {
        int seq = buf[ofs + 2] & 0xFF;
        int size = len - HEAD_LENGTH - 2;
        int crc = (buf[ofs + HEAD_LENGTH + size] & 0xFF) | ((buf[ofs + HEAD_LENGTH + size + 1] & 0xFF) << 8);
        boolean valid = crc == Crc.CRC16Calc(buf, ofs + HEAD_LENGTH, size);
        if (valid && size > 0 && nackNext > 0) {
            nackNext--;
            valid = false;
        }
        if (!valid) {
            if (wantsAck) {
                sendAck(seq, false);
            }
            return;
        }
        if (!acknowledge) {
            return;
        }
        if (wantsAck) {
            sendAck(seq, true);
        }
        if (lastSeqNums.contains(seq)) {
            return;
        }
        if (lastSeqNums.size() >= historyLength) {
            lastSeqNums.poll();
        }
        lastSeqNums.offer(seq);
        if (size > 0) {
            Packet p = new ZalvorioDevicePacketFactory().fromBuffer(Arrays.copyOfRange(buf, ofs + HEAD_LENGTH, ofs + HEAD_LENGTH + size));
            if (p instanceof PacketJsonTransfer) {
                onRequest((PacketJsonTransfer) p);
            }
        }
    }

    private void sendAck(int seq, boolean ack) {
        byte[] f = {(byte) HEAD_ACK, (byte) (ack ? ACK : NACK), (byte) seq, 0};
        f[3] = Crc.CRC7Calc(f, 3);
        link.send(f);
    }

    private void sendPacket(Packet packet) {
        int size = packet.getSize();
        byte[] f = new byte[HEAD_LENGTH + size + 2];
        seqNum = (seqNum + 1) & 0xFF;
        f[0] = (byte) HEAD_DATA;
        f[1] = (byte) f.length;
        f[2] = (byte) seqNum;
        f[3] = Crc.CRC7Calc(f, 3);
        packet.toBuffer(f, HEAD_LENGTH);
        int crc = Crc.CRC16Calc(f, HEAD_LENGTH, size);
        f[HEAD_LENGTH + size] = (byte) crc;
        f[HEAD_LENGTH + size + 1] = (byte) (crc >> 8);
        link.send(f);
    }

    //
    //   Packet layer
    //

    /** Answers and notifications, built with the method codes that requests do not use. */
    static class Message extends PacketJsonTransfer {
        Message(int session_id, int method, String uri, String body) {
            super(session_id, method, uri, body);
        }
    }

    private void answer(PacketJsonTransfer request, int method, String body) {
        Message answer = new Message(-1, method, request.getUri(), body);
        if (held.containsKey(request.getUri())) {
            held.get(request.getUri()).add(answer);
        } else {
            sendPacket(answer);
        }
    }

    private void onRequest(PacketJsonTransfer request) {
        String uri = request.getUri();
        Integer error = errors.get(uri);
        if (error != null) {
            answer(request, error, "{}");
            return;
        }
        switch (request.getMethod()) {
            case PacketJsonTransfer.METHOD_GET:
                onGet(request);
                break;
            case PacketJsonTransfer.METHOD_POST:
                String child = uri + "/" + (++created);
                resources.put(child, request.getBody());
                JsonObject location = new JsonObject();
                location.addProperty("uri", child);
                answer(request, PacketJsonTransfer.METHOD_CREATED, location.toString());
                break;
            case PacketJsonTransfer.METHOD_PUT:
                onPut(request);
                break;
            default:
                answer(request, PacketJsonTransfer.METHOD_NOT_IMPLEMENTED, "{}");
                break;
        }
    }

    private void onGet(PacketJsonTransfer request) {
        String uri = request.getUri();
        if (uri.equals(fwRoot + "/control")) {
            JsonObject control = new JsonObject();
            if ("erasing".equals(fwState) && eraseReadsLeft-- <= 0) {
                fwState = "erased";
            }
            control.addProperty("state", fwState);
            if (!"erasing".equals(fwState)) {
                control.addProperty("max_chunk_size", maxChunkSize);
            }
            answer(request, PacketJsonTransfer.METHOD_OK, control.toString());
        } else if (resources.containsKey(uri)) {
            answer(request, PacketJsonTransfer.METHOD_OK, resources.get(uri));
        } else {
            answer(request, PacketJsonTransfer.METHOD_NOTFOUND, "{}");
        }
    }

    private void onPut(PacketJsonTransfer request) {
        String uri = request.getUri();
        JsonObject body = JsonParser.parseString(request.getBody()).getAsJsonObject();
        if (uri.equals(fwRoot + "/control")) {
            fwState = body.get("state").getAsString();
            eraseReadsLeft = eraseReads;
            if ("erasing".equals(fwState)) {
                image = new byte[0];
            }
            answer(request, PacketJsonTransfer.METHOD_OK, "{}");
        } else if (uri.startsWith(fwRoot + "/") && uri.substring(fwRoot.length() + 1).matches("\\d+/\\d+")) {
            String[] posLen = uri.substring(fwRoot.length() + 1).split("/");
            int pos = Integer.parseInt(posLen[0]);
            byte[] chunk = Base64.getDecoder().decode(body.get("d").getAsString());
            if (chunk.length != Integer.parseInt(posLen[1]) || chunk.length > maxChunkSize || !"erased".equals(fwState)) {
                answer(request, PacketJsonTransfer.METHOD_BAD_REQUEST, "{}");
                return;
            }
            if (image.length < pos + chunk.length) {
                image = Arrays.copyOf(image, pos + chunk.length);
            }
            System.arraycopy(chunk, 0, image, pos, chunk.length);
            answer(request, PacketJsonTransfer.METHOD_OK, "{}");
        } else if (resources.containsKey(uri)) {
            resources.put(uri, request.getBody());
            answer(request, PacketJsonTransfer.METHOD_OK, "{}");
            sendPacket(new Message(0, PacketJsonTransfer.METHOD_UPDATE, uri, "{}"));
        } else {
            answer(request, PacketJsonTransfer.METHOD_NOTFOUND, "{}");
        }
    }
}
