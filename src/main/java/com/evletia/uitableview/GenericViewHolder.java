/*
 * Caches the child views of a generic table cell so code that binds rows can fill them without
 * searching the layout again.
 */
package com.evletia.uitableview;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class GenericViewHolder extends RecyclerView.ViewHolder {

	public TextView label;
	public TextView description;
	public TextView badge;
	public ImageView icon;
	public ImageView image;
	public ImageView accessory;

	/**
	 * Each view is looked up once by id; a field stays null when the inflated layout has no view
	 * with that id.
	 */
	public GenericViewHolder(@NonNull View v) {
		super(v);
		icon = v.findViewById(R.id.icon);
		label = v.findViewById(R.id.label);
		description = v.findViewById(R.id.description);
		badge = v.findViewById(R.id.badge);
		image = v.findViewById(R.id.image);
		accessory = v.findViewById(R.id.accessory);
	}
}
