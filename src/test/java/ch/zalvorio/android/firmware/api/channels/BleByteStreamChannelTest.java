package ch.zalvorio.android.firmware.api.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import ch.zalvorio.Ble;
import ch.zalvorio.Outcome;
import ch.zalvorio.android.firmware.api.link.config.ZalvorioBleByteStreamTransmissionConfig;
import ch.zalvorio.firmware.api.rest.RestClient;
import ch.zalvorio.firmware.api.rest.RestRequest;
import ch.zalvorio.firmware.api.rest.RestRequestError;
import ch.zalvorio.json.JsonArray;
import ch.zalvorio.json.JsonObject;
import ch.zalvorio.promise.Promise;
import ch.zalvorio.stubs.DeviceStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedMessageQueue;

@RunWith(RobolectricTestRunner.class)
public class BleByteStreamChannelTest {
    static class Info {
        String name;
        int rev;
    }

    private DeviceStandIn device;

    private RestClient connect(String address) {
        device = Ble.device(address);
        Promise<RestClient, ConnectFailInfo, Void> p = BleByteStreamChannel.connect(RuntimeEnvironment.getApplication(), address,
                new ZalvorioBleByteStreamTransmissionConfig(), "client:pjt", () -> 3000, null);
        RestClient client = Outcome.of(p).value;
        assertNotNull(client);
        return client;
    }

    /** Lets the clock run on, half a second a step, until the promise settles. */
    private static <T> Outcome<T, RestRequestError, Void> advanceUntilSettled(Promise<T, RestRequestError, Void> p) {
        Outcome<T, RestRequestError, Void> o = new Outcome<>(p);
        Outcome.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return o.settled;
        });
        return o;
    }

    @Test
    public void typedCallsReachTheDevice() {
        RestClient client = connect("AA:BB:CC:DD:EE:11");
        device.putResource("/list", "[{\"a\":1},{\"a\":2}]");

        assertEquals(3, Outcome.of(client.read("/info")).value.getInt("rev"));
        JsonArray list = Outcome.of(client.read_array("/list")).value;
        assertEquals(2, list.get(1).getInt("a"));

        Info info = new Info();
        info.name = "fan";
        info.rev = 4;
        assertEquals(RestRequest.StatusCode.OK, Outcome.of(client.update("/info", info)).value);
        Info back = Outcome.of(client.<Info>read("/info", Info.class)).value;
        assertEquals("fan", back.name);
        assertEquals(4, back.rev);

        JsonObject created = Outcome.of(client.create("/notes", new JsonObject().put("t", 1))).value;
        assertEquals("{\"t\":1}", device.getResource(created.getString("uri")));
        client.stop();
    }

    @Test
    public void manyRequestsAndANackedFrameAllComplete() {
        RestClient client = connect("AA:BB:CC:DD:EE:12");
        int n = 3 * new ZalvorioBleByteStreamTransmissionConfig().MAX_PENDING_FRAMES;
        List<Outcome<JsonObject, RestRequestError, Void>> reads = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            device.putResource("/r" + i, "{\"i\":" + i + "}");
            reads.add(new Outcome<>(client.read("/r" + i)));
        }
        for (int i = 0; i < n; i++) {
            assertEquals(i, reads.get(i).await().value.getInt("i"));
        }

        device.nackNext = 1;
        assertEquals("pump", Outcome.of(client.read("/info")).value.getString("name"));
        assertEquals(0, device.nackNext);
        client.stop();
    }

    @Test
    public void unansweredRequestsFail() {
        RestClient client = connect("AA:BB:CC:DD:EE:13");
        device.ignore("/silent");
        long asked = SystemClock.uptimeMillis();
        RestRequestError late = advanceUntilSettled(client.read("/silent")).reason;
        assertEquals(RestRequest.StatusCode.GATEWAYTO, late.statusCode);
        assertTrue(late.statusMessage, late.statusMessage.contains("Response Timeout"));
        assertTrue("the client's own timeout", SystemClock.uptimeMillis() - asked < 5000);

        device.acknowledge = false;
        ZalvorioBleByteStreamTransmissionConfig config = new ZalvorioBleByteStreamTransmissionConfig();
        long start = SystemClock.uptimeMillis();
        RestRequestError unacked = advanceUntilSettled(client.read("/info")).reason;
        assertTrue(SystemClock.uptimeMillis() - start >= (config.MAX_TRANSMIT_RETRIES + 1) * config.ACKNOWLEDGE_TIMEOUT);
        assertEquals(RestRequest.StatusCode.GATEWAYTO, unacked.statusCode);
        assertTrue(unacked.statusMessage, unacked.statusMessage.contains("Packet Timeout"));
        client.stop();
    }

    /** The answer to a timed-out request arrives while a newer request for the URI waits unsent. */
    @Test
    public void aLateAnswerIsNotTakenForAQueuedRequest() {
        RestClient client = connect("AA:BB:CC:DD:EE:14");
        device.putResource("/slow", "{\"v\":1}");
        device.ignore("/slow");
        assertEquals(RestRequest.StatusCode.GATEWAYTO, advanceUntilSettled(client.read("/slow")).reason.statusCode);
        device.putResource("/slow", "{\"v\":2}");

        ShadowPausedMessageQueue main = (ShadowPausedMessageQueue) shadowOf(Looper.getMainLooper().getQueue());
        Outcome<JsonObject, RestRequestError, Void> newer = new Outcome<>(client.read("/slow"));
        int posted = main.internalGetSize();
        device.answerLate("/slow");
        long end = System.currentTimeMillis() + 5000;
        while (main.internalGetSize() == posted && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        assertEquals(2, newer.await().value.getInt("v"));
        client.stop();
    }
}
