package com.quaratia.antiflux.engine;

import static org.junit.Assert.assertEquals;

import android.opengl.GLES20;

import com.quaratia.antiflux.DeviceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GLFrameBufferTest
{
    /** The screen changes size twice (the system bars shown, then the window split): the frame buffer keeps its format. */
    @Test
    public void frameBufferKeepsItsFormatOverResizes()
    {
        DeviceHost host = new DeviceHost();
        host.engine.onSurfaceChanged(null, 1280, 672);
        host.engine.onSurfaceChanged(null, 1280, 360);
        assertEquals(GLES20.GL_RGBA, host.engine.fbuffer.format[0]);
    }
}
