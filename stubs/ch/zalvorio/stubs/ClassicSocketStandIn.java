package ch.zalvorio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * STAND-IN for the device's classic Bluetooth side, for tests: puts a DeviceStandIn on the far
 * end of an RFCOMM socket, through the piped streams of Robolectric's socket shadow. Once the
 * phone's side of the link is gone, it ends the stream to the phone, as a dropped link would.
 */
public class ClassicSocketStandIn {
    public static void attach(BluetoothSocket socket, final DeviceStandIn device) {
        ShadowBluetoothSocket shadow = shadowOf(socket);
        final InputStream fromPhone = shadow.getOutputStreamSink();
        final OutputStream toPhone = shadow.getInputStreamFeeder();
        device.connect(bytes -> {
            try {
                toPhone.write(bytes);
                toPhone.flush();
            } catch (IOException e) {
                // the phone has closed the socket
            }
        });
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[256];
            try {
                for (int n; (n = fromPhone.read(buffer)) > 0; ) {
                    device.receive(Arrays.copyOf(buffer, n));
                }
            } catch (IOException e) {
                // the phone has closed the socket
            }
            // The link is gone: the phone's reads end too.
            try {
                toPhone.close();
            } catch (IOException e) {
                // already closed
            }
        }, "device stand-in RFCOMM");
        reader.setDaemon(true);
        reader.start();
    }
}
