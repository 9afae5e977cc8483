/*
 * Base activity that hosts the native engine and switches between its GL surface and full-screen
 * movie playback. onCreate refills the product list through registerProducts, creates the billing
 * manager and, once storage access is settled, runs ObbDownloader.setupStorage. initSurface
 * creates the shared NativeHelper and the GL surface. setupSurface swaps in a SurfaceView whose
 * creation callback opens the movie; startMovie runs once the player is both prepared and sized,
 * and onCompletion replaces the movie with a fresh GL surface. Purchase flags live in private
 * preferences under device-bound hashed keys, and the lifecycle methods pause and resume sounds,
 * the sensor and native code.
 */
package com.ixrator.psengine;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ixrator.polda2eng.R;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;

public abstract class PSEngine extends Activity implements SensorEventListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback
{
	public PSEngineGLSurface glSurface;
	MediaPlayer mediaPlayer;
    /**
     * Kept open while the movie plays because the player reads through its file descriptor;
     * releaseMovie closes it.
     */
    private FileInputStream movieStream;

    /**
     * Together with prepared, gates startMovie: whichever of onVideoSizeChanged and onPrepared
     * fires second starts playback, so the order of the two callbacks does not matter.
     */
    private boolean videoReady = false;
    private boolean prepared = false;

    private View.OnTouchListener touchListener = new StopSoundTouchListener(this);

    private SurfaceHolder surfaceHolder;

    // product list
    public LinkedList<ProductEntry> products = new LinkedList<ProductEntry>();

    public String dataPath;
    
    public int versionCode;
    public int mainFileSize;
    // In app billing license
    public String licenseKey;
    
    public Handler handler = new EngineHandler(this);
    // In app billing results handler
    public BillingManager resultHandler;
    public int lastState;
    public int mode;
    public boolean running;
    // True between onCreate and onDestroy
    public boolean created;
    // Movie player related properties
    public boolean movieActive;
    /**
     * Cleared by onRequestPermissionsResult, which ignores results while this is false.
     */
    public boolean permissionPending;
    public NativeState movie;
    /**
     * Static so that one helper, registered with native code once, outlives individual activity
     * instances; initSurface creates it only while it is null.
     */
    private static NativeHelper nativeHelper;
    private ObbDownloader obbDownloader;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    /**
     * Records the requested listener state; onPause unregisters without clearing it, so onResume
     * can register again.
     */
    private boolean sensorRegistered;
    
    /**
     * Loaded when the class initializes, before any instance exists; a missing library fails here
     * with UnsatisfiedLinkError.
     */
    static
    {
    	System.loadLibrary("PSEngine");        
    }
    
