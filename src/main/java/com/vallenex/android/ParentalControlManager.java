/*
 * Decides whether rated units (assets, recordings, schedules, channels, programs) may be shown,
 * and keeps a PIN-driven locked or unlocked state. The constructor reads user settings from the
 * session data, starts the manager locked without a broadcast, and disables it (which unlocks it)
 * when default parental control is off. unlock and lock change the state through
 * setParentalUnlocked, which broadcasts an intent with the new locked flag only on a real change.
 * getPermissions picks a rule by unit type, mixing the unit's restricted flag, its adult marking
 * from isAdult and the lock state, and writes the answer into the unit's own Response object.
 */
package com.vallenex.android;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.utils.ItvLog;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONException;
import org.json.JSONObject;

public class ParentalControlManager implements Singleton {

    private static final String TAG = ParentalControlManager.class.getSimpleName();

    public static final String PARENTAL_CONDITION_ACTION = "com.vallenex.itvfusion.tv.yourtv.PARENTAL_CHANGE";
    public static final String EXTRA_PARENTAL_CONDITION_LOCKED = "PARENTAL_LOCKED";

    /**
     * When true, unlock always answers true and lock changes nothing but the lock source;
     * setEnabled sets it and the unlocked state together.
     */
    private boolean mDisabled;
    private final Context mContext;
    private final SessionDataManager sessionDataManager;
    /**
     * Fixed at construction; lets adult TV channels through and, while unlocked, switches off the
     * adult checks in isAdult.
     */
    private final boolean mAllowAdultChannels;
    private final ItvSession mSession;
    /**
     * Read for blockUnrated; resync replaces it with another manager's instance.
     */
    private UserParentalData userRating;
    private boolean mParentalUnlocked;

    @Override
    public Class<? extends Singleton> hashClass() {
        return this.getClass();
    }

    @Override
    public void cleanup() {

    }

    /**
     * True when blockUnrated is false, which happens whenever default parental control was off at
     * construction or the parental JSON set blockUnrated to false.
     */
    public boolean isNotRatedAllowed() {
        return !userRating.blockUnrated;
    }

    private static class UserParentalData {


        private final boolean blockUnrated;
        private final int unlockTimeout;

        UserParentalData(boolean enabled, int unlockTimeout, JSONObject json) {
            super();
            // The JSON is read only when enabled is true, and a missing key counts as true; e.g.
            // enabled with {} gives true, while disabled gives false whatever the JSON holds.
            blockUnrated = enabled && json.optBoolean( "blockUnrated", true);
            // Only read by toString in this class.
            this.unlockTimeout= unlockTimeout;
        }

        @Override
        public String toString() {
            JSONObject json = new JSONObject();
            try {
                json.put("blockUnrated", blockUnrated);
                json.put("unlockTimeout", unlockTimeout);
            } catch (JSONException e) {
                ItvLog.w(TAG, "Cannot construct string for user parental data");
            }
            return "UserParentalData: " + json.toString();

        }
    }

    /**
     * Rating data for one asset, built from server JSON or from a parcel, giving a display rating
     * string, TV content flags and a restricted flag.
     */
    public static class AssetParentalData implements Parcelable {

        private boolean violence, fantasyViolence, sexRating, language, suggestiveDialog, restricted;

        private int tvRating;
        private int movieRating;
        private int ratingId;
        private String rating;
        private String ratingRaw;
        private RatingType ratingType;
        /**
         * Starts empty so the appends below and hasFlags work without a null check.
         */
        private String flags = "";

        private enum RatingType {
            TV, MOVIE, CHANNEL_TV, CHANNEL_MOVIE, OTHER;

            /**
             * Matches the exact, case-sensitive enum name and falls back to OTHER; e.g.
             * "CHANNEL_TV" gives CHANNEL_TV but "tv" gives OTHER.
             */
            public static RatingType getRating(String rating) {
                RatingType ratingType = OTHER;
                for (int i = 0; i < RatingType.values().length; i++) {
                    if (rating.equals(RatingType.values()[i].toString())) {
                        ratingType = RatingType.values()[i];
                        break;
                    }
                }
                return ratingType;
            }
        }

        public boolean isRestricted() {
            return restricted;
        }

        public AssetParentalData() {
            ratingType = RatingType.OTHER;
        }

        /**
         * Reads fields in the same order writeToParcel writes them; ratingId, rating and ratingRaw
         * are not in the parcel, so they keep their default values on a copy made this way.
         */
        public AssetParentalData(Parcel in) {
            violence = in.readByte() != 0;
            fantasyViolence = in.readByte() != 0;
            sexRating = in.readByte() != 0;
            language = in.readByte() != 0;
            suggestiveDialog = in.readByte() != 0;
            restricted = in.readByte() != 0;
            tvRating = in.readInt();
            movieRating = in.readInt();
            flags = in.readString();
            // The type travels as its ordinal, so the enum order must stay the same on both sides
            // of the parcel.
            ratingType = RatingType.values()[in.readInt()];
        }

