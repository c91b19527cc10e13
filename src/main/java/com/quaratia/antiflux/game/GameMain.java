/*
 * Owns the game-side objects and drives them through a staged load, per-frame stepping, rendering,
 * level navigation and save persistence. createGameObjects builds the objects. While the engine is
 * in its load state, each stepGameFrame call runs one initialiseGameObjects phase; the last phase
 * reads the save file and loads the first level. After that, stepGameFrame advances the world and
 * acts on the restart, next and previous requests that other code sets as flags. renderFrame draws
 * according to the engine state. At graphics level 2 or above it draws the world into an offscreen
 * frame buffer and hands it to PostProcess. A requested graphics level is only adopted at the end
 * of a rendered frame, through onResize.
 */
package com.quaratia.antiflux.game;

import android.content.Context;
import android.opengl.GLES20;

import com.quaratia.antiflux.EngineMain;
import com.quaratia.antiflux.engine.GLAudio;
import com.quaratia.antiflux.engine.GLCamera;
import com.quaratia.antiflux.engine.GLFrameBuffer;
import com.quaratia.antiflux.engine.GLMatrix;
import com.quaratia.antiflux.engine.GLShader;
import com.quaratia.antiflux.engine.GLTexture;
import com.quaratia.antiflux.engine.GLUtil;
import com.quaratia.antiflux.engine.GLVector;
import com.quaratia.antiflux.engine.GLVertexBuffer;
import com.quaratia.antiflux.util.Collision;
import com.quaratia.antiflux.util.FileIO;
import com.quaratia.antiflux.util.Localise;
import com.quaratia.antiflux.util.Widgets;

import java.util.List;

// GameMain: container for all game objects.
public class GameMain {

    public static int GFX_DEBUG = -1;

    // Stages list and current position.
    public Stage[] stages;
    /**
     * Index into stages and into that stage's levels array. These are the first two lines of the
     * save file, and getLevel uses them to build the level path.
     */
    public int currentStageIdx = 0;
    public int currentLevelIdx = 0;
    /**
     * Furthest stage and level reached. loadNextLevel refuses to move past this pair, and
     * loadLevel raises it when a later level is loaded.
     */
    public int maxStageIdx = 0;
    public int maxLevelIdx = 0;

    // Abilities.
    public Abilities abilities = null;

    // Temporary level load/restart/next request flag (processed in the step function).
    public boolean restartLevel;
    /**
     * Deferred requests set from outside. stepGameFrame acts on them after the world step, or in
     * the menu and level-select states, and loadNextLevel clears them.
     */
    public boolean loadNextLevel;
    public boolean loadPrevLevel;

    // Camera.
    public GLCamera camera = new GLCamera();

    // Shader global semantic values, only used during rendering this frame.
    public GLShader.ShaderGlobalSemantics shaderSem = new GLShader.ShaderGlobalSemantics();
    public GLMatrix.GLMatrixStack worldMatrixStack = new GLMatrix.GLMatrixStack();

    // Default shaders.
    public GLShader defaultShader = new GLShader(); // for the map, object
    public GLShader defaultSpriteShader = new GLShader(); // for sprites
    public GLShader defaultParticleShader = new GLShader(); // for particle

    // Map and backdrop.
    public GameMap map = null;
    /**
     * Null until createGameObjects runs, so nothing that touches the map or objects may run before
     * it.
     */
    public Backdrop mapBackdrop = null;

    // Player and objects on the map.
    public GamePlayer player = null;
    public GameObjects objects = null;

    // Cutscene and Slideshow.
    public Cutscene cutscenes = null;

    // Font text.
    protected GLVertexBuffer tooltipText = new GLVertexBuffer();
    /**
     * The localised tooltip string last compiled into tooltipText. Comparing against it lets
     * renderFrame rebuild the vertex buffer only when the tooltip text changes.
     */
    protected String toolTipTextCached = "";
    protected float toolTipTextXPos = 0.0f;
    protected GLVertexBuffer pausedHelpText = new GLVertexBuffer();
    protected GLVertexBuffer creditsText = new GLVertexBuffer();
    /**
     * Static phase timer that stepGameFade wraps back to 0 once it passes 1. renderFrame and
     * renderFramePicture use sin(phase * 120) to pulse text alpha between 0.64 and 1.0.
     */
    static float alternateFrameTextEffect = 0.0f;
    /**
     * Seconds of scaled time since the credits began. It drives the credits scroll in
     * renderFramePicture and the credits fades in stepGameFrame.
     */
    public float renderFramePicTextScroll = 0.0f;
    /**
     * Rises from 0 to 1 while a cutscene runs. renderFramePicture uses it as the horizontal offset
     * of the background in scroll mode 4.
     */
    public float renderFramePicEndGameScroll = 0.0f;
    /**
     * Strength of the full-screen fade overlay, where 1 is fully faded. renderFrameFade draws
     * nothing for values of 0 or below.
     */
    public float renderFade = 0.0f;
    /**
     * createGameObjects asserts this is set before it runs.
     */
    protected EngineMain engineRef;
    /**
     * Name-keyed cache of picture textures, filled by the String overload of renderFramePicture
     * and flushed once loading finishes.
     */
    public GLTexture.GLTextureTable pictureBgTex = new GLTexture.GLTextureTable();
    protected GLVertexBuffer stageText = new GLVertexBuffer();
    protected GLVertexBuffer timeText = new GLVertexBuffer();
    protected GLVertexBuffer optionsGraphicsText = new GLVertexBuffer();
    protected GLVertexBuffer optionsGraphicsSubText = new GLVertexBuffer();
    protected GLVertexBuffer optionsMusicText = new GLVertexBuffer();
    protected GLVertexBuffer optionsVolumeText = new GLVertexBuffer();
    protected GLVertexBuffer endGameText = new GLVertexBuffer();
    /**
     * Static progress value for the end-game sequence. It grows by 0.045 per scaled second and is
     * compared against fixed thresholds in stepGameFrame and renderFrame.
     */
    public static float endGameTime = 0;

    // Play stat.
    public float playThroughTime = 0.0f;

    // The context.
    private Context context;

    // The time scale.
    public float timeScale = 1.0f;

    // Display stage helptext
    boolean showStageHelpText = false;

    // Graphics level used for rendering (0=low, 1=default, 2=render to frame buffer with post processing).
    public int graphicsLevel = 1;
    public int graphicsLevelNext = 1;

    // Screen size.
    int screenWidth;
    /**
     * Cached by onResize so a later graphics-level change or save load can re-run onResize with
     * the same size.
     */
    int screenHeight;

    // Frame buffer.
    public GLFrameBuffer fbuffer = new GLFrameBuffer();

    // Map background clear colour.
    GLVector mapBackgroundClearColour = new GLVector();

    // Saved game loaded.
    public static boolean saveGameLoaded = false;

