/*
 * Routes numbered messages into PSEngine on this handler's looper: 0 stores the native state and
 * sets up the surface, 1 and 2 mark a movie active and then start a purchase (product from arg1)
 * or a restore, 4 turns the sensor on when arg1 is non-zero, 5 runs completion handling, and 3 or
 * any other code is ignored.
 */
package com.ixrator.psengine;

import android.os.Handler;
import android.os.Message;

// Main thread event dispatcher
final class EngineHandler extends Handler {
	private PSEngine engine;
	EngineHandler(PSEngine engine) {
		this.engine = engine;
	}
	@Override
	public final void handleMessage(final Message msg) {
		if (msg.what == 0) {
			engine.movie = (NativeState) msg.obj;
			engine.setupSurface();
		} else if (msg.what == 1) {
			engine.movieActive = true;
			engine.resultHandler.startPurchase(msg.arg1);
		} else if (msg.what == 2) {
			engine.movieActive = true;
			engine.resultHandler.restorePurchases();
		} else if (msg.what == 3) {
			// Nothing to do on this side
		} else if (msg.what == 4) {
			engine.setSensorEnabled(msg.arg1 != 0);
		} else if (msg.what == 5) {
			engine.onCompletion(null);
		}
	}
}
