// Stand-in for an Instabug SDK internal that the served SDK holds only under another name: called members only.
package com.instabug.library.sessionreplay.configurations;

public interface SessionReplayConfigurationsProvider {
    float getScreenshotsCompressionQuality();
}
