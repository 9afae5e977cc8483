/*
 * Drives the purchase and restore flows through the running activity, using the fake
 * playstore.Billing to set support, bought and owned products and to build the store's answers.
 * Each test scripts engine requests with game, opens the screens with frame, and reads the outcome
 * from the native event log. The expected events are 6 after a successful purchase, 7 after a
 * purchase that ends unbought, 11 for each answered restore, and 12 when a restore ends without an
 * answer.
 */
package com.ixrator.psengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.ixrator.polda2eng.R;

import org.junit.Test;

import playstore.Billing;

public class BillingTest extends Phone {
	/**
	 * Taps Buy and returns the intent the activity started for a result, so that it can be
	 * answered later.
	 */
	private Intent buy() {
		click(R.id.purchaseBuy);
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	/** The store's purchase screen, another app, hands its answer back. */
	private void answer(Intent buy) {
		// Answers as the store would, then idles so that the work the answer queues has run before
		// the asserts.
		shadowOf(activity).receiveResult(buy, Activity.RESULT_OK, Billing.answer(buy));
		idle();
	}

	private boolean owned() {
		return activity.getProduct(0).purchased.get();
	}

	private int events(int event) {
		try {
			// Counts occurrences of the event by splitting on its prefix: n matches give n+1
			// pieces, e.g. two matches give 3 pieces and return 2. The trailing space keeps event
			// 1 from matching 11, and a log that cannot be read returns -1.
			return log().split("nativeEvent " + event + " ").length - 1;
		} catch (java.io.IOException e) {
			return -1;
		}
	}

	/** The engine's request reaches the UI thread, but what that starts has not run yet. */
	private void request() {
		// One frame queues the engine's request on the main looper, and runOneTask runs just that
		// task; a restore has then shown its screen, but its posted inventory query is still
		// waiting.
		activity.glSurface.renderer.onDrawFrame();
		shadowOf(Looper.getMainLooper()).runOneTask();
	}

	@Test
	public void purchaseFromTheEngineEndsBoughtOrNot() throws Exception {
		// Two purchase requests followed by a query of the product's state.
		game("SetOpenGLState 0", "SetOpenGLState 0", "GetOpenGLState 0");
		frame();
		assertEquals("Full game", text(R.id.purchaseTitle));
		assertEquals("cca $0.99", text(R.id.purchaseDescription));
		// Without setBought, the store's answer is not a purchase, so the game returns with event
		// 7 and the product stays unowned.
		answer(buy());
		assertSame(activity.glSurface, content());
		awaitLog("nativeEvent 7 0 0");
		assertFalse(owned());

		frame();
		Billing.setBought(PRODUCT, true);
		answer(buy());
		awaitLog("nativeEvent 6 0 0");
		assertTrue(owned());
		frame();
		// After the second purchase, the state query answers 1.
		assertTrue(log().contains("GetOpenGLState 0 = 1\n"));
	}

	@Test
	public void backReturnsToTheGameAndHelpShowsItsTextAsItStands() throws Exception {
		game("SetOpenGLState 0");
		frame();
		click(R.id.purchaseHelp);
		// The help dialog shows the stored text unchanged, which is checked by its opening
		// characters.
		assertTrue(message(dialog()).startsWith("4G8FUSJPP69HMJJ4B8YJ7S3PMQ5CAZ39D26FFZ3I"));
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		click(R.id.purchaseBack);
		assertSame(activity.glSurface, content());
		awaitLog("nativeEvent 7 0 0");
	}

	@Test
	public void withoutBillingBuyShowsADialogAndRestoreEndsAtOnce() throws Exception {
		Billing.setSupported(false);
		game("SetOpenGLState 0", "GetOpenGLStateQueue");
		frame();
		click(R.id.purchaseBuy);
		assertEquals(app.getString(R.string.billing_unavailable), message(dialog()));
		// No buy intent is started when setup has failed.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertSame(activity.glSurface, content());
		awaitLog("nativeEvent 7 0 0");
		frame();
		// The queued restore ends at once with event 12, without opening a screen or starting a
		// query.
		awaitLog("nativeEvent 12 0 0");
	}

	@Test
	public void restoreSetsOrClearsOwnedProductsAndBackEndsIt() throws Exception {
		Billing.setOwned(PRODUCT, true);
		// The first two restores each answer with event 11 and set or clear the owned flag as the
		// store reports; the third is held part-way by request so that Back can end it.
		game("GetOpenGLStateQueue", "GetOpenGLStateQueue", "GetOpenGLStateQueue");
		frame();
		awaitLog("nativeEvent 11 0 0");
		assertTrue(owned());
		Billing.setOwned(PRODUCT, false);
		frame();
		assertFalse(owned());
		await(() -> events(11) == 2);

		request();
		assertEquals(View.GONE, activity.findViewById(R.id.purchaseBuy).getVisibility());
		click(R.id.purchaseBack);
		awaitLog("nativeEvent 12 0 0");
		// Back ended the restore with event 12, and the query still waiting did not add a third
		// event 11.
		assertEquals(2, events(11));
	}

	@Test
	public void otherResultsAreLeftToTheActivityAndLateAnswersAfterDestroyChangeNothing() throws Exception {
		game("SetOpenGLState 0", "GetOpenGLStateQueue");
		frame();
		Intent intent = buy();
		// A result with another request code is not the helper's, so the purchase screen stays up.
		shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, Billing.answer(intent));
		idle();
		assertNotSame(activity.glSurface, content());
		// The matching answer arriving afterwards still closes the screen.
		answer(intent);
		assertSame(activity.glSurface, content());

		Billing.setOwned(PRODUCT, true);
		request();
		// Destroys the activity while a restore's query is still waiting; the asserts show the
		// helper released and the late answer setting nothing.
		controller.pause().stop().destroy();
		idle();
		assertNull(activity.resultHandler.billingHelper);
		assertFalse(owned());
		assertTrue(activity.movieActive);
	}
}
