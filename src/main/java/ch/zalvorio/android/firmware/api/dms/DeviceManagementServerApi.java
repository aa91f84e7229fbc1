/*
 * Fetches firmware images from the device management server over HTTP and saves each one to a
 * temporary .bin file, reporting the outcome through a promise. There are two flows. A plain
 * lookup finds firmware by model, channel and output type through a GET on the firmware list. An
 * update lookup posts the device's current state to the easy-update-info endpoint and downloads
 * only an image that passes its filters. Both start an AsyncTask that does the network work in
 * doInBackground and settles the promise in onPostExecute. The deferred field holds the one
 * pending download: starting a new download rejects it with code 100, and a finished task clears
 * the field only if it still holds that task's own promise.
 */
package ch.zalvorio.android.firmware.api.dms;

import android.os.AsyncTask;

import ch.zalvorio.android.promise.AndroidPromise;
import ch.zalvorio.json.JsonArray;
import ch.zalvorio.json.JsonObject;
import ch.zalvorio.log.Log;
import ch.zalvorio.promise.Deferred;
import ch.zalvorio.promise.Promise;
import ch.zalvorio.util.DefaultError;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/* Class to query services from the device management server

*/
public class DeviceManagementServerApi {
    /**
     * The server's base address, without a trailing slash; both requests start with it.
     */
    public static String serverAddress = "https://dms.example";

    /**
     * Sent on every request as the value "Token " followed by this token, through getAuthKwargs.
     */
    private String dms_token;
    /**
     * Promise of the newest download, or null when none is pending; both full download methods
     * replace it.
     */
    private Deferred<File, DefaultError, Float> deferred;

    public DeviceManagementServerApi(String dms_token) {
        this.dms_token = dms_token;
    }

    /**
     * Builds the header as a JSON object; each request reads the "Authorization" entry back out of
     * it.
     */
    private JsonObject getAuthKwargs() {
        JsonObject auth_kwargs = new JsonObject();
        auth_kwargs.put("Authorization", "Token " + dms_token);
        return auth_kwargs;
    }

    public Promise<File, DefaultError, Float> downloadFirmwareImage(final String model_id,
                                                          final String firmware_channel,
                                                          final String output_tid) {
        return downloadFirmwareImage(model_id, firmware_channel, output_tid, new JsonObject());
    }

    /**
     * Returns the promise that the task settles later. If starting the task throws, a separate
     * rejected promise is returned instead, with the exception's toString as code and its message.
     */
    public Promise<File, DefaultError, Float> downloadFirmwareImage(final String model_id,
                                                          final String firmware_channel,
                                                          final String output_tid,
                                                          final JsonObject firmware_get_params) {
        if (deferred != null) deferred.reject(new DefaultError("100", "Current firmeware download was aborted since a new download was started"));
        deferred = new AndroidPromise<>(null);    // Deferred is reset so that current download is made obsolete
                                            // Each subsequent start of downloadFirmwareImage() rejects current task with error code 100

        Map<String, String> query_params = new HashMap<>();
        // The query names differ from the parameters: firmware_channel is sent as channel_tid. The
        // task also reads output_tid back to pick the delivery output.
        query_params.put("model_id", model_id);
        query_params.put("channel_tid", firmware_channel);
        query_params.put("output_tid", output_tid);
        try {
            // The task's target field is set during construction, so it captures the deferred
            // assigned just above; the two steps must stay in this order.
            new DownloadFirmwareImageOperation().execute(query_params);
        } catch (Exception e) {
            return AndroidPromise.rejected(new DefaultError(e.toString(), e.getMessage()));
        }
        return deferred;
    }

    /**
     * Defaults to the "encrypted" output type and to need_new true.
     */
    public Promise<File, DefaultError, Float> downloadUpdateFirmwareImage(final String target_id,
                                                                 final String method_id,
                                                                 final String device_id,
                                                                 final String channel_id,
                                                                 final String model_id,
                                                                 final String firmware_hash,
                                                                 final String firmware_version,
                                                                 final String target_firmware_channel,
                                                                 final JsonObject firmware_get_params) {
        return downloadUpdateFirmwareImage(target_id, method_id, device_id, channel_id, model_id, firmware_hash, firmware_version, target_firmware_channel, firmware_get_params, "encrypted", true);
    }

