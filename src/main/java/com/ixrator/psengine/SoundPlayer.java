/*
 * Plain holder for sound playback state: archive and temp streams, archive name, player, start
 * time and started flag; the constructor clears the streams, player and flag and ignores its
 * helper.
 */
package com.ixrator.psengine;

import android.media.MediaPlayer;

import java.io.FileInputStream;

public final class SoundPlayer {
	public SoundPlayer(NativeHelper helper) {
		archiveStream = null;
		player = null;
		tempStream = null;
		started = false;
	}
	public FileInputStream archiveStream;
	public String archiveFile;
	public MediaPlayer player;
	public FileInputStream tempStream;
	public boolean started;
	public long startTime;
}