    // Create objects.
    protected void createGameObjects() {
        // Builds the empty game objects. The map is built before the player because the player
        // constructor takes it. Resource loading happens later in initialiseGameObjects.
        GLUtil.dlog("Creating Game Objects...");
        GLUtil._assert(engineRef != null);
        context = engineRef.context;

        GLUtil.dlog("    Creating abilities");
        abilities = new Abilities();
        GLUtil.dlog("    Creating map");
        map = new GameMap(engineRef);
        GLUtil.dlog("    Creating mapBackdrop");
        mapBackdrop = new Backdrop(engineRef);
        GLUtil.dlog("    Creating player");
        player = new GamePlayer(engineRef, map);
        GLUtil.dlog("    Creating objects");
        objects = new GameObjects();
        GLUtil.dlog("    Creating cutscenes");
        cutscenes = new Cutscene();

        // Setup player controls.
        player.touchEventControls(engineRef.control);
    }

    // Load game objects.
    static final int LOAD_GAME_NUMPROGRESS = 14;
    /**
     * Static, so the load position is shared by every instance and persists with the class.
     */
    static int loadGameProgress = 0;

    // Init widgets for loading screen.
    protected void initialiseLoadScreen() {
        GLUtil.dlog("Initialising load screen objects ...");
        // Sets up the widgets with the engine's default font so the loading screen can draw before
        // game resources exist.
        Widgets.init(engineRef, engineRef.context, engineRef.defaultFont);
    }

    /**
     * Runs one loading phase per call, so a frame can be rendered between phases. The order
     * matters: localisation (0) and the font (3) must come before UI text is compiled (9). Audio
     * init (4) comes before samples load. The save (13) is read only after every resource is in
     * place. Calls after the last phase fall into the default case and do nothing.
     */
    protected void initialiseGameObjects() {
        switch (loadGameProgress) {
            case 0:
                GLUtil.dlog("Initialising game objects ...");
                GLUtil.dlog("    Loading localised text");
                Localise.loadLanguage(engineRef.context);
                break;
            case 1:
                GLUtil.dlog("    Loading stages info");
                stages = Stage.loadStages(engineRef.context, abilities);
                break;
            case 2:
                GLUtil.dlog("    Loading shaders");
                defaultShader.load(engineRef.context, "defaultShader.glsl");
                defaultSpriteShader.load(engineRef.context, "spriteShader.glsl");
                defaultParticleShader.load(engineRef.context, "particleShader.glsl");
                break;
            case 3:
                GLUtil.dlog("    Loading default font");
                engineRef.defaultFont.load(engineRef.context, "font/defaultfont");
                engineRef.defaultFont.getShader().load(engineRef.context, "basicFontShader.glsl");
                break;
            case 4:
                GLUtil.dlog("    Loading audio samples");
                // The audio system must be initialised before GameAudio loads samples into it.
                engineRef.audioSystem.init(engineRef.context);
                GameAudio.load(engineRef.audioSystem);
                break;
            case 5:
                GLUtil.dlog("    Initialising GLUtil");
                GLUtil.init();
                break;
            case 6:
                GLUtil.dlog("    Loading particle effects");
                ParticleEffects.init(engineRef);
                break;
            case 7:
                GLUtil.dlog("    Initialising map stage");
                GameMapState.init(objects, map);
                break;
            case 8:
                GLUtil.dlog("    Loading cutscenes");
                cutscenes.init(engineRef);
                break;
            case 9:
                GLUtil.dlog("    Compiling UI text");
                // Relies on phase 0, which loaded the localised strings, and phase 3, which loaded
                // the font.
                engineRef.defaultFont.compile(pausedHelpText, Localise.get("ui_pause"));
                engineRef.defaultFont.compile(creditsText, Localise.get("ui_credits"));
                break;
            case 10:
                GLUtil.dlog("    Loading object resources");
                objects.load(engineRef.context, map);
                break;
            case 11:
                GLUtil.dlog("    Loading map rendering resources");
                map.initRender();
                GLUtil.dlog("    Initialising dynamic light system");
                DynamicLights.Init();
                break;
            case 12:
                GLUtil.dlog("    Loading player sprite");
                player.load(context);
                break;
            case 13:
                // The save is read first so that loadLevel opens the saved stage and level rather
                // than (0, 0).
                loadSavedGame();
                loadLevel(currentStageIdx, currentLevelIdx);
                break;
            default:
                break;
        }
        // Advanced on every call, including calls past the last phase, so
        // initialiseGameObjectsFinished stays true after loading.
        loadGameProgress++;
    }

    boolean initialiseGameObjectsFinished() {
        return loadGameProgress >= LOAD_GAME_NUMPROGRESS;
    }

    float initialiseGameObjectsProgress() {
        // Fraction of phases run. For example, after 7 calls this returns 7 / 14 = 0.5.
        return loadGameProgress / (float)LOAD_GAME_NUMPROGRESS;
    }

    // Release objects.
    protected void releaseGameObjects() {
        // Releases the GPU-side text buffers and texture cache. Fields set to null here cannot be
        // used again until they are rebuilt, so no render call may follow without
        // reinitialisation.
        GLUtil.dlog("Releasing Game Objects...");
        GLUtil.dlog("    Releasing pictureBgTex...");
        pictureBgTex.flush();
        pictureBgTex = null;
        GLUtil.dlog("    Releasing creditsText...");
        creditsText.release();
        creditsText = null;
        GLUtil.dlog("    Releasing tooltipText...");
        tooltipText.release();
        tooltipText = null;
        GLUtil.dlog("    Releasing pausedHelpText...");
        pausedHelpText.release();
        pausedHelpText = null;
        GLUtil.dlog("    Releasing stateText...");
        if (stageText != null) {
            stageText.release();
            stageText = null;
        }
        GLUtil.dlog("    Releasing timeText...");
        timeText.release();
        timeText = null;
        GLUtil.dlog("    Releasing options and end game text...");
        optionsGraphicsText.release();
        optionsGraphicsSubText.release();
        optionsMusicText.release();
        optionsVolumeText.release();
        endGameText.release();
    }




    // Set graphics level based on whatever GPU this is running on.
    protected void setGraphicsLevelBasedOnDevice() {
        // Needs a current GL context to read the renderer name. Only when the name contains the
        // listed GPU family are both levels raised to 2; otherwise the current levels are kept.
        String renderer = GLES20.glGetString(GLES20.GL_RENDERER);
        GLUtil.dlog("Renderer: " + renderer);

        if (renderer.contains("NVIDIA Tegra")) {
            graphicsLevel = 2;
            graphicsLevelNext = graphicsLevel;
        }
    }

    // Returns the level file path for the given stage and level.
    private String getLevel(int stage, int level) {
        // Builds a level path from indices. For example, if stages[1].levels[2] is "x", the result
        // is "levels/x.json". Both indices must be in range, or the array access throws.
        return "levels/" + stages[stage].levels[level] + ".json";
    }