    /**
     * The caller decides need_new; the output type stays "encrypted".
     */
    public Promise<File, DefaultError, Float> downloadUpdateFirmwareImage(final String target_id,
                                                                 final String method_id,
                                                                 final String device_id,
                                                                 final String channel_id,
                                                                 final String model_id,
                                                                 final String firmware_hash,
                                                                 final String firmware_version,
                                                                 final String target_firmware_channel,
                                                                 final JsonObject firmware_get_params,
                                                                 final boolean need_new) {
        return downloadUpdateFirmwareImage(target_id, method_id, device_id, channel_id, model_id, firmware_hash, firmware_version, target_firmware_channel, firmware_get_params, "encrypted", need_new);
    }
    /**
     * The JSON built here is both the POST body and the task's only input. The task reads
     * extra_output_filter.output_tid, need_new, target_firmware_channel and firmware_get_params
     * back out of it, so a key renamed here must also be renamed in doInBackground.
     */
    public Promise<File, DefaultError, Float> downloadUpdateFirmwareImage(
            String target_id, String method_id, String device_id, String channel_id, String model_id,
            String firmware_hash, String firmware_version, String target_firmware_channel,
            JsonObject firmware_get_params, String output_tid, boolean need_new) {
        if (deferred != null) deferred.reject(new DefaultError("100", "Current firmeware download was aborted since a new download was started"));
        deferred = new AndroidPromise<>(null);  // Deferred is reset so that current download is made obsolete
                                                // Each subsequent start of downloadUpdateFirmwareImage() rejects current task with error code 100

        JsonObject update_info = new JsonObject();
        update_info.put("target_id", target_id);
        update_info.put("method_id", method_id);
        update_info.put("device_id", device_id);
        update_info.put("channel_id", channel_id);
        update_info.put("model_id", model_id);
        JsonObject firmware = new JsonObject();
        firmware.put("hash", firmware_hash);
        firmware.put("version", firmware_version);
        update_info.put("firmware", firmware);
        JsonObject extra_output_filter = new JsonObject();
        extra_output_filter.put("output_tid", output_tid);
        update_info.put("extra_output_filter", extra_output_filter);
        update_info.put("need_new", need_new);
        update_info.put("target_firmware_channel", target_firmware_channel);
        // firmware_get_params must hold key_id and device_id, which the task appends to the
        // download URL; they are also sent in the body.
        update_info.put("firmware_get_params", firmware_get_params);
        try {
            // As in the plain download, the task captures the deferred assigned above when it is
            // constructed.
            new DownloadUpdateFirmwareImageOperation().execute(update_info);
        } catch (Exception e) {
            return AndroidPromise.rejected(new DefaultError(e.toString(), e.getMessage()));
        }
        return deferred;
    }

