/*
 * Drives the game as the GLSurfaceView renderer: the GL thread calls onSurfaceCreated to build the
 * audio object, game objects and load screen, onSurfaceChanged to pass the new size to the GL
 * viewport, camera, text and game, and onDrawFrame once per frame to time, step and render. Game
 * state such as camera, map and the level flags is inherited from GameMain, and the constructor
 * assigns this instance to the inherited engineRef. engineState starts at STATE_LOAD, and
 * releaseEngine moves it to STATE_EXIT, after which onSurfaceCreated does nothing.
 */
package com.quaratia.antiflux;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Vibrator;
import android.view.KeyEvent;

import com.quaratia.antiflux.engine.GLAudio;
import com.quaratia.antiflux.engine.GLText;
import com.quaratia.antiflux.engine.GLUtil;
import com.quaratia.antiflux.game.GameMain;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class EngineMain extends GameMain implements GLSurfaceView.Renderer
{
// defines ---------------------------------------------------------------------

public static final boolean DEBUG_ENABLE_TRACE = false;
public static final boolean DEBUG_LOADSAVEDGAME_DISABLED = false;

/**
 * Caps the game step: onDrawFrame never passes more than 1/25 = 0.04 s to stepGameFrame.
 */
static final public int MIN_FPS = 25;

static final public int GC_FRAMES_STEP = 4;

// states -------------------------

public static final int STATE_PAUSED = 0;
public static final int STATE_GAME = 1;
public static final int STATE_MENU = 2;
public static final int STATE_CREDITS = 3;
public static final int STATE_CUTSCENE = 4;
public static final int STATE_LOAD = 5;
public static final int STATE_LEVEL_SELECT = 6;
public static final int STATE_EXIT = 7;
public static final int STATE_OPTIONS = 8;
public static final int STATE_ENDGAME = 9;

public static final String CREDITS_TEXTURE = "ui/credits.jpg";
public static final float CREDITS_TIME = 76.0f;

public static final String SAVE_GAME = "antiflux_savegame.txt";

// variables -------------------------------------------------------------------

public Context context;
/**
 * Static, so it outlives any single engine instance in the process; once set, every later
 * releaseEngine call returns at its guard.
 */
public static boolean exitOnce = false;

/**
 * Default size used until onSurfaceChanged writes the real surface size.
 */
public float screenWidth = 600.0f;
public float screenHeight = 800.0f;

public int engineState = STATE_LOAD;

// frame timing

public  double  lastFrame = 0.0;
public  double  frameTime = 1.0;
public  double  frameRate = 1.0;
public  double  totalTime = 0.0;

// public components -----------------------------------------------------------

public EngineControls control = null;

public GLText defaultFont;

// internal components ----------------------------------------------------------

public GLAudio audioSystem;

public int gcCounter = 0;

// initialisation --------------------------------------------------------------

public EngineMain(Context ctx, EngineControls inputControls)
{
    super();

    control = inputControls;
    context = ctx;

    // create the components

    defaultFont = new GLText();
    audioSystem = null;

    // let it be known

    engineRef = this;
}

// release the engine, etc ... -------------------------------------------------

public void releaseEngine()
{
    // Set before the guard so every call raises the activity's exit flag, even when release
    // already ran.
    MainActivity.engineExit = true;

    if (engineState == STATE_EXIT || exitOnce) return;

    // Entering STATE_EXIT here makes onSurfaceCreated return early if the surface is created again
    // after release.
    engineState = STATE_EXIT;

    exitOnce = true;

    GLUtil.dlog("Releasing engine ...");

    // release game objects

    releaseGameObjects();

    // release the audio system

    GLUtil.dlog("    releasing audio system");

    // Null when the activity stops before the GL surface was created.
    if (audioSystem != null) audioSystem.release();
    audioSystem = null;
}

// engine update ---------------------------------------------------------------

public void updateFrameTime()
{
    // get the timings

    double currentFrame = System.currentTimeMillis() / 1.0e3;

    frameTime = currentFrame - lastFrame;
    // Two frames inside the same millisecond give 0, which would make frameRate infinite; 1e-4
    // gives a frameRate of 10000 instead.
    if (frameTime == 0.0) frameTime = 1.0e-4;
    frameRate = 1.0 / frameTime;
    lastFrame = currentFrame;

    totalTime += frameTime;
}

// renderer events -------------------------------------------------------------

@Override
public void onDrawFrame(GL10 unused)
{
    // update frame time

    updateFrameTime();

    float elapsed = (float)frameTime;

    // Example: after a 0.2 s stall the game steps by only 0.04 s, so a slow frame runs the game
    // slower than real time instead of making it jump.
    elapsed = Math.min(elapsed, 1.0f / MIN_FPS);

    // update game objects

    stepGameFrame(elapsed);

    // render the frame

    renderFrame();
}

@Override
public void onSurfaceChanged(GL10 unused, int width, int height)
{
    // Order matters: the viewport, camera and text sizes are updated before onResize, so the
    // game's resize code sees the new dimensions.
    GLES20.glViewport(0, 0, width, height);

    screenWidth = width;
    screenHeight = height;

    // update camera size information

    camera.resize(screenWidth, screenHeight);

    // update text system

    GLText.setSizeAspect(width, height);

    // resize game objects

    onResize(width, height);
}

@Override
public void onSurfaceCreated(GL10 unused, EGLConfig config)
{
    // A surface created after release builds no audio or game objects.
    if (engineState == STATE_EXIT) return;

    // initialise engine

    GLUtil.dlog("-- Vertex Engine 6.0 --");
    GLUtil.dlog("initialiseEngine ...");

    // create the audio system

    GLUtil.dlog("    creating audio system");

    audioSystem = new GLAudio();

    // create game objects

    createGameObjects();

    // initialise loading screen

    initialiseLoadScreen();
}

// system interface ------------------------------------------------------------

public void vibrate(int duration)
{
    Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

    // Vibrate for the given number of milliseconds
    v.vibrate(duration);
}

// Engine key command processing

public void debugKeyPress(int key)
{
    // switches

    if (key == KeyEvent.KEYCODE_Z)
    {
         // Z and X request the previous or next level and force engineState to STATE_GAME; the
         // other branches nudge the background offset by 0.001, its repeat by 0.01 and the text
         // aspect offset by 0.02 per press, keys 0 to 3 set GFX_DEBUG to that digit and 9 sets it
         // to -1, and any other key does nothing.
         loadPrevLevel = true;
         engineState = STATE_GAME;
    }
    else
    if (key == KeyEvent.KEYCODE_X)
    {
        loadNextLevel = true;
        engineState = STATE_GAME;
    }
    else
    if (key == KeyEvent.KEYCODE_J) map.BACKGROUND_OFFSET_X -= 0.001f;
    else if (key == KeyEvent.KEYCODE_L) map.BACKGROUND_OFFSET_X += 0.001f;
    else if (key == KeyEvent.KEYCODE_I) map.BACKGROUND_OFFSET_Y -= 0.001f;
    else if (key == KeyEvent.KEYCODE_K) map.BACKGROUND_OFFSET_Y += 0.001f;
    else if (key == KeyEvent.KEYCODE_U) map.BACKGROUND_REPEAT -= 0.01f;
    else if (key == KeyEvent.KEYCODE_O) map.BACKGROUND_REPEAT += 0.01f;
    else if (key == KeyEvent.KEYCODE_M) GLText.hAspectOffset += 0.02f;
    else if (key == KeyEvent.KEYCODE_N) GLText.hAspectOffset -= 0.02f;
    else
    if (key == KeyEvent.KEYCODE_0) GFX_DEBUG = 0;
    else
    if (key == KeyEvent.KEYCODE_1) GFX_DEBUG = 1;
    else
    if (key == KeyEvent.KEYCODE_2) GFX_DEBUG = 2;
    else
    if (key == KeyEvent.KEYCODE_3) GFX_DEBUG = 3;
    else
    if (key == KeyEvent.KEYCODE_9) GFX_DEBUG = -1;
}

}
