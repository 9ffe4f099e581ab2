/*
 * Builds the app information screen as a two-section table: one row showing the app version, then
 * two rows that open web pages. The table view gets its shape from numberOfSections and
 * numberOfRows and fills recycled GenericViewHolder cells in updateRow. didSelectRow acts only on
 * section 1, where each row starts an ACTION_VIEW intent for its page.
 */
package com.evletia.mobius.cloud;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.evletia.mobius.R;
import com.evletia.mobius.vitals.BaseNavFragment;
import com.evletia.mobius.vitals.MainSplitActivity;
import com.evletia.uitableview.GenericViewHolder;
import com.evletia.uitableview.IndexPath;
import com.evletia.uitableview.UITableView;

public class AppInfoFragment extends BaseNavFragment implements UITableView.UITableViewDelegate {

    public AppInfoFragment() {
        super(R.layout.fragment_tableview);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(Color.WHITE);

        UITableView tableView = view.findViewById(R.id.tableView);
        tableView.delegate = this;
    }

    @Override
    public String getTitle(@NonNull Context context) {
        return context.getString(R.string.app_info);
    }

    /* <editor-fold desc="Delegates"> */
    @Override
    public String titleForHeader(UITableView tableView, int section) {
        // Outside MainSplitActivity the first section gets a header of four blank lines, which
        // pushes the rows down; inside the split activity there is no spacer.
        if (section == 0 && !(getActivity() instanceof MainSplitActivity))
            return "\n\n\n\n";
        return "";
    }

    @Override
    public String titleForFooter(UITableView tableView, int section) {
        return "";
    }
    /* </editor-fold> */

    /* <editor-fold desc="Builders"> */
    @Override
    public int numberOfSections(UITableView tableView) {
        return 2;
    }

    @Override
    public int numberOfRows(UITableView tableView, int section) {
        // Section 0 has one row and every other section has two; with numberOfSections at 2, only
        // section 1 gets the two rows.
        if (section == 0)
            return 1;

        return 2;
    }

    @Override
    public int cellLayoutId(UITableView tableView, IndexPath indexPath) {
        return R.layout.cell_generic;
    }

    @Override
    public RecyclerView.ViewHolder cellForId(UITableView tableView, int layoutId) {
        if (layoutId != R.layout.cell_generic)
            throw new IllegalArgumentException("Layout ID Not Supported: " + layoutId);

        View view = LayoutInflater.from(getContext()).inflate(layoutId, tableView, false);
        return new GenericViewHolder(view);
    }

    @Override
    public void updateRow(UITableView tableView, RecyclerView.ViewHolder holder, IndexPath indexPath) {
        if (! (holder instanceof GenericViewHolder))
            return;

        GenericViewHolder genericViewHolder = (GenericViewHolder) holder;
        // Holders are recycled, so the description is cleared and the badge hidden on every bind;
        // otherwise a section 1 row could keep the version text from an earlier binding.
        genericViewHolder.description.setText("");

        genericViewHolder.badge.setVisibility(View.GONE);

        switch (indexPath.section) {
            case 0: // App Version
                genericViewHolder.label.setText(R.string.app_version);

                // The version text is a fixed literal, not read from the installed package.
                genericViewHolder.description.setText("2.19 (98)");
                // The version row is not a link, so its accessory image is cleared, while the
                // section 1 rows show the disclosure icon.
                genericViewHolder.accessory.setImageBitmap(null);
                break;

            case 1:
                switch (indexPath.row) {
                    case 0: // Privacy Policy
                        genericViewHolder.label.setText(R.string.privacy_policy);
                        genericViewHolder.accessory.setImageResource(R.drawable.icon_disclosure);
                        break;

                    case 1: // Open Source Licenses
                        genericViewHolder.label.setText(R.string.libraries_we_use);
                        genericViewHolder.accessory.setImageResource(R.drawable.icon_disclosure);
                        break;
                }
                break;
        }
    }

    @Override
    public boolean didSelectRow(UITableView tableView, IndexPath indexPath) {
        // Taps on the version row do nothing but still return true.
        if (indexPath.section == 1) {
            switch (indexPath.row) {
                case 0: // Privacy Policy
                    // ACTION_VIEW with an https URI hands the page to whatever app on the device
                    // handles web links.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/privacy-wv-us?cmplz_region_redirect=true")));
                    break;
                case 1: //Software Licenses
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://cloud.vendor.example/softwarelicenses/licenses.html?platform=android&app=mobius")));
                    break;
            }
        }

        return true;
    }
    /* </editor-fold> */
}
