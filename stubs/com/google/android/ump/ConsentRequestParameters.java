// Stand-in for the User Messaging Platform (com.google.android.ump:user-messaging-platform), which
// no registry here serves. Consent is a sign-in-like service that is not rebuilt: consent is not required.
package com.google.android.ump;

public class ConsentRequestParameters {
    public static class Builder {
        public ConsentRequestParameters build() { return new ConsentRequestParameters(); }
    }
}