        /**
         * A null object leaves the defaults from this(): type OTHER, empty flags, and rating and
         * ratingRaw null.
         */
        public AssetParentalData(JSONObject jsonObject) {
            this();
            if (jsonObject == null) {
                return;
            }
            violence = jsonObject.optBoolean("violence");
            fantasyViolence = jsonObject.optBoolean("fantasyViolence");
            sexRating = jsonObject.optBoolean("sexRating");
            language = jsonObject.optBoolean("language");
            suggestiveDialog = jsonObject.optBoolean("suggestiveDialog");
            // Read from the keys tvRatingId and movieRatingId, while toJSON writes tvRating and
            // movieRating.
            tvRating = jsonObject.optInt("tvRatingId");
            movieRating = jsonObject.optInt("movieRatingId");
            ratingId = jsonObject.optInt("ratingId");
            restricted = jsonObject.optBoolean("restricted", false);


            String type = jsonObject.optString("ratingType", "OTHER");
            ratingType = RatingType.getRating(type);
            // Flags
            if (ratingType == RatingType.TV || ratingType == RatingType.CHANNEL_TV) {
                // Only TV and CHANNEL_TV ratings get flags, always in the order S, L, V, F, D;
                // e.g. sexRating plus violence gives "SV".
                if (sexRating) {
                    flags += "S";
                }
                if (language) {
                    flags += "L";
                }
                if (violence) {
                    flags += "V";
                }
                if (fantasyViolence) {
                    flags += "F";
                }
                if (suggestiveDialog) {
                    flags += "D";
                }
            }

            // A TV rating with ratingId 0 or a movie rating with ratingId 1 gets a blank raw
            // rating; otherwise a missing "rating" key also yields "" from optString.
            if ((ratingType == RatingType.TV && ratingId == 0) || (ratingType == RatingType.MOVIE && ratingId == 1)) {
                ratingRaw = "";
            } else {
                ratingRaw = jsonObject.optString("rating");
            }
            // The display rating is the raw rating plus a space and the flags; e.g. raw "TV-14"
            // with flags "LV" gives "TV-14 LV", and a blanked TV rating with flags "S" gives " S".
            rating = ratingRaw;
            if (hasFlags()) {
                rating += " " + flags;
            }
        }

        boolean hasFlags() {
            return !flags.equals("");
        }

        public String getFlags() {
            return flags;
        }

        public String getRating() {
            return rating;
        }

        /**
         * Checks the raw rating, not the display string, so appended flags never affect it; the
         * comparison ignores case, so "XXX" counts as adult.
         */
        public boolean isAdultRating() {
            return "x".equalsIgnoreCase(ratingRaw) || "xx".equalsIgnoreCase(ratingRaw) || "xxx".equalsIgnoreCase(ratingRaw);
        }

        /**
         * Writes the display rating with its flags and the type by name; ratingId and the raw
         * rating are left out.
         */
        public JSONObject toJSON() throws JSONException {
            JSONObject ret = new JSONObject();
            ret.put("rating", rating);
            ret.put("ratingType", ratingType.name());
            ret.put("restricted", restricted);
            ret.put("violence", violence);
            ret.put("fantasyViolence", fantasyViolence);
            ret.put("sexRating", sexRating);
            ret.put("language", language);
            ret.put("suggestiveDialog", suggestiveDialog);
            ret.put("tvRating", tvRating);
            ret.put("movieRating", movieRating);
            return ret;
        }

        @Override
        public String toString() {
            // If toJSON throws, the warning is logged and the text ends in "null".
            JSONObject jsonObject = null;
            try {
                jsonObject = toJSON();
            } catch (JSONException e) {
                ItvLog.w(TAG, "Cannot construct string for asset parental data");
            }
            return "AssetParentalData: " + jsonObject;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte((byte) (violence ? 1 : 0));
            dest.writeByte((byte) (fantasyViolence ? 1 : 0));
            dest.writeByte((byte) (sexRating ? 1 : 0));
            dest.writeByte((byte) (language ? 1 : 0));
            dest.writeByte((byte) (suggestiveDialog ? 1 : 0));
            dest.writeByte((byte) (restricted ? 1 : 0));
            dest.writeInt(tvRating);
            dest.writeInt(movieRating);
            dest.writeString(this.flags);
            dest.writeInt(ratingType.ordinal());
        }

