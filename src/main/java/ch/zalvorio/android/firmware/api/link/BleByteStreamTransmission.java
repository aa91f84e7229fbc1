/*
 * Opens a GATT connection to a Bluetooth LE device and exposes it as a pair of byte streams for
 * the StreamTransmission connect runnable. connectBle starts the connection, and the callbacks
 * then run a fixed chain: connected, services discovered, both characteristics found,
 * notifications enabled, descriptor write confirmed. Only that last step creates the streams and
 * releases the latch that connect() waits on. Any earlier failure sets a message and releases the
 * latch instead. Outgoing bytes are cut into chunks of at most 20 bytes, queued, and written one
 * at a time as the stack accepts them. Incoming notifications are queued for blocking reads.
 * Shared state is guarded by synchronizer.
 */
package ch.zalvorio.android.firmware.api.link;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

import ch.zalvorio.firmware.api.ble.BleConnectionPriorityManager;
import ch.zalvorio.firmware.api.link.Packet;
import ch.zalvorio.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

public class BleByteStreamTransmission extends StreamTransmission
{
  static final String TAG = "BleByteStreamTransmission";

  // --------------------------------------------------------------------------

  private final Context mContext;
  private final BluetoothDevice mDevice;
  /**
   * Applied in onDescriptorWrite once setup has succeeded, and only on API 21 and above.
   */
  private final BleConnectionPriorityManager.ConnectionPriority mBleConnectionPriority;

  // --------------------------------------------------------------------------

  private final Object synchronizer = new Object();

  /**
   * Ensures disconnect() is requested at most once per instance; it is never reset.
   */
  private boolean mBluetoothGattDisconnectCalled = false;
  /**
   * Set by connectBle and closed and set to null by the disconnect callback; checkWrite treats
   * null as no connection and drops queued chunks.
   */
  private BluetoothGatt mBluetoothGatt = null;
  /**
   * Stays null until the descriptor write succeeds; the callbacks use null to mean setup is still
   * running and non-null to mean the link is established.
   */
  private BleByteOutputStream mOStream = null;
  private BleByteInputStream mIStream = null;
  /**
   * Created with a count of one for each connect attempt; the first success or failure callback
   * releases it.
   */
  private CountDownLatch mConnectLatch;
  /**
   * A non-null value makes connect() throw with this text; callbacks set it only during setup.
   */
  private String connectFailMessage = null;

  private BluetoothGattService mByteStreamService = null;
  /**
   * The In characteristic delivers device data by notification; the Out characteristic receives
   * our writes.
   */
  private BluetoothGattCharacteristic mCharByteStreamIn = null;
  private BluetoothGattCharacteristic mCharByteStreamOut = null;

  // --------------------------------------------------------------------------

  public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

  /**
   * Creates an instance of BleByteStreamTransmission
   *
   * @param context used to connect to the gatt server
   * @param device the bluetooth device to communicate with
   * @param bleConnectionPriority the connection priority requested once connected
   * @param config configuration
   * @param factory the packet factory
   */
  public BleByteStreamTransmission(Context context,
                                   BluetoothDevice device,
                                   BleConnectionPriorityManager.ConnectionPriority bleConnectionPriority,
                                   StreamTransmission.Config config,
                                   Packet.Factory factory)
  {
    super(config, factory);

    mContext = context;
    mDevice = device;
    mBleConnectionPriority = bleConnectionPriority;
  }

  // --------------------------------------------------------------------------

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
  @Override
  protected void closeStreams()
  {
    // Streams are closed before disconnecting. Closing the input stream queues the close marker,
    // so a blocked reader throws "closed". Java monitors are reentrant, so this also runs safely
    // from onConnectionStateChange, which already holds synchronizer.
    synchronized (synchronizer)
    {
      if (mIStream != null)
      {
        mIStream.close();
      }

      if (mOStream != null)
      {
        try
        {
          mOStream.close();
        }
        catch (IOException e)
        {
          // ignored!
        }
      }

      // The flag means repeated calls, from close and again from the disconnect callback, send
      // only one disconnect request; the GATT object itself is closed in onConnectionStateChange.
      if (mBluetoothGatt != null && !mBluetoothGattDisconnectCalled)
      {
        mBluetoothGattDisconnectCalled = true;
        mBluetoothGatt.disconnect();
      }
    }
  }

  // --------------------------------------------------------------------------

