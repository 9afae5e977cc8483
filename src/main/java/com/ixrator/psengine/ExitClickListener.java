/*
 * Dialog button handler that finishes the PSEngine activity, whichever button was pressed.
 */
package com.ixrator.psengine;

import android.content.DialogInterface;

// Closes the activity
final class ExitClickListener implements DialogInterface.OnClickListener {
	private PSEngine engine;
	ExitClickListener(PSEngine engine) {
		this.engine = engine;
	}
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		engine.finish();
	}
}
