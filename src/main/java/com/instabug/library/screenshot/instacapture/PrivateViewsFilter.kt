/*
 * Matches a view when its id equals the id of any view registered as private in the settings; when
 * no private views are registered, nothing matches.
 */
package com.instabug.library.screenshot.instacapture

import android.view.View
import com.instabug.library.settings.SettingsManager

internal object PrivateViewsFilter : ViewsFilter {

    override fun filter(view: View?): Boolean {
        val privateViews = SettingsManager.getInstance().privateViews
        if (privateViews.isNotEmpty()) {
            for (target in privateViews) {
                if (view?.id == target?.id) {
                    return true
                }
            }
        }

        return false
    }
}
