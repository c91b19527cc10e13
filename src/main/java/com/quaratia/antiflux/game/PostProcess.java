/*
 * Applies full-screen post-processing to a rendered scene texture. init must run first to keep the
 * GameMain and load the two shaders. resize records the screen size and creates, resizes or
 * releases the half- and quarter-resolution bloom framebuffers according to the graphics level.
 * render turns depth testing off, and at level 2 and above gathers bloom into the half-size
 * buffer, then from that into the quarter-size buffer. The final gather shader then draws a
 * full-screen quad from the scene and both bloom textures. All state is static and shared between
 * these calls.
 */
package com.quaratia.antiflux.game;

import android.content.Context;
import android.opengl.GLES20;

import com.quaratia.antiflux.engine.GLFrameBuffer;
import com.quaratia.antiflux.engine.GLPrimitives;
import com.quaratia.antiflux.engine.GLShader;
import com.quaratia.antiflux.engine.GLTexture;

public class PostProcess
{
    /**
     * Read by pass for the camera velocity; it is set in init, and render returns early until init
     * has run.
     */
    static GameMain engine = null;

static  boolean initialised = false;

    static  GLShader finalGatherShader = new GLShader();
    static  GLShader bloomGatherShader = new GLShader();

static GLFrameBuffer bloomFrameBuffer = null; // at half resolution
static GLFrameBuffer bloomFrameBuffer2 = null; // at quarter resolution

static int screenWidth, screenHeight;

static void init(Context context, GameMain engine)
{
    initialised = true;

    PostProcess.engine = engine;

    finalGatherShader.load(context, "finalGather.glsl");
    bloomGatherShader.load(context, "bloomGather.glsl");
}

/**
 * Only sets uniforms and draws, so the caller must already have applied the shader.
 */
static void pass(GLShader shader, int graphicsLevel, GLTexture tex, GLTexture tex2)
{
    shader.setTexture("diffuseTexture", tex);
    shader.setVector("param", graphicsLevel, 0.0f, 0.0f, 0.0f);
    shader.setVector("cameraVelocity", engine.camera.getCameraVelocity());

    GLPrimitives.fquad();
}

static void render(int graphicsLevel, GLTexture tex)
{
    if(!initialised) return;

    // Turned off so the full-screen quads are not rejected by depth values left in the depth
    // buffer.
    GLES20.glDisable(GLES20.GL_DEPTH_TEST);

    // BLOOM GATHER
    if(graphicsLevel >= 2 && bloomFrameBuffer != null && bloomFrameBuffer.initialised)
    {
        // use nearest filter for the half-resolution bloom texture
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bloomFrameBuffer.Get().textureID);

	    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
	    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);

        // render bloom into the half-resolution buffer, then down into the quarter-resolution buffer

        bloomFrameBuffer.apply();
            bloomGatherShader.apply();
                pass(bloomGatherShader, graphicsLevel, tex, null);
            bloomFrameBuffer.unApply();

        bloomFrameBuffer2.apply();
            // bloomGatherShader is still applied from the first bloom pass, so it is not applied
            // again; the input here is the half-size result.
            pass(bloomGatherShader, graphicsLevel, bloomFrameBuffer.Get(), null);
        bloomFrameBuffer2.unApply();

        // The final gather draws at full screen size, so the viewport is reset after the smaller
        // bloom passes.
        GLES20.glViewport(0, 0, screenWidth, screenHeight);

        // use linear filter for the quarter-resolution bloom texture
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bloomFrameBuffer2.Get().textureID);
	    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
	    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Unbinding keeps later texture parameter calls from landing on the bloom texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    // FINAL GATHER
    finalGatherShader.apply();

        // Same test as the bloom gather, so bloom textures are bound only when they were filled
        // this frame.
        if(graphicsLevel >= 2 && bloomFrameBuffer != null && bloomFrameBuffer.initialised)
        {
            finalGatherShader.setTexture("bloomTextureLow", bloomFrameBuffer.Get());
            finalGatherShader.setTexture("bloomTexture", bloomFrameBuffer2.Get());
        }

        pass(finalGatherShader, graphicsLevel, tex, null);

    // This restores the depth test that was disabled at the start.
    GLES20.glEnable(GLES20.GL_DEPTH_TEST);
}

/**
 * Sizes use integer division: 1280 by 720 gives 640 by 360 and 320 by 180 bloom buffers.
 */
static void resize(int graphicsLevel, int w, int h)
{
    screenWidth = w;
    screenHeight = h;

    if(graphicsLevel >= 2)
    {

        // The buffers are created only on the first call at level 2 or above; later calls only
        // resize them.
        if(bloomFrameBuffer == null)
        {
            bloomFrameBuffer = new GLFrameBuffer();
            bloomFrameBuffer.init(w/2, h/2, GLES20.GL_RGBA);

            bloomFrameBuffer2 = new GLFrameBuffer();
            bloomFrameBuffer2.init(w/4, h/4, GLES20.GL_RGBA);
        }

        // resize bloom framebuffer
        bloomFrameBuffer.resize(w/2, h/2);
        bloomFrameBuffer2.resize(w/4, h/4);
    }
    else
    {
        // Below level 2 the buffers are released and set to null, which makes render skip bloom.
        if(bloomFrameBuffer != null)
        {
            bloomFrameBuffer.release();
            bloomFrameBuffer = null;
        }
        if(bloomFrameBuffer2 != null)
        {
            bloomFrameBuffer2.release();
            bloomFrameBuffer2 = null;
        }

    }
}

}
