/*
 * Receives an update run's per-item state changes, overall progress and single final result, and
 * supplies the run's Context.
 */
package com.c2.comm.otap;

import android.content.Context;

import com.c2.comm.M;
import com.c2.comm.model.TDevice;

public interface OtapDelegate {
    void otapState(TDevice device, M.FirmwareType firmware, OtapUpdate.State state);

    void otapProgress(TDevice device, M.FirmwareType firmware, double progress);

    void otapFinished(TDevice device, OtapUpdate.FinishState finishState);

    Context context();
}
