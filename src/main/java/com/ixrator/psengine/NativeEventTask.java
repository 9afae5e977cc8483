package com.ixrator.psengine;

// Forwards an input event to the native library
final class NativeEventTask implements Runnable {
	private int type, x, y;
	NativeEventTask(PSEngineGLSurface glSurface, int type, int x, int y) {
		this.type = type;
		this.x = x;
		this.y = y;
	}
	@Override
	public final void run() {
		PSEngineGLSurface.nativeEvent(type, x, y);
	}
}
