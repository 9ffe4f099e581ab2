package com.c2.comm.utilities;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.c2.comm.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.javatuples.Pair;

public class BottomSheetHelper
{
	/**
	 * Returns the dialog together with the inflated content view so callers can bind views without
	 * looking them up again.
	 */
	public static Pair<BottomSheetDialog,View> create(Activity context, ViewGroup viewContainer, int layout)
	{
		BottomSheetDialog dialog = new BottomSheetDialog(context);
		View sheetView = context.getLayoutInflater().inflate(layout, viewContainer, false);
		dialog.setContentView (sheetView);
		BottomSheetBehavior<FrameLayout> bottomSheetBehavior = dialog.getBehavior();

		// Open fully expanded and skip the collapsed state when dragged down.
		bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
		bottomSheetBehavior.setSkipCollapsed(true);

		// Limit the sheet width so it does not take up the entire screen width
		// on wide displays.
		bottomSheetBehavior.setMaxWidth((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				400, context.getResources().getDisplayMetrics()));

		// The dialog is shown before its window is looked up, so the bottom sheet view can be
		// found.
		dialog.show();


		Window win = dialog.getWindow();
		if (win != null)
		{
			// Clearing the container background lets the inflated layout's own background and
			// shape show through.
			View bottomSheet = win.findViewById(R.id.design_bottom_sheet);
			bottomSheet.setBackgroundResource(android.R.color.transparent);
		}

		return new Pair<>(dialog, sheetView);
	}

}
