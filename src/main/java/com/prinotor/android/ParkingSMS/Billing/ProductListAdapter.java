/*
 * Shows each product as a row with its title, the price of one chosen subscription offer and an
 * optional info line, and reports clicks with the product and that offer. At bind time an offer is
 * picked from the product's offers and kept per position, so a click passes the same offer whose
 * price the row shows. Rows without a usable offer show a placeholder price.
 */
package com.prinotor.android.ParkingSMS.Billing;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.ProductDetails;
import com.prinotor.android.lib.ParkingSMS.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProductListAdapter extends RecyclerView.Adapter<ProductListAdapter.ViewHolder> {

    /**
     * Never null after construction, because a null input becomes an empty list.
     */
    private List<ProductDetails> skuDetailsList;
    /**
     * Fixed-size list from Arrays.asList: set works but adding or removing throws, so its size
     * stays the product count from construction. Each entry stays null until its row has been
     * bound.
     */
    private List<ProductDetails.SubscriptionOfferDetails> productDetailsOfferLists;

    private OnSkuDetailsClickListener listener;

    public ProductListAdapter(List<ProductDetails> skuDetailsList, OnSkuDetailsClickListener listener) {
        this.skuDetailsList = skuDetailsList;

        if (skuDetailsList == null){
            this.skuDetailsList = new ArrayList<>();
        }

        productDetailsOfferLists = Arrays.asList(new ProductDetails.SubscriptionOfferDetails[this.skuDetailsList.size()]); //here we will store offer details
        this.listener = listener;
    }

    @Override
    public ProductListAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_skudetail, viewGroup, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ProductListAdapter.ViewHolder viewHolder, int position) {

        boolean isAnySuitableOfferFounded = false;


        // The title is shown without its last parenthesised part.
        viewHolder.getTvDesc().setText(removeAppNameFromSkuTitle(skuDetailsList.get(position).getTitle()));


        List<ProductDetails.SubscriptionOfferDetails> productDetailOfferLists = skuDetailsList.get(position).getSubscriptionOfferDetails();
        if (productDetailOfferLists != null) {
            ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails = null;
            // The first offer is the starting candidate, and later offers are checked against it
            // during the scan.
            for(ProductDetails.SubscriptionOfferDetails subscriptionOfferDetailsTmp : productDetailOfferLists){
                if (subscriptionOfferDetails == null){
                    subscriptionOfferDetails = subscriptionOfferDetailsTmp;
                } else {
                    ProductDetails.PricingPhases previousOfferPricingPhases = subscriptionOfferDetails.getPricingPhases();
                    ProductDetails.PricingPhases currentOfferPricingPhases = subscriptionOfferDetails.getPricingPhases();

                    if (currentOfferPricingPhases == null){
                        continue;
                    }

                    if (previousOfferPricingPhases == null || (currentOfferPricingPhases.getPricingPhaseList().size() > previousOfferPricingPhases.getPricingPhaseList().size())){
                        subscriptionOfferDetails = subscriptionOfferDetailsTmp;
                    }
                }
            }

            // Kept for this position so onClick can pass the same offer the row prices.
            productDetailsOfferLists.set(position, subscriptionOfferDetails);

            // second, search for item price (one or two - first month discount pricing phase for auto-renewal)
            List<ProductDetails.PricingPhase> pricingPhaseList = subscriptionOfferDetails.getPricingPhases().getPricingPhaseList();
            // Example: a product with a trial phase and a regular phase has two phases, so the
            // second phase's price is shown together with the info line. A single phase is shown
            // directly with the info line hidden, and any other count falls through to the
            // placeholder.
            if (pricingPhaseList != null) {
                if (pricingPhaseList.size() == 1) {
                    // no free trial - the only pricing phase is the one we need
                    viewHolder.getTvPrice().setText(pricingPhaseList.get(0).getFormattedPrice());
                    // Visibility is set in every branch because rows are recycled and would
                    // otherwise keep the previous product's info state.
                    viewHolder.getTvInfo().setVisibility(View.GONE); //do not show info text
                    isAnySuitableOfferFounded = true;
                } else if (pricingPhaseList.size() == 2) {
                    // free trail -  the 2nd pricing phase is the one we need

                    viewHolder.getTvInfo().setVisibility(View.VISIBLE);

                    viewHolder.getTvPrice().setText(pricingPhaseList.get(1).getFormattedPrice());
                    isAnySuitableOfferFounded = true;
                }
            }
        }

        // Reached when the product has no offers or the chosen offer has neither one nor two
        // pricing phases.
        if (isAnySuitableOfferFounded == false){
            viewHolder.getTvPrice().setText("??.?? ??");
            viewHolder.getTvInfo().setVisibility(View.GONE); //do not show info text
        }

    }

    // strips the last parenthesised part (app name) from the title
    public static String removeAppNameFromSkuTitle(String title){
        int i = title.lastIndexOf('(');
        // Only a '(' after position 0 cuts the title: "Monthly (App)" becomes "Monthly " with the
        // space kept. A title that starts with '(' or has none is returned unchanged.
        if (i > 0){
            return title.substring(0, i);
        }
        return title;
    }

    @Override
    public int getItemCount() {
        // One row per product, so it matches the size of productDetailsOfferLists.
        return skuDetailsList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView tvDesc;
        private TextView tvPrice;
        private TextView tvInfo;

        public ViewHolder(View v) {
            super(v);
            // The whole row is clickable, not just one text view.
            v.setOnClickListener(this);
            tvDesc = (TextView) v.findViewById(R.id.tvName);
            tvPrice = (TextView) v.findViewById(R.id.tvPrice);
            tvInfo = (TextView) v.findViewById(R.id.tvInfo);
        }

        public TextView getTvDesc() {
            return tvDesc;
        }

        public TextView getTvPrice() {
            return tvPrice;
        }

        public TextView getTvInfo() {
            return tvInfo;
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                int position = getAdapterPosition();
                // Passes the product and the offer stored for this position when the row was
                // bound.
                if (position < skuDetailsList.size()){
                    listener.OnSkuItemClicked(skuDetailsList.get(position), productDetailsOfferLists.get(position));
                }
            }
        }

    }
}
