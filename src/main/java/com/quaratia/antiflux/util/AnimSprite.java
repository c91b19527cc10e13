/*
 * Loads a sprite-sheet texture and a JSON table of named animation clips, then picks and draws the
 * current frame as a textured quad. load fills the per-clip AnimInfo slots. step advances the clip
 * clock and regularly pushes the last drawn frame state into a short history. renderAnim picks a
 * frame from the clock and draws the history as a fading trail before the current frame. Since
 * renderAnim writes chstate and step copies it, trail entries always show frames that were already
 * drawn.
 */
package com.quaratia.antiflux.util;

import android.content.Context;

import com.quaratia.antiflux.EngineMain;
import com.quaratia.antiflux.engine.GLMatrix;
import com.quaratia.antiflux.engine.GLPrimitives;
import com.quaratia.antiflux.engine.GLShader;
import com.quaratia.antiflux.engine.GLTexture;
import com.quaratia.antiflux.engine.GLUtil;
import com.quaratia.antiflux.engine.GLVector;

public class AnimSprite {
    /**
     * Tiles per row and per row count; a frame index maps to column index%16 and row index/16, so
     * frame 37 sits at UV (5/16, 2/16).
     */
    public static final int TILESET_STRIDE = 16;
    /**
     * step multiplies clip speed and elapsed time by this, so a speed of 1 advances 60 frames per
     * unit of t.
     */
    public static final float ANIM_SPEED_GLOBAL = 60.0f;

    /**
     * One clip: startFrame is the tile index of frame 0, nFrames bounds the offset, loop chooses
     * wrap or hold, startFrameOffset rotates the sequence and reverse plays it backwards.
     */
    public static class AnimInfo {
        public int startFrame = 0;
        public int startFrameOffset = 0;
        public int nFrames = 0;
        public float speed = 1.0f;
        public boolean loop = false;
        public float offset = 0.0f;
        public boolean reverse = false;
    }

    public static final int ANIM_IDLE = 0, ANIM_WALK = 1, ANIM_RUN = 2, ANIM_JUMP=3, ANIM_FALL=4, ANIM_DASH = 5,
                             ANIM_SMASH = 6, ANIM_DIE = 7, ANIM_GETUP = 8, ANIM_LAND = 8, ANIM_TELEPORT = 9,
                             ANIM_TEETER = 10, ANIM_MAX = 11;
    /**
     * Maps a clip name from the JSON to its slot; an unknown name panics, and the 0 return is
     * reached only if _panic returns.
     */
    public static int animEnum(String t) {
        if(t.equals("ANIM_IDLE")) { return ANIM_IDLE;}
        if(t.equals("ANIM_WALK")) { return ANIM_WALK;}
        if(t.equals("ANIM_RUN"))  { return ANIM_RUN;}
        if(t.equals("ANIM_JUMP")) { return ANIM_JUMP;}
        if(t.equals("ANIM_FALL")) { return ANIM_FALL;}
        if(t.equals("ANIM_DASH")) { return ANIM_DASH;}
        if(t.equals("ANIM_SMASH")) { return ANIM_SMASH;}
        if(t.equals("ANIM_DIE")) { return ANIM_DIE;}
        if(t.equals("ANIM_GETUP")) { return ANIM_GETUP;}
        if(t.equals("ANIM_LAND")) { return ANIM_LAND;}
        if(t.equals("ANIM_TELEPORT")) { return ANIM_TELEPORT;}
        if(t.equals("ANIM_TEETER")) { return ANIM_TEETER;}
        GLUtil._panic("animEnum() : invalid animation!");
        return 0;
    }

    public GLTexture tex=new GLTexture();
    public GLShader currentSpriteShader = null;
    public GLShader.ShaderGlobalSemantics currentShaderSem = null;
    public GLVector currentPos = new GLVector();

    /**
     * Starts at 0, the idle slot, until setAnimation picks another.
     */
    public int currentAnimID;

    /**
     * Clock in fractional frames; renderAnim truncates it to pick a frame.
     */
    protected float currentTime;
    protected float historySaveTime = 0.0f;
    protected GLVector currentUV=new GLVector();
    public GLVector currentColour = new GLVector();
    public float currentAlpha = 1.0f;

    protected EngineMain engine = null;

    public float shadowFactor = 1.0f;

    float animSpriteTime = 0.0f;

    public static final int HISTORY_MAX = 5;
    /**
     * history[0] is the newest trail entry; entries start with alpha 0, so renderAnimQuad skips
     * them until step fills them.
     */
    private AnimFrameHistoryState history[] = new AnimFrameHistoryState[HISTORY_MAX];

