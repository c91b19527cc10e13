/*
 * Keeps the list of placed level objects and the GL resources used to draw them. load fetches the
 * item textures and shaders and stores uniform locations in the static shaderInfo. Prop textures
 * are loaded on demand by loadProp and dropped by evictProps. Each frame, step advances unpaused
 * objects and the shared cooldowns and animation counters, render draws the list, and collide
 * tests every object against the player's current and previous positions. Respawn points,
 * laser-to-receiver links, button-driven enabling, robot freezing and map lighting are all
 * recomputed from the same list, and most of these read the map stored by load, so load must come
 * first.
 */
package com.quaratia.antiflux.game;

import android.content.Context;

import com.quaratia.antiflux.EngineMain;
import com.quaratia.antiflux.engine.GLShader;
import com.quaratia.antiflux.engine.GLTexture;
import com.quaratia.antiflux.engine.GLUtil;
import com.quaratia.antiflux.engine.GLVector;

import java.util.ArrayList;

public class GameObjects extends Pausable
{
    /**
     * Used as a multiplier for the animation indices below, which are built as multiple plus
     * offset, e.g. OBJECT_TELEPORTER_R_ANIMATION = 16*19+8 = 312.
     */
    public static final int TILESET_STRIDE = 0x10;
    public static final int TILESET_TEXFILE_STRIDE = 0x100;

    /**
     * Type codes compared against GameObject.type; some code uses ranges of them, so the numeric
     * values matter more than the order they are declared in.
     */
    public static final int OBJECT_STARTPOS = 0x00;
    public static final int OBJECT_END_LEVEL = 0x01;
    public static final int OBJECT_UPGRADE0 = 0x02;
    public static final int OBJECT_UPGRADE1 = 0x03;
    public static final int OBJECT_UPGRADE2 = 0x04;
    public static final int OBJECT_UPGRADE3 = 0x05;
    public static final int OBJECT_DOOR0 = 0x06;
    public static final int OBJECT_DOOR1 = 0x07;
    public static final int OBJECT_SPIKES_U = 0x08;
    public static final int OBJECT_SPIKES_D = 0x09;
    public static final int OBJECT_SPIKES_R = 0x0a;
    public static final int OBJECT_SPIKES_L = 0x0b;
    public static final int OBJECT_LAZER_G = 0x0c;
    public static final int OBJECT_LAZER_R = 0x0d;
    public static final int OBJECT_JUMP_ARROW = 0x0e;
    public static final int OBJECT_JUMP_ARROW_INACTIVE = 0x0f;
    public static final int OBJECT_BOOST_ARROW = 0x10;
    public static final int OBJECT_DASH_ARROW_R = 0x11;
    public static final int OBJECT_DASH_ARROW_L = 0x12;
    public static final int OBJECT_LAZER_H = 0x13;
    public static final int OBJECT_LAZER = 0x14;
    /**
     * The teleporter range check runs from OBJECT_TELEPORTER_G (0x15) to OBJECT_TELEPORTER_B
     * (0x18), so it covers all four colours.
     */
    public static final int OBJECT_TELEPORTER_G = 0x15;
    public static final int OBJECT_TELEPORTER_Y = 0x16;
    public static final int OBJECT_TELEPORTER_R = 0x17;
    public static final int OBJECT_TELEPORTER_B = 0x18;
    public static final int OBJECT_LAZER_Y = 0x1b;
    public static final int OBJECT_ROBOT_L = 0x1c;
    public static final int OBJECT_ROBOT_R = 0x1d;
    public static final int OBJECT_BUTTON_R = 0x20;
    public static final int OBJECT_BUTTON_B = 0x21;
    /**
     * Button codes are numbered G=0x1e, Y=0x1f, R=0x20, B=0x21, so type minus OBJECT_BUTTON_G
     * gives the button-state index G=0, Y=1, R=2, B=3. The inactive codes 0x22..0x25 fall outside
     * the range check.
     */
    public static final int OBJECT_BUTTON_G = 0x1e;
    public static final int OBJECT_BUTTON_Y = 0x1f;
    public static final int OBJECT_BUTTON_G_INACTIVE = 0x22;
    public static final int OBJECT_BUTTON_Y_INACTIVE = 0x23;
    public static final int OBJECT_BUTTON_R_INACTIVE = 0x24;
    public static final int OBJECT_BUTTON_B_INACTIVE = 0x25;
    public static final int OBJECT_HELP_R = 0x30;
    public static final int OBJECT_HELP_B = 0x31;
    public static final int OBJECT_HELP_G = 0x32;
    public static final int OBJECT_HELP_Y = 0x33;

