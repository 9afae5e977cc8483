/*
 * Adapts GLSurfaceView to a GlRenderer. setRenderer wraps the renderer in a platform Renderer that
 * drops the GL10 and EGLConfig arguments. surfaceDestroyed queues the renderer's onFinish onto the
 * GL thread before handing the destruction to the platform.
 */
package com.ixrator.gl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The platform's GL surface, whose thread drives a GlRenderer.
 */
public class EglDisplay extends GLSurfaceView
{
    /**
     * Read by surfaceDestroyed, so setRenderer has to run before the surface can be destroyed.
     */
    private GlRenderer glRenderer;

    public EglDisplay(Context context)
    {
        super(context);
    }

    public void setRenderer(final GlRenderer renderer)
    {
        glRenderer = renderer;
        super.setRenderer(new Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                renderer.onSurfaceCreated();
            }
            @Override
            public void onSurfaceChanged(GL10 gl, int w, int h) {
                renderer.onSurfaceChanged(w, h);
            }
            @Override
            public void onDrawFrame(GL10 gl) {
                renderer.onDrawFrame();
            }
        });
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // Runs onFinish on the GL thread, where the renderer's other callbacks also run, and
        // queues it before the superclass call processes the surface loss.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                glRenderer.onFinish();
            }
        });
        super.surfaceDestroyed(holder);
    }
}
