package com.instabug.library.screenshot.instacapture

import android.app.Activity
import android.graphics.Rect
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import java.util.concurrent.Future

internal interface ViewRectsProvider {

    /**
     * Defaults come from the service locator, so callers may override only the filter or only the
     * mapper.
     */
    companion object ViewRectsProviderFactory {

        /**
         * @param viewsFilter The [ViewsFilter] that is applied during the view traversal, the matching views are mapped into the view rects that will be returned.
         * @param viewToRectMapper The [ViewToRectMapper] to be used to map views into rect.
         * @return A [ViewRectsProvider] using the given filter and mapper.
         */
        fun create(
            viewsFilter: ViewsFilter = CoreServiceLocator.getComposedViewsFilter(),
            viewToRectMapper: ViewToRectMapper = CoreServiceLocator.getViewsToRectMapper()
        ): ViewRectsProvider {
            // Each call returns a new collector bound to the given filter and mapper.
            return ViewRectsCollector(viewsFilter, viewToRectMapper)
        }
    }

    /**
     * @param activity The [Activity] to collect the view rects from.
     * @return The [Future] of the view rectangles that was captured from the given [Activity].
     */
    fun captureRectsAsync(activity: Activity): Future<List<Rect>>
}
