package com.vallenex.android.interfaces;

import com.vallenex.android.ItvJSONParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each subclass is in charge for fetching the data from a Response JSONObject in this way:
 * <li/> - a response key should be searched inside all the dataMappers until one of them recognizes it
 * <li/> - Then it should be given to that object to return its value
 */
public interface ResponseDataMapper {

    // Default empty json instance, for use as an empty parameter (immutable)
    JSONObject DEFAULT_JSON_OBJECT = new JSONObject(){
        // Every put variant throws, so the shared empty instance cannot be filled in by one caller
        // and then seen by another.
        @Override
        public JSONObject put(String name, int value) throws JSONException {
            throw new IllegalStateException("ResponseDataMapper.DEFAULT_JSON should not be modified");
        }

        @Override
        public JSONObject put(String name, double value) throws JSONException {
            throw new IllegalStateException("ResponseDataMapper.DEFAULT_JSON should not be modified");
        }

        @Override
        public JSONObject put(String name, long value) throws JSONException {
            throw new IllegalStateException("ResponseDataMapper.DEFAULT_JSON should not be modified");
        }

        @Override
        public JSONObject put(String name, boolean value) throws JSONException {
            throw new IllegalStateException("ResponseDataMapper.DEFAULT_JSON should not be modified");
        }

        @Override
        public JSONObject put(String name, Object value) throws JSONException {
            throw new IllegalStateException("ResponseDataMapper.DEFAULT_JSON should not be modified");
        }

        // putOpt is overridden as well because it adds values without going through put.
        @Override
        public JSONObject putOpt(String name, Object value) throws JSONException {
            throw new IllegalStateException("ResponseDataMapper.DEFAULT_JSON should not be modified");
        }
    };
    // Default empty JSONArray instance, for use as an empty parameter (immutable)
    JSONArray DEFAULT_JSON_ARRAY = new JSONArray(){
        // Both the indexed and the appending put overloads are blocked, so the shared array stays
        // empty.
        @Override
        public JSONArray put(int index, boolean value) throws JSONException {
            throw new IllegalStateException("ResponseDataMapper.DEFAULT_JSON_ARRAY should not be modified");
        }

        @Override
        public JSONArray put(int index, double value) throws JSONException {
            throw new IllegalStateException("ResponseDataMapper.DEFAULT_JSON_ARRAY should not be modified");
        }

        @Override
        public JSONArray put(int index, int value) throws JSONException {
            throw new IllegalStateException("ResponseDataMapper.DEFAULT_JSON_ARRAY should not be modified");
        }

        @Override
        public JSONArray put(int index, long value) throws JSONException {
            throw new IllegalStateException("ResponseDataMapper.DEFAULT_JSON_ARRAY should not be modified");
        }

        @Override
        public JSONArray put(int index, Object value) throws JSONException {
            throw new IllegalStateException("ResponseDataMapper.DEFAULT_JSON_ARRAY should not be modified");
        }

        @Override
        public JSONArray put(boolean value) {
            throw new IllegalStateException("ResponseDataMapper.DEFAULT_JSON_ARRAY should not be modified");
        }

        @Override
        public JSONArray put(double value) throws JSONException {
            throw new IllegalStateException("ResponseDataMapper.DEFAULT_JSON_ARRAY should not be modified");
        }

        @Override
        public JSONArray put(int value) {
            throw new IllegalStateException("ResponseDataMapper.DEFAULT_JSON_ARRAY should not be modified");
        }

        @Override
        public JSONArray put(long value) {
            throw new IllegalStateException("ResponseDataMapper.DEFAULT_JSON_ARRAY should not be modified");
        }

        @Override
        public JSONArray put(Object value) {
            throw new IllegalStateException("ResponseDataMapper.DEFAULT_JSON_ARRAY should not be modified");
        }
    };

    /**
     * Holds a default raw value and a default result together with the conversion from raw to
     * result.
     */
    abstract class ValueTransformation<T, U> { public final T defaultRaw; public final U defaultValue;  public ValueTransformation(T defaultRaw, U defaultValue) { this.defaultRaw = defaultRaw; this.defaultValue = defaultValue; } public abstract U transform(T raw); }
    String[] getKeyPath(String key);
    /**
     *
     * @param parser The parser in use
     * @param object The json object
     * @param keyPath The key of the value
     * @param defaultValue The value used if none is found
     * @param <T> The raw json from the server
     * @param <U> The targeted value type
     * @return The parsed/retrieved value
     */
    <T, U> U valueFor(ItvJSONParser<?> parser, JSONObject object, String keyPath, U defaultValue);

    /**
     * Whether a value for the key exists in the object, to be retrieved via {@link #valueFor(ItvJSONParser, JSONObject, String, Object)}
     */
    boolean has(ItvJSONParser<?> parser, JSONObject object, String keyPath);

    /**
     * Used to pick the mapper that recognizes a key before valueFor is called on it.
     */
    boolean contains(String key);
}
