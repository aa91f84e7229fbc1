package ch.zalvorio.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the device management server, for tests: HTTP on 127.0.0.1 on a free port
 * (DeviceManagementServerApi.serverAddress points at address()). Requests without
 * "Authorization: Token &lt;token&gt;" get 401. Every answer is computed from the catalogue of
 * firmware images it is given: the firmware list filtered by model, channel and output, newest
 * first; the easy-update info for a posted device; the image downloads.
 */
public class DmsStandIn {
    public static class Output {
        final String tid;
        final boolean deprecated;
        final byte[] bytes;

        public Output(String tid, boolean deprecated, byte[] bytes) {
            this.tid = tid;
            this.deprecated = deprecated;
            this.bytes = bytes;
        }
    }

    public static class Image {
        final String model, channelTid, channelName, version, hash;
        final List<Output> outputs;

        public Image(String model, String channelTid, String channelName, String version, String hash, List<Output> outputs) {
            this.model = model;
            this.channelTid = channelTid;
            this.channelName = channelName;
            this.version = version;
            this.hash = hash;
            this.outputs = outputs;
        }
    }

    private final String token;
    private final List<Image> catalogue;
    private final HttpServer server;

    public DmsStandIn(String token, List<Image> catalogue) throws IOException {
        this.token = token;
        this.catalogue = catalogue;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/firmware/firmware/", ex -> answer(ex, this::firmwareList));
        server.createContext("/api/firmware/easy-update-info/", ex -> answer(ex, this::easyUpdateInfo));
        server.createContext("/api/firmware/download/", ex -> answer(ex, this::download));
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private interface Handler {
        byte[] handle(HttpExchange exchange) throws IOException;
    }

    private void answer(HttpExchange exchange, Handler handler) throws IOException {
        byte[] body;
        int status = 200;
        if (!("Token " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            body = "{\"detail\":\"Invalid token.\"}".getBytes(StandardCharsets.UTF_8);
        } else {
            body = handler.handle(exchange);
            if (body == null) {
                status = 404;
                body = "{\"detail\":\"Not found.\"}".getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String q = exchange.getRequestURI().getRawQuery();
        if (q != null) {
            for (String pair : q.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    /** Compares dotted version numbers part by part. */
    static int compareVersions(String a, String b) {
        String[] pa = a.split("\\."), pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int d = Integer.compare(i < pa.length ? Integer.parseInt(pa[i]) : 0, i < pb.length ? Integer.parseInt(pb[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private JsonObject channel(Image image) {
        JsonObject channel = new JsonObject();
        channel.addProperty("tid", image.channelTid);
        channel.addProperty("name", image.channelName);
        return channel;
    }

    private JsonObject firmware(Image image) {
        JsonObject fw = new JsonObject();
        fw.addProperty("version", image.version);
        fw.addProperty("hash", image.hash);
        fw.add("channel", channel(image));
        JsonArray outputs = new JsonArray();
        for (Output o : image.outputs) {
            JsonObject output = new JsonObject();
            output.addProperty("tid", o.tid);
            output.addProperty("deprecated", o.deprecated);
            JsonObject download = new JsonObject();
            download.addProperty("url", address() + "/api/firmware/download/" + catalogue.indexOf(image) + "/" + image.outputs.indexOf(o) + "/");
            output.add("download", download);
            outputs.add(output);
        }
        fw.add("delivery_outputs", outputs);
        return fw;
    }

    private byte[] firmwareList(HttpExchange exchange) {
        Map<String, String> q = query(exchange);
        List<Image> found = new ArrayList<>();
        for (Image image : catalogue) {
            boolean hasOutput = image.outputs.stream().anyMatch(o -> o.tid.equals(q.get("output_tid")));
            if (image.model.equals(q.get("model_id")) && image.channelTid.equals(q.get("channel_tid")) && hasOutput) {
                found.add(image);
            }
        }
        found.sort((a, b) -> compareVersions(b.version, a.version));
        JsonArray results = new JsonArray();
        for (Image image : found) {
            results.add(firmware(image));
        }
        JsonObject page = new JsonObject();
        page.addProperty("count", results.size());
        page.add("results", results);
        return page.toString().getBytes(StandardCharsets.UTF_8);
    }

    private byte[] easyUpdateInfo(HttpExchange exchange) throws IOException {
        JsonObject device = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        String model = device.get("model_id").getAsString();
        String channel = device.get("channel_id").getAsString();
        String version = device.getAsJsonObject("firmware").get("version").getAsString();
        String hash = device.getAsJsonObject("firmware").get("hash").getAsString();

        JsonObject info = new JsonObject();
        JsonArray available = new JsonArray();
        for (Image image : catalogue) {
            if (!image.model.equals(model)) {
                continue;
            }
            if (image.version.equals(version) && image.hash.equals(hash)) {
                info.add("firmware", firmware(image));
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("new", compareVersions(image.version, version) > 0);
            entry.addProperty("version_match", image.version.equals(version));
            entry.addProperty("current_channel", image.channelTid.equals(channel));
            entry.add("channel", channel(image));
            entry.add("firmware", firmware(image));
            available.add(entry);
        }
        info.add("available_firmware", available);
        return info.toString().getBytes(StandardCharsets.UTF_8);
    }

    private byte[] download(HttpExchange exchange) {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        try {
            Image image = catalogue.get(Integer.parseInt(parts[4]));
            return image.outputs.get(Integer.parseInt(parts[5])).bytes;
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            return null;
        }
    }
}
