/*
 * Carries packets over a connected input/output stream pair as framed, CRC-checked frames, with
 * acknowledgement, retransmission and resynchronisation. A Transmitter thread opens the connection
 * through a ConnectRunnable and then writes work units from a priority queue. A Receiver thread
 * parses incoming bytes into frames and detects runs of sync bytes. Both threads report only by
 * posting messages to mHandler, and handleMessage reacts to them by updating the queued and
 * pending frame collections, the pending byte count, the used sequence numbers and the duplicate
 * history. A pushed packet waits in mQueuedFrames, becomes pending once it fits the limits, and
 * ends in a success or error callback when it is acknowledged, rejected, timed out or dropped by a
 * close.
 */
package ch.zalvorio.android.firmware.api.link;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import ch.zalvorio.firmware.api.link.Crc;
import ch.zalvorio.firmware.api.link.Packet;
import ch.zalvorio.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Subclasses supply the Config values and closeStreams; the connection itself is opened through
 * the ConnectRunnable given to start.
 */
public abstract class StreamTransmission extends Transmission
{
	final static String TAG = "StreamTransmission";
	
	/**
	 * Tuning values read by both threads and by the frame bookkeeping. ACKNOWLEDGE_TIMEOUT and
	 * OVERLOAD_PAUSE_DURATION are milliseconds, because they are added to SystemClock.uptimeMillis
	 * and passed to Thread.sleep.
	 */
	public static abstract class Config
	{
		/**
		 * Upper bound on frames that have been handed to the transmitter and still wait for an
		 * ACK; tryTransmitFrames stops when one more would exceed it.
		 */
		public int MAX_PENDING_FRAMES;
		/**
		 * Once this many frames wait in mQueuedFrames, pushPacketInternal returns
		 * PUSH_PACKET_ERROR_QUEUE_FULL and canPushPacket returns false.
		 */
		public int MAX_QUEUED_FRAMES;
		/**
		 * Upper bound on the summed full frame sizes (head, payload and CRC16) of all pending
		 * frames.
		 */
		public int MAX_PENDING_BYTES;
		/**
		 * Longer payloads are truncated when a frame is built, and received heads whose length
		 * exceeds HEAD_LENGTH + 2 + MAX_PAYLOAD are rejected.
		 */
		public int MAX_PAYLOAD;
		public int ACKNOWLEDGE_TIMEOUT;
		public int MAX_TRANSMIT_RETRIES;
		/**
		 * Number of identical sync bytes written per sync request or answer.
		 */
		public int SYNC_LENGTH;
		/**
		 * Minimum run of identical received bytes that the Receiver reports as a sync request or
		 * answer.
		 */
		public int SYNC_THRESHOLD;
		public int OVERLOAD_PAUSE_DURATION;
		/**
		 * Serves both as the size of the duplicate-detection history and as the number of empty
		 * packets pushed right after the connection is established.
		 */
		public int SEQ_NUM_HISTORY_LENGTH;
	}
	
	/**
	 * connect runs once on the transmitter thread; the stream getters are only called after it
	 * returns without throwing. Any exception ends the connection attempt with MSG_CONN_FAILED.
	 */
	public static interface ConnectRunnable
	{
		public void connect() throws Exception;
		public InputStream getInputStream();
		public OutputStream getOutputStream();
	}
	
	protected static final int MSG_CONN_ESTABLISHED = 100;
	protected static final int MSG_CONN_FAILED = 101;
	
	protected static final int MSG_THREAD_TX_TERMINATED = 300;
	protected static final int MSG_THREAD_RX_TERMINATED = 301;
	
	/**
	 * Posted by the Receiver thread.
	 */
	protected static final int MSG_BT_FRAME_RECEIVED = 200;
	protected static final int MSG_BT_FRAME_RX_BADHEAD = 201;
	protected static final int MSG_BT_FRAME_RX_BADDATA = 202;
	protected static final int MSG_BT_FRAME_RX_ACK = 203;
	protected static final int MSG_BT_FRAME_RX_SYNC_RQ = 204;
	protected static final int MSG_BT_FRAME_RX_SYNC_ANS = 205;

	/**
	 * MSG_BT_FRAME_TRANSMITTED and MSG_BT_FRAME_TRANSMIT_FAIL come from the Transmitter thread;
	 * MSG_BT_FRAME_ACK_TO is scheduled by PendingFrame.sent.
	 */
	protected static final int MSG_BT_FRAME_TRANSMITTED = 210;
	protected static final int MSG_BT_FRAME_TRANSMIT_FAIL = 211;
	protected static final int MSG_BT_FRAME_ACK_TO = 212;
	
	/**
	 * Set in start and cleared in checkClosed; PendingFrame takes a null value as a closed
	 * connection.
	 */
	protected Transmitter mTransmitter;
	protected Receiver mReceiver;
	
	protected final Config mConfig;
	
	/**
	 * Sequence numbers of the most recently delivered packets, oldest first, used to drop
	 * retransmitted duplicates.
	 */
	final Queue<Integer> mLastSeqNums = new ArrayDeque<Integer>();
	
	/**
	 * Wire layout: byte 0 is the frame type, byte 1 the total frame length for data frames or the
	 * ACK kind for ACK frames, byte 2 the sequence number, byte 3 a Crc.CRC7Calc value over bytes
	 * 0 to 2. Data frames follow with the payload and a two-byte Crc.CRC16Calc value stored low
	 * byte first; ACK frames are only the four head bytes.
	 */
	protected static class Frame implements Parcelable
	{
		public static final byte HEAD_DATA = 0x5A; //0b01011010
		public static final byte HEAD_DATA_NOACK = 0x55; //0b01010101
		
		public static final byte HEAD_ACK = (byte) 0xA5; //0b10100101
		
		public static final byte ACK = (byte) 0xDA; //0b11011010
		public static final byte NACK = (byte) 0x93; //0b10010011
		public static final byte NACK_OL = (byte) 0x26; //0b00100110
		
		/**
		 * A run of these bytes forms a sync burst; checkHead never accepts them as a head and does
		 * not log them.
		 */
		public static final byte SYNC_RQ_VALUE = (byte) 0xFF;
		public static final byte SYNC_ANS_VALUE = (byte) 0x00;
		
		public static final int HEAD_LENGTH = 4;
		
		public static final int TYPE_INVALID = -1;
		public static final int TYPE_DATA = 1;
		public static final int TYPE_DATA_NOACK = 2;
		public static final int TYPE_ACK = 3;
		
		public byte[] data = null;
		
		public static final Parcelable.Creator<Frame> CREATOR = new Parcelable.Creator<Frame>()
		{
			@Override
			public Frame createFromParcel(Parcel in)
			{
				return new Frame(in);
			}

			@Override
			public Frame[] newArray(int size)
			{
				return new Frame[size];
			}
		};
		
		@Override
		public int describeContents()
		{
			return 0;
		}
		
		/**
		 * Looks only at the first byte, so it does not check that the rest of the head is present
		 * or valid; a null buffer gives TYPE_INVALID.
		 */
		public static int determineType(byte[] buffer,
				int ofs)
		{
			int ret = TYPE_INVALID;
			
			if (buffer != null)
			{	
				switch (buffer[ofs + 0])
				{
					case HEAD_DATA:
						ret = TYPE_DATA;
						break;

					case HEAD_DATA_NOACK:
						ret = TYPE_DATA_NOACK;
						break;
					
					case HEAD_ACK:
						ret = TYPE_ACK;
						break;
				}
			}
			
			return ret;
		}
		
