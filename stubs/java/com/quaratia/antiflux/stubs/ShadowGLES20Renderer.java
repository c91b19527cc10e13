package com.quaratia.antiflux.stubs;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Stand-in for the device's GL driver, on top of Robolectric's GLES20 fake (which makes object names
 * only): it answers the string queries, which Robolectric leaves null, with a plain renderer name,
 * and names the buffer objects that Robolectric leaves unnamed.
 */
@Implements(GLES20.class)
public class ShadowGLES20Renderer extends ShadowGLES20 {

    private static int bufferCount = 0;

    @Implementation
    protected static String glGetString(int name) {
        return name == GLES20.GL_RENDERER ? "Robolectric software renderer" : "Robolectric";
    }

    @Implementation
    protected static void glGenBuffers(int n, int[] buffers, int offset) {
        for (int i = 0; i < n; i++) buffers[offset + i] = ++bufferCount;
    }

    @Implementation
    protected static void glGenRenderbuffers(int n, int[] renderbuffers, int offset) {
        for (int i = 0; i < n; i++) renderbuffers[offset + i] = ++bufferCount;
    }
}
