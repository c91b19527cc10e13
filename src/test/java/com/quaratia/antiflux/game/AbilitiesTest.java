package com.quaratia.antiflux.game;

import android.view.KeyEvent;

import com.quaratia.antiflux.DeviceHost;
import com.quaratia.antiflux.EngineMain;
import com.quaratia.antiflux.engine.GLVertexBuffer;
import com.quaratia.antiflux.util.Localise;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Each ability where the shipped levels put it to use: dash, smash and its refusal, the teleporter
 * and the arrows in stage 0 level 1, the colour button in level 2, blink, freeze and EMP in stage 1.
 */
@RunWith(RobolectricTestRunner.class)
public class AbilitiesTest
{
    DeviceHost host;
    EngineMain e;
    GamePlayer p;

    @Test
    public void abilitiesAct()
    {
        host = new DeviceHost();
        e = host.engine;
        p = e.player;
        host.load();
        host.run(10); // the intro show

        // A7a: X dashes the way the player moves
        level(0, 1);
        host.key(KeyEvent.KEYCODE_D, true);
        host.run(0.2f);
        host.press(KeyEvent.KEYCODE_F);
        host.frame();
        assertEquals(GamePlayer.MOVESTATE_DASH, p.movestate);
        assertTrue(p.vel.x > 12);
        host.key(KeyEvent.KEYCODE_D, false);
        host.run(1);
        assertEquals(GamePlayer.MOVESTATE_NORMAL, p.movestate);

        // A7c: holding B breaks a breakable floor tile; on plain floor the smash is refused
        e.abilities.pickupPlayerAbility(p);
        place(21.5f, 2.61f);
        smash();
        assertEquals(-1, e.map.tiles[e.map.tileIndex(21, 1)].tileID);
        place(34.5f, 2.61f);
        smash();
        assertTrue(e.map.collidePoint(34.5f, 1.5f));
        assertEquals(Localise.get("ui_no_smash"), e.map.TOOLTIP_CURRENT);

        // A7i, A7j: using the yellow teleporter takes the player to its partner upstairs
        place(7.5f, 2.61f);
        host.press(KeyEvent.KEYCODE_S);
        host.run(1.5f);
        assertEquals(7.4f, p.pos.x, 0.1f);
        assertEquals(7.7f, p.pos.y, 0.1f);

        // A7k: the boost arrow throws the player up, the dash arrow dashes it right
        place(16.5f, 7.61f);
        host.frame();
        assertTrue(p.vel.y > 30);
        place(20.5f, 8.5f);
        host.frame();
        assertEquals(GamePlayer.MOVESTATE_DASH, p.movestate);
        assertTrue(p.vel.x > 30);

        // A7e: touching the green button switches green off, and its tiles with it
        level(0, 2);
        e.abilities.pickupPlayerAbility(p);
        assertTrue(e.map.collidePoint(13.5f, 4.5f));
        place(14.5f, 2.61f);
        host.frame();
        assertFalse(GameMapState.buttonState(GameMapState.BUTTON_STATE_GREEN));
        assertFalse(e.map.collidePoint(13.5f, 4.5f));

        // A7d: a dash left into the one-tile wall blinks through it into the closet
        level(1, 0);
        e.abilities.pickupPlayerAbility(p);
        host.press(KeyEvent.KEYCODE_BUTTON_L1);
        host.frame();
        assertEquals(GamePlayer.MOVESTATE_BLINK, p.movestate);
        host.run(1.2f);
        assertEquals(2.5f, p.pos.x, 0.1f);

        // with the closet's floor a tile higher, the body would not fit: the blink gives way to a dash
        level(1, 0);
        e.abilities.pickupPlayerAbility(p);
        e.map.tiles[e.map.tileIndex(2, 2)].tileID = e.map.tiles[e.map.tileIndex(3, 2)].tileID;
        host.press(KeyEvent.KEYCODE_BUTTON_L1);
        host.frame();
        assertEquals(GamePlayer.MOVESTATE_DASH, p.movestate);

        // A7f: Y freezes the robots for 5 s, with one charge
        level(1, 1);
        e.abilities.pickupPlayerAbility(p);
        host.press(KeyEvent.KEYCODE_Q);
        assertEquals(7, frozenRobots());
        host.run(4.5f);
        host.press(KeyEvent.KEYCODE_Q);
        assertEquals(7, frozenRobots());
        host.run(1);
        assertEquals(0, frozenRobots());

        // A7g: the EMP switches every colour off, and after recharging on again
        level(1, 2);
        e.abilities.pickupPlayerAbility(p);
        host.press(KeyEvent.KEYCODE_E);
        assertButtons(false);
        host.run(0.5f);
        host.press(KeyEvent.KEYCODE_E);
        assertButtons(true);

        // a restart gives back the buffers of every block, the green ones off screen that the EMP
        // invalidated too
        List<GLVertexBuffer> cached = new ArrayList<>();
        for (GameMap.MapTileBlockState b : e.map.blockState) if (b.vbuffer != null) cached.add(b.vbuffer);
        e.restartLevel();
        for (GLVertexBuffer vb : cached) assertEquals(0, vb.numVertices());
    }

    /** Loads a level as level select does, and lets it fade in. */
    void level(int stage, int level)
    {
        e.currentStageIdx = stage;
        e.currentLevelIdx = level;
        e.loadLevel(stage, level);
        host.run(0.6f);
    }

    void place(float x, float y)
    {
        p.pos.set(x, y, 0);
        p.lastPos.set(x, y, 0);
        p.vel.reset();
    }

    /** Holds B through the charge and the smash. */
    void smash()
    {
        host.key(KeyEvent.KEYCODE_S, true);
        host.run(1.6f);
        host.key(KeyEvent.KEYCODE_S, false);
        host.frame();
    }

    int frozenRobots()
    {
        int n = 0;
        for (GameObject o : e.objects.objectList) if (o.isRobotType() && o.frozen) n++;
        return n;
    }

    void assertButtons(boolean on)
    {
        for (int i = 0; i < GameMapState.NUM_BUTTON_STATES; i++) assertEquals(on, GameMapState.buttonState(i));
    }
}
