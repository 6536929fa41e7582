/*
 * Shows either the app's subscription products or the user's active subscriptions, driven by
 * BillingHelper callbacks. Loading runs as a fixed chain: QuerySkuDetails fetches product details,
 * onQueryProductDetailsSucess stores them and calls QueryPurchases, and onQueryPurchaseSucess
 * shows either the purchases or the product list. Tapping a product starts the billing flow, and a
 * successful flow shows the resulting purchases. Tapping a purchase opens the store's subscription
 * page, and returning from it restarts the chain. Errors show the debug message with a button that
 * restarts the chain.
 */
package com.prinotor.android.ParkingSMS.Activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.prinotor.android.ParkingSMS.Billing.BillingHelper;
import com.prinotor.android.ParkingSMS.Billing.ILaunchBillingFlowResponse;
import com.prinotor.android.ParkingSMS.Billing.IQueryProductDetailsResponse;
import com.prinotor.android.ParkingSMS.Billing.IQueryPurchaseResponse;
import com.prinotor.android.ParkingSMS.Billing.OnPurchaseClickListener;
import com.prinotor.android.ParkingSMS.Billing.OnSkuDetailsClickListener;
import com.prinotor.android.ParkingSMS.Billing.ProductListAdapter;
import com.prinotor.android.ParkingSMS.Billing.PurchaseEx;
import com.prinotor.android.ParkingSMS.Billing.PurchaseListAdapter;
import com.prinotor.android.ParkingSMS.MySettings;
import com.prinotor.android.lib.ParkingSMS.R;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionActivity extends Activity implements OnSkuDetailsClickListener, ILaunchBillingFlowResponse,  IQueryPurchaseResponse, IQueryProductDetailsResponse, OnPurchaseClickListener {

    /**
     * Set only in onQueryProductDetailsSucess; showExistingPurchases reads it to title purchases,
     * so products must be loaded before purchases are queried.
     */
    private List<ProductDetails> skuDetailsList;
    private BillingHelper billingHelper = new BillingHelper();

    /**
     * Starts at creation and is reset on resume, so taps within 500 ms of the screen appearing are
     * also ignored.
     */
    private long LastTimeItemClicked = System.currentTimeMillis();
    /**
     * Request code for the store page; any return with this code reloads everything.
     */
    private int CODE_DISPLAY_SUBSSCRIBTION = 1;

    ProgressBar pb;
    RecyclerView recyclerView;
    TextView tvSubscription;
    TextView tvSubscriptionInfo;
    TextView tvError;

    Button btnTryAgain;

    static int DuplicateSubscriptionsShow;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        MySettings.setTheme(this, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscriptions);

        pb = (ProgressBar)findViewById(R.id.progressBar);
        recyclerView = (RecyclerView)findViewById(R.id.rvSubscriptions);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        tvSubscription =(TextView)findViewById(R.id.tvSubscription);
        tvSubscriptionInfo =(TextView)findViewById(R.id.tvSubscriptionInfo);
        tvError =(TextView)(findViewById(R.id.tvError));
        btnTryAgain =(Button)findViewById(R.id.btnTryAgain);

        // Restarts the chain from product details, whether the button reads Try again or Refresh.
        btnTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Refreshing (or trying again)
                QuerySkuDetails();
            }
        });


        DuplicateSubscriptionsShow = 1;

        QuerySkuDetails();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked, because the user may have cancelled or changed a subscription
        // on the store page.
        if (requestCode == CODE_DISPLAY_SUBSSCRIBTION) {
            QuerySkuDetails();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        LastTimeItemClicked = System.currentTimeMillis();
    }

    /**
     * Hides the list, error and button while the spinner runs; the reply arrives in
     * onQueryProductDetailsSucess or onQueryProductDetailsError.
     */
    private void QuerySkuDetails() {
        pb.setVisibility(View.VISIBLE);
        tvSubscriptionInfo.setText(R.string.checking_subscriptions);
        btnTryAgain.setVisibility(View.GONE);
        tvError.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        billingHelper.QueryProductDetailsAsync(SubscriptionActivity.this,  this);
    }

    /**
     * Leaves the list hidden and relabels the button Try again, which reruns the whole chain.
     */
    private void showError(String message){
        pb.setVisibility(View.GONE);
        tvError.setText(message);
        tvError.setVisibility(View.VISIBLE);
        btnTryAgain.setText(R.string.try_again);
        btnTryAgain.setVisibility(View.VISIBLE);
    }

    private void QueryPurchases() {
        pb.setVisibility(View.VISIBLE);
        btnTryAgain.setVisibility(View.GONE);
        tvError.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        billingHelper.QueryPurchases(SubscriptionActivity.this,  this);
    }

    /**
     * The adapter is built from skuDetailsList, and its taps come back through OnSkuItemClicked.
     */
    private void showSubscriptions(){
        pb.setVisibility(View.GONE);
        tvSubscription.setText(R.string.subscriptions);
        tvSubscriptionInfo.setText(R.string.subscription_info);
        recyclerView.setAdapter(new ProductListAdapter(this.skuDetailsList, this));
        recyclerView.setVisibility(View.VISIBLE);
        btnTryAgain.setText(R.string.Refresh);
        btnTryAgain.setVisibility(View.VISIBLE);
    }

    private void showExistingPurchases(List<Purchase> purchases) {
        pb.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        tvError.setVisibility(View.GONE);
        btnTryAgain.setVisibility(View.GONE);
        tvSubscription.setText(R.string.subscriptions);
        String tvSubscriptionInfoText = getString(R.string.subscription_active) + ". " + getString(R.string.thank_you_for_support);
        tvSubscriptionInfo.setText(tvSubscriptionInfoText);

        btnTryAgain.setText(R.string.Refresh);
        btnTryAgain.setVisibility(View.VISIBLE);

        // onQueryPurchaseSucess never passes an empty list here, so a null or empty list can only
        // come from the billing flow callback; it shows the unknown error text.
        if (purchases!=null && purchases.size() != 0) {


            // Example: two purchases fill the multiple-subscriptions format with 2.
            if (purchases.size() > 1) {
                tvError.setVisibility(View.VISIBLE);
                String SubscriptionText = getString(R.string.multiple_subscriptions_info);
                tvError.setText(String.format(SubscriptionText, purchases.size()));
            }

            ArrayList<PurchaseEx> purchasesEx = new ArrayList<>();
            for (Purchase purchase : purchases) {

                // The title starts as the unknown string and is replaced by a product whose id
                // matches case-insensitively. The break leaves only the inner loop, so a purchase
                // listing several products ends with the last match's title.
                PurchaseEx pI= new PurchaseEx(purchase, SubscriptionActivity.this.getString(R.string.unknown));//default value
                for (String purchasedSku : purchase.getProducts()) {
                    for (ProductDetails productDetails : this.skuDetailsList) {
                        if (productDetails.getProductId().compareToIgnoreCase(purchasedSku) == 0) {
                            pI.setTitle(productDetails.getTitle());
                            break;
                        }
                    }
                }

                purchasesEx.add(pI);
            }


            PurchaseListAdapter rvPurchasesAdapter = new PurchaseListAdapter(purchasesEx, this);
            recyclerView.setAdapter(rvPurchasesAdapter);
            recyclerView.setVisibility(View.VISIBLE);

        } else {
            tvError.setVisibility(View.VISIBLE);
            tvError.setText(R.string.billing_unknown_error);
        }

    }



    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void OnSkuItemClicked(ProductDetails productDetails, ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails) {

        //prevents multiple clicks
        if (System.currentTimeMillis() - LastTimeItemClicked < 500) {
            return;
        }

        LastTimeItemClicked = System.currentTimeMillis();
        tvError.setVisibility(View.GONE);

        if (productDetails != null) {
            pb.setVisibility(View.VISIBLE);

            tvSubscriptionInfo.setText(R.string.checking_subscriptions);
            btnTryAgain.setVisibility(View.GONE);
            tvError.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);

            // The outcome arrives in onBillngFlowSucess or onBillingFlowError.
            billingHelper.launchBillingFlow(SubscriptionActivity.this, productDetails, subscriptionOfferDetails, this);
        }
    }


    @Override
    public void onBillngFlowSucess(List<Purchase> purchases) {
        showExistingPurchases(purchases);
    }

    @Override
    public void onBillingFlowError(int billingResultResponseCode, String billingResultDebugMessage) {
        // A real error shows the product list again with the message; a user cancel quietly
        // reloads the whole chain instead.
        if (billingResultResponseCode!= BillingClient.BillingResponseCode.USER_CANCELED) {
            tvSubscriptionInfo.setText(R.string.subscribe_to_remove_ads);
            pb.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            tvError.setText(billingResultDebugMessage);
            tvError.setVisibility(View.VISIBLE);
            btnTryAgain.setVisibility(View.VISIBLE);
        }
        else {
            //User cancels getting details (clicks back , to cancel payment
            QuerySkuDetails();
        }
    }


    @Override
    public void onQueryPurchaseSucess(List<Purchase> purchases) {
        // A null or empty result means no subscription, so the product list is offered.
        if (purchases!=null && purchases.size() > 0) {
            showExistingPurchases(purchases);
        } else {
            showSubscriptions();
        }
    }

    @Override
    public void onQueryPurchaseError(int billingResultResponseCode, String billingResultDebugMessage) {
        showError(billingResultDebugMessage);
    }

    @Override
    public void onQueryProductDetailsSucess(List<ProductDetails> productDetails) {
        // Stored before the purchase query because showing purchases needs the product titles.
        this.skuDetailsList = productDetails;
        //now all available products are downloaded, now make check if there if there is subscription(purchases).
        QueryPurchases();
    }

    @Override
    public void onQueryProductDetailsError(int billingResultResponseCode, String billingResultDebugMessage) {
        showError(billingResultDebugMessage);
    }


    @Override
    public void OnPurchaseItemClicked(PurchaseEx PIClicked) {
        String sku = PIClicked.getSku();
        String packageName = PIClicked.getPackageName();

        // Construct the URL using the SKU
        String skuUrl;
        // If either the sku or the package name is empty, the general subscriptions page opens;
        // otherwise both values go into the query string unencoded.
        if ((sku.isEmpty())||(packageName.isEmpty())){
            skuUrl = "https://play.google.com/store/account/subscriptions";  // Base URL
        }
        else {
            skuUrl = String.format("https://play.google.com/store/account/subscriptions?sku=%s&package=%s", sku, packageName); // Append SKU
        }

        // Create and Start the Intent
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(skuUrl));
        // Started for a result so that returning triggers a reload in onActivityResult.
        startActivityForResult(intent, CODE_DISPLAY_SUBSSCRIBTION);

    }
}
