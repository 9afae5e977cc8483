/*
 * A GL view that creates the PSEngineRenderer and turns key, touch and trackball input into
 * numbered events, each wrapped in a NativeEventTask and handed to the inherited queueEvent for
 * the native library. Codes: 0 down, 1 up, 2 move, 3 trackball, 4 key down, 5 key up, 8 second
 * finger down, 9 and 10 for a two-finger gesture that ended further apart or closer together.
 */
package com.ixrator.psengine;

import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ixrator.gl.EglConfigChooser;
import com.ixrator.gl.EglDisplay;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

// Wrapper for native library
class PSEngineGLSurface extends EglDisplay implements GLSurfaceView.EGLConfigChooser {
	PSEngineRenderer renderer;

	// Touch events
	private float primaryX, primaryY, secondaryX, secondaryY, startDistanceSquared;
	/**
	 * Ids of the two tracked fingers; -1 marks a slot freed by a lift during a two-finger gesture,
	 * which the next pointer down refills.
	 */
	private int primaryPointerId, secondaryPointerId;
	/**
	 * True from the second finger down until the final up or cancel; while set, moves only update
	 * positions and send no events.
	 */
	private boolean pointerDown;

	public PSEngineGLSurface(PSEngine activity, NativeHelper helper, String dataDir, String cacheDir, String mainFile, String patchFile) {
		super(activity);
		renderer = new PSEngineRenderer(activity, helper, dataDir, cacheDir, mainFile, patchFile);
		setEGLConfigChooser(5, 6, 5, 0, 16, 4);
		setRenderer(renderer);

		setFocusable(true);
		setFocusableInTouchMode(true);
		pointerDown = false;
	}
	/**
	 * event is 4 for key down and 5 for key up; menu sends x 0, every other key except volume
	 * sends x 10, and the key is reported as handled.
	 */
	private boolean handleKey(int event, int keyCode, KeyEvent msg) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			queueEvent(event, 0, 0);
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			// Volume keys are passed to the superclass handler so their default handling still
			// applies, and its result is returned.
			return event == 4 ? super.onKeyDown(keyCode, msg) : super.onKeyUp(keyCode, msg);
		default:
			queueEvent(event, 10, 0);
			break;
		}
		return true;
	}
	@Override
	public final EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
		return new EglConfigChooser(8, 8, 8, 0, 16, 4, 0).chooseConfig(egl, display);
	}
	/**
	 * Always returns true so touch and key handlers can return its result as handled.
	 */
	public final boolean queueEvent(int msg, int p1, int p2) {
		queueEvent(new NativeEventTask(this, msg, p1, p2));
		return true;
	}
	static native void nativeEvent(int msg, int p1, int p2);
	static native void nativeFloatEvent(int msg, float p1, float p2, float p3);
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		return handleKey(4, keyCode, msg);
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		return handleKey(5, keyCode, msg);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		// -1 means nothing is queued and the touch is reported as not handled.
		int evtype = -1;
		switch (action & MotionEvent.ACTION_MASK) {
		// First finger: the primary slot takes id 0 and its position, and event 0 is sent.
		case MotionEvent.ACTION_DOWN:
			evtype = 0;
			primaryPointerId = 0;
			primaryX = event.getX();
			primaryY = event.getY();
			break;
		// The first extra finger starts a two-finger gesture (event 8) and records the starting
		// squared distance; later ones only refill a freed slot, send nothing and reset that
		// starting distance.
		case MotionEvent.ACTION_POINTER_DOWN:
			if (!pointerDown) {
				secondaryPointerId = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
				pointerDown = true;
				evtype = 8;
				final int secondaryIndex = event.findPointerIndex(secondaryPointerId);
				if (secondaryIndex >= 0) {
					secondaryX = event.getX(secondaryIndex);
					secondaryY = event.getY(secondaryIndex);
					startDistanceSquared = (primaryX - secondaryX) * (primaryX - secondaryX) + (primaryY - secondaryY) * (primaryY - secondaryY);
				}
			} else if (primaryPointerId == -1) {
				primaryPointerId = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
				final int primaryIndex = event.findPointerIndex(primaryPointerId);
				if (primaryIndex >= 0) {
					primaryX = event.getX(primaryIndex);
					primaryY = event.getY(primaryIndex);
					startDistanceSquared = (primaryX - secondaryX) * (primaryX - secondaryX) + (primaryY - secondaryY) * (primaryY - secondaryY);
				}
			} else if (secondaryPointerId == -1) {
				secondaryPointerId = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
				final int secondaryIndex = event.findPointerIndex(secondaryPointerId);
				if (secondaryIndex >= 0) {
					secondaryX = event.getX(secondaryIndex);
					secondaryY = event.getY(secondaryIndex);
					startDistanceSquared = (primaryX - secondaryX) * (primaryX - secondaryX) + (primaryY - secondaryY) * (primaryY - secondaryY);
				}
			}
			break;
		// With one finger each move sends event 2; during a gesture moves update the tracked
		// positions silently.
		case MotionEvent.ACTION_MOVE:
			if (!pointerDown) {
				evtype = 2;
				primaryX = event.getX();
				primaryY = event.getY();
			} else {
				if (primaryPointerId >= 0) {
					final int primaryIndex = event.findPointerIndex(primaryPointerId);
					if (primaryIndex >= 0) {
						primaryX = event.getX(primaryIndex);
						primaryY = event.getY(primaryIndex);
					}
				}
				if (secondaryPointerId >= 0) {
					final int secondaryIndex = event.findPointerIndex(secondaryPointerId);
					if (secondaryIndex >= 0) {
						secondaryX = event.getX(secondaryIndex);
						secondaryY = event.getY(secondaryIndex);
					}
				}
			}
			break;
		// The freed slot can be taken by a later pointer down; no event is sent.
		case MotionEvent.ACTION_POINTER_UP:
			int pointerId = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			if (primaryPointerId == pointerId)
				primaryPointerId = -1;
			else if (secondaryPointerId == pointerId)
				secondaryPointerId = -1;
			break;
		// With two fingers the final squared distance against the start picks event 9 or 10 and
		// clears pointerDown; otherwise a plain up or cancel is event 1.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (pointerDown) {
				if (primaryPointerId >= 0) {
					final int primaryIndex = event.findPointerIndex(primaryPointerId);
					if (primaryIndex >= 0) {
						primaryX = event.getX(primaryIndex);
						primaryY = event.getY(primaryIndex);
					}
				}
				if (secondaryPointerId >= 0) {
					final int secondaryIndex = event.findPointerIndex(secondaryPointerId);
					if (secondaryIndex >= 0) {
						secondaryX = event.getX(secondaryIndex);
						secondaryY = event.getY(secondaryIndex);
					}
				}
  
				// Squared distances avoid a square root: start at (0,0) and (30,40) gives 2500;
				// ending at (0,0) and (60,80) gives 10000, so event 9, while (0,0) and (3,4) gives
				// 25, so event 10.
				float distance = (primaryX - secondaryX) * (primaryX - secondaryX) + (primaryY - secondaryY) * (primaryY - secondaryY);
				if (distance > startDistanceSquared)
					evtype = 9;
				else
					evtype = 10;
				pointerDown = false;
			} else
				evtype = 1;
			break;
		}
		if (evtype != -1)
			return queueEvent(evtype, (int) event.getX(), (int) event.getY());
		else
			return false;
	}
	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		// Trackball moves are scaled by 10 before truncation, so 0.25 becomes 2 and anything under
		// 0.1 becomes 0; every trackball event is reported as handled.
		if (event.getAction() == MotionEvent.ACTION_MOVE)
			queueEvent(3, (int) (event.getX() * 10), (int) (event.getY() * 10));
		return true;
	}
}
