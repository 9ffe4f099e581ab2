/*
 * Lets the user edit a dosing device's name and colour in a table with one section and two rows.
 * The device is found in the selected tank by serial number, which comes from the launching intent
 * or from saved state, and the serial is saved again for recreation. Tapping row 0 opens a text
 * dialog whose result returns through onClose, which saves the name and the tank list. Tapping row
 * 1 opens ColorSheetDialog, whose choice returns through colorPicked. Both paths reload the table
 * on the UI thread.
 */
package com.evletia.mobius.power;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.evletia.mobius.R;
import com.evletia.mobius.utilities.BaseActivity;
import com.evletia.mobius.utilities.TextEditDialog;
import com.evletia.uitableview.GenericViewHolder;
import com.evletia.uitableview.IndexPath;
import com.evletia.uitableview.UITableView;

public class DoseAdditiveActivity extends BaseActivity implements UITableView.UITableViewDelegate, TextEditDialog.OnClose, ColorSheetDialog.Interface {
    /**
     * Tag passed to the text dialog and checked in onClose to tell its result apart from others.
     */
    public static final int KEY_NAME= 62;
    public static final String KEY_SERIAL= "SERIAL";

    private UITableView tableView;
    private TDevice device;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_tableview);

        Tank tank= TankList.list(DoseAdditiveActivity.this).getSelectedTank();

        // Restored state takes precedence; on first launch the serial comes from the intent extra.
        if (savedInstanceState != null) {
            String serial = savedInstanceState.getString(KEY_SERIAL);
            device= tank.devices.find(tDevice -> tDevice.serialNumber.equals(serial));
        } else {
            String serial= getIntent().getStringExtra(KEY_SERIAL);
            device= tank.devices.find(tDevice -> tDevice.serialNumber.equals(serial));
        }
        ActionBar actionBar= this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.icon_back);
        }

        tableView= findViewById(R.id.tableView);
        tableView.hasHeaderSeparator= false;
        tableView.setLight(true);
        tableView.hasFooter= false;
        // The table calls back into this activity for its sections, rows, cells and selections.
        tableView.delegate= this;
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the serial is saved; the device object is looked up again on restore.
        outState.putString(KEY_SERIAL, device.serialNumber);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        String serial= savedInstanceState.getString(KEY_SERIAL);
        Tank tank= TankList.list(DoseAdditiveActivity.this).getSelectedTank();
        // Repeats the onCreate lookup so the field points at the device in the current tank list.
        device= tank.devices.find(tDevice -> tDevice.serialNumber.equals(serial));
    }

    private void updateDisplay() {
        // Reloading goes through runOnUiThread so that callers on any thread can request it.
        runOnUiThread(() ->  tableView.reloadData());
    }

    @Override
    public int numberOfSections(UITableView tableView) {
        return 1;
    }

    @Override
    public int numberOfRows(UITableView tableView, int section) {
        // Row 0 shows the name and row 1 shows the colour.
        return 2;
    }

    @Override
    public RecyclerView.ViewHolder cellForId(UITableView tableView, int id) {
        switch (id) {
            case R.layout.cell_generic:
                View v = LayoutInflater.from(this).inflate(id, tableView, false);
                return new GenericViewHolder(v);
        }
        // Only the generic cell layout is handled, and any other id is rejected.
        throw new IllegalArgumentException("Layout ID Not Supported: " + id);
    }

    @Override
    public int cellLayoutId(UITableView tableView, IndexPath indexPath) {
        return R.layout.cell_generic;
    }

    @Override
    public void updateRow(UITableView tableView, RecyclerView.ViewHolder holder, IndexPath indexPath) {
        // Rows stay unfilled when the device has no doseInfo, and this includes the name row.
        if (holder instanceof GenericViewHolder && device.doseInfo != null) {
            GenericViewHolder ui= (GenericViewHolder) holder;

            switch (indexPath.row) {
                case 0:
                    ui.label.setText(R.string.name);
                    ui.description.setText(device.name);
                    break;
                case 1:
                    ui.label.setText(R.string.color);
                    // Passes uicolor() from doseInfo, with an empty string, to
                    // DoseAdditiveSmartActivity.create to get the accessory bitmap.
                    int color= device.doseInfo.uicolor();
                    ui.accessory.setImageBitmap(DoseAdditiveSmartActivity.create(this, "", color));
                    ui.accessory.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    @Override
    public String titleForHeader(UITableView tableView, int section) {
        return "";
    }

    @Override
    public String titleForFooter(UITableView tableView, int section) {
        return "";
    }

    @Override
    public boolean didSelectRow(UITableView tableView, IndexPath indexPath) {

        switch (indexPath.row) {
            case 0: {
                TextEditDialog dialog = new TextEditDialog();
                // Names are limited to 32 characters, and the result comes back through onClose
                // tagged with KEY_NAME.
                dialog.setMaxLength(32);
                dialog.setStartText(device.name);
                dialog.setTitle(getString(R.string.name));
                dialog.setType(KEY_NAME);
                dialog.show(getSupportFragmentManager(), "name_dialog");
                break;
            }
            case 1:
                if (device.doseInfo != null) {
                    // The sheet marks the stored doseInfo.color as current, and the chosen colour
                    // comes back through colorPicked.
                    ColorSheetDialog.create(device.doseInfo.color).show(getSupportFragmentManager(), "color_dialog");
                }
                break;
        }
        return true;
    }


    @Override
    public void onClose(int key, Object object) {
        if (key == KEY_NAME && object instanceof String) {
            String name= (String) object;
            // Saves the name with an empty completion callback, then saves the whole tank list and
            // redraws the table.
            device.saveName(this, name, r -> {});
            TankList list= TankList.list(this);
            list.save(this);
            updateDisplay();
        }
    }

    @Override
    public void colorPicked(int color) {
        if (device.doseInfo != null) {
            // Changes the in-memory doseInfo colour, then redraws so row 1 shows the new swatch.
            device.doseInfo.color= color;
            updateDisplay();
        }
    }
}