		/**
		 * True only for an exact ACK byte, so both NACK and NACK_OL yield false.
		 */
		public static boolean determineAckNack(byte[] buffer, int ofs)
		{
			return buffer[ofs + 1] == ACK;
		}
		
		public static boolean determineNackOverload(byte[] buffer, int ofs)
		{
			return buffer[ofs + 1] == NACK_OL;
		}
		
		/**
		 * For data frames byte 1 is read unsigned as the whole frame length, for example 16 for a
		 * 10-byte payload. ACK frames always count HEAD_LENGTH bytes, and an unknown type gives 0.
		 */
		public static int determineLength(byte[] buffer, int ofs)
		{
			int ret = 0;
			
			switch (determineType(buffer, ofs))
			{
				case TYPE_DATA:
				case TYPE_DATA_NOACK:
					ret = (buffer[ofs + 1] & 0xFF);
					break;
				case TYPE_ACK:
					ret = HEAD_LENGTH;
					break;
			}
			
			return ret;
		}
		
		public int getType()
		{
			return determineType(data, 0);
		}
		
		/**
		 * Accepts a head only when its type byte is known, its CRC byte matches bytes 0 to 2, and
		 * either its length is in range (data) or its ACK byte is one of the three known kinds.
		 * Example with max_payload 100: data lengths 6 to 106 pass. The buffer must hold four
		 * bytes from ofs.
		 */
		public static boolean checkHead(byte[] buffer, int ofs,
				boolean verbose, int max_payload)
		{
			boolean head_valid = false;
			
			if (buffer[ofs + 0] == HEAD_DATA
					||
				buffer[ofs + 0] == HEAD_DATA_NOACK)
			{
				if (buffer[ofs + 3] != Crc.CRC7Calc(buffer, ofs, 3))
				{
					if (verbose)
					{
						Log.d("Head CRC does not match!");
					}
				}
				else
				{
					int len = (buffer[ofs + 1] & 0xFF);
					
					// Six bytes is the smallest data frame: the head plus the CRC16 with an empty
					// payload.
					if (len < HEAD_LENGTH + 2)
					{
						if (verbose)
						{
							Log.d("Data Frame too short! (" + len + ")");
						}
					}
					else if (len > HEAD_LENGTH + 2 + max_payload)
					{
						if (verbose)
						{
							Log.d("Data Frame too long! (" + len + ")");
						}
					}
					else
					{
						head_valid = true;
					}
				}
			}
			else if (buffer[ofs + 0] == HEAD_ACK)
			{
				if (buffer[ofs + 3] != Crc.CRC7Calc(buffer, ofs, 3))
				{
					if (verbose)
					{
						Log.d("Head CRC does not match!");
					}
				}
				else
				{
					if (buffer[ofs + 1] == ACK
							||
						buffer[ofs + 1] == NACK)
					{
						head_valid = true;
					}
					else if (buffer[ofs + 1] == NACK_OL)
					{
						// overload NACK is acceptable as well
						head_valid = true;
					}
					else
					{
						if (verbose)
						{
							Log.d("Invalid ACK type! (" + buffer[ofs + 1] + ")");
						}
					}
				}
			}
			// sync bytes are no valid head, but are not reported either
			else if (buffer[ofs + 0] != SYNC_RQ_VALUE
					&&
					 buffer[ofs + 0] != SYNC_ANS_VALUE)
			{
				if (verbose)
				{
					Log.d("Invalid Frame type! (" + buffer[ofs + 0] + ")");
				}
			}
			
			return head_valid;
		}
		
		/**
		 * Expects a head already accepted by checkHead and the whole frame in the buffer from ofs.
		 * Example: length byte 16 gives data_len 10, and the CRC is read from ofs + 14 (low byte)
		 * and ofs + 15 (high byte).
		 */
		public static boolean checkData(byte[] buffer, int ofs,
				boolean verbose)
		{
			boolean data_valid = false;
				
			final int data_len = determineLength(buffer, ofs) - HEAD_LENGTH - 2;
			
			int crc_value = 0;
			crc_value |= (buffer[ofs + HEAD_LENGTH + data_len + 0] & 0x000000FF);
			crc_value |= (buffer[ofs + HEAD_LENGTH + data_len + 1] & 0x000000FF) << 8;
			
			if (crc_value == Crc.CRC16Calc(buffer,
					ofs + HEAD_LENGTH, data_len))
			{
				data_valid = true;
			}
			else
			{
				if (verbose)
				{
					Log.d("Data CRC does not match!");
				}
			}
			
			return data_valid;
		}
		
		/**
		 * A null payload gives an empty data frame of six bytes; the connection priming in
		 * handleMessage relies on this. The sequence number is stored as its low eight bits.
		 */
		public Frame(int seq_num, Packet payload, int max_payload)
		{
			int size = 0;
			
			if (payload != null)
			{
				size = payload.getSize();
			}
			
			if (size > max_payload)
			{
				// oversized payloads are truncated
				size = max_payload;
				Log.e("Payload size must be lower than MAX_PAYLOAD (" + max_payload + ")");
			}
			
			// head + payload + crc16
			data = new byte[HEAD_LENGTH + size + 2];
			
			data[0] = HEAD_DATA;
			// Total length including head and CRC, for example 16 for a 10-byte payload; receivers
			// read it back unsigned.
			data[1] = (byte) (HEAD_LENGTH + 2 + size);
			data[2] = (byte) seq_num;
			// Must follow the writes to bytes 0 to 2, because the head CRC covers them.
			data[3] = Crc.CRC7Calc(data, 3);
			
			if (payload != null)
			{
				payload.toBuffer(data, HEAD_LENGTH);
			}
			
			// The CRC covers only the payload bytes, and is stored low byte first, which is the
			// order checkData and isDataValid read.
			final int crc = Crc.CRC16Calc(data, HEAD_LENGTH, size);
			data[HEAD_LENGTH + size + 0] = (byte) crc;
			data[HEAD_LENGTH + size + 1] = (byte) (crc >> 8);
		}
		
		/**
		 * Same layout as the Packet constructor. The CRC16 is computed on the source range, which
		 * holds the same bytes that were just copied.
		 */
		public Frame(int seq_num, byte[] payload, int ofs, int size,
				int max_payload)
		{
			if (size > max_payload)
			{
				// oversized payloads are truncated
				size = max_payload;
				Log.e("Payload size must be lower than MAX_PAYLOAD (" + max_payload + ")");
			}
			
			data = new byte[HEAD_LENGTH + size + 2];
			
			data[0] = HEAD_DATA;
			data[1] = (byte) (HEAD_LENGTH + 2 + size);
			data[2] = (byte) seq_num;
			data[3] = Crc.CRC7Calc(data, 3);
			
			System.arraycopy(payload, ofs, data, HEAD_LENGTH, size);
			
			final int crc = Crc.CRC16Calc(payload, ofs, size);
			data[HEAD_LENGTH + size + 0] = (byte) crc;
			data[HEAD_LENGTH + size + 1] = (byte) (crc >> 8);
		}
		
		public Frame(int seq_num, byte[] payload, int size, int max_payload)
		{
			this(seq_num, payload, 0, size, max_payload);
		}

		public Frame(int seq_num, byte[] payload, int max_payload)
		{
			this(seq_num, payload, 0, payload.length, max_payload);
		}

