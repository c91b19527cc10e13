/*
 * Represents one level object whose behaviour is chosen entirely by the integer `type`, with
 * `iArg` and `fArg` reused as per-type state and timers. `getObjectTextureID` turns type plus that
 * state into a tile index, animated by `GameObjects.globalAnimParam`. `step` advances timers,
 * laser cycles, robot movement and cutscene motion each frame. The collision and line-event
 * methods react to the player. `renderObject` draws the icon and then type-specific beams, props,
 * lights and glows. Objects share the static cooldowns, the button states in `GameMapState`, and a
 * cached map trace that `getReach` recomputes only after `invalidate`.
 */
package com.quaratia.antiflux.game;

import android.opengl.GLES20;

import com.quaratia.antiflux.EngineMain;
import com.quaratia.antiflux.engine.GLMatrix;
import com.quaratia.antiflux.engine.GLPrimitives;
import com.quaratia.antiflux.engine.GLShader;
import com.quaratia.antiflux.engine.GLTexture;
import com.quaratia.antiflux.engine.GLUtil;
import com.quaratia.antiflux.engine.GLVector;
import com.quaratia.antiflux.util.Localise;

//==================================
// GameObject
//==================================
public class GameObject extends Pausable
{
	//--------------------------------------------

	public static final float OBJECT_TILE_TEXTURE_SIZE=1024.0f/2.0f;
	/**
	 * One 32-pixel tile as a fraction of the 512-unit tileset, 32/512 = 0.0625, so 16 tiles fit
	 * per row; tile column 3 starts at U 0.1875.
	 */
	static final float tileTexWidth=32.0f/OBJECT_TILE_TEXTURE_SIZE;

	// cooldowns shared by all objects
	public static float soundCooldown=0.0f;
	/**
	 * Static, so every dash arrow shares one timer: it is set to 0.35 after effects fire, and
	 * effects only fire again once it is at or below zero.
	 */
	public static float soundCooldownDash=0.0f;
	/**
	 * Shared throttle for the "no button" error sound and tooltip, set to 0.3 each time they fire.
	 */
	public static float errorCooldown=0.0f;
	
	// type
	public int type=-1;
	
	// properties
	public float posX=-10000, posY=-10000;
	
	public int direction=0;
    /**
     * Per-type state. For lasers it is the on/armed/fired phase, for the enforcer and logbook a
     * "triggered" flag, and for the spaceship a "cutscene position recorded" flag; `fArg` is
     * usually the matching timer.
     */
    public int iArg=0;
    public float fArg=0.0f;

	/**
	 * True while `mapStateReach` holds a trace for the current map; `invalidate` clears it so the
	 * next `getReach` traces again.
	 */
	private boolean mapStateValid=false;
	private int mapStateReach=0;
    
    /**
     * Disabled or frozen objects skip `step`; disabled ones also ignore collisions and render
     * dimmed, and frozen ones render with a pulsing blue tint.
     */
    public boolean enabled=true;
    public boolean frozen=false;
        
    //--------------------------------------------
    
    private GLVector objectColour=new GLVector();
	/**
	 * Scratch vectors reused for every effect position and colour this object passes out, so no
	 * new vector is built per call.
	 */
	private GLVector objectPosVec=new GLVector();

	// start position of the spaceship cutscene
	public float posXSpecialCutscene=-10000.0f;
	/**
	 * Spaceship position captured on the first cutscene frame; the cutscene animation interpolates
	 * from offsets of this point back onto it.
	 */
	public float posYSpecialCutscene=-10000.0f;
	 		
	//--------------------------------------------
	
	public GameObject()
	{
	}

	/**
	 * Tile index is row*16+column in the object tileset; -1 means nothing to draw. Types without a
	 * matching branch keep `tileID` equal to their type, so type 12 with `fArg` near zero uses
	 * tile 12.
	 */
	public static int getObjectTextureID(int objectType, int objectArg, float objectFloat)
	{		
		int tileID=objectType;
		int tileW = 16;
		// Button animations span `tileW*tileH` = 32 tiles, that is two full rows.
		int tileH = 2; // number of rows, 1 or 2

		// Types 0 and 1 return -1, which makes `renderObject` skip them.
		if (objectType==0) tileID=-1; 
		else
		if (objectType==1) tileID=-1;
	    else
        if (objectType==14) { //enforcer
        	// Enforcer shows tile 15 while applied (`iArg` nonzero) and tile 14 otherwise.
        	tileID=14;
        	if (objectArg!=0)
        		tileID=15;
        } else
        if (objectType>=30 && objectType<=33) {
        	// Each button colour has its own two-row strip. When the button state is off, the
        	// strip moves down 8 rows (−32*16+40*16 = +128 tiles): type 31 off goes from 544 to
        	// 672. A 0–31 frame is then added, at 16 frames per anim unit.
        	tileID = 32*tileW;
        	switch (objectType) {
        	case 30: tileID = 32*tileW;  break;
        	case 31: tileID = 34*tileW;  break;
        	case 32: tileID = 38*tileW;  break;
        	case 33: tileID = 36*tileW;  break;
        	}
            if (!GameMapState.buttonState(objectType-30))
            	tileID=tileID-32*tileW+40*tileW;
            // animate time
            tileID+=(int)(GameObjects.globalAnimParam*16.0f%(tileW*tileH));
        }
        else
        if (objectType>=40 && objectType<=43) {
        	 // Plates use their type as the pressed tile and type+4 unpressed (`tileW/4`), so
        	 // unpressed type 41 shows tile 45.
        	 tileID = objectType;
        	 if (!GameMapState.buttonState(objectType-40))
        		 tileID+=tileW/4;
        } 
        else
        if (objectType==75) {
        	// Logbook shows the next tile (76) while its animation flag is set.
        	tileID=objectType;
        	if (objectArg!=0)
        		tileID++;
        } else
        if (objectType>=2 && objectType<=5) {
        	// All four upgrade types share tile 15*16+10 = 250.
        	tileID=15*tileW+10;
        } else
    	if (objectType==12 && objectFloat>1.0e-5) {
    		// Laser opening frame: `fArg` is scaled to 0–4 and rounded. With `fArg` 0.6, 2.4+0.5
    		// truncates to 2, giving tile 7*16+2 = 114.
    		int frame = (int)(Math.min(objectFloat*4.0f, 4.0f)+0.5f);
    		tileID=7*tileW+0 + frame;
    	} else
    	if (objectType==20) { // light beam
    		// Three-frame beam loop on tiles 117–119, one frame per whole anim unit.
    		tileID=7*tileW+5 + (int)(GameObjects.globalAnimParam%3);
    	}
    	else {
           
    	    // Red-laser variants cycle 4 frames at 32 frames per anim unit. The wall variant
    	    // starts two frames later, (2+frame)%4, so it runs out of phase with the beam.
    	    int lazerFrame=(int)(GameObjects.globalAnimParam*32.0f%4);
       		
    	    // An active red-laser base (`iArg` nonzero) uses the static tile 8*16 = 128 instead of
    	    // the animated beam tiles.
    	    if (objectType==13 && objectArg!=0) { // r-lazer base
    	    	tileID=8*tileW+0;
            } else
        	if (objectType==13)
        		tileID=8*tileW+2 + lazerFrame; // typeRLazer
        	else
        	if (objectType==134)	
        		tileID=8*tileW+6 + lazerFrame; // typeRLazerBase
        	else 
        	if (objectType==138)	
        		tileID=8*tileW+8 + (2+lazerFrame)%4; // typeRLazerWall

        	else {
        		
        		// Yellow-laser variants reuse `lazerFrame` as a 7-frame loop at 16 frames per anim
        		// unit.
        		lazerFrame=(int)(GameObjects.globalAnimParam*16.0f%7);
    		
	            if (objectType==27)
	        		tileID=9*tileW+0 + lazerFrame; // typeYLazer
	        	else
	        	if (objectType==151)		
	        		tileID=9*tileW+7 + lazerFrame; // typeYLazer Base
	        	else
	        	if (objectType==19)	
	        		tileID=10*tileW+0 + lazerFrame; // typeYLazerWall
	        	else

	        	if (objectType==68) {	
	        		// Respawn crystal loops 15 frames from tile 176.
	        		tileID=11*tileW+0 + (int)(GameObjects.globalAnimParam*16.0f%15); // typeRespawnCrystals
	        	} else
	        	if (objectType==38 || objectType==39) {	

	        		// 21 frames starting at row 17 run past its 16 columns into row 18, columns
	        		// 0–4, just before the green teleporter's tiles at column 8.
	        		tileID=17*tileW+0 + (int)(GameObjects.globalAnimParam*16.0f%21); // new robot animations
	        			        		
	        	} else
	        	if (objectType==55) {
	        		// 14-frame loop on row 26.
	        		tileID=26*tileW+0 + (int)(GameObjects.globalAnimParam*16.0f%14); // new robot animations
	        		
	        	} else
	        	if (objectType==52) {
	        		// 14-frame loop on row 27.
	        		tileID=27*tileW+0 + (int)(GameObjects.globalAnimParam*16.0f%14); // new robot animations	        		        		

		    	} 
	        	else
		        if (objectType==21) {
		            // Ping-pong: frames 8–15 fold back to 7–0, so frame 10 becomes 5 and the 8
		            // tiles play forward then backward.
		            int frame=(int)(GameObjects.globalAnimParam*16.0f%16); // Grüne Teleporter
		            if (frame>=8) frame=15-frame;
			    		tileID=18*tileW+8 + frame;
		        } else
		        if (objectType==22) {
		            // Same ping-pong fold on row 19, columns 0–7.
		            int frame=(int)(GameObjects.globalAnimParam*16.0f%16); // Blaue Teleporter
		            if (frame>=8) frame=15-frame;
			    		tileID=19*tileW+0 + frame;
		        } else
		        if (objectType==23) {
		            // Same ping-pong fold on row 19, columns 8–15.
		            int frame=(int)(GameObjects.globalAnimParam*16.0f%16); // Rote Teleporter
		            if (frame>=8) frame=15-frame;
			    		tileID=19*tileW+8 + frame;
		         } else
		         if (objectType==24) {
		            // Same ping-pong fold on row 20, columns 0–7.
		            int frame=(int)(GameObjects.globalAnimParam*16.0f%16); // Gelbe Teleporter
		              if (frame>=8) frame=15-frame;
		            	tileID=20*tileW+0 + frame;
		        } else
			        
		        if (objectType==58) {
		            // Same ping-pong on row 23. Type 512 below uses the same tiles as a straight
		            // 16-frame loop.
		            int frame=(int)(GameObjects.globalAnimParam*16.0f%16); // Drohne
		            if (frame>=8) frame=15-frame;
			    		tileID=23*tileW+0 + frame;
		        } else
	        	if (objectType==512) {	
		            tileID=23*tileW+0 + (int)(GameObjects.globalAnimParam*16.0f%16); // Drohne animiertes UV
	        	} else
	        	if (objectType==28) {	
		    		// 31 frames from tile 448 reach tile 478, so the strip wraps onto row 29.
		    		tileID=28*tileW+0 + (int)(GameObjects.globalAnimParam*16.0f%31); // Glitsch
	        	} else
	        	if (objectType==29) {	
		    		// Same 31-frame strip for the opposite-facing type, starting at row 30.
		    		tileID=30*tileW+0 + (int)(GameObjects.globalAnimParam*16.0f%31); // Glitsch
	        	} else
	        	if (objectType==140) { // alien teleporter
	        		// Closed shows tile 140. While opening, `fArg` 0–1 maps to tiles 140–143
	        		// (`fArg` 0.5 gives 140+2 = 142). Once open, it loops six flame tiles 167–172.
	        		if (objectArg==0) tileID=140; 
		    		else
		    		if (objectFloat<1.0f) tileID = 140+(int)(Math.min(objectFloat*3.0f, 3.0f)+0.5f);
		    		else
		    			tileID=10*tileW+7+(int)(GameObjects.globalAnimParam*14.8f%6); 
	        	} else
	        	if (objectType==167) { // alien teleporter flame ?
	        		// Same flame loop as an open alien teleporter.
	        		tileID=10*tileW+7+(int)(GameObjects.globalAnimParam*14.8f%6); 
	        	} else
	        	if (isPropType(objectType)) {
	        		// Props get tile 249, which `renderObject` treats as "no icon"; props are
	        		// drawn by `renderBigProp` instead.
	        		tileID=15*tileW+9; // no tile
	        	} else
	        	if (objectType==246) { // overworld ground change
	        	    tileID=-1;
	        	}
        }
    	}
    	
        return tileID;
	} 
	
