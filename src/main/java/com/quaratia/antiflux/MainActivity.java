package com.quaratia.antiflux;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.quaratia.antiflux.engine.GLUtil;

// The one and only gui activity - Antiflux

public class MainActivity extends Activity
{
    /**
     * Static, so once set it stays true for the life of the process and onCreate does nothing.
     */
    public static boolean engineExit = false;

    private EngineView engineView;

// Events

@Override
protected void onCreate(Bundle savedInstanceState)
{
    if (engineExit) return;

    // debug

    GLUtil.dlog("OnCreate!\n");

    // call parent

    super.onCreate(savedInstanceState);

    // set flags .. full screen and no title bar

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // Window features must be requested before setContentView.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    // create engine and make this the content view

    engineView = new EngineView(this);

    setContentView(engineView);
}

@Override
protected void onPause()
{
    // call parent

    super.onPause();
}

@Override
protected void onStop()
{
    engineExit = true;
    // System.exit ends the process here, so the game starts from scratch on the next launch.
    engineView.release();

    System.exit(0);

    // call parent

    super.onStop();
}

@Override
protected void onResume()
{
    // call parent

    super.onResume();
}

@Override
protected void onDestroy()
{
    // set the engine exit flag

    engineExit = true;

    // release engine

    engineView.release();

    // call parent

    super.onDestroy();
}

@Override
public boolean dispatchGenericMotionEvent(MotionEvent event)
{
    // Gamepad motion and keys go to the engine view first; the activity handles only what it
    // declines.
    return engineView.inputMotionEvent(event) ? true : super.dispatchGenericMotionEvent(event);
}

@Override
public boolean dispatchKeyEvent(KeyEvent event)
{
    return engineView.inputKeyButtonEvent(event) ? true : super.dispatchKeyEvent(event);
}

}
