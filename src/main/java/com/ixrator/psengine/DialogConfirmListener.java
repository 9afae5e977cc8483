/*
 * Dialog button handler that, when built with finishOnConfirm true, sends a false video event to
 * the billing manager's activity; otherwise the click has no effect.
 */
package com.ixrator.psengine;

import android.content.DialogInterface;

// Dialog button listener
final class DialogConfirmListener implements DialogInterface.OnClickListener {
	private BillingManager owner;
	private boolean finishOnConfirm;
	DialogConfirmListener(BillingManager owner, boolean finishOnConfirm) {
		this.owner = owner;
		this.finishOnConfirm = finishOnConfirm;
	}
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (finishOnConfirm)
			owner.activity.sendVideoEvent(false);
	}
}
