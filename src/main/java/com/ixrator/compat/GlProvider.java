/*
 * Declares a single accessor that hands out a GL interface object.
 */
package com.ixrator.compat;

import javax.microedition.khronos.opengles.GL;

public interface GlProvider {
    GL getGL();
}
