/*
 * Tracks incoming EAS commands and drives an EASListener through start, signal, switch-to-channel
 * and stop callbacks. SIGNAL and SWITCH commands always become current, while STOP is accepted
 * only for the current command's code and clears it. The last delivered command keeps the listener
 * from getting the same command twice. A listener attached later gets the active command replayed
 * on the UI thread.
 */
package com.vallenex.android.multiscreen;

import android.content.Context;

import com.vallenex.android.ItvSession;
import com.vallenex.android.interfaces.OnEASCommandReceivedListener;
import com.vallenex.android.utils.ItvLog;

public class EasController implements OnEASCommandReceivedListener {

    private static final String TAG = "EasController";

    public static final float EAS_VOLUME = .7f;

    /**
     * OFF, SIGNAL or SWITCH; isCrawlerRunning() and isSwitchedToEasChannel() read this.
     */
    private UIState.EasState mEasState = UIState.EasState.OFF;
    private EASListener mEASListener;
    /**
     * Current command; null means EAS is not active. Only a processed STOP clears it.
     */
    private StbManager.EASCommand mCommand;
    /**
     * Last command passed to onEasSignal or onEasSwitchToChannel, compared by reference.
     */
    private StbManager.EASCommand mLastDeliveredCommand;

    private final EasData mEasData;

    public EasController(Context context) {
        mEasData = new EasData(context);
    }

    public void setEasListener(EASListener easListener) {
        if (mEASListener != easListener) {
            mEASListener = easListener;

            if (mEASListener != null) {
                // A new listener gets nothing while no command is active.
                if (!isEasActive()) return;

                // If the listener missed the current command, it is processed again; otherwise
                // only onEasStart is repeated.
                if (mLastDeliveredCommand != mCommand) {
                    ItvSession.getInstance().postOnUIThread(() -> processCommand(mCommand));
                } else {
                    ItvSession.getInstance().postOnUIThread(() -> mEASListener.onEasStart());
                }
            }
        }
    }

    public EasData getEasData() {
        return mEasData;
    }

    @Override
    public void onEASCommandReceived(StbManager.EASCommand command) {
        switch (command.getEasType()) {
            case SIGNAL:
            case SWITCH: {
                processCommand(command);
                break;
            }
            case STOP: {
                // A STOP with no current command, or with a different code, changes nothing.
                if ((mCommand != null) && (mCommand.getEasCode().equals(command.getEasCode()))) {
                    processCommand(command);
                }
                break;
            }
        }
    }

    private void processCommand(StbManager.EASCommand command) {
	    mCommand = command;

	    switch (mCommand.getEasType()) {
		    case SIGNAL: {
			    signal(command);
			    break;
		    }
		    case SWITCH: {
			    switchToChannel(mCommand);
			    break;
		    }
		    case STOP: {
			    // The command is cleared before stopEas so isEasActive() is already false in
			    // onEasStop.
			    mCommand = null;
			    stopEas();
			    break;
		    }
	    }
    }

    private void signal(StbManager.EASCommand command) {
        ItvLog.d(TAG, "signal()");

        mEasState = UIState.EasState.SIGNAL;

        if (mEASListener != null) {
            mEASListener.onEasStart();

            // onEasStart fires on every signal, but onEasSignal fires once per command object.
            if (command != mLastDeliveredCommand) {
                mEASListener.onEasSignal(command);
	            mLastDeliveredCommand = command;
            }
        }
    }
    
    /**
     * Re-runs the switch for the current command, such as a SIGNAL already shown as a crawler.
     */
    public void switchToChannel() {
        if (mCommand != null) {
	        switchToChannel(mCommand);
        }else {
            ItvLog.d(TAG, "switchToChannel() ignored! Command is null.");
        }
    }

    private void switchToChannel(StbManager.EASCommand command) {
        ItvLog.d(TAG, "switchToChannel()");

        mEasState = UIState.EasState.SWITCH;

        if (mEASListener != null) {
            mEASListener.onEasStart();

            // A SIGNAL command already delivered as a signal is still delivered here, so it can
            // move to the channel.
            if (command != mLastDeliveredCommand || command.getEasType() == StbManager.EASCommand.EasType.SIGNAL) {
                mEASListener.onEasSwitchToChannel(command);
                mLastDeliveredCommand = command;
            }
        }
    }

    public boolean isCrawlerRunning() {
        return mEasState == UIState.EasState.SIGNAL;
    }

    /**
     * @return true if TV is currently on EAS input channel, otherwise false.
     */
    public boolean isSwitchedToEasChannel() {
        return mEasState == UIState.EasState.SWITCH;
    }

    /**
     * @return current EAS command.
     */
    public StbManager.EASCommand getEasCommand() {
        return mCommand;
    }

    /**
     * @return true if is EAS is active, otherwise false.
     */
    public boolean isEasActive() {
        return getEasCommand() != null;
    }

	public void stopEas() {
		stopEas(0);
	}

    /**
     * Stops EAS.
     */
    public void stopEas(int delay) {
        ItvLog.d(TAG, "stopEas()");

        // Only state and listener are reset; mCommand stays set, so isEasActive() remains true
        // unless a STOP was processed.
        mEasState = UIState.EasState.OFF;

        if (mEASListener != null) {
            mEASListener.onEasStop(delay);
        }
    }
}
