/*
 * Renderer callbacks that drive the native engine. Surface creation initialises it with paths,
 * language, screen size, density, a memory budget and the mode flag; each frame renders only while
 * the helper is ready. When readiness drops after a render with a request pending, that request is
 * posted to the activity's handler.
 */
package com.ixrator.psengine;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;

import com.ixrator.gl.GlRenderer;
import com.ixrator.polda2eng.R;

// Wrapper for native library
class PSEngineRenderer implements GlRenderer {

	public PSEngineRenderer(PSEngine activity, NativeHelper helper, String dataDir, String cacheDir, String mainFile, String patchFile) {
		this.activity = activity;
		this.dataDir = dataDir;
		this.cacheDir = cacheDir;
		this.helper = helper;
		lowMemoryPending = false;
		this.mainFile = mainFile;
		this.patchFile = patchFile;
	}
	@Override
	public final void onSurfaceCreated() {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
		// Three quarters of the memory above the low-memory threshold, clamped below to 15 and
		// above to 70 million bytes; e.g. 100 MB available with a 20 MB threshold gives 60
		// million, and a negative result becomes 15 million.
		long memory = (info.availMem - info.threshold) * 3 / 4;
		if (memory > 70000000) memory = 70000000;
		if (memory < 15000000) memory = 15000000;
		nativeInit(dataDir, cacheDir, mainFile, patchFile, activity.getString(R.string.language), dm.widthPixels, dm.heightPixels, (int) dm.ydpi, (int) memory, activity.mode != 0 ? 1 : 0);
	}
	@Override
	public final void onSurfaceChanged(int width, int height) {
		PSEngineRenderer.nativeResize(width, height);
	}
	@Override
	public final void onDrawFrame() {
		if (helper.ready.get()) {
			// This public flag is checked only on ready frames, and nativeLowMemory runs once
			// before rendering, then the flag is cleared.
			if (lowMemoryPending) {
				Log.w("PSEngine", "Native low memory called!");
				nativeLowMemory();
				lowMemoryPending = false;
			}
			nativeRender();
			// The message carries request as what, requestArg as arg1 and movie as obj; request is
			// reset to -1 so it is posted only once.
			if (!helper.ready.get() && helper.request >= 0) {
				Message msg = Message.obtain(activity.handler, helper.request, helper.requestArg, 0, helper.movie);
				activity.handler.sendMessage(msg);
				helper.request = -1;
			}
		}
	}
    @Override
    public final void onFinish() {
		// On finish the native side is asked to release memory through the same call used for low
		// memory.
		Log.w("PSEngine", "onClearCache called!");
		nativeLowMemory();
    }
	public boolean lowMemoryPending;
	private PSEngine activity;
	private String dataDir, cacheDir, mainFile, patchFile;
	private NativeHelper helper;

	private static native void nativeInit(String dataDir, String cacheDir, String mainFile, String patchFile, String language, int width, int height,
		int dpi, int memory, int mode);
	private static native void nativeRender();
	private static native void nativeResize(int width, int height);
	private static native void nativeLowMemory();
}
