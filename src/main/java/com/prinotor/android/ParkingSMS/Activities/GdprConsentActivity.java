/*
 * Shows the ad-consent screen, whose three buttons each store a choice through CustomAdHandler and
 * close with a result code. onCreate also asks the Google consent library to refresh its consent
 * information and ignores the outcome. The "learn more" text opens euMoreInfoDialog. That dialog
 * builds a scrolling list of links from the privacy policy and the ad providers the consent
 * library reports, caps the list, and falls back to one general link when no providers are known.
 */
package com.prinotor.android.ParkingSMS.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.prinotor.android.ParkingSMS.CustomAdHandler;
import com.prinotor.android.ParkingSMS.MySettings;
import com.prinotor.android.lib.ParkingSMS.R;

import java.util.List;

public class GdprConsentActivity extends Activity{

	/**
	 * -99 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell this choice
	 * apart from the other two.
	 */
	public static int RESULT_GDPR_STOP_USING_APP = -99;

	static public String PRIVACY_URL = "https://developer.example/en-us/privacypolicy-parkingsmsscheduler.aspx";

	public void onCreate(Bundle savedInstanceState) {
        MySettings.setTheme(this, false);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.eu_consent);

		Button b = (Button) findViewById(R.id.btn_eu_consent_yes);
		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The yes button stores 0, the no button 1 and the remove-ads button -1. The first
				// two then return RESULT_OK.
				CustomAdHandler.setShowNonPersonalizedAdsPrefs(GdprConsentActivity.this, 0);

				setResult(Activity.RESULT_OK);
				finish();
			}
		});

		b = (Button) findViewById(R.id.btn_eu_consent_no);
		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CustomAdHandler.setShowNonPersonalizedAdsPrefs(GdprConsentActivity.this, 1);

				setResult(Activity.RESULT_OK);
				finish();
			}
		});

		b = (Button) findViewById(R.id.btn_eu_consent_remove_ads);
		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CustomAdHandler.setShowNonPersonalizedAdsPrefs(GdprConsentActivity.this, -1);

				// Only this choice returns RESULT_GDPR_STOP_USING_APP; what follows is up to the
				// caller.
				setResult(RESULT_GDPR_STOP_USING_APP);
				finish();
			}
		});

		TextView tv = (TextView) findViewById(R.id.tv_eu_learn_more);
		tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				euMoreInfoDialog();
			}
		});

		// Refresh the consent info for the publisher ID.
		ConsentInformation consentInformation = ConsentInformation
				.getInstance(this);
		String[] publisherIds = { "pub-XXXXXXXXXXXXXXXX" };
		// Both callbacks are empty. The request only refreshes the library's consent information,
		// whose provider list euMoreInfoDialog reads later through getAdProviders.
		consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
			@Override public void onConsentInfoUpdated(ConsentStatus consentStatus) { }
			@Override public void onFailedToUpdateConsentInfo(String errorDescription) { }
		});
	}

	/**
	 * All content goes into one vertical LinearLayout inside a ScrollView, so long provider lists
	 * scroll. The OK button has a null listener and therefore only dismisses the dialog.
	 */
	public void euMoreInfoDialog()
	{
		int alertTheme = MySettings.alertDialogTheme(this);

		AlertDialog.Builder alert = new AlertDialog.Builder(this, alertTheme);
		ScrollView sv = new ScrollView(this);
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(10, 10, 10, 10);

		LinearLayout.LayoutParams skrolajtLP = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		skrolajtLP.setMargins(40, 20, 40, 20);

		//add policy url
		TextView policyTv = new TextView(this);
		// The link text is the app name and its target is PRIVACY_URL; Html.fromHtml with
		// LinkMovementMethod makes it tappable.
		String privacyLink = "<a href=" + PRIVACY_URL + ">" + getResources().getString(R.string.app_name) + "</a>";
		policyTv.setText(Html.fromHtml(privacyLink));
		policyTv.setMovementMethod(LinkMovementMethod.getInstance());
		ll.addView(policyTv, skrolajtLP);

		//google partners
		TextView googleStr = new TextView(this);
		googleStr.setText(R.string.google_partners);
		ll.addView(googleStr);
		// The padding is set after the view is added and affects only this label.
		googleStr.setPadding(40, 40, 40, 20);

		ConsentInformation consentInformation = ConsentInformation
				.getInstance(this);
		List<AdProvider> adProviderList = consentInformation.getAdProviders();

		if (!adProviderList.isEmpty()) {
			for (AdProvider adProvider : adProviderList) {
				privacyLink = "<a href=" + adProvider.getPrivacyPolicyUrlString() + ">" + adProvider.getName() + "</a>";
				TextView tv = new TextView(this);
				tv.setText(Html.fromHtml(privacyLink));
				tv.setMovementMethod(LinkMovementMethod.getInstance());
				ll.addView(tv, skrolajtLP);
				tv.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;

				// The policy link and the partners label already make two children, so the first
				// provider brings the count to 3. After the 19th provider the count is 21, which
				// exceeds 20, so one "other providers" link is added and the loop stops.
				if (ll.getChildCount()>20)
				{
					privacyLink = "<a href=https://support.google.com/admob/answer/9012903>" + getString(R.string.other_providers) + "</a>";
					tv = new TextView(this);
					tv.setText(Html.fromHtml(privacyLink));
					tv.setMovementMethod(LinkMovementMethod.getInstance());
					ll.addView(tv, skrolajtLP);
					tv.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;

					break;
				}
			}
		}
		else
		{
			privacyLink = "<a href=https://support.google.com/admob/answer/9012903>" + getString(R.string.ad_providers) + "</a>";
			TextView tv = new TextView(this);
			tv.setText(Html.fromHtml(privacyLink));
			tv.setMovementMethod(LinkMovementMethod.getInstance());
			ll.addView(tv, skrolajtLP);
			tv.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
		}

		sv.addView(ll);
		alert.setTitle(R.string.privacy_policy)
		.setView(sv)
		.setPositiveButton(R.string.OK, null);

		alert.create().show();
	}
}