        public static final Parcelable.Creator<AssetParentalData> CREATOR = new Parcelable.Creator<AssetParentalData>() {
            @Override
            public AssetParentalData createFromParcel(Parcel in) {
                return new AssetParentalData(in);
            }

            @Override
            public AssetParentalData[] newArray(int size) {
                return new AssetParentalData[size];
            }
        };
    }

    /**
     * Starts as AUTO and is overwritten by every lock call, even while disabled.
     */
    private int lockSource = LockSource.AUTO;

    @Retention(RetentionPolicy.SOURCE)
    public @interface LockSource {
        int AUTO = 0;
        int MANUAL = 1;
    }

    public ParentalControlManager(Context ctx, ItvSession session, SessionDataManager session_data_man, boolean adult_channels) {
        mContext = ctx;
        sessionDataManager = session_data_man;
        mAllowAdultChannels = adult_channels;
        mSession = session;
        // Uses getUnlockTimeout, which reads sessionDataManager, so that field has to be assigned
        // first, as it is above.
        userRating = new UserParentalData(
                session_data_man.isDefaultParentalControl(),
                getUnlockTimeout(),
                session_data_man.getParentalData());
        // setParentalUnlocked returns early when the value is unchanged, so starting at true makes
        // the next call actually store the locked state, with notify false so nothing is
        // broadcast.
        mParentalUnlocked = true; // set the flag before setting (see below)
        setParentalUnlocked(false, false);
        if (!session_data_man.isDefaultParentalControl()) {
            ItvLog.i(TAG, "parental control is disabled");
            disable();
        }
    }

    private void disable() {
        setEnabled(false);
    }

    private void setEnabled(boolean enabled) {
        // The assignment sits inside the call: disabling stores true and unlocks, enabling stores
        // false and locks, both without a broadcast.
        setParentalUnlocked(mDisabled = !enabled, false);
    }

    public boolean isDisabled() {
        return mDisabled;
    }

    /**
     * Uses the current lock state.
     */
    public Response getPermissions(ParentallyRestrictedUnit parentallyRestrictedUnit) {
        return getPermissions(parentallyRestrictedUnit, isLocked());
    }

    public boolean isAdult(ParentallyRestrictedUnit parentallyRestrictedUnit) {
        return isAdult(parentallyRestrictedUnit, isLocked());
    }

    public static class Response implements Parcelable {
        private boolean allowed;
        /**
         * -1 means no expiry; otherwise the program's start plus its duration times 1000.
         */
        private long expireTime;

        public Response(boolean allowed, long expireTime) {
            this.allowed = allowed;
            this.expireTime = expireTime;
        }

        public Response(Parcel in) {
            allowed = in.readByte() != 0;
            expireTime = in.readLong();
        }

        public boolean isAllowed() {
            return allowed;
        }

        public long getExpireTime() {
            return expireTime;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte((byte) (allowed ? 1 : 0));
            dest.writeLong(expireTime);
        }

        public static final Creator<Response> CREATOR = new Creator<Response>() {
            @Override
            public Response createFromParcel(Parcel in) {
                return new Response(in);
            }

            @Override
            public Response[] newArray(int size) {
                return new Response[size];
            }
        };
    }

    /**
     * With a null unit the answer is allowed unless unrated content is blocked and the manager is
     * locked; e.g. blockUnrated true and locked gives false.
     */
    public Response getPermissions(ParentallyRestrictedUnit parentallyRestrictedUnit, boolean locked) {
        boolean allowed = true;
        long expireTime = -1;
        if (parentallyRestrictedUnit == null) {
            return new Response(!userRating.blockUnrated || !locked, expireTime);
        }
        switch (parentallyRestrictedUnit.getType()) {
            case SINGLE_RECORDING:
            case SEASON_RECORDING:
            case SINGLE_SCHEDULE:
            case SERIES_SCHEDULE:
            case SERIES: {
                // Recordings, schedules and series: the restricted flag blocks only while locked,
                // and an adult result from isAdult blocks on top of that.
                allowed = (!parentallyRestrictedUnit.getRatingData().isRestricted() || !locked) && !isAdult(parentallyRestrictedUnit, locked);
                break;
            }
            case BUNDLE:
            case MOVIE:
            case EPISODE:
            case SEASON:
            case VOD_SEASON:
            case VOD_SERIES:
            case ASSET: {
                // VOD-style units check only restricted together with locked; their adult marking
                // is not consulted.
                if (parentallyRestrictedUnit.getRatingData().isRestricted() && locked) {
                    allowed = false;
                }
                break;
            }
            case TV_CHANNEL: {
                // Channels ignore the lock state; only an adult value of 1 blocks them, and only
                // when adult channels are not allowed.
                allowed = isAdultChannelsAllowed() || parentallyRestrictedUnit.getAdult() != 1;
                break;
            }
            case TV_SCHEDULE: {
                allowed = (!parentallyRestrictedUnit.getRatingData().isRestricted() || !locked) && !isAdult(parentallyRestrictedUnit, locked);
                // Only a TvProgram gets an expiry; e.g. duration 1800 adds 1,800,000 to its start
                // time. Any other unit keeps -1.
                if (parentallyRestrictedUnit instanceof TvProgram) {
                    TvProgram tvProgram = (TvProgram) parentallyRestrictedUnit;
                    // permission expires when the program ends
                    expireTime = tvProgram.getStartDateTime() + tvProgram.getDuration() * 1000;
                }
                break;
            }
        }
        // The unit's own Response is reused and overwritten, so an earlier result taken from the
        // same unit changes too; types not in the switch stay allowed.
        Response result = parentallyRestrictedUnit.getParentalResponseObject();
        result.allowed = allowed;
        result.expireTime = expireTime;
        return result;
    }