    // Restarts the current level -- just loads from the current stage/level again.
    public void restartLevel() {
        // Reloads only the map and objects of the current level. Unlike loadLevel, it does not
        // reload the backdrop, restart music, write the save or touch the reached maximum.
        MapReader.loadMap(engineRef.context, getLevel(currentStageIdx,currentLevelIdx), map, objects);
        mapBackdrop.setSunlightForEnvironment(map.BACKGROUND, map.SUNLIGHT_DIR, map.SUNLIGHT_COL);
        mapBackdrop.setClearColourForEnvironment(map.BACKGROUND,mapBackgroundClearColour);
        // Scales the map's player lighting by the diffuse factor of the backdrop environment named
        // by the map.
        map.playerDiffuseLighting *= mapBackdrop.getEnvironmentDiffuseColour(map.BACKGROUND);
        player.respawn(objects.getStartPosition());
        abilities.setPlayerAbilities(player,currentStageIdx,currentLevelIdx);
        // Clears the request, so stepGameFrame does not restart again on the next step.
        restartLevel = false;
        if (objects.isPaused()) {
            objects.resume();
        }
        ParticleEffects.clear();
        // Drops input queued during the reload and refreshes the engine frame time, so reload time
        // and stale touches do not reach the first step after restart.
        engineRef.control.clearAllQueuedEvents();
        engineRef.updateFrameTime();
    }

    // Write a save game.
    public void saveGame() {
        // Writes seven newline-separated values: current stage and level, maximum stage and level,
        // pending graphics level, and music and sound volume as whole percentages.
        if (saveGameLoaded) {
            // The +0.05 absorbs float error before flooring. For example, 0.7 stored as 0.69999
            // gives 69.999 + 0.05 = 70.049, which floors to 70.
            int musicV = (int) Math.floor(GLAudio.musicVolumeAdjust * 100 + 0.05f);
            int soundV = (int) Math.floor(GLAudio.soundVolumeAdjust * 100 + 0.05f);
            GLUtil.dlog("Writing saved game to antiflux_savegame.txt");
            // graphicsLevelNext is written rather than graphicsLevel, so a level chosen but not
            // yet applied is still kept.
            FileIO.writeToFile(currentStageIdx + "\n" + currentLevelIdx + "\n" + maxStageIdx + "\n" + maxLevelIdx + "\n" + graphicsLevelNext + "\n" + musicV + "\n" + soundV, EngineMain.SAVE_GAME, engineRef.context);
        }
    }

    // Load previously written save game.
    protected void loadSavedGame() {
        GLUtil.dlog("Loading saved game from antiflux_savegame.txt");
        // Reads through the context field set in createGameObjects. An empty result means no save
        // exists, and the defaults (50% volumes, stage 0 level 0) stay in place.
        List<String> saveData = FileIO.readFromFile(EngineMain.SAVE_GAME, context);
        int musicV = 50;
        int soundV = 50;

        if (!saveData.isEmpty()) {
            try {
                currentStageIdx = Integer.parseInt(saveData.get(0));
                currentLevelIdx = Integer.parseInt(saveData.get(1));
                maxStageIdx = Integer.parseInt(saveData.get(2));
                maxLevelIdx = Integer.parseInt(saveData.get(3));
                graphicsLevel = Integer.parseInt(saveData.get(4));
                musicV = Integer.parseInt(saveData.get(5));
                soundV = Integer.parseInt(saveData.get(6));
            } catch (Exception e) {
                GLUtil.dlog("ERROR COULD NOT LOAD SAVE");
                GLUtil._assert(false);
                currentStageIdx = 0;
                currentLevelIdx = 0;
                maxStageIdx = 0;
                maxLevelIdx = 0;
                graphicsLevel = 1;
                musicV = 50;
                soundV = 50;
            }
        }

        // Turns stored percentages back into 0..1 factors and clamps them. For example, a stored
        // 150 becomes 1.5, which is clamped to 1.
        GLAudio.musicVolumeAdjust = musicV / 100.0f;
        GLAudio.soundVolumeAdjust = soundV / 100.0f;

        if (GLAudio.musicVolumeAdjust < 0) {
            GLAudio.musicVolumeAdjust = 0;
        }
        if (GLAudio.musicVolumeAdjust > 1) {
            GLAudio.musicVolumeAdjust = 1;
        }
        if (GLAudio.soundVolumeAdjust < 0) {
            GLAudio.soundVolumeAdjust = 0;
        }
        if (GLAudio.soundVolumeAdjust > 1) {
            GLAudio.soundVolumeAdjust = 1;
        }

        // Keeps the level inside 0..2, because renderFrame indexes three-entry text arrays with
        // it.
        if (graphicsLevel < 0) {
            graphicsLevel = 0;
        }
        if (graphicsLevel > 2) {
            graphicsLevel = 2;
        }

        // The level itself was already assigned from the file above; this only brings
        // graphicsLevelNext into line, so renderFrame sees no pending change. onResize already
        // sized the frame buffer and post-process for the device's level: size them for this one.
        setGraphicsLevel(graphicsLevel);
        onResize(screenWidth, screenHeight);
        // Pushes the freshly loaded volume factors into the audio playback.
        GameAudio.updateVolumeAdjust();

        // From here on, saveGame writes to the file.
        saveGameLoaded = true;
    }

    // Loads the specified level.
    public void loadLevel(int stage, int level) {
        // Opens a level and resets per-level state. Callers set currentStageIdx and
        // currentLevelIdx beforehand, and abilities are chosen from those fields.
        GLUtil.dlog("Loading stage " + stage + " level " + level);

        // Writes the save before loading, using the current indices the caller already set. The
        // maximum written is the value before this call raises it below.
        saveGame();

        // Clears the previous level's respawn point and props before the new map populates the
        // objects.
        objects.clearRespawnPosition();
        objects.evictProps();

        MapReader.loadMap(context, getLevel(stage,level), map, objects);
        mapBackdrop.load("backdrops/" + map.BACKGROUND);
        mapBackdrop.loadWeather("backdrops/", map.WEATHER);
        mapBackdrop.setSunlightForEnvironment(map.BACKGROUND, map.SUNLIGHT_DIR, map.SUNLIGHT_COL);
        mapBackdrop.setClearColourForEnvironment(map.BACKGROUND,mapBackgroundClearColour);
        map.playerDiffuseLighting *= mapBackdrop.getEnvironmentDiffuseColour(map.BACKGROUND);

        abilities.setPlayerAbilities(player,currentStageIdx,currentLevelIdx);
        player.respawn(objects.getStartPosition());

        // Points collision queries at the newly loaded map.
        Collision.setCollisionMap(map);

        DynamicLights.Reset();

        // Load and play music for the level.
        GameAudio.playMusic(map.MUSIC);
        GameAudio.playAmbience(map.SOUND_AMBIENCE);

        // Fade in.
        if (engineRef.engineState != EngineMain.STATE_LEVEL_SELECT) {
            renderFade = 1.0f;
        }

        // Build stage/state name text
        if (stageText != null) {
            stageText.release();
            stageText = null;
        }
        stageText = new GLVertexBuffer();
        engineRef.defaultFont.compile(stageText, "Stage " + stage + "-" + level);

        // Flush frame timer.
        engineRef.lastFrame = (double) System.currentTimeMillis() / 1000.0;
        engineRef.control.clearAllQueuedEvents();

        // Clear particles.
        ParticleEffects.clear();

        // Reset.
        playThroughTime = 0.0f;
        showStageHelpText = true;
        // The map's SPECIAL_CUTSCENE value 1 or 2 starts the player in one of two scripted
        // movement states, with its timer at 0. Other values leave the player as respawned.
        if (map.SPECIAL_CUTSCENE == 1) {
            player.specialCutsceneTime = 0.0f;
            player.movestate = GamePlayer.MOVESTATE_SPECIAL_CRASH;
        } else if (map.SPECIAL_CUTSCENE == 2) {
            player.specialCutsceneTime = 0.0f;
            player.movestate = GamePlayer.MOVESTATE_SPECIAL_LAND;
        }
        ParticleEffects.clear();

        // Increase stageLevel if ahead of current
        if (stage > maxStageIdx || (stage == maxStageIdx && level > maxLevelIdx)) {
            maxStageIdx = stage;
            maxLevelIdx = level;
        }
    }

