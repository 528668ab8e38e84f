/*
 * Data moves through it in two directions: the Deserializer turns Gson's tree into plain Java
 * values, and toJSONObject turns those values back into an org.json tree, recursing through nested
 * maps and arrays both ways. The getters never throw on a wrong type; they coerce Number and
 * String values instead of casting.
 */
package com.daldavel.module;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * The engine's arguments and results: a JSON object as a map. Read from JSON (C2SModule.gson),
 * nested objects become C2SModuleArguments and arrays Object[]; numbers are Doubles. The typed
 * getters give null / 0 / false for a missing key.
 */
public class C2SModuleArgument extends HashMap<String, Object> {

    /**
     * Any stored value becomes text through toString, so a number read from JSON as 5 comes back
     * as "5.0".
     */
    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    /**
     * A Number is truncated toward zero (2.9 gives 2, -2.9 gives -2), and one past int's range is
     * clamped, so 1e10 gives Integer.MAX_VALUE; a String is parsed as a double first, so "7.5"
     * gives 7 and "abc" gives 0.
     */
    public int getInteger(String key) {
        Object value = get(key);
        if (value instanceof Number) return ((Number) value).intValue();
        if (value instanceof String) {
            try {
                return (int) Double.parseDouble((String) value);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Only a Boolean true or a string equal to "true" in any case gives true; a number such as 1.0
     * gives false.
     */
    public boolean getBoolean(String key) {
        Object value = get(key);
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof String) return Boolean.parseBoolean((String) value);
        return false;
    }

    public Object getObject(String key) {
        return get(key);
    }

    /** The same data as org.json, for the platform parts that read JSONObject. */
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : entrySet()) {
            try {
                json.put(entry.getKey(), toJson(entry.getValue()));
            } catch (Exception ignored) {
                // a key org.json refuses (NaN) is left out
            }
        }
        return json;
    }

    private static Object toJson(Object value) throws Exception {
        // JSONObject.NULL keeps a null-valued key in the output, since org.json drops a key that
        // is put with a plain null.
        if (value == null) return JSONObject.NULL;
        if (value instanceof C2SModuleArgument) return ((C2SModuleArgument) value).toJSONObject();
        if (value instanceof Object[]) {
            JSONArray array = new JSONArray();
            for (Object item : (Object[]) value) array.put(toJson(item));
            return array;
        }
        if (value instanceof Double) {
            // JSON numbers arrive as Doubles; whole ones go on as integers (ids, timeouts).
            double d = (Double) value;
            // For example, 42.0 goes on as 42 and 42.5 stays 42.5; the bound keeps the long cast
            // in range, so 1e19 stays a double.
            if (d == Math.rint(d) && Math.abs(d) < Long.MAX_VALUE) return (long) d;
            return d;
        }
        // A Gson element put in directly is converted by wrapping its JSON text as the value of a
        // throwaway key v and reading that key back.
        if (value instanceof JsonElement) return new JSONObject("{\"v\":" + value + "}").get("v");
        // For example, C2SModuleError.Code.Success goes on as the string "Success".
        if (value instanceof Enum) return ((Enum<?>) value).name();
        return value;
    }

    /** Gson reads a C2SModuleArgument with this (registered in C2SModule.gson). */
    static class Deserializer implements JsonDeserializer<C2SModuleArgument> {
        @Override
        public C2SModuleArgument deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            if (json == null || json.isJsonNull()) return null;
            // Only an object may sit at the top: JSON null gives a null argument, and an array or
            // primitive throws JsonParseException.
            if (!json.isJsonObject()) throw new JsonParseException("an object is expected: " + json);
            return toArgument(json.getAsJsonObject());
        }

        private static C2SModuleArgument toArgument(JsonObject object) {
            C2SModuleArgument argument = new C2SModuleArgument();
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                argument.put(entry.getKey(), toValue(entry.getValue()));
            }
            return argument;
        }

        private static Object toValue(JsonElement element) {
            if (element == null || element.isJsonNull()) return null;
            if (element.isJsonObject()) return toArgument(element.getAsJsonObject());
            if (element.isJsonArray()) {
                JsonArray array = element.getAsJsonArray();
                Object[] values = new Object[array.size()];
                for (int i = 0; i < values.length; i++) values[i] = toValue(array.get(i));
                return values;
            }
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isBoolean()) return primitive.getAsBoolean();
            // Every number becomes a Double, so 3 arrives as 3.0 and integers beyond 2^53 lose
            // precision.
            if (primitive.isNumber()) return primitive.getAsDouble();
            return primitive.getAsString();
        }
    }
}
