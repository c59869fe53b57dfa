/*
 * Builds model objects from JSON by reflection and offers keyed lookups that walk a chain of
 * nested objects. A parser is tied to one model class and calls that class's public constructor
 * taking the parser and a JSONObject, so the model can read its own fields back through getString,
 * getInt, getJSONArray and the rest during construction. The static parse and parseFromArray
 * methods take a parser from a shared per-class bin, build the model and then call recycle. The
 * parse overloads without a class pick the class from the object's contentType field before doing
 * the same.
 */
package com.vallenex.android;

import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.JSONParser;
import com.vallenex.android.utils.ItvLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItvJSONParser<T> implements JSONParser {
	private static final String TAG = ItvJSONParser.class.getSimpleName();
	
	/**
	 * Shared by every thread and keyed by model class; take and recycle both synchronize on this
	 * one map.
	 */
	private static final ParserBin bin = new ParserBin();
	
	private static class ParserBin extends HashMap<Class<?>, ArrayList<ItvJSONParser<?>>> {
		/**
		 * Hands out the first parser stored for the class, removing it from the list so two
		 * callers never hold it at once; with no stored parser it builds a new one, which throws
		 * NoSuchMethodException when the class lacks the required constructor.
		 */
		private synchronized <U>ItvJSONParser<U> take(Class<U> _class) throws NoSuchMethodException {
			ArrayList<ItvJSONParser<?>> list = this.get(_class);
			if (list != null && list.size() > 0) {
				return (ItvJSONParser<U>) list.remove(0);
			}
			return new ItvJSONParser<U>(_class);
		}
		
		private synchronized <U>void recycle(ItvJSONParser<U> parser) {
			ArrayList<ItvJSONParser<?>> list = this.get(parser._class);
			
			if (list == null) {
				list = new ArrayList<ItvJSONParser<?>>();
			}
			
			list.add(parser);
		}
	}

	/**
	 * Looked up once per parser, so repeated toModel calls on the same parser skip the reflective
	 * search.
	 */
	private Constructor<?> constructor;
	private final Class<?> _class;

	/**
	 * The model class needs a public constructor of exactly (ItvJSONParser, JSONObject);
	 * getConstructor ignores non-public constructors, so a package-private one fails here.
	 */
	private ItvJSONParser(Class<T> _class) throws NoSuchMethodException {
		this._class = _class;
		constructor = _class.getConstructor(ItvJSONParser.class, JSONObject.class);
	}
	
	public ItvObject toItvObject(JSONObject json) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		return (ItvObject) toModel(json);
	}

	public T toModel(JSONObject json) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		// Passes this parser to the model constructor so the model can use the key-chain getters
		// while it builds itself; anything that constructor throws arrives wrapped in
		// InvocationTargetException.
		return (T) constructor.newInstance(this, json);
	}
	
	@Override
	public String getString(JSONObject json, String... keyChain) {
		try {
			// Every key but the last names a nested object; a missing key, or a value that is not
			// an object (optJSONObject gives null), ends the walk with the empty string. For keys
			// ("a", "b") on {"a":{"b":"x"}} the loop steps into "a" and the final lookup returns
			// "x". keyChain needs at least one key, since the last index is length-1.
			for (int i = 0, laststep = keyChain.length - 1; i < laststep; i++) {
				if (json != null && json.has(keyChain[i])) {
					json = json.optJSONObject(keyChain[i]);
				} else return "";
			}

			if (json != null && json.has(keyChain[keyChain.length-1])) {
				return json.getString(keyChain[keyChain.length-1]);
			} else return "";
		} catch (JSONException e) {
			ItvLog.w(TAG, "getString()", e);
		}

		return "";
	}
	
	@Override
	public String optString(JSONObject json, String... keyChain){
		// Walks the chain exactly like getString, but reports every miss, and any caught
		// JSONException, as null instead of the empty string.
		try {
			for (int i = 0, laststep = keyChain.length - 1; i < laststep; i++) {
				if (json != null && json.has(keyChain[i])) {
					json = json.optJSONObject(keyChain[i]);
				} else return null;
			}

			if (json != null && json.has(keyChain[keyChain.length-1])) {
				return json.getString(keyChain[keyChain.length-1]);
			} else return null;
		} catch (JSONException e) {
			ItvLog.d(TAG, "optString()", e);
		}

		return null;
	}

	@Override
	public int getInt(JSONObject json, String... keyChain) {
		try {
			// Intermediate steps use getJSONObject, so a key whose value is not an object throws
			// JSONException, which is logged and turns into -1 just like a missing key; json
			// itself must not be null.
			for (int i = 0, laststep = keyChain.length - 1; i < laststep; i++) {
				if (json.has(keyChain[i])) {
					json = json.getJSONObject(keyChain[i]);
				} else return -1;
			}

			if (json.has(keyChain[keyChain.length-1])) {
				return json.getInt(keyChain[keyChain.length-1]);
			}
		} catch (JSONException e) {
			ItvLog.d(TAG, "getInt()", e);
		}
		
		return -1;
	}

	@Override
	public long getLong(JSONObject json, String... keyChain) {
		// Same walk and -1 fallback as getInt, with the final value read as a long.
		try {
			for (int i = 0, laststep = keyChain.length - 1; i < laststep; i++) {
				if (json.has(keyChain[i])) {
					json = json.getJSONObject(keyChain[i]);
				} else return -1;
			}

			if (json.has(keyChain[keyChain.length-1])) {
				return json.getLong(keyChain[keyChain.length-1]);
			}
		} catch (JSONException e) { 
			ItvLog.d(TAG, "getLong()", e);
		}
		
		return -1;
	}

	@Override
	public boolean getBoolean(JSONObject json, String... keyChain) {
		// Missing keys, and intermediate values that are not objects, yield false.
		return getBoolean(json, false, keyChain);
	}

	@Override
	public boolean getBoolean(JSONObject json, boolean defaultValue, String... keyChain) {
		try {
			for (int i = 0, laststep = keyChain.length - 1; i < laststep; i++) {
				if (json.has(keyChain[i])) {
					json = json.getJSONObject(keyChain[i]);
				} else return defaultValue;
			}

			if (json.has(keyChain[keyChain.length-1])) {
				return json.getBoolean(keyChain[keyChain.length-1]);
			}
		} catch (JSONException e) {
			ItvLog.d(TAG, "getBoolean()", e);
		}
		
		return defaultValue;
	}

	@Override
	public Double getDouble(JSONObject json, String... keyChain) {
		// Falls back to 0 rather than null for a missing key or a failed lookup, even though the
		// return type is boxed.
		try {
			for (int i = 0, laststep = keyChain.length - 1; i < laststep; i++) {
				if (json.has(keyChain[i])) {
					json = json.getJSONObject(keyChain[i]);
				} else {
					return 0d;
				}
			}

			if (json.has(keyChain[keyChain.length-1])) {
				return json.getDouble(keyChain[keyChain.length-1]);
			}
		} catch (JSONException e) {
			ItvLog.d(TAG, "getDouble()", e);
		}
		
		return 0d;
	}

	@Override
	public void putString(JSONObject json, String key, String value) {
		try {
			// putOpt skips the write when key or value is null, so a null value leaves any
			// existing entry under that key in place.
			json.putOpt(key, value);
		} catch (JSONException e) {
			ItvLog.e(TAG, "putString()", e);
		}
	}

	@Override
	public ItvArray getItvArray(JSONObject json, String... keyChain) {
		String key = "";//save this so it can be accessed in the catch block		
		try {
			for (int i = 0, laststep = keyChain.length - 1; i < laststep; i++) {
				key = keyChain[i];
				// A missing step, or one whose value is not an object, ends the walk with an empty
				// ItvArray.
				json = json.optJSONObject(keyChain[i]);

				if (json == null) {
					return new ItvArray();
				}
			}
			
			key = keyChain[keyChain.length-1];
			// Only a real JSONArray at the last key is wrapped; a missing key or any other value
			// type gives an empty ItvArray.
			JSONArray array = json.optJSONArray(key);
			if (array != null) {
				return new ItvArray(json.getJSONArray(key));
			} else {
				return new ItvArray();
			}
		} catch (JSONException e) {
			ItvLog.d(TAG, "getItvArray", e);
		}

		// Reached only after a JSONException; it builds the ItvArray from the string form of the
		// key that was being read, on whichever object the walk had reached.
		return new ItvArray(json.optString(key));
	}

	@Override
	public JSONArray getJSONArray(JSONObject json, String... keyChain) {
		String key = "";//save this so it can be accessed in the catch block		
		try {
			for (int i = 0, laststep = keyChain.length - 1; i < laststep; i++) {
				key = keyChain[i];
				// Unlike getItvArray, a step whose value is an array descends into that array's
				// first element if it is an object. For keys ("items", "ids") on
				// {"items":[{"ids":[1]}]} the walk enters the first item and returns [1]. An empty
				// array, or a first element that is not an object, returns an empty JSONArray.
				JSONObject obj = json.optJSONObject(keyChain[i]);
		        if(obj == null){
		        	JSONArray objArray = json.optJSONArray(keyChain[i]);
		        	if(objArray != null && objArray.length() > 0)
		        		obj = objArray.optJSONObject(0);
		        }
				if (obj != null) {
					json = obj;
				} else {
					return new JSONArray();
				}
			}

			key = keyChain[keyChain.length-1];
			// The last key yields its array as is, an empty array when absent, or a one-element
			// array wrapping a single object; any other value makes getJSONObject throw, and the
			// catch wraps the value's string form instead, so {"ids":5} gives ["5"].
			JSONArray array = json.optJSONArray(key);
			if (array != null) {
				return array;
			} else if (!json.has(key)) {
				return new JSONArray();
			} else {
				return new JSONArray().put(json.getJSONObject(key));
			}
		} catch (JSONException e) {
			//something wasn't resolved to either JSONObject or JSONArray
			return new JSONArray().put(json.optString(key));
		}
	}

	@Override
	public JSONObject getJSONObject(JSONObject json, String... keyChain) {
		// Same walk as getJSONArray, including descent into an array's first object, but it never
		// throws and returns a new empty JSONObject for any miss or for a last value that is not
		// an object.
		for (int i = 0, laststep = keyChain.length - 1; i < laststep; i++) {
	        JSONObject obj = json.optJSONObject(keyChain[i]);
	        if(obj == null){
	        	JSONArray objArray = json.optJSONArray(keyChain[i]);
	        	if(objArray != null && objArray.length() > 0)
	        		obj = objArray.optJSONObject(0);
	        }
			
			if (obj != null) {
				json = obj;
			} else {
				return new JSONObject();
			}
		}
		
		JSONObject jsonObj = json.optJSONObject(keyChain[keyChain.length-1]);
		if(jsonObj != null) {
			return jsonObj;
		}
		
		return new JSONObject();
	}

	@Override
	public boolean has(JSONObject json, String... keyChain) {
		try {
			// True only when every intermediate key holds an object and the final key is present,
			// whatever its value.
			for (int i = 0, laststep = keyChain.length - 1; i < laststep; i++) {
				if (json.has(keyChain[i])) {
					json = json.getJSONObject(keyChain[i]);
				} else return false;
			}
			return json.has(keyChain[keyChain.length-1]);
		} catch (JSONException e) {
			ItvLog.d(TAG, "has()", e);
		}
		return false;
	}
	
	void recycle() {
		bin.recycle(this);
	}
	
	public static <U>ItvJSONParser<U> getInstance(Class<U> _class) throws NoSuchMethodException {
		return bin.take(_class);
	}
	
	public static <T>List<T> parseFromArray(JSONArray json, Class<T> _class) throws JSONException, InvocationTargetException, NoSuchMethodException, IllegalAccessException, InstantiationException {
		List<T> list = new ArrayList<T>();
		// One parser serves every element. recycle runs only when every element parsed; an
		// exception from getJSONObject or toModel skips it and discards the partial list.
		ItvJSONParser<T> parser = getInstance(_class);
		for (int i = 0; i < json.length(); i++) {
			list.add(parser.toModel(json.getJSONObject(i)));
		}
		parser.recycle();
		return list;
	}
	
	public static <U>U parse(Class<U> _class, JSONObject json) throws NoSuchMethodException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		// Whenever the bin has no parser for the class, take builds one, which repeats the
		// constructor lookup.
		ItvJSONParser<U> parser = bin.take(_class);
		U object = parser.toModel(json);
		parser.recycle();
		return object;
	}

	/**
	 * Automatically determines the model for a given JSONObject and parses it.
	 * Returns a <u>browse</u> model model.
	 * 
	 * @param json
	 * @return
	 * @throws NoSuchMethodException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 */
	public static <U>U parse(JSONObject json) throws NoSuchMethodException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		return parse(json, true);
	}
	
	/**
	 * Automatically determines the model for a given JSONObject and parses it
	 * @param json
	 * @param browse The type of information that will be parsed with this JSONObject.
	 * <ul>
	 * <li>TRUE: <u>browse</u> model model, for use with information retrieved from category browsing.</li>
	 * <li>FALSE: <u>full</u> model model, for use for information retrieved from direct requests.</li>
	 * </ul>
	 * @return
	 * @throws NoSuchMethodException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 */
	public static <U>U parse(JSONObject json, boolean browse) throws NoSuchMethodException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		// optString turns a missing contentType into the empty string before valueOfOpt maps it to
		// a type; browse chooses the type's browseClass, otherwise its default class.
		final ItvObjectType type = ItvObjectType.valueOfOpt(json.optString("contentType"));
		final Class<U> clazz = browse ? (Class<U>) type.browseClass : (Class<U>) type.getDefaultClass();
		return parse(clazz, json);
	}

	/**
	 * Builds a parser outside the bin; the raw constructor call drops the type check tying the
	 * parser to clazz.
	 */
	public static ItvJSONParser<?> newParser(Class<?> clazz) throws NoSuchMethodException {
		return new ItvJSONParser(clazz);
	}
}
