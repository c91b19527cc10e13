package com.quaratia.antiflux;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    /** The start: MainActivity under the device host runs the loading steps into the intro slides, then the level. */
    @Test
    public void startLoadsIntoTheGame()
    {
        DeviceHost host = new DeviceHost();
        assertEquals(EngineMain.STATE_LOAD, host.engine.engineState);
        host.load();
        assertEquals(EngineMain.STATE_CUTSCENE, host.engine.engineState);
    }
}
