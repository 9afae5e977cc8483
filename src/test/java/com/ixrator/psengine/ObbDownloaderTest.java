/*
 * Checks the start-up and download flow of the game's expansion-file screen under Robolectric, on
 * the phone that Phone prepares before each test: one mounted card with its obb dir, Wi-Fi, and no
 * granted storage permission. Each test shapes storage, permissions, saved card or network, calls
 * launch to build the activity, then reads the latest alert dialog and the ready or progress
 * screen, answering dialogs with click. Shadow state such as added cards, killed processes and
 * granted permissions stays across launches within a test, so later steps build on earlier ones.
 * The last test calls ObbDownloader's formatSize, describeStorage, remainingBytes and
 * updateProgress directly on a hand-filled instance.
 */
package com.ixrator.psengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixrator.compat.PermissionHelper;
import com.ixrator.polda2eng.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

public class ObbDownloaderTest extends Phone {
	/**
	 * The directory the renderer loads from; the start-up tests expect the chosen card's obb dir
	 * with a trailing slash.
	 */
	private String gameDir() {
		return ReflectionHelpers.getField(activity.glSurface.renderer, "dataDir");
	}

	/**
	 * Saves a card index under ChosenCard; commit writes it at once, so the next launch reads it.
	 */
	private static void chooseCard(int index) {
		RuntimeEnvironment.getApplication().getSharedPreferences("Polda2Eng", Context.MODE_PRIVATE).edit().putInt("ChosenCard", index).commit();
	}

	@Test
	public void storagePermissionIsAskedWhereStorageIsBroken() throws Exception {
		// With the cards cleared and storage permission not granted, launch can only ask for
		// storage, and the negative button ends the activity.
		ShadowEnvironment.reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		launch();
		assertEquals(app.getString(R.string.sd_title), shadowOf(dialog()).getTitle());
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());