    public static final int OBJECT_JETBOT_R = 0x37;

    public static final int OBJECT_JETBOT_L = 0x34;

    public static final int OBJECT_SPRINGBOT_U = 0x26;
    public static final int OBJECT_SPRINGBOT_D = 0x27;

    public static final int OBJECT_FLOATBOT = 0x3A;

    public static final int OBJECT_HELP_CUTSCENE = 0x45;
    public static final int OBJECT_ELEVATOR_EXIT = 0x43;
    public static final int OBJECT_CHECKPOINT = 0x44;
    public static final int OBJECT_EXIT1 = 0x46;
    public static final int OBJECT_EXIT2 = 0x47;
    public static final int OBJECT_EXIT3 = 0x48;
    public static final int OBJECT_EXIT4 = 0x49;
    public static final int OBJECT_EXIT5 = 0x4a;
    public static final int OBJECT_LOGBOOK = 0x4b;

    /**
     * Laser receivers are matched by the range OBJECT_RECV_G (0x28) to OBJECT_RECV_B (0x2b), so
     * only these four are lit; the inactive codes 0x2c..0x2f are excluded.
     */
    public static final int OBJECT_RECV_R = 0x2a;
    public static final int OBJECT_RECV_B = 0x2b;
    public static final int OBJECT_RECV_G = 0x28;
    public static final int OBJECT_RECV_Y = 0x29;
    public static final int OBJECT_RECV_R_INACTIVE = 0x2e;
    public static final int OBJECT_RECV_B_INACTIVE = 0x2f;
    public static final int OBJECT_RECV_G_INACTIVE = 0x2c;
    public static final int OBJECT_RECV_Y_INACTIVE = 0x2d;

    public static final int OBJECT_UPGRADE_ICON = 0xfa;
    public static final int OBJECT_GENERATOR = 0xfb;
    public static final int OBJECT_GLOW_FX = 0xfc;
    public static final int OBJECT_SPACESHIP = 0xfd;
    public static final int OBJECT_ALIEN_SPACESHIP_GLOW = 0xfe;
    public static final int OBJECT_ALIEN_SPACESHIP = 0xff;

    public static final int OBJECT_ALIEN = 0xf8;
    
    public static final int OBJECT_EMPTY = 0xf9;

    public static final int OBJECT_TELEPORTER = 0xf7;

    public static final int OBJECT_ENDGAME_WALK = 0xf5;
    public static final int OBJECT_ENDGAME = 0xf6;

    public static final int OBJECT_ALIEN_TELEPORTER_ANIMATION = 0xa7;
    

    public static final int OBJECT_TELEPORTER_Y_ANIMATION = TILESET_STRIDE*19;
    public static final int OBJECT_TELEPORTER_R_ANIMATION = TILESET_STRIDE*19+8;
    public static final int OBJECT_TELEPORTER_B_ANIMATION = TILESET_STRIDE*20;
    public static final int OBJECT_TELEPORTER_G_ANIMATION = TILESET_STRIDE*18+8;

    public static final int OBJECT_SPRINGBOT_U_ANIMATION = TILESET_STRIDE*17;
    public static final int OBJECT_SPIKES_U_ANIMATION = TILESET_STRIDE*16;
    public static final int OBJECT_BUTTON_Y_ANIMATION = TILESET_STRIDE*34;
    public static final int OBJECT_BUTTON_G_ANIMATION = TILESET_STRIDE*32;
    public static final int OBJECT_BUTTON_R_ANIMATION = TILESET_STRIDE*38;
    public static final int OBJECT_BUTTON_B_ANIMATION = TILESET_STRIDE*36;
    public static final int OBJECT_BUTTON_Y_INACTIVE_ANIMATION = TILESET_STRIDE*42;
    public static final int OBJECT_BUTTON_G_INACTIVE_ANIMATION = TILESET_STRIDE*40;
    public static final int OBJECT_BUTTON_R_INACTIVE_ANIMATION = TILESET_STRIDE*46;
    public static final int OBJECT_BUTTON_B_INACTIVE_ANIMATION = TILESET_STRIDE*44;
    public static final int OBJECT_LAZER_Y_ANIMATION = TILESET_STRIDE*9;

