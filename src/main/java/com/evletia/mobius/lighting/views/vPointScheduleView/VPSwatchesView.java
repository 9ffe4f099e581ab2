/*
 * Shows the swatches from Palette.list as a single-section list in a table view inset 24dp from
 * the left. Each row shows the swatch name and an icon tinted by Conicolor from the swatch's light
 * primitive and the current power. The row whose id equals swatchMatch is drawn bold. Tapping a
 * row makes that swatch the match, tells the delegate and reloads the rows. Rows are counted and
 * filled by re-reading the palette on each call, so a reload shows whatever the palette holds at
 * that moment.
 */
package com.evletia.mobius.lighting.views.vPointScheduleView;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.model.MaxPower;
import com.c2.comm.model.schedule.Palette;
import com.c2.comm.model.schedule.PaletteSwatch;
import com.evletia.mobius.R;
import com.evletia.mobius.lighting.Conicolor;
import com.evletia.uitableview.GenericViewHolder;
import com.evletia.uitableview.IndexPath;
import com.evletia.uitableview.UITableView;

public class VPSwatchesView extends RelativeLayout implements UITableView.UITableViewDelegate, UITableView.UITableViewEditDelegate {
	public interface VPSwatchesViewDelegate {
		void swatchChanged();
	}
	/**
	 * Built in code rather than inflated. This view acts as both its data delegate and its edit
	 * delegate.
	 */
	final UITableView tableView;
	/**
	 * Used only to tint the row icons. Changing it through setPower shows up only after the next
	 * update().
	 */
	MaxPower power;
	/**
	 * Compared by id, not by reference, so a different swatch instance with the same id still
	 * marks its row bold.
	 */
	public PaletteSwatch swatchMatch;
	public VPSwatchesViewDelegate delegate;

	/**
	 * Fetched again on every call rather than cached, so row count, binding and selection all
	 * index the palette as it is at that moment.
	 */
	private Palette palette() {
		return Palette.list(getContext());
	}

	/**
	 * Rebinds every row. Call it after setSwatchMatch or setPower, since neither setter refreshes
	 * the rows on its own.
	 */
	public void update() {
		tableView.reloadData();
	}

	public VPSwatchesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		tableView = new UITableView(context);
		// Converts 1dp to pixels, so the margin below is 24dp on any screen density.
		float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.setMargins((int)(24 * dp), 0, 0, 0);
		tableView.setLayoutParams(lp);
		tableView.setLayoutManager(new LinearLayoutManager(context));
		addView(tableView);
		// Header, footer and separator are turned off, so the table shows the swatch rows alone.
		tableView.hasFooter = false;
		tableView.hasHeader = false;
		tableView.hasHeaderSeparator = false;
		tableView.setLight(true);
		// Without these two assignments the table would never ask this view for rows, row layouts,
		// taps or edits.
		tableView.delegate = this;
		tableView.editDelegate = this;
	}

	public void setPower(MaxPower power) {
		this.power = power;
	}

	@Override
	public int numberOfSections(UITableView tableView) {
		return 1;
	}

	@Override
	public int numberOfRows(UITableView tableView, int section) {
		return palette().swatches.size();
	}

	@Override
	public int cellLayoutId(UITableView tableView, IndexPath indexPath) {
		return R.layout.cell_generic;
	}

	@androidx.annotation.NonNull
	@Override
	public RecyclerView.ViewHolder cellForId(UITableView tableView, int id) {
		switch (id) {
			case R.layout.cell_generic:
				// Inflated with attachToRoot false because the table attaches the row view itself.
				return new GenericViewHolder(LayoutInflater.from(getContext()).inflate(id, tableView, false));
			default:
				throw new IllegalArgumentException("Layout ID Not Supported: " + id);
		}
	}

	@Override
	public void updateRow(UITableView tableView, @androidx.annotation.NonNull RecyclerView.ViewHolder vHolder, IndexPath indexPath) {
		// Holders of any other type are left untouched.
		if (!(vHolder instanceof GenericViewHolder)) return;
		GenericViewHolder holder = (GenericViewHolder)vHolder;
		// Holders are reused, so the description and badge from an earlier binding are cleared
		// first.
		holder.description.setText("");
		holder.badge.setVisibility(View.GONE);
		PaletteSwatch swatch = palette().swatches.get(indexPath.row);
		// With no match set, every row is drawn in normal weight.
		if (swatchMatch != null && swatchMatch.id == swatch.id) {
			holder.label.setTypeface(null, Typeface.BOLD);
		} else {
			holder.label.setTypeface(null, Typeface.NORMAL);
		}
		holder.label.setText(swatch.name);
		holder.label.setVisibility(View.VISIBLE);
		holder.icon.setImageResource(R.drawable.tank_icon);
		holder.icon.setColorFilter(Conicolor.getColor(swatch.lightPrimitive, power));
		holder.icon.setVisibility(View.VISIBLE);
	}

	public void setSwatchMatch(PaletteSwatch swatch) {
		this.swatchMatch = swatch;
	}

	@Override
	public boolean didSelectRow(UITableView tableView, IndexPath indexPath) {
		// The match is stored before the delegate is called, so swatchChanged can read the new
		// swatchMatch. The reload that follows moves the bold label to the tapped row.
		swatchMatch = palette().swatches.get(indexPath.row);
		if (delegate != null) {
			delegate.swatchChanged();
		}
		update();
		return true;
	}

	@Override
	public void longPressedRow(UITableView table, IndexPath indexPath) {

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
	public boolean canDelete(UITableView tableView, IndexPath indexPath) {
		return true;
	}

	@Override
	public boolean verifyDelete(UITableView table, IndexPath indexPath) {
		return false;
	}

	@Override
	public void didDelete(UITableView tableView, IndexPath indexPath) {
		// Removes the swatch at the row's index, then asks the palette to save itself with this
		// view's context.
		palette().swatches.remove(indexPath.row);
		palette().save(getContext());
	}

	@Override
	public boolean canLongPress(UITableView tableView, IndexPath indexPath) {
		return false;
	}

	@Override
	public boolean canMove(UITableView tableView, IndexPath indexPath) {
		return true;
	}

	@Override
	public boolean checkMove(UITableView tableView, IndexPath fromPath, IndexPath toPath) {
		return false;
	}

	@Override
	public void moveRow(UITableView tableView, IndexPath fromPath, IndexPath toPath) {

	}
}
