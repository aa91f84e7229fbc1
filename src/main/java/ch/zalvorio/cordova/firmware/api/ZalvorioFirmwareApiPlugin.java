/*
 * Cordova plugin that lets JavaScript open BLE byte-stream channels to devices and run REST-style
 * requests over them. execute dispatches each action. connect reserves a random handle and a
 * ClientContext for an address, then opens the channel. Each ClientContext receives the RestClient
 * callbacks, stores the client once connected, forwards READ/CREATE/UPDATE/DELETE requests and
 * pushes events to subscribed callbacks. The clients and deviceAddressMapping maps are guarded by
 * the plugin's monitor, and each ClientContext guards its client field with its own monitor.
 * Entries are removed only when a connect fails or a channel closes.
 */
package ch.zalvorio.cordova.firmware.api;

import android.content.Context;
import android.widget.Toast;

import ch.zalvorio.android.firmware.api.channels.BleByteStreamChannel;
import ch.zalvorio.android.firmware.api.channels.ConnectFailInfo;
import ch.zalvorio.android.firmware.api.link.config.ZalvorioBleByteStreamTransmissionConfig;
import ch.zalvorio.firmware.api.ble.BleChannelAssets;
import ch.zalvorio.firmware.api.ble.BleConnectionPriorityManager;
import ch.zalvorio.firmware.api.rest.RestClient;
import ch.zalvorio.firmware.api.rest.RestRequest;
import ch.zalvorio.firmware.api.rest.RestRequestError;
import ch.zalvorio.json.JsonArray;
import ch.zalvorio.json.JsonObject;
import ch.zalvorio.log.Log;
import ch.zalvorio.log.LogConfig;
import ch.zalvorio.promise.CatchCallback;
import ch.zalvorio.promise.ThenCallback;

