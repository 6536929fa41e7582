/*
 * A Dialog that always uses the dialog theme MySettings picks for the given context.
 */
package com.prinotor.android.ParkingSMS.UI;

import android.app.Dialog;
import android.content.Context;

import com.prinotor.android.ParkingSMS.MySettings;

public class ThemedDialog extends Dialog {
    public ThemedDialog(Context context) {
        super(context, MySettings.dialogTheme(context));
    }
}
