package com.quaratia.antiflux.game;

/**
 * Pause state shared by GameObjects and each GameObject: paused objects are not stepped.
 */
public class Pausable
{
    protected boolean paused = false;

    public void pause()
    {
        paused = true;
    }

    public void resume()
    {
        paused = false;
    }

    public boolean isPaused()
    {
        return paused;
    }
}
