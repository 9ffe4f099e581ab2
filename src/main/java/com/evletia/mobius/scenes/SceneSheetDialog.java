/*
 * Shows the tank's scenes in a bottom sheet that opens fully expanded and hosts a
 * SceneCollectionView laid out as a grid. onCreateDialog builds the sheet and converts the cell
 * sizes from dp to pixels; onResume wires the edit button and a layout listener and starts the
 * view updating, and onPause stops it. The column count and width are recomputed whenever the
 * view's width changes.
 */
package com.evletia.mobius.scenes;

import android.app.Dialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.evletia.mobius.R;
import com.evletia.mobius.dashboard.views.SceneCollectionView;
import com.evletia.mobius.vitals.TankFragment;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public class SceneSheetDialog extends DialogFragment
{
	private Dialog dialog;
	private SceneCollectionView sceneView;
	/**
	 * Holds dp values until onCreateDialog rescales it to pixels; CELL_SPACING is handled the same
	 * way.
	 */
	private float CELL_MIN_WIDTH = 164.f;
	private float CELL_SPACING = 8.f;
	private float px = 1.f;

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		//noinspection ConstantConditions
		if (getActivity() != null)
		{
			px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.f, getResources().getDisplayMetrics());
			CELL_MIN_WIDTH = 164.f * px;
			CELL_SPACING = 8.f * px;
			dialog = new BottomSheetDialog(getActivity());
			View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_scene_sheet, null);
			dialog.setContentView(view);

			Window window = dialog.getWindow();
			if (window != null)
			{
				View bottomSheet = window.findViewById(R.id.design_bottom_sheet);
				// The sheet container is made transparent so the inflated layout's own background
				// shows.
				bottomSheet.setBackgroundResource(android.R.color.transparent);
			}

			// Show the sheet as expanded with no spaces on the top
			BottomSheetBehavior<FrameLayout> behavior = ((BottomSheetDialog) dialog).getBehavior();
			behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
			// With collapsing skipped, dragging the sheet down hides it instead of leaving it half
			// open.
			behavior.setSkipCollapsed(true);

			dialog.show();
		}
		return dialog;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Button editButton = dialog.findViewById(R.id.editButton);
		editButton.setOnClickListener(view -> {
			// Editing works only when the grandparent fragment is a TankFragment: the sheet is
			// dismissed, then SceneListFragment is pushed onto that fragment's navigation.
			if (getParentFragment() != null && getParentFragment().getParentFragment() instanceof TankFragment)
			{
				dismiss();
				((TankFragment)getParentFragment().getParentFragment()).navigation.push(new SceneListFragment());
			}
		});
		sceneView = dialog.findViewById(R.id.sceneView);
		sceneView.viewController = this;
		sceneView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
			// Both widths come out negative (left minus right), so they are compared by absolute
			// value; a relayout runs only when the width changes to a non-zero value, for example
			// from 0 to 1080 on first layout.
			float oldWidth = oldLeft - oldRight;
			float newWidth = left - right;
			if (Math.abs(newWidth) != Math.abs(oldWidth) && Math.abs(newWidth) > 0)
			{
				sceneView.columnWidth = columnWidth();
				sceneView.columnCount = columnCount();
				// The sheet always shows a vertical grid with every scene, not only active ones.
				sceneView.isHorizontal = false;
				sceneView.showActiveOnly = false;
				sceneView.update();
			}
		});
		sceneView.startUpdating();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		sceneView.stopUpdating();
	}

	private int columnCount()
	{
		int screenWidth = sceneView.getWidth();
		int columnCount = 1;
		// Adds columns while n*(min+spacing) stays below width minus min; for example, at px 2.625
		// (min 430.5, spacing 21) with width 1080, 451.5 < 649.5 gives 2, and 903 stops the loop.
		while (columnCount * (CELL_MIN_WIDTH + CELL_SPACING) < screenWidth - CELL_MIN_WIDTH)
		{
			columnCount += 1;
		}
		// Widths over 290 dp always get at least two columns.
		if (screenWidth > (290.f * px))
		{
			columnCount = Math.max(2, columnCount);
		}
		return columnCount;
	}

	private float columnWidth()
	{
		// The width is split evenly with no spacing subtracted; for example, 1080 across 2 columns
		// gives 540.
		return (float)sceneView.getWidth() / (float)columnCount();
	}
}
