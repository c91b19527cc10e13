package com.quaratia.antiflux.game;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.quaratia.antiflux.DeviceHost;
import com.quaratia.antiflux.EngineMain;
import com.quaratia.antiflux.engine.GLAudio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The player in stage 0 level 1: walking and running by keys, touch drag and stick, jumping and
 * double jumping, and dying on spikes back to the later of two checkpoints.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest
{
    DeviceHost host;
    EngineMain e;
    GamePlayer p;
    final List<Integer> played = new ArrayList<>();

    @Test
    public void movesJumpsAndDies()
    {
        host = new DeviceHost();
        e = host.engine;
        p = e.player;
        host.load();
        host.run(10); // the intro show
        e.currentLevelIdx = 1;
        e.loadLevel(0, 1); // dash and double jump granted
        listenToSamples();
        host.run(1);

        // A5 keys: D runs right with the footstep loop; letting go stops
        host.key(KeyEvent.KEYCODE_D, true);
        host.run(1);
        assertTrue(p.vel.x > 4.5f);
        assertTrue(played.contains(GameAudio.AUDIO_RUNNING));
        host.key(KeyEvent.KEYCODE_D, false);
        host.run(1);
        assertEquals(0, p.vel.x, 0.1f);

        // A5 touch: a short drag on the left half walks, a longer one runs (x is mirrored)
        host.touch(MotionEvent.ACTION_DOWN, 500, 500);
        host.touch(MotionEvent.ACTION_MOVE, 460, 500);
        host.run(1);
        assertTrue(p.vel.x < -1.4f && p.vel.x > -3.75f);
        host.touch(MotionEvent.ACTION_MOVE, 400, 500);
        host.run(0.5f);
        assertTrue(p.vel.x < -4.5f);
        host.touch(MotionEvent.ACTION_UP, 400, 500);
        host.run(1);
        assertEquals(0, p.vel.x, 0.1f);

        // A6: a jump, then a second one in the air, each with its own sound
        played.clear();
        host.press(KeyEvent.KEYCODE_SPACE);
        host.run(0.3f);
        assertTrue(p.vel.y > 0);
        assertTrue(played.contains(GameAudio.AUDIO_JUMP));
        float vy = p.vel.y;
        host.press(KeyEvent.KEYCODE_SPACE);
        host.frame();
        assertTrue(p.vel.y > vy + 3);
        assertTrue(played.contains(GameAudio.AUDIO_DOUBLEJUMP));
        host.run(2);

        // A21 pad: the stick runs; held up it jumps once, and jumps again only after resting
        host.axis(MotionEvent.AXIS_X, 1);
        host.run(0.5f);
        assertTrue(p.vel.x > 4.5f);
        host.axis(MotionEvent.AXIS_X, 0);
        host.run(1);
        played.clear();
        host.axis(MotionEvent.AXIS_Y, -1);
        host.run(0.3f);
        assertTrue(played.contains(GameAudio.AUDIO_JUMP));
        assertFalse(played.contains(GameAudio.AUDIO_DOUBLEJUMP));
        host.axis(MotionEvent.AXIS_Y, 0);
        host.axis(MotionEvent.AXIS_Y, -1);
        host.frame();
        assertTrue(played.contains(GameAudio.AUDIO_DOUBLEJUMP));
        host.axis(MotionEvent.AXIS_Y, 0);
        host.run(2);

        // A13: both checkpoints on the floor row are taken in turn; spikes kill, and the level
        // restarts at the later one
        place(27.5f, 2.61f);
        host.frame();
        assertTrue(played.contains(GameAudio.AUDIO_CHECKPOINT));
        played.clear();
        place(33.5f, 2.61f);
        host.frame();
        assertTrue(played.contains(GameAudio.AUDIO_CHECKPOINT));
        place(33.5f, 7.61f);
        host.frame();
        assertTrue(p.dead);
        assertTrue(played.contains(GameAudio.AUDIO_DEATH));
        host.run(1.7f);
        assertFalse(p.dead);
        assertEquals(33.4f, p.pos.x, 0.05f);
        assertEquals(2.61f, p.pos.y, 0.05f);

        // with map collision off the player falls into the floor, which kills
        p.collideMapEnabled = false;
        host.run(0.5f);
        assertTrue(p.dead);
    }

    void place(float x, float y)
    {
        p.pos.set(x, y, 0);
        p.lastPos.set(x, y, 0);
        p.vel.reset();
    }

    /**
     * Robolectric's SoundPool gives every sample loaded from a file descriptor the id 0, so the
     * samples are told apart here, on their way into the game's own speaker.
     */
    void listenToSamples()
    {
        GLAudio speaker = e.audioSystem;
        e.audioSystem = new GLAudio() {
            @Override
            public int play(int id, float volume, float pan, boolean loop, float speed)
            {
                played.add(id);
                return speaker.play(id, volume, pan, loop, speed);
            }

            @Override
            public void stop(int channel)
            {
                speaker.stop(channel);
            }
        };
    }
}
