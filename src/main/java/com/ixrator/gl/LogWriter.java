/*
 * Collects written characters and logs each line without its newline. Empty lines are never logged
 * because flushBuffer skips an empty buffer. flush and close emit a pending unterminated line, so
 * writing "ab\ncd" logs "ab" at once and "cd" only on flush or close.
 */
package com.ixrator.gl;

import android.util.Log;

import java.io.Writer;

/**
 * A writer that sends every completed line to the verbose log.
 */
final class LogWriter extends Writer
{
    private StringBuilder buffer = new StringBuilder();
    private void flushBuffer() {
        if (buffer.length() > 0) {
            Log.v("GLSurfaceView", buffer.toString());
            buffer.delete(0, buffer.length());
        }
    }
    @Override
    public final void close() {
        flushBuffer();
    }
    @Override
    public final void flush() {
        flushBuffer();
    }
    @Override
    public final void write(char[] buf, int offset, int count) {
        for (int i = 0; i < count; i++) {
            char c = buf[offset + i];
            if (c == '\n') {
                flushBuffer();
            }
            else {
                buffer.append(c);
            }
        }
    }

}