	/**
	 * Uses arg 0 and float 0, so arg-dependent types get their idle tile. `renderObject` calls it
	 * for fixed overlay types such as 19 and 20.
	 */
	public static int getObjectTextureID(int objectType)
	{
		return getObjectTextureID(objectType, 0, 0);
	}

	 //--------------------------------------------

	
	public int getTextureID()
	{
		// Resolves the tile from this object's live state, so animation frames follow
		// `iArg`/`fArg`.
		return getObjectTextureID(type, iArg, fArg);
	}
	
	//--------------------------------------------
	
	public float getSize()
	{
		// Per-type collision or visual footprint in cells, with 1.0 for any type not listed; the
		// largest are the props at 10 and 2.
		if (type>=8 && type<=11) //spike
        	return 0.61f;
		else
		if (type==16) // boost arrow
			return 0.78f;
		else
		if (type==18 || type==17) // dasharrow
	    	// icon size = 128, tile size = 512
	    	// 128*0.45/512=0.1125  |  icon content size 512-112-112=288
	    	// 512/288=1.77even
        	return 0.758f;
		else
		if (type==28 || type==29) // Glitsch 
			return 0.61f;		
		else
		if (type==38 || type==39) // Glitsch 
			return 0.57f;		
		else
		if (type==52 || type==55 || type==58) // Drone
			return 0.61f;		
		else
		if (type>=30 && type<=33) // button
			return 0.65f;
		else 
		if (type==251)
			return 10.0f;
		else		
		if (type==248)
			return 2.0f;
		else		
		if (type==246 || type==245)
			return 2.0f;
		else		
		return 1.0f;
	}
	
	//--------------------------------------------

    public boolean isLaserType()
    {
		// These types draw beams beyond their own cell, which is why `renderObject` does not cull
		// them when their cell is off screen.
		return type==12 || type==13 || type==27 || type==140;
    }
    
	//--------------------------------------------

    public static boolean isPropType(int t)
    {
    	// Membership is a linear scan of four type codes.
    	final int listProps[]={253, 251, 248, 255};
    	for (int i=0; i<listProps.length; i++)
    		if (t==listProps[i])
    			return true;
		return false;
    }
    
	/**
	 * Instance form of `isPropType` for this object's current type.
	 */
	public boolean isProp()
	{
		return isPropType(type);
	}
	
	//--------------------------------------------

    public boolean isRobotType()
    {
		// Moving hazards: `step` moves them and contact kills the player. They also bypass the
		// `player.collidable()` gate in `playerCollisionEvent`.
		return type==28 || type==29 ||
				type==39 || type==38 ||
				type==52 || type==55 ||
				type==58;
    }
    
	//--------------------------------------------

    public int getReachDirection()
    {
    	// 1 only for the yellow laser (type 27). `precalc` passes `true` to `map.trace` for every
    	// other type.
    	return type==27?1:0;
    }

	//--------------------------------------------

    public void invalidate()
    {
    	// Must be called whenever the map changes under this object, or `getReach` keeps returning
    	// the old trace.
    	mapStateValid=false;
    }
    
	//--------------------------------------------

    protected void precalc(GameMap map)
    {
    	// Traces from the integer cell containing the position; fractional positions are
    	// truncated.
    	mapStateReach=map.trace((int)posX, (int)posY, getReachDirection()==0);
    	mapStateValid=true;
    }
    
	//--------------------------------------------

    public int getReach(GameMap map)
    {
    	// Lazy: traces once, then reuses the value. With a null map and no valid cache it returns
    	// the stored value, initially 0.
    	if (!mapStateValid && map!=null)
    		precalc(map);
    	return mapStateReach;
    }
    
