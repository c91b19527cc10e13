package com.quaratia.antiflux;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.quaratia.antiflux.engine.GLCamera;

//  EngineView

public class EngineView extends GLSurfaceView
{
    protected Context context = null;
    protected EngineMain engine = null;
    protected GLCamera camera = null;
    EngineControls control = new EngineControls();

// initialisation --------------------------------------------------------------

    // initialise the engine view

    public EngineView(Context context)
    {
        super(context);

        // store context for later reference

        this.context = context;

        // Sticky immersive hides the status and navigation bars; a swipe shows them only briefly.
        setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // set various properties

        setEGLContextClientVersion(2);
        // 8 bits per RGBA channel, 16-bit depth, no stencil. Client version 2 gives an OpenGL ES
        // 2.0 context for the GLES20 calls.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);

        // create the engine with the context and input controls

        engine = new EngineMain(context, control);
        // Cached from the engine; cleared again on release.
        camera = engine.camera;

        // set the renderer

        setRenderer(engine);

        // render continuously

        setRenderMode(RENDERMODE_CONTINUOUSLY);
    }

    // release the engine, etc ... -------------------------------------------------

    public void release()
    {
        // Set before releasing, so MainActivity.onCreate will not build a new engine.
        MainActivity.engineExit = true;

        engine.releaseEngine();

        camera = null;
        // control is cleared too, so every input handler below returns false after release.
        engine = null;
        control = null;
    }

// event handling --------------------------------------------------------------

@Override
public boolean onTouchEvent(MotionEvent touch)
{
	// if engine not initialised, just ignore the message

    if (control == null) return false;

    // process message

    if (!control.onTouchEvent(this, touch)) return false;

    // message has been processed, return

    return true;
}

public boolean inputMotionEvent(MotionEvent event)
{
    if (control == null) return false;

    if (!control.onJoystickMotion(this, event)) return false;

    return true;
}

public boolean inputKeyButtonEvent(KeyEvent event)
{
    if (control == null) return false;

    if (!control.onKeyButton(this, event)) return false;

    return true;
}

@Override
public boolean dispatchGenericMotionEvent(MotionEvent event)
{
    if (control == null) return false;

    // Events the engine does not take fall through to the default view dispatch.
    return inputMotionEvent(event) ? true : super.dispatchGenericMotionEvent(event);
}

@Override
public boolean dispatchKeyEvent(KeyEvent event)
{
    if (control == null) return false;

    return inputKeyButtonEvent(event) ? true : super.dispatchKeyEvent(event);
}


}
