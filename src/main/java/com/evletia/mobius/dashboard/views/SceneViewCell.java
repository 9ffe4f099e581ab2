/*
 * Holds the views of one scene row in a RecyclerView and switches the row between a shimmering
 * placeholder and real content. configureLoadingCell hides the content and runs the shimmer.
 * configureCell stops the shimmer, fills the name and status labels, and hands the scene and its
 * custom image list to the SceneStatusView.
 */
package com.evletia.mobius.dashboard.views;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.model.Scene;
import com.c2.comm.model.SceneImage;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.TimeUtilities;
import com.evletia.mobius.R;
import com.evletia.mobius.vitals.SceneStatusView;
import com.facebook.shimmer.ShimmerFrameLayout;

public class SceneViewCell extends RecyclerView.ViewHolder {

    final SceneStatusView imageView;
    final TextView mainLabel;
    final TextView subLabel;
    final ShimmerFrameLayout shimmer;
    final RelativeLayout sceneLayout;

    public SceneViewCell(View view) {
        super(view);

        this.imageView = view.findViewById(R.id.imageView);
        this.mainLabel = view.findViewById(R.id.mainLabel);
        this.subLabel = view.findViewById(R.id.subLabel);
        this.shimmer = view.findViewById(R.id.shimmer);
        this.sceneLayout = view.findViewById(R.id.sceneLayout);
    }

    public void configureLoadingCell() {
        sceneLayout.setVisibility(View.INVISIBLE);

        // The visibility and started checks mean that repeated calls, such as a rebind while
        // loading, leave a running shimmer untouched.
        if(shimmer.getVisibility() != View.VISIBLE)
            shimmer.setVisibility(View.VISIBLE);

        if(!shimmer.isShimmerStarted())
            shimmer.startShimmer();
    }

    public void configureCell(Context context, Scene scene, List<SceneImage> customList) { configureCell(context, scene, customList, false); }
    public void configureCell(Context context, Scene scene, List<SceneImage> customList, boolean isLiveDemo) {
        shimmer.setVisibility(View.INVISIBLE);
        sceneLayout.setVisibility(View.VISIBLE);
        shimmer.stopShimmer();

        // In live-demo mode the localized live-demo string replaces the scene name. Otherwise a
        // null scene gives an empty name.
        mainLabel.setText(isLiveDemo ? context.getString(R.string.live_demo) :
                scene == null ? "" : scene.name);

        if(scene != null) {
            // An active scene shows timeRemaining formatted by
            // TimeUtilities.convertMinuteToHrsMinsSec, and an inactive one shows the off string.
            if(scene.active())
                subLabel.setText(TimeUtilities.convertMinuteToHrsMinsSec(scene.timeRemaining()));
            else
                subLabel.setText(R.string.off);
        }
        else {
            subLabel.setText("");
        }

        // The status view's list, demo flag and loading flag are written before setScene is
        // called.
        imageView.customList = customList;
        imageView.isLiveDemo = isLiveDemo;
        imageView.loading = false;
        imageView.setScene(scene);
    }
}
