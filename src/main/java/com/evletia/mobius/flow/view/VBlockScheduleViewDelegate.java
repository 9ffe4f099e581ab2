package com.evletia.mobius.flow.view;

import com.c2.comm.model.TDevice;
import com.c2.comm.model.schedule.Point;

/**
 * Simple listener to allow communication with {@link VBlockScheduleView}.
 */
public interface VBlockScheduleViewDelegate {

    /**
     * Device the schedule view edits; the view reads it from the delegate.
     */
    TDevice getDevice();

    /**
     * This method is called when a block is added.
     *
     * @param point The newly added block.
     */
    void blockAdded(Point point);

    /**
     * Called when a block is moved.
     */
    void blockMoved();

    /**
     * Called once a selected block's time edit is done; selectedBlockTimeChanging fires during the
     * edit.
     */
    void selectedBlockTimeChanged();

    void selectedBlockTimeChanging();

    void blockDeleted();

    void selectionChanged();
}