    /**
     * Frame state computed by the latest renderAnim; step copies it into the history.
     */
    private AnimFrameHistoryState chstate = new AnimFrameHistoryState();

    AnimInfo animInfo[]=new AnimInfo[ANIM_MAX];



    class AnimFrameHistoryState {
        int cFrame = 0;
        boolean dir = true;
        GLVector pos = new GLVector();
        GLVector col = new GLVector();
        float alpha = 0.0f;

        public void copy(AnimFrameHistoryState o) {
            cFrame = o.cFrame;
            dir = o.dir;
            pos.copy(o.pos);
            col.copy(o.col);
            alpha = o.alpha;
        }

        public void reset() {
            cFrame = 0;
            dir = true;
            pos.set(0.0f);
            col.set(0.0f);
            alpha=0.0f;
        }
    }

    public AnimSprite(EngineMain engine_){
        engine = engine_;
        reset();
    }

    /**
     * Clears every clip slot and replaces the history, so clips from an earlier load cannot
     * linger.
     */
    void reset(){
        tex.releaseTexture();
        for(int i=0;i<ANIM_MAX;i++)animInfo[i]=null;
        for(int i=0;i<HISTORY_MAX;i++) history[i] = new AnimFrameHistoryState();
        currentColour.set(1.0f,1.0f,1.0f);
    }

    /**
     * Expects animNamePath.png and animNamePath.json with an "anim" array; a repeated clip name
     * overwrites the earlier entry, and a missing speed defaults to 0, so that clip never
     * advances. loadJSON returns null for a missing or invalid file, and getArray then throws a
     * NullPointerException.
     */
    public void load(Context context, final String animNamePath){
        reset();
        tex.load(context,animNamePath+".png");
        JsonHelper.JsonValue animInfoVal=JsonHelper.loadJSON(context,animNamePath+".json");
        JsonHelper.JsonValue animEntries[]=animInfoVal.getArray("anim");
        for(int i=0;i<animEntries.length;i++){
            int ID=animEnum(animEntries[i].getString("name",""));
            GLUtil._assert(ID>=0&&ID<ANIM_MAX);
            animInfo[ID]=new AnimInfo();
            animInfo[ID].startFrame = animEntries[i].getInt("startFrame",0);
            animInfo[ID].startFrameOffset = animEntries[i].getInt("startFrameOffset",0);
            animInfo[ID].nFrames = animEntries[i].getInt("nframes",0);
            animInfo[ID].speed = animEntries[i].getFloat("speed",0.0f);
            animInfo[ID].loop = animEntries[i].getInt("loop",0)!=0;
            animInfo[ID].offset = animEntries[i].getFloat("offset",0.0f);
            animInfo[ID].reverse = animEntries[i].getInt("reverse",0)!=0;
        }
    }

    /**
     * Builds the tile UV from the frame index, skips quads with no alpha, and draws inside a
     * push/pop so the translate and scale do not leak into later draws; dir true gives a negative
     * x scale, mirroring the sprite.
     */
    private void renderAnimQuad(AnimFrameHistoryState hstate, float alphaFactor, boolean distort){
        float tileTexWidth = 1.0f / TILESET_STRIDE;
        currentUV.x = ((hstate.cFrame) % TILESET_STRIDE) * tileTexWidth;
        currentUV.y = ((hstate.cFrame) / TILESET_STRIDE) * tileTexWidth;
        currentUV.z = tileTexWidth;
        if(hstate.alpha <= 0.0f) return;

        float combinedAlpha=hstate.alpha*alphaFactor;

        float distortAmount = 0.0f;
        // Fainter quads distort more: a combined alpha of 0.4 gives 0.6; alpha above 1 would go
        // negative, hence the clamp.
        if(distort) distortAmount = 1.0f - combinedAlpha;
        if(distortAmount<0.0f) distortAmount = 0.0f;

        GLMatrix.GLMatrixStack gl=engine.worldMatrixStack;
        gl.pushMatrix();
        gl.translate(hstate.pos.x, hstate.pos.y + 0.06f, hstate.pos.z);
        gl.scale((hstate.dir?-1.0f:1.0f) * 0.72f, 0.72f, 1.0f);
        // The transformed matrix must be committed into the semantics before setGlobalSemantics
        // hands them to the shader.
        gl.commit(currentShaderSem);
        currentSpriteShader.apply();
        currentSpriteShader.setGlobalSemantics(currentShaderSem);
        currentSpriteShader.setVector("offsetUVW", currentUV);
        currentSpriteShader.setVector("colour", hstate.col.x, hstate.col.y, hstate.col.z, combinedAlpha);
        currentSpriteShader.setTexture("diffuseTileTexture", tex);
        currentSpriteShader.setVector("distort", animSpriteTime, distortAmount, 1.0f, 1.0f);
        GLPrimitives.fquad();
        gl.popMatrix();
    }
    /**
     * Used for the main frame, with distortion on.
     */
    private void renderAnimQuad(AnimFrameHistoryState hstate, float alphaFactor){
        renderAnimQuad(hstate, alphaFactor, true);
    }

