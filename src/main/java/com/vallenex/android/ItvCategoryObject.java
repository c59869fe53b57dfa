package com.vallenex.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.constants.ItvObjectType;

import org.json.JSONObject;

/**
 * A category of the content tree (VOD, CATEGORY, RECOMMENDATION); its children are paged through
 * {@link ItvParentObject}.
 */
public class ItvCategoryObject extends ItvParentObject implements Parcelable
{
	/**
	 * Required by Parcelable. Reading goes through the protected Parcel constructor.
	 */
	public static final Parcelable.Creator<ItvCategoryObject> CREATOR = new Parcelable.Creator<ItvCategoryObject>() {

		@Override
		public ItvCategoryObject createFromParcel(Parcel in) {
			return new ItvCategoryObject(in);
		}

		@Override
		public ItvCategoryObject[] newArray(int size) {
			return new ItvCategoryObject[size];
		}
	};

	public ItvCategoryObject()
	{
	}

	public ItvCategoryObject(final ItvJSONParser<?> parser, final JSONObject jObject)
	{
		super(parser, jObject);
	}

	public ItvCategoryObject(final ItvObjectType type)
	{
		super(type);
	}

	protected ItvCategoryObject(Parcel in)
	{
		// This class adds no fields, so reading and writing are entirely ItvParentObject's.
		super(in);
	}
}
