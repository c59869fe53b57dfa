package com.vallenex.android.utils;

import com.vallenex.android.ItvList;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

/**
 * Collection of utilities to help with manipulation of ItvLists.
 */
public class ListUtils {

    private static final String TAG = "ListUtils";

    /**
     * Interleave List elements, implements roundRobin type of order but in chunks determined by the 'limit' parameter, ensuring you have no duplicates during this process
     */
    @SuppressWarnings("unchecked")
    public static List<CommonInfo> combineLists(int limit, List<List<CommonInfo>> lists) {
        // A single input list is returned as is, without removing duplicates.
        int listCount = lists.size();
        if(listCount == 1) {
            return lists.get(0);
        }
        List<CommonInfo> ret = new ItvList<CommonInfo>();
        int currentList;
        // Iterators are inserted at the front, so walking from the end visits the lists in their
        // original order.
        ArrayList<Iterator<CommonInfo>> iterators = new ArrayList<Iterator<CommonInfo>>(listCount);
        Set<String> sets = new HashSet<String>();
        for (List<CommonInfo> list : lists) {
            // Empty lists are skipped up front so they do not use up a round.
            if (list.size() > 0)
                iterators.add(0, list.iterator());
        }
        while (iterators.size() > 0) {
            currentList = iterators.size() - 1;
            while(currentList >= 0){
                Iterator<CommonInfo> currentIterator = iterators.get(currentList);
                // Takes up to limit new items from each list per round. For example, with limit 2
                // and lists [a,b,c] and [d,e], the result is a,b,d,e,c.
                for(int i = 0; i < limit; i++) {
                    if(currentIterator.hasNext()){
                        CommonInfo current = currentIterator.next();
                        if(!sets.contains(current.getUri())){
                            ret.add(current);
                            sets.add(current.getUri());
                        } else {
                            // Skipping a duplicate does not use up the list's quota for this
                            // round.
                            i--;
                        }
                    } else {
                        // Removing at currentList is safe because the walk moves downward and only
                        // visits lower indices afterwards.
                        iterators.remove(currentList);
                        //bail out
                        i = limit;
                    }
                }
                currentList--;
            }
        }
        return ret;
    }

    /**
     * Sort a list by specific type
     */
    public static <E extends CommonInfo> List<E> sortListByType(List<E> unsortedList, ItvObjectType... order) {
        // Items whose type is not in order are dropped. A type listed twice adds its items twice.
        List<E> sortedList = new ItvList<>(unsortedList.size());
        for (ItvObjectType type : order) {

            for (E e : unsortedList) {
                if (e.getType() == type) {
                    sortedList.add(e);
                }
            }
        }
        return sortedList;
    }

    public static <E extends CommonInfo> List<E> filter(List<E> original, Functions.F1<Boolean, E> filter) {
        List<E> filteredList = new ItvList<>(original.size());
        for(E orig : original){
            if(filter.apply(orig)){
                filteredList.add(orig);
            }
        }
        return filteredList;
    }

    public static int indexOfUri(List<? extends CommonInfo> list, String uri) {
        int index = -1;
        for (int i = 0; i < list.size(); i++) {
            CommonInfo entity = list.get(i);

            // Keeps scanning after a match, so the last matching index is returned. getUri() must
            // not be null.
            if (entity.getUri().equals(uri)) {
                index = i;
            }
        }

        return index;
    }

    public static String toString(Object[] strings) {
        return String.valueOf(strings);
    }

    public static List<CommonInfo> getPath(List<CommonInfo> previous, CommonInfo... next) {
        List<CommonInfo> list = new ArrayList<>(previous);
        for (CommonInfo each : next) {
            list.add(each);
        }
        return list;
    }

    public static ArrayList<Integer> fromJsonArrayToArrayListInt(JSONArray jsonArray) {
        ArrayList<Integer> arrayList = new ArrayList<>();
        if (jsonArray != null) {
            int size = jsonArray.length();
            for (int i=0; i<size; i++) {
                arrayList.add(jsonArray.optInt(i));
            }
        }
        return arrayList;
    }

    public static ArrayList<String> fromJsonArrayToArrayListString(JSONArray jsonArray) {
        ArrayList<String> arrayList = new ArrayList<>();
        if (jsonArray != null) {
            int size = jsonArray.length();
            for (int i=0; i<size; i++) {
                arrayList.add(jsonArray.optString(i));
            }
        }
        return arrayList;
    }

    public static int getLongHash(long value) {
        // Folds the high and low 32 bits together, as Long.hashCode does.
        return (int)(value ^ (value >>> 32));
    }
}
