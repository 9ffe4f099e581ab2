/*
 * Shows a bottom sheet with a grid of fifteen fixed colours and reports the tapped colour to a
 * host that implements Interface. create stores the current colour in the arguments, and onCreate
 * reads it back, preferring saved state, and prepares the drawing tools. onCreateDialog builds the
 * expanded sheet, and onResume attaches the adapter, whose cells draw rounded swatches and mark
 * the cell equal to the current colour. A tap calls colorPicked on the listener found in onAttach,
 * then dismisses the sheet.
 */
package com.evletia.mobius.power;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.c2.comm.utilities.List;
import com.c2.comm.utilities.UIColor;
import com.evletia.mobius.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public class ColorSheetDialog extends DialogFragment implements AdapterView.OnItemClickListener {
    private static final String KEY_COLOR = "COLOR";

    /**
     * The colour to mark as selected; it stays 0 when neither the arguments nor the saved state
     * hold one.
     */
    private int color = 0;
    private Dialog dialog;
    private ColorAdapter adapter;
    private Interface listener;
    /**
     * Pixels per density-independent pixel, set in onCreate; the swatch size and corner radius are
     * multiples of it.
     */
    float px;
    /**
     * Fixed palette shown in grid order; the adapter reads this list, not its own ArrayAdapter
     * storage.
     */
    final List<Integer> colors = new List<Integer>() {{
        add(0xdc3023);
        add(0xf22613);
        add(0xf62459);
        add(0x875f9a);
        add(0x5b3256);
        add(0x9b59b6);
        add(0x19b5fe);
        add(0x4b77be);
        add(0x7a942e);
        add(0x006442);
        add(0x2abb9b);
        add(0xd9b611);
        add(0xf5d76e);
        add(0xfaa945);
        add(0xca6924);
    }};

    /**
     * Reused for every swatch, so drawing creates no rectangle or paint objects per cell.
     */
    private final RectF rect = new RectF();
    private final Paint fillPaint = new Paint();

    private class ColorAdapter extends ArrayAdapter<Integer> {
        ColorAdapter(Activity context) {
            super(context, R.layout.grid_item_icon);

        }

        public Integer getItem(int position) {
            return colors.get(position);
        }

        public int getCount() {
            return colors.size();
        }

        @SuppressLint("InflateParams")
        @NonNull
        @Override
        public View getView(int position, View view, @NonNull ViewGroup parent) {
            Integer color = getItem(position);

            // A recycled cell view is reused, and only a missing view is inflated.
            if (view == null)
                view = LayoutInflater.from(getContext()).inflate(R.layout.grid_item_icon, parent, false);
            if (color == null)
                return view;

            ImageView imageView = view.findViewById(R.id.imageIcon);
            View selectedView = view.findViewById(R.id.selectedView);

            imageView.setImageBitmap(createBitmap(color));

            // The Integer is unboxed here, so the marker appears only on the cell whose value
            // equals the dialog's colour.
            selectedView.setVisibility(color != ColorSheetDialog.this.color ? View.INVISIBLE : View.VISIBLE);

            return view;
        }
    }

    public static ColorSheetDialog create(int color) {
        ColorSheetDialog dialog= new ColorSheetDialog();

        Bundle args= new Bundle();
        args.putInt(KEY_COLOR, color);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args= getArguments();
        // Saved state wins over the arguments, so a recreated dialog keeps its colour; with
        // neither, color stays 0.
        Bundle inState= savedInstanceState != null ? savedInstanceState : args;

        if (inState != null) {
            color= inState.getInt(KEY_COLOR, color);
        }

        // Converts 1 dp to pixels; on a 3x screen px is 3, which gives 138-pixel swatches.
        px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getActivity() != null) {
            dialog = new BottomSheetDialog(getActivity());
            @SuppressLint("InflateParams") View contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_color_sheet, null);
            dialog.setContentView(contentView);

            Window window = dialog.getWindow();
            View bottomSheet;
            if(window != null) {
                bottomSheet = window.findViewById(R.id.design_bottom_sheet);
                // Clears the sheet container's background so that only the inflated layout's own
                // background shows.
                bottomSheet.setBackgroundResource(android.R.color.transparent);
            }

            BottomSheetBehavior<FrameLayout> behavior = ((BottomSheetDialog) dialog).getBehavior();
            // Opens fully expanded, and because collapsing is skipped, dragging the sheet down
            // dismisses it instead of stopping at a peek height.
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            behavior.setSkipCollapsed(true);
            dialog.show();
        }
        return dialog;
    }


    @Override
    public void onResume() {
        super.onResume();
        // The grid and a fresh adapter are bound on every resume, after onCreateDialog has set
        // dialog.
        GridView grid= dialog.findViewById(R.id.grid);
        grid.setAdapter(adapter= new ColorAdapter(getActivity()));
        grid.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Integer color = adapter.getItem(position);
        if (color != null) {
            // The listener is told about the colour before the sheet closes.
            listener.colorPicked(color);
        }
        dismiss();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the selected colour across recreation; onCreate reads this key first.
        outState.putInt(KEY_COLOR, color);
    }

    @NonNull
    private Bitmap createBitmap(int displayColor) {
        Bitmap bmp = getBitmap();
        Canvas canvas = new Canvas(bmp);

        rect.set(0, 0, canvas.getWidth(), canvas.getHeight());
        fillPaint.setColor(UIColor.create(displayColor));
        // Fills the whole bitmap with a 5 dp corner radius, in the colour converted by
        // UIColor.create.
        canvas.drawRoundRect(rect, 5 * px, 5 * px, fillPaint);

        return bmp;
    }

    @NonNull
    private Bitmap getBitmap() {
        // Each call allocates a new 46 dp square; ARGB_4444 uses two bytes per pixel.
        int size= (int)(46 * px);
        return Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_4444);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity is tried first; if it does not implement Interface, the parent
            // fragment is cast instead.
            listener= (Interface)context;
        } catch (ClassCastException e) {
            try {
                listener= (Interface)getParentFragment();
            } catch (ClassCastException ex) {
                throw new ClassCastException("Failed to cast Dose Sheet Interface");
            }
        }
    }

    public interface Interface {
        void colorPicked(int color);
    }
}
