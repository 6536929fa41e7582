// Stand-in for the older Consent SDK (com.google.ads.consent:consent-library), which no registry
// here serves. A consent service is not rebuilt: the status is UNKNOWN and there are no ad providers.
package com.google.ads.consent;

public enum ConsentStatus { UNKNOWN, NON_PERSONALIZED, PERSONALIZED }
