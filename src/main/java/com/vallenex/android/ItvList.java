/*
 * A list of CommonInfo models that fills itself from JSON arrays through ItvJSONParser and offers
 * type-based filtering, merging and conversion back to JSON. The class-based parse reuses one
 * parser for the whole array and drops elements of ignored types, while the browse-based parse
 * lets each element's contentType choose its model class. Both parse methods log and skip elements
 * that fail and return this list, so calls can be chained and results append to whatever the list
 * already holds. Type filters compare ItvObjectType values by identity, and the getAll methods
 * build new lists without altering this one.
 */
package com.vallenex.android;

import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.JSONSerializable;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.ListUtils;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ItvList<E extends CommonInfo> extends ArrayList<E> {

	private static final long serialVersionUID = 3835309256376248672L;
	
	private static final String TAG = ItvList.class.getSimpleName();
	
	/**
	 * GENERIC entries are dropped by the two-argument class-based parse unless a caller passes
	 * NO_IGNORE_TYPES.
	 */
	private static final ItvObjectType[] DEFAULT_IGNORE_TYPES = { ItvObjectType.GENERIC };
	public static final ItvObjectType[] NO_IGNORE_TYPES = new ItvObjectType[0];
	
	/**
	 * If you're using this, you probably want to use Collections.emptyList()
	 * instead.
	 */
	public static final ItvList EMPTY_LIST = new ItvList();

	/**
	 * Create a new ItvList instance with the default capacity
	 */
	public ItvList() {
		super();
	}

	/**
	 * Create a new ItvList instance with the specified capacity
	 * @param capacity
	 */
	public ItvList(int capacity) {
		super(capacity);
	}

	/**
	 * Create a new ItvList instance from an existing Collection
	 * @param c
	 */
	public ItvList(Collection<? extends E> c) {
		super(c);
	}
	
	/**
	 * A null array yields an empty list; null elements inside the array are added as they are.
	 */
	public ItvList(E[] array) {
		super();
		if(array != null){
			for(E info : array)
				add(info);
		}
	}

	/**
	 * Parses a JSONArray of JSONObjects, using a Class to parse each JSONObject
	 * For list with more than one class, do not use this method.
	 * Use the overload with ItvList.NO_IGNORE_TYPES to avoid ignoring ItvObjectType.GENERIC
	 * @param array
	 * @param _class
	 * @return
	 */
	public <T extends E>ItvList<E> parseFromJSONArray(JSONArray array, Class<T> _class) {
		return parseFromJSONArray(array, _class, DEFAULT_IGNORE_TYPES);
	}

	
	/**
	 * Parses a JSONArray of JSONObjects, using a Class to parse each JSONObject
	 * For list with more than one class, do not use this method.
	 * Extra parameter of ItvList.NO_IGNORE_TYPES to ignore nothing; with parseFromJSONArray(JSONArray array, Class _class)
	 * ItvObjectType.GENERIC will be ignored by default
	 * @param array
	 * @param _class
	 * @param ignoreTypes The list of ItvObjectType to ignore. Use ItvList.NO_IGNORE_TYPES no ignore.
	 * @return
	 */
	public <T extends E>ItvList<E> parseFromJSONArray(JSONArray array, Class<T> _class, ItvObjectType[] ignoreTypes) {
		try {
			@SuppressWarnings("unchecked")
			ItvJSONParser<T> parser = ItvJSONParser.getInstance(_class);
			for (int i = 0; i < array.length(); i++) {
				try {
					// Parsing and the type check happen per element, so a JSONException,
					// IllegalArgumentException or InvocationTargetException only skips that
					// element and the loop goes on.
					CommonInfo model = (CommonInfo) parser.toItvObject(array.getJSONObject(i));
					ItvObjectType type = model.getType();
					boolean parseCommonObject = true;
					// An element is dropped when its type equals any entry of ignoreTypes; an
					// empty array keeps every element.
					for(ItvObjectType ignoreType: ignoreTypes){
						if(ignoreType == type)
							parseCommonObject = false;
					}
					if(parseCommonObject)
						add((E) model);
				} catch (JSONException e) {
					ItvLog.e(TAG, e.toString() + " " + _class.getSimpleName());
				} catch (IllegalArgumentException e) {
					ItvLog.e(TAG, e.toString() + " " + _class.getSimpleName());
				} catch (InvocationTargetException e) {
					ItvLog.e(TAG, e.toString() + " " + _class.getSimpleName());
				}
			}
			// Skipped when IllegalAccessException or InstantiationException jumps to the outer
			// catch, which also ends the loop and keeps whatever was added so far.
			parser.recycle();
		} catch (IllegalAccessException e) {
			ItvLog.e(TAG, e.toString());
		} catch (InstantiationException e) {
			ItvLog.e(TAG, e.toString());
		} catch (NoSuchMethodException e) {
			ItvLog.e(TAG, "failed to obtain a parser for " + _class.getCanonicalName() + " " + e.toString());
		}
		return this;
	}

	/**
	 * Parses a JSONArray, creating new JSONObjects as it is iterating through
	 * the list. More overhead, requires the JSONArray to contain type specifiers,
	 * but can be used to instantiate different ItvObjects from a single JSONArray
	 * @param array
	 * @return
	 */
	public ItvList<E> parseFromJSONArray(JSONArray array) {
		return parseFromJSONArray(array, true);
	}

	/**
	 * Parses a JSONArray, creating new JSONObjects as it is iterating through
	 * the list. More overhead, requires the JSONArray to contain type specifiers,
	 * but can be used to instantiate different ItvObjects from a single JSONArray
	 * @param array
	 * @param browse The type of content that will be parsed into this list.
	 * <ul>
	 * <li>TRUE: <u>browse</u> model model, for use with information retrieved from category browsing.</li>
	 * <li>FALSE: <u>full</u> model model, for use for information retrieved from direct requests.</li>
	 * </ul>
	 * 
	 * @return
	 */
	public ItvList<E> parseFromJSONArray(JSONArray array, boolean browse){
		for (int i = 0; i < array.length(); i++) {
			try {
				// Each element picks its own model class from contentType, so each one takes its
				// own parser from the bin; any failure logs and skips only that element.
				add((E) ItvJSONParser.parse(array.getJSONObject(i), browse));
			} catch (JSONException e) {
				ItvLog.e(TAG, e.toString());
			} catch (IllegalArgumentException e) {
				ItvLog.e(TAG, e.toString());
			} catch (InvocationTargetException e) {
				ItvLog.e(TAG, e.toString());
			} catch (NoSuchMethodException e) {
				ItvLog.e(TAG, e.toString());
			} catch (IllegalAccessException e) {
				ItvLog.e(TAG, e.toString());
			} catch (InstantiationException e) {
				ItvLog.e(TAG, e.toString());
			}
		}
		return this;
	}
	
	public int indexOfUri(String s) {
		return ListUtils.indexOfUri(this, s);
	}
	
	public CommonInfo getByTitle(String s) {
		// Returns the first element whose title equals s, or null when none does.
		for (int i = 0; i < size(); i++) {
			if (get(i).getTitle().equals(s)) {
				return get(i);
			}
		}
		return null;
	}
	
	public JSONArray toJSONArray() throws JSONException {
		return toJSONArray(this);
	}

	/**
	 * Any element not implementing JSONSerializable aborts with a JSONException, so no partly
	 * filled array is ever returned.
	 */
	public static JSONArray toJSONArray(List<?> list) throws JSONException {
		JSONArray array = new JSONArray();
		for (Object item : list) {
			if (item instanceof JSONSerializable) {
				array.put(((JSONSerializable) item).toJSON());
			} else {
				throw new JSONException(item.getClass().getSimpleName()+" does not implement JSONSerializable");
			}
		}
		return array;
	}

	/**
	 * Assembles an array of CommonInfo that represents
	 * the list's contents. This array is copied from
	 * the list, meaning that changes to the array will not
	 * be reflected in the list.
	 * @return a new array containing the content of the list in order
	 */
	@Override
	public CommonInfo[] toArray() {
		// Returns CommonInfo[] through a covariant override of ArrayList.toArray.
		final CommonInfo[] array = new CommonInfo[size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = get(i);
		}
		return array;
	}

	public E[] toCastArray(Class<? extends E> clazz) {
		// Array.newInstance gives the array the runtime element type clazz, so storing an element
		// that is not a clazz throws ArrayStoreException.
		@SuppressWarnings("unchecked") final E[] array = (E[]) Array.newInstance(clazz, size());
		for (int i = 0; i < array.length; i++) {
			array[i] = get(i);
		}
		return array;
	}
	
	public void addAll(int index, ItvList<E> list, boolean allowDuplicates) {
		// Walking backwards while inserting at the same index keeps the source order: adding [a,
		// b] at 0 into [x] inserts b giving [b, x], then a giving [a, b, x]. Duplicates are judged
		// by contains against the current contents, including items just inserted.
		for (int i = list.size()-1; i >= 0; i--) {
			E item = list.get(i);
			if (allowDuplicates || !contains(item)) {
				add(index, item);
			}
		}
	}

	public void addAll(ItvList<E> list, boolean allowDuplicates) {
		addAll(size(), list, allowDuplicates);
	}

	/**
	 * Appends only items whose type matches one of _include, in list order; with no types given
	 * nothing is added.
	 */
	public void addAll(ItvList<E> list, ItvObjectType... _include) {
		for (E item : list) {
			boolean add = false;
			for (ItvObjectType type : _include) {
				if (type == item.getType()) {
					add = true;
					break;
				}
			}
			if (add) add(item);
		}
	}

	public void removeAllWithType(ItvObjectType... _remove) {
		// Iterator.remove lets elements be dropped mid-iteration without a
		// ConcurrentModificationException.
		for (Iterator<E> it = iterator(); it.hasNext(); ) {
			E item = it.next();
			boolean remove = false;
			for (ItvObjectType type : _remove) {
				if (type == item.getType()) {
					remove = true;
					break;
				}
			}
			if (remove) it.remove();
		}
	}
	
	public ItvList<E> getAllWithType(ItvObjectType... include) {
		ItvList<E> list = new ItvList<E>();
		for (E object : this) {
			for (ItvObjectType type : include) {
				if (type == object.getType()) {
					list.add(object);
				}
			}
		}
		
		return list;
	}
	
	public ItvList<E> getAllNonRestricted(){
		ItvList<E> list = new ItvList<E>();
		for(E object : this){
			if(!object.isRestricted())
				list.add(object);
		}
		return list;
	}

	/**
	 * Merges list into this one by insertion: each incoming element goes before the first existing
	 * element that compares greater, or at the end when none does, so elements comparing equal
	 * land after existing ones. With this list [1, 3] and list [2], 2 is not below 1 but is below
	 * 3, giving [1, 2, 3]. The result stays sorted only if this list already was.
	 */
	public ItvList<E> accumulate(List<E> list, Comparator<E> comparator) {
		for (int j = 0; j < list.size(); j++) {
			int i = 0;
			for (; i < size(); i++) {
				if (comparator.compare(list.get(j), get(i)) < 0) {
					add(indexOf(get(i)), list.get(j));
					break;
				}
			}
			// After a break the list has grown past i, so this append runs only when no existing
			// element compared greater.
			if (i == size()) {
				add(list.get(j));
			}
		}
		
		return this;
	}
}
