/*
 * Adapts a player controller to the IMA SDK's VideoAdPlayer and ContentProgressProvider
 * interfaces, so the SDK can drive ad playback and poll ad and content progress. init must run
 * first: it builds both adapters, which share the mIsAdDisplayed flag. loadAd, playAd and resumeAd
 * set that flag, and resumeContentAfterAdPlayback clears it. Ad lifecycle events reach the
 * registered SDK callbacks only while the flag is set. End-of-stream notices are handled directly
 * on the main thread; from any other thread they are posted to a Handler on the looper chosen in
 * init, which then signals either ad end or content completion.
 */
package com.telvinex.OSMPAdMgr;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.telvinex.OSMPUtils.voLog;

import java.util.ArrayList;
import java.util.List;

class VOOSMPIMAPlayerWithAdPlayback
{
	private static final String TAG = "@@@VOOSMPIMAPlayerWithAdPlayback";
	private static final int msgEOS = 1;
	private VOOSMPIMAPlayerController mController = null;
	/**
	 * Decides whether progress and volume queries report the ad or the content, and whether
	 * callback events are delivered. pauseAd and stopAd leave it unchanged.
	 */
	private boolean mIsAdDisplayed = false;
	/**
	 * Written by savePosition and read back by restorePosition, so an ad break returns content to
	 * where it paused.
	 */
	private long mSavedContentVideoPosition = 0;
	private OnContentCompleteListener mOnContentCompleteListener = null;
	// Implement VideoAdPlayer to play video ads in app.
	private VideoAdPlayer mVideoAdPlayer = null;
	// Implement ContentProgressProvider to play video ads in app.
	private ContentProgressProvider mContentProgressProvider = null;

	 /**
	  * Registered SDK callbacks. Duplicates are kept, so a callback added twice receives each
	  * event twice, and remove drops one occurrence.
	  */
	 private final List<VideoAdPlayer.VideoAdPlayerCallback> mAdCallbacks =
	 new ArrayList<VideoAdPlayer.VideoAdPlayerCallback>(1);

	private EventHandler mEventHandler = null;
	
	/**
	 * Prefers the calling thread's looper, so posted end-of-stream messages come back to the
	 * thread that called init. Falls back to the main looper.
	 */
	private void initEventHandler()
	{
        if ((Looper.myLooper() != null)) {
        	mEventHandler = new EventHandler(Looper.myLooper());
        	voLog.v(TAG, "Looper.myLooper()");
        }
        else if (Looper.getMainLooper() != null) {
        	mEventHandler = new EventHandler(Looper.getMainLooper());
        	voLog.v(TAG, "getMainLooper()");
        }
        else {
        	mEventHandler = null;
        }		
	}
	