    public static final int OBJECT_ROBOT_L_ANIMATION = TILESET_STRIDE*28;
    public static final int OBJECT_ROBOT_R_ANIMATION = TILESET_STRIDE*30;
    public static final int OBJECT_JETBOT_R_ANIMATION = TILESET_STRIDE*26;
    public static final int OBJECT_JETBOT_L_ANIMATION = TILESET_STRIDE*27;
    public static final int OBJECT_FLOATBOT_ANIMATION = TILESET_STRIDE*23;

    public static final int OBJECT_CHECKPOINT_ANIMATION = 176;
    public static final int OBJECT_LAZER_Y_LAZERBEAM = 160;
    public static final int OBJECT_LAZERBASE_Y_ANIMATION = 151;
    public static final int OBJECT_LAZERSHOT_ANIMATION = 138;
    public static final int OBJECT_LAZERSHOT_BASE_ANIMATION = 134;
    public static final int OBJECT_LAZERBEAM_ANIMATION = 117;
    public static final int OBJECT_LAZERBEAM_GLOWFX = 121;
    public static final int OBJECT_LAZER_R_ANIMATION = 128;
    public static final int OBJECT_LAZER_G_ANIMATION = 112;
    public static final int OBJECT_ALIEN_TELEPORTER_ANIMATION_STARTUP = 140;
    
    


    public static final int OBJECT_NONE = -1;

    /**
     * Its length also sizes the tex array, and each entry is loaded by index in load.
     */
    public static final String[] OBJECT_TEXTURE_FILES = {"items.png", "items2.png", "items3.png"};
    public static final String OBJECT_SHADER_FILE = "itemShader.glsl";
    public static final String OBJECT_UPGRADE_TEXTURE_FILE = "upgrade_cube.png";
    public static final String OBJECT_UPGRADE2_TEXTURE_FILE = "upgrade_glow.png";
    public static final String OBJECT_UPGRADE_SHADER_FILE = "upgradeCubeShader.glsl";
    public static final String OBJECT_PROP_ALIEN_SPACESHIP_FILE = "prop_alien_spaceship.png";
    public static final String OBJECT_PROP_ALIEN_FILE = "prop_alien.png";
    public static final String OBJECT_PROP_GENERATOR_FILE = "prop_generator.png";
    public static final String OBJECT_PROP_SPACESHIP_FILE = "prop_spaceship.png";
    public static final String OBJECT_PROP_SPACESHIP2_FILE = "prop_spaceship2.png";
    public static final String OBJECT_PROP_ALIEN_TELEPORTER_GLOW_FILE = "prop_alien_teleporter_glow.png";

    /**
     * Static, so every instance shares it; each call to load overwrites the locations with those
     * from its own item shader.
     */
    public static GameObjects.ItemShaderInfo shaderInfo = new ItemShaderInfo();

    static class ItemShaderInfo {
        int colour;
        int offsetUVW;
        int texTileUV;
        int diffuseTileTexture;
    }

    /**
     * Reduced by t on every step with no lower bound, so it keeps going negative until something
     * else raises it.
     */
    public static float globalFireFXCooldown = 0;

    /**
     * Advanced by step at 1.0 and 2.6 per time unit respectively, and wrapped with a modulo so
     * they stay bounded.
     */
    public static float globalAnimParam = 0;
    public static float globalAnimParam2 = 0;
    /**
     * Set to zero at the start of each render pass that gets past the GFX_DEBUG check.
     */
    public static int globalObjectsDrawn = 0;

