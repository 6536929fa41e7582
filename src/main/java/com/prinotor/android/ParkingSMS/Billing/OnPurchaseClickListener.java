/*
 * Callback for a tap on a listed purchase, given its wrapper.
 */
package com.prinotor.android.ParkingSMS.Billing;

public interface OnPurchaseClickListener {
    void OnPurchaseItemClicked(PurchaseEx purchase);
}
