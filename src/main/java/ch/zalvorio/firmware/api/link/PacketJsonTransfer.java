/*
 * Carries a REST-style request or answer as packet type 50: a method code, a 16-bit session id, a
 * URI and a JSON body. The static factories build requests. getPayloadSize and payloadToBuffer lay
 * out the method, the session id and the URI length, then the URI and the body, each ending in a
 * zero byte. parseBuffer reverses that layout and rejects frames whose lengths or terminators do
 * not fit. isAnswer, isError and the string methods classify the method code.
 */
package ch.zalvorio.firmware.api.link;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class PacketJsonTransfer extends Packet {
    private static final String TAG = "PacketJsonTransfer";

    /**
     * Default method code; isAnswer treats it as not an answer and isError treats it as an error.
     */
    public static final int METHOD_INVALID             = 0;

    /**
     * Request codes, which isAnswer reports as not answers.
     */
    public static final int METHOD_GET                 = 1;
    public static final int METHOD_POST                = 2;
    public static final int METHOD_PUT                 = 3;
    public static final int METHOD_DELETE              = 4;

    /**
     * Success answer codes, the only answers isError does not count as errors.
     */
    public static final int METHOD_OK                  = 20;
    public static final int METHOD_CREATED             = 21;
    public static final int METHOD_ACCEPTED            = 22;

    /**
     * The code for which isUpdate is true; it is neither an answer nor an error.
     */
    public static final int METHOD_UPDATE              = 29;

    /**
     * Failure answer codes, here and below; isError is true for these and for any code its switch
     * does not list.
     */
    public static final int METHOD_BAD_REQUEST         = 40;
    public static final int METHOD_UNAUTHORIZED        = 41;
    public static final int METHOD_FORBIDDEN           = 43;
    public static final int METHOD_NOTFOUND            = 44;

    public static final int METHOD_INTERNAL_ERROR      = 50;
    public static final int METHOD_NOT_IMPLEMENTED     = 51;
    public static final int METHOD_SERVICE_UNAVAILABLE = 53;

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private int method = METHOD_INVALID;
    private int session_id = 0;

	private String uri = "";
    private String body = "";


    /**
     * Empty packet for parsing: method INVALID, session id 0, URI and body empty.
     */
    public PacketJsonTransfer() {
        super(50);
    }

    /**
     * Protected, so callers build requests through the static factories below.
     */
    protected PacketJsonTransfer(int session_id, int method, String uri, String body) {
        super(50);
        this.method = method;
        this.session_id = session_id;
        this.uri = uri;
        this.body = body;
    }

    /**
     * Uses "{}" as the body, since the wire format always carries a body string.
     */
    public static PacketJsonTransfer newGetInstance(int session_id, String uri) {
        return newGetInstance(session_id, uri, "{}");
    }
    public static PacketJsonTransfer newGetInstance(int session_id, String uri, String body) {
        return new PacketJsonTransfer(session_id, METHOD_GET, uri, body);
    }
    public static PacketJsonTransfer newPostInstance(int session_id, String uri, String body) {
        return new PacketJsonTransfer(session_id, METHOD_POST, uri, body);
    }
    public static PacketJsonTransfer newPutInstance(int session_id, String uri, String body) {
        return new PacketJsonTransfer(session_id, METHOD_PUT, uri, body);
    }
    public static PacketJsonTransfer newDeleteInstance(int session_id, String uri) {
        return newDeleteInstance(session_id, uri, "{}");
    }
    public static PacketJsonTransfer newDeleteInstance(int session_id, String uri, String body) {
        return new PacketJsonTransfer(session_id, METHOD_DELETE, uri, body);
    }

    public boolean isUpdate() {
        return method == METHOD_UPDATE;
    }

    /**
     * True for every code outside the request codes, INVALID and UPDATE, including codes with no
     * constant.
     */
    public boolean isAnswer() {
        switch(method) {
            case METHOD_INVALID: return false;
            case METHOD_GET: return false;
            case METHOD_POST: return false;
            case METHOD_PUT: return false;
            case METHOD_DELETE: return false;
            case METHOD_UPDATE: return false;
            default: return true;
        }
    }

    /**
     * Requests, UPDATE and the three success codes count as no error; INVALID, the failure codes
     * and any unknown code count as errors.
     */
    public boolean isError() {
        switch(method) {
            case METHOD_OK: return false;
            case METHOD_POST: return false;

            case METHOD_DELETE: return false;

            case METHOD_GET: return false;
            case METHOD_PUT: return false;

            case METHOD_CREATED: return false;
            case METHOD_ACCEPTED: return false;

            case METHOD_UPDATE: return false;

            default: return true;
        }
    }

    public String getUri() {
        return uri;
    }

    public String getBody() {
        return body;
    }

    public int getMethod() {
        return method;
    }
    public String getMethodAsString() {
        switch (getMethod()) {
            case METHOD_INVALID: return "INVALID";

            case METHOD_GET: return "GET";
            case METHOD_POST: return "POST";
            case METHOD_PUT: return "PUT";
            case METHOD_DELETE: return "DELETE";

            case METHOD_OK: return "OK";
            case METHOD_CREATED: return "CREATED";
            case METHOD_ACCEPTED: return "ACCEPTED";

            case METHOD_UPDATE: return "UPDATE";

            case METHOD_BAD_REQUEST: return "BADREQ";
            case METHOD_UNAUTHORIZED:return "UNAUTH";
            case METHOD_FORBIDDEN:return "FORBID";
            case METHOD_NOTFOUND:return "NOTFND";

            case METHOD_INTERNAL_ERROR: return "INTERR";
            case METHOD_NOT_IMPLEMENTED: return "NOTIMP";
            case METHOD_SERVICE_UNAVAILABLE: return "NOTRDY";
            default: return "invalid";
        }
    }

    /**
     * Unlike getMethodAsString, this pads short names so URIs line up, and it gives "invalid"
     * without a URI for unknown codes.
     */
    public String toString() {
        switch(method) {
            case METHOD_INVALID: return "INVALID";

            case METHOD_GET: return "GET  " + uri;
            case METHOD_POST: return "POST " + uri;

            case METHOD_DELETE: return "DEL  " + uri;
            case METHOD_PUT: return "PUT  " + uri;

            case METHOD_OK: return "OK   " + uri;
            case METHOD_CREATED: return "CRT  " + uri;
            case METHOD_ACCEPTED: return "ACC  " + uri;


            case METHOD_UPDATE: return "UPD  " + uri;

            case METHOD_BAD_REQUEST: return "BADREQ " + uri;
            case METHOD_UNAUTHORIZED:return "UNAUTH " + uri;
            case METHOD_FORBIDDEN:return "FORBID " + uri;
            case METHOD_NOTFOUND:return "NOTFND " + uri;

            case METHOD_INTERNAL_ERROR: return "INTERR " + uri;
            case METHOD_NOT_IMPLEMENTED: return "NOTIMP " + uri;
            case METHOD_SERVICE_UNAVAILABLE: return "NOTRDY " + uri;
            default: return "invalid";
        }
    }

    @Override
    protected int getPayloadSize() {
        // Example: URI "a" and body "{}" give 1 + 2 + 1 + 2 + 3 = 9 payload bytes.
        int size = 0;
        size += 1; // method
        size += 2; // session_id
        size += 1; // uri size
        size += uri.getBytes(UTF8).length + 1; // uri + null
        size += body.getBytes(UTF8).length + 1; // body + null
        return size;
    }

    @Override
    protected void payloadToBuffer(ByteBuffer buffer) {
        buffer.put((byte)method);
        buffer.putShort((short)session_id);
        byte[] uri_b = uri.getBytes(UTF8);
        // The length byte counts the terminator, so it runs from 1 to 255 and a URI must encode to
        // at most 254 bytes to be read back whole.
        buffer.put((byte)(uri_b.length + 1));
        buffer.put(uri_b); buffer.put((byte)0);
        buffer.put(body.getBytes(UTF8));
        buffer.put((byte)0);
    }

    @Override
    protected boolean parseBuffer(int remaining_size, ByteBuffer bb) {
        // At least 4 bytes are needed for the method, the session id and the URI length before any
        // string.
        if(remaining_size < 4 || bb.remaining() < remaining_size) return false;
        // Read as a signed byte; all defined codes are below 128.
        method = bb.get();
        // Masked so that ids 32768 to 65535 come back positive.
        session_id = 0xffff & bb.getShort();
        int ulen = bb.get() & 0xff;
        // The body takes whatever the 4 header bytes and the URI leave; with the 9-byte example,
        // ulen 2 gives blen 3. A URI length larger than the payload makes blen negative and fails
        // the check below.
        int blen = remaining_size - ulen - 4;
        if(ulen < 1 || blen < 1) return false;
        byte[] u = new byte[ulen];
        byte[] b = new byte[blen];

        bb.get(u); bb.get(b);

        // Both strings must end in a zero byte, which is then dropped from the decoded text.
        if(u[ulen -1] != 0 || b[blen - 1] != 0) return false;
        uri = new String(u, 0, ulen-1, UTF8);
        body = new String(b, 0, blen-1, UTF8);

        return true;
    }
}
