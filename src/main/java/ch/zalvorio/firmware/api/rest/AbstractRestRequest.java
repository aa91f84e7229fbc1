/*
 * Base for one REST request that moves from created to queued to finished, and finish is allowed
 * only once. finish normalises the status code, response and message, stores them, marks the
 * request finished and then calls the subclass hook onFinish. The status, message, response and
 * error getters all throw until then.
 */
package ch.zalvorio.firmware.api.rest;

import ch.zalvorio.json.JsonArray;
import ch.zalvorio.json.JsonObject;
import ch.zalvorio.log.Log;

import com.google.gson.JsonParseException;

import java.security.InvalidParameterException;

public abstract class AbstractRestRequest implements RestRequest {
    private StatusCode statusCode = null;
    private String statusMessage = null;
    private String response = null;
    private boolean finished = false;
    private boolean queued = false;
    private final String uri;
    private final String value;
    private final RestRequest.Method method;

    public AbstractRestRequest(RestRequest.Method method, String uri) {
        this(method, uri, null);
    }

    public AbstractRestRequest(RestRequest.Method method, String uri, String value) {
        this.uri = uri;
        this.value = value;
        this.method = method;

        // A READ carries no value, so a READ with a value is rejected at construction.
        if( (this.method == RestRequest.Method.READ) && (this.value != null) ){
            throw new InvalidParameterException("READ with value is not allowed! " + this.toString(true));
        }
    }

    public String getUri() { return uri; }
    public String getValue() { return value; }
    public RestRequest.Method getMethod() { return method; }

    public void setQueued() {
        this.queued = true;
    }

    public boolean isQueuedOrFinished() {
        return queued || finished;
    }

    public void throwIfNotQueuedOrFinished() {
        if(!isQueuedOrFinished())
            throw new IllegalStateException("Request is not queued or finished!");
    }

    /**
     * Completes a request nobody queued with INTERR, so its onFinish still runs; a queued or
     * finished request is left alone.
     */
    public void ensureProcessing() {
        if(!isQueuedOrFinished()) {
            Log.e("Request is not queued or finished! " + this.toString(true));
            finish(StatusCode.INTERR, "Not queued or finished!");
        }
    }

    public boolean isFinished() {
        return finished;
    }

    public void finish( StatusCode statusCode, String statusMessage ){
        finish(statusCode, statusMessage, null);
    }

    public void finish( StatusCode statusCode, String statusMessage, String response ){
        // A second finish throws instead of overwriting the result or calling onFinish again.
        if( finished ){
            throw new IllegalStateException("Request has already been finished! " + this.toString(true));
        }
        if( statusCode == null ){
            statusCode = StatusCode.INTERR;
        }
        // Only a successful READ or CREATE keeps a response, and it must have one: an OK READ with
        // a null response becomes INTERR, while any other method or a failed request stores null.
        if( statusCode.isOk() && (method == RestRequest.Method.READ || method == RestRequest.Method.CREATE) ){
            if(response == null) {
                statusCode = StatusCode.INTERR;
            }
        }
        else {
            response = null;
        }

        // Example: a status with code 404 and message "gone" is stored as "404 gone"; without a
        // message, the status code's own text is used.
        if( statusMessage == null ){
            statusMessage = statusCode.getMessage();
        }
        else {
            statusMessage = Integer.valueOf(statusCode.getCode()).toString() + " " + statusMessage;
        }

        if(!statusCode.isOk()) {
            Log.d(String.format("Request %s %s failed: %s", method, uri, statusMessage));
        }

        // Results are stored before finished is set and onFinish runs, so the hook can read them
        // through the getters.
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.response = response;
        finished = true;
        onFinish();
    }

    protected abstract void onFinish();

    public StatusCode getStatusCode() {
        if(!isFinished()){
            throw new IllegalStateException("Request is not finished!");
        }
        return statusCode;
    }

    public String getStatusMessage() {
        if( !isFinished() ){
            throw new IllegalStateException("Request is not finished!");
        }
        return statusMessage;
    }

    public RestRequestError createRequestError() {
        if( !isFinished() ){
            throw new IllegalStateException("Request is not finished!");
        }
        return new RestRequestError(statusCode, statusMessage, uri, method);
    }

    public String getResponse() {
        if( !isFinished() ){
            throw new IllegalStateException("Request is not finished!");
        }
        return response;
    }

    /**
     * Parses getResponse, so it also throws before finish.
     */
    public JsonObject getResponseJsonObject() throws JsonParseException {
        return new JsonObject(getResponse());
    }

    public JsonArray getResponseJsonArray() throws JsonParseException {
        return new JsonArray(getResponse());
    }

    @Override
    public String toString() {
        return toString(false);
    }

    /**
     * with_value adds the value; it is used in exception and log text.
     */
    public String toString(boolean with_value) {
        if(!with_value)
            return this.method.name() + " '" + getUri() + "'";
        else
            return this.method.name() + " '" + getUri() + "' " + getValue();
    }
}
