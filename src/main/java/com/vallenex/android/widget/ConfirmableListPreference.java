/*
 * A list preference whose single-choice dialog records the tapped entry and commits it only when a
 * confirming button is pressed. Tapping an entry updates mClickedDialogEntryIndex through
 * choiceClickListener, and onClick then reads that index, notifies the change listener and stores
 * the value. showDialogCompat runs the same flow outside a preference screen with an AndroidX
 * dialog. In that standalone mode it also writes the chosen value to the given SharedPreferences.
 */
package com.vallenex.android.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.vallenex.android.R;
import com.vallenex.android.utils.ItvLog;

public class ConfirmableListPreference extends ListPreference implements DialogInterface.OnClickListener {

    private final static String TAG = "ConfirmableListPreference";

    /**
     * Set only by showDialogCompat and never cleared, so once it is set, every later confirmation
     * also writes to mPreferences.
     */
    private boolean standAloneMode = false;

    /**
     * Index of the entry currently picked in the open dialog; -1 when the current value matches no
     * entry value, which makes confirming do nothing.
     */
    private int mClickedDialogEntryIndex;
    private SharedPreferences mPreferences;

    public ConfirmableListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConfirmableListPreference(Context context) {
        this(context, null);
    }

    private final DialogInterface.OnClickListener choiceClickListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {
            mClickedDialogEntryIndex = which;
        }

    };

    private int getValueIndex() {
        // Appending an empty string turns a null value into the text "null", so a null value is
        // looked up as that string.
        return findIndexOfValue(getValue() + "");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // Re-seeded from the stored value each time the dialog opens, so a pick left over from an
        // unconfirmed dialog is dropped.
        mClickedDialogEntryIndex = getValueIndex();

        builder.setSingleChoiceItems(getEntries(), mClickedDialogEntryIndex, choiceClickListener);

        // Give choice to confirm
        builder.setPositiveButton(
                R.string.ok, this
        );
    }

    /**
     * {@inheritDoc}
     */
    public void onClick(DialogInterface dialog, int which) {
        // Every button other than negative, including positive, commits the recorded index if one is set.
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            ItvLog.d(TAG, "User cancelled the dialog");
        } else if (mClickedDialogEntryIndex >= 0) {
            ItvLog.d(TAG, "User confirmed selection");

            // Example: with entry values {"a","b","c"} and the second item tapped, the index is 1
            // and the value committed is "b".
            String value = getEntryValues()[mClickedDialogEntryIndex].toString();
            callChangeListener(value);
            setValue(value);

            if (standAloneMode) {
                mPreferences.edit().putString(getKey(), getValue()).apply();
            }
        }
    }

    public void showDialogCompat(SharedPreferences preferences) {
        mPreferences = preferences;
        standAloneMode = true;

        // A missing key sets a null value, which normally leaves no item checked when the dialog
        // opens.
        setValue(preferences.getString(getKey(), null));

        Context context = getContext();

        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setTitle(getDialogTitle());

        mClickedDialogEntryIndex = getValueIndex();
        builder.setSingleChoiceItems(getEntries(), mClickedDialogEntryIndex, choiceClickListener);

        builder.setPositiveButton(android.R.string.ok, this);

        // Cancel reaches the same onClick as BUTTON_NEGATIVE, which only logs and commits nothing.
        builder.setNegativeButton(R.string.cancel, this);

        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.show();
    }
}