		/**
		 * Builds a four-byte ACK or NACK head with no length byte; NACK_OL frames are never
		 * produced here.
		 */
		public Frame(int seq_num, boolean ack)
		{
			data = new byte[HEAD_LENGTH];
			
			data[0] = HEAD_ACK;
			data[1] = (ack ? ACK : NACK);
			
			data[2] = (byte) seq_num;
			data[3] = Crc.CRC7Calc(data, 3);
		}
		
		/**
		 * Copies the range, so the Receiver can reuse its buffer after handing the frame off.
		 */
		public Frame(byte[] raw_data, int ofs, int len)
		{
			data = Arrays.copyOfRange(raw_data, ofs, ofs + len);
		}
		
		/**
		 * Reads a length prefix and then the bytes, the same order writeToParcel writes them; both
		 * must change together.
		 */
		private Frame(Parcel in)
		{
			data = new byte[in.readInt()];
			in.readByteArray(data);
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			dest.writeInt(data.length);
			dest.writeByteArray(data);
		}
		
		/**
		 * Unsigned, so the value is in 0 to 255.
		 */
		public int getSeqNum()
		{
			return data[2] & 0x000000FF;
		}
		
		/**
		 * ACK frames report a length of 4, below the six-byte minimum, so their size and payload
		 * are empty.
		 */
		public int getSize()
		{
			int length = determineLength(data, 0);
			
			if (length >= HEAD_LENGTH + 2)
			{
				return length - HEAD_LENGTH - 2;
			}
			else
			{
				return 0;
			}
		}
		
		public byte[] getPayload()
		{
			return Arrays.copyOfRange(data, HEAD_LENGTH, HEAD_LENGTH + getSize());
		}
		
		public boolean isAck()
		{
			if (getType() == TYPE_ACK)
			{
				return determineAckNack(data, 0);
			}
			else
			{
				return false;
			}
		}

		public boolean isNack()
		{
			return (getType() == TYPE_ACK)
					&&
					(! determineAckNack(data, 0));
		}
		
		/**
		 * Only a NACK whose second byte is NACK_OL counts; a plain ACK is never an overload.
		 */
		public boolean isNackOverload()
		{
			if (isNack())
			{
				return determineNackOverload(data, 0);
			}
			
			return false;
		}

		public boolean isHeadValid(int max_payload)
		{
			return checkHead(data, 0, false, max_payload);
		}
		
		/**
		 * Takes the payload length from the array length rather than the length byte, so it checks
		 * the frame as stored.
		 */
		public boolean isDataValid()
		{
			final int data_len = data.length - HEAD_LENGTH - 2;
			
			int crc_value = 0;
			crc_value |= (data[HEAD_LENGTH + data_len + 0] & 0x000000FF);
			crc_value |= (data[HEAD_LENGTH + data_len + 1] & 0x000000FF) << 8;
			
			if (crc_value == Crc.CRC16Calc(data,
					HEAD_LENGTH, data_len))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		
		public boolean isValidDataFrame(int max_payload)
		{
			if (isHeadValid(max_payload)
					&&
					(getType() == TYPE_DATA
							||
					 getType() == TYPE_DATA_NOACK))
			{
				return isDataValid();
			}
			else
			{
				return false;
			}
		}
	}
	
	/**
	 * Opens the connection, then is the only writer of the output stream, taking work units in
	 * priority order and reporting data-frame outcomes and its own end through the handler.
	 */
	protected static class Transmitter extends Thread
	{
		final static String TAG = "Transmitter Thread";
		
		protected ConnectRunnable mConnectRunnable;
		protected Handler mHandler;
		
		protected OutputStream mOStream = null;
		/**
		 * Guarded by this object's lock because the main side reads it through getInputStream.
		 */
		protected InputStream mIStream = null;
		
		protected boolean mTerminated = false;
		
		/**
		 * Ordered by WorkUnit.compareTo, so take always returns the most urgent unit.
		 */
		protected final PriorityBlockingQueue<WorkUnit> mQueue = new PriorityBlockingQueue<WorkUnit>();
		
		protected final Config mConfig;
		
		protected static class WorkUnit implements Comparable<WorkUnit>
		{
			/**
			 * Declaration order is the priority order: TERMINATE beats everything, then PAUSE, the
			 * sync kinds, ACK frames, and data frames last.
			 */
			public enum Kind
			{
				TERMINATE,
				PAUSE,
				SYNC_ANSWER,
				SYNC_REQUEST,
				
				ACK,
				
				FRAME;
			}
			
			/**
			 * Tie-breaker that keeps units of the same kind in the order they were queued.
			 */
			protected final long seq;
			protected final Kind kind;
			protected final Frame frame;
			
			public WorkUnit(long seq, Kind kind)
			{
				this.seq= seq;
				this.kind = kind;
				this.frame = null;
			}
			
			public WorkUnit(long seq, Kind kind, Frame frame)
			{
				this.seq= seq;
				this.kind = kind;
				this.frame = frame;
			}
			
			public Kind getKind()
			{
				return kind;
			}
			
			public Frame getFrame()
			{
				return frame;
			}
			
			/**
			 * Example: a FRAME with seq 3 and an ACK with seq 7 are taken ACK first, because the
			 * kind is compared before seq.
			 */
			@Override
			public int compareTo(WorkUnit b)
			{
				int r = kind.compareTo(b.kind);
				if (r == 0)
				{
					r = Long.valueOf(seq).compareTo(b.seq);
				}
				return r;
			}
		}
		
		protected final StatisticsLogger.Double out_bytes_per_sec =
			new StatisticsLogger.Double(
					StatisticsLogger.Type.THROUGHPUT, 5000)
			{	
				@Override
				public void log(java.lang.Double value, double dt, java.lang.Double min, java.lang.Double max)
				{
					Log.d(String.format("writing: %.1fkB/s", value / 1024))
					;
				}
			};
			
		/**
		 * Counter giving each queued unit its increasing seq value.
		 */
		protected long rq_seq = 0;
		
		public Transmitter(Handler handler, ConnectRunnable connectRunnable, Config config)
		{
			super("Stream TX Thread");

			mHandler = handler;
			mConnectRunnable = connectRunnable;
			mConfig = config;
		}
		