    public void initSurface(String mainPath, String dataPath, String mainFile, String patchFile)
    {
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The native helper is created only once and shared by all surfaces
        if (nativeHelper == null)
        {
        	nativeHelper = new NativeHelper(this, mainPath, dataPath);
        	setNativeHelper(nativeHelper);
        }
    	// Each call builds a new surface, but every surface shares the single static helper.
    	glSurface = new PSEngineGLSurface(this, PSEngine.nativeHelper, mainPath, dataPath, mainFile, patchFile);
        setContentView(glSurface);
        glSurface.bringToFront();
        glSurface.requestFocus();
        accelerometer = null;
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null)
                accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer starts unregistered until setSensorEnabled turns it on.
        sensorRegistered = false;
    }

    public abstract void registerProducts();
    
    /**
     * Refreshes the purchased flag from preferences on every lookup, so a change made through
     * setProductFlag shows at the next call. Out-of-range indexes give null.
     */
    public final ProductEntry getProduct(int index)
    {
        if (index >= 0 && index < products.size())
        {
                ProductEntry entry = products.get(index);
                entry.purchased.set(getPreferences(MODE_PRIVATE).getBoolean(hashWithDeviceId(entry.productId), false));
                return entry;
        }
        return null;
    }

    /**
     * Builds a product's preference key as the MD5 hash of a fixed prefix, the ANDROID_ID when
     * readable, the device id when non-null, the product id and a fixed suffix. The result is 32
     * lowercase hex digits, so a key matches only under the same device identifiers. If MD5 is
     * unavailable, the product id itself becomes the key.
     */
    private String hashWithDeviceId(String from)
    {
    	String sValue = null;
    	String sInstallationId = null;
    	try {
            // A lookup failure leaves the installation id null, and it is then left out of the
            // hash.
            sInstallationId = Settings.System.getString(getContentResolver(), Settings.System.ANDROID_ID);
        }
        catch (Exception e) { }
    	String sDeviceId = com.support.compat.content.core.ContextHelper.getDeviceId();
        // See if we have device unique ID
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update("SALT_PREFIX_PLACEHOLDER".getBytes());
            if (sInstallationId != null)
            md.update(sInstallationId.getBytes());
            if (sDeviceId != null)
            md.update(sDeviceId.getBytes());
            md.update(from.getBytes());
            md.update("SALT_SUFFIX_PLACEHOLDER".getBytes());
            byte byteData[] = md.digest();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < byteData.length; i++)
            {
                    // Each byte yields two hex digits, high nibble first. Masking with 0xf drops
                    // the sign extension, so byte -1 gives "ff" and byte 10 gives "0a".
                    sb.append(Integer.toHexString((byteData[i] >> 4) & 0xf));
                    sb.append(Integer.toHexString(byteData[i] & 0xf));
            }
            sValue = sb.toString();
        } 
        catch (NoSuchAlgorithmException nsae) { }
    	return (sValue != null) ? sValue : from;
    }

    /**
     * Stores true under the hashed key or removes the key, so a product never set and a revoked
     * one both read back as false. commit writes synchronously.
     */
    public final void setProductFlag(String id, boolean side)
	{
		String key = hashWithDeviceId(id);
		SharedPreferences.Editor ed = getPreferences(MODE_PRIVATE).edit();
		if (side) ed.putBoolean(key, true);
		else ed.remove(key);
		ed.commit();
	}
    
    /**
     * movieActive lets only one of this and sendVideoEndEvent act per movie. onCompletion runs
     * first, so event 6 or 7 (chosen by loop) is queued on the newly created GL surface.
     */
    public final void sendVideoEvent(boolean loop)
    {
    	if (movieActive)
    	{
    		movieActive = false;
    		onCompletion(null);
        	glSurface.queueEvent(loop ? 6 : 7, 0, 0);
    	}
    }

    /**
     * Same sequence as sendVideoEvent, but queues 11 or 12.
     */
    public final void sendVideoEndEvent(boolean loop)
    {
    	if (movieActive)
    	{
    		movieActive = false;
    		onCompletion(null);
        	glSurface.queueEvent(loop ? 11 : 12, 0, 0);
    	}
    }
    
    /**
     * Also clears both readiness flags so the next movie again waits for both player callbacks.
     */
    private void releaseMovie()
    {
        if (mediaPlayer != null)
        {
               mediaPlayer.release();
               mediaPlayer = null;
        }
        if (movieStream != null)
        {
               try {
                       movieStream.close();
               } catch (Exception ignored) {}
               movieStream = null;
        }
        prepared = false;
        videoReady = false;
    }
    
    private void startMovie()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Sizes the movie surface to the display's pixel dimensions before playback starts.
        surfaceHolder.setFixedSize(metrics.widthPixels, metrics.heightPixels);
        mediaPlayer.start();
    }
    
    /**
     * Returns true on every version below 23. On newer versions a mounted or read-only medium
     * counts as broken in three cases: the external files directory is missing or unwritable, any
     * non-null OBB directory cannot be listed or written, or no non-null OBB directory exists. An
     * unmounted medium returns false. Example: mounted, writable files directory and getObbDirs
     * giving [null] returns true.
     */
    public final boolean isExternalStorageBroken()
    {
        if (Build.VERSION.SDK_INT < 23) return true;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
        {
                File dir = getExternalFilesDir(null);
                if (dir == null) return true;
                if (!dir.canWrite()) return true;
                boolean broken = true;
                File[] dirs = getObbDirs();
                if (dirs != null)
                {
                for (File fp: dirs)
                {
                    if (fp != null)
                    {
                        if (fp.listFiles() == null) return true;
                        if (!fp.canWrite()) return true;
                        broken = false;
                    }
                }
            }
                return broken;
        }
        return false;
    }
    
    /**
     * releaseMovie runs first so no earlier player stays bound. The registered callback makes
     * surfaceCreated open the movie once the new surface exists.
     */
    public final void setupSurface()
    {
        releaseMovie();
        setContentView(R.layout.lib_main);
        SurfaceView sv = findViewById(R.id.SurfaceView01);
        sv.setOnTouchListener(touchListener);
        surfaceHolder = sv.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Shows the permission dialog only when storage counts as broken and WRITE_EXTERNAL_STORAGE is
     * not granted, and returns whether it did. Callers hold back storage setup while it returns
     * true, leaving the dialog's buttons to continue or exit.
     */
    private boolean checkStoragePermission()
    {
    	String message = getString(R.string.sd_perm1) + "\n\n";
    	boolean result = false;
    	if (isExternalStorageBroken())
    	{
    		if (com.support.compat.content.core.ContextHelper.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    		{
    			message += getString(R.string.sd_perm) + "\n\n";
    			result = true;
    		}
    	}
    	if (result)
    	{
            message += getString(R.string.sd_perm2);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.sd_title));
            builder.setMessage(message);

            builder.setPositiveButton(getString(R.string.grant_perm), new PermissionRequestListener(this));                   
            builder.setNegativeButton(getString(R.string.cancel), new ExitClickListener(this));                   

            AlertDialog dialog = builder.create();
            dialog.show();
    	}
    	return result;
    }

    /**
     * Acts only when a sensor exists and value differs from the current state. Value true with
     * nothing registered registers the listener; a repeated call with the same value does nothing.
     */
    public final void setSensorEnabled(boolean value)
    {
        if (sensorManager != null && accelerometer != null && !(value && sensorRegistered) && !(!value && !sensorRegistered))
        {
                sensorRegistered = value;
                if (value) sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
                else sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // See if it's a billing result
        if (resultHandler != null && resultHandler.billingHelper != null
                && resultHandler.billingHelper.handleActivityResult(requestCode, resultCode, data))
                return;
        // Other result
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs as the player's completion callback and as a direct call with null. It marks the helper
     * ready and puts a new GL surface with empty paths in place before releasing the movie player.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        nativeHelper.ready.set(true);
        glSurface = new PSEngineGLSurface(this, nativeHelper, "", "", "", "");
        setContentView(glSurface);
        releaseMovie();
        glSurface.setFocusable(true);
        glSurface.setFocusableInTouchMode(true);
        glSurface.bringToFront();
        glSurface.requestFocus();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {	
    	super.onCreate(savedInstanceState);
        created = true;
        Log.i("PSEngine", "Activity PSEngine onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        movieActive = false;
        // Set stream type, volume buttons control music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        sensorRegistered = false;
        if (Build.VERSION.SDK_INT <= 8)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        // Populate product list
        products.clear();
        // The list is cleared just above so a recreated activity does not add its products twice.
        registerProducts();
        // Load billing helper
        resultHandler = new BillingManager(this);
        permissionPending = false;
        // Below API 23 storage is set up at once. Otherwise setup waits until no permission dialog
        // is needed, and the dialog path continues in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT < 23)
        {
                obbDownloader = new ObbDownloader();
                obbDownloader.activity = this;
                obbDownloader.setupStorage();
        }
        else if (!checkStoragePermission())
        {
                obbDownloader = new ObbDownloader();
                obbDownloader.activity = this;
                obbDownloader.setupStorage();
        }
    }

    @Override
    protected void onDestroy()
    {
        created = false;
        super.onDestroy();
        releaseMovie();
        // Errors while disposing the billing helper are swallowed so teardown carries on.
        if (resultHandler != null)
        {
                try {
                        if (resultHandler.billingHelper != null)
                        {
                                resultHandler.billingHelper.dispose();
                                resultHandler.billingHelper = null;
                        }
                } catch (Exception ignored) {}
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Consumes the back key so it never finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLowMemory()
    {
        Log.w("PSEngine", "Low memory warning!");
        // Only raises a flag on the current renderer.
        if (glSurface != null) glSurface.renderer.lowMemoryPending = true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Unregisters without touching sensorRegistered, so onResume re-registers exactly when the
        // sensor was enabled.
        if (sensorManager != null && sensorRegistered) sensorManager.unregisterListener(this);
        if (glSurface != null)
        {
                nativePause();
                glSurface.onPause();
                // Playing sounds are paused with started kept, so onResume starts them again.
                // Slots that are not playing get started cleared, so they stay silent after
                // resume.
                for (int i = 0; i < nativeHelper.soundSlots; i++)
                {
                        try {
                                if (nativeHelper.sounds[i].player != null && nativeHelper.sounds[i].player.isPlaying())
                                        nativeHelper.sounds[i].player.pause();
                                else
                                    nativeHelper.sounds[i].started = false;
                        } catch (Exception ignored) {}
                }
                // Resets ready so the mailbox does not stay busy across the pause.
                nativeHelper.ready.set(true);
        }
        // Releases any movie player, even when no GL surface exists.
        releaseMovie();
    }

	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		prepared = true;
		if (videoReady) startMovie();
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Ignores empty result arrays and any results that arrive while no request is pending.
        if (permissions.length != 0 && permissionPending)
        {
                permissionPending = false;
                if (requestCode == 0)
                {
                        // A new dialog means the permission is still missing. Otherwise, if
                        // storage still counts as broken, the process is killed; if not, storage
                        // setup runs.
                        if (!checkStoragePermission())
                        {
                                if (isExternalStorageBroken())
                                {
                                        android.os.Process.killProcess(android.os.Process.myPid());
                                }
                                else
                                {
                                        obbDownloader = new ObbDownloader();
                                        obbDownloader.activity = this;
                                        obbDownloader.setupStorage();
                                }
                        }
                }
        }
    }

    @Override
    protected void onResume()
	{
        super.onResume();
        // Re-registers only if the sensor was enabled before the pause.
        if (sensorManager != null && accelerometer != null && sensorRegistered)
        	sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        if (glSurface != null)
        {
            glSurface.onResume();
            // Restarts the slots whose started flag survived onPause, which are those that were
            // playing.
            for (int i = 0; i < nativeHelper.soundSlots; i++)
            {
                if (nativeHelper.sounds[i].player != null && (nativeHelper.sounds[i].started))
                        nativeHelper.sounds[i].player.start();
            }
        }
    }

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
		{
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			// Dividing by standard gravity and negating gives g units with the sign flipped: x =
			// 9.80665 becomes -1.0.
			final float gravity = 9.80665f;
			glSurface.queueEvent(new NativeFloatEventTask(glSurface, 0, -(x / gravity), -(y / gravity), -(z / gravity)));
		}
	}

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
    {
        // A zero dimension counts as an unplayable video and returns straight to the game through
        // onCompletion.
        if (width != 0 && height != 0)
        {
                videoReady = true;
                if (prepared) startMovie();
        }
        else
        {
                Log.e("PSEngine", "invalid video width(" + width + ") or height(" + height + ")");
                onCompletion(null);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public void surfaceCreated(SurfaceHolder p1)
    {
        try
        {
                // Plays only the movie's byte range within its file, using offset and length on
                // the open descriptor.
                movieStream = new FileInputStream(movie.name);
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(movieStream.getFD(), movie.offset, movie.length);
                mediaPlayer.setDisplay(surfaceHolder);
                mediaPlayer.prepare();
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnVideoSizeChangedListener(this);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        catch (Exception e)
        {
                Log.e("PSEngine", "error: " + e.getMessage(), e);
                // Any failure is reported to the handler as message 5 rather than being rethrown.
                Message msg = Message.obtain(handler, 5, 0, 0);
                handler.sendMessage(msg);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder p1) {}

	/**
	 * Called once, when initSurface first creates the static helper.
	 */
	private static native void setNativeHelper(NativeHelper h);
	private static native void nativePause();
}