    //--------------------------------------------

    public int getColour()
    {
    	// Colour index 0 green, 1 yellow, 2 red, 3 blue, or -1 for types without one; types 12 and
    	// 13 are different colours even though both are lasers.
    	int colourIndex=-1;
    	switch (type) {
    		case 12: //lazer
    		case 16: //dashlauncher
    		case 21: //teleporter
        		colourIndex=0; //GREEN
    			break;

    		case 17: //dashlauncher
    		case 18: //dashlauncher
    		case 23: //teleporter
    		case 13: //lazer
    		case 58: //drohne	 	
    			colourIndex=2; //RED
    			break;
    			
    		case 27: //y-lazer
    		case 14: //enforcer
        	case 15: //angezogener enforcer     		
    		case 22: //teleporter
    			colourIndex=1; //YELLOW
    			break;
    			
    		case 24: //teleporter
        		colourIndex=3; //BLUE
    			break;
    	}
    	return colourIndex;
    }
    
 	//--------------------------------------------
   
    public float getLight(GLVector col)
    {
    	// Writes the light colour into `col` and returns its intensity. `col` is reset first, so
    	// types with no light return 0 with `col` left in its reset state.
    	float light=0.0f;
    	col.reset();
        if (type==12) { // lazer
	    	col.set(0.424f,0.992f,0.024f);
	    	light=2.0f;
		} else
        if (type==13) { // lazer
	    	col.set(1.0f,0.157f,0.024f);
	    	light=2.0f;
		} else
		if (type==27) { // y-lazer 
	    	col.set(1.0f,0.78f,0.024f);
	    	light=2.0f;
		} else
		if (type==21) { // g-teleporter 
	    	// Teleporter lights reuse the laser colours dimmed (0.65 or 0.75) at a lower intensity
	    	// of 1.2.
	    	col.set(0.424f,0.992f,0.024f).multiply(0.65f);
	    	light=1.2f;
		} else
		if (type==22) { // teleporter 
	    	col.set(1.0f,0.78f,0.024f).multiply(0.75f);
	    	light=1.2f;
		} else
		if (type==23) { // r-teleporter 
	    	col.set(1.0f,0.157f,0.024f).multiply(0.75f);
	    	light=1.2f;
		} else
		if (type==24) { // teleporter 
	    	col.set(0.098f,0.514f,0.98f);
	    	light=1.2f;
		} else
		
		if (type>=2 && type<=5) { // upgrade
	    	// Colour components above 1 with intensity 5.4 make upgrades the brightest light
	    	// source here.
	    	col.set(2.5f,2.5f,2.5f);
	    	light=0.0f+5.4f;
		} else
		if (type==68) { // respawn
	    	col.set(0.212f,0.941f,0.886f);
	    	light=4.1f;
		} else
		if (type==75) { // logbook
	    	col.set(0.212f,0.941f,0.886f).multiply(0.75f);
	    	light=2.1f;
		}
		
        return light;
	} 
    
 	//--------------------------------------------

    public float getScale()
    {
    	// Alien teleporter types draw 1.65× and upgrades 1.4×; `renderObject` uses this as both
    	// the half-size factor and the vertical lift.
    	float scale=1.0f;
    	if (type==167 || type==140)
    		scale=1.65f;
    	else
    	if (type>=2 && type<=5)
    		scale=1.4f;
    	return scale;
    }
    
	//--------------------------------------------

    public float getGlow()
    {
    	float glow=0.0f;
    	// Arrow glow pulses between 0.5 and 1.5. The `posX+posY` phase offset keeps arrows at
    	// different places from pulsing together.
    	if (type==16 || type==17 || type==18)
    		glow=1.0f*(1.0f+0.5f*(float)Math.sin(GameObjects.globalAnimParam*2.24+posX+posY));
    	return glow;
    }
    
	//--------------------------------------------

	public void setStartStateTypeSpecial()
	{
		// Green lasers start armed (`iArg`=1), which `step` and the line event need before a beam
		// can be triggered.
		if (type==12) // lazer
			iArg=1;		
	}
	
	//--------------------------------------------

