/*
 * Callbacks that a schedule view sends to its owner for its two edit actions and for schedule
 * changes.
 */
package com.evletia.mobius.lighting.views;

public interface RScheduleViewDelegate {
    void edit2Pressed();
    void editPressed();

    void scheduleChanged();

}
