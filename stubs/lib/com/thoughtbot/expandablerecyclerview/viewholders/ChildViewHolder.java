// Stand-in for thoughtbot expandablerecyclerview's ChildViewHolder (served only as 1.0, on the old support library), on androidx RecyclerView: called members only.
package com.thoughtbot.expandablerecyclerview.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ChildViewHolder extends RecyclerView.ViewHolder {
    public ChildViewHolder(View itemView) {
        super(itemView);
    }
}
