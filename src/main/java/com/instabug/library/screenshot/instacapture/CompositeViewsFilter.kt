/*
 * Combines several view filters so that a view matches if any one of them matches; checking stops
 * at the first match.
 */
package com.instabug.library.screenshot.instacapture

import android.view.View

internal class CompositeViewsFilter(filters: Collection<ViewsFilter>) : ViewsFilter {

    private val filters = filters.toMutableSet()

    override fun filter(view: View?): Boolean {
        for (filter in filters) {
            if (filter.filter(view)) {
                return true
            }
        }

        return false
    }
}
