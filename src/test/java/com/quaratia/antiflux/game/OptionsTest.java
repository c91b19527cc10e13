package com.quaratia.antiflux.game;

import com.quaratia.antiflux.DeviceHost;
import com.quaratia.antiflux.EngineMain;
import com.quaratia.antiflux.engine.GLAudio;
import com.quaratia.antiflux.util.FileIO;
import com.quaratia.antiflux.util.Widgets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The save read at start (graphics level with its bloom buffers, volumes), the options arrows and
 * their saves, and the unlock cheat.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest
{
    static final String SAVE = "antiflux_savegame.txt";

    DeviceHost host;
    EngineMain e;

    @Test
    public void optionsChangeAndSaveSettings()
    {
        FileIO.writeToFile("0\n0\n0\n0\n2\n30\n70", SAVE, RuntimeEnvironment.getApplication());
        host = new DeviceHost();
        e = host.engine;
        host.load();

        // A15: the save's graphics level and volumes are restored, with the bloom buffers sized
        assertEquals(2, e.graphicsLevel);
        assertNotNull(PostProcess.bloomFrameBuffer);
        assertTrue(PostProcess.bloomFrameBuffer.initialised);
        assertEquals(0.3f, GLAudio.musicVolumeAdjust, 1e-6);
        assertEquals(0.7f, GLAudio.soundVolumeAdjust, 1e-6);

        e.engineState = EngineMain.STATE_MENU;
        host.run(1);
        host.tapWidget(Widgets.uiwMMenuOptions);
        assertEquals(EngineMain.STATE_OPTIONS, e.engineState);

        // A10: each arrow changes its setting and saves it at once
        host.tapWidget(Widgets.uiwOptionGraphicsL);
        assertEquals("1", save().get(4));
        host.frame();
        assertEquals(1, e.graphicsLevel);
        host.tapWidget(Widgets.uiwOptionVolumeR);
        assertEquals(0.8f, GLAudio.soundVolumeAdjust, 1e-6);
        assertEquals("80", save().get(6));
        host.tapWidget(Widgets.uiwOptionMusicL);
        assertEquals(0.2f, GLAudio.musicVolumeAdjust, 1e-6);
        assertEquals("20", save().get(5));
        assertEquals(0.57f * 0.2f, shadowOf(e.audioSystem.mediaPlayer[0]).getLeftVolume(), 1e-6);

        // A22: the arrow sequence unlocks every level and saves it
        int[] cheat = { Widgets.uiwOptionVolumeL, Widgets.uiwOptionVolumeL, Widgets.uiwOptionVolumeR,
                Widgets.uiwOptionVolumeL, Widgets.uiwOptionVolumeL, Widgets.uiwOptionVolumeR,
                Widgets.uiwOptionMusicL, Widgets.uiwOptionMusicL, Widgets.uiwOptionMusicR,
                Widgets.uiwOptionMusicL, Widgets.uiwOptionMusicL, Widgets.uiwOptionMusicR };
        for (int w : cheat) host.tapWidget(w);
        assertEquals(10000000, e.maxStageIdx);
        assertEquals(10000000, e.maxLevelIdx);
        assertEquals("10000000", save().get(2));
    }

    List<String> save()
    {
        return FileIO.readFromFile(SAVE, RuntimeEnvironment.getApplication());
    }
}
