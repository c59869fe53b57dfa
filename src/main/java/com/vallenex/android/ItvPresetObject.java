package com.vallenex.android;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;

/**
 * A category the app makes itself for a known path (recordings lists, storefront stripes, search
 * results), titled by a string resource (-1 for none). Its children are paged from the path.
 */
public class ItvPresetObject extends ItvParentObject implements Parcelable
{
	public static final Parcelable.Creator<ItvPresetObject> CREATOR = new Parcelable.Creator<ItvPresetObject>() {

		@Override
		public ItvPresetObject createFromParcel(Parcel in) {
			return new ItvPresetObject(in);
		}

		@Override
		public ItvPresetObject[] newArray(int size) {
			return new ItvPresetObject[size];
		}
	};

	private final int titleRes;

	public ItvPresetObject(String uri, int titleRes)
	{
		super(ItvObjectType.CATEGORY);
		setCommonInfo(new CommonInfoImpl(uri, uri));
		this.titleRes = titleRes;
	}

	protected ItvPresetObject(Parcel in)
	{
		super(in);
		// Must read in the order writeToParcel writes: the parent's fields first, then titleRes.
		titleRes = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		dest.writeInt(titleRes);
	}

	/**
	 * The title is the resource string, looked up when first asked for.
	 */
	@Override
	public String getTitle()
	{
		String title = super.getTitle();
		// A title already set takes precedence. -1 means there is no resource to fall back on.
		if (TextUtils.isEmpty(title) && titleRes != -1) {
			Context context = ItvFusionApp.getInstance();
			// Without the application instance the title stays empty, and the lookup is tried
			// again on the next call.
			if (context != null) {
				title = context.getString(titleRes);
				// Stores the string, so later calls return it without the lookup.
				setTitle(title);
			}
		}
		return title;
	}
}
