/*
 * Turns typed REST calls into string-level requests and typed results. The typed overloads
 * serialize their value with toString or the shared Gson instance, then call read_string,
 * update(String, String) or create(String, String). Those build a request subclass, hand it to the
 * abstract pass, and settle a Deferred from the request's onFinish. Resolved strings are then
 * parsed back into JsonArray, JsonObject or a Gson type through then transforms. The callOn
 * helpers forward link events to whichever Callbacks was set last.
 */
package ch.zalvorio.android.firmware.api.rest;

import ch.zalvorio.android.promise.AndroidPromise;
import ch.zalvorio.firmware.api.rest.RestClient;
import ch.zalvorio.firmware.api.rest.RestRequest;
import ch.zalvorio.firmware.api.rest.RestRequestError;
import ch.zalvorio.json.JsonArray;
import ch.zalvorio.json.JsonObject;
import ch.zalvorio.promise.Deferred;
import ch.zalvorio.promise.Promise;
import ch.zalvorio.promise.ThenTransform;
import ch.zalvorio.util.GsonSingleton;

import java.lang.reflect.Type;
import java.util.Date;

public abstract class AbstractRestClient implements RestClient
{

/**
 * Null until start or setCallbacks runs; each callOn helper checks it, so events that arrive while
 * it is null are dropped.
 */
private Callbacks callbacks = null;

protected final Config config;

public AbstractRestClient(Config config)
{
	this.config = config;
}

@Override
public void start(Callbacks cbs)
{
	// Only stores the callbacks here; RestClientJsonTransfer overrides start to also start its
	// transmission after this runs.
	this.callbacks = cbs;
}

@Override
public void setCallbacks(Callbacks cbs)
{
	callbacks = cbs;
}

protected void callOnDeviceLog(String level, Date time, String time_str, String message)
{
	if (callbacks != null)
		callbacks.onDeviceLog(this, level, time, time_str, message);

}

protected void callOnChangeNotification(String uri)
{
	if (callbacks != null)
		callbacks.onChangeNotification(this, uri);
}

protected void callOnConnected()
{
	if (callbacks != null)
		callbacks.onConnected(this);
}

protected void callOnTerminated(Callbacks.StopReason cause)
{
	if (callbacks != null)
		callbacks.onClosed(this, cause);
}

@Override
public final Promise<JsonArray, RestRequestError, Void> read_array(String uri)
{
	// The body is parsed only after read_string resolves, which needs exactly StatusCode.OK.
	return read_string(uri).then(
			new ThenTransform<String, JsonArray>() {

				@Override
				public JsonArray then(String value)
				{
					return new JsonArray(value);
				}

			});
}

@Override
public final Promise<JsonObject, RestRequestError, Void> read(String uri)
{
	return read_string(uri).then(
			new ThenTransform<String, JsonObject>() {

				@Override
				public JsonObject then(String value)
				{
					return new JsonObject(value);
				}

			});
}

@Override
public final <T> Promise<T, RestRequestError, Void> read(final String uri, final Type type)
{
	return read_string(uri).then(
			new ThenTransform<String, T>() {

				@Override
				public T then(String value)
				{
					// Gson does not check type against T. If they do not match, the
					// ClassCastException shows up at the caller.
					return GsonSingleton.gsonInstance.fromJson(value, type);
				}
			});
}

@Override
public final Promise<RestRequest.StatusCode, RestRequestError, Void> update(String uri, JsonObject value)
{
	// A null value throws NullPointerException at toString, before any request is passed.
	return update(uri, value.toString());
}

@Override
public final Promise<RestRequest.StatusCode, RestRequestError, Void> update(String uri, JsonArray value)
{
	return update(uri, value.toString());
}

@Override
public final <T> Promise<RestRequest.StatusCode, RestRequestError, Void> update(String uri, T value)
{
	// Without a Type, Gson serializes by the value's runtime class, so generic type arguments are
	// lost; use the Type overload for generic collections.
	return update(uri, GsonSingleton.gsonInstance.toJson(value));
}

@Override
public final <T> Promise<RestRequest.StatusCode, RestRequestError, Void> update(String uri, T value, Type type)
{
	return update(uri, GsonSingleton.gsonInstance.toJson(value, type));
}

@Override
public Promise<JsonObject, RestRequestError, Void> create(String uri)
{
	// The cast picks create(String, String); a bare null would be ambiguous among the create
	// overloads. RestClientJsonTransfer sends a null body as "{}".
	return create(uri, (String) null).then(
			new ThenTransform<String, JsonObject>() {

				@Override
				public JsonObject then(String value)
				{
					return new JsonObject(value);
				}

			});
}

@Override
public final Promise<JsonObject, RestRequestError, Void> create(String uri, JsonObject value)
{
	return create(uri, value.toString()).then(
			new ThenTransform<String, JsonObject>() {

				@Override
				public JsonObject then(String value)
				{
					return new JsonObject(value);
				}

			});
}

@Override
public final Promise<JsonObject, RestRequestError, Void> create(String uri, JsonArray value)
{
	return create(uri, value.toString()).then(
			new ThenTransform<String, JsonObject>() {

				@Override
				public JsonObject then(String value)
				{
					return new JsonObject(value);
				}

			});
}

@Override
public final <T> Promise<JsonObject, RestRequestError, Void> create(String uri, T value)
{
	return create(uri, GsonSingleton.gsonInstance.toJson(value)).then(
			new ThenTransform<String, JsonObject>() {

				@Override
				public JsonObject then(String value)
				{
					return new JsonObject(value);
				}

			});
}

@Override
public final <T> Promise<JsonObject, RestRequestError, Void> create(String uri, T value, Type t_type)
{
	return create(uri, GsonSingleton.gsonInstance.toJson(value, t_type)).then(
			new ThenTransform<String, JsonObject>() {

				@Override
				public JsonObject then(String value)
				{
					return new JsonObject(value);
				}

			});
}

@Override
public final <T, R> Promise<R, RestRequestError, Void> create(String uri, T value, Type t_type, final Type r_type)
{
	// The request is serialized with t_type and the answer parsed with r_type, so the two may
	// differ.
	return create(uri, GsonSingleton.gsonInstance.toJson(value, t_type)).then(
			new ThenTransform<String, R>() {

				@Override
				public R then(String value)
				{
					return GsonSingleton.gsonInstance.fromJson(value, r_type);
				}

			});
}

@Override
public Promise<String, RestRequestError, Void> read_string(String uri)
{
	// The Deferred is settled once, from the request's onFinish: read resolves with the body only
	// on exactly OK, and any other status rejects with createRequestError.
	final Deferred<String, RestRequestError, Void> promise = new AndroidPromise<>(null);
	pass(new ReadRequest(uri) {

		@Override
		protected void onFinish()
		{
			if (getStatusCode() == RestRequest.StatusCode.OK)
				promise.resolve(getResponse());
			else
				promise.reject(createRequestError());
		}
	});
	return promise;
}

@Override
public Promise<RestRequest.StatusCode, RestRequestError, Void> update(String uri, String value)
{
	final Deferred<RestRequest.StatusCode, RestRequestError, Void> promise = new AndroidPromise<>(null);
	pass(new UpdateRequest(uri, value) {

		@Override
		protected void onFinish()
		{
			// Unlike read, create and delete, this tests isOk rather than equality with OK, and it
			// resolves with the status code instead of a body.
			if (getStatusCode().isOk())
				promise.resolve(getStatusCode());
			else
				promise.reject(createRequestError());
		}
	});
	return promise;
}

@Override
public Promise<String, RestRequestError, Void> create(final String uri, String value)
{
	final Deferred<String, RestRequestError, Void> promise = new AndroidPromise<>(null);
	pass(new CreateRequest(uri, value) {

		@Override
		protected void onFinish()
		{
			// Resolves with the response body only on exactly OK; the typed create overloads parse
			// this string.
			if (getStatusCode() == RestRequest.StatusCode.OK)
				promise.resolve(getResponse());
			else
				promise.reject(createRequestError());
		}
	});
	return promise;
}

@Override
public Promise<RestRequest.StatusCode, RestRequestError, Void> delete(String uri)
{
	final Deferred<RestRequest.StatusCode, RestRequestError, Void> promise = new AndroidPromise<>(null);
	pass(new DeleteRequest(uri) {

		@Override
		protected void onFinish()
		{
			// RestClientJsonTransfer finishes DELETE with UNAVAILABLE, or with BADGATE before it
			// connects, so there this promise rejects.
			if (getStatusCode() == RestRequest.StatusCode.OK)
				promise.resolve(getStatusCode());
			else
				promise.reject(createRequestError());
		}
	});
	return promise;
}

}
