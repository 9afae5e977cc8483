package com.ixrator.psengine;

/**
 * The outcomes of a download that onDownloadError is handed.
 */
final class DownloadStatus {
	static final int FINISHED = 0;
	// No expansion file is offered for this version.
	static final int OUTDATED = 1;
	// The licensing service refused the app.
	static final int NOT_LICENSED = 2;
	// The check or the download failed.
	static final int FAILED = 3;
}