		launch();
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, asked);
		// A direct request records its own code, 7, as the last request.
		PermissionHelper.requestPermission(activity, asked, 7);
		assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
		shadowOf(activity.getApplication()).grantPermissions(asked);
		// Granted while there is still no card, the result kills the process.
		activity.onRequestPermissionsResult(0, asked, new int[] { PackageManager.PERMISSION_GRANTED });
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		// Killed processes are kept in shared shadow state, so they are cleared before the third
		// launch checks that none was killed.
		ShadowProcess.clearKilledProcesses();
		shadowOf(activity.getApplication()).denyPermissions(asked);
		launch();
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		shadowOf(activity.getApplication()).grantPermissions(asked);
		// Here a card appears before the result arrives, so the same grant goes on to the ready
		// screen without a kill.
		card = addCard("card0");
		activity.onRequestPermissionsResult(0, asked, new int[] { PackageManager.PERMISSION_GRANTED });
		idle();
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonReady0).getVisibility());
	}

	@Test
	public void startUpUsesTheCardWithCompleteFilesAndCleansUp() throws Exception {
		// Card0 gets a 1000-byte main file and a stray obb, card1 a complete one, card2 one byte
		// too long. Only card1 matches MAIN_SIZE exactly, so it is used and saved as ChosenCard 1.
		File second = addCard("card1");
		File shorter = mainFile(card, 1000);
		File stray = new File(obbDir(card), "old.obb");
		stray.createNewFile();
		mainFile(second, MAIN_SIZE);
		File longer = mainFile(addCard("card2"), MAIN_SIZE + 1);
		File cache = app.getExternalFilesDir(null);
		File save = new File(cache, "game.sav"), temp = new File(cache, "main_1.tmp");
		save.createNewFile();
		temp.createNewFile();
		launch();
		assertEquals(obbDir(second) + "/", gameDir());
		assertEquals(1, activity.getPreferences(Context.MODE_PRIVATE).getInt("ChosenCard", 0));
		// The short file survives; the stray obb, the too-long file and the .tmp in the files dir
		// are deleted, while game.sav is kept.
		assertTrue(shorter.exists() && save.exists());
		assertFalse(stray.exists() || temp.exists() || longer.exists());
	}

	@Test
	public void theSavedCardWinsWhereSeveralHoldTheFiles() throws Exception {
		// Two cards hold complete files and ChosenCard is 0 by default, so card0 is used.
		mainFile(card, MAIN_SIZE);
		mainFile(addCard("card1"), MAIN_SIZE);
		launch();
		assertEquals(obbDir(card) + "/", gameDir());
	}

	@Test
	public void unusableStorageClosesTheApp() throws Exception {
		// The state name follows the message in quotes with no space: 'removed'.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		launch();
		assertEquals(app.getString(R.string.card_unavailable) + "'removed'", message(dialog()));
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_SHARED);
		launch();
		assertEquals(app.getString(R.string.card_sharing), message(dialog()));

		// No card, and the fallback obb dir can't be made.
		ShadowEnvironment.reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A plain file named Android at the storage root blocks creating the obb dir.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Android").createNewFile());
		launch();
		assertEquals(app.getString(R.string.cannot_create_dir), message(dialog()));
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aBadSavedCardWarnsAndStartUpGoesOnWithCardZero() throws Exception {
		// Index 3 names no card; this message puts a space before 'NOT EXISTS', unlike the state
		// message below.
		chooseCard(3);
		launch();
		assertEquals(app.getString(R.string.card_unavailable2) + " 'NOT EXISTS'", message(dialog()));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonReady0).getVisibility());

		ShadowEnvironment.setExternalStorageState(addCard("card1"), Environment.MEDIA_UNMOUNTED);
		chooseCard(1);
		launch();
		assertEquals(app.getString(R.string.card_unavailable2) + "'unmounted'", message(dialog()));
		// External cards are numbered from 1 in list order, so card0 reads as outter_sd 1.
		assertTrue(text(R.id.textReady6).startsWith(app.getString(R.string.outter_sd) + " 1 "));
	}

	@Test
	public void missingFilesNeedANetworkAndWarnOffWifi() throws Exception {
		// With files missing and no active network, the only button ends the activity; on mobile
		// data, positive goes on and negative ends.
		network(null);
		launch();
		assertEquals(app.getString(R.string.no_network_hdr), shadowOf(dialog()).getTitle());
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());

		network("MOBILE");
		launch();
		assertEquals(app.getString(R.string.no_wifi_hdr), shadowOf(dialog()).getTitle());
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertFalse(dialog().isShowing() || activity.isFinishing());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonReady0).getVisibility());
		launch();
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theReadyScreenShowsSizeFreeSpaceAndTheChooserForSeveralCards() throws Exception {
		launch();
		// MAIN_SIZE, 159271662 bytes, over 1048576 is 151.89, cut rather than rounded to 151.8;
		// 3.8 GB comes from the 1000000 available blocks that addCard registers.
		assertEquals("151.8 MB", text(R.id.textReady4));
		assertEquals("3.8 GB", text(R.id.textReady6));
		// With one card there is nothing to choose, so the chooser button is gone and the free
		// space stands alone.
		assertEquals(View.GONE, activity.findViewById(R.id.buttonSD).getVisibility());
		click(R.id.buttonReady1);
		assertTrue(activity.isFinishing());

		addCard("card1");
		launch();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonSD).getVisibility());
		assertEquals(app.getString(R.string.dw_chosen_card), text(R.id.textReady5));
		assertEquals(app.getString(R.string.outter_sd) + " 1 (3.8 GB free)", text(R.id.textReady6));
	}

	@Test
	public void theCardChooserSwitchesOnSetAndKeepsOnCancel() throws Exception {
		// Card0 marked emulated becomes the inner entry, so card1 and card2 take outer numbers 1
		// and 2.
		ShadowEnvironment.setExternalStorageEmulated(obbDir(card), true);
		addCard("card1");
		addCard("card2");
		launch();
		click(R.id.buttonSD);
		String sd = app.getString(R.string.outter_sd);
		assertArrayEquals(new CharSequence[] { app.getString(R.string.inner_sd) + " (3.8 GB free)", sd + " 1 (3.8 GB free)", sd + " 2 (3.8 GB free)" },
				shadowOf(dialog()).getItems());
		shadowOf(dialog()).clickOnItem(2);
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(sd + " 2 (3.8 GB free)", text(R.id.textReady6));

		// Picking item 0 and cancelling keeps card2 as the choice.
		click(R.id.buttonSD);
		shadowOf(dialog()).clickOnItem(0);
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
		click(R.id.buttonSD);
		assertEquals(sd + " 2 (3.8 GB free)", text(R.id.textReady6));
	}

	@Test
	public void downloadRunsTheRefusedLicenceCheckBehindTheProgressScreen() throws Exception {
		launch();
		click(R.id.buttonReady0);
		assertEquals("151.8 MB", text(R.id.textView7));
		assertEquals(app.getString(R.string.time_unknown), text(R.id.textView10));
		// The bar counts whole kB: 159271662 / 1024 is 155538.7, cut to 155538.
		assertEquals(155538, ((ProgressBar) activity.findViewById(R.id.progressBar1)).getMax());
		// The refusal arrives off the main thread, so await polls the looper until its dialog
		// shows; Licensing.check throws SecurityException with NOT_LICENSED, shown after dw_error.
		await(() -> dialog() != null);
		AlertDialog refused = dialog();
		assertEquals(app.getString(R.string.dw_error) + "\n(NOT_LICENSED)", message(refused));
		click(refused, AlertDialog.BUTTON_POSITIVE);
		// Confirming the error brings a second dialog whose negative button ends the activity.
		await(() -> dialog() != refused);
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void downloadChecksTheCardFirst() throws Exception {
		launch();
		// The card is unmounted after the ready screen is up, so the download click checks it
		// again.
		ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_UNMOUNTED);
		click(R.id.buttonReady0);
		assertEquals(app.getString(R.string.card_unavailable) + "'unmounted'", message(dialog()));
		click(dialog(), AlertDialog.BUTTON_POSITIVE);

		ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
		// Only 10 available blocks leave less than the file needs; on the no-space dialog,
		// negative stays on the ready screen and positive downloads anyway.
		ShadowStatFs.registerStats(card, 100, 10, 10);
		click(R.id.buttonReady0);
		assertEquals(app.getString(R.string.no_space_capt), shadowOf(dialog()).getTitle());
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		assertNull(activity.findViewById(R.id.progressBar1));
		click(R.id.buttonReady0);
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("151.8 MB", text(R.id.textView7));
	}

	@Test
	public void sizesAndProgressFollowTheirRules() throws Exception {
		// Sizes are cut to one decimal: 5000000 bytes is 4.77 MiB, shown 4.7. Exactly 1 MiB stays
		// in kB, one kB more shows 1.0 MB, and 2047 MiB already shows as 1.9 GB.
		assertEquals("4.7 MB", ObbDownloader.formatSize(5000000));
		assertEquals("1024.0 kB", ObbDownloader.formatSize(1 << 20));
		assertEquals("1.0 MB", ObbDownloader.formatSize((1 << 20) + 1024));
		assertEquals("3.0 GB", ObbDownloader.formatSize(3L << 30));
		assertEquals("1.9 GB", ObbDownloader.formatSize(2146435072L));

		launch();
		ObbDownloader downloader = new ObbDownloader();
		downloader.activity = activity;
		ShadowEnvironment.setExternalStorageEmulated(obbDir(card), true);
		String sd = obbDir(addCard("card1")) + "/";
		// The null entry gives unknown_sd plus a space, index 4 past the array gives unknown_sd
		// alone, and the same dir at 2 and 3 still gets numbers 1 and 2 by position.
		downloader.storageDirs = new String[] { obbDir(card) + "/", null, sd, sd };
		String[] described = new String[5];
		for (int i = 0; i < 5; i++)
			described[i] = downloader.describeStorage(i);
		String external = app.getString(R.string.outter_sd), free = " (3.8 GB free)";
		assertArrayEquals(new String[] { app.getString(R.string.inner_sd) + free, app.getString(R.string.unknown_sd) + " ",
				external + " 1" + free, external + " 2" + free, app.getString(R.string.unknown_sd) }, described);

		downloader.mainFileName = MAIN;
		// A missing main file counts MAIN_SIZE and a complete one nothing; a named patch adds the
		// same size, and once mainFileSize is 1 GiB the file on disk is incomplete, so both count
		// 1 GiB for 2 GiB.
		assertEquals(MAIN_SIZE, downloader.remainingBytes());
		mainFile(card, MAIN_SIZE);
		assertEquals(0, downloader.remainingBytes());
		downloader.patchFileName = "patch.obb";
		assertEquals(MAIN_SIZE, downloader.remainingBytes());
		activity.mainFileSize = 1 << 30;
		assertEquals(2L << 30, downloader.remainingBytes());

		downloader.timeView = new TextView(activity);
		downloader.progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
		downloader.progressBar.setMax(100);
		// 2048 × 7201 bytes with 2048 done leaves 2048 × 7200; at zero speed the time is unknown,
		// at 2048 bytes per second it is 7200 s, shown 2:00:00, and 2048 bytes move the kB-based
		// bar to 2.
		downloader.totalSize = 2048 * 7201;
		downloader.currentFileBytes = 2048;
		downloader.updateProgress();
		assertEquals(app.getString(R.string.time_unknown), downloader.timeView.getText().toString());
		downloader.bytesPerSecond = 2048;
		downloader.updateProgress();
		assertEquals("2:00:00", downloader.timeView.getText().toString());
		assertEquals(2, downloader.progressBar.getProgress());
	}
}
