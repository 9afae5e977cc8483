package com.ixrator.gl;

import android.opengl.GLSurfaceView;

/**
 * Picks the EGL configuration of a surface.
 */
public interface ConfigChooser extends GLSurfaceView.EGLConfigChooser
{
}
