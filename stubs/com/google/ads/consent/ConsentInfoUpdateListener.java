// Stand-in for the older Consent SDK (com.google.ads.consent:consent-library), which no registry
// here serves. A consent service is not rebuilt: the status is UNKNOWN and there are no ad providers.
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String reason);
}