    /**
     * Set whenever setRespawnPosition accepts a new point; nothing here clears it.
     */
    public boolean newRespawnPoint = false;

    Context context;
    /**
     * Selects what getStartPosition returns: the stored respawn coordinates, or a search for the
     * OBJECT_STARTPOS object. The -1000000 values are what clearRespawnPosition restores.
     */
    private boolean respawnPositionSet = false;
    public float respawnX = -1000000;
    public float respawnY = -1000000;
    /**
     * When true, step skips the per-object updates but still counts down the cooldowns and
     * advances the animation counters.
     */
    protected boolean isUpdatingPaused = false;
    public ArrayList<GameObject> objectList = new ArrayList<GameObject>();
    GLTexture[] tex = new GLTexture[OBJECT_TEXTURE_FILES.length];
    GLShader shader = new GLShader();
    GLTexture texUpgradeItem = new GLTexture();
    GLTexture texUpgradeItem2 = new GLTexture();
    /**
     * Prop textures start unloaded; loadProp matches these fields by identity to pick a file.
     */
    GLTexture propSpaceshipTex = new GLTexture();
    GLTexture propSpaceshipTex2 = new GLTexture();
    GLTexture propGeneratorTex = new GLTexture();
    GLTexture propAlienTex = new GLTexture();
    GLTexture propAlienSpaceshipTex = new GLTexture();
    GLTexture propAlienTeleporterGlowTex = new GLTexture();
    GLShader shaderUpgradeItem = new GLShader();
    GameMap map = null;
    protected GLVector currentUV = new GLVector();

    public GameObjects() {
    }
    
    /**
     * Stores context and map for later use by loadProp, setRespawnPosition and
     * recalculateObjectLighting, so those must not run before this.
     */
    public void load(Context context, GameMap map) {
        this.context = context;
        for (int i = 0; i < OBJECT_TEXTURE_FILES.length; ++i) {
            tex[i] = new GLTexture();
            tex[i].load(context, OBJECT_TEXTURE_FILES[i]);
        }
        shader.load(context, OBJECT_SHADER_FILE);
        texUpgradeItem.load(context, OBJECT_UPGRADE_TEXTURE_FILE);
        texUpgradeItem2.load(context, OBJECT_UPGRADE2_TEXTURE_FILE);
        
        shaderUpgradeItem.load(context, OBJECT_UPGRADE_SHADER_FILE);
        
        this.map = map;

        // The locations are queried from the program that shader.load has just built, so these
        // lines must stay after that call.
        shaderInfo.colour = shader.getUniform("colour");
        shaderInfo.offsetUVW = shader.getUniform("offsetUVW");
        shaderInfo.texTileUV = shader.getUniform("texTileUV");
        shaderInfo.diffuseTileTexture = shader.getUniform("diffuseTileTexture");
    }

    /**
     * Returns the texture unchanged if it is already valid. Otherwise it loads the file that
     * matches the field passed in, compared by reference, and returns null for any texture that is
     * not one of these six fields.
     */
    public GLTexture loadProp(GLTexture prop) {
        GLUtil._assert(prop != null);
        if (prop.valid()) //no-op
            return prop;

        if (prop == propSpaceshipTex) {
            prop.load(context, OBJECT_PROP_SPACESHIP_FILE);
        }
        else if (prop == propSpaceshipTex2) {
            prop.load(context, OBJECT_PROP_SPACESHIP2_FILE);        
        }
        else if (prop == propGeneratorTex) {
            prop.load(context, OBJECT_PROP_GENERATOR_FILE);
        }
        else if (prop == propAlienTex) {
            prop.load(context, OBJECT_PROP_ALIEN_FILE);
        }
        else if (prop == propAlienSpaceshipTex) {
            prop.load(context, OBJECT_PROP_ALIEN_SPACESHIP_FILE);
            // Requesting the alien spaceship also loads its teleporter glow. The separate glow
            // branch covers the case where the glow is asked for on its own.
            propAlienTeleporterGlowTex.load(context, OBJECT_PROP_ALIEN_TELEPORTER_GLOW_FILE);
        }
        else if (prop == propAlienTeleporterGlowTex) {
            prop.load(context, OBJECT_PROP_ALIEN_TELEPORTER_GLOW_FILE);
        }
        else
            prop = null;

        return prop;
    }

