// Stand-in for the older Consent SDK (com.google.ads.consent:consent-library), which no registry
// here serves. A consent service is not rebuilt: the status is UNKNOWN and there are no ad providers.
package com.google.ads.consent;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ConsentInformation {
    private static final ConsentInformation instance = new ConsentInformation();

    public static ConsentInformation getInstance(Context context) { return instance; }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        listener.onConsentInfoUpdated(ConsentStatus.UNKNOWN);
    }

    public List<AdProvider> getAdProviders() { return new ArrayList<>(); }
}
