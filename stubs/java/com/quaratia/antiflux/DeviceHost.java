package com.quaratia.antiflux;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.quaratia.antiflux.engine.GLText;
import com.quaratia.antiflux.util.Widgets;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the device around the game under Robolectric, whose GLSurfaceView runs no GL thread:
 * it starts MainActivity, calls the view's renderer as the GL thread does, and delivers touches,
 * keys and gamepad axes as the device would, stopping the activity when one of them finishes it. Its speaker plays every stream as a few seconds long
 * (Robolectric's MediaPlayer decodes nothing). Used by the start (stubs.Start) and by the tests.
 */
public class DeviceHost
{
    public static final int WIDTH = 1280, HEIGHT = 720;
    /** Game time of one frame in run(): the engine's own cap, 1 / MIN_FPS. */
    public static final float STEP = 1.0f / EngineMain.MIN_FPS;
    static final int PAD_ID = 7;

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final EngineView view;
    public final EngineMain engine;
    final InputDevice pad;

    public DeviceHost()
    {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        RuntimeEnvironment.setQualifiers("w" + WIDTH + "dp-h" + HEIGHT + "dp-land-mdpi");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        view = (EngineView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        engine = view.engine;
        engine.onSurfaceCreated(null, null);
        engine.onSurfaceChanged(null, view.getWidth(), view.getHeight());

        InputDevice.Builder padBuilder = new InputDevice.Builder().setId(PAD_ID).setName("gamepad").setSources(InputDevice.SOURCE_JOYSTICK);
        for (int a : new int[] { MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ, MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER })
            padBuilder.addMotionRange(a, InputDevice.SOURCE_JOYSTICK, -1, 1, 0.05f, 0, 0);
        pad = padBuilder.build();
    }

    /** One frame on the real clock. */
    public void frame()
    {
        engine.onDrawFrame(null);
    }

    /** Frames over the given game time, each one STEP long. */
    public void run(float seconds)
    {
        for (float t = 0; t < seconds; t += STEP)
        {
            engine.lastFrame = System.currentTimeMillis() / 1.0e3 - STEP;
            frame();
        }
    }

    /** Frames until the loading steps are done. */
    public void load()
    {
        for (int i = 0; i < 100 && engine.engineState == EngineMain.STATE_LOAD; i++) frame();
    }

    public boolean touch(int action, float x, float y)
    {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        boolean taken = view.onTouchEvent(event);
        event.recycle();
        delivered();
        return taken;
    }

    /** A tap: down and up at one point. */
    public void tap(float x, float y)
    {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /**
     * A tap on the middle of a widget: Widgets' units to pixels, as the touch code reads them back.
     * A frame runs first, since the page shown follows the engine state on the next frame.
     */
    public void tapWidget(int id)
    {
        frame();
        Widgets.Widget wd = Widgets.get(id);
        tap(view.getWidth() * ((wd.x + wd.width) * 0.1f * GLText.wAspectFactor + GLText.wAspectOffset),
            view.getHeight() * (1 - GLText.hAspectOffset - (wd.y + wd.height) * 0.1f * GLText.hAspectFactor));
    }

    public boolean key(int keyCode, boolean down)
    {
        boolean taken = activity.dispatchKeyEvent(new KeyEvent(down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, keyCode));
        delivered();
        return taken;
    }

    /** A key pressed and released. */
    public void press(int keyCode)
    {
        key(keyCode, true);
        key(keyCode, false);
    }

    /** A gamepad axis (MotionEvent.AXIS_*) at value -1..1, from a joystick; other axes rest at 0. */
    public boolean axis(int axis, float value)
    {
        MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties() };
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords() };
        coords[0].setAxisValue(axis, value);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, props, coords, 0, 0, 1, 1, PAD_ID, 0, InputDevice.SOURCE_JOYSTICK, 0);
        shadowOf(event).setDevice(pad);
        boolean taken = activity.dispatchGenericMotionEvent(event);
        event.recycle();
        delivered();
        return taken;
    }

    /** What the system does after an event: an activity that is finishing (BACK) is paused and stopped. */
    void delivered()
    {
        if (activity.isFinishing()) controller.pause().stop();
    }
}