    // Load the next level in order.
    public void loadNextLevel(int delta) {
        // Refuses to step forward from the final level or backward from (0, 0). Forward refusal
        // clears only loadNextLevel; backward refusal clears both flags.
        if (lastStage() && delta > 0) {
            loadNextLevel = false;
            return;
        } else if (delta < 0 && currentStageIdx == 0 && currentLevelIdx == 0) {
            loadNextLevel = false;
            loadPrevLevel = false;
            return;
        }

        int newCurrentLevelIdx = currentLevelIdx;
        int newCurrentStageIdx = currentStageIdx;

        // Applies delta and then carries across stage boundaries. For example, with 5 levels in
        // stage 0, (0, 4) + 1 gives level 5, which is at least 5, so the result becomes (1, 0).
        newCurrentLevelIdx += delta;

        while (newCurrentLevelIdx >= stages[newCurrentStageIdx].levels.length ) {
            newCurrentLevelIdx -= stages[newCurrentStageIdx].levels.length;
            newCurrentStageIdx += 1;

            GLUtil._assert(newCurrentStageIdx >= 0 && newCurrentStageIdx < stages.length);
        }

        // Borrows from the previous stage. For example, (1, 0) - 1 gives level -1, which moves to
        // stage 0 and adds its 5 levels, giving (0, 4).
        while (newCurrentLevelIdx < 0 ) {
            newCurrentStageIdx -= 1;

            GLUtil._assert(newCurrentStageIdx >= 0 && newCurrentStageIdx < stages.length);

            newCurrentLevelIdx += stages[newCurrentStageIdx].levels.length;
        }

        // Only reached positions may be loaded. For example, with maximum (1, 2), target (2, 0)
        // and target (1, 3) are refused with the error sound, while (0, 7) and (1, 2) are allowed.
        if (newCurrentStageIdx > maxStageIdx) {
            GLUtil.dlog("Cannot advance: newCurrentStageIdx " + newCurrentStageIdx + " > maxStageIdx " + maxStageIdx);
            loadNextLevel = false;
            loadPrevLevel = false;
            engineRef.audioSystem.play(GameAudio.AUDIO_ERROR, 1.0f);
            return;
        } else if (newCurrentStageIdx < maxStageIdx || newCurrentLevelIdx <= maxLevelIdx) {
            currentStageIdx = newCurrentStageIdx;
            currentLevelIdx = newCurrentLevelIdx;
        } else {
            GLUtil.dlog("Cannot advance: newCurrentLevelIdx " + newCurrentLevelIdx + " > maxLevelIdx " + maxLevelIdx);
            loadNextLevel = false;
            loadPrevLevel = false;
            engineRef.audioSystem.play(GameAudio.AUDIO_ERROR, 1.0f);
            return;
        }

        // The current indices were updated above, so loadLevel saves and loads the new position.
        loadLevel(currentStageIdx, currentLevelIdx);
        loadNextLevel = false;
        loadPrevLevel = false;
    }

    // Advances the maximum reached stage/level by delta,
    // unless it is already at the last level of the last stage.
    public void advanceNextLevel(int delta) {
        // A maximum stage index at or beyond the stage count is clamped to the count and left
        // unchanged.
        if (maxStageIdx >= stages.length) {
            maxStageIdx = stages.length;
            return;
        }

        // No advance when the maximum already sits on the last level of the last stage.
        if (maxLevelIdx + 1 >= stages[maxStageIdx].levels.length &&
            maxStageIdx + 1 >= stages.length) {
            return;
        }

        // Moves the maximum by delta with the same carry and borrow rules as loadNextLevel.
        maxLevelIdx += delta;

        while (maxLevelIdx >= stages[maxStageIdx].levels.length ) {
            maxLevelIdx -= stages[maxStageIdx].levels.length;
            maxStageIdx += 1;

            GLUtil._assert(maxStageIdx >= 0 && maxStageIdx < stages.length);
        }

        while (maxLevelIdx < 0 ) {
            maxStageIdx -= 1;

            GLUtil._assert(maxStageIdx >= 0 && maxStageIdx < stages.length);

            maxLevelIdx += stages[maxStageIdx].levels.length;
        }
    }

    // Returns true if this is the maximum level spot.
    public boolean atMaxLevel() {
        return (currentStageIdx == maxStageIdx && currentLevelIdx == maxLevelIdx);
    }

    // Returns true if this is the last level of a stage other than the final stage.
    public boolean lastStageLevel() {
        // True on a stage's final level as long as more stages follow. For example, with 3 stages,
        // (1, last) is true and (2, last) is false.
        return (currentLevelIdx + 1 >= stages[currentStageIdx].levels.length &&
                currentStageIdx < stages.length - 1);
    }

    // Returns true if this is the last level of the final stage.
    public boolean lastStage() {
        // True only on the final level of the final stage; loadNextLevel uses this to stop forward
        // moves.
        return (currentLevelIdx + 1 >= stages[currentStageIdx].levels.length &&
                currentStageIdx + 1 >= stages.length);
    }


