/*
 * Feeds a RecyclerView with one row per purchase, inflating list_item_purchase and showing each
 * title with its trailing parenthesised part cut off. The adapter keeps the list and click
 * listener it was given, and each row holder registers itself as the click handler and hands the
 * purchase at its current position back to that listener.
 */
package com.prinotor.android.ParkingSMS.Billing;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prinotor.android.lib.ParkingSMS.R;

import java.util.ArrayList;
import java.util.List;

public class PurchaseListAdapter extends RecyclerView.Adapter<PurchaseListAdapter.ViewHolder> {
    private List<PurchaseEx> purchaseList;

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView tvDesc;
        public ViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            tvDesc = (TextView) view.findViewById(R.id.tvName);
        }

        public TextView getTvDesc() {
            return tvDesc;
        }

        @Override
        public void onClick(View v) {
            // With a null listener a row click does nothing, and the position is compared to the
            // list size so a position past the end is not looked up.
            if (listener != null) {
                int iPsition = this.getAdapterPosition();
                if (iPsition < purchaseList.size())
                    listener.OnPurchaseItemClicked(purchaseList.get(iPsition));
            }
        }
    }

    public PurchaseListAdapter(List<PurchaseEx> purchaseList, OnPurchaseClickListener listener) {
        this.purchaseList = purchaseList;
        // A null list becomes an empty one, so getItemCount returns 0.
        if (this.purchaseList==null)
            this.purchaseList = new ArrayList<PurchaseEx>();
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_purchase, parent, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.getTvDesc().setText(removeAppNameFromSkuTitle(purchaseList.get(position).getTitle()));
    }

    private OnPurchaseClickListener listener;

    /**
     * Cuts only when the last '(' comes after the first character: "Pro (My App)" gives "Pro "
     * with its space kept, while a title that starts with '(' or has none comes back unchanged.
     */
    public static String removeAppNameFromSkuTitle(String s) {
        int ind = s.lastIndexOf('(');
        if (ind>0) {
            s = s.substring(0, ind);
        }
        return s;
    }

    @Override
    public int getItemCount() {
        return purchaseList.size();
    }

}
