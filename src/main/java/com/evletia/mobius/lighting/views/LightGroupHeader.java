/*
 * View holder for a light group header row; it looks up the label once at construction so binding
 * code can set the text directly.
 */
package com.evletia.mobius.lighting.views;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evletia.mobius.R;

public class LightGroupHeader extends RecyclerView.ViewHolder {

    public final TextView label;

    public LightGroupHeader(View itemView) {
        super(itemView);

        this.label = itemView.findViewById(R.id.label);
    }
}
