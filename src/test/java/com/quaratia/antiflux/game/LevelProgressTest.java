package com.quaratia.antiflux.game;

import android.view.KeyEvent;

import com.quaratia.antiflux.DeviceHost;
import com.quaratia.antiflux.EngineMain;
import com.quaratia.antiflux.util.Widgets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * Plays the shipped stages from the first start: each level is walked to its end, level select
 * steps across the stage boundary and is refused past the reached maximum, and the abilities
 * follow stages.json.
 */
@RunWith(RobolectricTestRunner.class)
public class LevelProgressTest
{
    DeviceHost host;
    EngineMain e;

    @Test
    public void playsThroughBothStages()
    {
        host = new DeviceHost();
        e = host.engine;
        host.load();
        // first start: stage 0 level 0 with the intro show, which cannot be skipped
        assertEquals(EngineMain.STATE_CUTSCENE, e.engineState);
        assertPosition(0, 0, 0, 0);
        host.run(10);
        assertEquals(EngineMain.STATE_GAME, e.engineState);
        assertAbilities(false, false, false, false, false, false);

        walkToEnd(); // picks up dash and double jump on the way
        assertPosition(0, 1, 0, 1);
        assertAbilities(true, false, false, false, false, false);
        walkToEnd();
        assertPosition(0, 2, 0, 2);
        assertAbilities(true, true, false, false, false, false);
        levelSelect(1); // stage 1 not reached yet
        assertPosition(0, 2, 0, 2);

        walkToEnd(); // "new_chapter" show, then stage 1
        assertPosition(1, 0, 1, 0);
        assertAbilities(true, true, true, false, false, false);
        levelSelect(-1); // going back keeps the reached maximum
        assertPosition(0, 2, 1, 0);
        levelSelect(1);
        assertPosition(1, 0, 1, 0);
        levelSelect(1); // stage 1 level 1 not reached yet
        assertPosition(1, 0, 1, 0);

        walkToEnd();
        assertPosition(1, 1, 1, 1);
        assertAbilities(true, true, true, true, false, false);
        walkToEnd();
        assertPosition(1, 2, 1, 2);
        assertAbilities(true, true, true, true, true, false);
        walkToEnd(); // picks up the EMP; the last level of the last stage starts the end game
        assertEquals(EngineMain.STATE_ENDGAME, e.engineState);
        assertAbilities(true, true, true, true, true, true);
    }

    /** Holds right until the level changes, skipping the shows that allow it. */
    void walkToEnd()
    {
        int stage = e.currentStageIdx, level = e.currentLevelIdx;
        host.key(KeyEvent.KEYCODE_D, true);
        for (int i = 0; i < 1500 && stage == e.currentStageIdx && level == e.currentLevelIdx && e.engineState != EngineMain.STATE_ENDGAME; i++) {
            if (e.engineState == EngineMain.STATE_CUTSCENE) host.press(KeyEvent.KEYCODE_BUTTON_A);
            host.run(DeviceHost.STEP);
        }
        host.key(KeyEvent.KEYCODE_D, false);
    }

    /** From the game through the main menu into level select, one step, and back into the game. */
    void levelSelect(int delta)
    {
        host.press(KeyEvent.KEYCODE_BUTTON_START);
        tap(Widgets.uiwMMenuLevelSel);
        assertEquals(EngineMain.STATE_LEVEL_SELECT, e.engineState);
        tap(delta > 0 ? Widgets.uiwLevelSelectR : Widgets.uiwLevelSelectL);
        host.press(KeyEvent.KEYCODE_BUTTON_START);
        host.press(KeyEvent.KEYCODE_BUTTON_START);
        assertEquals(EngineMain.STATE_GAME, e.engineState);
    }

    /** Taps the centre of a widget of the page shown, then runs a frame. */
    void tap(int widget)
    {
        host.tapWidget(widget);
        host.frame();
    }

    void assertPosition(int stage, int level, int maxStage, int maxLevel)
    {
        assertArrayEquals(new int[] { stage, level, maxStage, maxLevel },
                new int[] { e.currentStageIdx, e.currentLevelIdx, e.maxStageIdx, e.maxLevelIdx });
    }

    void assertAbilities(boolean dash, boolean smash, boolean button, boolean blink, boolean freeze, boolean emp)
    {
        GamePlayer p = e.player;
        assertArrayEquals(new boolean[] { dash, dash, smash, button, blink, freeze, emp },
                new boolean[] { p.abilityDash, p.abilityDoubleJump, p.abilitySmash, p.abilityButton, p.abilityBlink, p.abilityFreeze, p.abilityEMP });
    }
}
