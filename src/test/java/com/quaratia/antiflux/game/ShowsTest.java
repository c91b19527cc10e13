package com.quaratia.antiflux.game;

import android.os.Looper;
import android.view.KeyEvent;

import com.quaratia.antiflux.DeviceHost;
import com.quaratia.antiflux.EngineMain;
import com.quaratia.antiflux.engine.GLAudio;
import com.quaratia.antiflux.util.Widgets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the player sees and hears around the play: level music and ambience, a help sign's
 * tooltip, the logbook and generator shows and their skipping, and the debug keys.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowsTest
{
    DeviceHost host;
    EngineMain e;

    @Test
    public void showsTooltipsMusicAndDebugKeys()
    {
        host = new DeviceHost();
        e = host.engine;
        host.load();
        host.run(10); // the intro show, then stage 0 level 0
        assertEquals(EngineMain.STATE_GAME, e.engineState);

        // A24: the level's music plays once over its ambience, which is ducked meanwhile; after a
        // pause the music comes again
        GLAudio a = e.audioSystem;
        assertEquals(e.map.MUSIC, GameAudio.musicCurrent);
        assertEquals(e.map.SOUND_AMBIENCE, GameAudio.ambienceCurrent);
        assertTrue(a.mediaPlayer[0].isPlaying() && a.mediaPlayer[1].isPlaying());
        float ambience = a.ambientVolume * GLAudio.musicVolumeAdjust;
        assertEquals(ambience * 0.36f, shadowOf(a.mediaPlayer[1]).getLeftVolume(), 1e-4f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // the track ends
        host.frame();
        assertEquals(ambience, shadowOf(a.mediaPlayer[1]).getLeftVolume(), 1e-4f);
        GameAudio.musicCoolDown = 0.5f; // the random pause, drawn short
        host.run(1);
        assertTrue(a.mediaPlayer[0].isPlaying());

        // A19: walking onto the red help sign shows the level's red tooltip
        host.key(KeyEvent.KEYCODE_D, true);
        host.run(0.7f);
        host.key(KeyEvent.KEYCODE_D, false);
        host.frame();
        assertEquals(e.map.TOOLTIP_RED, e.map.TOOLTIP_CURRENT);
        assertTrue(Widgets.get(Widgets.uiwHelpText).visible);

        // A18: using the logbook opens its show, and A skips its one slide back into the game
        place(32.5f, 2.61f);
        host.frame();
        host.press(KeyEvent.KEYCODE_S);
        host.frame();
        assertEquals(EngineMain.STATE_CUTSCENE, e.engineState);
        assertEquals(e.map.LOG_CUTSCENE, e.cutscenes.shows[e.cutscenes.currentShow].name);
        host.press(KeyEvent.KEYCODE_BUTTON_A);
        host.frame();
        assertEquals(EngineMain.STATE_GAME, e.engineState);

        // A18: coming near the generator starts its show; each tap skips a slide, and its music
        // follows
        e.currentStageIdx = 1;
        e.loadLevel(1, 0);
        host.run(0.6f);
        place(13, 2.61f);
        host.frame();
        assertEquals(EngineMain.STATE_CUTSCENE, e.engineState);
        host.frame();
        host.tap(640, 360);
        host.frame();
        assertEquals(1, e.cutscenes.shows[e.cutscenes.currentShow].current);
        host.tap(640, 360);
        host.frame();
        host.tap(640, 360);
        host.frame();
        assertEquals(EngineMain.STATE_GAME, e.engineState);
        host.frame();
        assertEquals(6, GameAudio.musicCurrent);

        // A23: Z and X load the previous and the next level; 0-3 and 9 choose the layers drawn
        host.press(KeyEvent.KEYCODE_Z);
        host.frame();
        assertEquals(0, e.currentStageIdx);
        assertEquals(2, e.currentLevelIdx);
        host.press(KeyEvent.KEYCODE_X);
        host.frame();
        assertEquals(1, e.currentStageIdx);
        assertEquals(0, e.currentLevelIdx);
        host.press(KeyEvent.KEYCODE_3);
        assertEquals(3, GameMain.GFX_DEBUG);
        host.press(KeyEvent.KEYCODE_9);
        assertEquals(-1, GameMain.GFX_DEBUG);
    }

    void place(float x, float y)
    {
        e.player.pos.set(x, y, 0);
        e.player.lastPos.set(x, y, 0);
        e.player.vel.reset();
    }
}