	/**
	 * Must be called before getVideoAdPlayer or getContentProgressProvider, which otherwise return
	 * null. Calling it again resets the ad flag and saved position and replaces both adapters.
	 */
	public  void init(VOOSMPIMAPlayerController playercontroller) 
	{
		mIsAdDisplayed = false;
		mSavedContentVideoPosition = 0; 
		mController = playercontroller;
		initEventHandler();

		mVideoAdPlayer = new VideoAdPlayer() {
			 @Override
			 public VideoProgressUpdate getAdProgress()
			 {
				 // Reports not-ready until the controller gives a positive ad duration. For
				 // example, just after loadAd with a duration of 0, the SDK gets
				 // VIDEO_TIME_NOT_READY rather than a zero-length progress.
				 if (mIsAdDisplayed && mController.playerGetAdDuration() > 0) {
					 final long position = mController.playerGetAdPosition();
					 final long duration = mController.playerGetAdDuration();
					 voLog.i(TAG, "getAdProgress "+position+" "+duration);
						return new VideoProgressUpdate(position, duration);
				 }
				 else
				 {
					 voLog.i(TAG, "getAdProgress not ready"+(mIsAdDisplayed ? 1 : 0));
					 return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
				 }
			 }

			 @Override
			 public int getVolume()
			 {
			    	// Reports volume 0 whenever no ad is displayed or its duration is still
			    	// unknown.
			    	if (mIsAdDisplayed  && mController.playerGetAdDuration() > 0) {
					    return mController.playerGetVolume();
					}
			    	else
			    	{
			    		return 0;
			    	}
			 }

			 @Override
			 public void loadAd(String adUrl)
			 {
			    	// The flag is set before loading, so content progress is immediately reported
			    	// as not-ready while the ad loads.
			    	mIsAdDisplayed = true;
			         mController.playerLoadAd(adUrl);
			        voLog.i(TAG, "loadAd:"+adUrl);
			 }

			 @Override
			 public void pauseAd()
			 {
			    	 mController.playerPauseAd();
			    	callVideoAdPlayerCallback(VO_OSMP_VIDEO_AD_PLAYER_CB_OP.VO_OSMP_VIDEO_AD_PLAYER_CB_PAUSE);
				 voLog.i(TAG, "pauseAd");
			 }

			 @Override
			 public void playAd()
			 {
				 mIsAdDisplayed = true;
			    	// isResume is sampled before playerPlayAd runs, and it chooses whether the
			    	// callbacks get onResume or onPlay.
			    	boolean resume = mController.isResume();
					 mController.playerPlayAd();
			    	if (resume) {
			    		callVideoAdPlayerCallback(VO_OSMP_VIDEO_AD_PLAYER_CB_OP.VO_OSMP_VIDEO_AD_PLAYER_CB_RESUME);
			    	} else {
			    		callVideoAdPlayerCallback(VO_OSMP_VIDEO_AD_PLAYER_CB_OP.VO_OSMP_VIDEO_AD_PLAYER_CB_PLAY);
			    	}
					 voLog.i(TAG, "playAd");
			 }

			 @Override
			 public void resumeAd()
			 {
			    	mIsAdDisplayed = true;
			    	mController.playerResumeAd();
			    	callVideoAdPlayerCallback(VO_OSMP_VIDEO_AD_PLAYER_CB_OP.VO_OSMP_VIDEO_AD_PLAYER_CB_RESUME);
				 voLog.i(TAG, "resumeAd");			      
			 }

			 @Override
			 public void stopAd()
			 {
				 // Neither fires a callback nor clears the ad flag. Content progress stays hidden
				 // until resumeContentAfterAdPlayback.
				 mController.playerStopAd();
				 voLog.i(TAG, "stopAd");

			 }

			 @Override
			 public void addCallback(VideoAdPlayer.VideoAdPlayerCallback callback)
			 {
				 mAdCallbacks.add(callback);
				 voLog.i(TAG, "add videoAdPlayerCallback");

			 }

			 @Override
			 public void removeCallback(VideoAdPlayer.VideoAdPlayerCallback callback)
			 {
				 mAdCallbacks.remove(callback);
				 voLog.i(TAG, "remove videoAdPlayerCallback");

			 }           
		 };    
		 
		 // Set up content progress provider.
		 mContentProgressProvider = new ContentProgressProvider() {
			 @Override
			 public VideoProgressUpdate getContentProgress()
			 {
				// Content progress is hidden during an ad and while the content duration is zero
				// or negative. For example, a duration of 0 before content loads gives
				// VIDEO_TIME_NOT_READY.
				if (mIsAdDisplayed || mController.playerGetContentDuration() <= 0 ) {
					return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
				 }
				else
				 {
					final long position = 
							mController.playerGetContentPosition();
					final long duration = mController.playerGetContentDuration();
					voLog.i(TAG, "getContentProgress "+position+" "+duration);
					return new VideoProgressUpdate(position, duration);
					}
			 }
		 }; 
		 
	}
	