    /**
     * Releases all six prop textures. A later loadProp call loads them again because it only skips
     * textures that report valid().
     */
    public void evictProps() {
        GLTexture[] props = {
            propSpaceshipTex,
            propSpaceshipTex2,
            propGeneratorTex,
            propAlienTex,
            propAlienSpaceshipTex,
            propAlienTeleporterGlowTex,
        };

        for (int i = 0; i < props.length; ++i)
            props[i].releaseTexture();
    }

    /**
     * Only empties the object list; textures and shaders stay loaded.
     */
    public void reset() {
        objectList.clear();
    }

    /**
     * Releases the item shaders, the tiled item textures and the upgrade textures, then nulls the
     * tex array, so load must run again before anything draws. Prop textures are left to
     * evictProps.
     */
    public void release() {
        reset();
        shader.releaseProgram();
        shaderUpgradeItem.releaseProgram();
        for (int i = 0; i < OBJECT_TEXTURE_FILES.length; ++i) {
            if (tex[i] != null)
                tex[i].releaseTexture();
            tex[i] = null;
        }
        tex = null;
        texUpgradeItem.releaseTexture();
        texUpgradeItem2.releaseTexture();
    }

    public void addObject(final GameObject obj) {
        GLUtil._assert(objectList != null);
        objectList.add(obj);
    }

    public void render(EngineMain engine) {
        if (objectList == null)
            return;

        // Objects are drawn only when GFX_DEBUG is -1 or 1.
        if (GameMain.GFX_DEBUG != -1 && GameMain.GFX_DEBUG != 1)
            return;

        globalObjectsDrawn = 0;
        for (int i = 0; i < objectList.size(); ++i) {
            GameObject gobj = objectList.get(i);
            if (gobj != null)
                gobj.renderObject(this, engine);
        }
    }

    /**
     * Measures from each object's cell centre (pos + 0.5) to the player, and fires collision,
     * vertical-line and horizontal-line events on the object.
     */
    public void collide(GameMap map, GamePlayer player) {
        for (int i = 0; i < objectList.size(); ++i) {
            GameObject gobj = objectList.get(i);
            if (gobj == null)
                continue;

            // Objects placed outside the map bounds never collide.
            if (gobj.posX < 0 || gobj.posX >= map.width || gobj.posY < 0 || gobj.posY >= map.height)
                continue;

            float dx, dy, dx_prev, dy_prev;
            dx = (gobj.posX + 0.5f) - player.pos.x;
            dy = (gobj.posY + 0.5f) - player.pos.y;
            dx_prev = (gobj.posX + 0.5f) - player.lastPos.x;
            dy_prev = (gobj.posY + 0.5f) - player.lastPos.y;
            
            //if the sign on both axis is different (if player_lastPos.y > object.y && player_pos.y < object.y)
            //set the difference so it cannot be object.size
            if ((dx_prev < 0.0f) != (dx < 0.0f))
                dx = 0;
            if ((dy_prev < 0.0f) != (dy < 0.0f))
                dy = 0;

            // Uses the larger of the two axis distances, so the hit area is a square of half-width
            // getSize().
            if (Math.max(Math.abs(dx), Math.abs(dy)) < gobj.getSize()) {
                gobj.playerCollisionEvent(this, player, map);
            }

            // Accepts dy from 0 up to -reach, so it can only fire when getReach returns zero or
            // less. The horizontal test below accepts dx from -reach up to 0, which needs reach
            // zero or more.
            if (Math.abs(dx) < 1.0f && dy >= 0 && dy <= -gobj.getReach(map)) {
                gobj.playerVerticalLineEvent(this, player, Math.abs(dx));
            }
            if (Math.abs(dy) < 1.0f && dx <= 0 && dx >= -gobj.getReach(map)) {
                gobj.playerHorizontalLineEvent(this, player, Math.abs(dy));
            }
        }
    }

