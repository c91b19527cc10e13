package com.quaratia.antiflux.game;

import com.quaratia.antiflux.DeviceHost;
import com.quaratia.antiflux.EngineMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EndGameTest
{
    DeviceHost host;

    /** Glyphs of the terminal text drawn at the given point of its typing time (0..2). */
    int glyphsAt(float typingTime)
    {
        GameMain.endGameTime = typingTime / 2 * 0.95f + 0.05f;
        host.engine.renderFrame();
        return host.engine.endGameText.numVertices() / 6;
    }

    /** The end game: fades, the typed terminal text, then the end slides, FIN and the credits. */
    @Test
    public void endGameRunsItsTimeline()
    {
        host = new DeviceHost();
        host.load();
        host.engine.engineState = EngineMain.STATE_ENDGAME;

        // The strobe fades in from its window's start, then out.
        GameMain.endGameTime = 1.02f;
        host.engine.stepGameFrame(0);
        assertEquals(0.4f, host.engine.renderFade, 1e-4f);
        GameMain.endGameTime = 1.07f;
        host.engine.stepGameFrame(0);
        assertEquals(0.6f, host.engine.renderFade, 1e-4f);

        // Each command is typed from its own gate, not shown whole or half-typed at once (the
        // cursor blinks one glyph).
        assertTrue(glyphsAt(0.581f) - glyphsAt(0.579f) <= 2);
        assertTrue(glyphsAt(1.781f) - glyphsAt(1.779f) <= 2);
        assertTrue(glyphsAt(1.921f) - glyphsAt(1.919f) <= 2);

        GameMain.endGameTime = 1.59f;
        host.run(1.0f);
        assertEquals(EngineMain.STATE_CUTSCENE, host.engine.engineState);
        for (int i = 0; i < 40 && host.engine.engineState != EngineMain.STATE_CREDITS; i++) host.run(5.0f);
        assertEquals(EngineMain.STATE_CREDITS, host.engine.engineState);
    }
}