    /**
     * Frame choice, traced with nFrames 6 and t 8.7: the offset is 8; looping wraps it to 2,
     * otherwise it holds at 5; startFrameOffset 3 turns 2 into (2+3)%6 = 5; reverse turns 5 into
     * -5+5 = 0. With nFrames 0, looping or a positive startFrameOffset makes the % throw
     * ArithmeticException.
     */
    public void renderAnim(int animID, float t, boolean dir){
        if(animID < 0 || animID >= ANIM_MAX) return;
        AnimInfo ainfo=animInfo[animID];
        if(ainfo==null) return;

        int frameOffset = (int)t;
        if(frameOffset>ainfo.nFrames-1) {
            if(ainfo.loop){
                frameOffset%=ainfo.nFrames;
            }else{
                frameOffset = ainfo.nFrames - 1;
            }
        }
        if(ainfo.startFrameOffset > 0){
            frameOffset += ainfo.startFrameOffset;
            frameOffset %= ainfo.nFrames;
        }
        if(ainfo.reverse) {
            frameOffset *= -1;
            frameOffset += ainfo.nFrames - 1;
        }
        chstate.cFrame = ainfo.startFrame + frameOffset;
        chstate.col.copy(currentColour);
        chstate.pos.copy(currentPos);
        chstate.dir = dir;
        chstate.alpha = currentAlpha;

        // Trail of earlier frames, oldest faintest
        if(shadowFactor > 0.0f && engine.graphicsLevel > 0) {
            // With shadowFactor 1, falloff is 0.7 and the oldest entry starts at 0.865·0.7^5 ≈
            // 0.145. Dividing by falloff gives 0.208, 0.297, 0.424 and 0.606 up to history[0].
            // Drawing oldest first lets newer quads cover older ones.
            float falloff = 0.5f + 0.2f * shadowFactor;
            float alphaFactor = 0.865f * shadowFactor;
            alphaFactor *= (float)Math.pow(falloff, HISTORY_MAX);

            for (int i = HISTORY_MAX - 1; i >= 0; i--) {
                renderAnimQuad(history[i], alphaFactor, false);
                alphaFactor /= falloff;
            }
        }

        // Drawn last so it lies on top of the whole trail.
        renderAnimQuad(chstate, 1.0f);
    }

    public void render(boolean dir){
        renderAnim(currentAnimID, currentTime, dir);
    }

    /**
     * With no clip loaded in the current slot, nothing advances: not the clock, the trail or the
     * distort time. At speed 0.5 and t 0.016 the clock gains 0.5·0.016·60 = 0.48 frames.
     */
    public void step(float t){
        AnimInfo ainfo=animInfo[currentAnimID];
        if(ainfo==null) return;
        currentTime+=ainfo.speed*t*ANIM_SPEED_GLOBAL;

        historySaveTime += t;
        // The timer is zeroed, not reduced by 0.025, so saves are at least that far apart. The
        // shift runs from the oldest slot down, so each entry is copied before it is overwritten.
        if(historySaveTime > 0.025f){
            historySaveTime = 0.0f;
            for(int i = HISTORY_MAX-1;i>=1;i--){
                history[i].copy(history[i-1]);
            }
            history[0].copy(chstate);
        }

        // Feeds the time term of the shader's distort vector.
        animSpriteTime += t;
    }

    /**
     * Calling again with the current clip keeps the clock, so per-frame calls do not restart it.
     */
    public void setAnimation(int animID){
        if(currentAnimID!=animID) {
            currentAnimID = animID;
            currentTime = 0.0f;
        }
    }

    /**
     * Empties the trail and the last drawn state, leaving the clip clock as it is.
     */
    public void resetRespawn(){
        historySaveTime = 0.0f;
        for(int i=0;i<AnimSprite.HISTORY_MAX;i++){
            history[i].reset();
        }
        chstate.reset();
        shadowFactor=1.0f;
    }
}
