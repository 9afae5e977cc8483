package com.ixrator.psengine;

/**
 * The kinds of storage directory that describeStorage tells apart.
 */
final class StorageType {
	static final int EXTERNAL = 0;
	static final int INTERNAL = 1;
	static final int UNKNOWN = 2;
}
