package com.ixrator.psengine;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrator.polda2eng.Polda2Eng;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import playstore.Billing;

/**
 * Plays the phone for the tests: mounted storage with one card, Wi-Fi, media players that take any
 * file, and the game's activity as Android starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Phone {
	static final String PRODUCT = "com.ixrator.polda2eng.full";
	static final String MAIN = "main.107.com.ixrator.polda2eng.obb";
	static final long MAIN_SIZE = 159271662;
	final Context app = RuntimeEnvironment.getApplication();
	File card;
	ActivityController<Polda2Eng> controller;
	Polda2Eng activity;

	@Before
	public final void phone() {
		// The engine's helper is made once a process; each test is a new start.
		ReflectionHelpers.setStaticField(PSEngine.class, "nativeHelper", null);
		Billing.setSupported(true);
		Billing.setOwned(PRODUCT, false);
		Billing.setBought(PRODUCT, false);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		card = addCard("card0");
		network("WIFI");
		DataSource.setFileDescriptorTransform((fd, offset) -> "archive@" + offset);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
	}

	static File addCard(String name) {
		File root = ShadowEnvironment.addExternalDir(name);
		ShadowEnvironment.setExternalStorageState(root, Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(root, 2000000, 1000000, 1000000);
		// A new phone: the card's obb dir is there and empty, whatever an earlier test left.
		for (File file : obbDir(root).listFiles())
			file.delete();
		return root;
	}

	static File obbDir(File card) {
		File dir = new File(card, "Android/obb/com.ixrator.polda2eng");
		dir.mkdirs();
		return dir;
	}

	void network(String type) {
		NetworkInfo info = null;
		if (type != null) {
			info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 0, 0, true, NetworkInfo.State.CONNECTED);
			ReflectionHelpers.setField(info, "mTypeName", type);
		}
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
	}

	/** A main expansion file of the expected size, sparse, with the engine's script at its start. */
	static File mainFile(File card, long size, String... script) throws IOException {
		File file = new File(obbDir(card), MAIN);
		try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
			f.write((String.join("\n", script) + "\n\n").getBytes(StandardCharsets.US_ASCII));
			f.setLength(size);
		}
		return file;
	}

	Polda2Eng launch() {
		controller = Robolectric.buildActivity(Polda2Eng.class).setup();
		activity = controller.get();
		idle();
		return activity;
	}

	/** Starts on complete files; the GL thread's surface comes up. */
	Polda2Eng game(String... script) throws IOException {
		mainFile(card, MAIN_SIZE, script);
		launch();
		activity.glSurface.renderer.onSurfaceCreated();
		return activity;
	}

	/** One frame, as the GL thread draws it; the UI thread then handles what the engine asked. */
	void frame() {
		activity.glSurface.renderer.onDrawFrame();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	View content() {
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	String log() throws IOException {
		File log = new File(activity.getExternalFilesDir(null), "engine.log");
		return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Waits until the engine has logged the line, as calls from the GL thread arrive there. */
	void awaitLog(String line) throws InterruptedException {
		await(() -> {
			try {
				return log().contains(line + "\n");
			} catch (IOException e) {
				return false;
			}
		});
	}
}
