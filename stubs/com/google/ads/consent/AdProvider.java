// Stand-in for the older Consent SDK (com.google.ads.consent:consent-library), which no registry
// here serves. A consent service is not rebuilt: the status is UNKNOWN and there are no ad providers.
package com.google.ads.consent;

public class AdProvider {
    private final String name;
    private final String privacyPolicyUrlString;

    public AdProvider(String name, String privacyPolicyUrlString) {
        this.name = name;
        this.privacyPolicyUrlString = privacyPolicyUrlString;
    }

    public String getName() { return name; }

    public String getPrivacyPolicyUrlString() { return privacyPolicyUrlString; }
}
