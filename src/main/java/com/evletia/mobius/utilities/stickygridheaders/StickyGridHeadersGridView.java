/*
 * Displays a sectioned adapter as a one-column GridView in which each line is either a header view
 * or a LinearLayout of item cells. setAdapter wraps a StickyGridHeadersBaseAdapter in RowAdapter.
 * RowAdapter flattens the sections into Row records and rebuilds them when the wrapped adapter
 * reports a change. With an automatic column count, it also rebuilds when the width changes. The
 * grid's own item click listener is kept for header lines. Item listeners set through the
 * overridden setters are stored here and attached to each cell in RowAdapter.getView.
 */
package com.evletia.mobius.utilities.stickygridheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid of items under section headers. Each header takes a full row; the items of its section
 * follow in rows of getNumColumns() cells (with auto_fit, one column per 160 dp). Item clicks and
 * long clicks report the item's position in the wrapped adapter; header clicks report the
 * header's index as the id.
 */
public class StickyGridHeadersGridView extends GridView {

    public interface OnHeaderClickListener {
        void onHeaderClick(AdapterView<?> parent, View view, long id);
    }

    private int mColumns;
    private RowAdapter mRows;
    private OnItemClickListener mItemClick;
    private OnItemLongClickListener mItemLongClick;
    private OnHeaderClickListener mHeaderClick;

    public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This listener is registered on the superclass because setOnItemClickListener is
        // overridden to only store a listener. Grid positions index RowAdapter's rows, and only
        // header rows reach the header listener, with their section index as the id.
        super.setOnItemClickListener((parent, view, position, id) -> {
            Row row = mRows.rows.get(position);
            if (row.header >= 0 && mHeaderClick != null)
                mHeaderClick.onHeaderClick(this, view, row.header);
        });
    }

    /**
     * The requested column count is kept for the item rows; the grid itself shows one row per line.
     */
    @Override
    public void setNumColumns(int numColumns) {
        // A value of 0 or below, such as GridView.AUTO_FIT, makes columns() derive the count from
        // the width.
        mColumns = numColumns;
        // Every grid line holds a whole header or a whole row of cells, so the GridView itself
        // always uses one column.
        super.setNumColumns(1);
    }

    private int columns() {
        if (mColumns > 0) return mColumns;
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, getResources().getDisplayMetrics());
        // For example, a 1080 px wide view at density 3 gives 160 dp = 480 px, and 1080 / 480 = 2
        // columns. Before layout the width is 0, so the count falls back to 1.
        return Math.max(1, (int) (getWidth() / px));
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Any other adapter is passed through unwrapped and mRows stays null, so the sectioned
        // lines and the width-driven rebuild are off.
        mRows = adapter instanceof StickyGridHeadersBaseAdapter ? new RowAdapter((StickyGridHeadersBaseAdapter) adapter) : null;
        super.setAdapter(mRows != null ? mRows : adapter);
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        // The listener is not handed to GridView, because item lines are disabled there. Each
        // cell's own click handler calls it with the item's position in the wrapped adapter.
        mItemClick = listener;
    }

    @Override
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        mItemLongClick = listener;
    }

    public void setOnHeaderClickListener(OnHeaderClickListener listener) {
        mHeaderClick = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The rebuild is posted to run after the current size change, and only when the count is
        // automatic. Height-only changes leave the count as it is.
        if (mRows != null && mColumns <= 0 && w != oldw) post(mRows::notifyDataSetChanged);
    }

    /**
     * A line of the grid: a header (header >= 0), or count items from start.
     */
    private static class Row {
        /**
         * A header of -1 marks an item line. In that case, start is the first item's position in
         * the wrapped adapter and count is the number of filled cells.
         */
        int header = -1;
        int start;
        int count;
    }

    private class RowAdapter extends BaseAdapter {

        final StickyGridHeadersBaseAdapter adapter;
        final List<Row> rows = new ArrayList<>();

        RowAdapter(StickyGridHeadersBaseAdapter adapter) {
            this.adapter = adapter;
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    // This goes through the overridden notifyDataSetChanged, so rows are rebuilt
                    // before the grid hears of the change.
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
            // If the width is still 0 here, an automatic count builds one-column lines until
            // onSizeChanged posts a rebuild.
            build();
        }

        private void build() {
            rows.clear();
            int cols = columns();
            int position = 0;
            // Each header line is followed by ceil(n / cols) item lines. With 3 columns and
            // sections of 7 and 2 items, the rows are H0, [0-2], [3-5], [6], H1, [7-8]. An empty
            // section yields only its header line.
            for (int h = 0; h < adapter.getNumHeaders(); h++) {
                Row header = new Row();
                header.header = h;
                rows.add(header);
                int n = adapter.getCountForHeader(h);
                for (int i = 0; i < n; i += cols) {
                    Row row = new Row();
                    row.start = position + i;
                    row.count = Math.min(cols, n - i);
                    rows.add(row);
                }
                // The running offset lets start index the wrapped adapter's flat item list across
                // sections.
                position += n;
            }
        }

        @Override
        public void notifyDataSetChanged() {
            build();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Row getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 for headers and type 1 for item lines keep their recycled views apart, so an
            // item line's convertView is a line built earlier.
            return rows.get(position).header >= 0 ? 0 : 1;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Only header lines are enabled. Item cells take clicks through their own listeners.
            return rows.get(position).header >= 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Row row = rows.get(position);
            if (row.header >= 0)
                return adapter.getHeaderView(row.header, convertView, parent);

            // A recycled line's old children are detached but kept, so each column can offer its
            // previous cell back to the wrapped adapter as convertView.
            LinearLayout line = convertView instanceof LinearLayout ? (LinearLayout) convertView : new LinearLayout(getContext());
            List<View> old = new ArrayList<>();
            for (int i = 0; i < line.getChildCount(); i++) old.add(line.getChildAt(i));
            line.removeAllViews();

            for (int i = 0; i < columns(); i++) {
                // Filler cells are tagged with this adapter and are never handed to the wrapped
                // adapter.
                View recycled = i < old.size() && old.get(i).getTag() != this ? old.get(i) : null;
                View cell;
                if (i < row.count) {
                    final int itemPosition = row.start + i;
                    cell = adapter.getView(itemPosition, recycled, line);
                    cell.setOnClickListener(v -> {
                        if (mItemClick != null)
                            mItemClick.onItemClick(StickyGridHeadersGridView.this, v, itemPosition, adapter.getItemId(itemPosition));
                    });
                    // The long click is consumed only when a listener is set and it returns true.
                    cell.setOnLongClickListener(v -> mItemLongClick != null
                            && mItemLongClick.onItemLongClick(StickyGridHeadersGridView.this, v, itemPosition, adapter.getItemId(itemPosition)));
                } else {
                    // Blank fillers pad a short last line, so its cells keep the widths of a full
                    // line.
                    cell = new View(getContext());
                    cell.setTag(this);
                }
                ViewGroup.LayoutParams params = cell.getLayoutParams();
                // Zero width with weight 1 splits the line equally among the columns. The cell's
                // own height is used when it has layout params, otherwise it wraps its content.
                line.addView(cell, new LinearLayout.LayoutParams(0, params != null ? params.height : LayoutParams.WRAP_CONTENT, 1));
            }
            return line;
        }
    }
}