    /**
     * Resumes the base state first, then every object in the list, including any that were paused
     * on their own.
     */
    public void resume() {
        super.resume();
        for (GameObject obj : objectList)
            obj.resume();
    }

    public void pause() {
        super.pause();
        for (GameObject obj : objectList)
            obj.pause();
    }

    /**
     * Handles a moving object passing over teleporters and buttons. iArg caches a key built from
     * the object's current cell, so the scans run only on the first call after the cell changes.
     * While the cell stays the same, fArg counts down instead.
     */
    void stepObjectThroughAnotherObject(float t, GameObject gobj, GameMap map, boolean teleporterEnabled, boolean buttonEnabled, GamePlayer player) {
        int posTileIndex = map.tileIndex((int)gobj.posX, (int)gobj.posY) + GameObjects.TILESET_STRIDE+3;

        if (posTileIndex != gobj.iArg) {
            gobj.iArg = posTileIndex;
            //teleporting
            GameObject tobj;
            for (int i = 0; i < objectList.size(); ++i) {
                tobj = objectList.get(i);
                if (tobj == null || !tobj.enabled)
                    continue;
                
                if (teleporterEnabled && tobj.type >= OBJECT_TELEPORTER_G && tobj.type <= OBJECT_TELEPORTER_B) {
                    // fArg acts as a teleport cooldown: set to 1.0 after a jump and above 0.5
                    // blocks further teleports, so the object does not bounce straight back from
                    // the destination.
                    if (gobj.fArg > 0.5f)
                        continue;

                    if (Math.abs(tobj.posX - gobj.posX) < 0.43f && Math.abs(tobj.posY - gobj.posY) < 0.53f) {
                        // The destination is the first other teleporter of the same colour. If
                        // there is none, the source itself is returned, and the object snaps to
                        // that teleporter's position.
                        GameObject dst = findTeleporterTarget(tobj);
                        // The sound plays if the player is close to either end of the jump.
                        if (player.closeEnoughTo(gobj.posX, gobj.posY) || player.closeEnoughTo(dst.posX, dst.posY))
                            player.engine.audioSystem.play(GameAudio.AUDIO_TELEPORT_MINI, 0.6f);
                        gobj.posX = dst.posX;
                        gobj.posY = dst.posY;
                        gobj.fArg = 1.0f;
                        break;
                    }
                }
                else if (buttonEnabled && tobj.type >= OBJECT_BUTTON_G && tobj.type <= OBJECT_BUTTON_B) {
                    if (Math.abs(tobj.posX - gobj.posX) < 0.5f && Math.abs(tobj.posY - gobj.posY) < 0.5f) {
                        // A button whose fArg is still positive is in cooldown. The break also
                        // stops the scan, so each cell change presses at most one button.
                        if (tobj.fArg > 0.0f)
                            break;
                        // Gives button-state index 0..3; see the button type codes.
                        GameMapState.toggleButtonState(tobj.type - OBJECT_BUTTON_G);
                        player.engine.audioSystem.play(GameAudio.AUDIO_BUTTON, 0.15f);
                        tobj.fArg = 2.0f; //cooldown before this button can be pressed again
                        break;
                    }
                }
            }
        }
        else {
            //stop
            gobj.fArg -= 0.3f * t;
            if (gobj.fArg < 0)
                gobj.fArg = 0;
        }
    }

    /**
     * Per-object updates skip null and paused objects, and are all skipped while isUpdatingPaused
     * is set. The static sound and error cooldowns are reduced only while positive, so each ends
     * at most t below zero.
     */
    public void step(float t, GameMap map, GamePlayer player) {
        if (!isUpdatingPaused) {
            for (int i = 0; i < objectList.size(); ++i) {
                GameObject gobj = objectList.get(i);
                if (gobj != null && !gobj.isPaused())
                    gobj.step(t, this, map, player);
            }
        }

        if (GameObject.soundCooldown > 0)
            GameObject.soundCooldown -= t;
        if (GameObject.soundCooldownDash > 0)
            GameObject.soundCooldownDash -= t;
        if (GameObject.errorCooldown > 0)
            GameObject.errorCooldown -= t;

        globalAnimParam += 1.0f * t;
        globalAnimParam %= 62831.853071795864;
        globalAnimParam2 += 2.6f * t;
        globalAnimParam2 %= 62831.853071795864;
        globalFireFXCooldown -= t;
    }

