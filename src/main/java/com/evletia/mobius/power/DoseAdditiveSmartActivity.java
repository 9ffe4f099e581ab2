/*
 * Shows every smart dose application plus Other in a two-column grid for the device whose serial
 * arrives in the intent, and puts a blue border on the device's current choice. A tap writes the
 * chosen application into the device's dose info, clearing its colour when the application
 * changes. It then passes the device to MultiCommFragment.createSave to write the DoseInfo
 * feature, and cancel, retry and finished handle the outcome. On success the tank list is saved
 * locally, and for Other DoseAdditiveActivity opens before this screen closes. The static create
 * and draw methods paint up to two white letters on a filled circle, for the icons here and
 * elsewhere.
 */
package com.evletia.mobius.power;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import com.c2.comm.M;
import com.c2.comm.model.DoseInfo;
import com.c2.comm.model.Feature;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.TankList;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.MultiCommFragment;
import com.c2.comm.utilities.UIColor;
import com.evletia.mobius.R;
import com.evletia.mobius.utilities.BaseActivity;

/**
 * Chooses the additive of one dosing device (extra "SERIAL"): the smart dose applications, then
 * Other, whose name and colour DoseAdditiveActivity edits. Also draws the additive icons.
 */
public class DoseAdditiveSmartActivity extends BaseActivity implements MultiCommFragment.FeatureListener {
    public static final String KEY_SERIAL = "SERIAL";

    private TDevice device;
    /**
     * Filled once in onCreate and read by both the adapter and the click listener, so a grid
     * position always maps to the same application in both.
     */
    private final List<M.DoseApplication> applications = new List<>();

    /**
     * The device's label (its name for Other, else the additive's abbreviation) on its colour;
     * null without dose info.
     */
    public static Bitmap create(Context context, TDevice device) {
        if (device.doseInfo == null) {
            return null;
        }
        M.DoseApplication application = device.doseInfo.application;
        // Other shows the device's own name when it has one; an unnamed Other device falls back to
        // the abbreviation string, as every other application does.
        String label = application == M.DoseApplication.Other && !device.name.isEmpty() ? device.name : context.getString(application.abbreviation());
        // A stored colour of 0 means none was chosen, so the application's default colour is used;
        // choose() writes 0 whenever the application changes.
        return create(context, label, device.doseInfo.color == 0 ? UIColor.create(application.defaultColor()) : device.doseInfo.uicolor());
    }

    public static Bitmap create(Context context, M.DoseApplication application, int size) {
        return draw(context.getString(application.abbreviation()), UIColor.create(application.defaultColor()), size);
    }

    public static Bitmap create(Context context, String label, int color) {
        // The side is 40 dp in pixels, e.g. 40 × 2.0 density gives an 80 px square.
        return draw(label, color, (int) (40 * context.getResources().getDisplayMetrics().density));
    }

    private static Bitmap draw(String label, int color, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        // The circle's radius is half the side, so it touches all four edges of the square bitmap.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(Color.WHITE);
        paint.setFakeBoldText(true);
        // Text height is 40% of the side, e.g. 32 px on an 80 px icon.
        paint.setTextSize(size * 0.4f);
        paint.setTextAlign(Paint.Align.CENTER);
        // Only the first two characters are drawn, and shorter labels are drawn whole. Ascent is
        // negative, so subtracting half of descent plus ascent moves the baseline down until the
        // glyphs sit centred vertically.
        canvas.drawText(label.substring(0, Math.min(label.length(), 2)), size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        return bitmap;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String serial = getIntent().getStringExtra(KEY_SERIAL);
        // The device is the tank list's own model object, so the changes choose() makes are the
        // ones finished() later saves.
        device = TankList.list(this).getSelectedTank().devices.find(d -> d.serialNumber.equals(serial));
        applications.addAll(M.DoseApplication.items());
        // Added after the smart items, so Other is always the last cell.
        applications.add(M.DoseApplication.Other);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.additive);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.icon_back);
        }

        // Grid icons are 48 dp, a little larger than the 40 dp default of create(context, label,
        // color).
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        GridView grid = new GridView(this);
        grid.setNumColumns(2);
        grid.setAdapter(new ArrayAdapter<M.DoseApplication>(this, 0, applications) {
            @NonNull
            @Override
            public View getView(int position, View view, @NonNull ViewGroup parent) {
                // Recycled views are reused, so every field below is set on each call, including
                // the ones that reset state.
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.grid_item_dose_additive, parent, false);
                }
                M.DoseApplication application = applications.get(position);
                ((ImageView) view.findViewById(R.id.additiveIcon)).setImageBitmap(create(getContext(), application, size));
                ((TextView) view.findViewById(R.id.mainLabel)).setText(application.label());
                ((TextView) view.findViewById(R.id.subLabel)).setText(application.description());
                // INVISIBLE hides the smart marker for Other but keeps its space, so all cells
                // share one layout.
                view.findViewById(R.id.smartView).setVisibility(application == M.DoseApplication.Other ? View.INVISIBLE : View.VISIBLE);
                // Resource 0 clears a border left on a recycled cell; only the device's current
                // application gets the highlight.
                view.findViewById(R.id.borderView).setBackgroundResource(device.doseInfo != null && device.doseInfo.application == application ? R.color.selected_blue : 0);
                return view;
            }
        });
        grid.setOnItemClickListener((parent, view, position, id) -> choose(applications.get(position)));
        setContentView(grid);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void choose(M.DoseApplication application) {
        if (device.doseInfo == null) {
            return;
        }
        // Picking the current application again keeps its custom colour; a different one resets it
        // to 0 so the default colour is drawn.
        if (device.doseInfo.application != application) {
            device.doseInfo.application = application;
            device.doseInfo.color = 0;
        }
        // A single device and a single feature, DoseInfo, go into one save, built as anonymous
        // List subclasses.
        MultiCommFragment.createSave(getSupportFragmentManager(), new List<TDevice>() {{
            add(device);
        }}, new List<Class<? extends Feature>>() {{
            add(DoseInfo.class);
        }});
    }

    @Override
    public void cancel(int key) { }

    @Override
    public void retry(int key) {
        // Retry resends the application already written into the model, so the first attempt's
        // change is kept.
        choose(device.doseInfo.application);
    }

    @Override
    public void finished(int key, Response.ResponseCode code) {
        // On any error code the screen stays open; only a successful write persists the tank list.
        if (code == Response.ResponseCode.NO_ERROR) {
            TankList.list(this).save(this);
            // Other still needs a name and colour, so its editor opens before this screen
            // finishes.
            if (device.doseInfo.application == M.DoseApplication.Other) {
                startActivity(new Intent(this, DoseAdditiveActivity.class).putExtra(DoseAdditiveActivity.KEY_SERIAL, device.serialNumber));
            }
            finish();
        }
    }
}
