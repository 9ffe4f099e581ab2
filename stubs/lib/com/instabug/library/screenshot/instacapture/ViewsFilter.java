// Stand-in for an Instabug SDK internal that the served SDK holds only under another name: called members only.
package com.instabug.library.screenshot.instacapture;

import android.view.View;

public interface ViewsFilter {
    boolean filter(View view);
}