		/**
		 * On connect failure, MSG_CONN_FAILED and then MSG_THREAD_TX_TERMINATED are posted and the
		 * thread ends. On success it stores the streams, posts MSG_CONN_ESTABLISHED and serves the
		 * queue until TERMINATE or a write error. Unsent data frames are then failed, and
		 * MSG_THREAD_TX_TERMINATED is always the last message it posts.
		 */
		@Override
		public void run()
		{
			try
			{
				mConnectRunnable.connect();
			}
			catch(Exception e)
			{	
				mHandler.obtainMessage(MSG_CONN_FAILED).sendToTarget();
				mHandler.obtainMessage(MSG_THREAD_TX_TERMINATED).sendToTarget();
				mHandler = null;
				
				return;
			}
			
			mOStream = mConnectRunnable.getOutputStream();
			
			// Publishes the input stream under the lock before MSG_CONN_ESTABLISHED is posted,
			// since that message's handler fetches it through getInputStream.
			synchronized (this)
			{
				mIStream = mConnectRunnable.getInputStream();
			}
			
			mConnectRunnable = null;
			
			mHandler.obtainMessage(MSG_CONN_ESTABLISHED).sendToTarget();
			
			boolean running = true;
			
			while (running)
			{
				try
				{
					WorkUnit wu = mQueue.take();
					WorkUnit.Kind k = wu.getKind();
					
					switch (k)
					{
						case TERMINATE:
							running = false;
							
							break;
							
						case PAUSE:
							// Merges back-to-back pauses into one sleep. PAUSE ranks above all
							// kinds but TERMINATE, so any other queued pauses sit at the head
							// unless a TERMINATE is waiting.
							while (true)
							{
								WorkUnit head = mQueue.peek();
								
								if (head == null
										||
										head.getKind() != WorkUnit.Kind.PAUSE)
								{
									break;
								}
								else
								{
									mQueue.remove(head);
								}
							}
							
							// An interrupt during the sleep is caught by the outer
							// InterruptedException handler and the loop goes on.
							sleep(mConfig.OVERLOAD_PAUSE_DURATION);
							break;
							
						case SYNC_ANSWER:
						case SYNC_REQUEST:
						{
							// SYNC_LENGTH must reach the peer's SYNC_THRESHOLD for the burst to be
							// recognised.
							byte byte_to_write = (k == WorkUnit.Kind.SYNC_ANSWER) ? Frame.SYNC_ANS_VALUE : Frame.SYNC_RQ_VALUE;
							// SYNC_LENGTH must reach the peer's SYNC_THRESHOLD for the burst to be
							// recognised.
							byte[] sync_bytes = new byte[mConfig.SYNC_LENGTH];
							Arrays.fill(sync_bytes, byte_to_write);
							mOStream.write(sync_bytes);
							mOStream.flush();
							
							out_bytes_per_sec.feed((double) sync_bytes.length);
							
							// drop all further queued sync requests and answers
							while (true)
							{
								WorkUnit head = mQueue.peek();
								
								if (head == null
										||
										(head.getKind() != WorkUnit.Kind.SYNC_ANSWER
												&&
										 head.getKind() != WorkUnit.Kind.SYNC_REQUEST))
								{
									break;
								}
								else
								{
									mQueue.remove(head);
								}
							}
							break;
						}
							
						case ACK:
						case FRAME:
							// A failed write ends the loop but still reports the data frame as
							// failed just below.
							boolean suc = false;
							
							Frame f = wu.getFrame();
							
							try
							{
								mOStream.write(f.data);
								
								out_bytes_per_sec.feed((double) f.data.length);
								
								suc = true;
							}
							catch (IOException ex)
							{
								running = false;
							}
							
							// Only data frames are reported back; ACK frames carry no pending
							// state on this side.
							if (f.getType() == Frame.TYPE_DATA
									||
									f.getType() == Frame.TYPE_DATA_NOACK)
							{
								Message msg =mHandler.obtainMessage(
										(suc
										 ? MSG_BT_FRAME_TRANSMITTED
										 : MSG_BT_FRAME_TRANSMIT_FAIL));
								
								// The handler uses this seq to find the matching PendingFrame.
								msg.getData().putInt("seq", f.getSeqNum());
								msg.sendToTarget();
							}
							break;
					}
				}
				catch (InterruptedException ex)
				{
					
				}
				catch (IOException ex)
				{
					running = false;
				}
			}
			
			// Drains what is left after the loop. Queued data frames get a failure message so
			// their PendingFrame entries resolve; ACKs, pauses and sync units are dropped.
			while (true)
			{
				WorkUnit wu = mQueue.poll();
				
				if (wu == null)
				{
					break;
				}
				else
				{
					switch (wu.getKind())
					{						
						case FRAME:
							Frame f = wu.getFrame();
							
							if (f.getType() == Frame.TYPE_DATA
									||
									f.getType() == Frame.TYPE_DATA_NOACK)
							{
								Message msg = mHandler.obtainMessage(MSG_BT_FRAME_TRANSMIT_FAIL);
								msg.getData().putInt("seq", f.getSeqNum());
								msg.sendToTarget();
							}
							break;
							
						default:
							break;
					}
				}
			}
			
			mHandler.obtainMessage(MSG_THREAD_TX_TERMINATED).sendToTarget();
			mHandler = null;
		}
		
		/**
		 * Returns null until the connection has been established.
		 */
		public InputStream getInputStream()
		{
			synchronized (this)
			{
				return mIStream;
			}
		}
		
		public synchronized void transmitSyncRequest()
		{
			mQueue.put(new WorkUnit(rq_seq++, WorkUnit.Kind.SYNC_REQUEST));
		}
		
		public synchronized void transmitSyncAnswer()
		{
			mQueue.put(new WorkUnit(rq_seq++, WorkUnit.Kind.SYNC_ANSWER));
		}
		
		public void transmitAck(int seq_num)
		{
			transmitAckNack(seq_num, true);
		}
		
		public void transmitNack(int seq_num)
		{
			transmitAckNack(seq_num, false);
		}
		
		/**
		 * Queued as ACK kind, so it overtakes any data frames already waiting.
		 */
		public void transmitAckNack(int seq_num, boolean ack)
		{
			Frame frame = new Frame(seq_num, ack);
			mQueue.put(new WorkUnit(rq_seq++, WorkUnit.Kind.ACK, frame));
		}
		
		/**
		 * Queued with priority over frames, so the sleep runs before the next frame is written.
		 */
		public void transmitOverloadPause()
		{
			mQueue.put(new WorkUnit(rq_seq++, WorkUnit.Kind.PAUSE));
		}
		
		public void transmitFrame(Frame frame)
		{
			mQueue.put(new WorkUnit(rq_seq++, WorkUnit.Kind.FRAME, frame));
		}
		
		/**
		 * TERMINATE has the highest priority, so the thread stops before writing any other queued
		 * unit.
		 */
		public void terminate()
		{
			mQueue.put(new WorkUnit(rq_seq++, WorkUnit.Kind.TERMINATE));
		}
	}
	
	/**
	 * Parses incoming bytes with a small state machine. FindHead and Idle slide a four-byte window
	 * until a valid head is found, Head reads and classifies it, and RxData reads the rest of a
	 * data frame. In Head and RxData the frame always starts at buffer[0]. Idle differs from
	 * FindHead only in reporting the first bad byte after a complete frame.
	 */
	protected static class Receiver extends Thread
	{
		protected static final int RxState_Idle = 0;
		protected static final int RxState_FindHead = 1;
		protected static final int RxState_Head = 2;
		protected static final int RxState_RxData = 3;

		protected final InputStream mStream;
		protected Handler mHandler;
		
		protected byte[] buffer = null;
		/**
		 * Number of valid bytes at the start of buffer.
		 */
		protected int buffer_pos = 0;
		
		protected final Config mConfig;
		
		/**
		 * Tracks the current run of identical bytes across reads; syncd_fired stops the same run
		 * being reported twice.
		 */
		protected byte syncd_lastb = 0;
		protected int syncd_counter = 0;
		protected boolean syncd_fired = false;
		
		protected void handleSyncSeries(byte b)
		{
			switch (b)
			{
				case Frame.SYNC_RQ_VALUE:
					mHandler.obtainMessage(MSG_BT_FRAME_RX_SYNC_RQ).sendToTarget();
					break;
				case Frame.SYNC_ANS_VALUE:
					mHandler.obtainMessage(MSG_BT_FRAME_RX_SYNC_ANS).sendToTarget();
					break;
			}
		}
		
