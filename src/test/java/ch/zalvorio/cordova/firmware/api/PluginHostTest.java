/*
 * Drives the Cordova plugin through a Robolectric test Host. It checks that the host builds a
 * ZalvorioFirmwareApiPlugin, that version answers with a JSON version object, that echo returns
 * its argument and shows it as a toast, that an empty echo gives an error result, and that an
 * unknown action is not handled.
 */
package ch.zalvorio.cordova.firmware.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PluginHostTest {
    @Test
    public void versionAndEchoRunInTheHost() throws Exception {
        Host host = new Host();
        assertTrue(host.plugin instanceof ZalvorioFirmwareApiPlugin);

        Host.Call version = host.exec("version", "[]");
        // getMessage gives JSON text, so an object comes back as it is, and a string comes back in
        // quotes.
        assertEquals("{\"version\":\"1.2.0\"}", version.last().getMessage());

        Host.Call echo = host.exec("echo", "[\"hello\"]");
        assertTrue(echo.ok(0));
        assertEquals("\"hello\"", echo.last().getMessage());
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        Host.Call empty = host.exec("echo", "[\"\"]");
        // getStatus returns an int, so the enum constant is compared by its ordinal.
        assertEquals(PluginResult.Status.ERROR.ordinal(), empty.last().getStatus());
        assertEquals("\"Empty message!\"", empty.last().getMessage());

        assertFalse(host.exec("fly", "[]").handled);
    }
}
