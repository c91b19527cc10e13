package com.quaratia.antiflux.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * Very simple GL Texture abstraction for AntiFlux engine.
 *
 * Lets you load a texture with mipmaping/filtering override.
 */
public class GLTexture {

    /**
     * Texture GL ID.
     */
    public int textureID = 0;

    /**
     * Whether to use bilnear filtering.
     */
    private boolean filter = true;

    /**
     * Whether to generate mipmaps for this image when filtering.
     */
    public boolean mipmap = false;

    /**
     * Lazy init
     */
    public void initTexture()
    {
        // Zero means no texture. GL never hands out name 0, so calling this again while a name is
        // held does nothing.
        if (textureID==0)
        {
            int[] t1 = new int[1];
            GLES20.glGenTextures(1, t1, 0);
            textureID = t1[0];
        }
    }


    /**
     * Release texture
     */
    public void releaseTexture()
    {
        if (textureID != 0)
        {
            int[] tb = { textureID };
            GLES20.glDeleteTextures( 1, tb, 0 );
            textureID = 0;
        }
    }

    /**
     * A texture still named at collection time was never released, so this logs and then asserts.
     * With FATAL_FAILURE the assert throws, but the runtime ignores exceptions thrown from
     * finalize, so the log line is the visible signal.
     */
    protected void finalize() throws Throwable
    {
        try
        {
            if (textureID !=0 )
            {
                GLUtil.dlog("Did not clean up texture.");
                GLUtil._assert(false);
            }
        }

        finally
        {
            super.finalize();
        }
    }

    public boolean valid()
    {
        return (textureID != 0);
    }

    /**
     * Create render target.
     * @param internalFormat GL_RGBA + associated in Android.
     * @param width width pixels
     * @param height height pixels
     * @param samples MSAA on renderer. This currently needs to be 1.
     */
    public void renderTarget(int internalFormat, int width, int height, int samples)
    {
        // Only single-sample targets are supported. Any other count fails here, before any GL
        // state is touched.
        GLUtil._assert(samples == 1);

        {
            // release if needed
            releaseTexture();
            // Releasing first gives each call a new name, so the size or format from an earlier
            // call never lingers.
            initTexture();

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);
            // A null pixel pointer allocates width by height storage without uploading data. The
            // contents stay undefined until something renders into the texture.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0,					// mip level
                    internalFormat,
                    width,
                    height,
                    0,						// border
                    GLES20.GL_RGBA,
                    GLES20.GL_UNSIGNED_BYTE,
                    null );

            GLUtil.checkError("renderTarget 1");

            GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
            GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );
            GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST );
            GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST );
            GLUtil.checkError("renderTarget 2");

            // Both flags are cleared, so a later loadBitmap() on this object uses nearest sampling
            // and skips mipmaps.
            mipmap = false;
            filter = false;
        }

    }

    /**
     * Load bitmap
     * @param bitmap source image, android standard
     */
    public void loadBitmap(Bitmap bitmap) {

        int texture_format = GLES20.GL_RGBA;

        // Only ARGB_8888 keeps an alpha channel. Every other config is uploaded as GL_RGB.
        if (bitmap.getConfig() == Bitmap.Config.ARGB_8888) {
            texture_format = GLES20.GL_RGBA;
        } else {
            texture_format = GLES20.GL_RGB;
        }

        // cull old tex
        releaseTexture();

        // init new
        initTexture();

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);

        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0,
                texture_format,
                bitmap,
                0);

        // Wrap is REPEAT in both branches. filter only chooses between nearest and linear
        // sampling.
        if (!filter) {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);

            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);

            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);

            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        } else {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);

            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);

            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_MIN_FILTER,
                    mipmap ? GLES20.GL_LINEAR_MIPMAP_LINEAR : GLES20.GL_LINEAR);

            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_MAG_FILTER,
                    GLES20.GL_LINEAR);

            // Mipmaps are generated only when filtering is on and mipmap is set.
            if (mipmap) {
                GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
            }
        }

    }

    /**
     * Convenience function to load from file path.
     * @param context android app context
     * @param path file path asset
     * @throws IOException
     */
    protected void loadFromFile(Context context, String path)
            throws IOException {
        InputStream istr = new BufferedInputStream(context.getAssets().open(
                path));

        Bitmap bitmap = BitmapFactory.decodeStream(istr);
        istr.close();

        loadBitmap(bitmap);
    }

    /**
     * Load image, specifying filter
     * @param context android context
     * @param path image path
     * @param filter linear filter?
     */
    public void load(Context context, String path, boolean filter) {
        try {

            // filter must be set before loading, because loadBitmap() reads it. On an IOException
            // the stack trace is printed and nothing is thrown. Opening fails before the old
            // texture is released, so the texture keeps its previous name.
            this.filter = filter;
            loadFromFile(context, path);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Load image, default filtering
     * @param context android context
     * @param path resource file path in asset
     */
    public void load(Context context, String path) {
        load(context, path, true);
    }

    /**
     * Caches loaded textures by asset path.
     */
    public static class GLTextureTable {
        Hashtable<String, GLTexture> textureTable = new Hashtable<String, GLTexture>();

        public GLTextureTable() {

        }

        public GLTexture get(Context context, String path) {

            GLTexture t = null;

            if (path == null) {
                return null;
            } else {
                // A missing entry is loaded and cached even if the asset failed to open. Such an
                // entry stays invalid (valid() is false), and later calls return it without
                // retrying.
                t = textureTable.get(path);

                if (t == null) {
                    t = new GLTexture();
                    t.load(context, path);

                    textureTable.put(path, t);
                }
            }

            return t;
        }

        public void flush() {   // flush all texture resources
            // Keys are copied first because removing entries while iterating the table's live key
            // set would throw ConcurrentModificationException.
            Set<String> eraseMe = new HashSet<String>();

            Set<String> keys = textureTable.keySet();

            // copy keys
            for (String key : keys) {
                eraseMe.add(new String(key));
            }

            for (String key : eraseMe) {
                GLTexture __tex = textureTable.get(key);
                if (__tex != null) {
                    // Each texture releases its GL name before its entry is dropped.
                    __tex.releaseTexture();
                    textureTable.remove(key);
                }
            }
        }
    }

}
