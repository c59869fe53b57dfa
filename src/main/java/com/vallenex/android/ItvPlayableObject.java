/*
 * Holds everything needed to play one item: its URI, position, trickplay and bookmark flags,
 * analytics ids, encryption, padding and watched time. setPlayable copies these fields from any
 * Playable, and the copy constructor, clone and the static from all go through it. startPlayback
 * and stopPlayback add wall-clock time to watchedDuration in milliseconds.
 * getMultiplePlayableResources lazily builds a single HLS resource from the stored URL and
 * encryption fields. The default and protocol resource lookups pass that list to PlayableImpl.
 */
package com.vallenex.android;

import com.vallenex.android.backoffice.tv.ItvChannelObject;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableCopy;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.PlayableUnit;
import com.vallenex.android.interfaces.impl.PlayableImpl;
import com.vallenex.android.interfaces.impl.PlayableResourceImpl;
import com.vallenex.android.remotescheduler.SingleRecording;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;

import org.json.JSONObject;

public class ItvPlayableObject extends ItvCommonObject implements PlayableCopy, Cloneable
{

	/**
	 * Upper bound, exclusive, on how far apart two positions may be for bookmarkEquals to treat
	 * them as one bookmark, in the units getPosition reports.
	 */
	private static final int BOOKMARK_THRESHOLD = 5;

	private String title;
	private String playableId;
	/**
	 * Filled lazily by getMultiplePlayableResources. Once it holds an entry it is never rebuilt,
	 * so setPlaybackUrl, setEncryption or setEncryptionType called afterwards do not change what
	 * it returns.
	 */
	private final ArrayList<PlayableResource> mMultipleResources = new ArrayList<>();
	private String playbackUrl;
	private int position;
	private boolean trickplay;
	private boolean bookmarkSupported;
	private String analyticsObjectId;
	private String analyticsSubObjectId;
	private long startTime;
	/**
	 * Milliseconds internally, while getPlaybackDuration and setPlayable exchange it in seconds;
	 * setWatchedDuration writes it unconverted.
	 */
	private int watchedDuration;
	private int streamDuration;
	private boolean encrypted;
	private String encryptionType;
	private int padin;
	private int padout;

	public ItvPlayableObject(final ItvJSONParser<?> parser, final JSONObject jObject)
	{
		super(parser, jObject);
	}

	public ItvPlayableObject(final ItvObjectType type)
	{
		super(type);
	}

	/**
	 * No superclass arguments are passed here, so ItvCommonObject's no-argument constructor runs
	 * before setPlayable copies the fields.
	 */
	public ItvPlayableObject(Playable playable)
	{
		setPlayable(playable);
	}

	/**
	 * startTime, watchedDuration and streamDuration start at -1. With startTime at -1,
	 * stopPlayback only logs until startPlayback has been called.
	 */
	public ItvPlayableObject(final String uri, final int position)
	{
		this.setUri(uri);
		this.position = position;
		this.trickplay = true;
		this.playableId = null;
		this.startTime = -1;
		this.watchedDuration = -1;
		this.analyticsObjectId = null;
		this.analyticsSubObjectId = null;
		this.streamDuration = -1;
	}

	public void setPlaybackUrl(String urlPlayback)
	{
		playbackUrl = urlPlayback;
	}

	@Override
	public int getPosition()
	{
		return position;
	}

	@Override
	public String getPlayableId()
	{
		return playableId;
	}

	@Override
	public final void setPlayable(final Playable playable)
	{
		setUri(playable.getUri());
		// When the source is an ItvPlayableObject, this call also fills the source's own lazy
		// resource list if it is still empty.
		PlayableResource resource = playable.getDefaultPlayableResource();
		this.position = playable.getPosition();
		this.trickplay = playable.isTrickplayAllowed();
		this.playableId = playable.getPlayableId();
		setParentallyRestrictedUnit(playable.getParentallyRestrictedUnit());
		setTitle(playable.getTitle());
		this.analyticsObjectId = playable.getAnalyticsObjectId();
		this.analyticsSubObjectId = playable.getAnalyticsSubObjectId();
		// Without a default resource, the URL and encryption fields keep whatever values they
		// already had.
		if (resource != null)
		{
			this.playbackUrl = resource.getPlaybackUrl();
			this.encrypted = resource.isEncrypted();
			this.encryptionType = resource.getEncryptionType();
		}
		bookmarkSupported = playable.isBookmarkSupported();
		setExternalSourceType(playable.getExternalSourceType());
		// Only PlayableCopy sources carry timing. Their duration arrives in seconds and is stored
		// in milliseconds, so 90 becomes 90000.
		if (playable instanceof PlayableCopy)
		{
			PlayableCopy playCopy = (PlayableCopy) playable;
			this.startTime = playCopy.getPlaybackStartTime();
			this.watchedDuration = playCopy.getPlaybackDuration() * 1000;
		}
		this.streamDuration = playable.getDuration();
		this.padin = playable.getPadin();
		this.padout = playable.getPadout();
	}

	@Override
	public boolean isTrickplayAllowed()
	{
		return trickplay;
	}

	@Override
	public void setPosition(int position)
	{
		ItvLog.d("Anal Playable", "Object set position to " + position);
		this.position = position;
	}

