/*
 * Bridges native engine calls to Java through a fixed array of sound slots and a one-entry request
 * mailbox. Each slot is a SoundPlayer holding a MediaPlayer plus the streams it reads from. The
 * mailbox is made of request, requestArg, movie and ready. The request methods clear ready and
 * record a code: 0 to play a movie, 1 to set an option, 2 for the queue call. PSEngine sets ready
 * back to true when a movie completes or the activity pauses. PSEngine also walks the slots
 * directly to pause and resume audio around the activity lifecycle.
 */
package com.ixrator.psengine;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class NativeHelper
{
        /**
         * Every slot argument must lie in 0..soundSlots-1; any other value makes the array access
         * throw ArrayIndexOutOfBoundsException.
         */
        int soundSlots = 64;
        SoundPlayer[] sounds;
        public int requestArg;
        public NativeState movie;
        /**
         * Starts at -1, a code none of the request methods use. Nothing here resets it, so it
         * keeps the last code after ready turns true again.
         */
        public int request;
        private PSEngine engine;
        private String dataDir;
        /**
         * False while a request is outstanding; an AtomicBoolean so a change made on one thread is
         * seen on another.
         */
        public AtomicBoolean ready;
    
        public NativeHelper(PSEngine engine, String mainPath, String dataDir) {
                sounds = new SoundPlayer[soundSlots];
                for (int i = 0; i < soundSlots; i++)
                        sounds[i] = new SoundPlayer(this);
                this.dataDir = dataDir;
                this.engine = engine;
                ready = new AtomicBoolean();
                ready.set(true);
                request = -1;
        Log.d("PSEngine", "NativeHelper created");
    }

        /**
         * Reports 1 only for an existing product whose purchased flag is set. getProduct refreshes
         * that flag from preferences on every call, so with two products, index 3 gives 0.
         */
        public int GetOpenGLState(int opt)
        {
                ProductEntry pe = engine.getProduct(opt);
                return pe != null && pe.purchased.get() ? 1 : 0;
        }

        /**
         * Returns the title for pos 0 and the description for any other pos, or the empty string
         * when the index is out of range.
         */
        public String GetOpenGLStateNormal(int opt, int pos)
        {
                ProductEntry pe = engine.getProduct(opt);
                return pe == null ? "" : (pos == 0 ? pe.title : pe.description);
        }

        public void GetOpenGLStateQueue()
        {
                ready.set(false);
                request = 2;
                requestArg = 0;
        }

    public void PlayMovie(long offset, int length, String fileName)
        {
                ready.set(false);
                request = 0;
                requestArg = 0;
                movie = new NativeState(this);
                movie.name = fileName;
                movie.offset = offset;
                movie.length = length;
        }

        /**
         * Sends the whole task to the background without finishing the activity.
         */
        public void QuitGame()
        {
                engine.moveTaskToBack(true);
        }

        public void SetOpenGLState(int opt)
        {
                ready.set(false);
                request = 1;
                requestArg = opt;
        }
        public void SetSleeping(int value) {}

        /**
         * Prepares a slot's sound from a byte range of fileName, first straight from the archive
         * and, if that fails, from a temporary copy of just that range. The slot's earlier player
         * and temporary stream are released first, while the cached archive stream carries over
         * between calls. If both paths fail, player stays null and the other sound methods skip
         * the slot.
         */
        public void SoundAssign(int slot, long offset, int size, String fileName)
        {
                if (sounds[slot].player != null)
                {
                        sounds[slot].player.release();
                        sounds[slot].player = null;
                }
                if (sounds[slot].tempStream != null)
                {
                        try {
                sounds[slot].tempStream.close();
            } catch (Exception ignored) {}
            sounds[slot].tempStream = null;
                }
                sounds[slot].player = new MediaPlayer();
        try {
            // The cached stream serves only the file it was opened on
            if (sounds[slot].archiveStream != null && !fileName.equals(sounds[slot].archiveFile))
            {
                            sounds[slot].archiveStream.close();
                            sounds[slot].archiveStream = null;
            }
            if (sounds[slot].archiveStream == null)
            {
                            sounds[slot].archiveStream = new FileInputStream(fileName);
                            sounds[slot].archiveFile = fileName;
            }
                    // The player reads size bytes from offset through the cached descriptor, so
                    // the archive stream has to stay open while the slot plays from it.
                    sounds[slot].player.setDataSource(sounds[slot].archiveStream.getFD(), offset, size);
                    sounds[slot].player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    sounds[slot].player.prepare();
                } catch (IllegalArgumentException ignored) {
                        sounds[slot].player.release();
                        sounds[slot].player = null;
                } catch (IllegalStateException ignored) {
                        sounds[slot].player.release();
                        sounds[slot].player = null;
                } catch (IOException ignored) {
                        sounds[slot].player.release();
                        sounds[slot].player = null;
                }
                if (sounds[slot].player == null)
                {
                        // Playing from inside the archive failed, extract the sound to a temporary file
                        File fp;
                        String name;
                        // The temporary name depends only on offset and on whether fileName
                        // contains "main.". For example, offset 4096 in a main archive gives
                        // dataDir + "main_4096.tmp", so dataDir needs a trailing separator to
                        // place it inside the directory.
                        if (fileName.contains("main.")) name = dataDir + "main_" + Long.toString(offset) + ".tmp";
                        else name = dataDir + "patch_" + Long.toString(offset) + ".tmp";
                        fp = new File(name);
                        // An existing file with that name is reused without copying, so sounds at
                        // the same offset in the same kind of archive share one file.
                        if (!fp.exists())
                        {
                                FileOutputStream writeFp = null;
                                FileInputStream readFp = null;
                                try {
                                        byte[] data = new byte[10000];
                                        writeFp = new FileOutputStream(name);
                                        readFp = new FileInputStream(fileName);
                                        readFp.skip(offset);
                                        int remaining = size;
                                        // Copies in chunks of at most 10000 bytes; size 25000
                                        // gives chunks of 10000, 10000 and 5000.
                                        while (remaining > 0)
                                        {
                                                int amount = remaining;
                                                if (amount > 10000) amount = 10000;
                                                readFp.read(data, 0, amount);
                                                writeFp.write(data, 0, amount);
                                                remaining -= amount;
                                        }
                                } catch (Exception ignored) {
                                        // A partial file would be taken for a complete one later
                                        fp.delete();
                                }
                                try {
                                        if (writeFp != null) writeFp.close();
                                        if (readFp != null) readFp.close();
                                } catch (Exception ignored) {}
                        }
                        if (fp.exists())
                        {
                                sounds[slot].player = new MediaPlayer();
                                try {
                                        // The temporary stream stays in the slot because the
                                        // player reads through its descriptor; SoundAssign and
                                        // SoundUnassign close it.
                                        sounds[slot].tempStream = new FileInputStream(name);
                                        sounds[slot].player.setDataSource(sounds[slot].tempStream.getFD());
                                        sounds[slot].player.prepare();
                                } catch (Exception ignored) {
                                sounds[slot].player.release();
                                sounds[slot].player = null;
                        }
                                // If preparing from the temporary file fails as well, its stream
                                // is closed too, leaving the slot with neither a player nor an
                                // open temporary stream.
                                if (sounds[slot].player == null && sounds[slot].tempStream != null)
                                {
                                        try {
                                sounds[slot].tempStream.close();
                        } catch (Exception ignored) {}
                        sounds[slot].tempStream = null;
                                }
                        }
                }
        }

    public int SoundGetPos(int slot)
        {
                // Measures wall-clock milliseconds since SoundPlay, not the player's own position.
                // A sound started 1500 ms ago reads 1500, and a looping sound keeps growing past
                // its length. An empty or stopped slot gives -1.
                return sounds[slot].player != null  && sounds[slot].player.isPlaying() ? (int)(System.currentTimeMillis() - sounds[slot].startTime): -1;
        }

    public void SoundPlay(int slot, int loop, float volume)
        {
                if (sounds[slot].player != null)
                {
                        // Marks the slot as meant to play; PSEngine.onResume restarts slots
                        // flagged this way.
                        sounds[slot].started = true;
                        sounds[slot].player.setLooping(loop != 0);
                        sounds[slot].player.setVolume(volume, volume);
                        sounds[slot].player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                sounds[slot].player.start();
            sounds[slot].startTime = System.currentTimeMillis();
        }
        }

    public int SoundPlaying(int slot)
        {
                int res = 0;
                if (sounds[slot].player != null)
                {
                try {
                    if (sounds[slot].player.isPlaying())
                        res = 1;
                } catch (Exception ignored) {}
                }
                return res;
        }

    public void SoundSetVolume(int slot, float volume)
        {
                if (sounds[slot].player != null)
                        sounds[slot].player.setVolume(volume, volume);
        }

    public void SoundStop(int slot)
        {
                if ((sounds[slot].player != null))
                {
                        // Stops only sounds started through SoundPlay; clearing started also keeps
                        // onResume from restarting the slot.
                        if (sounds[slot].started)
                        {
                                sounds[slot].started = false;
                                if (sounds[slot].player.isPlaying())
                            sounds[slot].player.stop();
                        }
                }
        }

    /**
     * Frees the player and temporary stream but leaves archiveStream open, so a later SoundAssign
     * from the same file reuses it.
     */
    public void SoundUnassign(int slot)
        {
                sounds[slot].started = false;
                if (sounds[slot].player != null)
                {
                        sounds[slot].player.release();
                        sounds[slot].player = null;
                }
                if (sounds[slot].tempStream != null)
                {
                        try {
                sounds[slot].tempStream.close();
            } catch (Exception ignored) {}
            sounds[slot].tempStream = null;
        }
        }
};