    /**
     * URL-encodes each key and value as UTF-8, joins the pairs with & and drops the trailing &.
     * For example, {model_id: "m 1"} gives "model_id=m+1", and an empty map gives an empty string.
     * A HashMap has no fixed order, so the pairs can come in any order.
     */
    static public String getParamsString(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            result.append("&");
        }
        String resultString = result.toString();
        return resultString.length() > 0 ? resultString.substring(0, resultString.length() - 1) : resultString;
    }

    /**
     * Plain lookup: queries the firmware list, takes the first result and downloads the delivery
     * output whose tid matches the requested output_tid.
     */
    @SuppressWarnings("unchecked")
    private class DownloadFirmwareImageOperation extends AsyncTask<Map<String, String>, Void, File> {
        // The download that started this task; a newer one replaces the field, not this.
        private final Deferred<File, DefaultError, Float> target = deferred;
        /**
         * Set when a step fails; every null return from this task sets it first, so onPostExecute
         * rejects instead of resolving with null.
         */
        private DefaultError error;

        /**
         * Runs off the main thread. Failures caught below are stored in error, with the
         * exception's toString as code and its message, and null is returned.
         */
        @Override
        protected File doInBackground(Map<String, String>... params) {
            URL url;
            try {
                url = new URL(serverAddress + "/api/firmware/firmware/?" + getParamsString(params[0]));
            } catch (MalformedURLException | UnsupportedEncodingException e) {
                error = new DefaultError(e.toString(), e.getMessage());
                return null;
            }
            HttpURLConnection con = null;
            StringBuilder sb = new StringBuilder();
            try {
                con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("GET");
                con.setRequestProperty("Authorization", getAuthKwargs().getString("Authorization"));
                InputStream in = new BufferedInputStream(con.getInputStream());
                // Lines are joined without their line breaks before the body is parsed as JSON.
                BufferedReader r = new BufferedReader(new InputStreamReader(in), 1000);
                for (String line = r.readLine(); line != null; line = r.readLine()) {
                    sb.append(line);
                }
                in.close();
            } catch (Exception e) {
                error = new DefaultError(e.toString(), e.getMessage());
                return null;
            } finally {
                // The lookup connection is closed before the image is fetched on a second
                // connection.
                if (con != null) con.disconnect();
            }
            try {
                JsonObject response = new JsonObject(sb.toString());
                JsonArray firmware_list = response.getArray("results");
                // An empty results list is turned into a stored error rather than an index
                // failure.
                if (firmware_list.length() == 0) {
                    throw new IllegalArgumentException("No matching firmware found.");
                }
                // Only the first result is used; any further matches are ignored.
                JsonObject firmware_info = firmware_list.get(0);
                JsonArray delivery_outputs = firmware_info.getArray("delivery_outputs");
                JsonObject delivery_output = null;
                for (int i = 0; i < delivery_outputs.length(); i++) {
                    JsonObject d_o = delivery_outputs.get(i);
                    // The first delivery output that is not deprecated and whose tid equals
                    // output_tid is chosen. For example, outputs [{tid "plain", not deprecated},
                    // {tid "encrypted", deprecated}] with output_tid "encrypted" match nothing and
                    // end in the error below.
                    if (!d_o.getBoolean("deprecated") && d_o.getString("tid").equals(params[0].get("output_tid"))) {
                        delivery_output = d_o;
                        break;
                    }
                }
                if (delivery_output == null) throw new IllegalArgumentException("No matching delivery outputs.");

                String update_url = delivery_output.get("download").getString("url");
                System.out.println("Downloading Firmware Image... ");
                HttpURLConnection download_con = (HttpURLConnection) new URL(update_url).openConnection();
                download_con.setRequestProperty("Authorization", getAuthKwargs().getString("Authorization"));
                download_con.setRequestProperty("Content-Type", "application/octet-stream");
                download_con.setRequestMethod("GET");
                download_con.setDoOutput(false);
                InputStream input = download_con.getInputStream();
                // The image is copied in 4096-byte chunks into a new temp file named
                // firmware_temp…bin, which is handed to the caller; nothing here deletes it.
                byte[] buffer = new byte[4096];
                File file = File.createTempFile("firmware_temp", ".bin");
                OutputStream output = new FileOutputStream(file);
                int n;
                while ((n = input.read(buffer)) != -1)
                {
                    output.write(buffer, 0, n);
                }
                output.close();
                input.close();
                download_con.disconnect();
                return file;
            } catch (Exception e) {
                error = new DefaultError(e.toString(), e.getMessage());
                return null;
            }
        }

        /**
         * Runs on the main thread and settles this task's own promise. The field is cleared only
         * if no newer download has replaced it, so a late task never wipes a newer download's
         * promise.
         */
        @Override
        protected void onPostExecute(File result) {
            if (error != null) target.reject(error);
            else target.resolve(result);
            if (deferred == target) deferred = null;
        }
    }

    /**
     * Update lookup: posts the device state, filters the offered firmware by channel, newness and
     * output type, and downloads the chosen image, or resolves with null when none qualifies.
     */
    @SuppressWarnings("unchecked")
    private class DownloadUpdateFirmwareImageOperation extends AsyncTask<JsonObject, Void, File> {
        // The download that started this task; a newer one replaces the field, not this.
        private final Deferred<File, DefaultError, Float> target = deferred;
        private DefaultError error;

        @Override
        protected void onPostExecute(File result) {
            // A null result without an error means that no image fits.
            if (error != null) target.reject(error);
            else target.resolve(result);
            if (deferred == target) deferred = null;
        }

        /**
         * Runs off the main thread: posts the JSON body to easy-update-info, scans
         * available_firmware for a usable image, and downloads it.
         */
        @Override
        protected File doInBackground(JsonObject... params) {
            String update_url;
            URL url;
            try {
                url = new URL(serverAddress + "/api/firmware/easy-update-info/");
            } catch (MalformedURLException e) {
                error = new DefaultError(e.toString(), e.getMessage());
                return null;
            }

            HttpURLConnection con = null;
            try {
                con = (HttpURLConnection) url.openConnection();
                //add request header
                con.setRequestMethod("POST");
                con.setRequestProperty("Authorization", getAuthKwargs().getString("Authorization"));
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("Accept", "application/json");
                con.setDoInput(true);
                con.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
                wr.write(params[0].toString());
                wr.flush();
                wr.close();
                StringBuilder sb = new StringBuilder();
                // The reply is read as UTF-8, and each line keeps a line break before the text is
                // parsed.
                BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                br.close();
                con.disconnect();
                JsonObject update_info = new JsonObject(sb.toString());

                // A reply without available_firmware is a stored error, not "no update".
                if (!update_info.has("available_firmware")) throw new IllegalArgumentException("Cannot retrieve update information from server.");

                update_url = null;
                JsonArray available_firmware = update_info.getArray("available_firmware");
                String output_tid = params[0].get("extra_output_filter").getString("output_tid");
                for (int i = 0; i < available_firmware.length(); i++) {
                    JsonObject fwi = available_firmware.get(i);
                    String entry_url = null;
                    // Because && binds tighter than ||, an entry is skipped when its channel tid
                    // differs from target_firmware_channel. It is also skipped when all of these
                    // hold: it is not new, need_new is true or its version matches, it is on the
                    // current channel, and the reply has a firmware key. Example: with need_new
                    // true, new false, current_channel true, a firmware key and the same channel
                    // tid, the entry is skipped. The same entry with new true, or with
                    // current_channel false, is kept.
                    if (!(fwi.getBoolean("new") || !params[0].getBoolean("need_new") &&
                            !fwi.getBoolean("version_match")) &&
                            fwi.getBoolean("current_channel") && update_info.has("firmware") ||
                            !fwi.get("channel").getString("tid").equals(
                                    params[0].getString("target_firmware_channel"))) continue;
                    JsonArray delivery_outputs = fwi.get("firmware").getArray("delivery_outputs");
                    // Unlike the plain lookup, this loop has no break, so the last matching
                    // non-deprecated output supplies the URL.
                    for (int j = 0; j < delivery_outputs.length(); j++) {
                        JsonObject d_o = delivery_outputs.get(j);
                        if (!d_o.getBoolean("deprecated") && d_o.getString("tid").equals(output_tid))
                            entry_url = d_o.get("download").getString("url");
                    }
                    // Each qualifying entry overwrites update_url, so the last one in
                    // available_firmware is downloaded; each one is logged with its channel and
                    // version.
                    if (entry_url != null) {
                        update_url = entry_url;
                        String channel_name = fwi.get("channel").getString("name");
                        String firmware_version = fwi.get("firmware").getString("version");
                        Log.i(String.format("A new firmware on channel '%s' is available!", channel_name));
                        Log.i(String.format("Firmware version: %s", firmware_version));
                    }
                }
                // When no entry qualifies, null is returned with error unset, so the promise
                // resolves with null.
                if (update_url == null) return null;

                Log.i("Downloading Firmware Update ...");
                JsonObject firmware_get_params = params[0].get("firmware_get_params");
                // key_id and device_id are appended without URL encoding after a "?", so
                // update_url must not already carry a query string.
                update_url = update_url + "?key_id=" + firmware_get_params.getString("key_id") + "&device_id=" + firmware_get_params.getString("device_id");
                HttpURLConnection download_con = (HttpURLConnection) new URL(update_url).openConnection();
                download_con.setRequestProperty("Authorization", getAuthKwargs().getString("Authorization"));
                download_con.setRequestProperty("Content-Type", "application/octet-stream");
                download_con.setRequestMethod("GET");
                download_con.setDoOutput(false);
                InputStream input = download_con.getInputStream();
                byte[] buffer = new byte[4096];

                // Same copy as in the plain task: 4096-byte chunks go into a new firmware_temp…bin
                // file that the caller receives.
                File file = File.createTempFile("firmware_temp", ".bin");
                OutputStream output = new FileOutputStream(file);
                int n;
                while ((n = input.read(buffer)) != -1)   // Reading firmware update
                {
                    output.write(buffer, 0, n);
                }
                output.close();
                input.close();
                download_con.disconnect();
                return file;
            } catch (Exception e) {
                // Any exception in the lookup or the download becomes the stored error, with its
                // toString as code and its message.
                System.out.println(e);
                error = new DefaultError(e.toString(), e.getMessage());
                return null;
            } finally {
                if (con != null) con.disconnect();
            }
        }
    }
}