		protected final StatisticsLogger.Double in_bytes_per_sec =
			new StatisticsLogger.Double(
					StatisticsLogger.Type.THROUGHPUT, 5000)
			{
				@Override
				public void log(java.lang.Double value, double dt, java.lang.Double min, java.lang.Double max)
				{
					Log.d(String.format("reading: %.1fkB/s", value / 1024))
					;
				}
			};
			
		/**
		 * Performs at most one read toward pos, so it returns false when fewer bytes arrived and
		 * the caller retries on its next pass. End of stream throws, which ends the thread. pos
		 * must not exceed the buffer length.
		 */
		protected boolean readUpTo(int pos)
				throws IOException
		{
			boolean ret = true;
			
			if (buffer_pos < pos)
			{
				int read = mStream.read(buffer, buffer_pos, pos - buffer_pos);
				
				if (read < 0)
				{
					throw new IOException("end of stream");
				}
				
				in_bytes_per_sec.feed((double) read);
				
				int pose = buffer_pos + read;
				
				// Example with SYNC_THRESHOLD 8: eight 0xFF bytes in a row trigger one
				// sync-request message, either when a different byte breaks the run or at the end
				// of this read.
				for (int i = buffer_pos; i < pose; i++)
				{
					if (syncd_lastb == buffer[i])
					{
						syncd_counter++;
					}
					else
					{
						if (syncd_counter >= mConfig.SYNC_THRESHOLD)
						{
							if (! syncd_fired)
							{
								handleSyncSeries(syncd_lastb);
							}
						}
						
						syncd_counter = 1;
						syncd_lastb = buffer[i];
						syncd_fired = false;
					}
				}
				
				// A run still going at the end of the read is reported now and marked fired, so it
				// is not reported again when it ends in a later read.
				if (syncd_counter >= mConfig.SYNC_THRESHOLD)
				{
					if (! syncd_fired)
					{
						handleSyncSeries(syncd_lastb);
						syncd_fired = true;
					}
				}
				
				buffer_pos += read;
				
				if (buffer_pos < pos)
				{
					ret = false;
				}
			}
			
			return ret;
		}
		
		/**
		 * Discards the first pos bytes. Example: buffer_pos 10 and pos 4 move 6 bytes to the front
		 * and leave buffer_pos at 6.
		 */
		protected void moveToStart(int pos)
		{
			if (buffer_pos <= pos)
			{
				buffer_pos = 0;
			}
			else
			{
				System.arraycopy(buffer, pos, buffer, 0, buffer_pos - pos);
				buffer_pos -= pos;
			}
		}
		
		/**
		 * The caller must have four valid bytes at ofs.
		 */
		protected void detectedBadHead(int ofs)
		{
			Message msg = mHandler.obtainMessage(MSG_BT_FRAME_RX_BADHEAD);
			byte[] head = new byte[Frame.HEAD_LENGTH];
			System.arraycopy(buffer, ofs, head, 0, Frame.HEAD_LENGTH);
			msg.getData().putByteArray("head", head);
			msg.sendToTarget();
		}
		
		public Receiver(InputStream stream, Handler handler, Config config)
		{
			super("Stream RX Thread");
			
			mStream = stream;
			mHandler = handler;
			mConfig = config;
		}

		@Override
		public void run()
		{
			// Large enough for the longest frame, 255 bytes, which is what lets the Head and
			// RxData states read a whole frame starting at index 0.
			buffer = new byte[1024];
			
			// Scan position in the head-searching states; bytes before it have already been
			// rejected.
			int ofs = 0;
			int state = RxState_FindHead;
			int expected_length = 0;
			
			while (true)
			{
				try
				{
					switch (state)
					{
						case RxState_Idle:
						case RxState_FindHead:
							int avail = mStream.available();
							if (avail < 0)
							{
								avail = 0;
							}
							
							// Reads whatever is already available but at least up to a full
							// window, so the read blocks when nothing is pending. Example:
							// buffer_pos 2, nothing available and ofs 0 give read_to 4.
							int read_to = Math.max(buffer_pos + avail, ofs + Frame.HEAD_LENGTH);
							// Before overflowing, drop the rejected bytes in front of ofs, then
							// clamp to the buffer size.
							if (read_to > buffer.length)
							{
								moveToStart(ofs);
								read_to -= ofs;
								ofs = 0;
								if (read_to > buffer.length)
								{
									read_to = buffer.length;
								}
							}
							
							readUpTo(read_to);
							
							// Tests every offset that has a full four-byte window behind it.
							while (ofs + Frame.HEAD_LENGTH <= buffer_pos)
							{
								if (Frame.checkHead(buffer, ofs, false, mConfig.MAX_PAYLOAD))
								{	
									// Moves the found head to the front, as the Head and RxData
									// states index from 0.
									moveToStart(ofs);
									ofs = 0;
									state = RxState_Head;
									break;
								}
								else
								{
									// only the first garbage after a complete frame is reported
									if (state == RxState_Idle)
									{
										switch (buffer[ofs])
										{
											case Frame.SYNC_RQ_VALUE:
											case Frame.SYNC_ANS_VALUE:
												break;
											
											// detected head => bad data
											case Frame.HEAD_ACK:
											case Frame.HEAD_DATA:
											case Frame.HEAD_DATA_NOACK:
												detectedBadHead(ofs);
												state = RxState_FindHead;
												break;
											
											default:
												detectedBadHead(ofs);
												state = RxState_FindHead;
												break;
										}
									}
								
									ofs++;
								}
							}
							break;
							
						case RxState_Head:
							// After FindHead the head is already buffered, so this normally
							// returns true at once.
							if (readUpTo(Frame.HEAD_LENGTH))
							{
								if (Frame.checkHead(buffer, 0, true, mConfig.MAX_PAYLOAD))
								{	
									switch (Frame.determineType(buffer, 0))
									{
										case Frame.TYPE_DATA:
										case Frame.TYPE_DATA_NOACK:
											state = RxState_RxData;
											expected_length = Frame.determineLength(buffer, 0);
											break;
										case Frame.TYPE_ACK:
											// The whole ACK frame is passed on with the flag and
											// seq, because handleMessage needs it to tell an
											// overload NACK from a plain one.
											Frame f = new Frame(buffer, 0, Frame.determineLength(buffer, 0));
											moveToStart(Frame.determineLength(buffer, 0));
											Message msg = mHandler.obtainMessage(MSG_BT_FRAME_RX_ACK);
											msg.getData().putBoolean("ack", f.isAck());
											msg.getData().putInt("seq", f.getSeqNum());
											msg.getData().putParcelable("frame", f);
											msg.sendToTarget();
											
											ofs = 0;
											state = RxState_Idle;
											break;
									}
								}
								else
								{
									// Restart the search at the byte after the rejected head.
									detectedBadHead(0);
									state = RxState_FindHead;
									ofs = 1;
								}
							}
							break;
							
						case RxState_RxData:
							// expected_length is the whole frame length from the head, at most
							// 255, so the wait ends once that many bytes are buffered.
							if (readUpTo(expected_length))
							{
								// On a bad CRC the frame is still consumed and reported, so the
								// handler can NACK it by the sequence number in its head.
								if (Frame.checkData(buffer, 0, true))
								{
									Frame f = new Frame(buffer, 0, Frame.determineLength(buffer, 0));
									moveToStart(Frame.determineLength(buffer, 0));
									Message msg = mHandler.obtainMessage(MSG_BT_FRAME_RECEIVED);
									msg.getData().putInt("seq", f.getSeqNum());
									msg.getData().putParcelable("frame", f);
									msg.sendToTarget();
								}
								else
								{
									Frame f = new Frame(buffer, 0, Frame.determineLength(buffer, 0));
									moveToStart(Frame.determineLength(buffer, 0));
									Message msg = mHandler.obtainMessage(MSG_BT_FRAME_RX_BADDATA);
									msg.getData().putParcelable("frame", f);
									msg.sendToTarget();
								}
								
								state = RxState_Idle;
								ofs = 0;
							}
							
							break;
					}
				}
				catch (IOException ex)
				{
					// Any read error, including end of stream, ends the receiver.
					break;
				}
			}
			
			// notify when terminated and nullify handler
			Log.v("terminating...");
			
			mHandler.obtainMessage(MSG_THREAD_RX_TERMINATED).sendToTarget();
			mHandler = null;
		}
	}
	
