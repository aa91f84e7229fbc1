/*
 * Wraps a Gson array of JSON objects; JsonObject reaches the wrapped array through the
 * package-private field, and get wraps an element anew on each call.
 */
package ch.zalvorio.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * A JSON array of objects over Gson's tree.
 */
public class JsonArray {
    final com.google.gson.JsonArray array;

    public JsonArray() {
        this(new com.google.gson.JsonArray());
    }

    /**
     * Throws JsonParseException when text is not a JSON array.
     */
    public JsonArray(String text) throws JsonParseException {
        // JsonParser rejects malformed text itself; asArray then rejects well-formed JSON that is
        // not an array, such as "{}".
        this(asArray(JsonParser.parseString(text)));
    }

    JsonArray(com.google.gson.JsonArray array) {
        this.array = array;
    }

    private static com.google.gson.JsonArray asArray(JsonElement element) {
        if (!element.isJsonArray()) {
            throw new JsonParseException("Not a JSON array: " + element);
        }
        return element.getAsJsonArray();
    }

    public JsonArray add(JsonObject value) {
        array.add(value.object);
        return this;
    }

    public int length() {
        return array.size();
    }

    public JsonObject get(int index) {
        // Each call returns a new wrapper over the same Gson object, so edits through it show in
        // this array; a non-object element makes getAsJsonObject throw.
        return new JsonObject(array.get(index).getAsJsonObject());
    }

    @Override
    public String toString() {
        return array.toString();
    }
}