    /**
     * Pairs teleporters by identical type, taking the first match in list order. With three or
     * more of one colour, every one of them sends to the earliest other one in the list. Never
     * returns null.
     */
    protected GameObject findTeleporterTarget(GameObject src) {
        GameObject object;
        for (int i = 0; i < objectList.size(); ++i) {
            object = objectList.get(i);
            if (object == null)
                continue;
            if (object == src)
                continue;
            if (object.type == src.type)
                return object;
        }
        return src;
    }

    /**
     * Returns the cell centre of the first object of this type in list order, or null if there is
     * none.
     */
    public GLVector findFirstItemLocation(int type) {
        for (int i = 0; i < objectList.size(); ++i) {
            GameObject gobj = objectList.get(i);
            if (gobj != null && gobj.type == type)
                return new GLVector(gobj.posX + 0.5f, gobj.posY + 0.5f, 0.0f);
        }

        return null;
    }

    /**
     * The same +0.4, +0.61 offset is applied to both sources, so respawnX/Y are kept in object
     * cell coordinates; a start marker at (10, 20) gives (10.4, 20.61). The constant position is
     * used only when no OBJECT_STARTPOS exists.
     */
    public GLVector getStartPosition() {
        if (!respawnPositionSet) {
            for (int i = 0; i < objectList.size(); ++i) {
                GameObject gobj = objectList.get(i);
                if (gobj != null && gobj.type == OBJECT_STARTPOS) {
                    return new GLVector(gobj.posX + 0.4f, gobj.posY + 0.61f, 0);
                }
            }
            return new GLVector(58.25f, 37.85f, 0); //fallback position
        }
        else {
            return new GLVector(respawnX + 0.4f, respawnY + 0.61f, 0);
        }
    }

    /**
     * Restoring the sentinel values means the next setRespawnPosition call with real coordinates
     * always counts as new.
     */
    public void clearRespawnPosition() {
        respawnPositionSet = false;
        respawnY = -1000000;
        respawnX = -1000000;
    }