  private final BleConnectionPriorityManager mBleConnectionPriorityManager = new BleConnectionPriorityManager()
  {
    @Override
    public boolean requestConnectionPriority(ConnectionPriority connectionPriority)
    {
      // Returns false with no GATT connection or below API 21. Otherwise it returns true once the
      // request is issued, without checking the platform's result.
      if ((mBluetoothGatt != null) && (Build.VERSION.SDK_INT >= 21))
      {
        mBluetoothGatt.requestConnectionPriority(getInt(connectionPriority));
        return true;
      }

      return false;
    }

    @RequiresApi(21)
    private int getInt(ConnectionPriority connectionPriority)
    {
      // LOW and HIGH map to their platform constants; any other value falls back to balanced.
      switch (connectionPriority)
      {
        case LOW:
          return BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER;

        case HIGH:
          return BluetoothGatt.CONNECTION_PRIORITY_HIGH;

        default:
          return BluetoothGatt.CONNECTION_PRIORITY_BALANCED;
      }
    }
  };

  /**
   * Priority changes made through this manager take effect only while a GATT connection exists.
   */
  public BleConnectionPriorityManager getBleConnectionPriorityManager()
  {
    return mBleConnectionPriorityManager;
  }

  // --------------------------------------------------------------------------

  private static final HashMap<String, Boolean> mConnectedDevices = new HashMap<>();

