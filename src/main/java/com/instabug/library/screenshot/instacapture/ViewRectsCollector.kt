/*
 * Collects screen rectangles for the views of an activity that match a filter. Root views are
 * walked depth first. A matching view is mapped to one rect and its children are not visited,
 * while a non-matching group is searched further. Each rect is then shifted left by the width of
 * the left cutout.
 */
package com.instabug.library.screenshot.instacapture

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import com.instabug.library.instacapture.screenshot.FieldHelper
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.util.ScreenUtility
import java.util.concurrent.Future
import java.util.concurrent.FutureTask

internal class ViewRectsCollector(
    private val viewsFilter: ViewsFilter,
    private val mapper: ViewToRectMapper
) : ViewRectsProvider {

    override fun captureRectsAsync(activity: Activity): Future<List<Rect>> {
        // Rects are collected on the UI thread, so the view hierarchy is read where it is changed.
        val task = FutureTask<List<Rect>> {
            collectRects(activity)
        }
        // runOnUiThread runs the task at once when already on the UI thread; otherwise the task is
        // posted, and get blocks until it has run.
        activity.runOnUiThread(task)
        return task
    }

    private fun collectRects(activity: Activity): List<Rect> {
        val rootViews = FieldHelper.getRootViews(activity, CoreServiceLocator.getIgnoredViewsIds())
        val rects = mutableListOf<Rect>()
        for (rootView in rootViews) {
            val decorView = rootView.view
            collectViewRects(decorView, rects)
        }
        for (rect in rects) {
            adjustForCutout(activity, rect)
        }
        return rects
    }

    private fun collectViewRects(view: View, list: MutableList<Rect>) {
        if (viewsFilter.filter(view)) {
            list.add(mapper.map(view))
        } else if (view is ViewGroup) {
            val viewGroup = view as ViewGroup
            val viewCount = viewGroup.childCount
            for (i in 0 until viewCount) {
                val child = viewGroup.getChildAt(i)
                collectViewRects(child, list)
            }
        }
    }

    private fun adjustForCutout(activity: Activity, rect: Rect) {
        val leftCutout = ScreenUtility.getLeftCutoutIfApplicable(activity)
        // For example, with a 40px left cutout, a rect spanning 100 to 300 becomes 60 to 260, and
        // top and bottom stay unchanged.
        rect.left -= leftCutout
        rect.right -= leftCutout
    }
}
