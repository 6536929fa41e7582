// Stand-in for the User Messaging Platform (com.google.android.ump:user-messaging-platform), which
// no registry here serves. Consent is a sign-in-like service that is not rebuilt: consent is not required.
package com.google.android.ump;

public class FormError {
    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() { return errorCode; }

    public String getMessage() { return message; }
}
