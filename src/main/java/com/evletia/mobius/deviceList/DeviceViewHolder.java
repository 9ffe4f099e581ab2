/*
 * Holds the views of one device-list cell and fills them either from a TDevice or as an empty plus
 * cell. The constructor looks up every child once by ID. After that, configure and
 * configurePlusCell only change text, colour and visibility on those cached views. RecyclerView
 * reuses holders between positions, so each configure method sets the visibility of the views it
 * relies on instead of assuming the state left by the last bind. versas and versaTags return the
 * four button and tag slots as lists for callers that treat them alike.
 */
package com.evletia.mobius.deviceList;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.M;
import com.c2.comm.model.TDevice;
import com.c2.comm.utilities.List;
import com.evletia.mobius.R;
import com.evletia.mobius.dashboard.views.WidgetBackground;
import com.evletia.mobius.lighting.views.RScheduleView;
import com.evletia.mobius.settings.SettingsFragment;

public class DeviceViewHolder extends RecyclerView.ViewHolder {

    public final WidgetBackground background;
    public final ImageView deviceImageView;
    public final VersaTagView deviceImageTag;
    public final RScheduleView scheduleView;
    public final TextView nameLabel;
    public final TextView modelLabel;
    public final TextView manufacturerLabel;
    public final LinearLayout textContainer;
    public final TextView sizeLabel;
    /**
     * The instruction text, done, add and delete buttons, and link are only looked up here;
     * neither configure method changes them.
     */
    public final TextView cowboyInstructions;
    public final Button doneButton;
    public final CardView addBackground;
    public final ImageButton addButton;
    public final ImageButton deleteButton;
    public final TextView cowboyLink;
    public final LinearLayout basestationContainer;
    public final ImageButton versa1;
    public final ImageButton versa2;
    public final ImageButton versa3;
    public final ImageButton versa4;
    public final VersaTagView versaTag1;
    public final VersaTagView versaTag2;
    public final VersaTagView versaTag3;
    public final VersaTagView versaTag4;

    /**
     * Builds a new list on each call and adds versa1, versa2, versa3 and versa4 in that order;
     * changing the returned list does not affect the fields.
     */
    public List<ImageButton> versas() {
        return new List<ImageButton>() {{
            add(versa1);
            add(versa2);
            add(versa3);
            add(versa4);
        }};
    }

    /**
     * Same as versas, but for the four tag views in matching order, so the n-th tag lines up with
     * the n-th button.
     */
    public List<VersaTagView> versaTags() {
        return new List<VersaTagView>() {{
            add(versaTag1);
            add(versaTag2);
            add(versaTag3);
            add(versaTag4);
        }};
    }

    /**
     * Each child is found once here, so later binds do no view lookups.
     */
    public DeviceViewHolder(@NonNull View itemView) {
        super(itemView);

        background = itemView.findViewById(R.id.background);
        deviceImageView = itemView.findViewById(R.id.deviceImageView);
        deviceImageTag = itemView.findViewById(R.id.deviceImageTag);
        scheduleView = itemView.findViewById(R.id.scheduleView);
        nameLabel = itemView.findViewById(R.id.nameLabel);
        modelLabel = itemView.findViewById(R.id.modelLabel);
        manufacturerLabel = itemView.findViewById(R.id.manufacturerLabel);
        textContainer = itemView.findViewById(R.id.textContainer);
        sizeLabel = itemView.findViewById(R.id.sizeLabel);
        cowboyInstructions = itemView.findViewById(R.id.cowboyInstructions);
        doneButton = itemView.findViewById(R.id.doneButton);
        addBackground = itemView.findViewById(R.id.addBackground);
        addButton = itemView.findViewById(R.id.addButton);
        deleteButton = itemView.findViewById(R.id.deleteButton);
        cowboyLink = itemView.findViewById(R.id.cowboyLink);
        basestationContainer = itemView.findViewById(R.id.basestationContainer);
        versa1 = itemView.findViewById(R.id.versa1);
        versa2 = itemView.findViewById(R.id.versa2);
        versa3 = itemView.findViewById(R.id.versa3);
        versa4 = itemView.findViewById(R.id.versa4);
        versaTag1 = itemView.findViewById(R.id.versaTag1);
        versaTag2 = itemView.findViewById(R.id.versaTag2);
        versaTag3 = itemView.findViewById(R.id.versaTag3);
        versaTag4 = itemView.findViewById(R.id.versaTag4);
    }

    public void configure(Context context, TDevice device) {
        // Sets the light flag and makes the background visible again, because configurePlusCell
        // may have hidden it while this holder showed the plus cell.
        background.isLight = true;
        background.setVisibility(View.VISIBLE);
        // The schedule view and container are hidden for a plain device cell; anything that needs
        // them must show them after configure runs.
        scheduleView.setVisibility(View.GONE);
        basestationContainer.setVisibility(View.GONE);

        device.model.setImageResource(deviceImageView);
        deviceImageView.setVisibility(View.VISIBLE);

        nameLabel.setTextColor(context.getResources().getColor(R.color.textColorPrimary, null));
        manufacturerLabel.setTextColor(context.getResources().getColor(R.color.foreground50, null));

        // With an empty name, the model name is split across two labels: nameLabel gets the
        // model's prefix and modelLabel the rest. With a name set, nameLabel shows that name and
        // modelLabel shows the full model name.
        nameLabel.setText(device.name.isEmpty() ? device.model.getNamePrefix() : device.name);
        modelLabel.setText(device.name.isEmpty() ? device.model.getNameWithoutPrefix() : device.model.getName());
        // Models for which isEtm is true get blue; all others get teal.
        modelLabel.setTextColor(
                device.model.isEtm() ? context.getResources().getColor(R.color.selected_blue, null)
                        : context.getResources().getColor(R.color.ai_teal, null)
        );
        manufacturerLabel.setText(device.model.getManufacturer());

        textContainer.setGravity(Gravity.START);

        // Clears the tag, so its draw paints nothing beyond the base view for this cell.
        deviceImageTag.setDevice(null);

        // Segments may be null, and then no size is shown; only the first byte is used.
        byte[] segments = device.hardwareInfo.get(M.HardwareInfo.Segments);

        if (device.model.isSaddle() && segments != null) {
            sizeLabel.setVisibility(View.VISIBLE);
            // The converted count is shown as inches. In metric it is multiplied by 2.54 and
            // rounded; for example, 18 becomes 45.72 and shows as 46.
            int segmentCount = M.Model.convertSaddleCount(segments[0]);

            if (SettingsFragment.isMetric(context)) {
                sizeLabel.setText(context.getString(R.string.format_centimeters, Math.round(segmentCount * 2.54)));
            } else {
                sizeLabel.setText(context.getString(R.string.format_inches, segmentCount));
            }
        } else {
            sizeLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Sets up the add placeholder. The background and image become INVISIBLE, so they keep their
     * layout space, while the other optional views become GONE. The labels are emptied so no text
     * remains from a recycled device cell.
     */
    public void configurePlusCell() {
        background.setVisibility(View.INVISIBLE);
        deviceImageView.setVisibility(View.INVISIBLE);
        deviceImageTag.setDevice(null);
        scheduleView.setVisibility(View.GONE);
        basestationContainer.setVisibility(View.GONE);
        sizeLabel.setVisibility(View.GONE);
        nameLabel.setText("");
        modelLabel.setText("");
        manufacturerLabel.setText("");
    }

}
