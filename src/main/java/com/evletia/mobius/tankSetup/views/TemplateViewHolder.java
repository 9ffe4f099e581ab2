/*
 * Holds one row of a RecyclerView list of schedule choices: it looks up its child views once and
 * offers three configure overloads. One is for a stored template, one for a smart dosing
 * application, and one for the custom schedule builder. Every overload sets the checkmark and
 * selection highlight from isSelected and the visibility of both group views. This matters because
 * recycled holders keep whatever an earlier row left behind.
 */
package com.evletia.mobius.tankSetup.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.M;
import com.c2.comm.model.Template;
import com.evletia.mobius.R;
import com.evletia.mobius.power.DoseAdditiveSmartActivity;

public class TemplateViewHolder extends RecyclerView.ViewHolder {
    public final TextView nameLabel;
    public final TextView descriptionLabel;
    public final ImageView templateImage;
    public final ImageView groupImage;
    public final ImageView checkmark;
    public final TextView groupLabel;
    public final View selectedView;

    public TemplateViewHolder(View itemView) {
        super(itemView);
        nameLabel = itemView.findViewById(R.id.nameLabel);
        descriptionLabel = itemView.findViewById(R.id.descriptionLabel);
        templateImage = itemView.findViewById(R.id.templateImage);
        groupImage = itemView.findViewById(R.id.groupImage);
        checkmark = itemView.findViewById(R.id.checkmark);
        groupLabel = itemView.findViewById(R.id.groupLabel);
        selectedView = itemView.findViewById(R.id.selectedView);
    }

    public void configure(Template template, Bitmap templateBitmap, Bitmap groupImageBitmap, boolean isSelected) {
        nameLabel.setText(template.name);
        descriptionLabel.setText(template.description1);

        // Rows without a loaded bitmap fall back to the default template drawable.
        if(templateBitmap != null)
            templateImage.setImageBitmap(templateBitmap);
        else
            templateImage.setImageResource(R.drawable.template_default);

        checkmark.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
        selectedView.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
        // Starts from image-visible, label-hidden; the else branch swaps this when no group bitmap
        // is given.
        groupLabel.setVisibility(View.INVISIBLE);
        groupImage.setVisibility(View.VISIBLE);

        if(groupImageBitmap != null)
            groupImage.setImageBitmap(groupImageBitmap);
        else {
            // Without a group image, the group name is shown as text instead.
            groupLabel.setText(template.group);
            groupLabel.setVisibility(View.VISIBLE);
            groupImage.setVisibility(View.INVISIBLE);
            // Drops any bitmap left by an earlier binding of this recycled holder.
            groupImage.setImageBitmap(null);
        }
    }

    // Smart List
    public void configure(Context context, M.DoseApplication application, boolean isSelected) {
        nameLabel.setText(application.label());
        descriptionLabel.setText(application.description());
        // The image is generated on every bind from the application.
        templateImage.setImageBitmap(DoseAdditiveSmartActivity.create(context, application, 94));

        checkmark.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
        selectedView.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
        // The Other application gets an empty group label; every other application is labeled as
        // smart.
        groupLabel.setText(application == M.DoseApplication.Other ? R.string.empty_string : R.string.smart);
        groupLabel.setVisibility(View.VISIBLE);

        groupImage.setVisibility(View.INVISIBLE);
        groupImage.setImageBitmap(null);
    }

    // Custom template
    public void configure(boolean isSelected) {
        // The custom row uses only fixed resources and carries no template data.
        nameLabel.setText(R.string.schedule_builder);
        templateImage.setImageResource(R.drawable.template_default);
        descriptionLabel.setText(R.string.set_up_a_custom_schedule_with_just_a_few_basic_parameters);

        checkmark.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
        selectedView.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
        // Set explicitly so a recycled holder loses the group text of its previous row.
        groupLabel.setText(R.string.empty_string);
        groupLabel.setVisibility(View.VISIBLE);

        groupImage.setVisibility(View.INVISIBLE);
        groupImage.setImageBitmap(null);
    }
}
