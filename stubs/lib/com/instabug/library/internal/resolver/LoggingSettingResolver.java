// Stand-in for an Instabug SDK internal that the served SDK holds only under another name: called members only.
package com.instabug.library.internal.resolver;

/** No logging settings reach this host from a server, so callers take their defaults. */
public class LoggingSettingResolver {
    private static final LoggingSettingResolver INSTANCE = new LoggingSettingResolver();

    public static LoggingSettingResolver getInstance() {
        return INSTANCE;
    }

    public LoggingSettings getLoggingSettings() {
        return null;
    }

    public interface LoggingSettings {
        long getMaxFileSize();

        long getMaxLogSize();
    }
}
