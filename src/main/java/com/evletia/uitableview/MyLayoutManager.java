/*
 * A LinearLayoutManager left at the default vertical, non-reversed orientation.
 */
package com.evletia.uitableview;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * The table's vertical list layout.
 */
public class MyLayoutManager extends LinearLayoutManager {

	public MyLayoutManager(Context context) {
		super(context);
	}
}
