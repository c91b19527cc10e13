/*
 * Wraps one OpenGL ES 2.0 framebuffer object with a single colour texture target and a 16-bit
 * depth renderbuffer, and tracks whether those GL objects currently exist. init() builds the
 * objects, records size, formats and sample count, and calls release() first when rebuilding.
 * resize() rebuilds with the stored settings whenever the size changes. apply() and unApply() bind
 * and unbind the buffer around drawing. The owner must call release(), because finalize() only
 * reports objects that are still alive.
 */
package com.quaratia.antiflux.engine;

import android.opengl.GLES20;

public class GLFrameBuffer {

  /**
   * Held at one, since colourTargets, format and every loop over targets are sized by this value.
   */
  public static final int MAX_RENDER_TARGETS = 1;
  public boolean initialised = false;

  /**
   * GL handles from glGen*; they mean something only while initialised is true, and release()
   * deletes them.
   */
  int fbo;
  int rbo;

  int num;
  int width;
  int height;
  int samples;
  boolean depth;

  GLTexture[] colourTargets = new GLTexture[MAX_RENDER_TARGETS];
  /**
   * Per-slot formats stored by a successful init(); slots past num hold GL_NONE, and resize()
   * passes them back into init().
   */
  int[] format = new int[GLFrameBuffer.MAX_RENDER_TARGETS];

  /**
   * Returns null for a slot that holds no texture; an id of 1 or more throws
   * ArrayIndexOutOfBoundsException.
   */
  public GLTexture Get(int id) {
    return colourTargets[id];
  }
  public GLTexture Get() {
    return Get(0);
  }
  
  private static String getFBOIncompleteReason(int status) {
    String s;
    switch (status) {
      case GLES20.GL_FRAMEBUFFER_UNSUPPORTED:
        s = "GL_FRAMEBUFFER_UNSUPPORTED: the combination of internal formats of the attached images" +
            "violates an implementation-dependent set of restrictions.";
        break;
      case GLES20.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT:
        s = "GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT: the framebuffer does not have at least" +
            " one image attached to it.";
        break;
      case GLES20.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT:
        s = "GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT: any of the framebuffer attachment points are" +
            " framebuffer incomplete.";
        break;
      default:
        s = "Unknown framebuffer incomplete error (" + status + ").";
        break;
    }
    return s;
  }
  
  public void init(int num, int width, int height, int[] format, int samples, boolean depth) {
    if(num < 0 || num > MAX_RENDER_TARGETS) {
      GLUtil.dlog("Invalid number of render targets!");
    }

    // Freeing the previous textures here sets their slots back to null, which the assert in the
    // target loop depends on.
    if(initialised) { release(); }

    GLUtil._assert(!initialised);

    int[] fboHandle = { 0 };
    GLES20.glGenFramebuffers(1, fboHandle, 0);
    fbo = fboHandle[0];
    // The FBO stays bound until the status check, so the attach calls and glCheckFramebufferStatus
    // below all act on it.
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo);
    GLUtil.checkError("Framebuffer a");

    // GLES 2.0 only exposes a single colour attachment point
    int[] attachmentEnums = new int[] {
        GLES20.GL_COLOR_ATTACHMENT0,
        GLES20.GL_COLOR_ATTACHMENT0,
        GLES20.GL_COLOR_ATTACHMENT0,
        GLES20.GL_COLOR_ATTACHMENT0,
        GLES20.GL_COLOR_ATTACHMENT0,
        GLES20.GL_COLOR_ATTACHMENT0,
        GLES20.GL_COLOR_ATTACHMENT0,
        GLES20.GL_COLOR_ATTACHMENT0 };

    // Each target is a new texture of the given format, size and sample count, attached at mip
    // level 0.
    for(int i = 0; i < num; i++) {
      GLUtil._assert(colourTargets[i] == null);
      colourTargets[i] = new GLTexture();
      colourTargets[i].renderTarget(format[i], width, height, samples);

      GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,
          attachmentEnums[i],
          GLES20.GL_TEXTURE_2D,
          colourTargets[i].textureID,
          0 );
      GLUtil.checkError("Framebuffer b " + i);
    }

    // A 16-bit depth renderbuffer is always attached
    int[] rboHandle = { 0 };
    GLES20.glGenRenderbuffers(1, rboHandle, 0);
    rbo = rboHandle[0];
    GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, rbo);
    GLUtil.checkError("Framebuffer cs");
    // The depth storage uses the same width and height as the colour targets.
    GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);
    GLUtil.checkError("Framebuffer cz");
    GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER,
        GLES20.GL_DEPTH_ATTACHMENT,
        GLES20.GL_RENDERBUFFER,
        rbo );

    GLUtil.checkError("Framebuffer c");
    // Unbinding only the renderbuffer binding leaves it attached to the FBO.
    GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);

    int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
    // On failure the handles made above are freed, initialised stays false and no size or count
    // is stored, so apply() and resize() do nothing.
    if(status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
      GLUtil.dlog("FBO incomplete - " + getFBOIncompleteReason(status));
      GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
      // Set first so that release() gets past its initialised guard and deletes the textures and
      // handles.
      initialised = true;
      release();
      GLUtil._assert(false);
    } else {
      GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
      this.initialised = true;
      this.num = num;
      this.width = width;
      this.height = height;
      this.samples = samples;
      this.depth = depth;
      for(int i = 0; i < GLFrameBuffer.MAX_RENDER_TARGETS; i++) {
        this.format[i] = GLES20.GL_NONE;
      }
      for(int i = 0; i < num; i++) {
        this.format[i] = format[i];
      }
    }

  }

  /**
   * Shorthand for one colour target with the given format, a sample count of 1 and depth set to
   * true.
   */
  public void init(int width, int height, int format) {
    int[] formats = { format };
    init(1, width, height, formats, 1, true);
  }

  /**
   * The guard makes repeated calls harmless; with nothing to free it does nothing.
   */
  public void release() {
    if(initialised) {
      for(int i = 0; i < GLFrameBuffer.MAX_RENDER_TARGETS; i++) {
        if(colourTargets[i] != null) {
          colourTargets[i].releaseTexture();
          colourTargets[i] = null;
        }
      }

      int[] fboHandle = { fbo };
      GLES20.glDeleteFramebuffers(1, fboHandle, 0);

      int[] rboHandle = { rbo };
      GLES20.glDeleteRenderbuffers(1, rboHandle, 0);
      initialised = false;
    }
  }

  @Override
  protected void finalize() throws Throwable {
    // Only logs and asserts when GL objects are still alive; it frees nothing, so release() must
    // run first.
    try {
      if(initialised) {
        GLUtil.dlog("Did not clean up fbo.");
        GLUtil._assert(false);
      }
    } finally {
      super.finalize();
    }
  }

  public void resize(int width, int height) {
    if(initialised) {
      // A size change rebuilds every GL object, so textures obtained earlier through Get() no
      // longer belong to this buffer.
      if(width != this.width || height != this.height) {
        // A copy, since init() resets the stored formats before copying the given ones in.
        init(this.num, width, height, this.format.clone(), this.samples, this.depth);
      }
    }
  }

  public void apply() {
    if(initialised) {
      GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo);
      // The viewport is set to the buffer size; unApply() leaves it unchanged, so the caller must
      // restore its own viewport.
      GLES20.glViewport(0, 0, width, height);
      GLUtil.checkError("Framebuffer d");
    }
  }

  public void unApply() {
    // Binds the default framebuffer whether or not this buffer was initialised.
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    GLUtil.checkError("Framebuffer e");
  }
}
