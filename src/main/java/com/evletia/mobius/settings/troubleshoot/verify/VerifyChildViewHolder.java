/*
 * Holds the views of one expandable child row, each looked up once by id from the inflated item
 * view so binding code can set them directly.
 */
package com.evletia.mobius.settings.troubleshoot.verify;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evletia.mobius.R;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;

public class VerifyChildViewHolder extends ChildViewHolder {
    public final ImageView successImage;
    public final ImageView mainImage;
    public final ImageView failImage;
    public final ProgressBar progressView;
    public final TextView mainLabel;
    public final TextView subLabel;

    public VerifyChildViewHolder(final View itemView) {
        super(itemView);
        // IdentityFragment's updateChild resets all six of these views on every bind, so the
        // layout it inflates this holder from must define each id.
        successImage = itemView.findViewById(R.id.successImage);
        mainImage = itemView.findViewById(R.id.mainImage);
        failImage = itemView.findViewById(R.id.failImage);
        progressView = itemView.findViewById(R.id.progressView);
        mainLabel = itemView.findViewById(R.id.mainLabel);
        subLabel = itemView.findViewById(R.id.subLabel);
    }
}
