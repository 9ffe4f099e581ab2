// Stand-in for an Instabug SDK internal that the served SDK holds only under another name: called members only.
package com.instabug.library.invocation.invoker.screenshotcaptorregistery;

import android.app.Activity;

public interface ScreenCaptureRegistry {
    void register(Activity activity);

    void unregister(Activity activity);
}
