/*
 * Describes one REST call by URI, value and method, and lets the code handling it mark it queued,
 * make sure it is processing, and finish it with a status, a message and optionally a response.
 * StatusCode ties each constant to its HTTP number and reason phrase.
 */
package ch.zalvorio.firmware.api.rest;

/**
 * A REST request as a client passes it on; see AbstractRestRequest for its lifecycle.
 */
public interface RestRequest {
    enum Method {
        READ,
        CREATE,
        UPDATE,
        DELETE,
        PATCH
    }

    enum StatusCode {
        OK(200, "OK"),
        BADREQ(400, "Bad Request"),
        UNAUTH(401, "Unauthorized"),
        FORBIDDEN(403, "Forbidden"),
        NOTFOUND(404, "Not Found"),
        INTERR(500, "Internal Server Error"),
        NOTIMPL(501, "Not Implemented"),
        BADGATE(502, "Bad Gateway"),
        UNAVAILABLE(503, "Service Unavailable"),
        GATEWAYTO(504, "Gateway Timeout");

        private final int code;
        private final String message;

        StatusCode(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        /**
         * True for the 2xx codes.
         */
        public boolean isOk() {
            // Among these constants only OK (200) lies in 200..299, so isOk is true just for OK
            // and false for every 4xx and 5xx constant.
            return code >= 200 && code < 300;
        }
    }

    String getUri();

    String getValue();

    Method getMethod();

    void setQueued();

    void ensureProcessing();

    void finish(StatusCode statusCode, String statusMessage);

    void finish(StatusCode statusCode, String statusMessage, String response);
}
