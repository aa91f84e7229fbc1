package ch.zalvorio.android.firmware.api.link;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;

import ch.zalvorio.firmware.api.link.Packet;
import ch.zalvorio.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Stream transmission over an insecure RFCOMM socket. The socket is created once in the
 * constructor, and closeStreams() closes it.
 */
public class BluetoothClassicTransmission extends StreamTransmission
{
  static final String TAG = "BluetoothClsTransmission";

  private final BluetoothSocket mSocket;

  /**
   * Creates an instance of BluetoothClassicTransmission
   *
   * @param device the bluetooth device to communicate with
   * @param config configuration
   * @param rfcomm_uuid the service record uuid of the rfcomm channel
   * @param factory the packet factory
   */
  public BluetoothClassicTransmission(BluetoothDevice device, Config config, UUID rfcomm_uuid, Packet.Factory factory)
  {
    super(config, factory);

    BluetoothSocket tmp = null;
    try
    {
      // If creation fails, mSocket stays null and connect() throws "socket is null!".
      tmp = device.createInsecureRfcommSocketToServiceRecord(rfcomm_uuid);
    }
    catch (IOException e)
    {
      tmp = null;
    }

    mSocket = tmp;
  }

  @Override
  protected void closeStreams()
  {
    try
    {
      if (mSocket != null)
      {
        mSocket.close();
      }
    }
    catch (IOException e)
    {
      // ignored!
    }
  }

  // --------------------------------------------------------------------------

  @Override
  public void start(Callbacks cb)
  {
    super.start(new ConnectRunnable()
    {
      OutputStream mOStream = null;
      InputStream mIStream = null;

      @Override
      public InputStream getInputStream()
      {
        return mIStream;
      }

      @Override
      public OutputStream getOutputStream()
      {
        return mOStream;
      }

      @Override
      public void connect() throws IOException
      {
        if (mSocket == null) throw new IOException("socket is null!");
        (BluetoothAdapter.getDefaultAdapter()).cancelDiscovery(); // stop discovery before connecting
        Log.v("trying to connect...");

        try
        {
          // Blocks until the connection succeeds or fails.
          mSocket.connect();
        }
        catch (IOException connectException)
        {
          // Unable to connect; close the socket and get out
          try
          {
            // Closed on failure so the socket is not left half-open; the original exception is
            // rethrown.
            mSocket.close();
          }
          catch (IOException closeException)
          { /** ignored! */ }

          Log.v("connection failed. " + connectException.getMessage());
          throw connectException;
        }

        try
        {
          mIStream = mSocket.getInputStream();
          mOStream = mSocket.getOutputStream();
        }
        catch (IOException e)
        {
          // Unable to get the streams; close the socket and get out
          try
          {
            mSocket.close();
          }
          catch (IOException closeException)
          { /** ignored! */ }

          Log.v("connection failed. " + e.getMessage());
          throw e;
        }

        Log.v("connection established. waiting for serial link to uC to stabilize...");
        // Fixed 500 ms pause before connect() returns, during which nothing can be sent.
        SystemClock.sleep(500);

        Log.v("ready to communicate!");
      }
    }, cb);
  }
}
