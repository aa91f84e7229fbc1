/*
 * Wraps a Gson object with chainable typed setters and typed getters. Nested objects and arrays
 * are shared, not copied, in both directions, so edits through a returned wrapper or a stored
 * value change this object.
 */
package ch.zalvorio.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * A JSON object over Gson's tree. The put methods return this, so calls can be chained.
 */
public class JsonObject {
    final com.google.gson.JsonObject object;

    public JsonObject() {
        this(new com.google.gson.JsonObject());
    }

    /**
     * Throws JsonParseException when text is not a JSON object.
     */
    public JsonObject(String text) throws JsonParseException {
        // JsonParser rejects malformed text itself; asObject then rejects well-formed JSON that is
        // not an object, such as "[1]".
        this(asObject(JsonParser.parseString(text)));
    }

    JsonObject(com.google.gson.JsonObject object) {
        this.object = object;
    }

    private static com.google.gson.JsonObject asObject(JsonElement element) {
        if (!element.isJsonObject()) {
            throw new JsonParseException("Not a JSON object: " + element);
        }
        return element.getAsJsonObject();
    }

    public JsonObject put(String key, String value) {
        // addProperty replaces an earlier value under the same key, so a duplicate put keeps only
        // the last value.
        object.addProperty(key, value);
        return this;
    }

    public JsonObject put(String key, int value) {
        object.addProperty(key, value);
        return this;
    }

    public JsonObject put(String key, boolean value) {
        object.addProperty(key, value);
        return this;
    }

    public JsonObject put(String key, JsonObject value) {
        // Stores the wrapped Gson tree itself, so later changes to value also appear here.
        object.add(key, value.object);
        return this;
    }

    public JsonObject put(String key, JsonArray value) {
        object.add(key, value.array);
        return this;
    }

    public boolean has(String key) {
        return object.has(key);
    }

    public JsonObject get(String key) {
        // A value under key that is not an object makes the cast inside getAsJsonObject fail.
        return new JsonObject(object.getAsJsonObject(key));
    }

    public JsonArray getArray(String key) {
        return new JsonArray(object.getAsJsonArray(key));
    }

    public String getString(String key) {
        // Call has first when the key may be absent: get returns null for a missing key and the
        // conversion then fails; a number such as 5 reads as "5".
        return object.get(key).getAsString();
    }

    public int getInt(String key) {
        return object.get(key).getAsInt();
    }

    public boolean getBoolean(String key) {
        return object.get(key).getAsBoolean();
    }

    @Override
    public String toString() {
        return object.toString();
    }
}
