/*
 * Holds the caption and description strings for one row of TwoLinesListAdapter, both empty until
 * set.
 */
package com.prinotor.android.ParkingSMS.UI;

public class TwoLinesListItem {
    public String Caption;
    public String Description;

    public TwoLinesListItem() {
        this.Caption = "";
        this.Description = "";
    }
}
