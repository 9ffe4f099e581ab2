/*
 * Implemented by the host activity: demo fragments report each edited primitive and fetch the
 * devices of a type.
 */
package com.evletia.mobius.liveDemo;

import com.c2.comm.M;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.schedule.Primitive;
import com.c2.comm.utilities.List;

public interface LiveDemoDelegate {
    void primitiveChanged(Primitive primitive);

    List<TDevice> devices(M.PrimitiveType type);
}
