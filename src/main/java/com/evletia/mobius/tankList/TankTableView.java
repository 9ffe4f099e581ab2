/*
 * Sets two flags in its constructor: full height so the table grows to fit every row, and no
 * nested scrolling so the outer scroll view handles all scrolling.
 */
package com.evletia.mobius.tankList;

import android.content.Context;
import android.util.AttributeSet;

import com.evletia.uitableview.UITableView;

/**
 * The table of tanks under the account header of fragment_tank_table. It sits in a scroll view,
 * so it measures to its full height.
 */
public class TankTableView extends UITableView {

    public TankTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        isFullHeight = true;
        setNestedScrollingEnabled(false);
    }
}
