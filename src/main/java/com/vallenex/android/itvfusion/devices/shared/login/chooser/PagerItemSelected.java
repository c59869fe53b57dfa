/*
 * Callback through which the account pager reports a tapped account's index.
 */
package com.vallenex.android.itvfusion.devices.shared.login.chooser;

interface PagerItemSelected {
    void onItemSelected(int position);
}