    // Render frame.
    public void renderFrame() {
        // Revert to default screen frame buffer.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        // Clear the screen.
        GLES20.glClearColor(mapBackgroundClearColour.x, mapBackgroundClearColour.y, mapBackgroundClearColour.z, 1.f);
        // Clears the default framebuffer with the level's clear colour before the per-state
        // drawing below.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // Credits and loading draw a picture over the cleared screen, the exit state draws
        // nothing, and every other state draws the world plus a state-specific overlay.
        if (engineRef.engineState == EngineMain.STATE_CREDITS) {
            // Render the credits.
            renderFramePicture(EngineMain.CREDITS_TEXTURE, creditsText, 9, 1, true, 1.0f);
            // Credits use the fade that stepGameFrame ramps in over the first second and out after
            // 75 seconds.
            renderFrameFade(renderFade);
        } else if (engineRef.engineState == EngineMain.STATE_LOAD) {
            // Render the loading screen.
            GLES20.glClearColor(0.870588f, 0.9137255f, 0.95686f, 1.0f);
            // The loading screen uses its own clear colour and passes -1 for music, so no track is
            // started while resources load.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            renderFramePicture("loadscreen.png", null, -1, 0, false, 1.0f);
        } else if (engineRef.engineState == EngineMain.STATE_EXIT) {
            // Nothing is rendered in this state.
        } else {
            // Use the frame buffer (rendertobuffer level 2+)
            if (graphicsLevel >= 2) {
                // At level 2 the world is drawn offscreen. The buffer is cleared separately
                // because the clear above only reached the default framebuffer.
                fbuffer.apply();
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            }

            // Update the camera.
            camera.update(shaderSem);

            // Render settings.
            GLES20.glEnable(GLES20.GL_CULL_FACE);
            // Depth testing and back-face culling apply to the backdrop, map and objects drawn
            // below.
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);

            // Render the backdrop.
            mapBackdrop.render();

            // Render the map.
            map.render((float) engineRef.frameTime);

            // Render the objects.
            GLUtil.setBlendRenderState();
            // Map alpha passes 4 and 1 draw before the objects and player, and pass 2 after the
            // player, which sets what overlaps what in the blended layers.
            map.renderAlphaPass(4);
            map.renderAlphaPass(1);
            objects.render(engineRef);

            // Render the player.
            player.render(defaultSpriteShader, shaderSem);

            // Render special layer
            map.renderAlphaPass(2);

            // Render special effect particles.
            ParticleEffects.render();

            // Revert to default screen frame buffer.
            if (graphicsLevel >= 2) {
                // Returns to the screen, draws the offscreen image through PostProcess without the
                // blend state, then restores blending for the UI on top.
                fbuffer.unApply();
                GLUtil.revertBlendRenderState();
                PostProcess.render(graphicsLevel, fbuffer.Get());
                GLUtil.setBlendRenderState();
            }

            // Draw UI elements.
            Widgets.render();

            // Draw the tooltip as widget.
            if (map.TOOLTIP_CURRENT.length() > 0 && engineRef.engineState == EngineMain.STATE_GAME) {
                // The tooltip shows only during play. Its text is recompiled only when the
                // localised string differs from the cached one.
                String tooltip = Localise.get(map.TOOLTIP_CURRENT);
                if (!tooltip.equals(toolTipTextCached)) {
                    engineRef.defaultFont.compile(tooltipText, tooltip);
                    toolTipTextCached = tooltip;
                }

                // The help-text widget is shown and hidden together with the tooltip text.
                Widgets.get(Widgets.uiwHelpText).visible = true;
                engineRef.defaultFont.render(1.0f, 0.92f, 48.0f, tooltipText);
            } else {
                Widgets.get(Widgets.uiwHelpText).visible = false;
            }

            // Draw the paused message.
            if (engineRef.engineState == EngineMain.STATE_PAUSED) {
                engineRef.defaultFont.render(4.7f, 7.62f, 38.0f, pausedHelpText);
            }


            // Render the cutscene.
            if (engineRef.engineState == EngineMain.STATE_CUTSCENE) {
                // Cutscene imagery is drawn over the world and UI of the current frame.
                cutscenes.render();
            }

            // Render state text.
            if (stageText != null && (engineRef.engineState == EngineMain.STATE_GAME || engineRef.engineState == EngineMain.STATE_PAUSED)) {
                // During play and pause the stage label sits near the top of the UI; in level
                // select it is drawn larger, at 72.
                engineRef.defaultFont.render(8.0f, Widgets.untransformY(0.0f)-0.5f, 30.0f, stageText);
            }
            if (stageText != null && engineRef.engineState == EngineMain.STATE_LEVEL_SELECT) {
                engineRef.defaultFont.render(6.7f, 0.9f, 72.0f, stageText);
            }


            // Render play through time text.
            if (engineRef.engineState == EngineMain.STATE_GAME) {
                // Recompiled every game frame. For example, 3725 seconds gives hours 1, minutes 62
                // % 60 = 2 and seconds 5, which is "Time 1:02:05".
                timeText.recycle();
                engineRef.defaultFont.compile(timeText, "Time %d:%02d:%02d",
                        (int)Math.floor(playThroughTime/(60.0f*60.0f)),
                        (int)Math.floor((playThroughTime/60.0f) % 60),
                        (int)Math.floor(playThroughTime % 60));
                engineRef.defaultFont.render(8.0f, Widgets.untransformY(0.0f)-1.0f, 30.0f, timeText);
            }


            // Render options menu screen.
            if (engineRef.engineState == EngineMain.STATE_OPTIONS) {
                // graphicsLevel indexes the three-entry label arrays, which the clamping elsewhere
                // keeps valid. Each options row sits 1.75 units below the previous one.
                float optionsArrowStep = 1.75f;
                String[] graphicsLevelText = {"Low", "Medium", "High"};
                String[] graphicsLevelSubText = {"(Mainstream smartphones)", "(Powerful smartphones)", "(High-end tablets and TV devices)"};
                optionsGraphicsText.recycle();
                engineRef.defaultFont.compile(optionsGraphicsText, "Graphics: " + graphicsLevelText[graphicsLevel]);
                engineRef.defaultFont.render(7.5f, 5.83f-0*optionsArrowStep, 34.0f, optionsGraphicsText);
                optionsGraphicsSubText.recycle();
                engineRef.defaultFont.compile(optionsGraphicsSubText, graphicsLevelSubText[graphicsLevel]);
                engineRef.defaultFont.render(7.5f, 5.58f-0*optionsArrowStep, 20.0f, optionsGraphicsSubText);

                optionsVolumeText.recycle();
                // Uses the same +0.05 rounding as saveGame, so the shown percentage matches the
                // saved one.
                engineRef.defaultFont.compile(optionsVolumeText, "Sound Volume: " + (int)Math.floor(GLAudio.soundVolumeAdjust * 100 + 0.05f) + "%");
                engineRef.defaultFont.render(7.5f, 5.83f-1*optionsArrowStep, 34.0f, optionsVolumeText);
                optionsMusicText.recycle();
                engineRef.defaultFont.compile(optionsMusicText, "Music Volume: " + (int)Math.floor(GLAudio.musicVolumeAdjust * 100 + 0.05f) + "%");
                engineRef.defaultFont.render(7.5f, 5.83f-2*optionsArrowStep, 34.0f, optionsMusicText);
            }

            // End game
            if (engineRef.engineState == EngineMain.STATE_ENDGAME) {
                // From end-game time 0.05 up to 1.05 the screen is cleared to black and the end
                // picture is shown with the terminal text.
                if (endGameTime >= 0.05f && endGameTime < 1.05f) {
                    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                }

                if (endGameTime >= 0.05f && endGameTime < 1.05f) {
                    renderFramePicture("cutscenes/end3.png", null, -1, 0, false, 1.0f);
                    // Maps 0.05..1.05 onto about 0..1.05; getEndGameText clamps anything above 1.
                    float textTime = (endGameTime - 0.05f) / 0.95f;
                    float textAlpha = 0.82f + (float) Math.sin(alternateFrameTextEffect * 120.0f) * 0.18f;
                    // Draws the text additively with a pulsing alpha, then restores the standard
                    // alpha blend used elsewhere.
                    GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
                    endGameText.recycle();
                    engineRef.defaultFont.compile(endGameText, getEndGameText(textTime));
                    engineRef.defaultFont.render(1.85f, 7.0f, 32.0f, endGameText, textAlpha);
                    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                }
            }

            // Render fade in/out.
            renderFrameFade(renderFade);

            // Return blend state.
            GLUtil.revertBlendRenderState();

            // Update graphics level if set at runtime.
            if (graphicsLevelNext != graphicsLevel) {
                // A requested level is applied only after the frame is finished, so the frame
                // buffer and post-processing are never resized mid-frame. onResize then sizes
                // PostProcess for the new level.
                graphicsLevel = graphicsLevelNext;
                onResize(screenWidth, screenHeight);
            }
        }
    }

    /**
     * Draws a full-screen picture with optional text and music. clear blacks the screen first;
     * scroll picks the text layout (1 scrolling, 2 pulsing additive, 3 large) and scroll 4 widens
     * and pans the background.
     */
    public void renderFramePicture(GLTexture tex, GLVertexBuffer text, int music, int scroll, boolean clear, float alpha) {
        if (clear) {
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        }

        GLUtil.setBlendRenderState();
        // Raises alpha to 1/2.2. For example, alpha 0.5 becomes about 0.73.
        float alphaLinearSpace = (float)Math.pow(alpha,1.0f/2.2f);

        // Render background image; scroll mode 4 stretches and scrolls it.
        float xscale = scroll == 4 ? 2.0f : 1.0f;
        // In scroll mode 4 the background is drawn at double width and offset by the end-game
        // scroll value; other modes draw it unscaled and unshifted.
        Widgets.renderBgTex(tex, alphaLinearSpace, xscale, scroll == 4 ? renderFramePicEndGameScroll : 0.0f);

        if (text != null) {
            // Render the text in the selected scroll mode.
            float textX = 1.0f, textY = 0.92f, textSz = 48.0f, textAlpha = 1.0f;

            // Scroll = 1
            if (scroll == 1) {
                // Text rises with the credits timer. For example, after 10 seconds textY is 4 + 10
                // * 0.675 = 10.75.
                textY = 4.0f + renderFramePicTextScroll * 0.675f;
            }

            // Scroll = 2
            if (scroll == 2) {
                // Additive blending with the same pulsing alpha used for the end-game text.
                textY = 7.0f;
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
                textAlpha = 0.82f + (float) Math.sin(alternateFrameTextEffect * 120.0f) * 0.18f;
            }

            // Scroll = 3.
            if (scroll == 3) {
                // Places the text at (4, 4) at double the default size.
                textX = 4.0f;
                textY = 4.0f;
                textSz = 96.0f;
            }

            // Render
            engineRef.defaultFont.render(textX, textY, textSz, text, textAlpha);

            // Restores the standard alpha blend after the additive text of mode 2.
            if (scroll == 2) {
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            }
        }

        // Play music if set.
        if (music >= 0) {
            // A music index of 0 or more plays that track and passes -1 for ambience. Callers
            // wanting silence pass a negative index.
            GameAudio.playMusic(music);
            GameAudio.playAmbience(-1);
        }
    }

    public void renderFramePicture(String texName, GLVertexBuffer text, int music, int scroll,
                                   boolean clear,
                                   float alpha) {
        // Fetches the texture by name from pictureBgTex, which caches it until the next flush.
        renderFramePicture(pictureBgTex.get(context, texName), text, music, scroll, clear, alpha);
    }

    public void renderFrameFade(float f) {
        // Skips the overlay draw entirely when there is no fade.
        if (f <= 0.0f) {
            return;
        }

        Widgets.renderFade(f);
    }

    public void setFrameFade(float f) {
        renderFade = f;
    }
    // Step the screen fade and the alternate text effect timer.
    private void stepGameFade(float t) {
        // The fade only decays in these four states; other states set renderFade themselves. For
        // example, with t = 0.1 a fade of 1 drops to 0.815, and it reaches 0 after about 0.54
        // seconds.
        if (engineRef.engineState == EngineMain.STATE_GAME ||
            engineRef.engineState == EngineMain.STATE_MENU ||
            engineRef.engineState == EngineMain.STATE_LEVEL_SELECT ||
            engineRef.engineState == EngineMain.STATE_OPTIONS) {
            // Fade from black back to normal.
            if (renderFade > 0.0f) {
                renderFade -= 1.85f * t;
            } else {
                renderFade = 0.0f;
            }
        }

        // Counter for alternate text effects.
        alternateFrameTextEffect += t;
        // Wraps after one second. With sin(phase * 120), that is about 19 pulses per second.
        if (alternateFrameTextEffect > 1.0f) {
            alternateFrameTextEffect = 0.0f;
        }
    }
    
    // Step (add elapsed time in seconds to the engine).
    public void stepGameFrame(float time) {
        // Scaled time for all stepping below; only the play-time statistic uses the raw time.
        float t = time * timeScale;

        // Step the widgets.
        Widgets.updateGameUIPage(engineRef.engineState,t);

        // Step the touch controls.
        engineRef.control.stepJoystick(engineRef, t);

        // Do any fade in/out on current stage.
        stepGameFade(t);

        // Non-game states are handled here. Every one except the end game returns before the world
        // step below.
        if (engineRef.engineState != EngineMain.STATE_GAME) {
            // Credits scroll.
            if (engineRef.engineState == EngineMain.STATE_CREDITS) {
                // Credits fade in over the first second and fade out after 75 seconds. For
                // example, at 0.25 seconds the fade is 0.75, and at 75.5 seconds it is 0.5. After
                // CREDITS_TIME the engine returns to the menu faded to black.
                renderFramePicTextScroll += t;

                if (renderFramePicTextScroll < 1.0f) {
                    renderFade = 1.0f - renderFramePicTextScroll;
                } else if (renderFramePicTextScroll >= 75.0f) {
                    renderFade = renderFramePicTextScroll - 75.0f;
                } else {
                    renderFade = 0.0f;
                }

                if (renderFramePicTextScroll >= EngineMain.CREDITS_TIME) {
                    renderFade = 1.0f;
                    engineRef.engineState = EngineMain.STATE_MENU;
                }
            }

            // Menu and level select keep the camera on the player's target and handle level
            // browsing requests. The camera's last position is marked invalid on every step here.
            if (engineRef.engineState == EngineMain.STATE_MENU || engineRef.engineState == EngineMain.STATE_LEVEL_SELECT) {
                // Step camera focusing on player.
                camera.setTarget(player.getCameraTargetPos());
                camera.cameraPositionLastValid = false;

                // Step the camera.
                camera.step(t);

                // Clamp viewport.
                camera.clampViewport(0.0f, 0.0f, map.width, map.height);

                // Handle loading next/prev level.
                if (loadNextLevel) {
                    loadNextLevel(1);
                }
                if (loadPrevLevel) {
                    loadNextLevel(-1);
                }
            }

            // Step cutscene.
            if (engineRef.engineState == EngineMain.STATE_CUTSCENE) {
                // The cutscene advances with the camera still moving. When no show is current, the
                // next state is chosen from the end-mode flags.
                cutscenes.step(t);

                // The camera should still animate when the slide show is running.
                camera.step(t);

                // Handle ending the cutscene.
                if (cutscenes.currentShow < 0) {
                    // Special case for endgame.
                    if (cutscenes.endModeSpecialFin) {
                        // After the end cutscene, a finished show starts the final slide show in
                        // end mode, silences music and ambience, and plays the new-chapter sound.
                        // If the show cannot start, the state is left as it is.
                        if (player.engine.cutscenes.startSlideShow("fin_game")) {
                            player.engine.engineState = EngineMain.STATE_CUTSCENE;
                            player.engine.cutscenes.endMode = true;
                            renderFramePicEndGameScroll = 0.0f;
                            GameAudio.playMusic(-1);
                            GameAudio.playAmbience(-1);
                            player.engine.audioSystem.play(GameAudio.AUDIO_NEW_CHAPTER, 1.0f);
                        }
                    } else if (cutscenes.endMode) {
                        // An end-mode show finishing leads to the credits, starting from a black
                        // fade; any other finished show returns to play.
                        engineRef.engineState = EngineMain.STATE_CREDITS;
                        renderFramePicTextScroll = 0.0f;
                        renderFade = 1.0f;
                    } else {
                        engineRef.engineState = EngineMain.STATE_GAME;
                    }
                }

                // Step the end game picture scroll position.
                if (renderFramePicEndGameScroll < 1.0f) {
                    // The pan value rises 0.1 per second and reaches 1 after about 10 seconds.
                    renderFramePicEndGameScroll += 0.1f * t;
                } else {
                    renderFramePicEndGameScroll = 1.0f;
                }
            }

            // Initialise game objects.
            if (engineRef.engineState == EngineMain.STATE_LOAD) {
                // Runs one loading phase per step, so the loading screen keeps rendering between
                // phases.
                initialiseGameObjects();

                // Fade in the map!
                if (initialiseGameObjectsFinished()) {
                    // After the last phase: title music plays, the loading picture is dropped from
                    // the cache, and the menu fades in. A save at (0, 0) plays the start slide
                    // show if it can begin.
                    GameAudio.playMusic(0);
                    GameAudio.playAmbience(-1);
                    pictureBgTex.flush();
                    renderFade = 1.0f;
                    engineRef.engineState = EngineMain.STATE_MENU;

                    if (currentLevelIdx == 0 && currentStageIdx == 0 &&
                        player.engine.cutscenes.startSlideShow("start")) {
                        player.engine.engineState = EngineMain.STATE_CUTSCENE;
                    }
                }
            }

            // Only the end game goes on to step the world below.
            if (engineRef.engineState != EngineMain.STATE_ENDGAME) {
                // Only the end game reaches the world step from here.
                return;
            }

            // Handle end game.
            loadNextLevel = false;
            // At 0.045 per second, 0.05 is reached after about 1.1 seconds, 1.0 after about 22.2
            // seconds and 1.6 after about 35.6 seconds.
            endGameTime += 0.045f * t;

            // Fade out from black.
            if (endGameTime < 0.05f) {
                // Before 0.05 the fade rises from 0 to 1. Over the next 0.05 it falls back to 0,
                // revealing the terminal picture.
                setFrameFade(endGameTime / 0.05f);
            } else {
                setFrameFade(1.0f - Math.min(1.0f, (endGameTime - 0.05f) / 0.05f));
            }

            // Strobe..
            if (endGameTime > 1.00f && endGameTime < 1.05f) {
                // A brief flash near 1.0 to 1.1, then a 0.3-long ramp to full fade from 1.30 to
                // 1.60.
                setFrameFade((endGameTime - 1.00f) / 0.05f);
            } else if (endGameTime > 1.05f && endGameTime < 1.10f) {
                setFrameFade(1.0f-Math.min(1.0f, (endGameTime - 1.05f) / 0.05f));
            }
            if (endGameTime > 1.30f && endGameTime < 1.60f) {
                setFrameFade((endGameTime - 1.30f) / 0.30f);
            }

            // Past 1.60 the end cutscene starts, marked so its end leads to the final show. The
            // attempt repeats each step until it succeeds.
            if (endGameTime > 1.60f &&
                player.engine.cutscenes.startSlideShow("end_cutscene")) {
                player.engine.engineState = EngineMain.STATE_CUTSCENE;
                player.engine.cutscenes.endModeSpecialFin = true;
                renderFramePicEndGameScroll = 0.0f;
            }
        }

        // Step the player.
        player.stepPlayer(t);

        // Step camera focusing on player
        camera.setTarget(player.getCameraTargetPos());

        // Step the camera.
        camera.step(t);

        // Clamp viewport
        camera.clampViewport(0.0f, 0.0f, map.width, map.height);

        // Step the objects.
        objects.collide(map,player);
        // Collisions with the map and player are resolved before objects step, within the same
        // frame.
        objects.step(t,map,player);

        // Step map state.
        GameMapState.step(t);

        // Step special effect particles.
        ParticleEffects.step(t);

        // Animate map lighting.
        map.lightingStep(t, mapBackdrop);

        // Handle the dynamic backdrop (sun position etc).
        mapBackdrop.step(t);

        // Step audio system.
        GameAudio.step(t);

        // Set fade in/out factor based on virtual joystick state.
        Widgets.stepFadeVirtualJoystickWidgetPositions(t,player);

        // Dynamic lights.
        DynamicLights.step(t);

        // Game statistics.
        playThroughTime += time;

        // Keep the level music and ambience playing while the level runs.
        if (!player.levelFinished) {
            // Keeps the level music and ambience requested every step until the player finishes
            // the level.
            GameAudio.playMusic(map.MUSIC);
            GameAudio.playAmbience(map.SOUND_AMBIENCE);
        }

        // Clear the respawn flag.
        if (objects.newRespawnPoint) {
            // A new respawn point stays flagged for the rest of the step it was raised in.
            objects.newRespawnPoint = false;
        }

        // Handle level restart/next/prev requests.
        if (restartLevel) {
            // Level changes run after the whole world step, so no object is stepped against a
            // half-loaded map.
            restartLevel();
        }
        if (loadNextLevel) {
            loadNextLevel(1);
        }
        if (loadPrevLevel) {
            loadNextLevel(-1);
        }

        // Show stage help text
        if (showStageHelpText) {
            // Shown once after each loadLevel, with raw zero-based indices.
            showStageHelpText = false;
            map.displayTooltip("                  Stage " + currentStageIdx + " - " + currentLevelIdx);
        }

        // We've now done this engine frame.
        engineRef.gcCounter++;
        // Counts frames from 0 up to GC_FRAMES_STEP and then starts again.
        if (engineRef.gcCounter > EngineMain.GC_FRAMES_STEP) {
            engineRef.gcCounter = 0;
        }
    }

    // On resize.
    public void onResize(int w, int h) {
        // The first call picks a level from the GPU, creates the frame buffer and initialises
        // PostProcess; later calls only resize the buffer.
        screenWidth = w;
        screenHeight = h;

        if (!fbuffer.initialised) {
            setGraphicsLevelBasedOnDevice();
            fbuffer.init(w, h, GLES20.GL_RGBA);
            PostProcess.init(context,this);
            GLUtil._assert(fbuffer.initialised);
        } else {
            fbuffer.resize(w, h);
        }

        // Post-processing is sized for the current graphics level, so a level change must come
        // through here.
        PostProcess.resize(graphicsLevel, w, h);
    }

    // Set the graphics level on the fly.
    public void setGraphicsLevel(int newGraphicsLevel) {
        // Clamps to 0..2 and only records the request. For example, 5 becomes 2, which renderFrame
        // applies after its next world frame.
        if (newGraphicsLevel < 0) {
            newGraphicsLevel = 0;
        }

        if (newGraphicsLevel > 2) {
            newGraphicsLevel = 2;
        }

        if (graphicsLevelNext != newGraphicsLevel) {
            graphicsLevelNext = newGraphicsLevel;
        }
    }



    // Simulate a terminal program typing the command.
    private String simulateTypeCommand(float s, float len, float time, String str) {
        // Shows a growing prefix of str over len units of time starting at s. For example, s =
        // 0.34, len = 0.2 and time = 0.44 give x = 0.5, so half the characters. Callers only call
        // once time exceeds s.
        float x = (time - s) / len;
        if (x > 1.0f)
            x = 1.0f;
        return str.substring(0, (int) (str.length() * x));
    }

    private String getEndGameText(float time) {
        String cursorstr = "";
        // The cursor blink reads the unclamped time, before the clamp and doubling below.
        float cursor = (float)Math.sin(time * 16.0f);

        if (time < 0.0f) time = 0.0f;
        if (time > 1.0f) time = 1.0f;
        // Stretches the clamped 0..1 time onto the 0..2 timeline the thresholds below use.
        time *= 2.0f;

        if (cursor > 0.0f) {
            cursorstr = "_";
        }

        String bootupText = new String();

        // In the first 0.25 a seven-line window rolls through the boot lines.
        if (time < 0.25f) {
            String[] bootup = {
                    "seL4 version 14.2-r1 running userland...",
                    "VM Starting hypervisor...",
                    "",
                    "Linux version 8.4.1 (gcc version 246.3 release)",
                    "Memory: 1252352Pb available",
                    "Initialising RAMDISK...",
                    "Initialising USB10 ports...",
                    "Initialising low-level drivers...",
                    "Mounting local filesystems",
                    "Initialising GPU...",
                    "Initialising Vulkan graphics API...",
                    "Setting kernel variables...",
                    "Checking disk...",
                    "",
                    "usermode login:",
                    "",
                    "",
                    "** OVERRIDE KEY DETECTED, LOGGIN IN AS ROOT **",
                    "** OVERRIDE KEY DETECTED, LOGGIN IN AS ROOT **"
            };

            int n = (int) (time / 0.25f * 7);
            if (n < 0) n = 0;
            if (n >= bootup.length) {
                n = bootup.length - 1;
            }

            for (int i = n; i < n + 7 && i < bootup.length; i++) {
                bootupText += bootup[i];
                bootupText += "\n";
            }
        } else {

            // Later thresholds append prompts and typed commands in time order. Between 0.25 and
            // 0.32 only the cursor shows.
            if (time > 0.32f) bootupText += "Welcome to spaceOS.\n" + "arkam@data01:/lh/users/arkam/$";
            if (time > 0.34f)
                bootupText += simulateTypeCommand(0.34f, 0.2f, time, " cp -r /mnt/sda1/repo/antiflux-research /mnt/sdb1");
            if (time > 0.54f)
                bootupText += simulateTypeCommand(0.54f, 0.04f, time, "\nCopying antiflux-research to /mnt/sdb1...");
            if (time > 0.58f)
                bootupText += simulateTypeCommand(0.58f, 0.04f, time, "\nInsufficient permissions. ^1ACCESS DENIED.^7");
            if (time > 0.64f) bootupText += "\n" + "arkam@data01:/lh/users/arkam/$";
            if (time > 0.70f)
                bootupText += simulateTypeCommand(0.70f, 0.2f, time, " sudo cp -r /mnt/sda1/repo/antiflux-research /mnt/sdb1");
            if (time > 0.90f)
                bootupText += simulateTypeCommand(0.90f, 0.04f, time, "\nCopying antiflux-research to /mnt/sdb1...");
            // Past 1.20 the earlier text is discarded for a rolling seven-line copy list. For
            // example, time 1.475 gives n = 10; n is clamped to 28.
            if (time > 1.20f) {
                bootupText = new String();
                String[] cplist = {
                        "copying antiflux-research/.ssh/..",
                        "copying antiflux-research/.vim/..",
                        "copying antiflux-research/2325/..",
                        "copying antiflux-research/3/..",
                        "copying antiflux-research/6122323/..",
                        "copying antiflux-research/confidential/..",
                        "copying antiflux-research/documents/..",
                        "copying antiflux-research/downloads/..",
                        "copying antiflux-research/home/users/..",
                        "copying antiflux-research/keys/..",
                        "copying antiflux-research/logs/..",
                        "copying antiflux-research/pictures/..",
                        "copying antiflux-research/projectagility/..",
                        "copying antiflux-research/projectenergy/..",
                        "copying antiflux-research/projectgravity/..",
                        "copying antiflux-research/projectmilitary/..",
                        "copying antiflux-research/projectnuclear/..",
                        "copying antiflux-research/projectreversal/..",
                        "copying antiflux-research/projectsmash/..",
                        "copying antiflux-research/projectweather/..",
                        "copying antiflux-research/reports/..",
                        "copying antiflux-research/testdata-00/..",
                        "copying antiflux-research/testdata-01/..",
                        "copying antiflux-research/testdata-02/..",
                        "copying antiflux-research/testdata-03/..",
                        "copying antiflux-research/testdata-04/..",
                        "copying antiflux-research/vehicle/..",
                        "copying antiflux-research/vehicle2/..",
                        "copying antiflux-research/video/..",
                };

                int n = (int) ((time - 1.2f) / 0.55f * 20);
                if (n < 0) n = 0;
                if (n >= cplist.length) {
                    n = cplist.length - 1;
                }

                for (int i = n; i < n + 7 && i < cplist.length; i++) {
                    bootupText += cplist[i];
                    bootupText += "\n";
                }
            }
            // After the list, the final commands are appended, so the list stays on screen above
            // them.
            if (time > 1.75f) bootupText += "\n" + "arkam@data01:/lh/users/arkam/$";
            if (time > 1.78f)
                bootupText += simulateTypeCommand(1.78f, 0.12f, time, "sync; sync; sync");
            if (time > 1.90f) bootupText += "\n" + "arkam@data01:/lh/users/arkam/$";
            if (time > 1.92f)
                bootupText += simulateTypeCommand(1.92f, 0.05f, time, "umount /mnt/sdb1");
            if (time > 1.98f)
                bootupText += "\n" + "unmounted OK.\n" + "arkam@data01:/lh/users/arkam/$";

            // The blinking cursor is added only after the boot phase.
            bootupText += cursorstr;
        }

        return bootupText;
    }
};
