/*
 * Any touch on the view, if the engine has a media player, stops and resets it and then runs the
 * engine's completion handling; the touch is always reported as consumed.
 */
package com.ixrator.psengine;

import android.view.MotionEvent;
import android.view.View;

// Sound interruption handler
final class StopSoundTouchListener implements View.OnTouchListener {
	private PSEngine engine;
	StopSoundTouchListener(PSEngine engine) {
		this.engine = engine;
	}
	@Override
	public final boolean onTouch(View v, MotionEvent ev) {
		if (engine.mediaPlayer != null) {
			engine.mediaPlayer.stop();
			engine.mediaPlayer.reset();
			engine.onCompletion(null);
		}
		return true;
	}
}
