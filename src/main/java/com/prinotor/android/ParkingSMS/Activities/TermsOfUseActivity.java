/*
 * Makes the user tick the agreement box before going on. Pressing OK with the box ticked stores
 * the acceptance in MySettings and finishes with RESULT_OK; otherwise a must-accept message
 * appears. A privacy-policy link is built as HTML from string resources and
 * GdprConsentActivity.PRIVACY_URL and made tappable.
 */
package com.prinotor.android.ParkingSMS.Activities;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.prinotor.android.ParkingSMS.MySettings;
import com.prinotor.android.lib.ParkingSMS.R;

public class TermsOfUseActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        MySettings.setTheme(this, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terms_of_use);
        final CheckBox checkBox = (CheckBox)findViewById(R.id.checkBoxAgree);

        final TextView textViewMustAccept = (TextView)findViewById(R.id.textViewMustAccept);
        Button btnOK = (Button)findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the box unticked the screen stays open, and the message stays visible even
                // after the box is ticked.
                if (checkBox.isChecked()){
                    MySettings.setTermsOfUseAccepted(true);
                    setResult(RESULT_OK);
                    finish();
                }
                else {
                    textViewMustAccept.setVisibility(View.VISIBLE);
                }
            }
        });

        TextView textViewLinkPrivacy = (TextView)findViewById(R.id.textViewLinkPrivacy);
        String htmlLinkPrivacy = TermsOfUseActivity.this.getString(R.string.For_further_info)+ " <a href=\""+ GdprConsentActivity.PRIVACY_URL + "\">"+ TermsOfUseActivity.this.getString(R.string.privacy_policy) + "</a>";
        Spanned spannedPrivacy;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // FROM_HTML_MODE_LEGACY is the behaviour that was used for versions below android N
            // we are using this flag to give a consistent behaviour
            spannedPrivacy = Html.fromHtml(htmlLinkPrivacy, Html.FROM_HTML_MODE_LEGACY);
        } else {
            // Older versions have only the one-argument fromHtml, which behaves like the legacy
            // mode.
            spannedPrivacy = Html.fromHtml(htmlLinkPrivacy);
        }
        textViewLinkPrivacy.setText(spannedPrivacy);
        // Without LinkMovementMethod the anchor would display but not respond to taps.
        textViewLinkPrivacy.setMovementMethod(LinkMovementMethod.getInstance());

    }
}