  /**
   * Refuses a null device, or an address already marked connected in the static map shared by all
   * instances. It marks the address before connecting so a second instance for the same device
   * fails. It then builds the callbacks and starts connectGatt with autoConnect false, and returns
   * at once; the outcome arrives later through mConnectLatch.
   */
  @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
  private void connectBle() throws IOException
  {
    if (mDevice == null)
    {
      throw new IOException("device is null!");
    }

    synchronized (synchronizer)
    {

      synchronized (mConnectedDevices)
      {
        Boolean c = mConnectedDevices.get(mDevice.getAddress());
        // An address not yet seen gives null, which allows a connect just as false does.
        if (c != null && c)
        {
          throw new IOException("already connected!");
        }
        mConnectedDevices.put(mDevice.getAddress(), true);
      }

      mConnectLatch = new CountDownLatch(1);

      BluetoothGattCallback gattCb = new BluetoothGattCallback()
      {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, final int status, int newState)
        {
          synchronized (synchronizer)
          {

            // Only a successful status together with the connected state moves on to discovery; an
            // error status or any other state is handled as a disconnect.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED)
            {
              Log.d("onConnectionStateChange: connected");

              // Discover GATT Services on connect
              mBluetoothGatt.discoverServices();
            }
            else
            {
              Log.d("onConnectionStateChange: disconnected");

              // With no output stream, setup never finished, so the failure is recorded and
              // connect() is woken, and connect() then clears the map entry. Otherwise an
              // established link dropped, so the entry is cleared here and the streams are closed.
              if (mOStream == null)
              {
                connectFailMessage = "cannot connect to device!";
                mBluetoothGatt.close();
                // With the field now null, checkWrite drops pending chunks, closeStreams skips
                // disconnect, and the priority manager returns false.
                mBluetoothGatt = null;

                mConnectLatch.countDown();
              }
              else
              {
                mBluetoothGatt.close();
                mBluetoothGatt = null;

                synchronized (mConnectedDevices)
                {
                  mConnectedDevices.put(mDevice.getAddress(), false);
                }

                // Reentrant on synchronizer; a blocked reader gets "closed" and further writes
                // throw.
                closeStreams();
              }
            }

          }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
          synchronized (synchronizer)
          {

            if (status == BluetoothGatt.GATT_SUCCESS)
            {
              // Once streams exist, a later discovery result is ignored.
              if (mOStream == null) // not reconnect
              {
                mByteStreamService = gatt.getService(UUID.fromString("00004200-F366-40B2-AC37-70CCE0AA83B1"));

                if (mByteStreamService != null)
                {
                  mCharByteStreamIn = mByteStreamService.getCharacteristic(UUID.fromString("00004201-F366-40B2-AC37-70CCE0AA83B1"));
                  mCharByteStreamOut = mByteStreamService.getCharacteristic(UUID.fromString("00004202-F366-40B2-AC37-70CCE0AA83B1"));
                }

                // Setup fails if either characteristic is missing, which covers a missing service,
                // because the lookups are then skipped.
                if (mCharByteStreamIn == null || mCharByteStreamOut == null)
                {
                  connectFailMessage = "cannot get characteristics!";
                  mConnectLatch.countDown();
                }
                else
                {
                  // Writes are not acknowledged by the device; pacing comes from
                  // onCharacteristicWrite calling checkWrite.
                  mCharByteStreamOut.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                  // Enabling locally only routes notifications to onCharacteristicChanged; the
                  // descriptor write tells the device to send them, and its result arrives in
                  // onDescriptorWrite.
                  if (mBluetoothGatt.setCharacteristicNotification(mCharByteStreamIn, true))
                  {
                    BluetoothGattDescriptor descriptor = mCharByteStreamIn.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    mBluetoothGatt.writeDescriptor(descriptor);
                  }
                  else
                  {
                    // enabling notifications failed
                    connectFailMessage = "cannot enable notifications!";
                    mConnectLatch.countDown();
                  }
                }
              }
            }
            else
            {
              if (mOStream == null)  // not reconnect
              {
                connectFailMessage = "cannot discover services!";
                mConnectLatch.countDown();
              }
            }

          }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
          // Only completions on the output characteristic drive the send queue.
          if (mCharByteStreamOut.getUuid().equals(characteristic.getUuid()))
          {
            synchronized (synchronizer)
            {
              if (mOStream != null) // not reconnect
              {
                // Each finished write frees the stack, so the next queued chunk can be sent.
                mOStream.checkWrite();
              }
            }
          }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
          if (mCharByteStreamIn.getUuid().equals(descriptor.getCharacteristic().getUuid()))
          {
            synchronized (synchronizer)
            {
              if (mOStream == null) // not reconnect
              {
                // Both streams are created before the latch is released, so connect() sees
                // mOStream as non-null on success.
                if (status == BluetoothGatt.GATT_SUCCESS) // descriptor write successful = connection really completed
                {
                  mIStream = new BleByteInputStream();
                  mOStream = new BleByteOutputStream();
                  mConnectLatch.countDown();

                  // request the configured connection priority
                  if (Build.VERSION.SDK_INT >= 21)
                  {
                    mBleConnectionPriorityManager.requestConnectionPriority(mBleConnectionPriority);
                  }
                }
                else
                {
                  connectFailMessage = "cannot write ccc!";
                  mConnectLatch.countDown();
                }
              }
            }
          }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
          // Notifications that arrive before the input stream exists are dropped.
          if (mCharByteStreamIn.getUuid().equals(characteristic.getUuid()))
          {
            if (mIStream != null)
            {
              mIStream.offer(characteristic.getValue());
            }
          }
        }
      };

      // From API 23 the overload that forces LE transport is used.
      if (Build.VERSION.SDK_INT >= 23)
      {
        mBluetoothGatt = mDevice.connectGatt(mContext, false, gattCb, BluetoothDevice.TRANSPORT_LE); // API >= 23 forces LE transport
      }
      else
      {
        mBluetoothGatt = mDevice.connectGatt(mContext, false, gattCb);
      }
    }
  }


  // --------------------------------------------------------------------------

  @Override
  public void start(Callbacks cb)
  {
    // The getters lock synchronizer because the streams are assigned on the GATT callback thread.
    super.start(new ConnectRunnable()
    {
      @Override
      public InputStream getInputStream()
      {
        synchronized (synchronizer)
        {
          return mIStream;
        }
      }

      @Override
      public OutputStream getOutputStream()
      {
        synchronized (synchronizer)
        {
          return mOStream;
        }
      }

      @Override
      public void connect() throws IOException
      {
        connectBle();

        Log.v("connection process started ... waiting until connection has been established ...");
        try
        {
          // Waits with no timeout until a callback releases the latch.
          mConnectLatch.await();
        }
        catch (InterruptedException e)
        {
          Log.e("interrupted");
          throw new IOException("interrupted");
        }

        synchronized (synchronizer)
        {
          // The latch is released on success only after mOStream is set, so a null here also means
          // failure; clearing the map entry lets a later attempt connect.
          if (connectFailMessage != null || mOStream == null)
          {
            synchronized (mConnectedDevices)
            {
              mConnectedDevices.put(mDevice.getAddress(), false);
            }
            Log.e("connect failed due to: " + ((connectFailMessage != null) ? connectFailMessage : "error connecting!"));
            throw new IOException(((connectFailMessage != null) ? connectFailMessage : "error connecting!"));
          }
        }

        Log.v("ready to communicate!");
      }
    }, cb);
  }


  // --------------------------------------------------------------------------
  // --------------------------------------------------------------------------
  // --------------------------------------------------------------------------


  protected class BleByteOutputStream extends OutputStream
  {
    // a blocking queue being shared between the writing thread and the ble thread
    // when no error occurs, this queue automatically sleeps the writing thread if ble io is slow

    protected BlockingQueue<byte[]> queue = new ArrayBlockingQueue<byte[]>(8);
    /**
     * Read and written under synchronizer; doWrite checks it before queueing.
     */
    boolean closed = false;
    /**
     * Reused buffer for write(int); it is safe because doWrite copies before queueing.
     */
    byte[] byte1 = new byte[1];

    /**
     * Sets the flag and then clears the queue, so chunks not yet sent are dropped.
     */
    @Override
    public void close() throws IOException
    {
      synchronized (synchronizer)
      {
        closed = true;
      }

      queue.clear();
    }

    /**
     * Drains the queue from its head. A chunk is removed only after writeCharacteristic accepts
     * it, so a rejected chunk stays first and is retried by the next onCharacteristicWrite or
     * doWrite. Empty chunks and chunks queued while disconnected are discarded. Running under
     * synchronizer stops the writer thread and the callback thread from interleaving setValue and
     * writeCharacteristic on the shared characteristic.
     */
    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
    void checkWrite()
    {
      synchronized (synchronizer)
      {
        // check queue to see whether there is something to write to ble
        while (true)
        {
          byte[] b = queue.peek();
          if (b == null)
          {
            break;
          }
          else if (b.length <= 0) // empty element: nothing to write
          {
            queue.poll(); // dequeue
            continue;
          }
          else if (mBluetoothGatt == null)
          {
            // not connected (any more)
            queue.poll(); // dequeue
            continue;
          }
          else
          {
            mCharByteStreamOut.setValue(b);

            if (mBluetoothGatt.writeCharacteristic(mCharByteStreamOut)) // data written successfully to android ble stack
            {
              queue.poll(); // dequeue
            }
            else // android ble stack busy. onCharacteristicWrite() will call this method to write the next packet
            {
              break;
            }
          }
        }
      }
    }

    /**
     * Copies the slice, because the caller may reuse its buffer after return. put blocks while the
     * queue already holds its capacity of 8 chunks; for example, a ninth chunk waits until
     * checkWrite removes one.
     */
    void doWrite(byte[] b, int off, int len) throws IOException
    {
      byte[] bo;
      if (off == 0 && len == b.length)
      {
        bo = b.clone();
      }
      else
      {
        bo = new byte[len];
        System.arraycopy(b, off, bo, 0, len);
      }

      synchronized (synchronizer)
      {
        if (closed)
        {
          throw new IOException("closed");
        }
      }

      try
      {
        queue.put(bo);
        // Starts sending right away if the stack is idle; otherwise the write callback continues
        // the drain.
        checkWrite(); // ensure that there is something to write
      }
      catch (InterruptedException e)
      {
        throw new IOException("interrupted");
      }
    }

    @Override
    public void write(int b) throws IOException
    {
      byte1[0] = (byte) b;
      doWrite(byte1, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
      // Splits the data into chunks of at most 20 bytes, each queued and written separately: 45
      // bytes become 20, 20 and 5. A len of 0 queues nothing.
      while (len > 0)
      {
        int tw = len;
        if (tw > 20) tw = 20;

        doWrite(b, off, tw);

        off += tw;
        len -= tw;
      }
    }
  }


  // --------------------------------------------------------------------------
  // --------------------------------------------------------------------------
  // --------------------------------------------------------------------------


  protected class BleByteInputStream extends InputStream
  {
    // a blocking queue being shared between the receiving thread and the ble thread
    // a zero-length element may be added by the ble thread when disconnected
    // when no error occurs, this queue automatically sleeps the reading thread when no more input is present

    protected BlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();
    /**
     * Keeps the unread part of a notification across read calls.
     */
    protected ByteBuffer current = null;
    byte[] byte1 = new byte[1];

    /**
     * Empty values are dropped, so only close() can queue the zero-length close marker. The
     * unbounded queue never rejects an offer.
     */
    void offer(byte[] b)
    {
      if (b.length > 0)
      {
        queue.offer(b);
      }
    }

    @Override
    public void close()
    {
      // The marker is queued behind any pending data, so earlier notifications are still read
      // first.
      queue.offer(new byte[0]); // poison element (zero length array)
    }

    /**
     * Loops until all len bytes are filled, blocking on the queue, so it never returns a short
     * count; it throws on the close marker or an interrupt. For len 30 with 20-byte notifications,
     * it copies 20 from the first, drops the drained buffer, takes the second, copies 10, and
     * leaves 10 in current for the next call. A len of 0 returns 0 without blocking.
     */
    int doRead(@NonNull byte[] b, int off, int len) throws IOException
    {
      int read = 0;
      while (len > 0)
      {
        // get the next element from the queue, if available
        if (current == null)
        {
          try
          {
            byte[] ele = queue.take(); // will block as long as no data is available
            if (ele.length == 0) // poison element check
            {
              throw new IOException("closed");
            }
            current = ByteBuffer.wrap(ele);
          }
          catch (InterruptedException e)
          {
            throw new IOException("interrupted");
          }
        }

        // read the next element
        if (current != null)
        {
          int rem = current.limit() - current.position();
          if (rem > 0)
          {
            if (rem > len) rem = len;
            current.get(b, off, rem);
            off += rem;
            len -= rem;
            read += rem;
          }
          else
          {
            current = null;
          }
        }

      }

      return read;
    }

    @Override
    public int read() throws IOException
    {
      // The mask turns the signed byte into 0..255.
      return (doRead(byte1, 0, 1) == 1) ? (byte1[0] & 0xff) : -1;
    }

    @Override
    public int read(@NonNull byte[] b, int off, int len) throws IOException
    {
      return doRead(b, off, len);
    }
  }
}
