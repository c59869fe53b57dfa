package com.vallenex.android.itvfusion.devices.shared.utils;

/**
 * Progress of the fast forward and rewind onboarding demo for the item being played:
 * 0 = not decided yet, 1 = scheduled, 2 = info shown, 3 = demo forward animation,
 * 4 = demo rewind animation, 5 = hiding, 6 = finished or not allowed.
 */
public class FastForwardAndRewindOnboardingContext {

    /**
     * The account id is appended, so each account on the device keeps its own displayed count.
     */
    private static final String ONBOARDING_DISPLAYED_COUNT_KEY_PREFIX = "ffr_onboarding_displayed_count_";

    /**
     * A new context starts at 0, so it allows the demo for the new item.
     */
    private int progress = 0;

    /**
     * @param accountId the account the count belongs to
     * @return the shared preferences key holding how many times the demo was shown to the account
     */
    public static String getSharedSettingsOnboardingDisplayedCountParamKey(String accountId) {
        return ONBOARDING_DISPLAYED_COUNT_KEY_PREFIX + accountId;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        // No range check. A value outside 0 to 6 makes both checks below false, the same as 6.
        this.progress = progress;
    }

    /**
     * The demo may still start only while nothing was decided for the current item.
     */
    public boolean isOnboardingAllowed() {
        return progress == 0;
    }

    /**
     * From scheduling until hiding, so that a touch can abort a demo that is only scheduled.
     */
    public boolean isOnboardingInProgress() {
        return progress >= 1 && progress <= 5;
    }
}
