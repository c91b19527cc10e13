package com.quaratia.antiflux.game;

import android.content.Context;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.quaratia.antiflux.DeviceHost;
import com.quaratia.antiflux.EngineMain;
import com.quaratia.antiflux.util.Widgets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main menu and the in-game controls around it, by touch, keys and pad: the menu buttons,
 * credits, start, the virtual controls' vibration, pause and resume, the gear back to the menu,
 * and the pad's menu focus.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest
{
    DeviceHost host;
    EngineMain e;

    @Test
    public void menuPauseAndCredits()
    {
        host = new DeviceHost();
        e = host.engine;
        host.load();
        e.engineState = EngineMain.STATE_MENU; // where loading ends without the intro show
        host.run(1);
        assertEquals(Widgets.UI_PAGE_MAINMENU, Widgets.currentPage);

        // A3: Level select and Options open their pages; their "Main menu" button comes back
        host.tapWidget(Widgets.uiwMMenuLevelSel);
        assertEquals(EngineMain.STATE_LEVEL_SELECT, e.engineState);
        host.frame();
        assertEquals(Widgets.UI_PAGE_LEVELSELECT, Widgets.currentPage);
        host.tapWidget(Widgets.uiwLevelSelectMMenu);
        assertEquals(EngineMain.STATE_MENU, e.engineState);
        host.tapWidget(Widgets.uiwMMenuOptions);
        assertEquals(EngineMain.STATE_OPTIONS, e.engineState);
        host.frame();
        assertEquals(Widgets.UI_PAGE_OPTIONS, Widgets.currentPage);
        host.tapWidget(Widgets.uiwLevelSelectMMenu);
        assertEquals(EngineMain.STATE_MENU, e.engineState);

        // A16: credits play music 9 and are left by a tap, or by themselves after 76 s
        host.tapWidget(Widgets.uiwMMenuCredits);
        assertEquals(EngineMain.STATE_CREDITS, e.engineState);
        host.run(2);
        assertEquals(9, GameAudio.musicCurrent);
        host.tap(100, 100);
        assertEquals(EngineMain.STATE_MENU, e.engineState);
        host.tapWidget(Widgets.uiwMMenuCredits);
        host.run(75);
        assertEquals(EngineMain.STATE_CREDITS, e.engineState);
        host.run(1.2f);
        assertEquals(EngineMain.STATE_MENU, e.engineState);

        // A4: Start goes into the game, whose world steps
        host.tapWidget(Widgets.uiwMMenuStart);
        assertEquals(EngineMain.STATE_GAME, e.engineState);
        host.run(0.5f);
        assertEquals(Widgets.UI_PAGE_GAME, Widgets.currentPage);
        assertTrue(e.playThroughTime > 0.4f);

        // A20: a virtual control vibrates 20 ms
        host.tapWidget(Widgets.uiwControlJump);
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(20, shadowOf(vibrator).getMilliseconds());

        // A8: the pause widget pauses and resumes; SELECT pauses, START resumes
        host.tapWidget(Widgets.uiwPause);
        assertEquals(EngineMain.STATE_PAUSED, e.engineState);
        assertTrue(Widgets.get(Widgets.uiwPause).active);
        float time = e.playThroughTime;
        host.run(0.5f);
        assertEquals(time, e.playThroughTime, 0);
        assertEquals(Widgets.UI_PAGE_PAUSE, Widgets.currentPage);
        host.tapWidget(Widgets.uiwPause);
        assertEquals(EngineMain.STATE_GAME, e.engineState);
        host.press(KeyEvent.KEYCODE_BUTTON_SELECT);
        assertEquals(EngineMain.STATE_PAUSED, e.engineState);
        host.press(KeyEvent.KEYCODE_BUTTON_START);
        assertEquals(EngineMain.STATE_GAME, e.engineState);

        // A9: the gear opens the menu
        host.tapWidget(Widgets.uiwMMenu);
        assertEquals(EngineMain.STATE_MENU, e.engineState);

        // A21: START toggles menu and game; the stick moves the focus and A chooses it
        host.press(KeyEvent.KEYCODE_BUTTON_START);
        assertEquals(EngineMain.STATE_GAME, e.engineState);
        host.press(KeyEvent.KEYCODE_BUTTON_START);
        assertEquals(EngineMain.STATE_MENU, e.engineState);
        host.frame();
        host.axis(MotionEvent.AXIS_Y, 1);
        host.axis(MotionEvent.AXIS_Y, 0);
        assertEquals(Widgets.uiwMMenuLevelSel, Widgets.globalWidgetActiveID);
        host.press(KeyEvent.KEYCODE_BUTTON_A);
        assertEquals(EngineMain.STATE_LEVEL_SELECT, e.engineState);
    }
}