import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class ZalvorioFirmwareApiPlugin extends CordovaPlugin
{

    public static final String PLUGIN_VERSION = "1.2.0";

    private Context context;

    /**
     * Maps a handle to its context. An entry exists from the moment connect is accepted, so it
     * also covers connections still being opened.
     */
    private final Map<String, ClientContext> clients = new HashMap<>();
    /**
     * Reverse index from device address to handle. It is the only check that stops a second
     * connect to the same address.
     */
    private final Map<String, String> deviceAddressMapping = new HashMap<>();


    /**
     * Formats device log timestamps in UTC for the device_log event.
     */
    public static final DateFormat iso8601;


    static
    {
        iso8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
        iso8601.setTimeZone(TimeZone.getTimeZone("UTC"));
    }


    /**
     * Converts by serializing and reparsing. If the text can't be parsed, the caller gets an empty
     * object instead of an exception.
     */
    static JSONObject toJSONObject(JsonObject obj)
    {
        JSONObject object;
        try {
            object = new JSONObject(obj.toString());
        } catch (JSONException e) {
            object = new JSONObject();
        }
        return object;
    }


    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) 
    {
        Log.init(new StringReader("showLogs = true\nlogClassSimpleName = true\ndateFormat = \n"), new LogConfig() {
            @Override
            public byte getLogLevel() {
                return 1;
            }

            @Override
            public HashSet<Class<?>> getClassesToMute() {
                return null;
            }

            @Override
            public HashSet<String> getPackagesToMute() {
                return null;
            }
        });

        // The activity is kept as the Context that connect passes to BleByteStreamChannel.
        context = cordova.getActivity();
    }


    /**
     * Snapshots the handles under the lock, then disconnects each one outside it, re-reading the
     * map because an entry may already be gone. A null callback means no reply is sent. The maps
     * themselves are cleared only when each channel reports onClosed.
     */
    @Override
    public void onDestroy()
    {
        List<String> keys;

        // Close all connections
        synchronized (this)
        {
            keys = new ArrayList<>(clients.keySet());
        }        
        for (String handle : keys)
        {
            ClientContext cc;
            synchronized(this) {
                cc = clients.get(handle);
            }

            if (cc != null) {
                cc.disconnect(null);                
            }
        }
    }


    /**
     * Any missing or mistyped argument makes args.getString or getJSONObject throw JSONException,
     * which propagates to Cordova. Every known action returns true and reports its outcome through
     * callbackContext.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) 
            throws JSONException 
    {
        boolean handled = true;

        switch (action)
        {
            case "echo":
                handled = echo(args.getString(0), callbackContext);
            break;

            case "connect":
                handled = connect(args.getString(0), args.getJSONObject(1), callbackContext);
            break;

            case "connected_devices":
                handled = connectedDevices(callbackContext);
            break;

            case "subscribe":
                handled = subscribe(args.getString(0), callbackContext);
            break;

            case "disconnect":
                handled = disconnect(args.getString(0), callbackContext);
            break;

            case "pass":
                handled = pass(args.getString(0), args.getJSONObject(1), callbackContext);
            break;            

            case "version":
                callbackContext.success(toJSONObject(new JsonObject()
                    .put("version", PLUGIN_VERSION)
                ));
            break;

            default:
                handled = false;
            break;
        }

        return handled;           // Returning false results in a "MethodNotFound" error.
    }


    //
    //   Plugin functions
    //


    private boolean echo(String msg, CallbackContext callbackContext) 
    {
        // A non-empty message is shown as a long toast and echoed back unchanged.
        if (msg == null || msg.length() == 0) {
            callbackContext.error("Empty message!");
        } else {
            Toast.makeText(webView.getContext(), msg, Toast.LENGTH_LONG).show();
            callbackContext.success(msg);
        }
        return true;
    }


    /**
     * requestTimeout defaults to 5000 when absent. A missing transmissionConfig keeps the
     * superclass defaults. Any JSONException, including a failed range check in
     * ConfigurableTransmissionConfig, is reported as INVALID_ARGUMENT with an empty handle, and no
     * connection is attempted.
     */
    private boolean connect(final String address, JSONObject config, final CallbackContext callbackContext) 
    {
        int requestTimeout;
        ZalvorioBleByteStreamTransmissionConfig transmissionConfig;

        try
        {
            requestTimeout = config.optInt("requestTimeout", 5000);
            if (config.has("transmissionConfig"))
            {
                transmissionConfig = new ConfigurableTransmissionConfig(
                        config.getJSONObject("transmissionConfig")
                );
            }
            else
            {
                transmissionConfig = new ConfigurableTransmissionConfig();
            }
        }
        catch(JSONException exc)
        {
            callbackContext.error(toJSONObject(new JsonObject()
                .put("handle", "")
                .put("reason", "INVALID_ARGUMENT")
                .put("reason_message", "Parsing config: " + exc.getMessage())
                .put("reason_string", "[INVALID_ARGUMENT]: Parsing config: " + exc.getMessage())
            ));
            return true;
        }

        final String handle;
        ClientContext cc;

        // The check and both inserts happen under one lock, so two concurrent connects for the
        // same address cannot both register. The address counts as connected from this point,
        // before the channel is actually open.
        synchronized (this)
        {
            // Reject devices that are already connected
            if (deviceAddressMapping.containsKey(address)) {
                callbackContext.error(toJSONObject(new JsonObject()
                    .put("handle", deviceAddressMapping.get(address))
                    .put("reason", "ALREADY_CONNECTED")
                    .put("reason_message", "Device is already connected.")
                    .put("reason_string", "[ALREADY_CONNECTED]: Device is already connected.")
                ));                
                return true;
            }

            // The handle is generated here, but it reaches JavaScript only in the success or error
            // result below.
            handle = UUID.randomUUID().toString();
            cc = new ClientContext(address, handle);

            clients.put(handle, cc);
            deviceAddressMapping.put(address, handle);
        }

        // Connect
        BleByteStreamChannel.connect(
            context, 
            address,
            BleConnectionPriorityManager.ConnectionPriority.HIGH,
            transmissionConfig,
            "client:pjt",
            new RestClient.Config(){
                // Passes the parsed requestTimeout to the RestClient. cc is registered as its
                // callbacks, so connection events land in the ClientContext.
                @Override
                public int requestTimeout() {
                    return requestTimeout;
                }
            },
            cc
        ).then(new ThenCallback<BleChannelAssets>() {
            // Success only returns the handle. Events arrive separately, through callbacks
            // registered with subscribe.
            @Override
            public void then(BleChannelAssets result) 
            {
                callbackContext.success(toJSONObject(new JsonObject()
                    .put("handle", handle)
                ));
            }
        }, new CatchCallback<ConnectFailInfo>() {
            // A failed connect frees both the handle and the address so the address can be
            // retried. The failure reason is copied into the error result.
            @Override
            public void capture(ConnectFailInfo reason) 
            {
                //noinspection SynchronizeOnNonFinalField
                synchronized(ZalvorioFirmwareApiPlugin.this) 
                {
                    //noinspection SynchronizeOnNonFinalField
                    ZalvorioFirmwareApiPlugin.this.clients.remove(handle);
                    ZalvorioFirmwareApiPlugin.this.deviceAddressMapping.remove(address);
                }
                callbackContext.error(toJSONObject(new JsonObject()
                    .put("handle", handle)
                    .put("reason", reason.reason.toString())
                    .put("reason_message", reason.reasonMessage)
                    .put("reason_string", reason.toString())
                ));
            }

            // Cleans up in the same way as capture, reports INTERNAL_ERROR, and then rethrows so
            // the exception keeps propagating through the promise chain.
            @Override
            public ConnectFailInfo exception(RuntimeException ex)
            {
                //noinspection SynchronizeOnNonFinalField
                synchronized(ZalvorioFirmwareApiPlugin.this) 
                {
                    //noinspection SynchronizeOnNonFinalField
                    ZalvorioFirmwareApiPlugin.this.clients.remove(handle);
                    ZalvorioFirmwareApiPlugin.this.deviceAddressMapping.remove(address);
                }
                callbackContext.error(toJSONObject(new JsonObject()
                    .put("handle", handle)
                    .put("reason", "INTERNAL_ERROR")
                    .put("reason_message", ex.getMessage())
                    .put("reason_string", ex.getMessage())
                ));
                throw ex;
            }
        });

        return true;
    }


    /**
     * Lists every registered context, including connections still being opened.
     */
    private boolean connectedDevices(CallbackContext callbackContext) 
    {
        JsonArray devices = new JsonArray();
        synchronized(this)
        {
            for (ClientContext cc : clients.values())
            {
                devices.add(
                    new JsonObject()
                        .put("handle", cc.handle)
                        .put("address", cc.address)
                );
            }
        }

        callbackContext.success(toJSONObject(new JsonObject()
            .put("devices", devices)
        ));
        return true;
    }


    /**
     * Appends the callback to the context's listener list. The callback receives only events sent
     * after this call.
     */
    private boolean subscribe(String handle, CallbackContext callbackContext) 
    {
        ClientContext cc;
        synchronized(this) {
            cc = clients.get(handle);
        }

        if (cc != null) {
            cc.subscribe(callbackContext);
        } else {
            callbackContext.error(toJSONObject(new JsonObject()
                .put("handle", handle)
                .put("reason", "handle_not_found")
            ));
        }

        return true;
    }


    /**
     * Stopping the client here does not remove the map entries; that removal happens in onClosed.
     */
    private boolean disconnect(String handle, CallbackContext callbackContext) 
    {
        ClientContext cc;
        synchronized(this) {
            cc = clients.get(handle);
        }

        if (cc != null) {
            cc.disconnect(callbackContext);
        } else {
            callbackContext.error(toJSONObject(new JsonObject()
                .put("handle", handle)
                .put("reason", "handle_not_found")
            ));
        }
        return true;
    }


    private boolean pass(String handle, JSONObject info, CallbackContext callbackContext) 
            throws JSONException 
    {
        ClientContext cc;
        synchronized(this) {
            cc = clients.get(handle);
        }

        if (cc != null) {
            cc.pass(info, callbackContext);
        } else {
            // Shaped like a request error, with a nested status, so callers can handle it the same
            // way as a failed REST call.
            callbackContext.error(toJSONObject(new JsonObject()
                .put("handle", handle)
                .put("reason", "handle_not_found")
                .put("data", new JsonObject()
                    .put("status_code", 400)
                    .put("status_message", "Handle not found")
                )
            ));
        }
        return true;
    }


    //
    //   Data mapping classes and functions
    //

    static class ConfigurableTransmissionConfig extends ZalvorioBleByteStreamTransmissionConfig
    {
        public ConfigurableTransmissionConfig()
        {
            super();
        }

        /**
         * The implicit superclass constructor runs first, so each optInt fallback is the value
         * that constructor left in the field. Only keys that are present override those values.
         */
        public ConfigurableTransmissionConfig(JSONObject overrides) throws JSONException
        {
            MAX_QUEUED_FRAMES       = overrides.optInt("MAX_QUEUED_FRAMES", MAX_QUEUED_FRAMES);
            MAX_PENDING_BYTES       = overrides.optInt("MAX_PENDING_BYTES", MAX_PENDING_BYTES);
            MAX_PENDING_FRAMES      = overrides.optInt("MAX_PENDING_FRAMES", MAX_PENDING_FRAMES);
            MAX_TRANSMIT_RETRIES    = overrides.optInt("MAX_TRANSMIT_RETRIES", MAX_TRANSMIT_RETRIES);
            ACKNOWLEDGE_TIMEOUT     = overrides.optInt("ACKNOWLEDGE_TIMEOUT", ACKNOWLEDGE_TIMEOUT);
            MAX_PAYLOAD             = overrides.optInt("MAX_PAYLOAD", MAX_PAYLOAD);
            SYNC_LENGTH             = overrides.optInt("SYNC_LENGTH", SYNC_LENGTH);
            SYNC_THRESHOLD          = overrides.optInt("SYNC_THRESHOLD", SYNC_THRESHOLD);
            OVERLOAD_PAUSE_DURATION = overrides.optInt("OVERLOAD_PAUSE_DURATION", OVERLOAD_PAUSE_DURATION);

            // THIS CAN NOT BE CHANGED FROM THE OUTSIDE
            SEQ_NUM_HISTORY_LENGTH = MAX_PENDING_FRAMES;

            // The checks below make the constructor throw, and connect turns that into an
            // INVALID_ARGUMENT error.
            if (MAX_QUEUED_FRAMES <= 0)
            {
                throw new JSONException("MAX_QUEUED_FRAMES must be larger than 0");
            }

            // Accepted range is 257 to 30000 inclusive.
            if ((MAX_PENDING_BYTES <= 256) || (MAX_PENDING_BYTES > 30000))
            {
                throw new JSONException("MAX_PENDING_BYTES must be (<= 256) and (> 30000)");
            }

            // Accepted range is 1 to 32. SEQ_NUM_HISTORY_LENGTH was already copied from this value
            // above.
            if ((MAX_PENDING_FRAMES <= 0) || (MAX_PENDING_FRAMES > 32))
            {
                throw new JSONException("MAX_PENDING_FRAMES must be (<= 0) and (> 32)");
            }

            if (MAX_TRANSMIT_RETRIES <= 0)
            {
                throw new JSONException("MAX_TRANSMIT_RETRIES must be larger than 0");
            }

            if (ACKNOWLEDGE_TIMEOUT <= 0)
            {
                throw new JSONException("ACKNOWLEDGE_TIMEOUT must be larger than 0");
            }

            // Accepted range is 9 to 249.
            if ((MAX_PAYLOAD <= 8) || (MAX_PAYLOAD > 249))
            {
                throw new JSONException("MAX_PAYLOAD must be (<= 8) and (> 249)");
            }

            // Must be from MAX_PAYLOAD + 7 up to 255. For example, MAX_PAYLOAD 100 allows
            // SYNC_LENGTH 107 to 255.
            if ( (SYNC_LENGTH <= (MAX_PAYLOAD + 6)) || (SYNC_LENGTH >= 256) )
            {
                throw new JSONException("SYNC_LENGTH must be (<= MAX_PAYLOAD + 6) and (>= 256=");
            }

            // Must be from SYNC_LENGTH up to 255. For example, SYNC_LENGTH 107 allows 107 to 255.
            if ( (SYNC_THRESHOLD < SYNC_LENGTH) || (SYNC_THRESHOLD >= 256) )
            {
                throw new JSONException("SYNC_THRESHOLD must be (< SYNC_LENGTH) and (>= 256)");
            }

            if (OVERLOAD_PAUSE_DURATION <= 0)
            {
                throw new JSONException("OVERLOAD_PAUSE_DURATION must be larger than 0");
            }
        }
    }


    /**
     * Per-connection state. It holds the RestClient once onConnected fires and the JavaScript
     * callbacks that receive events. client is null before the connection opens and again after it
     * closes, and every method that needs a client checks for that.
     */
    class ClientContext implements RestClient.Callbacks
    {
        public final String address;
        public final String handle;
        /**
         * Copy-on-write, so subscribe can add a callback from one thread while sendPluginResult
         * iterates on another.
         */
        final List<CallbackContext> cordovaCbs = new CopyOnWriteArrayList<>();
        private RestClient client;


        public ClientContext(String address, String handle)
        {
            this.address = address;
            this.handle = handle;
            this.client = null;
        }


        /**
         * Synchronized so that reads pair with the writes in onConnected and onClosed.
         */
        synchronized RestClient getClient()
        {
            return client;
        }


        /**
         * Each subscriber gets its own PluginResult. keep true leaves the JavaScript callback open
         * for further events; false ends it.
         */
        void sendPluginResult(JsonObject json, boolean keep)
        {
            JSONObject data = toJSONObject(json);

            for (CallbackContext cc : cordovaCbs)
            {
                PluginResult result = new PluginResult(PluginResult.Status.OK, data);
                result.setKeepCallback(keep);
                cc.sendPluginResult(result);
            }
        }


        //
        //   Plugin
        //

        public void subscribe(CallbackContext callbackContext)
        {
            cordovaCbs.add(callbackContext);
        }


        /**
         * Reports no_client when the connection is not open yet or has already closed. With a null
         * callback, as in onDestroy, nothing is reported.
         */
        public void disconnect(CallbackContext callbackContext)
        {
            RestClient client = getClient();

            if (client != null)
            {
                client.stop();
                if (callbackContext != null) {
                    callbackContext.success(toJSONObject(new JsonObject()
                        .put("handle", handle)
                    ));
                }
            }
            else {
                if (callbackContext != null) {
                    callbackContext.error(toJSONObject(new JsonObject()
                        .put("handle", handle)
                        .put("reason", "no_client")
                    ));
                }
            }
        }


        /**
         * method, uri and, for CREATE and UPDATE, value are required. A missing key throws
         * JSONException before any request is sent.
         */
        public void pass(JSONObject info, final CallbackContext callbackContext)
                throws JSONException
        {
            RestClient client = getClient();

            if (client != null)
            {
                String method = info.getString("method");

                // Shared by all four methods. A RestRequestError becomes request_error with its
                // status. A runtime exception is reported with status 500 and then rethrown.
                CatchCallback<RestRequestError> catchCb = new CatchCallback<RestRequestError>() 
                {
                    @Override
                    public void capture(RestRequestError reason) 
                    {
                        callbackContext.error(toJSONObject(new JsonObject()
                            .put("handle", handle)
                            .put("reason", "request_error")
                            .put("data", new JsonObject()
                                .put("status_code", reason.statusCode.getCode())
                                .put("status_message", reason.statusMessage)
                            )
                        ));
                    }

                    @Override
                    public RestRequestError exception(RuntimeException ex)
                    {
                        callbackContext.error(toJSONObject(new JsonObject()
                            .put("handle", handle)
                            .put("reason", "request_error")
                            .put("data", new JsonObject()
                                .put("status_code", 500)
                                .put("status_message", ex.getMessage())
                            )
                        ));
                        throw ex;
                    }
                };

                // READ and CREATE reply with the response string. UPDATE and DELETE reply with a
                // status code and message.
                switch(method)
                {
                    case "READ":
                        client.read_string(info.getString("uri")).then(
                            new ThenCallback<String>() 
                            {
                                @Override
                                public void then(String result)
                                {
                                    callbackContext.success(toJSONObject(new JsonObject()
                                        .put("handle", handle)
                                        .put("response", result)
                                    ));
                                }
                            },
                            catchCb
                        );

                        break;


                    case "CREATE":
                        client.create(
                                info.getString("uri"),
                                info.getString("value")
                        ).then(
                            new ThenCallback<String>() 
                            {
                                @Override
                                public void then(String result)
                                {
                                    callbackContext.success(toJSONObject(new JsonObject()
                                        .put("handle", handle)
                                        .put("response", result)
                                    ));
                                }
                            },
                            catchCb
                        );
                        break;


                    case "UPDATE":
                        client.update(
                            info.getString("uri"),
                            info.getString("value")
                        ).then(
                            new ThenCallback<RestRequest.StatusCode>() 
                            {
                                @Override
                                public void then(RestRequest.StatusCode result)
                                {
                                    callbackContext.success(toJSONObject(new JsonObject()
                                        .put("handle", handle)
                                        .put("status_code", result.getCode())
                                        .put("status_message", result.getMessage())
                                    ));
                                }
                            },
                            catchCb
                        );

                        break;


                    case "DELETE":
                        client.delete(info.getString("uri")).then(
                            new ThenCallback<RestRequest.StatusCode>() 
                            {
                                @Override
                                public void then(RestRequest.StatusCode result)
                                {
                                        callbackContext.success(toJSONObject(new JsonObject()
                                            .put("handle", handle)
                                        .put("status_code", result.getCode())
                                        .put("status_message", result.getMessage())
                                    ));
                                }
                            },
                            catchCb
                        );

                        break;


                    // An unrecognized method is reported through the callback; no exception is
                    // thrown.
                    default:
                        callbackContext.error(toJSONObject(new JsonObject()
                            .put("handle", handle)
                            .put("reason", "unknown_method")
                            .put("data", new JsonObject()
                                .put("status_code", 400)
                                .put("status_message", "Unknown method")
                            )
                        ));
                        break;
                }
            }
            else
            {
                // The handle exists but the channel has not connected yet, or has already closed.
                callbackContext.error(toJSONObject(new JsonObject()
                    .put("handle", handle)
                    .put("reason", "no_client")
                    .put("data", new JsonObject()
                        .put("status_code", 400)
                        .put("status_message", "Client is not ready")
                    )
                ));
            }
        }


        //
        //   Tunnel callbacks
        //


        @Override
        public void onConnected(RestClient client)
        {
            // Stored under this context's lock. From this point pass and disconnect can use the
            // client.
            synchronized(this)
            {
                this.client = client;
            }

            sendPluginResult(new JsonObject()
                .put("handle", handle)
                .put("event", "connect")
            , true);
        }


        @Override
        public void onDeviceLog(RestClient client, String level, Date time, String time_str, String message)
        {
            // time is formatted in UTC by iso8601. time_str is passed through as the device
            // supplied it.
            sendPluginResult(new JsonObject()
                .put("handle", handle)
                .put("event", "device_log")
                .put("data", new JsonObject()
                    .put("level", level)
                    .put("time", iso8601.format(time))
                    .put("time_str", time_str)
                    .put("message", message)
                )
            , true);
        }


        @Override
        public void onChangeNotification(RestClient restClient, String uri)
        {
            sendPluginResult(new JsonObject()
                .put("handle", handle)
                .put("event", "data_change")
                .put("data", new JsonObject()
                    .put("uri", uri)
                )
            , true);
        }


        /**
         * Frees the handle and the address under the plugin lock, so the address can be connected
         * again.
         */
        @Override
        public void onClosed(RestClient client, RestClient.Callbacks.StopReason reason)
        {
            //noinspection SynchronizeOnNonFinalField
            synchronized (ZalvorioFirmwareApiPlugin.this) 
            {
                //noinspection SynchronizeOnNonFinalField
                ZalvorioFirmwareApiPlugin.this.clients.remove(handle);
                ZalvorioFirmwareApiPlugin.this.deviceAddressMapping.remove(address);
            }

            // Clearing the client makes later pass or disconnect calls report no_client.
            synchronized(this)
            {
                this.client = null;
            }

            // keep false ends every subscriber's callback, so close is the last event they
            // receive.
            sendPluginResult(new JsonObject()
                .put("handle", handle)
                .put("event", "close")
                .put("data", new JsonObject()
                    .put("reason", reason.toString())
                )
            , false);
        }


    }


}
