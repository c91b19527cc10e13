package com.quaratia.antiflux;

import android.os.Bundle;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

    /** A start from a saved state, as when the system restores the process, shows the engine too. */
    @Test
    public void startFromASavedStateShowsTheEngine()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup(new Bundle()).get();
        assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof EngineView);
    }
}