	/**
	 * Tracks one outgoing data frame from its push to its single success or error callback.
	 * doTransmit puts it in mPendingFrames under its sequence number, sent arms the acknowledge
	 * timeout, and success, nack, timeout or tx_fail settle or resend it.
	 */
	protected class PendingFrame
	{
		private final Frame f;
		
		private Transmission.PacketCallback cb;
		
		/**
		 * Uptime timestamps in milliseconds; -1 means not set.
		 */
		private long pushedTime = -1;
		private long transmittedTime = -1;
		private long timeoutTime = -1;
		
		private int retries = 0;
		
		/**
		 * True while an ACK timeout message for this frame is scheduled, so it can be cancelled.
		 */
		private boolean to_added = false;
		
		public PendingFrame(Frame f, Transmission.PacketCallback cb)
		{
			this.f = f;
			this.cb = cb;
			this.pushedTime = SystemClock.uptimeMillis();
		}
		
		protected int getSeqNum()
		{
			return f.getSeqNum();
		}
		
		public int getFrameSize()
		{
			return f.data.length;
		}
		
		public void transmit()
		{
			doTransmit();
		}
		
		/**
		 * Example: ACKNOWLEDGE_TIMEOUT 500 and a send at uptime 10000 schedule the timeout message
		 * for 10500, with this frame as its obj so the timeout reaches the right frame.
		 */
		public void sent()
		{
			transmittedTime = SystemClock.uptimeMillis();
			
			timeoutTime = transmittedTime + mConfig.ACKNOWLEDGE_TIMEOUT;
			
			Message msg = mHandler.obtainMessage(MSG_BT_FRAME_ACK_TO, this);
			
			mHandler.sendMessageAtTime(msg, timeoutTime);
			
			to_added = true;
		}
		
		/**
		 * Reports err_closed_cause, which stays CAUSE_BROKEN unless close was requested
		 * explicitly.
		 */
		public void tx_fail()
		{
			removeFromPending();
			
			callError(err_closed_cause);
		}
		
		/**
		 * For frames that never left mQueuedFrames, so there is no pending entry to remove.
		 */
		public void err_closed()
		{
			callError(err_closed_cause);
		}
		
		public void timeout()
		{
			to_added = false;
			
			// A timeout counts as a retry and fails with CAUSE_TIMEOUT once MAX_TRANSMIT_RETRIES is
			// used up.
			doRetransmit(true, PacketCallback.CAUSE_TIMEOUT, false);
		}
		
		public void success()
		{
			removeFromPending();
			
			callSuccess();
		}
		
		public void nack(boolean overload)
		{
			// A plain NACK counts a retry and fails with CAUSE_NACK. An overload NACK does not
			// count, so it is resent each time, behind a transmit pause.
			doRetransmit(!overload, PacketCallback.CAUSE_NACK, overload);
		}
		
		/**
		 * Undoes doTransmit: cancels any timeout, drops the map entry and its bytes, and frees the
		 * sequence number for reuse.
		 */
		protected void removeFromPending()
		{
			if (to_added)
			{
				mHandler.removeMessages(MSG_BT_FRAME_ACK_TO, this);
				to_added = false;
			}
			
			Integer sn = getSeqNum();
			
			mPendingFrames.remove(sn);
			mPendingBytes -= getFrameSize();
			
			returnSeqNum(sn);
		}
		
		protected void callSuccess()
		{
			// The callback is cleared after use, so each frame reports at most once.
			if (cb != null)
			{
				cb.success(getSeqNum());
				cb = null;
			}
		}
		
		protected void callError(int cause)
		{
			if (cb != null)
			{
				cb.error(getSeqNum(), cause);
				cb = null;
			}
		}
		
		/**
		 * The frame is registered before it is queued, so the MSG_BT_FRAME_TRANSMITTED message can
		 * always find it.
		 */
		protected void doTransmit()
		{
			if (mTransmitter == null)
			{
				// this is in the case, when the connection has been closed
				callError(err_closed_cause);
			}
			else
			{
				mPendingFrames.put(getSeqNum(), this);
				mPendingBytes += getFrameSize();
				mTransmitter.transmitFrame(f);
			}
		}
		
		/**
		 * The limit is checked before counting. Example with MAX_TRANSMIT_RETRIES 3: counted
		 * failures at 0, 1 and 2 retries resend, and the fourth fails, so a frame is written at
		 * most four times. An overload NACK arriving once the count is at the limit also fails the
		 * frame.
		 */
		protected void doRetransmit(boolean count_retries, int cause,
				boolean insert_tx_pause)
		{
			if (to_added)
			{
				mHandler.removeMessages(MSG_BT_FRAME_ACK_TO, this);
				to_added = false;
			}
			
			if (retries >= mConfig.MAX_TRANSMIT_RETRIES)
			{
				removeFromPending();
				
				callError(cause);
			}
			else
			{
				if (mTransmitter == null)
				{
					removeFromPending();
					callError(err_closed_cause);
				}
				else
				{
					// The frame stays in mPendingFrames and in mPendingBytes while resent; a new
					// timeout is armed when the next MSG_BT_FRAME_TRANSMITTED arrives.
					transmittedTime = -1;
					timeoutTime = -1;
					
					if (count_retries)
					{
						retries += 1;
					}
					
					if (insert_tx_pause)
					{
						// Queued ahead of the frame, and with higher priority, so the sleep comes
						// before this and any other queued frame.
						mTransmitter.transmitOverloadPause();
					}
					
					mTransmitter.transmitFrame(f);
				}
			}
		}
	}
	
	/**
	 * Frames accepted by pushPacket that have not yet fitted the pending limits; they add nothing
	 * to mPendingBytes.
	 */
	final Queue<PendingFrame> mQueuedFrames = new ArrayDeque<PendingFrame>();
	/**
	 * Frames handed to the transmitter, keyed by sequence number, until acknowledged, failed or
	 * given up.
	 */
	final Map<Integer, PendingFrame> mPendingFrames = new HashMap<Integer, PendingFrame>();
	
	int mPendingBytes = 0;
	
	protected final StatisticsLogger.Double in_pack_byte_per_sec =
			new StatisticsLogger.Double(
					StatisticsLogger.Type.THROUGHPUT, 2000)
			{
				@Override
				public void log(java.lang.Double value, double dt, java.lang.Double min, java.lang.Double max)
				{
					Log.d(String.format("packet bytes: %.1fB/s", value))
					;
				}
			};
	
