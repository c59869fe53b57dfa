package com.vallenex.android;

import org.json.JSONObject;

/**
 * Base of every model object parsed from the back office. Two objects are the same when they are
 * of the same class and have the same unique id (for content objects, the URI).
 */
public abstract class ItvObject {

	protected ItvObject() {
	}

	/**
	 * Constructor used by {@link ItvJSONParser} (through the subclasses' (parser, json)
	 * constructors); the subclasses read their own fields.
	 */
	public ItvObject(ItvJSONParser<?> parser, JSONObject json) {
	}

	/**
	 * @return the id that identifies this object, or null when it has none
	 */
	protected abstract String getUniqueId();

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// An exact class match, so instances of different subclasses never equal each other, even
		// with the same id.
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		String id = getUniqueId();
		// An object without an id equals only itself. hashCode gives it 0, which keeps the two
		// consistent.
		return id != null && id.equals(((ItvObject) o).getUniqueId());
	}

	@Override
	public int hashCode() {
		String id = getUniqueId();
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + getUniqueId() + "]";
	}
}