    /**
     * Only coordinates that differ from the stored ones are accepted; they raise newRespawnPoint
     * and play the checkpoint sound. Touching the same checkpoint again returns false and stays
     * silent. Needs the map set by load.
     */
    public boolean setRespawnPosition(float x, float y) {
        if (respawnX != x || respawnY != y) {
            respawnX = x;
            respawnY = y;
            respawnPositionSet = true;
            newRespawnPoint = true;

            map.engine.audioSystem.play(GameAudio.AUDIO_CHECKPOINT, 0.4f);

            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Unlike setRespawnPosition, this sets the point without comparing, without sound and without
     * raising newRespawnPoint.
     */
    public void loadRespawnPosition(float x, float y) {
        respawnX = x;
        respawnY = y;
        respawnPositionSet = true;
    }

    /**
     * For every enabled laser, checks each receiver in its line of reach, within 0.1 on the cross
     * axis. A matched receiver whose fArg is at most 0.05 gets fArg = 0.1; larger values are left
     * as they are. LAZER_G and LAZER_R objects with a non-zero iArg are skipped, and the pairwise
     * scan costs n squared.
     */
    void recalculateObjectToObjectRelations(GameMap map) {
        for (int i = 0; i < objectList.size(); ++i) {
            GameObject gobj = objectList.get(i);
            if (gobj == null || !gobj.enabled || !gobj.isLaserType() || ((gobj.type == GameObjects.OBJECT_LAZER_G || gobj.type == GameObjects.OBJECT_LAZER_R) && gobj.iArg != 0))
                continue;

            for (int j = 0; j < objectList.size(); ++j) {
                if (i == j) //self-ignore
                    continue;

                GameObject tobj = objectList.get(j);

                if (tobj == null || tobj.type < GameObjects.OBJECT_RECV_G || tobj.type > GameObjects.OBJECT_RECV_B)
                    continue;

                float dx, dy;
                dx = gobj.posX - tobj.posX;
                dy = gobj.posY - tobj.posY;
                // reach direction 0: vertical, 1: horizontal
                if (gobj.getReachDirection() == 0 && Math.abs(dx) < 0.1f && dy >= 0 && dy <= -gobj.getReach(map)) {
                    if (tobj.fArg <= 0.05f)
                        tobj.fArg = 0.1f;
                }
                else if (gobj.getReachDirection() == 1 && Math.abs(dy) < 0.1f && dx <= 0 && dx >= -gobj.getReach(map)) {
                    if (tobj.fArg <= 0.05f)
                        tobj.fArg = 0.1f;
                }
            }
        }
    }

    /**
     * Every object is invalidated before the laser links are rebuilt, so the rebuild works on
     * refreshed objects.
     */
    public void invalidateObjectsFromMap(GameMap map) {
        for (int i = 0; i < objectList.size(); ++i) {
            GameObject gobj = objectList.get(i);
            if (gobj == null)
                continue;
            gobj.invalidate();
        }

        recalculateObjectToObjectRelations(map);
    }

    public void invalidateObjectsFromButtonState(GameMap map) {
        for (int i = 0; i < objectList.size(); ++i) {
            GameObject gobj = objectList.get(i);
            if (gobj == null)
                continue;
            gobj.invalidate();

            int colour = gobj.getColour();
            // Objects with a negative colour keep their current enabled flag. The links are
            // rebuilt after this loop because the rebuild skips disabled lasers.
            if (colour >= 0)
                gobj.enabled = GameMapState.buttonState(colour);
        }

        recalculateObjectToObjectRelations(map);
    }

    /**
     * Takes integer cell coordinates and matches objects within 0.085 of them. Only the first
     * match is removed; breaking right after remove avoids skipping the element that shifts into
     * slot i. Lighting is then rebuilt without the removed object.
     */
    public void deleteObjectAt(int x, int y) {
        for (int i = 0; i < objectList.size(); ++i) {
            GameObject gobj = objectList.get(i);
            if (gobj != null && Math.abs(gobj.posX - x) < 0.085f && Math.abs(gobj.posY - y) < 0.085f) {
                objectList.remove(i);
                recalculateObjectLighting();
                break;
            }
        }
    }

    /**
     * Only robot types get the frozen flag. Freezing sets a 5.0 timer and unfreezing sets 0, and
     * both EMP flags are overwritten on every call.
     */
    public void freezeObjectsState(boolean state, boolean emp) {
        for (int i = 0; i < objectList.size(); ++i) {
            GameObject gobj = objectList.get(i);
            if (gobj == null)
                continue;

            if (!gobj.isRobotType())
                continue;

            gobj.frozen = state;
        }

        GameMapState.freezeObjectTimer = state ? 5.0f : 0.0f;
        GameMapState.freezeObjectEMP = emp;
        GameMapState.freezeObjectEMPState = state;
    }

    public void freezeObjectsState(boolean state) {
        freezeObjectsState(state, false);
    }

    /**
     * Alternates based on freezeObjectEMPState. Both calls pass emp = true, so freezeObjectEMP
     * stays true after an EMP unfreeze. A plain freezeObjectsState(false) clears the state flag,
     * so the next EMP call freezes.
     */
    public void empObjectsState() {
        if (GameMapState.freezeObjectEMPState)
            freezeObjectsState(false, true);
        else
            freezeObjectsState(true, true);
    }

    /**
     * Clears the map lighting, then adds one light for each object whose getLight radius is
     * positive. The colour vector starts white and is shared by every call, so whatever getLight
     * leaves in it is what lightAdd receives. Needs the map from load.
     */
    public void recalculateObjectLighting() {
        GLVector colour = new GLVector(1.0f, 1.0f, 1.0f);
        map.lightingReset();
        for (int i = 0; i < objectList.size(); ++i) {
            GameObject gobj = objectList.get(i);
            if (gobj == null)
                continue;
            float radius = gobj.getLight(colour);
            if (radius <= 0.0f)
                continue;
            map.lightAdd(gobj.posX, gobj.posY, radius, colour);
        }
    }
}
