package com.ixrator.psengine;

// States of the billing client, kept by BillingManager
final class BillingState {
	// Setup has not ended yet
	static final int SETUP = 0;
	// The inventory query at start runs
	static final int QUERYING = 1;
	// A restore waits for its inventory query
	static final int WAITING = 2;
	static final int DONE = 3;
	static final int SETUP_FAILED = 4;
}
