/*
 * Exercises the engine glue end to end: each test scripts engine requests through game, advances
 * with frame, and checks the native call log and the Android objects the requests create. Input
 * tests send touch, key, trackball and sensor events to the GL surface and wait for their
 * nativeEvent lines. Media tests read ShadowMediaPlayer data sources, written as name@offset, to
 * see which file and offset each player was given. The lifecycle test moves the activity through
 * pause, resume, low memory and surface loss.
 */
package com.ixrator.psengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ixrator.polda2eng.R;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public class EngineTest extends Phone {
	@Test
	public void completeFilesStartTheGameSurfaceAndTheEngine() throws Exception {
		game();
		assertSame(activity.glSurface, content());
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		// The init line carries, in this fixed order, the OBB directory, the files directory, the
		// main file name, the language, the screen size and the vertical dpi, and ends before a
		// memory figure that is parsed below.
		String init = "nativeInit " + obbDir(card) + "/ " + activity.getExternalFilesDir(null) + "/ " + MAIN + "  en "
				+ dm.widthPixels + " " + dm.heightPixels + " " + (int) dm.ydpi + " ";
		assertTrue(log(), log().startsWith(init));
		long memory = Long.parseLong(log().substring(init.length()).split(" ")[0]);
		// The memory figure is checked against a range rather than a fixed value.
		assertTrue(memory >= 15000000 && memory <= 70000000);
	}

	/**
	 * Builds an event with one pointer per x,y pair and pointer ids 0, 1, and so on; e.g.
	 * (10,10,20,10) gives two pointers at (10,10) and (20,10).
	 */
	private static MotionEvent touch(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void inputReachesTheEngineOnTheGlThread() throws Exception {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		game();
		PSEngineGLSurface surface = activity.glSurface;
		surface.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
		surface.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21));
		surface.onTouchEvent(touch(MotionEvent.ACTION_UP, 12, 22));
		awaitLog("nativeEvent 0 10 20\nnativeEvent 2 11 21\nnativeEvent 1 12 22");
		// Two fingers moving apart pinch (9); a second touch that stays put taps (10).
		surface.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
		// Index 1, shifted into the pointer-index bits, marks the second pointer as the one going
		// down.
		surface.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 10, 20, 10));
		surface.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 10, 40, 10));
		surface.onTouchEvent(touch(MotionEvent.ACTION_UP, 0, 10, 40, 10));
		surface.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
		surface.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 10, 20, 10));
		surface.onTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10, 20, 10));
		// When the second finger lands, each pair logs 8. The first pair then spreads from 10 to
		// 40 apart and logs pinch 9 at the first pointer's new spot (0,10). The second pair lifts
		// without moving and logs tap 10 at (10,10).
		awaitLog("nativeEvent 0 10 10\nnativeEvent 8 10 10\nnativeEvent 9 0 10\nnativeEvent 0 10 10\nnativeEvent 8 10 10\nnativeEvent 10 10 10");

		// The volume key returns false, leaving it to the system, while Menu is consumed.
		assertFalse(surface.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertTrue(surface.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		surface.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		surface.onTrackballEvent(touch(MotionEvent.ACTION_MOVE, 1.5f, -2));
		// Menu logs event 4 with 0 0, the released A logs 5 with 10, and the trackball move (1.5,
		// -2) logs 3 scaled by ten as 15 -20.
		awaitLog("nativeEvent 4 0 0\nnativeEvent 5 10 0\nnativeEvent 3 15 -20");
		assertFalse(log().contains("nativeEvent 4 10 0"));

		// Request 4 turns the accelerometer on; readings arrive in units of gravity, negated.
		activity.handler.sendMessage(activity.handler.obtainMessage(4, 1, 0));
		idle();
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// 9.80665 and 19.6133 are one and two standard gravities, so after dividing and negating
		// they log -1 and -2, and x 0 logs -0.000.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 9.80665f, 19.6133f }).build());
		awaitLog("nativeFloatEvent 0 -0.000 -1.000 -2.000");
	}

	private SurfaceView startMovie() {
		frame();
		SurfaceView view = activity.findViewById(R.id.SurfaceView01);
		SurfaceHolder holder = view.getHolder();
		// The fake holder's callbacks are called by hand to report that the movie surface exists.
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(holder);
		return view;
	}

	@Test
	public void moviesPlayFromTheArchiveAndReturnToTheGame() throws Exception {
		// Makes the source at offset 777, used by the third movie, throw, so that movie cannot
		// play.
		ShadowMediaPlayer.addException(DataSource.toDataSource("archive@777"), new IOException("broken"));
		game("PlayMovie 4096 100000", "PlayMovie 4096 100000", "PlayMovie 777 1");
		startMovie();
		// The movie plays from the main expansion file at offset 4096, with the length given in
		// the request.
		assertEquals(obbDir(card) + "/" + MAIN, activity.movie.name);
		assertEquals(100000, activity.movie.length);
		assertEquals(DataSource.toDataSource("archive@4096"), shadowOf(((PSEngine) activity).mediaPlayer).getDataSource());
		shadowOf(((PSEngine) activity).mediaPlayer).invokeCompletionListener();
		assertSame(activity.glSurface, content());

		// A touch during the second movie skips it: the game surface returns and the player is
		// released.
		startMovie().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertSame(activity.glSurface, content());
		assertNull(((PSEngine) activity).mediaPlayer);

		startMovie();
		idle();
		assertSame(activity.glSurface, content());
		// The third movie, which fails, also returns to the game, and its request appears in the
		// nativeRender log.
		assertTrue(log().contains("nativeRender PlayMovie 777 1\n"));
	}

	private static NativeHelper helper() {
		// Reads PSEngine's private static nativeHelper by reflection to reach its sound slots.
		return ReflectionHelpers.getStaticField(PSEngine.class, "nativeHelper");
	}

	@Test
	public void soundsPlayFromTheArchive() throws Exception {
		// Nine requests, matched by nine frame calls below: assign slot 3 from offset 8192 with
		// length 2000, play it looping at volume 0.5, query it, change its volume, stop it, query
		// it again, and release it.
		game("SoundAssign 3 8192 2000", "SoundPlay 3 1 0.5", "SoundPlaying 3", "SoundGetPos 3", "SoundSetVolume 3 0.25",
				"SoundStop 3", "SoundPlaying 3", "SoundGetPos 3", "SoundUnassign 3");
		frame();
		MediaPlayer player = helper().sounds[3].player;
		assertEquals(DataSource.toDataSource("archive@8192"), shadowOf(player).getDataSource());
		frame();
		assertTrue(player.isPlaying() && player.isLooping());
		assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0);
		frame();
		frame();
		assertTrue(log().contains("nativeRender SoundPlaying 3 = 1\nnativeRender SoundGetPos 3 = "));
		// While the sound plays, the position answer is not -1; after the stop it is -1 and the
		// playing answer is 0.
		assertFalse(log().contains("SoundGetPos 3 = -1"));
		frame();
		assertEquals(0.25f, shadowOf(player).getRightVolume(), 0);
		frame();
		frame();
		frame();
		assertFalse(player.isPlaying());
		assertTrue(log().contains("nativeRender SoundPlaying 3 = 0\nnativeRender SoundGetPos 3 = -1\n"));
		frame();
		assertNull(helper().sounds[3].player);
	}

	@Test
	public void aSoundFollowsItsFileAndFallsBackToAnExtractedCopy() throws Exception {
		// Each player's source reads as the size of the file it was given, then the offset.
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			try {
				return new FileInputStream(fd).getChannel().size() + "@" + offset;
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		// Makes the archive's source at 8192 fail, so the sound has to fall back to an extracted
		// copy.
		ShadowMediaPlayer.addException(DataSource.toDataSource(MAIN_SIZE + "@8192"), new IOException("unplayable"));
		game("SoundAssign 3 8192 2000");
		frame();
		// The fallback writes the 2000 requested bytes to main_8192.tmp in the files directory and
		// plays that copy from offset 0.
		assertEquals(2000, new File(activity.getExternalFilesDir(null), "main_8192.tmp").length());
		assertEquals(DataSource.toDataSource("2000@0"), shadowOf(helper().sounds[3].player).getDataSource());

		File patch = new File(obbDir(card), "patch.107.com.ixrator.polda2eng.obb");
		Files.write(patch.toPath(), new byte[300]);
		// A patch file that plays is used in place at offset 100 (300@100), with no copy made.
		helper().SoundAssign(3, 100, 10, patch.getPath());
		assertEquals(DataSource.toDataSource("300@100"), shadowOf(helper().sounds[3].player).getDataSource());

		// A copy that fails leaves no file behind.
		assertTrue(patch.delete());
		// Deleting the patch makes both the direct source and the copy fail, so slot 4 stays
		// without a player.
		helper().SoundAssign(4, 100, 10, patch.getPath());
		assertNull(helper().sounds[4].player);
		assertFalse(new File(activity.getExternalFilesDir(null), "patch_100.tmp").exists());
	}

	@Test
	public void engineAsksForProductsAndQuits() throws Exception {
		// Product 0 answers state 0, its title and its price; product 1 answers an empty title;
		// QuitGame moves the task to the back.
		game("GetOpenGLState 0", "GetOpenGLStateNormal 0 0", "GetOpenGLStateNormal 0 1", "GetOpenGLStateNormal 1 0", "QuitGame");
		for (int i = 0; i < 5; i++)
			frame();
		assertTrue(log().contains("GetOpenGLState 0 = 0\nnativeRender GetOpenGLStateNormal 0 0 = Full game\n"
				+ "nativeRender GetOpenGLStateNormal 0 1 = cca $0.99\nnativeRender GetOpenGLStateNormal 1 0 = \n"));
		assertTrue(shadowOf(activity).isTaskMovedToBack());
	}

	@Test
	public void lifecyclePausesAndResumesEngineAndSounds() throws Exception {
		game("SoundAssign 3 8192 2000", "SoundPlay 3 0 1");
		frame();
		frame();
		MediaPlayer player = helper().sounds[3].player;
		controller.pause();
		assertFalse(player.isPlaying());
		// Pausing stops the playing sound and logs nativePause last; resuming starts the sound
		// again.
		assertTrue(log().endsWith("nativePause\n"));
		controller.resume();
		assertTrue(player.isPlaying());

		activity.onLowMemory();
		frame();
		// Low memory is forwarded to the engine, and the next frame still renders.
		assertTrue(log().endsWith("nativeLowMemory\nnativeRender\n"));
		// When the surface goes, the renderer finishes on the GL thread.
		activity.glSurface.surfaceDestroyed(activity.glSurface.getHolder());
		// Destroying the surface adds another nativeLowMemory line, logged once the queued finish
		// has run on the GL thread.
		awaitLog("nativeLowMemory\nnativeRender\nnativeLowMemory");
		// Back is consumed and does not finish the activity.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.isFinishing());
	}
}
