/*
 * Holds the views of one expandable group row, each found once by id in the inflated item view for
 * the row-binding code.
 */
package com.evletia.mobius.settings.troubleshoot.verify;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evletia.mobius.R;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

public class VerifyMainViewHolder extends GroupViewHolder {
    public final ImageView successImage;
    public final ProgressBar loadingView;
    public final ProgressBar progressView;
    public final TextView mainLabel;
    public final TextView subLabel;
    public final TextView descriptionLabel;
    public final ImageView openButton;
    public final ImageView arrow;

    public VerifyMainViewHolder(final View itemView) {
        super(itemView);
        // In IdentityFragment's updateRow, successImage shows the check or alert icon, loadingView
        // the busy spinner and openButton the expand or collapse icon, while progressView and
        // arrow are kept invisible and descriptionLabel is cleared.
        successImage = itemView.findViewById(R.id.successImage);
        loadingView = itemView.findViewById(R.id.loadingView);
        progressView = itemView.findViewById(R.id.progressView);
        mainLabel = itemView.findViewById(R.id.mainLabel);
        subLabel = itemView.findViewById(R.id.subLabel);
        descriptionLabel = itemView.findViewById(R.id.descriptionLabel);
        openButton = itemView.findViewById(R.id.openButton);
        arrow = itemView.findViewById(R.id.arrow);
    }
}
