/*
 * Base class for fragments that edit a primitive; by default they supply no primitive, report no
 * error and redraw nothing.
 */
package com.evletia.mobius.liveDemo;

import androidx.fragment.app.Fragment;

import com.c2.comm.model.schedule.Primitive;

public abstract class PrimitiveFragment extends Fragment {

    public Primitive primitive() {
        return null;
    }

    public boolean hasError() {
        return false;
    }

    public void updateDisplay() {}
}
