/*
 * Callbacks a side view sends upward about point edits and intensity or kelvin editing.
 */
package com.evletia.mobius.lighting.views.vPointScheduleView;

import com.c2.comm.M.VisualID;

public interface VPSideViewDelegate {

	void pointChanging();
	void pointChanged();
	void editIntensity(VisualID vid);
	void editKelvin();
}
