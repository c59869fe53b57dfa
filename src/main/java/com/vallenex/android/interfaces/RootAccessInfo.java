package com.vallenex.android.interfaces;

/**
 * The addresses a root of the content tree gives for bulk requests and search.
 */
public interface RootAccessInfo {

    String getItemBulk();

    String getListBulk();

    String getSearch();

    boolean isSearchable();
}
