package com.vallenex.android;

import com.vallenex.android.interfaces.ResponseDataMapper;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A {@link ResponseDataMapper} whose keys ("CommonInfoUnit.title") map to JSON paths
 * ({"title"}, {"images", "image"}) given by the subclass in {@link #initResponseMap(HashMap)}.
 * A value is read with the type of the default the caller gives; a key with a
 * {@link ResponseDataMapper.ValueTransformation} is read with the type of the transformation's raw
 * default and then transformed. A missing key, a missing value or a JSON null gives the caller's
 * default.
 */
public abstract class BaseResponseDataMapper implements ResponseDataMapper {

	private final HashMap<String, String[]> mResponseMap = new HashMap<>();
	private final HashMap<String, ValueTransformation<?, ?>> mTransformations = new HashMap<>();

	protected BaseResponseDataMapper() {
		// Runs from this constructor, before any subclass field initialisers, so initResponseMap
		// must not use the subclass's own fields. This class's maps are already set, so
		// setTransformation works here.
		initResponseMap(mResponseMap);
	}

	/**
	 * Fills the map of keys to JSON paths; transformations are set here too.
	 */
	public abstract void initResponseMap(HashMap<String, String[]> respMap);

	/**
	 * Sets the transformation for a key; a later call for the same key replaces the earlier one.
	 */
	protected void setTransformation(String key, ValueTransformation<?, ?> transformation) {
		mTransformations.put(key, transformation);
	}

	@Override
	public String[] getKeyPath(String key) {
		return mResponseMap.get(key);
	}

	@Override
	public boolean contains(String key) {
		return mResponseMap.containsKey(key);
	}

	@Override
	public boolean has(ItvJSONParser<?> parser, JSONObject object, String keyPath) {
		String[] path = getKeyPath(keyPath);
		// An unknown key or an empty path counts as absent.
		if (path == null || path.length == 0) {
			return false;
		}
		JSONObject parent = parentOf(object, path);
		String last = path[path.length - 1];
		// A key present with a JSON null counts as absent too.
		return parent != null && parent.has(last) && !parent.isNull(last);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T, U> U valueFor(ItvJSONParser<?> parser, JSONObject object, String keyPath, U defaultValue) {
		if (!has(parser, object, keyPath)) {
			return defaultValue;
		}
		String[] path = getKeyPath(keyPath);
		JSONObject parent = parentOf(object, path);
		String last = path[path.length - 1];
		// Transformations are looked up by key, not by JSON path.
		ValueTransformation<T, U> transformation = (ValueTransformation<T, U>) mTransformations.get(keyPath);
		if (transformation == null) {
			return (U) read(parser, parent, last, defaultValue);
		}
		// Read with the type of defaultRaw, not the type of the caller's default.
		T raw = (T) read(parser, parent, last, transformation.defaultRaw);
		try {
			return transformation.transform(raw);
		} catch (RuntimeException e) {
			// A failed transform yields the transformation's default, not the caller's.
			return transformation.defaultValue;
		}
	}

	/**
	 * Walks all but the last key of the path; where a step is an array, its first object is taken.
	 */
	private static JSONObject parentOf(JSONObject object, String[] path) {
		JSONObject json = object;
		// A one-key path skips the loop, so the object itself is the parent. For {"images",
		// "image"}, the parent is "images", or its first element when it is an array.
		for (int i = 0; json != null && i < path.length - 1; i++) {
			JSONObject next = json.optJSONObject(path[i]);
			if (next == null) {
				JSONArray array = json.optJSONArray(path[i]);
				// An empty array, or one whose first element is not an object, ends the walk with
				// null.
				next = array != null ? array.optJSONObject(0) : null;
			}
			json = next;
		}
		return json;
	}

	/**
	 * Reads one value of the type of the given default; a value of another type is converted
	 * where JSON allows it, else the default is returned.
	 */
	private static Object read(ItvJSONParser<?> parser, JSONObject parent, String key, Object def) {
		if (def instanceof String) {
			// With a parser, the parser decides, and the default passed here is not used.
			return parser != null ? parser.getString(parent, key) : parent.optString(key, (String) def);
		} else if (def instanceof Integer) {
			Object value = parent.opt(key);
			// Numeric text such as "12" is parsed. Text that is not a number, and booleans, give
			// the default.
			if (value instanceof Number || value instanceof String) {
				return parent.optInt(key, (Integer) def);
			}
			return def;
		} else if (def instanceof Long) {
			Object value = parent.opt(key);
			if (value instanceof Number || value instanceof String) {
				return parent.optLong(key, (Long) def);
			}
			return def;
		} else if (def instanceof Boolean) {
			return parser != null ? parser.getBoolean(parent, (Boolean) def, key) : parent.optBoolean(key, (Boolean) def);
		} else if (def instanceof Double) {
			return parent.optDouble(key, (Double) def);
		} else if (def instanceof Float) {
			// Read as a double and narrowed to float.
			return (float) parent.optDouble(key, (Float) def);
		} else if (def instanceof JSONArray) {
			return parser != null ? parser.getJSONArray(parent, key) : wrapArray(parent, key);
		} else if (def instanceof JSONObject) {
			JSONObject value = parent.optJSONObject(key);
			return value != null ? value : def;
		}
		// Any other default type gets the raw JSON value unconverted.
		Object value = parent.opt(key);
		return value != null && value != JSONObject.NULL ? value : def;
	}

	private static JSONArray wrapArray(JSONObject parent, String key) {
		JSONArray array = parent.optJSONArray(key);
		// A single non-array value is wrapped as a one-element array.
		return array != null ? array : new JSONArray().put(parent.opt(key));
	}
}
