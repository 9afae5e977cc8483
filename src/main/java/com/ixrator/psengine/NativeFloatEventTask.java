package com.ixrator.psengine;

// Forwards a float event to the native library
final class NativeFloatEventTask implements Runnable {
	private int type;
	private float x, y, z;
	NativeFloatEventTask(PSEngineGLSurface glSurface, int type, float x, float y, float z) {
		this.type = type;
		this.x = x;
		this.y = y;
		this.z = z;
	}
	@Override
	public final void run() {
		PSEngineGLSurface.nativeFloatEvent(type, x, y, z);
	}
}
