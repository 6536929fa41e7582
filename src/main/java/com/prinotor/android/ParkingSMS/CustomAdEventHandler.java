package com.prinotor.android.ParkingSMS;

/**
 * Events and event handlers which must be raised by CustomAds
 */
public interface CustomAdEventHandler {
    /**
     * Raised when a reward is granted, with its type and quantity.
     */
    void onRewarded(String Type, int Quantity);

    void onRewardedVideoAdLoaded();

}
