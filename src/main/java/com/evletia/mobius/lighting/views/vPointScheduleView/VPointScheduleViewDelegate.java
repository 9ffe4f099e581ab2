/*
 * Declares the callbacks a point-schedule view sends to its owner, covering value edits, graph and
 * schedule changes, playback requests and sharing.
 */
package com.evletia.mobius.lighting.views.vPointScheduleView;

import com.c2.comm.M;

public interface VPointScheduleViewDelegate {
	void editKelvin();
	void editIntensity(M.VisualID visualID);
	void getIntensity();
	void getSwatchName();
	void graphStateChanged();
	void scheduleChanged();
	void pointChanging();
	void play(short milliseconds, M.SchedulePlaybackDuration duration, M.SchedulePlaybackAction action);
	void sharePressed();
}
