/*
 * Dialog button handler with an empty body, so pressing the button only closes the dialog.
 */
package com.ixrator.psengine;

import android.content.DialogInterface;

// Dialog close listener performer
final class NoOpDialogListener implements DialogInterface.OnClickListener {
	NoOpDialogListener(HelpDialogListener parent) {}
    @Override
	public final void onClick(DialogInterface dialog, int which) {
	}
}