    /**
     * Maps the operation to the matching callback method for every registered callback. Events are
     * dropped when no ad is displayed, and CB_MAX matches no branch, so nothing is called for it.
     */
    private void callVideoAdPlayerCallback(VO_OSMP_VIDEO_AD_PLAYER_CB_OP id) 
    {
    	if (!mIsAdDisplayed) return;
		for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks)
		{
	        if (VO_OSMP_VIDEO_AD_PLAYER_CB_OP.VO_OSMP_VIDEO_AD_PLAYER_CB_PLAY == id)
	        {      	
        	   callback.onPlay();   	   
	        }
	        else if (VO_OSMP_VIDEO_AD_PLAYER_CB_OP.VO_OSMP_VIDEO_AD_PLAYER_CB_RESUME == id)
	        {
        	   callback.onResume();
	        }
	        else if (VO_OSMP_VIDEO_AD_PLAYER_CB_OP.VO_OSMP_VIDEO_AD_PLAYER_CB_PAUSE == id)
	        {
        	   callback.onPause();
	        }	
	        else if (VO_OSMP_VIDEO_AD_PLAYER_CB_OP.VO_OSMP_VIDEO_AD_PLAYER_CB_END == id)
	        {
        	   callback.onEnded();
	        }	
	        else if (VO_OSMP_VIDEO_AD_PLAYER_CB_OP.VO_OSMP_VIDEO_AD_PLAYER_CB_ERROR == id)
	        {
        	   callback.onError();
	        }  	        
		 }
    }	
    
    public interface OnContentCompleteListener {
        /*
         * Called when the content playback is complete.
         */
        void onContentComplete();
     }
    
    public void setOnContentCompleteListener(OnContentCompleteListener listener) 
    {
		mOnContentCompleteListener = listener;

    } 
    
    // Save position of content video player.
    public void savePosition() {
    	mSavedContentVideoPosition = mController.playerGetContentPosition();
		voLog.i(TAG, "savePosition:mSavedContentVideoPosition "+mSavedContentVideoPosition);
    }
    
    // Restore position of content video player.
    public void restorePosition() {
        mController.playerSetContentPosition(mSavedContentVideoPosition);
        voLog.i(TAG, "restorePosition: mSavedContentVideoPosition "+mSavedContentVideoPosition);
    }    
    
    // Pause the content video for ad playback.
    public void pauseContentForAdPlayback() {
        // The position is captured before pausing, so restorePosition can seek back to it after
        // the ad.
        savePosition();
        mController.playerPauseContent();
    }    
    
    // Resume the content video after the ad.
    public void resumeContentAfterAdPlayback() {
    	// Clearing the flag first lets getContentProgress report real values again. Playback then
    	// starts, and the saved position is applied by a seek.
    	mIsAdDisplayed = false;
        mController.playerPlayContent();
        restorePosition();
    }    
    
    public VideoAdPlayer getVideoAdPlayer() 
    {
    	return mVideoAdPlayer;
    }
    
    public ContentProgressProvider getContentProgressProvider()
    {
    	return mContentProgressProvider;
    }   
    
    /**
     * Reaches the callbacks as onError only while an ad is displayed.
     */
    public void notifyError() {
		callVideoAdPlayerCallback(VO_OSMP_VIDEO_AD_PLAYER_CB_OP.VO_OSMP_VIDEO_AD_PLAYER_CB_ERROR);
		
    }
    
    private void notifyEOSInt(int adType) {
    	voLog.i(TAG, "notifyEOSInt Ad " + adType);
    	// adType 1 marks the end of an ad, which the callbacks see as onEnded. Any other value is
    	// treated as the end of content, reported to the optional content-complete listener.
    	if (1 == adType) {
    		callVideoAdPlayerCallback(VO_OSMP_VIDEO_AD_PLAYER_CB_OP.VO_OSMP_VIDEO_AD_PLAYER_CB_END);
    	}
    	else {
    		//Notify content is complete.
    		if (mOnContentCompleteListener != null)
        	{  		    
    			mOnContentCompleteListener.onContentComplete();
        		voLog.i(TAG, "onCompleted mIsContentComplete becomes to true\n");
        	}	
    	}
	}
    
    public void notifyEOS(int adType)
    {
        // Main-thread calls are handled at once. Other threads hand off to the handler, so the
        // listeners run on its looper thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
        	notifyEOSInt(adType);
        }
        else
        {
           // adType travels in both arg1 and arg2. The handler reads only arg1.
           mEventHandler.sendMessage(mEventHandler.obtainMessage(msgEOS, adType,adType, this));
        }
    }
    
    public enum VO_OSMP_VIDEO_AD_PLAYER_CB_OP 
    {
        VO_OSMP_VIDEO_AD_PLAYER_CB_ERROR (0x0000),
        VO_OSMP_VIDEO_AD_PLAYER_CB_PLAY (0x0001),
        VO_OSMP_VIDEO_AD_PLAYER_CB_PAUSE (0x0002),
        VO_OSMP_VIDEO_AD_PLAYER_CB_RESUME(0x0003),
        VO_OSMP_VIDEO_AD_PLAYER_CB_END(0x0004),
        /**
         * 0xFFFFFFFF is -1 as an int. valueOf(int) returns this constant when no value matches.
         */
        VO_OSMP_VIDEO_AD_PLAYER_CB_MAX (0xFFFFFFFF);


        private int mValue;
        VO_OSMP_VIDEO_AD_PLAYER_CB_OP(int value) {
            mValue = value;
        }

        public int getValue(){
            return mValue;
        }

        /**
         * Linear scan over the constants. For example, valueOf(3) returns CB_RESUME, while
         * valueOf(7) logs an error and returns CB_MAX. This overload sits beside the enum's
         * built-in valueOf(String).
         */
        public static VO_OSMP_VIDEO_AD_PLAYER_CB_OP valueOf(int value) {
            for (int i = 0; i < values().length; i++) {
                if (values()[i].getValue() == value) {
                    return values()[i];
                }
            }
            voLog.e(TAG, "VO_OSMP_VIDEO_AD_PLAYER_CB_OP does not match. id = " + Integer.toHexString(value));
            return VO_OSMP_VIDEO_AD_PLAYER_CB_MAX;
        }
    }
    
    /**
     * An inner (non-static) class, so it can call the enclosing instance's notifyEOSInt.
     */
    public class EventHandler extends Handler
    {

        public EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
        	int adType;
            switch (msg.what)
            {
                case msgEOS:
                	adType = msg.arg1;
                	notifyEOSInt(adType);
                	break;
                // Message codes other than msgEOS are ignored.
                default:
                    return;
            }
        }
    }
    
}
