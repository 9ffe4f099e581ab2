/*
 * Declares what the sticky-header grid reads from a sectioned data set: the number of sections,
 * each section's item count and a view for each header, on top of ListAdapter's views for single
 * items.
 */
package com.evletia.mobius.utilities.stickygridheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * An adapter whose items are split into sections, each shown under a header in a
 * StickyGridHeadersGridView. The items of header 0 come first, then those of header 1, and so on.
 */
public interface StickyGridHeadersBaseAdapter extends ListAdapter {

    int getCountForHeader(int header);

    int getNumHeaders();

    View getHeaderView(int header, View convertView, ViewGroup parent);
}
