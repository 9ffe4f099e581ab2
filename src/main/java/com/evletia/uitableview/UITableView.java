/*
 * Shows sectioned rows in a RecyclerView, where each section is laid out as a header, its rows
 * (each followed by its children when expanded), then a footer. All content comes from three
 * delegate fields that are re-read on every count, lookup and bind, so the table keeps no copy of
 * the data. Any data change must be followed by the matching adapter notification or by
 * reloadData. getIndexPath and getPosition convert between flat adapter positions and IndexPath by
 * walking that same layout. A touch helper attached in generalInit sends drags, swipes and long
 * presses to the edit delegate.
 */
package com.evletia.uitableview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class UITableView extends RecyclerView {

	public boolean isLight = false;
	public boolean isFullHeight = false;
	/**
	 * These three flags are read when a header or footer is bound; a hidden header or footer is
	 * only set to GONE and still takes an adapter position.
	 */
	public boolean hasHeaderSeparator = true;
	public boolean hasFooter = true;
	public boolean hasHeader = true;

	UITableViewAdapter adapter;

	public UITableView(Context context) {
		super(context);
		generalInit();
	}

	public UITableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		generalInit();
	}

	/**
	 * Shared by both constructors. isLight is still false at this point, so the table starts with
	 * the tableBackground color until setLight is called.
	 */
	void generalInit() {
		setBackgroundColor(isLight ? getResources().getColor(R.color.colorBackground) : getResources().getColor(R.color.tableBackground));
		LayoutManager manager = new MyLayoutManager(getContext());
		setLayoutManager(manager);
		adapter = new UITableViewAdapter();
		setAdapter(adapter);

		// Allows dragging up or down to reorder and swiping left to delete; getMovementFlags
		// narrows these for each item.
		ItemTouchHelper.Callback touchCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT) {

			// Created by init on the first onChildDraw and then reused for every later swipe
			// frame.
			Drawable xMark;
			int xMarkMargin;
			boolean initiated;
			Drawable background;

			private void init() {
				background = new ColorDrawable(Color.RED);
				xMark = ContextCompat.getDrawable(getContext(), android.R.drawable.ic_delete);
				if(xMark != null) {
					xMark.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
				}
				xMarkMargin = 50;
				initiated = true;
			}

			@Override
			public boolean onMove(RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
				// A holder with no adapter position, for example one being removed, cannot be
				// mapped to an IndexPath.
				if(viewHolder.getAdapterPosition() < 0) return false;

				IndexPath idx1 = getIndexPath(viewHolder.getAdapterPosition());
				IndexPath idx2 = getIndexPath(target.getAdapterPosition());

				// Only rows move. A header or footer never moves, a row never swaps places with a
				// child, and a child only moves among children that have the same row index.
				if(idx1.isSection() || idx2.isSection()) return false;
				if(idx1.isChild() != idx2.isChild()) return false;
				if(idx1.isChild() && idx1.row != idx2.row) return false;

				// Returning true tells ItemTouchHelper that the move took place, so the delegate's
				// data change and notifyItemMoved must both happen inside this branch.
				if(editDelegate != null && editDelegate.checkMove(UITableView.this, idx1, idx2)) {
					// collapse an expanded parent before it is moved
					if(childDelegate != null && !idx1.isChild()) {
						if(childDelegate.isExpanded(UITableView.this, idx1)) {
							childDelegate.toggle(UITableView.this, idx1);
							// The children sit directly after their parent, so they are removed
							// starting at position + 1. Their count is read after toggle, so the
							// delegate must still report it for a collapsed row.
							adapter.notifyItemChanged(viewHolder.getAdapterPosition());
							adapter.notifyItemRangeRemoved(viewHolder.getAdapterPosition() + 1, childDelegate.numberOfChildren(UITableView.this, idx1));
						}
					}
					editDelegate.moveRow(UITableView.this, idx1, idx2);
					adapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
					return true;
				}

				return false;
			}

			@Override
			public int getMovementFlags(RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
				// Returning 0 turns off both drag and swipe, so nothing can be edited without an
				// edit delegate.
				if(editDelegate == null || viewHolder.getAdapterPosition() < 0) return 0;
				IndexPath idx = getIndexPath(viewHolder.getAdapterPosition());

				// The drag flags are set only when canMove allows it and the swipe flag only when
				// canDelete allows it; headers and footers get neither.
				return makeMovementFlags(!idx.isSection() && editDelegate.canMove(UITableView.this, idx) ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0, !idx.isSection() && editDelegate.canDelete(UITableView.this, idx) ? ItemTouchHelper.LEFT : 0);
			}

			@Override
			public boolean isLongPressDragEnabled() {
				// Long-press dragging is on whenever an edit delegate is set; each item's movement
				// flags still decide whether it can actually move.
				return editDelegate != null;
			}

			@Override
			public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
				return super.getSwipeDirs(recyclerView, viewHolder);
			}

			@Override
			public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
				if(viewHolder.getAdapterPosition() < 0) return;
				IndexPath idx = getIndexPath(viewHolder.getAdapterPosition());

				if(editDelegate != null) {
					// When verifyDelete returns true, nothing is deleted here: rebinding the item
					// brings it back into place, and any deletion is left to the delegate.
					// Otherwise delete runs at once.
					if(editDelegate.verifyDelete(UITableView.this, idx)) {
						adapter.notifyItemChanged(viewHolder.getAdapterPosition());
					}
					else {
						delete(idx);
					}
				}
			}

			@Override
			public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
				View itemView = viewHolder.itemView;

				if(viewHolder.getAdapterPosition() == -1) {
					return;
				}

				if(!initiated) {
					init();
				}

				// dX is negative while swiping left, so the strip reaches from right + dX to the
				// right edge. During a vertical drag dX is 0, which gives the strip zero width.
				background.setBounds(itemView.getRight() + ((int) dX),
						itemView.getTop(), itemView.getRight(), itemView.getBottom());
				background.draw(c);

				if (dX < 0) {
					int itemHeight = itemView.getBottom() - itemView.getTop();
					int intrinsicWidth = xMark.getIntrinsicWidth();
					int intrinsicHeight = xMark.getIntrinsicWidth();
					int xMarkLeft = itemView.getRight() - xMarkMargin - intrinsicWidth;
					int xMarkRight = itemView.getRight() - xMarkMargin;
					int xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
					int xMarkBottom = xMarkTop + intrinsicHeight;
					xMark.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);

					xMark.draw(c);
				}

				// The superclass then draws the translated item on top of the strip and icon.
				super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
				return;
			}
		};
		ItemTouchHelper helper = new ItemTouchHelper(touchCallback);
		helper.attachToRecyclerView(this);
	}

	@Override
	public void onMeasure(int widthSpec, int heightSpec) {
		if(isFullHeight) {
			// The AT_MOST bound is Integer.MAX_VALUE >> 2 because MeasureSpec keeps the mode in
			// the top two bits, and a larger size would spill into them. With this bound the list
			// measures to the full height of its content.
			int specSize = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
			super.onMeasure(widthSpec, specSize);
		}
		else {
			super.onMeasure(widthSpec, heightSpec);
		}
	}

	/**
	 * Repaints only the table background; header and footer colors change on their next bind, for
	 * example after reloadData.
	 */
	public void setLight(boolean isLight) {
		this.isLight = isLight;
		setBackgroundColor(isLight ? getResources().getColor(R.color.colorBackground) : getResources().getColor(R.color.tableBackground));
	}

	public void reloadData() {
		adapter.notifyDataSetChanged();
	}

	/**
	 * Collapses an expanded parent first so that its children leave the list, then lets the edit
	 * delegate remove the item. position1 is computed before any change and stays correct after
	 * the collapse, because the children come after the parent.
	 */
	public void delete(IndexPath path) {
		// Returns without doing anything unless both the data delegate and the edit delegate are
		// set.
		if(editDelegate == null || delegate == null) return;

		int position1 = getPosition(path);

		if(childDelegate != null && !path.isChild()) {
			if(childDelegate.isExpanded(this, path)) {
				childDelegate.toggle(this, path);
				adapter.notifyItemChanged(position1);
				adapter.notifyItemRangeRemoved(position1 + 1, childDelegate.numberOfChildren(this, path));
			}
		}

		// Section counts are read before and after didDelete; a lower count means the delegate
		// removed the whole section.
		int numSections = delegate.numberOfSections(this);
		editDelegate.didDelete(this, path);
		int newSections = delegate.numberOfSections(this);

		// The three-item removal starting at position1 - 1 expects the deleted row to have been
		// the section's only row. For example, a row at position 5 takes positions 4, 5 and 6 with
		// it.
		if(numSections > newSections) {
			// the whole section went away: header, row and footer
			adapter.notifyItemRangeRemoved(position1 - 1, 3);
		}
		else {
			adapter.notifyItemRemoved(position1);
		}
	}

	/**
	 * Holds no data of its own: counts, view types and bindings all come from the delegates
	 * through getIndexPath.
	 */
	private class UITableViewAdapter extends RecyclerView.Adapter {

		@Override
		public int getItemCount() {
			// Adds two items per section for the header and footer, one per row, and the children
			// of each expanded row. For example, one section with 3 rows, where the second row is
			// expanded with 2 children, gives 2 + 3 + 2 = 7. With no delegate the table is empty.
			int count = 0;
			if(delegate != null) {
				for(int i = 0; i < delegate.numberOfSections(UITableView.this); i ++) {
					count += 2;
					for(int j = 0; j < delegate.numberOfRows(UITableView.this, i); j ++) {
						count ++;
						if(childDelegate != null) {
							IndexPath idx = new IndexPath(i, j);
							if(childDelegate.isExpanded(UITableView.this, idx)) {
								count += childDelegate.numberOfChildren(UITableView.this, idx);
							}
						}
					}
				}
			}
			return count; //TODO Check
		}

		@Override
		public int getItemViewType(int position) {
			// Layout resource ids are used as view types, so onCreateViewHolder can recognize the
			// header and footer layouts and pass every other id to cellForId. Delegate layout ids
			// therefore must not be cell_header or cell_footer.
			if(delegate != null) {
				IndexPath idx = getIndexPath(position);
				if(idx.isSection()) {
					return idx.header ? R.layout.cell_header : R.layout.cell_footer;
				}
				else if(idx.isChild() && childDelegate != null) {
					return childDelegate.childLayoutId(UITableView.this, idx);
				}
				else {
					return delegate.cellLayoutId(UITableView.this, idx);
				}
			}
			else {
				return super.getItemViewType(position);
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder holder;
			// Header and footer layouts are inflated without a parent, so the layout params on
			// their root views are not applied.
			if(viewType == R.layout.cell_header) {
				View view = LayoutInflater.from(getContext()).inflate(viewType, null);
				holder = new HeaderViewHolder(view);
			}
			else if(viewType == R.layout.cell_footer) {
				View view = LayoutInflater.from(getContext()).inflate(viewType, null);
				holder = new FooterViewHolder(view);
			}
			else {
				if(delegate != null) {
					holder = delegate.cellForId(UITableView.this, viewType);
				}
				else {
					throw new IllegalArgumentException("Failed to create view holder ");
				}

				// The listeners capture the holder rather than a position, so the position is
				// looked up when the event fires, after any moves or insertions. Headers and
				// footers get no listeners.
				holder.itemView.setOnClickListener(v -> {
					onViewHolderSelected(holder);
				});

				holder.itemView.setOnLongClickListener(v -> {
					return onViewHolderLongClick(holder);
				});
			}

			return holder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// Header and footer titles are fetched from the delegate on each bind. A holder that
			// is not of the expected header or footer class is left unchanged.
			if(delegate != null) {
				IndexPath idx = getIndexPath(position);
				if(idx.isSection()) {
					if(idx.header && holder instanceof HeaderViewHolder) {
						((HeaderViewHolder) holder).update(isLight, delegate.titleForHeader(UITableView.this, idx.section));
					}
					else if(!idx.header && holder instanceof FooterViewHolder) {
						((FooterViewHolder) holder).update(isLight, delegate.titleForFooter(UITableView.this, idx.section));
					}
				}
				else if(idx.isChild() && childDelegate != null){
					childDelegate.updateChild(UITableView.this, holder, idx);
				}
				else {
					delegate.updateRow(UITableView.this, holder, idx);
				}
			}
		}
	}

	/**
	 * Walks the sections in layout order with a running counter: header, each row, that row's
	 * children when it is expanded, then the footer. For example, take one section with rows 0 and
	 * 1, where row 0 is expanded with 2 children: position 0 is the header, 1 is row 0, 2 and 3
	 * are its children, 4 is row 1 and 5 is the footer. Every call asks the delegates again.
	 */
	public IndexPath getIndexPath(int position) {
		if(delegate != null) {
			int counter = 0;
			for(int i = 0; i < delegate.numberOfSections(this); i ++) {
				if(position == counter) {
					return new IndexPath(i, true);
				}
				counter ++;
				for(int j = 0; j < delegate.numberOfRows(this, i); j ++) {
					IndexPath idx = new IndexPath(i, j);
					if(position == counter) {
						return idx;
					}
					counter ++;
					if(childDelegate != null && childDelegate.isExpanded(this, idx)) {
						int numChildren = childDelegate.numberOfChildren(this, idx);
						if(position >= counter && position < counter + numChildren) {
							return new IndexPath(i, j, position - counter);
						}
						counter += numChildren;
					}
				}
				if(position == counter) {
					return new IndexPath(i, false);
				}
				counter ++;
			}
		}

		// Reached when there is no delegate or the position is past the last item.
		throw new IllegalArgumentException("Failed to Find Row at " + position);
	}

	/**
	 * The inverse of getIndexPath, using the same walk. Matching relies on IndexPath.equals, so
	 * header and footer paths must be built with the (section, header) constructor, and row paths
	 * with the row and no child index.
	 */
	public int getPosition(IndexPath index) {
		if(delegate != null) {
			int counter = 0;
			for(int i = 0; i < delegate.numberOfSections(this); i ++) {
				if((new IndexPath(i, true)).equals(index)) {
					return counter;
				}
				counter ++;
				for(int j = 0; j < delegate.numberOfRows(this, i); j ++) {
					IndexPath idx = new IndexPath(i, j);
					if(idx.equals(index)) {
						return counter;
					}
					counter ++;
					if(childDelegate != null && childDelegate.isExpanded(this, idx)) {
						int numChildren = childDelegate.numberOfChildren(this, idx);
						// A child path matches only while its parent is expanded and its
						// childIndex is below the child count; otherwise the walk goes on and ends
						// in the exception.
						if(index.section == i && index.row == j && index.isChild() && index.childIndex < numChildren) {
							return counter + index.childIndex;
						}
						counter += numChildren;
					}
				}
				if((new IndexPath(i, false)).equals(index)) {
					return counter;
				}
				counter ++;
			}
		}

		throw new IllegalArgumentException("Failed to find position for IndexPath ");
	}

	/**
	 * Returns null when the item is not currently attached, as findViewHolderForAdapterPosition
	 * does; throws like getPosition when the path is not in the table.
	 */
	public RecyclerView.ViewHolder getCell(IndexPath index) {
		return findViewHolderForAdapterPosition(getPosition(index));
	}

	/**
	 * An inner class, so update can read the table's hasHeader and hasHeaderSeparator flags and
	 * its resources.
	 */
	class HeaderViewHolder extends RecyclerView.ViewHolder {

		TextView header;
		View separator;

		HeaderViewHolder(View v) {
			super(v);
			header = v.findViewById(android.R.id.text1);
			separator = v.findViewById(R.id.separator);
		}

		/**
		 * When hasHeader is false both the title and the separator are GONE; the separator is
		 * shown only when hasHeaderSeparator is also set.
		 */
		void update(boolean isLight, String text) {
			itemView.setBackgroundColor(isLight ? getResources().getColor(R.color.colorBackground) : getResources().getColor(R.color.tableBackground));
			separator.setVisibility(isLight ? View.INVISIBLE : View.VISIBLE);
			separator.setVisibility(hasHeader && hasHeaderSeparator ? View.VISIBLE : View.GONE);
			header.setVisibility(hasHeader ? View.VISIBLE : View.GONE);
			header.setText(text);
		}
	}

	class FooterViewHolder extends RecyclerView.ViewHolder {

		TextView footer;

		FooterViewHolder(View v) {
			super(v);
			footer = v.findViewById(android.R.id.text1);
		}

		void update(boolean isLight, String text) {
			itemView.setBackgroundColor(isLight ? getResources().getColor(R.color.colorBackground) : getResources().getColor(R.color.tableBackground));
			footer.setVisibility(hasFooter ? View.VISIBLE : View.GONE);
			footer.setText(text);
		}
	}

	/**
	 * A child goes to didSelectChild. A row is first offered to didSelectRow, and only when that
	 * returns false does an expandable row toggle. The toggle is announced as a change to the row
	 * plus an insert or removal of its children just after it, with the child count read after the
	 * toggle.
	 */
	private void onViewHolderSelected(RecyclerView.ViewHolder holder) {
		int position = holder.getAdapterPosition();
		if(position == -1) return;
		IndexPath idx = getIndexPath(position);
		if(idx.isChild()) {
			if(childDelegate != null) {
				childDelegate.didSelectChild(UITableView.this, idx);
			}
		}
		else if(delegate != null && !idx.isSection() && !delegate.didSelectRow(UITableView.this, idx)) {
			if(childDelegate != null && childDelegate.canExpand(UITableView.this, idx)) {
				childDelegate.toggle(UITableView.this, idx);
				adapter.notifyItemChanged(position);
				if(childDelegate.isExpanded(UITableView.this, idx)) {
					adapter.notifyItemRangeInserted(position + 1, childDelegate.numberOfChildren(UITableView.this, idx));
				}
				else {
					adapter.notifyItemRangeRemoved(position + 1, childDelegate.numberOfChildren(UITableView.this, idx));
				}
			}
		}
	}

	/**
	 * Returning true consumes the long press; false leaves it to the view's normal handling.
	 */
	private boolean onViewHolderLongClick(RecyclerView.ViewHolder holder) {
		if(editDelegate != null) {
			int position = holder.getAdapterPosition();
			if(position == -1) return false;
			IndexPath idx = getIndexPath(position);
			if(editDelegate.canLongPress(UITableView.this, idx)) {
				editDelegate.longPressedRow(UITableView.this, idx);
				return true;
			}
		}
		return false;
	}


	/**
	 * Required for any content. Its counts must always match what is shown, because every position
	 * lookup re-reads them.
	 */
	public UITableViewDelegate delegate;

	/**
	 * didSelectRow returns true when it handled the tap, which stops the row from expanding or
	 * collapsing.
	 */
	public interface UITableViewDelegate {
		int numberOfSections(UITableView tableView);
		int numberOfRows(UITableView tableView, int section);
		int cellLayoutId(UITableView tableView, IndexPath index);
		RecyclerView.ViewHolder cellForId(UITableView tableView, int id);
		void updateRow(UITableView tableView, RecyclerView.ViewHolder holder, IndexPath index);
		String titleForHeader(UITableView tableView, int section);
		String titleForFooter(UITableView tableView, int section);
		boolean didSelectRow(UITableView tableView, IndexPath index);
	}

	/**
	 * Optional; when it is null no row expands and no child items exist.
	 */
	public UITableViewChildDelegate childDelegate;

	/**
	 * isExpanded and numberOfChildren must agree with the insert and remove notifications the
	 * table sends after each toggle.
	 */
	public interface UITableViewChildDelegate {
		int numberOfChildren(UITableView tableView, IndexPath index);
		int childLayoutId(UITableView tableView, IndexPath index);
		boolean isExpanded(UITableView tableView, IndexPath index);
		boolean canExpand(UITableView tableView, IndexPath index);
		void toggle(UITableView tableView, IndexPath index);
		void didSelectChild(UITableView tableView, IndexPath index);
		void updateChild(UITableView tableView, RecyclerView.ViewHolder holder, IndexPath index);
	}

	/**
	 * When this is null, rows cannot be dragged, swiped, deleted or long-pressed.
	 */
	public UITableViewEditDelegate editDelegate;

	/**
	 * When verifyDelete returns true, the swiped row is kept. didDelete must remove the item from
	 * the data, so that the counts drop by one row or by a whole section.
	 */
	public interface UITableViewEditDelegate {
		boolean canLongPress(UITableView tableView, IndexPath index);
		void longPressedRow(UITableView tableView, IndexPath index);
		boolean canMove(UITableView tableView, IndexPath index);
		boolean checkMove(UITableView tableView, IndexPath startIndex, IndexPath endIndex);
		void moveRow(UITableView tableView, IndexPath fromIndex, IndexPath toIndex);
		boolean canDelete(UITableView tableView, IndexPath index);
		boolean verifyDelete(UITableView tableView, IndexPath index);
		void didDelete(UITableView tableView, IndexPath index);
	}
}
