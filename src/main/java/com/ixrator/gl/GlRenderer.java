/*
 * Callback set for surface creation, resize, per-frame drawing and shutdown.
 */
package com.ixrator.gl;

public interface GlRenderer
{
    void onSurfaceCreated();

    void onSurfaceChanged(int w, int h);

    void onDrawFrame();
    
    void onFinish();
}
