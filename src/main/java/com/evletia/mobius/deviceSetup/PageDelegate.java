/*
 * Each page reports through isValid whether its input is complete, as AddTankFragment does for its
 * Next button.
 */
package com.evletia.mobius.deviceSetup;

/**
 * A page of a PagerActivity: it gets the pager's controller, is told when it becomes the shown
 * page, and gives the title and subtitle shown above it.
 */
public interface PageDelegate {
    void setPageInterface(PagerControllerDelegate delegate);
    void setCurrent(boolean current);
    boolean getCurrent();
    boolean isValid();
    int getTitleId();
    int getSubtitleId();
}
