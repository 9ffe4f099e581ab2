/*
 * Tracks one device's neighbour query: whether it loaded, which tank devices it reported and each
 * one's reported age, summed up as busy, failed or success.
 */
package com.evletia.mobius.settings.troubleshoot.identity;

import androidx.annotation.NonNull;

import com.c2.comm.model.TDevice;
import com.c2.comm.utilities.List;

import org.javatuples.Pair;

public class IdentityEntry {

    Boolean loaded = null;
    final List<Pair<String, Integer>> lastSeen = new List<>();
    public final List<String> items = new List<>();
    boolean collapsed = true;
    public final TDevice device;

    IdentityEntry(final @NonNull TDevice d) {
        this.device = d;
    }

    public boolean failed() {
        // Fails on a false load, or when any stored age is above 300000 (5 × 60 × 1000), compared
        // as a signed int.
        return (this.loaded != null && !this.loaded) || this.lastSeen.contains(p -> p.getValue1() > 5 * 60 * 1000);
    }

    public boolean success() {
        return this.loaded != null && this.loaded && !this.failed();
    }

    boolean busy() {
        return this.loaded == null;
    }

}