	/**
	 * Copies through setPlayable instead of Object.clone. The copy gets its own empty resource
	 * list, which is rebuilt from the copied fields on first use.
	 */
	@Override
	public ItvPlayableObject clone()
	{
		return new ItvPlayableObject(this);
	}

	@Override
	public long getPlaybackStartTime()
	{
		return startTime;
	}

	@Override
	public int getPlaybackDuration()
	{
		// Integer division truncates, so 4999 ms is reported as 4 seconds.
		return watchedDuration / 1000;
	}

	@Override
	public void startPlayback()
	{
		startTime = System.currentTimeMillis();
		ItvLog.d("Anal_playable stop playback", "start called");
	}

	@Override
	public void stopPlayback()
	{
		// startTime is -1 whenever no session is open, so a second stop without a new start adds
		// nothing.
		if (startTime > 0)
		{
			final long now = System.currentTimeMillis();
			// Starting at 10000 and stopping at 13500 adds 3500 ms. Resetting startTime to -1
			// closes the session.
			watchedDuration += (int) (now - startTime);
			startTime = -1;
			ItvLog.d("Anal_playable stop playback", "stop called " + watchedDuration);
		} else
			ItvLog.d("Anal_playable stop playback", "stop called without start");
	}

	public boolean hasPlaybackUrl()
	{
		return this.playbackUrl != null && !this.playbackUrl.equals("");
	}

	@Override
	public String getAnalyticsObjectId()
	{
		return this.analyticsObjectId;
	}

	@Override
	public boolean isBookmarkSupported()
	{
		return bookmarkSupported;
	}

	@Override
	public boolean isPlayableDirectly()
	{
		return true;
	}

	@Override
	public boolean isWatched()
	{
		return false;
	}

	@Override
	public boolean isTechnicallyPlayable()
	{
		return true;
	}

	@Override
	public String getAnalyticsSubObjectId()
	{
		return analyticsSubObjectId;
	}

	@Override
	public PlayableUnit getPlayableUnit()
	{
		return null;
	}

	@Override
	public void setPlayableUnit(PlayableUnit pu)
	{
	}

	@Override
	public int getEndCreditsDuration()
	{
		return 0;
	}

	@Override
	public PlayableResource getDefaultPlayableResource()
	{
		// Goes through getMultiplePlayableResources, so calling it also builds the lazy list.
		return PlayableImpl.getDefaultPlayableResource(getMultiplePlayableResources());
	}

	@Override
	public PlayableResource getPlayableResource(final PlayableResource.Protocol protocolId, final int status)
	{
		return PlayableImpl.getPlayableResource(protocolId, getMultiplePlayableResources(), status);
	}

	@Override
	public ArrayList<PlayableResource> getMultiplePlayableResources()
	{
		// Builds exactly one HLS entry from the current URL, sub-object id, encryption and
		// padding. A null playbackUrl still produces an entry.
		if (mMultipleResources.size() == 0)
		{
			PlayableResourceImpl nUp = new PlayableResourceImpl(encrypted, PlayableResource.Protocol.HLS, playbackUrl, analyticsSubObjectId, encryptionType, padin, padout);
			mMultipleResources.add(nUp);
		}
		return mMultipleResources;
	}

	@Override
	public boolean isPlaybackDenied(PlayableUnit.DeniedPlatform platform)
	{
		return false;
	}

	public static Playable from(final Playable obj)
	{
		// Copies through the constructor of the first listed type the object is an instance of.
		// Anything else becomes a generic ItvPlayableObject copy.
		if (obj instanceof ItvChannelObject)
			return new ItvChannelObject((ItvChannelObject) obj);
		else if (obj instanceof ItvTvAssetObject)
			return new ItvTvAssetObject((ItvTvAssetObject) obj);
		else if (obj instanceof ItvVodAssetObject)
			return new ItvVodAssetObject((ItvVodAssetObject) obj);
		else if (obj instanceof SingleRecording)
			return new SingleRecording((SingleRecording) obj);
		else
			return new ItvPlayableObject(obj);
	}

	public static boolean bookmarkEquals(final Playable pressed, final Playable lastSave)
	{
		// Two nulls count as equal and a single null as different. Otherwise the URIs must match
		// and the positions differ by less than BOOKMARK_THRESHOLD, so 100 and 104 match while 100
		// and 105 do not.
		if (pressed == null && lastSave == null)
			return true;
		else if (pressed == null || lastSave == null)
			return false;
		else
			return Math.abs(pressed.getPosition() - lastSave.getPosition()) < BOOKMARK_THRESHOLD && pressed.getUri().equals(lastSave.getUri());
	}

	public void setEncryption(final boolean enc)
	{
		encrypted = enc;
	}

	public void setEncryptionType(final String encType)
	{
		encryptionType = encType;
	}

	@Override
	public int getDuration()
	{
		return streamDuration;
	}

	public void setDuration(final int duration)
	{
		streamDuration = duration;
	}

	public void setWatchedDuration(final int duration)
	{
		watchedDuration = duration;
	}

	@Override
	public int getPadin()
	{
		return padin;
	}

	@Override
	public int getPadout()
	{
		return padout;
	}
}
