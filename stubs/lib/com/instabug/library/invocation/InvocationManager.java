// Stand-in for an Instabug SDK internal that the served SDK holds only under another name: called members only.
package com.instabug.library.invocation;

import com.instabug.library.internal.servicelocator.CoreServiceLocator;
import com.instabug.library.settings.SettingsManager;

public class InvocationManager {
    private static final InvocationManager INSTANCE = new InvocationManager();

    public static InvocationManager getInstance() {
        return INSTANCE;
    }

    public InstabugInvocationEvent[] getCurrentInstabugInvocationEvents() {
        return SettingsManager.getInstance().getInstabugInvocationEvents();
    }

    public void getInvocationRequested() {
        CoreServiceLocator.getInvocationManagerContract().getInvocationRequested();
    }
}
