package ch.zalvorio.android.firmware.api.dms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ch.zalvorio.Ble;
import ch.zalvorio.Outcome;
import ch.zalvorio.android.firmware.api.channels.BleByteStreamChannel;
import ch.zalvorio.android.firmware.api.link.config.ZalvorioBleByteStreamTransmissionConfig;
import ch.zalvorio.firmware.api.link.PacketJsonTransfer;
import ch.zalvorio.firmware.api.rest.RestClient;
import ch.zalvorio.json.JsonObject;
import ch.zalvorio.stubs.DeviceStandIn;
import ch.zalvorio.stubs.DmsStandIn;
import ch.zalvorio.util.DefaultError;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    private static final String FW = "{\"info\":%s,\"factory\":%s,\"key\":\"k7\",\"devid\":\"dev-1\",\"target\":\"t1\",\"bl\":\"b2\","
            + "\"channel\":\"stable\",\"model\":\"m1\",\"hash\":\"h%s\",\"version\":\"%s\"}";

    /** 63 chunks of 48 bytes: many more than the five writes that the upload queue runs at once. */
    private final byte[] newImage = new byte[3000];
    private DmsStandIn dms;
    private DeviceStandIn device;
    private RestClient client;

    private static DmsStandIn.Image image(String channel, String version, byte[] bytes) {
        return new DmsStandIn.Image("m1", channel, channel.toUpperCase(), version, "h" + version.replace(".", ""),
                Arrays.asList(new DmsStandIn.Output("plain", true, new byte[1]), new DmsStandIn.Output("encrypted", false, bytes)));
    }

    private static String fw(boolean info, boolean factory, String version) {
        return String.format(FW, info, factory, version.replace(".", ""), version);
    }

    @Before
    public void setUp() throws Exception {
        new Random(7).nextBytes(newImage);
        dms = new DmsStandIn("secret", Arrays.asList(
                image("stable", "1.0.0", new byte[]{1, 0, 0}),
                image("stable", "1.1.0", newImage),
                image("beta", "0.9.0", new byte[]{0, 9})));
        DeviceManagementServerApi.serverAddress = dms.address();

        device = Ble.device("AA:BB:CC:DD:EE:31");
        device.putResource("/fw", fw(true, false, "1.0.0"));
        client = Outcome.of(BleByteStreamChannel.connect(RuntimeEnvironment.getApplication(), "AA:BB:CC:DD:EE:31",
                new ZalvorioBleByteStreamTransmissionConfig(), null)).value;
    }

    @After
    public void tearDown() {
        client.stop();
        Outcome.idle();
        dms.stop();
    }

    @Test
    public void downloadsTheNewestImageOfAChannel() throws Exception {
        File file = Outcome.of(new DeviceManagementServerApi("secret").downloadFirmwareImage("m1", "stable", "encrypted")).value;
        assertArrayEquals(newImage, Files.readAllBytes(file.toPath()));
        assertNotNull(Outcome.of(new DeviceManagementServerApi("wrong").downloadFirmwareImage("m1", "stable", "encrypted")).reason);
        assertNotNull(Outcome.of(new DeviceManagementServerApi("secret").downloadFirmwareImage("m2", "stable", "encrypted")).reason);
    }

    /** Each download hands its own image to its own promise; the one it replaced is rejected. */
    @Test
    public void aNewDownloadReplacesTheRunningOne() throws Exception {
        DeviceManagementServerApi api = new DeviceManagementServerApi("secret");
        Outcome<File, DefaultError, Float> first = new Outcome<>(api.downloadFirmwareImage("m1", "stable", "encrypted"));
        Outcome<File, DefaultError, Float> second = new Outcome<>(api.downloadFirmwareImage("m1", "beta", "encrypted"));
        assertEquals("100", first.await().reason.code);
        assertArrayEquals(new byte[]{0, 9}, Files.readAllBytes(second.await().value.toPath()));

        JsonObject params = new JsonObject().put("key_id", "k7").put("device_id", "dev-1");
        first = new Outcome<>(api.downloadUpdateFirmwareImage("t1", "b2", "dev-1", "stable", "m1", "h100", "1.0.0", "stable", params, true));
        second = new Outcome<>(api.downloadUpdateFirmwareImage("t1", "b2", "dev-1", "stable", "m1", "h100", "1.0.0", "beta", params, false));
        assertEquals("100", first.await().reason.code);
        assertArrayEquals(new byte[]{0, 9}, Files.readAllBytes(second.await().value.toPath()));
    }

    @Test
    public void checksForANewerImage() {
        assertEquals(Boolean.TRUE, Outcome.of(new FirmwareUpdate(client, "secret").checkFirmwareUpdate("stable", true)).value);
        device.putResource("/fw", fw(true, false, "1.1.0"));
        assertEquals(Boolean.FALSE, Outcome.of(new FirmwareUpdate(client, "secret").checkFirmwareUpdate("stable", true)).value);

        device.putResource("/fw", fw(false, false, "1.0.0"));
        assertEquals("100", Outcome.of(new FirmwareUpdate(client, "secret").checkFirmwareUpdate("stable", true)).reason.code);
        device.putResource("/fw", fw(true, true, "1.0.0"));
        assertEquals("100", Outcome.of(new FirmwareUpdate(client, "secret").checkFirmwareUpdate("stable", true)).reason.code);

        // A server that refuses is an error, not "no update".
        device.putResource("/fw", fw(true, false, "1.0.0"));
        assertNotNull(Outcome.of(new FirmwareUpdate(client, "wrong").checkFirmwareUpdate("stable", true)).reason);
    }

    @Test
    public void updatesTheDeviceInChunks() {
        Outcome<Boolean, DefaultError, Float> o = Outcome.of(new FirmwareUpdate(client, "secret").updateFirmware("stable", true));
        assertEquals(Boolean.TRUE, o.value);
        assertTrue(o.progress.contains(-1.0f));
        assertArrayEquals(newImage, device.getImage());
        assertEquals("flash", device.getFirmwareState());
    }

    @Test
    public void aRefusedChunkRejectsTheUpdate() {
        device.answerWithError("/fw/48/48", PacketJsonTransfer.METHOD_FORBIDDEN);
        DefaultError error = Outcome.of(new FirmwareUpdate(client, "secret").updateFirmware("stable", true)).reason;
        assertEquals("FORBIDDEN", error.code);
        assertEquals("erased", device.getFirmwareState());
    }

    @Test
    public void anImageThatCannotBeOpenedRejectsTheUpdate() {
        Outcome<Boolean, DefaultError, Float> o = new Outcome<>(new FirmwareUpdate(client, "secret").updateFirmware("stable", true));
        Outcome.idleUntil(() -> "erasing".equals(device.getFirmwareState()));
        // The downloaded image is replaced by a folder of the same name, which cannot be read.
        File[] downloads = new File(System.getProperty("java.io.tmpdir")).listFiles((dir, name) -> name.startsWith("firmware_temp"));
        File image = Arrays.stream(downloads).max(Comparator.comparingLong(File::lastModified)).get();
        assertTrue(image.delete() && image.mkdir());
        assertNotNull(o.await().reason);
        assertEquals("erased", device.getFirmwareState());
        image.delete();
    }
}
