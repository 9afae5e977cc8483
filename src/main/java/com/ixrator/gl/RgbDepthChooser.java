/*
 * Configures the superclass chooser with fixed constants, passing only the display through.
 */
package com.ixrator.gl;

final class RgbDepthChooser extends EglConfigChooser
{
    public RgbDepthChooser(final EglDisplay d, final boolean isLkGl)
    {
        super(d, 5, 6, 5, 0, 16, 0);
    }
}
