// Stand-in for the User Messaging Platform (com.google.android.ump:user-messaging-platform), which
// no registry here serves. Consent is a sign-in-like service that is not rebuilt: consent is not required.
package com.google.android.ump;

import android.content.Context;

public class ConsentDebugSettings {
    public static class Builder {
        public Builder(Context context) { }

        public Builder addTestDeviceHashedId(String hashedId) { return this; }

        public ConsentDebugSettings build() { return new ConsentDebugSettings(); }
    }
}