    public void step(float dt, GameObjects objects, GameMap map, GamePlayer player)
    {
        // Disabled or frozen objects keep all their state unchanged until re-enabled or unfrozen.
        if (!enabled) return;
        if (frozen) return;

        // Enforcer cooldown: contact sets `fArg`=3, and it drains at 1/s. After 3 s `iArg` returns
        // to 0, so the next contact grants the jump again and the tile reverts.
        if (type==14 && iArg==1) {
        	fArg-=1.0f*dt;
        	if (fArg<0.0f) {
        		fArg=0.0f;
        		iArg=0;
        	}
        }
        
        // Red laser alternates each time `fArg` falls below 0. Refilled to 1 and drained at
        // 0.75/s, it switches about every 1.33 s. Switching to `iArg` 0 (the beam drawn and
        // lethal) recalculates object relations and plays a sound if the player is close.
        if (type==13) {
        	fArg-=0.75f*dt; // r-lazer interval
        	if (fArg<0.0f) {
        		fArg=1.0f;
        		if (iArg==1) {
        			objects.recalculateObjectToObjectRelations(map);
        			if (player.closeEnoughTo(posX, posY))
        				player.engine.audioSystem.play(GameAudio.AUDIO_RLAZER,0.2f); // laser off
        			iArg=0;
        		} else
        			iArg=1;

        	}
        	
        }
        // Green laser: `iArg` 1 is armed. Once triggered to 2, `fArg` climbs 1.9/s and passes 1
        // after about 0.53 s. `iArg` then becomes 0, relations are recalculated and a sound plays.
        // `fArg` is never lowered here, so `iArg` stays 0.
        if (type==12) { //lazer
        	if (iArg==2) 
        		fArg+=1.9f*dt; // lazer interval
        	if (fArg>1.0f) {
        		if (iArg!=0){
        			iArg=0;
        			objects.recalculateObjectToObjectRelations(map);
        			player.engine.audioSystem.play(GameAudio.AUDIO_GLAZER,0.3f); // laser on
       		
        		}
        	} else {
        		if (iArg==0)
        			iArg=1;
        	}
        } 
         
		// Walker: if ground is found under either foot (x+0.1 or x+0.9), type 28 walks left and 29
		// right at 2.3/s; otherwise it falls at 2.8/s.
		if (type==28 || type==29) { // Glitsch Moves
			if (map.collidePoint(posX+0.1f,posY) || map.collidePoint(posX+0.9f,posY)) {
				posX+=(type==28? -1.0f:1.0f)*(dt*2.3f);
			} else {
				posY-=dt*(3.5f*0.8f); // fall down
			}
	 
			// A wall at half height on the right turns it into type 28 (left-walking), and a wall
			// on the left into 29. The type swap reverses direction and tile.
			if (map.collidePoint(posX+0.9f,posY+0.5f)) // RBot 

				type=28;
			else
				if (map.collidePoint(posX+0.1f,posY+0.5f)) // LBot 
			      type=29;
			// After its own move, the object is handed to the collection for interaction with
			// other objects.
			objects.stepObjectThroughAnotherObject(dt, this, map, true, true, player);
		}
       
        // Vertical bot: a solid cell below its centre makes it type 39 and a solid cell above
        // makes it 38. It then moves 3/s, up for 39 and down for 38.
        if (type==38 || type==39) { // botb-Robot

        	if (map.collidePoint(posX+0.5f,posY)) 
  				type=39;
        	else
				if (map.collidePoint(posX+0.5f,posY+1.0f)) 
				    type=38;
  
         	posY-=(type==39? -1.0f:1.0f)*(dt*3.0f);
 		 	objects.stepObjectThroughAnotherObject(dt, this, map, true, true, player);

        }
        // Only moves while the blue button state is on; the early return ends `step` for this
        // object that frame.
        if (type==52 || type==55) { 
			if (!GameMapState.buttonState(GameMapState.BUTTON_STATE_BLUE))
       	    return;
        	// A wall on the left makes it 55 (moves +x), a wall on the right makes it 52 (moves
        	// −x), at 5.7/s.
        	if (map.collidePoint(posX,posY+0.5f)) 
        		type=55;
        	else
        		if (map.collidePoint(posX+1.0f,posY+0.5f)) 
        			type=52;
        	  
         	posX-=(type==55? -1.0f:1.0f)*(dt*5.7f);
 		 	objects.stepObjectThroughAnotherObject(dt, this, map, true, true, player);
        }

        // Only chases while the red button state is on.
        if (type==58) { // chase
			if (!GameMapState.buttonState(GameMapState.BUTTON_STATE_RED))
        		return;
        	// Velocity points at the player at 3.4/s. A new vector is allocated each frame.
        	GLVector velocity=new GLVector(player.pos).subtract(posX,posY,0).normalize().multiply(3.4f);
        	// Each blocked side clamps only the component moving into it. With a wall on the left
        	// and the player further left, `velocity.x` becomes 0 while y still tracks the player.
        	if (map.collidePoint(posX,posY+0.25f) || map.collidePoint(posX,posY+0.75f)) 
        	   velocity.x=(float)Math.max(0.0,velocity.x);
         	if (map.collidePoint(posX+1.0f,posY+0.25f) || map.collidePoint(posX+1.0f,posY+0.75f)) 
        	   velocity.x=(float)Math.min(0.0,velocity.x);
         	if (map.collidePoint(posX+0.25f,posY) || map.collidePoint(posX+0.75f,posY)) 
         	   velocity.y=(float)Math.max(0.0,velocity.y);
         	if (map.collidePoint(posX+0.25f,posY+1.0f) || map.collidePoint(posX+0.75f,posY+1.0f)) 
         	   velocity.y=(float)Math.min(0.0,velocity.y);
        	posX+=dt*velocity.x;
        	posY+=dt*velocity.y;
     		objects.stepObjectThroughAnotherObject(dt, this, map, true, true, player);
        }
        
        // `fArg` is the button lockout. Toggling sets it to 2 and it drains at 1/s; after one
        // frame below 0 it is clamped to 0, which lets the button toggle again.
        if (type>=30 && type<=33) { // Button
        	if (fArg<0.0f)
        		fArg=0.0f;
        	else
        		fArg-=1.0f*dt; // button poop
        }
   
        // Plate animation advances only once `fArg` has reached 3/40. From 0.075 at 2.5/s it
        // reaches 1 in about 0.37 s, then resets and switches the button state on.
        if (type>=40 && type<=43) { // Buttonplate
        	if (fArg>=1.0f) {
        		fArg=0.0f;
        		GameMapState.setButtonState(type-40, true);
        	} else if (fArg>=3.0f/40.0f)
        	    fArg+=2.5f*dt; // poop anim speed
        }

        // Logbook stays flagged for 3.5 s, then clears so it can be opened again.
        if (type==75 && iArg==1) { // logbook ani
        	fArg+=1.0f*dt;
        	if (fArg>3.5f) {
        		iArg=0;
        		fArg=0.0f;
        	}
        }
      
        // Opening ramps `fArg` to 1 at 1/s and holds it there; the tile choice and the teleport
        // case both treat `fArg` ≥ 1 as open.
        if (type==140 && iArg==1) { // alien teleporter anim up
        	fArg+=1.0f*dt; 
        	if (fArg>1.0f) {
        		fArg=1.0f;
        	}
        }
     
		// Crash cutscene: the first frame records the start and plays the landing sound, guarded
		// by `iArg`. Position eases from start (−8, +16) toward start over 0.45 s of cutscene
		// time, so the ship descends diagonally from the upper left.
		if (type==253) {
			if (player.movestate==GamePlayer.MOVESTATE_SPECIAL_CRASH) { // arrive cutscene spaceship
				if (iArg==0) {
					posXSpecialCutscene=posX;
					posYSpecialCutscene=posY;
					iArg=1;
					player.engine.audioSystem.play(GameAudio.AUDIO_SPACESHIP_LAND,1.1f); // spaceship arrive
				}
				final float TIME_SCALE=0.45f;
				float normalizedT=player.specialCutsceneTime/TIME_SCALE;
				if (normalizedT>1.0f) normalizedT=1.0f;
				posX=posXSpecialCutscene-8.0f+8.0f*GLUtil.smoothstep(0,1,normalizedT);
				posY=posYSpecialCutscene+16.0f-16.0f*GLUtil.smoothstep(0,1,normalizedT);
				
				// The `fArg` < 0.5 guard fires the crash effects, shake and light burst only once,
				// because `fArg` is then set to 1 and never lowered here.
				if (player.specialCutsceneTime>TIME_SCALE && fArg<0.5f) { // boom!
					player.engine.audioSystem.play(GameAudio.AUDIO_EXPLODE,2.0f); // crash
					ParticleEffects.addEffect(ParticleEffects.ID_SPACESHIP_CRASH, objectPosVec.set(posX+2.7f, posY+0.4f, 0.0f), objectColour.set(0,0,0));	
					player.engine.camera.shake(1.85f);
					DynamicLights.AddLight(1.2f,0.7f,0.12f, posX+0.4f,posY+1.2f,1.2f, 28192.0f, 100.0f, 0.5f,-0.25f);
					fArg=1.0f;
	      		
				}		
			} else
				if (player.movestate==GamePlayer.MOVESTATE_SPECIAL_LAND) { // depart cutscene spaceship
					if (iArg==0) {
						posXSpecialCutscene=posX;
						posYSpecialCutscene=posY;
						iArg=1;
						player.engine.audioSystem.play(GameAudio.AUDIO_SPACESHIP_LAND,1.1f); // spaceship depart
					}
					final float TIME_SCALE=0.6f;
					float normalizedT=player.specialCutsceneTime/TIME_SCALE;
					if (normalizedT>1.0f) normalizedT=1.0f;
					if (player.engine.currentStageIdx!=4) {
						posX=posXSpecialCutscene-8.0f+8.0f*GLUtil.smoothstep(0,1,normalizedT);
						posY=posYSpecialCutscene+16.0f-16.0f*GLUtil.smoothstep(0,1,normalizedT);
					} else {
						posX=posXSpecialCutscene+0.7f-0.7f*GLUtil.smoothstep(0,1,normalizedT);
						posY=posYSpecialCutscene+10.0f-10.0f*GLUtil.smoothstep(0,1,normalizedT);
					}
				}
		}
        
    } // step()

	//--------------------------------------------
	
	public static void endLevel(GamePlayer player, GameMap map)
	{
		   	// Every branch checks `levelFinished`, which is only set at the end, so only the first
		   	// call acts. The later branches overwrite `engineState`: a last stage switches to the
		   	// end game even if a cutscene was just started.
		   	if (!player.levelFinished && map.EXIT_CUTSCENE.length()>0 && player.engine.cutscenes.startSlideShow(map.EXIT_CUTSCENE))
		   		player.engine.engineState=EngineMain.STATE_CUTSCENE;
		    if (!player.levelFinished && player.engine.lastStageLevel()) {
		    	// chapter cutscene
			    if (player.engine.cutscenes.startSlideShow("new_chapter")) {
			    	player.engine.engineState=EngineMain.STATE_CUTSCENE;
		            GameAudio.playMusic(-1);
	                GameAudio.playAmbience(-1);
		    		player.engine.audioSystem.play(GameAudio.AUDIO_NEW_CHAPTER,1.0f); // level end		    	
			    }
		    } 
            // End-game state resets `EngineMain.endGameTime` and switches to music track 3 with
            // ambience off.
            if (!player.levelFinished && player.engine.lastStage()) {
            	player.engine.engineState=EngineMain.STATE_ENDGAME;
            	EngineMain.endGameTime=0.0f;
	            GameAudio.playMusic(3);
                GameAudio.playAmbience(-1);
	    		player.engine.audioSystem.play(GameAudio.AUDIO_END_BLEEP,0.85f); // level end		    	
           }
	        if (!player.levelFinished) {
	            // Advances the level only when the engine reports `atMaxLevel`, then marks the
	            // level finished.
	            if (player.engine.atMaxLevel())
	            	player.engine.advanceNextLevel(1);
	        	player.levelFinished=true;
	        }
	}
    
