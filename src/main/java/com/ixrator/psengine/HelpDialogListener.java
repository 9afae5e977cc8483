/*
 * On a view click, builds and shows an alert whose text is decoded from a fixed string by the
 * billing manager, with a single positive button labelled with the cancel string that only closes
 * the dialog.
 */
package com.ixrator.psengine;

import android.app.AlertDialog;
import android.view.View;

import com.ixrator.polda2eng.R;

// Message dialog click handler
final class HelpDialogListener implements View.OnClickListener {
	private BillingManager owner;
	HelpDialogListener(BillingManager owner) {
		this.owner = owner;
	}
	@Override
	public final void onClick(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(owner.activity);
		// The message goes through the owner's decodeBase32 before display, so any replacement
		// text has to be stored in that same encoded form to show correctly.
		builder.setMessage(owner.decodeBase32("4G8FUSJPP69HMJJ4B8YJ7S3PMQ5CAZ39D26FFZ3IZBFCA7J6PRYJ7S3BZBUFH5QAN49MBJJNPGFHK4I9D298C4IBPL5F5JUE8JYZ9G3KP69RAJIQB22RK4IKDE8HY5SADSC73N2ABIYSCSTA4G8FUSJPP69RAJIQNM8YA6INDD5F44IIDQ2FKGIEMQGHY7IPPE5HCGQABQ8F5JJIZBFCA65DKP9HJ2DNZF1HKGIEMQSFC4IBPM9RHGICZB9F75UI6E2F94I8BGJC77IND2CHYDTBPDGYA7J6ZB9F9JXNBL5YAGXEBTGHC3QADD5HK7FI6M9R4JSABLFF12DUZFMRK5XEEZ9M6SIEMQ8CAGXED26FHSTADTCF4JXNP25FH5HI869RAJJXB258A4IQMQGRPJHI6ECH7STADQ8CA5JQZF1HT9GGEZ9MCJXXB29FZZ3IZBFCAJXENT5RMZ36ZBF84STAN3Q557J3PE8PRNTABQ88HGILBA9RPSTADIYSCSTB"));
		builder.setPositiveButton(owner.activity.getString(R.string.cancel), new NoOpDialogListener(this));
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
