package com.ixrator.psengine;

// Data passed from the native helper to the activity
final class NativeState {
	NativeState(NativeHelper helper) {
	}

	public String name;
	public long offset;
	public int length;
}