	/**
	 * Set once by requestClose; after that pushPacket refuses packets and later close requests do
	 * nothing.
	 */
	protected boolean close_in_progress = false;
	/**
	 * Cause given to callbacks of frames failed by the connection ending; also picks STATUS_BROKEN
	 * or STATUS_CLOSED in checkClosed.
	 */
	protected int err_closed_cause = PacketCallback.CAUSE_BROKEN;
	
	public StreamTransmission(Config config, Packet.Factory pfactory)
	{
		super(pfactory);
		
		mConfig = config;
	}
	
	/**
	 * Last issued sequence number, so the first frame gets 1.
	 */
	protected int mSeqNumCounter = 0;
	/**
	 * Sequence numbers held from their push until removeFromPending frees them.
	 */
	protected final Set<Integer> mUsedSeqNum = new HashSet<Integer>();
	
	protected boolean tx_thread_running = false;
	protected boolean rx_thread_running = false;
	
	/**
	 * Can be called once, while the status is still STATUS_INITIALIZING; the Transmitter thread
	 * does the connecting.
	 */
	public void start(ConnectRunnable connectRunnable, Transmission.Callbacks cb)
	{
		super.start(cb);
		
		if (connectRunnable == null)
		{
			throw new IllegalArgumentException("connectRunnable must not be null");
		}
		
		if (mStatus != STATUS_INITIALIZING
				||
				mTransmitter != null)
		{
			throw new IllegalStateException("start has already been called once");
		}
		
		mTransmitter = new Transmitter(mHandler, connectRunnable, mConfig);
		mTransmitter.start();
		
		tx_thread_running = true;
	}
	
	@Override
	public void close()
	{
		Log.v("transmission has been requested to close...");
		
		requestClose(false);
	}
	
	@Override
	public int getQueuedCount()
	{
		return mQueuedFrames.size();
	}
	
	/**
	 * Returns PUSH_PACKET_ERROR_INVALID_PARAM for a null packet, and PUSH_PACKET_ERROR_CLOSED while
	 * closing or when not connected. Returns PUSH_PACKET_ERROR_QUEUE_FULL when the queue is full,
	 * otherwise the frame's sequence number.
	 */
	@Override
	public int pushPacket(Packet packet, PacketCallback cb)
	{
		if (packet == null)
		{
			return PUSH_PACKET_ERROR_INVALID_PARAM;
		}
		else if (close_in_progress
				||
				getStatus() != STATUS_CONNECTED)			
		{
			return PUSH_PACKET_ERROR_CLOSED;
		}
		else
		{
			return pushPacketInternal(packet, cb);
		}
	}
	
	/**
	 * Uses the same checks as pushPacket, so a true result means the next push will not be
	 * refused.
	 */
	@Override
	public boolean canPushPacket()
	{
		if (close_in_progress
				||
				getStatus() != STATUS_CONNECTED)
		{
			return false;
		}
		else
		{
			return mQueuedFrames.size() < mConfig.MAX_QUEUED_FRAMES;
		}
	}
	
	/**
	 * Skips the status checks of pushPacket; a null packet becomes an empty frame.
	 */
	protected int pushPacketInternal(Packet packet, PacketCallback cb)
	{
		int r;
		
		if (mQueuedFrames.size() >= mConfig.MAX_QUEUED_FRAMES)
		{
			r = PUSH_PACKET_ERROR_QUEUE_FULL;
		}
		else
		{
			r = obtainNextSeqNum();
			
			PendingFrame pf = new PendingFrame(new Frame(r,
					packet, mConfig.MAX_PAYLOAD), cb);
			
			mQueuedFrames.offer(pf);
			
			tryTransmitFrames();
		}
		
		return r;
	}
	
	/**
	 * Strictly first in, first out: it stops at the first frame that does not fit. Example with
	 * MAX_PENDING_BYTES 1000 and 950 bytes pending: a 60-byte frame at the head waits, even if a
	 * smaller one is behind it.
	 */
	protected void tryTransmitFrames()
	{
		while (! mQueuedFrames.isEmpty())
		{
			final PendingFrame pf = mQueuedFrames.peek();
			
			if (((mPendingFrames.size() + 1) > mConfig.MAX_PENDING_FRAMES)
					||
					(mPendingBytes + pf.getFrameSize() > mConfig.MAX_PENDING_BYTES))
			{
				break;
			}
			else
			{
				mQueuedFrames.poll().transmit();
			}
		}
	}
	
	/**
	 * Cycles through 1 to 255 and then 0, skipping numbers still in use, so each live frame has a
	 * distinct eight-bit number. Example: after 255 the next candidate is 0.
	 */
	protected int obtainNextSeqNum()
	{
		// More numbers in use than the queue and pending limits together allow is only logged.
		if (mUsedSeqNum.size() > (mConfig.MAX_QUEUED_FRAMES + mConfig.MAX_PENDING_FRAMES))
		{
			Log.w("used sequence numbers is too high");
		}
		
		while (true)
		{
			mSeqNumCounter++;
			if (mSeqNumCounter > 255)
			{
				mSeqNumCounter = 0;
			}
			
			if (! mUsedSeqNum.contains(mSeqNumCounter))
			{
				break;
			}
		}
		
		mUsedSeqNum.add(mSeqNumCounter);
		return mSeqNumCounter;
	}
	
	protected void returnSeqNum(Integer seq_num)
	{
		mUsedSeqNum.remove(seq_num);
	}
	
	/**
	 * Called from requestClose.
	 */
	protected abstract void closeStreams();
	
	protected String bytearrayToString(byte[] data)
	{
		StringBuilder sb = new StringBuilder();
		
		for (int i = 0; i < data.length; i++)
		{
			sb.append(String.format(" %02X", data[i] & 0xFF));
		}
		
		return sb.toString();
	}
	
	@Override
	public boolean handleMessage(Message msg)
	{
		boolean handled = true;
		
		switch (msg.what)
		{
			// Starts the receiver on the established stream and primes the duplicate history with
			// empty frames before outside packets are allowed.
			case MSG_CONN_ESTABLISHED:
				callOnStatusChange(STATUS_UNCONNECTED);
				
				mReceiver = new Receiver(mTransmitter.getInputStream(),
						mHandler, mConfig);
				mReceiver.start();
				
				rx_thread_running = true;
				
				// push as many NULL packets to prime the seqnum history
				for (int i = 0; i < mConfig.SEQ_NUM_HISTORY_LENGTH; i++)
				{
					// Goes through pushPacketInternal because the status is not yet
					// STATUS_CONNECTED, and pushPacket would refuse with PUSH_PACKET_ERROR_CLOSED.
					// A push returns PUSH_PACKET_ERROR_QUEUE_FULL whenever the queue is full at
					// that moment.
					pushPacketInternal(null, null);
				}
				
				// Posted rather than called, so STATUS_CONNECTED is set only after this message returns.
				// Until then pushPacket keeps rejecting outside packets.
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						setStatus(STATUS_CONNECTED);
					}
				});
				
				break;
				
			case MSG_CONN_FAILED:
				requestClose(true);
				break;
				
