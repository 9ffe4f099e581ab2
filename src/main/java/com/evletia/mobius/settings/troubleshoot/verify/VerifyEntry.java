/*
 * Tracks verification of one device against the features it supports: items holds the class names
 * of the supported Feature types, loaded records a pass or fail per feature name, and busy,
 * failed, success and progress summarise them. unloadedFeature gives the next feature that has no
 * result yet.
 */
package com.evletia.mobius.settings.troubleshoot.verify;

import androidx.annotation.NonNull;

import com.c2.comm.model.BasicInfoProcess;
import com.c2.comm.model.Feature;
import com.c2.comm.model.TDevice;
import com.c2.comm.utilities.List;

import org.javatuples.Pair;

public class VerifyEntry {

    Boolean attrsLoaded = null;
    List<Pair<String, Boolean>> loaded = new List<>();
    List<String> resave = new List<>();
    boolean collapsed = true;
    public final TDevice device;
    public final List<String> items;

    VerifyEntry(final @NonNull TDevice d) {
        this.device = d;
        // The supported features are fixed when the entry is created and kept as class names.
        this.items = Feature.all().filter(c -> Feature.checkSupport(c, d)).map(Class::getName);
    }

    public double progress() {
        // For example, 3 results out of 4 items gives 0.75; with no items, 0.0 / 0 gives NaN.
        return (double)this.loaded.size() / this.items.size();
    }

    public boolean failed() {
        // Also fails when any supported feature object held by the device reports dirty, even if
        // every load passed.
        return this.loaded.contains(f -> !f.getValue1()) ||
                this.getClassItems().contains(c -> this.device.get(c) != null && this.device.get(c).dirty());
    }

    public boolean success() {
        return this.loaded.size() == this.items.size() && !this.failed();
    }

    boolean busy() {
        return this.loaded.size() < this.items.size();
    }

    Class<? extends Feature> unloadedFeature() {
        // Returns the first item, in items order, with no recorded result, or null when every item
        // has one.
        return this.getClassItems().find(c -> !this.loaded.contains(l -> l.getValue0().equals(c.getName())));
    }

    List<Class<? extends Feature>> getClassItems() {
        return this.items.map(s -> {
            try {
                // A name that cannot be resolved maps to BasicInfoProcess rather than being
                // dropped, so the list stays as long as items.
                return (Class<? extends Feature>) Class.forName(s);
            }
            catch (Exception e) {
                e.printStackTrace();
                return BasicInfoProcess.class;
            }
        });
    }

    public boolean isLoaded(final @NonNull Class<? extends Feature> feature) {
        final Pair<String, Boolean> pair = this.loaded.find(l -> l.getValue0().equals(feature.getName()));
        // A missing pair or a null result both count as not loaded.
        return pair != null && pair.getValue1() != null && pair.getValue1();
    }

}
