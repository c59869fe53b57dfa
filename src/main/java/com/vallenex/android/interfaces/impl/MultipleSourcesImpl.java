/*
 * Maps each source type to the programs it offers, kept in an EnumMap keyed by Source. The map is
 * filled by copying every type from another unit, by parsing a JSON sources array whose entries
 * each carry a type and a content array, or from a Parcel. Callers can then stamp a shared title,
 * images and the owning Source onto every stored program, and can collect the programs of chosen
 * types into one array. writeToParcel and the Parcel constructor use the same sequence of ordinal
 * and typed-array pairs.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvList;
import com.vallenex.android.backoffice.tv.ItvSourcedProgramObject;
import com.vallenex.android.interfaces.MultipleAvailableSources;
import com.vallenex.android.interfaces.MultipleSourcesUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.utils.ItvLog;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MultipleSourcesImpl implements MultipleSourcesUnit, Parcelable {

    private final EnumMap<MultipleAvailableSources.Source, ItvSourcedProgramObject[]> mSources
            = new EnumMap<MultipleAvailableSources.Source, ItvSourcedProgramObject[]>(MultipleAvailableSources.Source.class);

    /**
     * Puts an entry for every Source constant, even where the other unit returns an empty array,
     * so this map's key set covers all types.
     */
    public MultipleSourcesImpl(MultipleSourcesUnit multipleSourcesUnit) {
        for (MultipleAvailableSources.Source source : MultipleAvailableSources.Source.values()) {
            mSources.put(source, multipleSourcesUnit.getSources(source));
        }
    }

    public MultipleSourcesImpl(ResponseDataMapper dataMapper, ItvJSONParser<?> parser, JSONObject jsonObject) {
        JSONArray sources = dataMapper.valueFor(parser, jsonObject, "MultipleSourcesUnit.sources", ResponseDataMapper.DEFAULT_JSON_ARRAY);
        // When the mapper returns its default array, the map is left empty.
        if (sources == ResponseDataMapper.DEFAULT_JSON_ARRAY) {
            return;
        }

        for (int i = 0, length = sources.length(); i < length; i++) {
            JSONObject sourceJSONObject = sources.optJSONObject(i);
            if (sourceJSONObject != null) {
                String type = sourceJSONObject.optString("type", null);
                if (type != null) {
                    try {
                        MultipleAvailableSources.Source source = MultipleAvailableSources.Source.valueOf(type);
                        JSONArray content = parser.getJSONArray(sourceJSONObject, "content");
                        // A later entry with the same type replaces an earlier one rather than
                        // adding to it.
                        mSources.put(source, new ItvList<ItvSourcedProgramObject>().parseFromJSONArray(content, ItvSourcedProgramObject.class).toCastArray(ItvSourcedProgramObject.class));
                    } catch (IllegalArgumentException e) {
                        ItvLog.w(getClass().getSimpleName(), "unknown source type " + type);
                    }
                } else {
                    ItvLog.w(getClass().getSimpleName(), "missing source type");
                }
            }
        }
    }

    /**
     * Reads as many ordinal and array pairs as writeToParcel wrote, turning each ordinal back into
     * a Source through values().
     */
    private MultipleSourcesImpl(Parcel in) {
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            mSources.put(MultipleAvailableSources.Source.values()[in.readInt()],
                    in.createTypedArray(ItvSourcedProgramObject.CREATOR));
        }
    }

    @Override
    public void setCommonSourcesFields(String title, List<ItvCommonObject.Image> images) {
        // Walks every Source and skips types with no array; each program is changed in place, so
        // other holders of the same objects see the new title, images and source.
        for (MultipleAvailableSources.Source source : MultipleAvailableSources.Source.values()) {
            ItvSourcedProgramObject[] itvSourcedProgramObjects = mSources.get(source);
            if (itvSourcedProgramObjects == null) {
                continue;
            }

            for (ItvSourcedProgramObject itvSourcedProgramObject : itvSourcedProgramObjects) {
                itvSourcedProgramObject.setTitle(title);
                itvSourcedProgramObject.setImages(images);
                itvSourcedProgramObject.setSource(source);
            }
        }
    }

    @Override
    public ItvSourcedProgramObject[] getSources(MultipleAvailableSources.Source... sources) {
        ItvList<ItvSourcedProgramObject> result = new ItvList<ItvSourcedProgramObject>();
        if (sources != null) {
            for (MultipleAvailableSources.Source source : sources) {
                ItvSourcedProgramObject[] itvSourcedProgramObjects = mSources.get(source);
                if (itvSourcedProgramObjects != null) {
                    result.addAll(Arrays.asList(itvSourcedProgramObjects));
                }
            }
        }
        // Programs come in the order of the requested types; a null or empty request, or types
        // with no entry, give an empty array.
        return result.toCastArray(ItvSourcedProgramObject.class);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Set<MultipleAvailableSources.Source> sources = mSources.keySet();
        // The map's size goes first as the pair count for the Parcel constructor, and EnumMap
        // iterates its keys in enum order.
        dest.writeInt(sources.size());
        for (MultipleAvailableSources.Source source : sources) {
            ItvSourcedProgramObject[] programObjects = mSources.get(source);
            dest.writeInt(source.ordinal());
            dest.writeTypedArray(programObjects, 0);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @SuppressWarnings("UnusedDeclaration")
    public static final Parcelable.Creator<MultipleSourcesImpl> CREATOR = new Parcelable.Creator<MultipleSourcesImpl>() {
        public MultipleSourcesImpl createFromParcel(Parcel in) {
            return new MultipleSourcesImpl(in);
        }

        public MultipleSourcesImpl[] newArray(int size) {
            return new MultipleSourcesImpl[size];
        }
    };
}