			// Only TYPE_DATA frames get an ACK or NACK; TYPE_DATA_NOACK frames are never answered.
			case MSG_BT_FRAME_RECEIVED:
			{
				Bundle bundle = msg.getData();
				// Needed so the bundle can rebuild the Frame class from its parcel.
				bundle.setClassLoader(getClass().getClassLoader());
				final Frame frame = bundle.getParcelable("frame");
				
				boolean do_send_ack = false;
				
				if (frame.getType() == Frame.TYPE_DATA)
				{
					do_send_ack = true;
				}
				
				// A payload the factory cannot turn into a packet, returning null, is NACKed
				// below.
				final Packet p =  mPacketFactory.fromBuffer(frame.getPayload());
				
				final Integer seq = frame.getSeqNum();
				
				if (p != null)
				{
					// send ack
					if (mTransmitter != null)
					{
						if (do_send_ack)
						{
							// Duplicates are acknowledged too, so the peer's pending frame
							// resolves even when an earlier ACK was lost.
							mTransmitter.transmitAck(seq);
						}
					}
					
					if (mLastSeqNums.contains(seq))
					{
						Log.d("dropping duplicate packet " + seq);
					}
					else
					{					
						// Keeps the history at SEQ_NUM_HISTORY_LENGTH entries by dropping the
						// oldest.
						if (mLastSeqNums.size() >= mConfig.SEQ_NUM_HISTORY_LENGTH)
						{
							mLastSeqNums.poll();
						}
						mLastSeqNums.offer(seq);
						
						in_pack_byte_per_sec.feed((double) p.getSize());
						
						callOnPacket(p);
					}
				}
				else
				{
					// send nack
					if (mTransmitter != null)
					{
						if (do_send_ack)
						{
							mTransmitter.transmitNack(seq);
						}
					}
					
					Log.v("Cannot parse packet: " + bytearrayToString(frame.getPayload()));
				}
				
				break;
			}
			
			case MSG_BT_FRAME_RX_BADHEAD:
			{
				// A corrupt head asks the peer for a sync burst.
				byte[] head = msg.getData().getByteArray("head");
				
				if (mTransmitter != null)
				{
					mTransmitter.transmitSyncRequest();
				}
				
				Log.v("Corrupt head:" + bytearrayToString(head));
				
				break;
			}
			
			case MSG_BT_FRAME_RX_BADDATA:
			{
				Bundle bundle = msg.getData();
				bundle.setClassLoader(getClass().getClassLoader());
				final Frame frame = bundle.getParcelable("frame");
				
				boolean do_send_ack = false;
				
				// The head passed its check, so its sequence number can be NACKed even though the
				// payload is corrupt.
				if (frame.getType() == Frame.TYPE_DATA)
				{
					do_send_ack = true;
				}
				
				if (mTransmitter != null)
				{
					if (do_send_ack)
					{
						mTransmitter.transmitNack(frame.getSeqNum());
					}
				}
				
				Log.v("Corrupt data: " + bytearrayToString(frame.getPayload()));
				
				break;
			}
				
			case MSG_BT_FRAME_RX_ACK:
			{
				Bundle bundle = msg.getData();
				
				// An ACK for a number no longer pending, for example after a timeout error, is
				// only logged.
				final Integer seq = bundle.getInt("seq");
				final PendingFrame pf = mPendingFrames.get(seq);
				
				if (pf != null)
				{
					if (bundle.getBoolean("ack"))
					{
						pf.success();
					}
					else
					{
						bundle.setClassLoader(getClass().getClassLoader());
						Frame frame = bundle.getParcelable("frame");
						
						if (! frame.isNackOverload())
						{
							Log.v("Received NACK! " + seq);
							pf.nack(false);
						}
						else
						{
							Log.v("OL " + seq);
							pf.nack(true);
						}
					}
				}
				else
				{
					Log.v("Received unmatched ACK " + seq);
				}
				
				// A settled frame may free room in the pending limits.
				tryTransmitFrames();
				break;
			}
			
			case MSG_BT_FRAME_RX_SYNC_RQ:
				if (mTransmitter != null)
				{
					mTransmitter.transmitSyncAnswer();
				}
				
				Log.v("Received resync request!");
				break;
				
			case MSG_BT_FRAME_RX_SYNC_ANS:
				Log.v("Received resync answer!");
				break;
			
			case MSG_BT_FRAME_TRANSMITTED:
			{
				// Arms the timeout only if the frame is still pending.
				final Integer seq = msg.getData().getInt("seq");
				final PendingFrame pf = mPendingFrames.get(seq);
				
				if (pf != null)
				{
					pf.sent();
				}
				
				break;
			}
			
			case MSG_BT_FRAME_TRANSMIT_FAIL:
			{
				final Integer seq = msg.getData().getInt("seq");
				final PendingFrame pf = mPendingFrames.get(seq);
				
				if (pf != null)
				{
					pf.tx_fail();
				}

				break;
			}
			
			case MSG_BT_FRAME_ACK_TO:
			{
				final PendingFrame pf = (PendingFrame) msg.obj;
				
				if (pf != null)
				{
					Log.v("Frame timeout! " + pf.getSeqNum());
					
					pf.timeout();
				}
				
				// A frame that gave up frees room for queued frames.
				tryTransmitFrames();
				break;
			}
			
			// Each thread end requests an internal close, which does nothing if one is already
			// running, then checkClosed finishes once both threads have ended.
			case MSG_THREAD_TX_TERMINATED:
				Log.v("TX thread has terminated");
				
				requestClose(true);
				
				tx_thread_running = false;
				
				checkClosed();
				
				break;
			case MSG_THREAD_RX_TERMINATED:
				Log.v("RX thread has terminated");
				
				requestClose(true);
				rx_thread_running = false;
				
				checkClosed();
				
				break;
			
			default:
				handled = super.handleMessage(msg);
				break;
		}
		
		return handled;
	}
	
	/**
	 * Runs at most once. An internal cause keeps CAUSE_BROKEN; the transmitter is told to stop,
	 * then closeStreams runs.
	 */
	protected void requestClose(boolean cause_internal)
	{
		if (! close_in_progress)
		{
			if (! cause_internal)
			{
				// An explicit close replaces CAUSE_BROKEN with CAUSE_CLOSED. The cause goes to
				// callbacks of frames failed by the close and picks the final status in checkClosed.
				err_closed_cause = PacketCallback.CAUSE_CLOSED;
			}
			
			close_in_progress = true;
			
			if (mTransmitter != null)
			{
				mTransmitter.terminate();
			}
			
			closeStreams();
		}
	}
	
	/**
	 * Does its work only once both thread flags are false. It joins the threads and clears them,
	 * so PendingFrame sees the connection as closed. It then fails every pending and then every
	 * queued frame, and sets the final status.
	 */
	protected void checkClosed()
	{
		if (! rx_thread_running && ! tx_thread_running)
		{
			if (mReceiver != null)
			{
				try
				{
					mReceiver.join();
				}
				catch (InterruptedException ex)
				{

				}
			}
			
			if (mTransmitter != null)
			{
				try
				{
					mTransmitter.join();
				}
				catch (InterruptedException ex)
				{

				}
			}
			
			mReceiver = null;
			mTransmitter = null;
			
			// drop all pending
			for (Object o_seq : mPendingFrames.keySet().toArray())
			{
				PendingFrame pf = mPendingFrames.get(o_seq);
				pf.tx_fail();
			}
						
			// and all queued
			while (! mQueuedFrames.isEmpty())
			{
				PendingFrame pf = mQueuedFrames.poll();
				
				if (pf != null)
				{
					pf.err_closed();
				}
			}
			
			setStatus(err_closed_cause == PacketCallback.CAUSE_BROKEN
					? STATUS_BROKEN : STATUS_CLOSED);
		}
	}
}
