package ch.zalvorio.firmware.api.rest;

/**
 * Why a request failed. The no-argument form stands for an internal error.
 */
public class RestRequestError {
    public final RestRequest.StatusCode statusCode;
    public final String statusMessage;

    public RestRequestError() {
        this(RestRequest.StatusCode.INTERR, RestRequest.StatusCode.INTERR.getMessage(), null, null);
    }

    public RestRequestError(RestRequest.StatusCode statusCode, String statusMessage, String uri, RestRequest.Method method) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }
}
