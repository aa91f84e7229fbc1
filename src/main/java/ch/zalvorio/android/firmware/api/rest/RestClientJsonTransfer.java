/*
 * Runs REST requests over a packet Transmission, allowing at most one request in flight per uri.
 * pass posts each request to the handler. passInternal queues it in a per-uri deque, and
 * processRequestQueue sends the head of each ready uri as a GET, POST or PUT JsonTransfer packet.
 * An answer packet, a packet error or a response timeout ends the head request through
 * finishRequest, which frees the uri for its next request. Status changes set upstreamReady, and a
 * close fails every queued request with BADGATE before it reports a stop reason.
 */
package ch.zalvorio.android.firmware.api.rest;

import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Nullable;

import ch.zalvorio.android.firmware.api.link.StatisticsLogger;
import ch.zalvorio.android.firmware.api.link.Transmission;
import ch.zalvorio.android.util.HandlerTimeoutManager;
import ch.zalvorio.android.util.TimeoutManager;
import ch.zalvorio.firmware.api.link.Packet;
import ch.zalvorio.firmware.api.link.PacketJsonTransfer;
import ch.zalvorio.firmware.api.link.PacketLog;
import ch.zalvorio.firmware.api.rest.RestClient;
import ch.zalvorio.firmware.api.rest.RestRequest;
import ch.zalvorio.log.Log;
import ch.zalvorio.util.CollectionHelpers;
import ch.zalvorio.util.Consumer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RestClientJsonTransfer extends AbstractRestClient
{

/**
 * new Handler() binds to the Looper of the constructing thread, so the client must be built on a
 * thread that has one.
 */
private final Handler handler;

private final TimeoutManager timeoutManager;

/**
 * Set to null when the transmission closes; stop checks for null.
 */
private Transmission transmission;

private boolean upstreamReady = false;

/**
 * Per-uri FIFO whose head is the request in flight or the next one to send.
 */
private final Map<String, Deque<RestRequest>> queuedRequests = new HashMap<>();

/**
 * Pool of emptied deques for reuse, capped at 100.
 */
private final Deque<Deque<RestRequest>> recycledRequestDeques = new ArrayDeque<>();

/**
 * Uris whose queue should be examined, in order.
 */
private final Deque<String> nextUri = new ArrayDeque<>();

/**
 * Uri to uptime in ms at send time; a key means a request on that uri awaits its answer, and the
 * value feeds the ping statistic.
 */
private final Map<String, Long> pendingUri = new HashMap<>();

/**
 * Ensures that at most one processRequestQueue run is posted at a time.
 */
private boolean runProcessRequestQueueScheduled = false;

private final Runnable runProcessRequestQueue = new Runnable() {

	@Override
	public void run()
	{
		runProcessRequestQueueScheduled = false;
		processRequestQueue();
	}
};

private int transmissionStatus;

private final StatisticsLogger.Double request_ping_stat = new StatisticsLogger.Double(StatisticsLogger.Type.AVERAGE, 5000L) {

	@Override
	public void log(java.lang.Double value, double dt, java.lang.Double min, java.lang.Double max)
	{
		Log.d(String.format(Locale.ENGLISH, "ping: %.1fms (%.0fms - %.0fms)", value, min, max));
	}
};

private final Transmission.Callbacks transmissionCallbacks = new Transmission.Callbacks() {

	@Override
	public void onPacket(Packet packet)
	{
		if (packet instanceof PacketLog)
		{
			PacketLog l = (PacketLog) packet;
			callOnDeviceLog(l.getLevelString(), l.getTime(), l.getTimeString(), l.getMessage());
		}
		else if (packet instanceof PacketJsonTransfer)
		{
			PacketJsonTransfer pjt = (PacketJsonTransfer) packet;
			// Answers are matched by uri alone, which works because only one request per uri is in
			// flight.
			if (pjt.isUpdate())
				callOnChangeNotification(pjt.getUri());
			else if (pjt.isAnswer())
			{
				String uri = pjt.getUri();
				// Only a request in flight takes an answer; a late one must not finish a request
				// that is still queued unsent.
				if (!pendingUri.containsKey(uri) || !finishRequest(uri, null, translatePacketJsonMethodIntToStatusCode(pjt.getMethod()), null, pjt.getBody(), true, true))
					Log.d("unmatched answer packet: "+pjt.toString());
			}
			else
				Log.d("don't know what to do with packet: "+pjt.toString());
		}
	}

	@Override
	public void onStatusChange(int new_status)
	{
		// Keeps the previous status so a loss after connecting (BROKEN) can be told apart from a
		// failed connect (CONNECT_FAIL).
		int last_status = transmissionStatus;
		transmissionStatus = new_status;
		if (transmissionStatus == Transmission.STATUS_CONNECTED)
			transmissionConnected();
		else if (transmissionStatus == Transmission.STATUS_CLOSED)
			transmissionClosed(false, last_status == Transmission.STATUS_CONNECTED);
		else if (transmissionStatus == Transmission.STATUS_BROKEN)
			transmissionClosed(true, last_status == Transmission.STATUS_CONNECTED);
	}
};

public RestClientJsonTransfer(Transmission tm, Config config)
{
	super(config);
	this.handler = new Handler();
	this.timeoutManager = new HandlerTimeoutManager(handler);
	this.transmission = tm;
	this.transmissionStatus = transmission.getStatus();
}

@Override
public void start(Callbacks cbs)
{
	super.start(cbs);
	// The callbacks are stored first, so transmission events can already report to them.
	transmission.start(transmissionCallbacks);
}

@Override
public void stop()
{
	if (transmission != null)
		transmission.close();
}

@Override
public void pass(final RestRequest request)
{
	request.setQueued();
	// Posting moves all queue work onto the handler thread, whatever thread calls pass.
	handler.post(new Runnable() {

		@Override
		public void run()
		{
			passInternal(request);
		}
	});
}

private void passInternal(RestRequest request)
{
	// Requests are not held until connect: before connecting, or after closing, each is finished
	// at once with BADGATE.
	if (upstreamReady)
	{

		String uri = request.getUri();
		Deque<RestRequest> queue = queuedRequests.get(uri);
		if (queue == null)
		{
			if (recycledRequestDeques.size() > 0)
			{
				queue = recycledRequestDeques.pop();
				queue.clear();
			}
			else
				queue = new ArrayDeque<>();
			queuedRequests.put(uri, queue);
		}
		request.setQueued();
		// The uri is listed only when its deque was empty; otherwise it is already listed or
		// pending.
		if (queue.size() == 0)
			nextUri.add(uri);
		queue.add(request);
		scheduleProcessRequestQueue();

	}
	else
		request.finish(RestRequest.StatusCode.BADGATE, "The upstream is not yet ready.");
	request.ensureProcessing(); // just in doubt.
}

private void scheduleProcessRequestQueue()
{
	if (!runProcessRequestQueueScheduled)
	{
		runProcessRequestQueueScheduled = true;
		handler.post(runProcessRequestQueue);
	}
}

private void processRequestQueue()
{
	boolean cont = true;
	// Stops when no uris are left or the transmission queue is full; in the latter case the uri
	// stays at the head for the next run.
	while (nextUri.size() > 0 && cont)
	{
		String uri = nextUri.peek();
		Deque<RestRequest> queue = queuedRequests.get(uri);

		if (pendingUri.containsKey(uri) || queue == null || queue.size() == 0)
		{
			// can just skip this for now. A request for this uri is in flight, or there is nothing to do.
			if (queue != null && queue.size() == 0)
			{
				// on zero size cleanup, preparing for later usage.
				queuedRequests.remove(uri);
				if (recycledRequestDeques.size() < 100)
					recycledRequestDeques.push(queue);
			}
			// A pending uri comes back through finishRequest once its answer ends the in-flight
			// request.
			nextUri.poll();
			continue; // next loop.
		}

		final RestRequest req = queue.peek();

		String req_data = req.getValue();
		// READ requests carry no body, so they are sent with "{}".
		if (req_data == null || "".equals(req_data))
			req_data = "{}";

		PacketJsonTransfer pjt;
		if (req.getMethod() == RestRequest.Method.READ)
			pjt = PacketJsonTransfer.newGetInstance(-1, req.getUri(), req_data);
		else if (req.getMethod() == RestRequest.Method.CREATE)
			pjt = PacketJsonTransfer.newPostInstance(-1, req.getUri(), req_data);
		else if (req.getMethod() == RestRequest.Method.UPDATE)
			pjt = PacketJsonTransfer.newPutInstance(-1, req.getUri(), req_data);
		else
		{
			// The uri is not pending, so the head is polled and the loop sees the same uri again:
			// for a queue of DELETE then READ, the DELETE ends UNAVAILABLE and the READ is sent
			// next.
			finishRequest(uri, null, RestRequest.StatusCode.UNAVAILABLE,
					String.format("Method %s is not supported by the JsonTransfer protocol.", req.getMethod().toString()), null, false, false);
			continue;
		}

		// A non-negative result is a packet id; a negative one is an error code.
		final int req_id = transmission.pushPacket(pjt, new Transmission.PacketCallback() {

			// The response timeout starts only once the packet is sent, and it is keyed by req so
			// finishRequest can remove it.
			@Override
			public void success(int id)
			{
				// here we just remember that we have sent this one and transmit the next request.
				// those here are the timeout callbacks specialized for this request.
				timeoutManager.addTimeout(
						config.requestTimeout(),
						false,
						req,
						new Runnable() {

							@Override
							public void run()
							{
								// Passing req makes a late timeout do nothing once a newer request
								// heads the queue.
								finishRequest(uri, req, RestRequest.StatusCode.GATEWAYTO, "Request Response Timeout.",
										null, false, true);
							}
						});
				// Reruns the queue so any uri left waiting after QUEUE_FULL is retried.
				scheduleProcessRequestQueue();
			}

			@Override
			public void error(int id, int cause)
			{
				switch (cause)
				{
				// Packet-level failures map as follows: a timeout gives GATEWAYTO, a closed or
				// broken link gives BADGATE and any other cause gives INTERR.
				case CAUSE_TIMEOUT:
					finishRequest(uri, req, RestRequest.StatusCode.GATEWAYTO, "Request Packet Timeout.", null, true, true);
					break;

				case CAUSE_CLOSED:
				case CAUSE_BROKEN:
					finishRequest(uri, req, RestRequest.StatusCode.BADGATE, "Transmission is closed.", null, true, true);
					break;

				default:
					finishRequest(uri, req, RestRequest.StatusCode.INTERR, "Request Packet NACK.", null, true, true);
					break;
				}
			}
		});

		// Only a pushed packet removes the uri from nextUri and marks it pending with its send
		// time.
		if (req_id >= 0)
		{
			nextUri.poll();
			pendingUri.put(uri, SystemClock.uptimeMillis());
		}
		else
			switch (req_id)
			{
			case Transmission.PUSH_PACKET_ERROR_QUEUE_FULL:
				// no room for more packets right now
				cont = false;
				break;

			case Transmission.PUSH_PACKET_ERROR_CLOSED:
				// The head request fails but the uri stays listed, so the loop goes on to that
				// uri's next request.
				finishRequest(uri, null, RestRequest.StatusCode.BADGATE, "Transmission is closed.", null, false, false);
				break;

			default:
				finishRequest(uri, null, RestRequest.StatusCode.INTERR, "Transmission Interface Error.", null, false, false);
				break;
			}
	} // while
}

/**
 * Finishes the head request of uri and returns whether uri was pending. A non-null reqToCheck must
 * be that head, or nothing changes and the call returns false. remove_to cancels the head's
 * response timeout, and schedule_processing reruns the queue.
 */
private boolean finishRequest(String uri, @Nullable RestRequest reqToCheck,RestRequest.StatusCode statusCode, String statusMessage, String response, boolean remove_to,
		boolean schedule_processing)
{

	boolean match = pendingUri.containsKey(uri);

	Deque<RestRequest> queue = queuedRequests.get(uri);
	if (queue != null && queue.size() > 0)
	{
		if (reqToCheck != null && reqToCheck != queue.peek())
			return false;
		final RestRequest req = queue.poll();

		if (queue.size() == 0)
		{
			// on zero size cleanup, preparing for later usage.
			queuedRequests.remove(uri);
			if (recycledRequestDeques.size() < 100)
				recycledRequestDeques.push(queue);
		}
		else if (match) // we just finished one. There is more?
			nextUri.add(uri);

		if (remove_to)
			timeoutManager.removeTimeout(req);
		// The ping covers send to finish, timeouts included: a send at 1000 ms and an answer at
		// 1042 ms feeds 42.
		if (match)
		{
			Long start_t = pendingUri.remove(uri);
			analyzeRequestPing(SystemClock.uptimeMillis() - start_t, uri);
		}
		// only successful read and create requests pass the response on
		if (statusCode.isOk() && (req.getMethod() == RestRequest.Method.READ || req.getMethod() == RestRequest.Method.CREATE))
			req.finish(statusCode, statusMessage, response);
		else
			req.finish(statusCode, statusMessage, null);
	}
	else if (match)
		pendingUri.remove(uri);

	if (schedule_processing)
		scheduleProcessRequestQueue();
	// onPacket logs an unmatched answer when this is false.
	return match;
}

private void analyzeRequestPing(long ms, String uri)
{
	request_ping_stat.feed((double) ms);
}

private void transmissionConnected()
{
	upstreamReady = true;
	callOnConnected();
}

private void transmissionClosed(boolean broken, boolean was_ever_connected)
{

	upstreamReady = false;

	// Detaches from the transmission so it sends no further packets or status changes here.
	transmission.setCallbacks(null);
	transmission = null;

	final Consumer<RestRequest> badGateConsumer = new Consumer<RestRequest>() {

		@Override
		public void accept(RestRequest req)
		{
			// pendingUri is still filled here, so in-flight heads also clear their entries before
			// the maps are cleared below.
			finishRequest(req.getUri(), null, RestRequest.StatusCode.BADGATE, "Transmission is closed.", null, true, false);
		}
	};

	// Iterates a copy because finishRequest removes emptied deques from queuedRequests.
	CollectionHelpers.foreEach(new ArrayList<>(queuedRequests.values()), new Consumer<Deque<RestRequest>>() {

		@Override
		public void accept(Deque<RestRequest> queue)
		{
			CollectionHelpers.foreEach(queue, badGateConsumer);
		}
	});

	queuedRequests.clear();
	nextUri.clear();
	pendingUri.clear();

	// A broken link after connecting gives BROKEN, a broken link before connecting gives
	// CONNECT_FAIL, and a clean close gives STOP.
	callOnTerminated(broken ? (was_ever_connected ? Callbacks.StopReason.BROKEN : Callbacks.StopReason.CONNECT_FAIL) : Callbacks.StopReason.STOP);
}

/**
 * Any code not listed, including the request methods, maps to INTERR.
 */
private static RestRequest.StatusCode translatePacketJsonMethodIntToStatusCode(int method_int)
{
	// OK, CREATED and ACCEPTED all become OK, so finishRequest passes the body on for read and
	// create.
	switch (method_int)
	{
	case PacketJsonTransfer.METHOD_OK:
	case PacketJsonTransfer.METHOD_CREATED:
	case PacketJsonTransfer.METHOD_ACCEPTED:
		return RestRequest.StatusCode.OK;

	case PacketJsonTransfer.METHOD_BAD_REQUEST:
		return RestRequest.StatusCode.BADREQ;

	case PacketJsonTransfer.METHOD_UPDATE:
	case PacketJsonTransfer.METHOD_INTERNAL_ERROR:
		return RestRequest.StatusCode.INTERR;

	case PacketJsonTransfer.METHOD_UNAUTHORIZED:
		return RestRequest.StatusCode.UNAUTH;
	case PacketJsonTransfer.METHOD_FORBIDDEN:
		return RestRequest.StatusCode.FORBIDDEN;

	case PacketJsonTransfer.METHOD_NOTFOUND:
		return RestRequest.StatusCode.NOTFOUND;
	case PacketJsonTransfer.METHOD_SERVICE_UNAVAILABLE:
		return RestRequest.StatusCode.UNAVAILABLE;
	case PacketJsonTransfer.METHOD_NOT_IMPLEMENTED:
		return RestRequest.StatusCode.NOTIMPL;

	case PacketJsonTransfer.METHOD_INVALID:
	case PacketJsonTransfer.METHOD_GET:
	case PacketJsonTransfer.METHOD_POST:
	case PacketJsonTransfer.METHOD_PUT:
	case PacketJsonTransfer.METHOD_DELETE:

	default:
		return RestRequest.StatusCode.INTERR;
	}
}

}
