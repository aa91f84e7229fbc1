package ch.zalvorio.cordova.firmware.api;

import static ch.zalvorio.Outcome.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import ch.zalvorio.Ble;
import ch.zalvorio.firmware.api.link.PacketLog;
import ch.zalvorio.stubs.DeviceStandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginBleTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    /** Connects and subscribes while the connection is made; returns the subscription. */
    private Host.Call connect(String address) throws Exception {
        Host.Call connect = host.exec("connect", "[\"" + address + "\", {\"requestTimeout\": 2000}]");
        // This runs right after connect is issued, without waiting, so the device is already
        // listed while still connecting.
        JSONObject listed = host.exec("connected_devices", "[]").json(0).getJSONArray("devices").getJSONObject(0);
        assertEquals(address, listed.getString("address"));
        // Subscribing before waiting on connect means the "connect" event is the subscription's
        // first result.
        Host.Call events = host.exec("subscribe", "[\"" + listed.getString("handle") + "\"]");
        idleUntil(() -> connect.count() == 1);
        assertEquals(listed.getString("handle"), connect.json(0).getString("handle"));
        return events;
    }

    private Host.Call pass(String handle, String info) throws Exception {
        Host.Call call = host.exec("pass", "[\"" + handle + "\", " + info + "]");
        idleUntil(() -> call.count() == 1);
        return call;
    }

    @Test
    public void connectSubscribePassAndDisconnect() throws Exception {
        DeviceStandIn device = Ble.device("AA:BB:CC:DD:EE:01");
        Host.Call events = connect("AA:BB:CC:DD:EE:01");
        String handle = events.json(0).getString("handle");
        assertEquals("connect", events.json(0).getString("event"));
        assertTrue(events.last().getKeepCallback());

        // 1600000000000 ms is 2020-09-13T12:26:40Z. The plugin is expected to report it cut to
        // minutes, as "2020-09-13T12:26Z".
        device.sendLog(PacketLog.LEVEL_MESSAGE, "booted", 1600000000000L);
        idleUntil(() -> events.count() == 2);
        JSONObject log = events.json(1).getJSONObject("data");
        assertEquals("device_log", events.json(1).getString("event"));
        assertEquals("MESSAGE", log.getString("level"));
        assertEquals("2020-09-13T12:26Z", log.getString("time"));
        assertEquals("booted", log.getString("message"));

        JSONObject read = pass(handle, "{\"method\":\"READ\",\"uri\":\"/info\"}").json(0);
        assertEquals("pump", new JSONObject(read.getString("response")).getString("name"));

        JSONObject update = pass(handle, "{\"method\":\"UPDATE\",\"uri\":\"/info\",\"value\":\"{\\\"name\\\":\\\"fan\\\"}\"}").json(0);
        assertEquals(200, update.getInt("status_code"));
        idleUntil(() -> events.count() == 3);
        assertEquals("data_change", events.json(2).getString("event"));
        assertEquals("/info", events.json(2).getJSONObject("data").getString("uri"));
        String now = pass(handle, "{\"method\":\"READ\",\"uri\":\"/info\"}").json(0).getString("response");
        assertEquals("fan", new JSONObject(now).getString("name"));

        JSONObject created = pass(handle, "{\"method\":\"CREATE\",\"uri\":\"/notes\",\"value\":\"{\\\"t\\\":1}\"}").json(0);
        String uri = new JSONObject(created.getString("response")).getString("uri");
        assertEquals("{\"t\":1}", device.getResource(uri));

        Host.Call disconnect = host.exec("disconnect", "[\"" + handle + "\"]");
        // The disconnect result is checked without waiting, while the close event on the
        // subscription arrives later.
        assertTrue(disconnect.ok(0));
        idleUntil(() -> events.count() == 4);
        assertEquals("close", events.json(3).getString("event"));
        assertEquals("STOP", events.json(3).getJSONObject("data").getString("reason"));
        // The close event is the stream's final result, so keepCallback is false.
        assertFalse(events.last().getKeepCallback());
        assertEquals(0, host.exec("connected_devices", "[]").json(0).getJSONArray("devices").length());
    }

    @Test
    public void passAnswersItsErrors() throws Exception {
        Ble.device("AA:BB:CC:DD:EE:02");
        Host.Call connect = host.exec("connect", "[\"AA:BB:CC:DD:EE:02\", {}]");
        String handle = host.exec("connected_devices", "[]").json(0).getJSONArray("devices").getJSONObject(0).getString("handle");
        // The connection is still being made here, so pass answers at once with no_client.
        JSONObject early = host.exec("pass", "[\"" + handle + "\", {\"method\":\"READ\",\"uri\":\"/info\"}]").json(0);
        assertEquals("no_client", early.getString("reason"));
        idleUntil(() -> connect.count() == 1);

        JSONObject missing = pass(handle, "{\"method\":\"READ\",\"uri\":\"/nothing\"}").json(0);
        assertEquals("request_error", missing.getString("reason"));
        assertEquals(404, missing.getJSONObject("data").getInt("status_code"));

        JSONObject delete = pass(handle, "{\"method\":\"DELETE\",\"uri\":\"/info\"}").json(0);
        assertEquals(503, delete.getJSONObject("data").getInt("status_code"));

        // PATCH is refused by the plugin itself as unknown_method.
        JSONObject unknown = pass(handle, "{\"method\":\"PATCH\",\"uri\":\"/info\"}").json(0);
        assertEquals("unknown_method", unknown.getString("reason"));

        JSONObject noHandle = host.exec("pass", "[\"nope\", {\"method\":\"READ\",\"uri\":\"/info\"}]").json(0);
        assertEquals("handle_not_found", noHandle.getString("reason"));
        assertEquals(400, noHandle.getJSONObject("data").getInt("status_code"));
        assertEquals("handle_not_found", host.exec("subscribe", "[\"nope\"]").json(0).getString("reason"));
        assertEquals("handle_not_found", host.exec("disconnect", "[\"nope\"]").json(0).getString("reason"));
        host.exec("disconnect", "[\"" + handle + "\"]");
    }

    /**
     * Issues a connect that must fail and returns the failure's reason. A successful connect would
     * fail the assertion instead.
     */
    private String refusal(String address, String config) throws Exception {
        Host.Call connect = host.exec("connect", "[\"" + address + "\", " + config + "]");
        idleUntil(() -> connect.count() == 1);
        assertFalse(connect.ok(0));
        return connect.json(0).getString("reason");
    }

    @Test
    public void connectRefusesMistakes() throws Exception {
        Ble.device("AA:BB:CC:DD:EE:03");
        // A MAX_PAYLOAD of 300 in the transmission config is expected to be rejected before any
        // connection attempt.
        assertEquals("INVALID_ARGUMENT", refusal("AA:BB:CC:DD:EE:03", "{\"transmissionConfig\": {\"MAX_PAYLOAD\": 300}}"));
        assertEquals("INVALID_ARGUMENT", refusal("not a MAC", "{}"));

        Host.Call first = host.exec("connect", "[\"AA:BB:CC:DD:EE:03\", {}]");
        // The first connect to this address has not completed yet, and a second connect is already
        // refused.
        assertEquals("ALREADY_CONNECTED", refusal("AA:BB:CC:DD:EE:03", "{}"));
        idleUntil(() -> first.count() == 1);
        host.exec("disconnect", "[\"" + first.json(0).getString("handle") + "\"]");

        // Robolectric's adapter shadow switches Bluetooth off, so connect must report it as
        // unavailable.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals("UNAVAILABLE_OFF", refusal("AA:BB:CC:DD:EE:04", "{}"));
    }

    @Test
    public void onDestroyClosesEveryConnection() throws Exception {
        Ble.device("AA:BB:CC:DD:EE:05");
        Ble.device("AA:BB:CC:DD:EE:06");
        Host.Call a = connect("AA:BB:CC:DD:EE:05");
        // b is the connect call itself. Its handle is read only after it completes.
        Host.Call b = host.exec("connect", "[\"AA:BB:CC:DD:EE:06\", {}]");
        idleUntil(() -> b.count() == 1);
        // This subscription starts after b's connection is made, so it receives no connect event,
        // only the later close.
        Host.Call bEvents = host.exec("subscribe", "[\"" + b.json(0).getString("handle") + "\"]");
        host.plugin.onDestroy();
        // a already holds its connect event, so a close brings it to 2. bEvents gets its first
        // result from the close.
        idleUntil(() -> a.count() == 2 && bEvents.count() == 1);
        assertEquals("close", a.json(1).getString("event"));
        assertEquals("close", bEvents.json(0).getString("event"));
    }
}