	//--------------------------------------------

   	public void playerCollisionEvent(GameObjects objects, GamePlayer player, GameMap map)
    {
        // Robots act even when the player is not collidable, so they can still kill. Dead players
        // and disabled objects never trigger anything.
        if (!(player.collidable() || isRobotType())) return;
        if (player.dead) return;
        if (!enabled) return;

        switch (type) {
        case 1:
        case 6:
        case 7:
        // Exit types all go through `endLevel`, so repeated contact is ignored once the level is
        // finished.
        case 67: // end level
           endLevel(player, map);
           break;
		case 2:
		case 3:
		case 4:
		case 5:
			// The slideshow name is built from the ability index for this stage. Disabling the
			// object afterwards stops further pickups through the `enabled` gate.
			GLUtil._assert(player.abilities!=null);
			if (player.abilities!=null) {
				// show press y cutscene
				if (player.engine.cutscenes.startSlideShow(new String("upgrade"+player.abilities.thisStagePlayerAbilityPickup)))
					player.engine.engineState=EngineMain.STATE_CUTSCENE;
				// fade player
				player.abilities.pickupPlayerAbility(player);
				enabled=false; // and explode fx
				ParticleEffects.addEffect(ParticleEffects.ID_POWERUP, objectPosVec.set(posX+0.5f,posY+0.5f,0));
				map.displayTooltip(Localise.get("ui_upgrade"), false, 0);
				player.glowUpgrade=1.0f;
				player.engine.audioSystem.play(GameAudio.AUDIO_POWERUP,0.5f); // upgrade get
			}
			break;

		case 8:
		case 9:
		case 10:
		case 11:
			// Spike types kill on any contact.
			player.die();
			break;

		case 21:
		case 22:
		case 23:
		case 24:
				// Teleport needs the use input. The player lands at the target's position offset
				// by half the player width and 0.7 up, with a flash colour from button colour
				// `type`−21 scaled 1.2 and raised 0.06.
				if (player.usingObject) {
				GameObject target=objects.findTeleporterTarget(this);
				player.teleportTo(new GLVector(target.posX+player.width*0.5f, target.posY+0.7f, 0),
								   new GLVector(GameMapState.getButtonColourRGB(type-21)).multiply(1.2f).add(0.06f));
				player.engine.audioSystem.play(GameAudio.AUDIO_TELEPORT,0.68f); // teleport
			}
			break;

		case 17:
		case 18:
			// Warp, aerial reset and shake happen on every contact; only the particles, glow and
			// light wait for the 0.35 s shared cooldown.
			player.dashWarpObject(type==17);
			player.forceAllowAerialAll();
			player.engine.camera.shake(0.05f);
			if (soundCooldownDash<=0.0f) {
				ParticleEffects.addEffect(ParticleEffects.ID_SMALLRING, objectPosVec.set(posX+0.5f,posY+0.5f,0), objectColour.set(1.0f, 0.157f, 0.024f));	
				// The effect id is picked by arrow type, 18 against 17.
				ParticleEffects.addEffect(type==18?16:17, objectPosVec.set(posX+0.5f,posY+0.5f,0), objectColour.set(0.0f, 1.0f, 0.0f));	
				ParticleEffects.addEffect(ParticleEffects.ID_DASHSTAR_ARROW, objectPosVec.set(posX+0.5f,posY+0.5f,0), objectColour.set(0.0f, 1.0f, 0.0f));	
				player.glowDashArrow=1.0f;
				DynamicLights.AddLight(1.0f,0.157f,0.024f, posX+0.5f,posY+0.5f,1.2f, 8192.0f, 100.0f, 0.5f*4.4f, -0.25f);
				soundCooldownDash=0.35f;
			}
			break;
	
		case 16:
			// Boost applies on every contact; its effects and sound are throttled to once per 0.5
			// s.
			player.boostArrow(34.5f);
			if (soundCooldown<=0.0f) {
				ParticleEffects.addEffect(ParticleEffects.ID_RING, objectPosVec.set(posX+0.5f,posY+0.5f,0), objectColour.set(0.424f,0.992f,0.024f));	
				ParticleEffects.addEffect(ParticleEffects.ID_BOOST_ARROW, objectPosVec.set(posX+0.5f,posY+0.5f,0), objectColour.set(0.424f,0.992f,0.024f));	
				ParticleEffects.addEffect(ParticleEffects.ID_DOUBLEJUMP_ARROW, objectPosVec.set(posX+0.5f,posY+0.75f,0), objectColour.set(0.424f,0.992f,0.024f));	
				player.engine.audioSystem.play(GameAudio.AUDIO_BOOST_ARROW,0.66f); // boost
				player.glowBoostArrow=1.0f;
				DynamicLights.AddLight(0.424f,0.992f,0.024f, posX+0.5f,posY+0.5f,1.2f, 8192.0f, 100.0f, 0.5f*4.4f, -0.25f);
				soundCooldown=0.5f;
			}
			break;

		case 30:
		case 31:
		case 32:
		case 33:
			// Only acts when the lockout `fArg` has run out. Without the button ability, using it
			// gives a throttled error; with it, the colour `type`−30 toggles and the 2 s lockout
			// starts.
			if (!(fArg>0.0f)) {
				if (!player.abilityButton) {
    				if (player.usingObject && errorCooldown<=0.0f) {
    					player.engine.audioSystem.play(GameAudio.AUDIO_ERROR,0.45f); // burnt-error
    					map.displayTooltip(Localise.get("ui_no_button"), false, 0);
    			    	errorCooldown=0.3f;
    				}
    			} else {
    				GameMapState.toggleButtonState(type-30);
	    			player.engine.audioSystem.play(GameAudio.AUDIO_BUTTON,0.2f); // laserwall button
	    			ParticleEffects.addEffect(ParticleEffects.ID_SMALLRING, objectPosVec.set(posX+0.5f,posY+0.5f,0), GameMapState.getButtonColourRGB(type-30));
	    			fArg=2.0f; // button poop
    			}
			}
			break;

		case 14:	 	
			// The jump is granted only on the first contact. Further contact just refreshes the 3
			// s timer that `step` drains.
			if (iArg==0) {// not applied
				player.forceAllowAerialJump();
				player.engine.audioSystem.play(GameAudio.AUDIO_JUMP_ARROW,0.05f); // enforcer pickup	    		
			}
	        iArg=1;
	        fArg=3.0f;
	        break;

		case 253:
			// Which tooltip appears depends on the stage, matching the damaged-ship stages used
			// when rendering.
			if (player.usingObject) {
				if (player.engine.currentStageIdx<=1)
				    map.displayTooltip(Localise.get("ui_spaceship_damaged"), false, 1);
				else
				    map.displayTooltip(Localise.get("ui_spaceship_icelevel"), false, 1);
			}
			break;

		// Slow zone clamps horizontal speed to 1.4 while keeping direction: vel.x −3.0 becomes
		// −1.4.
		case 248:
			// apply slow effect
			if (Math.abs(player.vel.x)>1.4f)
				player.vel.x=player.vel.x>0.0f?1.4f:-1.4f;
			if (player.usingObject)
			    map.displayTooltip(Localise.get("ui_alien_pod"), false, 1);
			break;

		case 48:
			map.displayTooltip(map.TOOLTIP_RED, true, 2);
			break;

		case 50:
			map.displayTooltip(map.TOOLTIP_GREEN, true, 2);
			break;

		case 49:
			map.displayTooltip(map.TOOLTIP_BLUE, true, 2);
			break;

		case 51:
			map.displayTooltip(map.TOOLTIP_YELLOW, true, 2);
			break;

		case 68: // checkpoint
			// Feedback appears only when `setRespawnPosition` reports true.
			if (objects.setRespawnPosition(posX, posY)) {
				map.displayTooltip(Localise.get("ui_checkpoint"), false, 2);
				ParticleEffects.addEffect(ParticleEffects.ID_RING, objectPosVec.set(posX+0.5f,posY+0.5f,0), objectColour.set(0.5f,0.5f,0.5f));
			}
			break;

		case 69: // tooltip cutscene
			// If the slideshow cannot start, the same cutscene name is shown as a tooltip instead.
			if (player.engine.cutscenes.startSlideShow(map.TOOLTIP_CUTSCENE))
				player.engine.engineState=EngineMain.STATE_CUTSCENE;
			else
				map.displayTooltip(map.TOOLTIP_CUTSCENE, true, 2);
			break;

		case 75:
			// While idle, each contact shows help; using it flags the animation (cleared after 3.5
			// s by `step`) and opens the log slideshow.
			if (iArg==0) {
			    map.displayTooltip(Localise.get("ui_loghelp"), false, 1);
			    if (player.usingObject) {
			    	iArg=1;
			    	if (player.engine.cutscenes.startSlideShow(map.LOG_CUTSCENE))
			    		player.engine.engineState=EngineMain.STATE_CUTSCENE;			    		
			    }
			}
			break;
		case 140:
			// Two stages: the first use starts the opening animation, and a use after `fArg`
			// reaches 1 puts the player into the teleport move state.
			if (iArg==0) {
				if (player.usingObject) {
			        iArg=1;
			        fArg=0.0f;
					player.engine.audioSystem.play(GameAudio.AUDIO_ALIEN_TELEPORT,1.0f); // alien teleport tunnel
				}
			} else {
				   if (fArg>=1.0f) {
						if (player.usingObject) {
							 player.movestate=GamePlayer.MOVESTATE_SPECIAL_TP;
							 player.teleportTime=0.0f;
						}
				   }
			}
			break;

		case 167:
			if (player.usingObject)
			    map.displayTooltip(Localise.get("ui_alien_teleporter"), false, 1);
			break;

		case 245:
			// apply slow effect
			if (Math.abs(player.vel.x)>1.4f)
				player.vel.x=player.vel.x>0.0f?1.4f:-1.4f;
			break;

		// Ends the level on use and also applies the same slow clamp as the other ground zones.
		case 246:
			if (player.usingObject)
				endLevel(player, map);
			// apply slow effect
			if (Math.abs(player.vel.x)>1.4f)
				player.vel.x=player.vel.x>0.0f?1.4f:-1.4f;
			break;
		 case 251:
			 // One-shot: `iArg` is set before the slideshow starts, so a failed start never
			 // retries. Music, effects and ambient light change only when it does start. `iArg`=1
			 // also turns on the generator's fire in `renderObject`.
			 if (iArg==0) { 
		        iArg=1;
		    	if (player.engine.cutscenes.startSlideShow("generator")) {
		    		player.engine.engineState=EngineMain.STATE_CUTSCENE;
		    		map.MUSIC=6;
		    		map.SPECIALFX=0;
		    		map.ambientLighting.set(0.15f);
		       }
			 }
		 
			if (player.usingObject)
		       map.displayTooltip(Localise.get("ui_generator"), false, 1);
			break;

		case 28:
		case 29:
		case 38:
		case 39:
		case 52:
		case 55:
		case 58:
			// Any robot contact kills, even though robots ignore the collidable check above.
			player.die();
			break;
        }

    }

