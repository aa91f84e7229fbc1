/*
 * Declares an asynchronous REST client. start and stop control its lifecycle, and Callbacks report
 * connection events, device logs and change notices. pass takes ready-made requests, and the
 * delete, update, create and read calls return promises. DelegatingCallbacks forwards each event
 * to an optional inner Callbacks.
 */
package ch.zalvorio.firmware.api.rest;

import ch.zalvorio.json.JsonArray;
import ch.zalvorio.json.JsonObject;
import ch.zalvorio.promise.Promise;

import java.lang.reflect.Type;
import java.util.Date;

public interface RestClient {
	public interface Config {
	    public int requestTimeout();
	}

	public static interface Callbacks {
	    /**
	     * Reason given to onClosed.
	     */
	    public static enum StopReason {
	        BROKEN,
	        CONNECT_FAIL,
	        STOP;
        }

		public void onDeviceLog(RestClient client, String level, Date time, String time_str, String message);
		public void onChangeNotification(RestClient client, String discriminator);
		public void onConnected(RestClient client);
		public void onClosed(RestClient client, StopReason reason);
    }

    /**
     * Every call is dropped while the delegate is null, so this can wrap a callback that may be
     * absent, and subclasses can override single events.
     */
    public static class DelegatingCallbacks implements RestClient.Callbacks {
        private final Callbacks delegate;

        public DelegatingCallbacks(Callbacks delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onDeviceLog(RestClient client, String level, Date time, String time_str, String message) {
            if (delegate != null)
                delegate.onDeviceLog(client, level, time, time_str, message);
        }

        @Override
        public void onChangeNotification(RestClient client, String discriminator) {
            if (delegate != null)
                delegate.onChangeNotification(client, discriminator);
        }

        @Override
        public void onConnected(RestClient client) {
            if (delegate != null)
                delegate.onConnected(client);
        }

        @Override
        public void onClosed(RestClient client, StopReason reason)  {
            if (delegate != null)
                delegate.onClosed(client, reason);
        }
    }
    
    public void start(Callbacks callbacks);
    public void stop();

	/**
	 * Takes a request object built by the caller rather than by the methods below.
	 */
	public void pass(RestRequest request);


	// async methods
    public Promise<RestRequest.StatusCode, RestRequestError, Void> delete ( String uri );
    /**
     * Update variants are typed to deliver a RestRequest.StatusCode or a RestRequestError; they
     * take the value as a JSON object, a JSON array, a plain string or any object, optionally with
     * its Type.
     */
    public Promise<RestRequest.StatusCode, RestRequestError, Void> update ( String uri, JsonObject json );
    public Promise<RestRequest.StatusCode, RestRequestError, Void> update ( String uri, JsonArray json_array );
    public <T> Promise<RestRequest.StatusCode, RestRequestError, Void> update ( String uri, T object );
    public <T> Promise<RestRequest.StatusCode, RestRequestError, Void> update ( String uri, T object, Type object_type );
    public Promise<RestRequest.StatusCode, RestRequestError, Void> update ( String uri, String value );

    /**
     * Create variants are typed to deliver a JsonObject, except the String form, which yields a
     * String, and the form with a response_type, which yields an R.
     */
    public Promise<JsonObject, RestRequestError, Void> create ( String uri );
    public Promise<JsonObject, RestRequestError, Void> create ( String uri, JsonObject json );
    public Promise<JsonObject, RestRequestError, Void> create ( String uri, JsonArray json_array );
    public <T> Promise<JsonObject, RestRequestError, Void> create ( String uri, T object );
    public <T> Promise<JsonObject, RestRequestError, Void> create ( String uri, T object, Type object_type );
    public <T, R> Promise<R, RestRequestError, Void> create ( String uri, T object, Type request_type, Type response_type );
    public Promise<String, RestRequestError, Void> create ( String uri, String value );

    /**
     * Read variants differ only in the result type: JsonObject, JsonArray, a T of the given Type,
     * or the raw String.
     */
    public Promise<JsonObject, RestRequestError, Void> read ( String uri );
    public Promise<JsonArray, RestRequestError, Void> read_array ( String uri );
    public <T> Promise<T, RestRequestError, Void> read ( String uri, Type type );
    public Promise<String, RestRequestError, Void> read_string ( String uri );


    public void setCallbacks(Callbacks callbacks);
}
