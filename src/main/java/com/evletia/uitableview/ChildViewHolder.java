/*
 * Holds the view of one child row, adding nothing to RecyclerView.ViewHolder's own state.
 */
package com.evletia.uitableview;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Base of the rows that a UITableViewChildDelegate shows under an expanded row.
 */
public class ChildViewHolder extends RecyclerView.ViewHolder {

	public ChildViewHolder(@NonNull View v) {
		super(v);
	}
}
