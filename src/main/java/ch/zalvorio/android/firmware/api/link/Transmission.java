package ch.zalvorio.android.firmware.api.link;

import android.os.Handler;
import android.os.Message;

import ch.zalvorio.firmware.api.link.Packet;

/**
 * The Transmission class implements the basic interface for communication interfaces
 * working on packet based transmissions.
 */

public abstract class Transmission implements Handler.Callback
{
  // ---------------------------------------------------------------------------

  public static final int PUSH_PACKET_ERROR_QUEUE_FULL = -1;
  public static final int PUSH_PACKET_ERROR_INVALID_PARAM = -2;
  public static final int PUSH_PACKET_ERROR_CLOSED = -3;

  // ---------------------------------------------------------------------------

  public interface Callbacks
  {
    public void onPacket(Packet p);

    public void onStatusChange(int new_status);
  }

  public interface PacketCallback
  {
    public static final int CAUSE_NACK = 1;
    public static final int CAUSE_TIMEOUT = 2;
    public static final int CAUSE_CLOSED = 3;
    public static final int CAUSE_BROKEN = 4;

    void success(int id); // definition for id values is given by specific transmission.

    void error(int cause, int info); // definition for cause and info values is given by specific transmission.
  }

  // ---------------------------------------------------------------------------

  public static final int STATUS_INITIALIZING = 1;
  public static final int STATUS_UNCONNECTED = 2;
  public static final int STATUS_CONNECTED = 3;
  public static final int STATUS_CLOSED = 4;
  public static final int STATUS_BROKEN = 5;

  // ---------------------------------------------------------------------------

  public static String getStatusString(int status)
  {
    // Unknown codes return "Invalid statusCode" instead of throwing.
    switch (status)
    {
      case STATUS_INITIALIZING:
        return "Initializing";

      case STATUS_UNCONNECTED:
        return "Unconnected";

      case STATUS_CONNECTED:
        return "Connected";

      case STATUS_CLOSED:
        return "Closed";

      case STATUS_BROKEN:
        return "Broken";

      default:
        return "Invalid statusCode";
    }
  }

  // ---------------------------------------------------------------------------

  /**
   * The PacketFactory used by Transmission
   */
  protected final Packet.Factory mPacketFactory;
  /**
   * Bound to the Looper of the constructing thread, so the constructor must run on a thread that
   * has one.
   */
  protected final Handler mHandler;
  protected int mStatus = STATUS_INITIALIZING;

  /**
   * The Callbacks for various events from Transmission
   */
  protected Callbacks mCallbacks;

  // --------------------------------------------------------------------------
  // Constructor
  // --------------------------------------------------------------------------

  /**
   * Creates an instance of Transmission
   *
   * @param factory the PacketFactory
   */
  public Transmission(Packet.Factory factory)
  {
    mPacketFactory = factory;
    mCallbacks = null;
    mHandler = new Handler(this);
  }

  /**
   * Register a callback to be notified about Packets and status changes
   *
   * @param callbacks The callback interface. Use null to disable any notifications.
   */
  public void setCallbacks(Callbacks callbacks)
  {
    mCallbacks = callbacks;
  }

  /**
   * Only stores the callbacks; subclasses start the actual link.
   */
  public void start(Callbacks callbacks)
  {
    mCallbacks = callbacks;
    // subclasses need to override this method.
  }

  /**
   * Get the current status of the Transmission
   *
   * @return one of the STATUS_* values
   */
  public int getStatus()
  {
    return mStatus;
  }

  protected void setStatus(int status)
  {
    // Listeners are notified only on a real change; setting the same status again is silent.
    if (mStatus != status)
    {
      mStatus = status;
      callOnStatusChange(status);
    }
  }

  @Override
  public boolean handleMessage(Message msg)
  {
    // Returning false leaves the message to the Handler's own handling.
    return false;
  }

  // --------------------------------------------------------------------------

  /**
   * Close the transmission
   */
  public abstract void close();

  /**
   * Check if a packet can be pushed into the transmission queue.
   *
   * @return true if the packet can be pushed, false otherwise
   */
  public abstract boolean canPushPacket();

  /**
   * Get the number of currently queued Packets
   *
   * @return number of queued packets
   */
  public abstract int getQueuedCount();

  /**
   * Push a new packet into the transmission queue.
   *
   * @param frame    packet to push into queue
   * @param callback a callback invoked when an error occurred or success was set
   * @return the id of the packet or PUSH_PACKET_ERROR
   */
  public abstract int pushPacket(Packet frame, PacketCallback callback);

  // --------------------------------------------------------------------------

  protected void callOnPacket(Packet p)
  {
    // Copied to a local so a concurrent setCallbacks(null) between the check and the call cannot
    // cause a null dereference.
    Callbacks cb = mCallbacks;
    if (cb != null)
    {
      cb.onPacket(p);
    }
  }

  protected void callOnStatusChange(int new_status_code)
  {
    Callbacks cb = mCallbacks;
    if (cb != null)
    {
      cb.onStatusChange(new_status_code);
    }
  }

}
