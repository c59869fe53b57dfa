/*
 * Builds a full-screen picker for audio and subtitle tracks, and each call to add fills one of two
 * list containers with a radio group. Each radio button carries its group id and language code as
 * tags and uses the track's player index as its view id. From these, onCheckedChanged builds a
 * minimal Track and passes it with the group to the registered listener. show and clear switch the
 * root view's visibility and the flag that isDisplayed reports, and the exit button runs clear and
 * then calls the listener's onClose. The root is inflated without a parent, so it appears only
 * once a caller attaches the view returned by getView.
 */
package com.vallenex.android.itvfusion.devices.shared.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.vallenex.android.TrackUtils;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.App;
import com.vallenex.android.playback.Track;

import java.util.Map;

public class MediaStreamSelector implements CompoundButton.OnCheckedChangeListener {

    public interface OnItemSelectionChangedListener {
        void onItemSelectionChanged(int groupId, Track track);
        void onClose();
    }

    /**
     * Receives selections and close events; onCheckedChanged skips its callback while this is
     * null.
     */
    private OnItemSelectionChangedListener mListener;

    /**
     * Changes only through show, clear and close, so visibility set on the root by other code is
     * not reflected here.
     */
    private boolean displayed = false;
    private Context mContext;
    private ConstraintLayout parentLayout;
    private LinearLayout mContentAudioList;
    private LinearLayout mContentSubtitleList;

    public MediaStreamSelector(final Context context, boolean disableControls) {
        mContext = context;
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        parentLayout = (ConstraintLayout) inflater.inflate(R.layout.fullscreen_media_layout, null);

        mContentAudioList = parentLayout.findViewById(R.id.audio_view_list);
        mContentSubtitleList = parentLayout.findViewById(R.id.subtitle_view_list);
        ImageView exitButton = parentLayout.findViewById(R.id.exit_button);
        View bottomElement = parentLayout.findViewById(R.id.bottom_element);
        exitButton.setOnClickListener(v -> close());

        // With controls disabled, the exit button and bottom element are hidden, so the exit
        // button can no longer start close.
        if (disableControls) {
            exitButton.setVisibility(View.GONE);
            bottomElement.setVisibility(View.GONE);
        }
    }

    public void clearAll() {
        mContentAudioList.removeAllViews();
        mContentSubtitleList.removeAllViews();
    }

    @SuppressWarnings("ConstantConditions")
    public void add(int title, boolean shouldUseNoneLabelIfZeroIndex, int titleResId, int groupId, int
            index, Track... items) {

        // A null array leaves both lists as they were; an empty array still replaces the target
        // list with an empty group.
        if (items == null) return;

        // For subtitles without the none label, the first item is preselected whatever index was
        // passed in.
        if (titleResId == R.string.subtitles && !shouldUseNoneLabelIfZeroIndex) {
            index = 0;
        } else if (titleResId == R.string.audio) {
            Map<String, Track> languageStreamsMap = App.languageStreamsMap;
            // TrackUtils is called only when the shared language map and items are both non-empty,
            // and its return value becomes the index to preselect.
            if (languageStreamsMap.size() > 0 && items.length > 0) {
                index = TrackUtils.renameAndSortAudioTracks(index, languageStreamsMap, items);
            }
        }

        RadioGroup rg = new RadioGroup(mContext);
        rg.setId(R.id.radio_group);
        rg.setOrientation(RadioGroup.VERTICAL);

        // Stays -1 when index matches no position, for example index 5 with three items, and
        // check(-1) below then leaves nothing selected.
        int checkedId = -1;
        for (int i = 0; i < items.length; i++) {
            final RadioButton radioButton = (RadioButton) LayoutInflater.from(mContext).inflate(R.layout.fullscreen_media_radio_button, rg, false);
            // A name of -1 means there is no string resource, so the label falls back to the
            // track's language name.
            if (items[i].getName() != -1) {
                radioButton.setText(items[i].getName());
            } else {
                radioButton.setText(items[i].getLanguageNameForUI(radioButton.getContext()));
            }
            radioButton.setTag(R.id.group_id, groupId);
            radioButton.setTag(R.id.language_code, items[i].getLangCode());
            // The button id is the track's index in the player's list, which the sorting above may
            // have moved away from its position in items; onCheckedChanged reads it back as the
            // track position, so ids repeat across groups.
            radioButton.setId(items[i].getArrIndex());
            if (i == index) {
                checkedId = items[i].getArrIndex();
            }
            radioButton.setOnCheckedChangeListener(this);
            rg.addView(radioButton);
        }

        // 2 marks the audio group; anything else goes to the subtitle list
        if (title == 2) {
            // Each add replaces the group the target list held, so at most one audio group and one
            // subtitle group are shown.
            mContentAudioList.removeAllViews();
            mContentAudioList.addView(rg);
        } else {
            mContentSubtitleList.removeAllViews();
            mContentSubtitleList.addView(rg);
        }
        // The buttons already report to this class, so checking one here sends the preselected
        // track through onCheckedChanged as well.
        rg.check(checkedId);
    }

    public void setOnItemSelectionChangedListener(OnItemSelectionChangedListener listener) {
        mListener = listener;
    }

    public boolean isDisplayed() {
        return displayed;
    }

    /**
     * Hides the view before the listener hears of the close.
     */
    private void close() {
        clear();
        mListener.onClose();
    }

    public void clear() {
        displayed = false;
        parentLayout.setVisibility(View.GONE);
    }

    public void show() {
        displayed = true;
        parentLayout.setVisibility(View.VISIBLE);
    }

    public View getView() {
        return parentLayout;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Only the newly checked button reports; the false event from the button being unchecked
        // is ignored.
        if (b) {
            int group = (int) compoundButton.getTag(R.id.group_id);
            String languageCode = (String) compoundButton.getTag(R.id.language_code);
            int position = compoundButton.getId();
            // The Track holds only the language code and the player index read from the button id,
            // with -1 for the other two arguments.
            Track track = new Track(languageCode, -1, (byte) -1, position);
            if (mListener != null) {
                mListener.onItemSelectionChanged(group, track);
            }
        }
    }
}