	//--------------------------------------------

   	public void playerVerticalLineEvent(GameObjects objects, GamePlayer player, float yOffset)
    {
        if (!player.collidable()) return;
        if (!enabled) return;

        switch (type) {
        case 12:  {
        	// Passing within 0.75 below the armed green laser triggers it. Case 12 has no break,
        	// so it then also runs the lethal check of case 13.
        	if (yOffset<0.75f && iArg==1)
        		iArg=2;
        }
        case 13:  {
            // Within 0.3 of the beam line, the player dies if the laser is in state 0, the state
            // in which its beam is drawn.
            if (yOffset<0.3f) {
            	if (iArg==0) // turned off
            		player.die();
            }
             break;
        }
        }
    }

	//--------------------------------------------

 
   	public void playerHorizontalLineEvent(GameObjects objects, GamePlayer player, float xOffset)
    {
        if (!player.collidable()) return;
        if (!enabled) return;

        switch (type) {
        case 27: {
            // The yellow laser has no off state: any player within 0.32 of its line dies.
            if (xOffset<0.32f)
            	player.die();
            break;
        }
        }
    }
    
    //--------------------------------------------

    public static void renderObjectIcon(GLMatrix.GLMatrixStack worldMatrixStack, GLShader.ShaderGlobalSemantics shaderSem,
                                        GameObjects objects,
    									int objectTextureID, float cr, float cg, float cb, float ca,
    									float posX, float posY, float sizeX, float sizeY,
    									float texTileX, float texTileY,
    									GLShader shr, float glow)
    { 
  	 	// Negative ids are the "nothing to draw" tiles from `getObjectTextureID`.
  	 	if (objectTextureID<0 || shr==null) return;
    	// The tile id encodes both texture file and tile. Dividing by `TILESET_TEXFILE_STRIDE`
    	// picks the file (used below), and the remainder is split into column and row by
    	// `TILESET_STRIDE`, each scaled by the 0.0625 tile width.
    	int texIDInTileSet=objectTextureID%GameObjects.TILESET_TEXFILE_STRIDE;
    	int u=texIDInTileSet%GameObjects.TILESET_STRIDE;
    	int v=texIDInTileSet/GameObjects.TILESET_STRIDE;
    	objects.currentUV.x=u*tileTexWidth;
    	objects.currentUV.y=v*tileTexWidth;
    	objects.currentUV.z=tileTexWidth;
    	GameObjects.ItemShaderInfo i=GameObjects.shaderInfo;
    	// Translate then scale, so size acts as a half-extent around the given centre: half-size
    	// 0.5 at `posX`+0.5 covers one cell. Every push must be matched by the pop after drawing.
    	worldMatrixStack.pushMatrix();
    	worldMatrixStack.translate(posX,posY,0.0f);
    	worldMatrixStack.scale(sizeX,sizeY,1.0f);

		// The matrix must be committed into the semantics before the shader reads them through
		// `setGlobalSemantics`.
		worldMatrixStack.commit(shaderSem);
        shr.apply();
        shr.setGlobalSemantics(shaderSem);
        shr.setVector(i.colour, cr, cg, cb, ca);
        shr.setVector(i.offsetUVW, objects.currentUV);
        // Tile repeat factors: laser beams pass their reach here so the texture repeats along the
        // beam instead of stretching.
        shr.setVector(i.texTileUV, texTileX,texTileY,0,0);
        shr.setTexture(i.diffuseTileTexture, objects.tex[objectTextureID/GameObjects.TILESET_TEXFILE_STRIDE]);
        GLPrimitives.fquad();
        worldMatrixStack.popMatrix();
    	}

    public static void renderObjectIcon(GLMatrix.GLMatrixStack worldMatrixStack, GLShader.ShaderGlobalSemantics shaderSem, GameObjects objects,
    		int objectTextureID, float cr, float cg, float cb, float ca,
				float posX, float posY, float sizeX, float sizeY)
	{
    	// Default form: no tile repeat, the shared object shader and zero glow.
    	renderObjectIcon(worldMatrixStack, shaderSem, objects, objectTextureID, cr, cg, cb, ca,
    				posX, posY, sizeX, sizeY, 1.0f, 1.0f, objects.shader, 0.0f);
	}
    
    //--------------------------------------------

    protected void renderBigProp(GameObjects objects, EngineMain engine, GLMatrix.GLMatrixStack worldMatrixStack, float sizeX, float sizeY, GLTexture tex, float ofsY, float ofsX, float depth, float tileU, float tileV)
    {
    	// The centre sits half a width right and a full `sizeY` above the anchor. With scale as
    	// half-extent, the quad spans `posX`..`posX`+`sizeX` and rises from `posY`, before
    	// offsets.
    	worldMatrixStack.pushMatrix();
    	worldMatrixStack.translate(posX+sizeX*0.5f+ofsX,posY+ofsY+sizeY,depth);
		worldMatrixStack.scale(sizeX,sizeY,1.0f);
		worldMatrixStack.commit(engine.shaderSem);
		engine.defaultShader.apply();
		engine.defaultShader.setGlobalSemantics(engine.shaderSem);
		engine.defaultShader.setVector("uvOffset", tileU, tileV, 0, 0);
        // The prop texture is routed through `objects.loadProp` before it is bound.
        engine.defaultShader.setTexture("diffuseTexture", objects.loadProp(tex));
		GLPrimitives.fquad();
		worldMatrixStack.popMatrix();
    }

