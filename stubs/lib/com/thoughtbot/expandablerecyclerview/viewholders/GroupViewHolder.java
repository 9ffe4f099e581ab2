// Stand-in for thoughtbot expandablerecyclerview's GroupViewHolder (served only as 1.0, on the old support library), on androidx RecyclerView: called members only.
package com.thoughtbot.expandablerecyclerview.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class GroupViewHolder extends RecyclerView.ViewHolder {
    public GroupViewHolder(View itemView) {
        super(itemView);
    }
}
