/*
 * Checks the subscription screen and the banner on the free home screen. One test lists the
 * products and taps the first one, which leads to a billing error. One checks that a
 * non-subscriber past the free SMS count sees a banner. One swaps in a shadow of the billing
 * client that reports a paid purchase, so the home screen hides both the banner and the subscribe
 * button.
 */
package com.prinotor.android.ParkingSMS;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.google.android.gms.ads.AdView;
import com.prinotor.android.ParkingSMS.Activities.SubscriptionActivity;
import com.prinotor.android.lib.ParkingSMS.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionAdsTest {

    /** Test code only: the billing stand-in answers with one paid, acknowledged subscription. */
    @Implements(BillingClient.class)
    public static class PaidSubscription {
        @Implementation
        protected void queryPurchasesAsync(String productType, PurchasesResponseListener listener) {
            Purchase paid = new Purchase(BuildConfig.APPLICATION_ID, "smsparking.removeads.monthly", "token",
                    Purchase.PurchaseState.PURCHASED, true);
            listener.onQueryPurchasesResponse(new BillingResult(BillingClient.BillingResponseCode.OK), Collections.singletonList(paid));
        }
    }

    @Test
    public void productsAreListedAndAPurchaseIsUnavailable() throws Exception {
        Fixtures.passGates();
        Activity subscriptions = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        RecyclerView products = subscriptions.findViewById(R.id.rvSubscriptions);
        // Products load in the background, so the test waits until the list turns visible; three
        // products are expected.
        Fixtures.await(() -> products.getVisibility() == View.VISIBLE);
        assertEquals(3, products.getAdapter().getItemCount());

        // Without a measure and layout pass the RecyclerView has no child views, and getChildAt(0)
        // would be null.
        products.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        products.layout(0, 0, 480, 800);
        // The screen ignores taps in its first half second.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // The shadow clock jumps a second and the thread also sleeps 600 ms, so the tap lands past
        // the half second by either clock.
        Thread.sleep(600);
        products.getChildAt(0).performClick();
        TextView error = subscriptions.findViewById(R.id.tvError);
        Fixtures.await(() -> error.getVisibility() == View.VISIBLE);
        // The message is the error label, a colon and a space, then the billing-unavailable text.
        // The subscription state must stay INACTIVE afterwards.
        assertEquals(Fixtures.app().getString(R.string.error) + ": " + Fixtures.app().getString(R.string.billing_unavailable),
                error.getText().toString());
        assertEquals(MySettings.SubscriptionState.INACTIVE, MySettings.getSubscriptionState());
    }

    @Test
    public void aNonSubscriberPastTheFreeSmsCountSeesTheBanner() {
        Fixtures.passGates();
        Fixtures.pastFreeSmsCount();
        Activity home = Robolectric.buildActivity(MainHomeActivityFree.class).setup().get();
        LinearLayout banner = home.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.getChildAt(0) instanceof AdView);
        assertEquals("Ad", ((AdView) banner.getChildAt(0)).getText().toString());
    }

    /**
     * The billing package is listed in instrumentedPackages because Robolectric applies shadows
     * only to classes it instruments.
     */
    @Test
    @Config(shadows = PaidSubscription.class, instrumentedPackages = "com.android.billingclient")
    public void aSubscriberGetsNoAds() {
        Fixtures.passGates();
        Fixtures.pastFreeSmsCount();
        Activity home = Robolectric.buildActivity(MainHomeActivityFree.class).setup().get();
        // The purchase query answers after the screen was built. The test therefore waits for
        // MySettings to report a subscription, then recreates the screen so its views are set up
        // again with that state.
        Fixtures.await(() -> MySettings.isSubscribed());
        home.recreate();
        assertEquals(View.GONE, home.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.buttonSubscribeToApp).getVisibility());
    }
}
