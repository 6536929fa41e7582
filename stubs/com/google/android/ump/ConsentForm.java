// Stand-in for the User Messaging Platform (com.google.android.ump:user-messaging-platform), which
// no registry here serves. Consent is a sign-in-like service that is not rebuilt: consent is not required.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
