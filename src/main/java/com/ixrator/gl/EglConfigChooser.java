/*
 * Chooses an EGL configuration in two passes. First, eglChooseConfig filters on minimum depth,
 * stencil and sample sizes. Then each returned configuration is read back and kept only if its
 * red, green, blue and alpha sizes match exactly, and the first such configuration is returned.
 * The seven requested sizes are kept in one array whose order matches the attribute keys built in
 * chooseConfig. Both kinds of failure throw IllegalArgumentException.
 */
package com.ixrator.gl;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks the first configuration with exactly these colour sizes and at least this depth,
 * stencil and sample count.
 */
public class EglConfigChooser implements GLSurfaceView.EGLConfigChooser
{
    /**
     * Requested sizes in the order red, green, blue, alpha, depth, stencil, samples; index i pairs
     * with keys[i] in chooseConfig.
     */
    private final int[] sizes;

    public EglConfigChooser(EglDisplay d, int red, int green, int blue, int alpha, int depth, int stencil)
    {
        // Delegates with samples set to 0, which as a minimum admits configurations with or
        // without multisampling.
        this(red, green, blue, alpha, depth, stencil, 0);
    }

    public EglConfigChooser(int red, int green, int blue, int alpha, int depth, int stencil, int samples)
    {
        sizes = new int[] { red, green, blue, alpha, depth, stencil, samples };
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
    {
        int[] keys = { EGL10.EGL_RED_SIZE, EGL10.EGL_GREEN_SIZE, EGL10.EGL_BLUE_SIZE, EGL10.EGL_ALPHA_SIZE,
                EGL10.EGL_DEPTH_SIZE, EGL10.EGL_STENCIL_SIZE, EGL10.EGL_SAMPLES };
        // Only depth, stencil and samples go to EGL, where each acts as a minimum; the colour
        // sizes are left out here because EGL would also treat them as minimums, and they are
        // matched exactly below instead.
        int[] spec = { keys[4], sizes[4], keys[5], sizes[5], keys[6], sizes[6], EGL10.EGL_NONE };
        int[] count = new int[1];
        // The first call passes a null array and only counts the matches, so the array below can
        // be sized exactly.
        if (!egl.eglChooseConfig(display, spec, null, 0, count) || count[0] <= 0)
            throw new IllegalArgumentException("No EGL config matches");
        EGLConfig[] configs = new EGLConfig[count[0]];
        egl.eglChooseConfig(display, spec, configs, count[0], count);
        int[] value = new int[1];
        for (EGLConfig config : configs)
        {
            boolean match = true;
            // Stops at the first colour component that differs or cannot be read; e.g. asking for
            // 5,6,5,0 rejects an 8,8,8,8 configuration at red.
            for (int i = 0; i < 4 && match; i++)
                match = egl.eglGetConfigAttrib(display, config, keys[i], value) && value[0] == sizes[i];
            if (match)
                return config;
        }
        throw new IllegalArgumentException("No EGL config of the requested sizes");
    }
}
