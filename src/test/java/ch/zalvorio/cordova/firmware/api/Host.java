/*
 * A test host for the firmware plugin. It starts a Robolectric activity and reads the project's
 * plugin.xml with Cordova's config parser. It then builds a real web view and plugin manager from
 * those plugin entries and preferences, and fetches the plugin by its service name. exec calls the
 * plugin's execute directly, without the JavaScript bridge. Each call gets its own Call, which
 * records every result the plugin sends, for tests to inspect or poll on.
 */
package ch.zalvorio.cordova.firmware.api;

import android.app.Activity;
import android.util.Xml;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.xmlpull.v1.XmlPullParser;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The Cordova host, cordova-android's own classes, with the plugin registered by plugin.xml.
 */
class Host {
    /**
     * Must match the feature name declared in plugin.xml, because the plugin is looked up by this
     * name.
     */
    static final String SERVICE = "ZalvorioFirmwareApi";

    final CordovaWebViewImpl webView;
    final CordovaPlugin plugin;

    Host() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConfigXmlParser parser = new ConfigXmlParser();
        XmlPullParser xml = Xml.newPullParser();
        // The path is relative to the working directory, so tests must run from the folder that
        // holds plugin.xml.
        xml.setInput(new FileReader("plugin.xml"));
        parser.parse(xml);
        webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, parser.getPreferences()));
        webView.init(new CordovaInterfaceImpl(activity), parser.getPluginEntries(), parser.getPreferences());
        // The plugin manager creates the plugin on this first request, so it is ready before any
        // exec.
        plugin = webView.getPluginManager().getPlugin(SERVICE);
    }

    /** Sends an action as PluginManager.exec does, recording what comes back. */
    Call exec(String action, String rawArgs) throws JSONException {
        Call call = new Call(webView);
        // The string overload parses rawArgs as a JSON array before dispatch. The boolean result
        // is kept rather than turned into an error result, as PluginManager would do.
        call.handled = plugin.execute(action, rawArgs, call);
        return call;
    }

    /**
     * Every instance uses the same callback id "cb". This does no harm because results are
     * captured here and never reach the web view.
     */
    static class Call extends CallbackContext {
        boolean handled;
        final List<PluginResult> results = new ArrayList<>();

        Call(CordovaWebViewImpl webView) {
            super("cb", webView);
        }

        /**
         * Overriding this bypasses CallbackContext's own bookkeeping, so every result is appended
         * in order. That includes keep-callback results and anything sent after a final one. It is
         * synchronized because plugin threads add results while the test thread polls count.
         */
        @Override
        public synchronized void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        synchronized int count() {
            return results.size();
        }

        /**
         * Throws if nothing has arrived yet, so callers wait on count first.
         */
        synchronized PluginResult last() {
            return results.get(results.size() - 1);
        }

        /** The JSON object of result i. */
        synchronized JSONObject json(int i) throws JSONException {
            return new JSONObject(results.get(i).getMessage());
        }

        boolean ok(int i) {
            // getStatus returns an int, so it is compared with the enum's ordinal.
            return results.get(i).getStatus() == PluginResult.Status.OK.ordinal();
        }
    }
}
