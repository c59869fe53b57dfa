/*
 * Builds a panel that lets the user pick audio and subtitle tracks for Cast media. loadData turns
 * the stored MediaTrack list into Track arrays with getAudioPair and getSubsPair, which also
 * compute a preferred index from the last chosen language and the session data. add then builds
 * one RadioGroup for each list. Checked buttons are reported to the listener with their group id,
 * track id and a "lang-name" string, but only after loadData has finished. The expected order is
 * setMediaTracks, setOnItemSelectionChangedListener, then loadData; the listener is called without
 * a null check.
 */
package com.vallenex.android.itvfusion.devices.shared.cast.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.util.Pair;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.gms.cast.MediaTrack;
import com.vallenex.android.ItvSession;
import com.vallenex.android.TrackUtils;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.App;
import com.vallenex.android.playback.Track;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CastMediaStreamSelector implements CompoundButton.OnCheckedChangeListener {

    private OnItemSelectionChangedListener mListener;
    private Context mContext;
    private ConstraintLayout parentLayout;
    private LinearLayout mContentAudioList;
    private LinearLayout mContentSubtitleList;
    private RadioButton mMissingSubtitlesView;
    /**
     * Starts empty; setMediaTracks may set it to null, which loadData reports with a toast instead
     * of building lists.
     */
    private List<MediaTrack> mMediaTracks = new ArrayList<>();
    /**
     * Stays false while groups are being built, so the checks made during building are not
     * reported as user choices.
     */
    boolean allowUpdate = false;

    public CastMediaStreamSelector(Context context) {
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the caller must attach getView() to a view hierarchy.
        parentLayout = (ConstraintLayout) inflater.inflate(R.layout.cast_media_layout, null);
        mContentAudioList = parentLayout.findViewById(R.id.audio_view_list);
        mContentSubtitleList = parentLayout.findViewById(R.id.subtitle_view_list);
        mMissingSubtitlesView = parentLayout.findViewById(R.id.subtitle_not_available);
        ImageView closeButton = parentLayout.findViewById(R.id.exit_button);
        closeButton.setImageDrawable(VectorDrawableCompat.create(mContext.getResources(), R.drawable.cast_close_button, mContext.getTheme()));
        // Closing only hides the panel; show() makes it visible again.
        closeButton.setOnClickListener((v) -> close());
    }

    public void clearAll() {
        mContentAudioList.removeAllViews();
        mContentSubtitleList.removeAllViews();
    }

    /**
     * index is the position to preselect. Subtitles with no "off" choice always start at 0. Audio
     * tracks are renamed and sorted when the language map has entries, and the returned index
     * follows the selected track to its new position.
     */
    public void add(int groupId, boolean offValueAllowed, int trackType, int index, Track... tracks) {
        if (tracks == null) return;

        if (trackType == R.string.subtitles && !offValueAllowed) {
            index = 0;
        } else {
            if (trackType == R.string.audio) {
                Map<String, Track> languageStreamsMap = App.languageStreamsMap;
                if (languageStreamsMap.size() > 0 && tracks.length > 0) {
                    index = TrackUtils.renameAndSortAudioTracks(index, languageStreamsMap, tracks);
                }
            }
        }

        final RadioGroup groupView = new RadioGroup(mContext);
        groupView.setId(R.id.radio_group);
        groupView.setOrientation(RadioGroup.VERTICAL);
        // Stays -1 when index matches no button, and check(-1) leaves the group with nothing
        // selected.
        int radioIndex = -1;
        for (int i = 0; i < tracks.length; i++) {
            RadioButton button = (RadioButton) LayoutInflater.from(mContext).inflate(R.layout.cast_media_radio_button, groupView, false);
            // A name other than -1 goes to setText(int) as a string resource; tracks from
            // generateTrack carry -1 and fall back to the full track name or the UI language name.
            if (tracks[i].getName() != -1) {
                button.setText(tracks[i].getName());
            } else {
                button.setText(TextUtils.isEmpty(tracks[i].getFullTrackName()) ? tracks[i].getLanguageNameForUI(mContext) : tracks[i].getFullTrackName());
            }
            button.setTag(R.id.group_id, groupId);
            button.setTag(R.id.media_track_id, tracks[i].getArrIndex());
            // For example, language code "en" with full name "Main" gives the tag "en-Main".
            button.setTag(R.id.track_full_name, tracks[i].getLangCode() + "-" + (TextUtils.isEmpty(tracks[i].getFullTrackName()) ? tracks[i].getLanguageName() : tracks[i].getFullTrackName()));
            // Button ids are positions 0..n-1, which is what check(radioIndex) relies on; the ids
            // repeat between the audio and subtitle groups.
            button.setId(i);
            if (i == index) {
                radioIndex = i;
            }
            button.setOnCheckedChangeListener(this);
            groupView.addView(button);
        }
        // Group MediaTrack.TYPE_AUDIO goes to the audio list; any other id goes to the subtitle list.
        if (groupId == MediaTrack.TYPE_AUDIO) {
            mContentAudioList.removeAllViews();
            mContentAudioList.addView(groupView);
        } else {
            mContentSubtitleList.removeAllViews();
            mContentSubtitleList.addView(groupView);
        }
        // Checking fires onCheckedChanged, which loadData's allowUpdate flag suppresses.
        groupView.check(radioIndex);
    }

    public void setOnItemSelectionChangedListener(OnItemSelectionChangedListener listener) {
        mListener = listener;
    }

    private void close() {
        parentLayout.setVisibility(View.GONE);
    }

    public void show() {
        parentLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Unchecking the previous button also reaches this listener with isChecked false and is
        // ignored.
        if (isChecked && allowUpdate) {
            int groupId = (int) compoundButton.getTag(R.id.group_id);
            int trackId = (int) compoundButton.getTag(R.id.media_track_id);
            String fullName = (String) compoundButton.getTag(R.id.track_full_name);
            mListener.onItemSelectionChanged(trackId, groupId, fullName);
        }
    }

    public View getView() {
        return parentLayout;
    }

    public interface OnItemSelectionChangedListener {
        void onItemSelectionChanged(long trackId, int groupId, String trackFullName);
    }

    public void setMediaTracks(List<MediaTrack> mediaTracks) {
        mMediaTracks = mediaTracks;
    }

    public void loadData(ItvSession session) {
        allowUpdate = false;
        if (mMediaTracks == null) {
            Toast.makeText(mContext, R.string.recording_error_message, Toast.LENGTH_SHORT).show();
            return;
        }

        Pair<Integer, List<Track>> audioPair = getAudioPair(mMediaTracks, mContext, session);
        Pair<Integer, List<Track>> subsPair = getSubsPair(mMediaTracks, mContext, session);

        clearAll();
        // Math.max turns a negative preference such as -1 into the first track.
        add(MediaTrack.TYPE_AUDIO, true, R.string.cast_subtitles, Math.max(audioPair.first, 0), audioPair.second.toArray(new Track[0]));
        // The list always holds the "off" entry, so more than one element means at least one text
        // track exists; otherwise the "no subtitles" view is shown.
        if (subsPair.second.size() > 1) {
            mContentSubtitleList.setVisibility(View.VISIBLE);
            mMissingSubtitlesView.setVisibility(View.GONE);
            // Group id 0 routes this group to the subtitle list.
            add(0, true, R.string.cast_audio, Math.max(subsPair.first, 0), subsPair.second.toArray(new Track[0]));
        } else {
            mContentSubtitleList.setVisibility(View.GONE);
            mMissingSubtitlesView.setVisibility(View.VISIBLE);
        }
        allowUpdate = true;
    }

    public static Track generateTrack(MediaTrack mediaTrack) {
        // The name, or "und" when it is empty, is used as the display text, and the track's
        // language code is passed alongside it.
        String lang = TextUtils.isEmpty(mediaTrack.getName()) ? "und" : mediaTrack.getName();
        // The long track id is narrowed to int.
        Track track = new Track(lang, mediaTrack.getLanguage(), -1, (byte) -1, (int) mediaTrack.getId());
        return track;
    }

    public static Pair<Integer, List<Track>> getAudioPair(List<MediaTrack> mediaTracks, Context context, ItvSession session) {
        List<String> langList = new ArrayList<String>();
        List<Track> tracks = new ArrayList<>();
        for (MediaTrack mediaTrack : mediaTracks) {
            if (mediaTrack.getType() == MediaTrack.TYPE_AUDIO) {
                // langList is filled in the same order as tracks, so the preferred index applies
                // to both; for example, language "en" and name "Main" give "en-Main".
                String lang = TextUtils.isEmpty(mediaTrack.getLanguage()) ? "und" : mediaTrack.getLanguage() + "-" + mediaTrack.getName();
                langList.add(lang);
                tracks.add(generateTrack(mediaTrack));
            }
        }
        String lastSelectedLanguage = TrackUtils.getLastSelectedAudioLanguage(context);
        int selectedAudioTrack = TrackUtils.getPreferredAudioTrackIndex(langList.toArray(new String[0]), session.getSessionData(), lastSelectedLanguage);
        return new Pair<>(selectedAudioTrack, tracks);
    }

    public static Pair<Integer, List<Track>> getSubsPair(List<MediaTrack> mediaTracks, Context context, ItvSession session) {

        List<String> langList = new ArrayList<String>();
        List<Track> tracks = new ArrayList<>();
        String subOffText = context.getString(R.string.subtitles_off);
        // "Off" is at position 0 in both lists, so index 0 means subtitles off.
        langList.add(subOffText);
        Track trackOff = new Track(subOffText, subOffText, R.string.subtitles_off, (byte) 0, 0);
        tracks.add(trackOff);
        for (MediaTrack mediaTrack : mediaTracks) {
            if (mediaTrack.getType() == MediaTrack.TYPE_TEXT) {
                String lang = TextUtils.isEmpty(mediaTrack.getLanguage()) ? "und" : mediaTrack.getLanguage() + "-" + mediaTrack.getName();
                langList.add(lang);
                tracks.add(generateTrack(mediaTrack));
            }
        }
        String lastSelectedSubtitleLanguage = TrackUtils.getLastSelectedSubtitleLanguage(context);
        int selectedSubs = TrackUtils.getPreferredSubtitleTrackIndex(langList.toArray(new String[0]), session.getSessionData(), lastSelectedSubtitleLanguage);

        return new Pair<>(selectedSubs, tracks);
    }
}
