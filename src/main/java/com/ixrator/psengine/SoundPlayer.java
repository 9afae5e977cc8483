package com.ixrator.psengine;

import android.media.MediaPlayer;

import java.io.FileInputStream;

public final class SoundPlayer {
	public SoundPlayer(NativeHelper helper) {
		musicStream = null;
		player = null;
		sfxStream = null;
		paused = false;
	}
	public FileInputStream musicStream;
	public String musicFile;
	public MediaPlayer player;
	public FileInputStream sfxStream;
	public boolean paused;
	public long position;
}