    /**
     * Checks run unless adult channels are allowed and the manager is unlocked. Adult value 1 is
     * adult; value 3 on a TvProgram is adult only if its channel has adult value 1, and a missing
     * channel is looked up in the EPG by channel id.
     */
    public boolean isAdult(ParentallyRestrictedUnit parentallyRestrictedUnit, boolean locked) {
        if (!(mAllowAdultChannels && !locked)) {
            if (parentallyRestrictedUnit.getAdult() == 1) {
                return true;
            } else if (parentallyRestrictedUnit.getAdult() == 3 && parentallyRestrictedUnit instanceof TvProgram) {
                TvProgram tvProgram = (TvProgram) parentallyRestrictedUnit;
                TvChannel channel = tvProgram.getChannel();
                if (channel == null) {
                    EpgDataManager epg = mSession.getEpg();
                    if (epg != null) {
                        channel = epg.getChannelWithId(tvProgram.getChannelId());
                    }
                }

                if (channel != null && channel.getAdult() == 1) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * While disabled, answers true without changing state. A null or wrong PIN does not relock, so
     * the result is the current state: a wrong PIN while already unlocked still returns true.
     */
    public boolean unlock(String parental_pin) {
        if (mDisabled) {
            ItvLog.i(TAG, "disabled");
            return true;
        }

        if (parental_pin != null && parental_pin.equals(sessionDataManager.getParentalUnlockString())) {
            // A broadcast goes out only if this call actually changes the state.
            setParentalUnlocked(true, true);
        }
        ItvLog.d(TAG, mParentalUnlocked ? "unlock successful" : "wrong PIN, locked");
        return mParentalUnlocked;
    }

    /**
     * The source is recorded before the disabled check, so isLockedAutomatically reflects it even
     * when locking is skipped.
     */
    public void lock(@LockSource int source) {
        lockSource = source;
        if (mDisabled) {
            ItvLog.i(TAG, "disabled");
            return;
        }
        setParentalUnlocked(false, true);
        ItvLog.d(TAG, "explicitly locked");
    }

    public void lock() {
        lock(LockSource.MANUAL);
    }

    public boolean isLocked() {
        return !mParentalUnlocked;
    }

    /**
     * Read live from the customer result each time, not from the stored user settings.
     */
    public int getUnlockTimeout() {
        return sessionDataManager.getCustomerResult().getPcUnlockTimeout();
    }

    public boolean isAdultChannelsAllowed() {
        return mAllowAdultChannels;
    }

    /**
     * Does nothing when the state is unchanged; the broadcast extra carries the locked value, the
     * inverse of unlocked.
     */
    private void setParentalUnlocked(boolean unlocked, boolean notify) {
        if (mParentalUnlocked == unlocked) {
            return;
        }
        mParentalUnlocked = unlocked;
        if (notify) {
            Intent i = new Intent();
            i.setAction(PARENTAL_CONDITION_ACTION);
            i.putExtra(EXTRA_PARENTAL_CONDITION_LOCKED, !mParentalUnlocked);
            mContext.sendBroadcast(i);
        }
    }

    /**
     * Takes the other manager's user settings; the enabled state, and with it the lock state,
     * changes silently only when the two disabled flags differ.
     */
    public void resync(ParentalControlManager manager) {
        userRating = manager.userRating;
        if (mDisabled != manager.mDisabled) {
            setEnabled(!manager.mDisabled);
        }
    }

    public boolean isLockedAutomatically() {
        return lockSource == LockSource.AUTO;
    }
}