    protected void renderBigProp(GameObjects objects, EngineMain engine, GLMatrix.GLMatrixStack worldMatrixStack, float sizeX, float sizeY, GLTexture tex, float ofsY, float ofsX, float depth)
    {
    	// No UV scroll.
    	renderBigProp(objects, engine, worldMatrixStack, sizeX, sizeY, tex, ofsY, ofsX, depth, 0, 0);
    }

    protected void renderBigProp(GameObjects objects, EngineMain engine, GLMatrix.GLMatrixStack worldMatrixStack, float sizeX, float sizeY, GLTexture tex)
    {
    	// No offsets and zero depth.
    	renderBigProp(objects, engine, worldMatrixStack, sizeX, sizeY, tex, 0, 0, 0);
    }
    
    //--------------------------------------------

    public void renderObject(GameObjects objects, EngineMain engine)
	    {
		// Negative types are inactive slots.
		if (type<=-1) return;
		// Off-screen objects are culled using their 1×1 cell, except lasers and props whose
		// drawing reaches beyond it.
		if (!engine.camera.testViewportExtents(posX,posY, posX+1.0f,posY+1.0f) && !isLaserType() && !isProp()) return;
	
		int objectTextureID=getTextureID();

		if (objectTextureID<0) return;

		// Counts only objects that passed culling and have a tile.
		GameObjects.globalObjectsDrawn++;

        GLMatrix.GLMatrixStack worldMatrixStack=engine.worldMatrixStack;
        GLShader.ShaderGlobalSemantics shaderSem=engine.shaderSem;

        // This factor is also passed as alpha, so disabled objects are drawn both darker and at
        // 52.5% opacity.
        float enabledFactor=1.0f;
       	if (!enabled)
       		enabledFactor=0.525f; //dark grey
       	if (type>=2 && type<=5) // upgrades stay bright
       		enabledFactor=1.0f;

       	// Cursor types pulse between 0.2 and 1.0.
       	if (type>=70 && type<=74) // cursor effect
       		enabledFactor=0.6f+0.4f*(float)Math.cos(GameObjects.globalAnimParam*3.21);
       	objectColour.set(enabledFactor, enabledFactor, enabledFactor);
       	// blue
        if (frozen) {
        	float blueFactor=(0.5f+0.5f*(float)Math.sin(GameObjects.globalAnimParam*2.85f));
          	// Frozen tint blends toward a bluish colour by a 0–1 pulse, so the object shifts
          	// between normal and blue.
          	objectColour.lerp(0.64739996f*blueFactor, 1.2544999f*blueFactor, 1.2077f*blueFactor,blueFactor);    
        }

        float objectFloat=0.0f;
        // Logbook bobs ±0.1 vertically.
        if (type==75) {
     		objectFloat=(0.1f*(float)Math.sin(GameObjects.globalAnimParam*2.2));
        }  
        float objectScale=getScale();
        float objectGlow=getGlow();
        
 		if (objectTextureID!=249) {
 	        // The centre is raised by half the scaled size so the bottom stays at `posY`: at scale
 	        // 1.4 the centre is `posY`+0.7 with half-size 0.7.
 	        renderObjectIcon(worldMatrixStack, shaderSem, objects, objectTextureID, objectColour.x, objectColour.y, objectColour.z, enabledFactor, 0.5f+posX, posY+0.5f*objectScale+objectFloat, 0.5f*objectScale, 0.5f*objectScale, 1.0f, 1.0f, objects.shader, objectGlow);
 		}
              
     if (enabled) {
                    	
    	if (type==12) { // lazer lines
            // Additive blending for the beam glow. It is restored to alpha blending before this
            // block ends, and later draws depend on that.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
            float brightness=0.9f+0.2f*(float)Math.sin(GameObjects.globalAnimParam2);
            // An armed or triggered beam is drawn at 0.1 brightness and thinner (half-width 0.2);
            // a fired one is full width with a slight flicker.
            if (iArg!=0)
            	brightness=0.1f;
            objectColour.set(brightness, brightness, brightness);
            float reach=getReach(engine.map);
 	        // Centre `posY`+0.5+reach/2 with half-height reach/2 spans from the cell centre up by
 	        // reach: reach 4 covers `posY`+0.5 to `posY`+4.5.
 	        renderObjectIcon(worldMatrixStack, shaderSem, objects, getObjectTextureID(20), objectColour.x, objectColour.y, objectColour.z, enabledFactor, 
	            		           	posX+0.5f, posY+0.5f+reach*0.5f, iArg==0?0.5f:0.2f, reach*0.5f, 1.0f, 1.0f, objects.shader, 0.0f);
 	        if (type==12 && iArg==0) // draw onoff-switch
 	        	renderObjectIcon(worldMatrixStack, shaderSem, objects, GameObjects.OBJECT_LAZERBEAM_GLOWFX, 1.0f, 1.0f, 1.0f, 1.0f, posX+0.5f, posY-0.05f, 0.4f, 0.4f);
                    	    	GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
             }
             
    	// Beam and base overlay only in state 0, the same state the line event treats as lethal.
    	if (type==13) { // lazer up and base
    		boolean drawExtraLazerUp=true;
         	objectColour.set(1.0f, 1.0f, 1.0f);
         	if (iArg!=0)
         		drawExtraLazerUp=false;
         	  if (drawExtraLazerUp) {
             	 	renderObjectIcon(worldMatrixStack,shaderSem,objects, getObjectTextureID(GameObjects.OBJECT_LAZERSHOT_BASE_ANIMATION),1.0f, 1.0f, 1.0f, 1.0f, posX+0.5f, posY-0.5f, 0.5f, 0.5f);
            	// Extends the traced reach by one cell, and the texture V repeats reach times so
            	// the animation keeps its proportions.
            	float reach=1.0f+getReach(engine.map);
            	// up animated
                if (Math.abs(reach)>0.0f)
                    renderObjectIcon(worldMatrixStack, shaderSem, objects, getObjectTextureID(GameObjects.OBJECT_LAZERSHOT_ANIMATION), objectColour.x, objectColour.y, objectColour.z, 1.0f, 
    		            		           posX+0.5f, posY-1.0f+reach*0.5f, 0.5f, reach*0.5f, 1.0f, reach, objects.shader, 0.0f);
          	  }
    			}
    
    	// Horizontal beam starting two cells right of the object; its length is reach−1, with the
    	// texture repeated along X.
    	if (type==27) { // lazer base
         	renderObjectIcon(worldMatrixStack, shaderSem, objects, getObjectTextureID(GameObjects.OBJECT_LAZERBASE_Y_ANIMATION), 1.0f, 1.0f, 1.0f, 1.0f, posX+1.5f, posY+0.5f, 0.5f, 0.5f);
         	float reach=getReach(engine.map)-1.0f;
         	if (Math.abs(reach)>0.0f)
 		            renderObjectIcon(worldMatrixStack, shaderSem, objects, getObjectTextureID(19), 1.0f, 1.0f, 0.0f, 1.0f, 
 		    	            		           posX+2.0f+0.5f*reach, posY+0.5f, reach*0.5f, 0.5f, reach, 1.0f, objects.shader, 0.0f);
    	}
       
   		// Upgrade cube appears only at `graphicsLevel` ≥ 1; three stacked rotations give a
   		// tumbling motion.
   		if (type>=2 && type<=5 && engine.graphicsLevel>=1) {
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
           	worldMatrixStack.pushMatrix();
           	worldMatrixStack.translate(0.5f+posX,0.65f+posY,0.0f);
           	worldMatrixStack.scale(0.3f, 0.3f, 0.3f);
       		worldMatrixStack.rotate(GameObjects.globalAnimParam*20.0f, 0.1f, 0.2f, 1.0f);       		
       		worldMatrixStack.rotate(GameObjects.globalAnimParam*14.0f, 0.7f, 0.0f, 0.0f);       		
       		worldMatrixStack.rotate(GameObjects.globalAnimParam2*24.0f, 0.1f, 0.8f, 0.15f);

       		worldMatrixStack.commit(shaderSem);
            objects.shaderUpgradeItem.apply();
            objects.shaderUpgradeItem.setGlobalSemantics(shaderSem);
            objects.shaderUpgradeItem.setFloat("time", GameObjects.globalAnimParam);
            objects.shaderUpgradeItem.setTexture("diffuseTexture", objects.texUpgradeItem);
            GLPrimitives.cube();
            worldMatrixStack.popMatrix();
            
            // bg
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
            for (int i=0; i<3; i++) {
                float s=1.5f+0.2f*(float)Math.sin(GameObjects.globalAnimParam+0.34f*i);
	           	worldMatrixStack.pushMatrix();
	           	worldMatrixStack.translate(0.5f+posX,0.65f+posY,0.0f);
	           	worldMatrixStack.scale(s, s, s);
	       		worldMatrixStack.rotate(GameObjects.globalAnimParam*(40.0f*i), 0.0f, 0.0f, 1);
	       		worldMatrixStack.commit(shaderSem);
	            engine.defaultShader.apply();
	            engine.defaultShader.setGlobalSemantics(shaderSem);
	            engine.defaultShader.setTexture("diffuseTexture", objects.texUpgradeItem2);
	            GLPrimitives.fquad();
	            worldMatrixStack.popMatrix();
            }
            
            // Restores alpha blending after the additive halos.
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    	}
   		
    	if (type==253) {
    		float sizeX=5.0f;
    		float sizeY=2.5f;
    		// Early stages show the damaged ship sitting still with fire and a flickering orange
    		// light; later stages show the repaired ship hovering with a slow blue light.
    		boolean damagedShip=engine.currentStageIdx<=1;
    		float yofs=0.0f;
    		if (!damagedShip)
    			yofs=0.23f+0.3f*(float)Math.sin(GameObjects.globalAnimParam*1.275f);
            renderBigProp(objects, engine, worldMatrixStack, sizeX, sizeY, damagedShip?objects.propSpaceshipTex:objects.propSpaceshipTex2, yofs, 0, 0);
      		// Fire particles spawn only when the shared cooldown is negative, and each spawn
      		// resets it to 0.1.
      		if (damagedShip && GameObjects.globalFireFXCooldown<0.0f && engine.graphicsLevel>=1)  {
       			ParticleEffects.addEffect(ParticleEffects.ID_FIRE, new GLVector(posX+2.7f, posY+1.2f, 0));
       			GameObjects.globalFireFXCooldown=0.1f;
                }
           	if (damagedShip)
        		DynamicLights.StaticLight(1.2f,0.7f,0.12f, posX+2.7f,posY+1.2f,8.5f, 
        				14000.0f+1000.0f*(float)Math.sin(GameObjects.globalAnimParam*40)+
        						100.0f*(float)Math.sin(0.5+GameObjects.globalAnimParam*76.4f)+
        						600.0f*(float)Math.cos(0.5+GameObjects.globalAnimParam*31.0f)+
        						360.0f*(float)Math.sin(5.5+GameObjects.globalAnimParam*0.5f)+
        						384.0f*(float)Math.cos(4.5+GameObjects.globalAnimParam*0.45f), 
        			75+20.0f*(float)Math.cos(4.0f+GameObjects.globalAnimParam*10.0f));
             else
                         		DynamicLights.StaticLight(0.3f,0.75f,0.85f, posX+2.7f,posY+1.2f,6.0f, 
                         				10000.0f+7000.0f*(float)Math.sin(GameObjects.globalAnimParam), 
                         			50+30.0f*(float)Math.cos(4.0f+GameObjects.globalAnimParam));

    	}
    	if (type==251) {
     		float sizeX=5.0f;
    		float sizeY=5.0f;
            renderBigProp(objects, engine, worldMatrixStack, sizeX, sizeY, objects.propGeneratorTex);
       		// The generator burns only after activation (`iArg`=1 from its collision case).
       		if (iArg==1 && GameObjects.globalFireFXCooldown<0.0f && engine.graphicsLevel>=1)  {
       			ParticleEffects.addEffect(ParticleEffects.ID_FIRE, new GLVector(posX+2.7f, posY+1.2f, 0));
       			GameObjects.globalFireFXCooldown=0.1f;
                }
       		if (iArg==1)
       		DynamicLights.StaticLight(1.2f,0.7f,0.12f, posX+2.7f,posY+1.2f,10.0f, 
    				14000.0f+1000.0f*(float)Math.sin(GameObjects.globalAnimParam*40)+
    						100.0f*(float)Math.sin(0.5+GameObjects.globalAnimParam*76.4f)+
    						600.0f*(float)Math.cos(0.5+GameObjects.globalAnimParam*31.0f)+
    						360.0f*(float)Math.sin(5.5+GameObjects.globalAnimParam*0.5f)+
    						384.0f*(float)Math.cos(4.5+GameObjects.globalAnimParam*0.45f), 
    			75+20.0f*(float)Math.cos(4.0f+GameObjects.globalAnimParam*10.0f));
    	} 
      	if (type==248) {
     		float sizeX=1.5f;
    		float sizeY=3.0f;
            renderBigProp(objects, engine, worldMatrixStack, sizeX, sizeY, objects.propAlienTex);
    	} 
       	// Offset −`sizeX`/2 cancels the half-width shift in `renderBigProp`, centring the 16-wide
       	// ship on `posX`, and depth −1.75 places it behind.
       	if (type==255) {
     		float sizeX=16.0f;
    		float sizeY=4.0f;
    		float yofs=0.23f+0.3f*(float)Math.sin(GameObjects.globalAnimParam*1.275f);
           renderBigProp(objects, engine, worldMatrixStack, sizeX, sizeY, objects.propAlienSpaceshipTex, yofs, sizeX*-0.5f, -1.75f);
       		DynamicLights.StaticLight(0.0f,0.0f,1.95f, posX+0.5f*sizeX,posY+0.5f*sizeY,-1.75f, 
    				30000.0f+47000.0f*(float)Math.sin(GameObjects.globalAnimParam*2.4f),
    			18.5f+6.0f*(float)Math.cos(4.0f+GameObjects.globalAnimParam*2.4f));
    	} 
       	if (type==140) {
     		float sizeX=0.5f;
    		float sizeY=4.5f+0.5f*(float)Math.cos(2.0f+GameObjects.globalAnimParam*1.6f);
  	        // Additive scrolling glow column only while the teleporter is open; the icon is drawn
  	        // again afterwards so it sits on top of the glow.
  	        if (iArg==1 && fArg>=1.0f && engine.graphicsLevel>=1) {
  	           GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
  	           renderBigProp(objects, engine, worldMatrixStack, sizeX, sizeY, objects.propAlienTeleporterGlowTex, 0.1f, 0.25f, 0.0f, GameObjects.globalAnimParam*4.7f, 0.0f);
  	           GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
  	        }
            if (objectTextureID!=249) {
     	        renderObjectIcon(worldMatrixStack, shaderSem, objects, objectTextureID, objectColour.x, objectColour.y, objectColour.z, enabledFactor, 0.5f+posX, posY+0.5f*objectScale+objectFloat, 0.5f*objectScale, 0.5f*objectScale, 1.0f, 1.0f, objects.shader, objectGlow);
     		}
    	} 
    	// Pressed plates get an additive glow pulsing between 0.15 and 0.45 in their button
    	// colour.
    	if (type>=40 && type<=43) {
    		boolean pushed=GameMapState.buttonState(type-40);
    		GLVector buttonColour=GameMapState.getButtonColourRGB(type-40);
    		float glowPulse=0.3f+0.15f*(float)Math.sin(GameObjects.globalAnimParam*1.7f);
     		if (pushed) {
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
     	        renderObjectIcon(worldMatrixStack, shaderSem, objects, GameObjects.OBJECT_GLOW_FX, buttonColour.x*glowPulse, buttonColour.y*glowPulse, buttonColour.z*glowPulse, 0.2f, 0.5f+posX, posY+0.1f, 0.6f, 0.3f);
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
     		}
      	}
    } // enabled
  }
}
