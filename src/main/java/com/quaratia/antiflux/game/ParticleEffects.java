/*
 * Keeps a fixed pool of 128 particles and a free list of their slot numbers. addEffect builds each
 * visual effect by taking several particles from the pool and setting their tile, size, growth
 * rate, position, velocity, spin, colour, lifetime and blend mode. step moves every live particle
 * forward by the elapsed time and returns it to the pool once its life runs out. render then draws
 * the live particles in two passes, normal-blended first and additive second, each as a quad cut
 * from a 4x4 tile sheet. init must run before any other method, because it fills the pool, stores
 * the engine that the draw code reads, and loads the textures. renderFXTrail is separate from the
 * pool and draws a two-layer textured strip between two points.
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

import java.util.ArrayList;

/**
 * All state is static, so the whole program shares one pool. Every method that touches particles
 * or the engine depends on init having run first.
 */
public class ParticleEffects
{
	/**
	 * Set by init. Both draw methods read the world matrix stack, the shader semantics and the
	 * default particle shader from it, so it must not be null when they run.
	 */
	private static EngineMain engine = null;
	
	/**
	 * A single pooled sprite. It is never created outside init; effects receive it through
	 * allocateParticle and give it back through freeParticle.
	 */
	public static class Particle
	{
		/**
		 * index is the particle's fixed slot in the particles array, set once by init;
		 * freeParticle pushes it back onto the free list.
		 */
		int		index, orientation;
		/**
		 * used is true while the particle is handed out. blendAdditive chooses the second render
		 * pass and makes the colour fade with life.
		 */
		boolean	used, blendAdditive;
		/**
		 * Tile number on the effects sheet, read row by row: column = id % 4 and row = id / 4, so
		 * tile 9 is column 1, row 2.
		 */
		int		textureID;
		/**
		 * vel and rotateVel are rates per unit of step time; rotate holds degrees about x, y and
		 * z. Colour parts above 1.0 are allowed and brighten the tile.
		 */
		GLVector	pos, vel, rotate, rotateVel, colour;
		/**
		 * sizeDelta is added to size and lifeDecay is taken from life on every step, scaled by
		 * step time. life also serves as the alpha, and the particle is freed once life reaches
		 * zero or below.
		 */
		float	size, sizeDelta, life, lifeDecay;
		
		/**
		 * Defaults for a fresh particle; index is still -1 until init assigns the real slot.
		 */
		Particle()
		{
			index = -1;
			used = false;
			textureID = 0;
			pos = new GLVector();
			vel = new GLVector();
			rotate = new GLVector();
			rotateVel = new GLVector();
			colour = new GLVector(1.0f, 1.0f, 1.0f);
			size = 1.0f;
			sizeDelta = 0.0f;
			life = 1.0f;
			lifeDecay = 1.0f;
			orientation = 0;
			blendAdditive = false;
		}
		
		/**
		 * Called by freeParticle so the next allocation starts from defaults. index and used are
		 * left alone, and size goes back to 0 rather than 1, so every effect has to set size
		 * itself.
		 */
		void reset()
		{
			textureID = 0;
			pos.reset();
			vel.reset();
			rotate.reset();
			rotateVel.reset();
			colour.set(1.0f, 1.0f, 1.0f);
			size = 0.0f;
			sizeDelta = 0.0f;
			life = 1.0f;
			lifeDecay = 1.0f;
			blendAdditive = false;
		}
	}

	/**
	 * Slots are null until init runs. step, render or clear would hit a null slot if called
	 * earlier.
	 */
	private static Particle particles[] = new Particle[ParticleEffects.MAX_PARTICLES];
	
	/**
	 * Stack of free slot numbers: allocation pops from the end and freeing pushes to the end, so
	 * the most recently freed particle is reused first.
	 */
	private static ArrayList<Integer>	particlesFreeList = new ArrayList<Integer>();
	
	// particle texture
	public static final String		EFFECTS_TEXTURE					= "effects.png";
	public static final String		EFFECTS_TRAIL_TEXTURE			= "trail.png";
	public static final String		EFFECTS_TRAIL2_TEXTURE			= "trail2.png";
	/**
	 * Upper bound on live particles. An effect that finds the pool empty keeps the particles it
	 * already took and builds no more.
	 */
	public static final int			MAX_PARTICLES					= 128;
	/**
	 * Selectors for addEffect. Several cases also use these constants as tile numbers, e.g.
	 * ID_SMALLRING (11) selects column 3, row 2 of the sheet.
	 */
	public static final int			ID_NULL							= 0;
	public static final int			ID_DOUBLEJUMP					= 1;
	public static final int			ID_DASHSTAR						= 2;
	public static final int			ID_FREEZEBLAST					= 3;
	public static final int			ID_JUMP							= 4;
	public static final int			ID_SMASH						= 5;
	public static final int			ID_SMASHTILE					= 6;
	public static final int			ID_SMOKE						= 7;
	public static final int			ID_POWERUP						= 8;
	public static final int			ID_BLOOD_SPLATTER				= 9;
	public static final int			ID_RING							= 10;
	public static final int			ID_SMALLRING					= 11;
	public static final int			ID_REVERSERING					= 12;
	public static final int			ID_HAMMERFALL					= 13;
	public static final int			ID_FIRE							= 14;
	public static final int			ID_BOOST_ARROW					= 15;
	public static final int			ID_DASH_ARROW_L					= 16;
	public static final int			ID_DASH_ARROW_R					= 17;
	public static final int			ID_DOUBLEJUMP_ARROW				= 18;
	public static final int			ID_DASHSTAR_ARROW				= 19;
	public static final int			ID_SPACESHIP_CRASH				= 20;
	public static final int			ID_EMPBLAST						= 21;
	public static final int			ID_EMPBLAST2					= 22;
	/**
	 * Tiles per row and per column of the effects sheet, so each tile spans 1/4 = 0.25 of the
	 * texture in u and v.
	 */
	public static final int			TILESET_STRIDE					= 4;
	
	/**
	 * Loaded by init with the loader flag set to true.
	 */
	public static GLTexture		effectsTexture					= new GLTexture();
	public static GLTexture		trailTexture					= new GLTexture();
	public static GLTexture		trail2Texture					= new GLTexture();
	
	/**
	 * Scratch value rewritten by each renderFXParticle call to hold the tile's u offset, v offset
	 * and width.
	 */
	protected static GLVector		currentUVTemp					= new GLVector();
	/**
	 * Scratch vector for step, so velocities can be scaled by step time without changing the
	 * particle's own rates.
	 */
	protected static GLVector		vTemp							= new GLVector();
	/**
	 * White tint that addEffect uses when no colour is given; only the ring cases read the tint.
	 */
	protected static GLVector		defaultColour					= new GLVector(1.0f, 1.0f, 1.0f);
	
	/**
	 * Must be called once before anything else. It creates every particle, numbers each one by its
	 * slot, and puts every slot on the free list.
	 */
	public static void init(EngineMain e)
	{
		engine = e;
		
		int i = 0;
		for(i = 0; i < MAX_PARTICLES; i++)
		{
			// init all and link into free list
			particles[i] = new Particle();
			// This number must match the array position, because freeParticle returns exactly this
			// value to the free list.
			particles[i].index = i;
			particlesFreeList.add(i);
		}
		// The engine's context has to be available at this point, since all three loads use it.
		effectsTexture.load(engine.context, EFFECTS_TEXTURE, true);
		trailTexture.load(engine.context, EFFECTS_TRAIL_TEXTURE, true);
		trail2Texture.load(engine.context, EFFECTS_TRAIL2_TEXTURE, true);
	}
	
	/**
	 * Returns null when the pool is exhausted. Every caller in addEffect checks for this and stops
	 * building its effect.
	 */
	protected static Particle allocateParticle()
	{
		if(particlesFreeList.size() <= 0)
			return null;
		
		// get particle from end of list, remove and return
		int index = particlesFreeList.get(particlesFreeList.size() - 1);
		// The argument is an int, so this calls remove by position rather than remove by Integer
		// value.
		particlesFreeList.remove(particlesFreeList.size() - 1);
		
		// Marks the slot live, so step and render process it from the next pass onward.
		particles[index].used = true;
		
		return particles[index];
	}
	
	/**
	 * Ignores null and particles that are already free. A double free therefore never puts the
	 * same slot on the free list twice.
	 */
	protected static void freeParticle(Particle p)
	{
		if(p == null)
			return;
		
		if(!p.used)
			return;
		
		// Defaults are restored before the particle goes back on the list, so a reused particle
		// carries no old velocity or colour.
		p.reset();
		p.used = false;
		
		// link back into free list
		particlesFreeList.add(p.index);
	}
	
	/**
	 * Without a colour, the ring effects come out white.
	 */
	public static void addEffect(int id, GLVector pos)
	{
		addEffect(id, pos, null);
	}
	
	/**
	 * Each case takes a fixed set of particles, all starting at pos, and sets only the fields that
	 * differ from the defaults. A case that runs out of particles returns early and leaves the
	 * ones already built alive. The colour argument is read only by the small ring, reverse ring
	 * and ring cases.
	 */
	public static void addEffect(int id, GLVector pos, GLVector colour)
	{
		Particle p = null;
		int i;
		
		if(colour == null)
			colour = defaultColour;
		
		switch(id)
		{
			// An unknown id logs a warning and creates nothing.
			default:
				GLUtil.derr("WARNING: addEffect unknown effect!");
				break;
			// Three random red splat tiles spread around a point 0.3 below pos, then one
			// fast-growing ring.
			case ID_BLOOD_SPLATTER:
			{
				for(i = 0; i < 3; i++)
				{
					p = allocateParticle();
					if(p == null)
						return;
					
					// Math.random is in [0,1), so each splat picks tile 7 or tile 8 about equally
					// often.
					p.textureID = (Math.random() > 0.5 ? 7 : 8);
					p.size = 1.4f;
					p.sizeDelta = 0.01f;
					p.pos.copy(pos);
					p.pos.y -= 0.3f;
					// The jitter covers [-0.7, 0.7) on each axis around the shifted centre.
					p.pos.x += -0.7f + ((float) Math.random() * 1.4f);
					p.pos.y += -0.7f + ((float) Math.random() * 1.4f);
					// With life 1.7 and decay 0.67, a splat lasts about 1.7 / 0.67 ≈ 2.54 time
					// units.
					p.life = 1.7f;
					p.lifeDecay = 0.67f;
					p.rotate.z = (float) Math.random() * 360.0f;
					p.vel.y = -0.1f + (float) Math.random() * 0.1f;
				}
				
				p = allocateParticle();
				if(p == null)
					return;
				
				p.textureID = 9;
				p.size = 0.3f;
				// The ring lives 0.9 / 4.5 = 0.2 time units and grows by 12 × 0.2 = 2.4, from size
				// 0.3 to 2.7.
				p.sizeDelta = 12.0f;
				p.pos.copy(pos);
				p.life = 0.9f;
				p.colour.set(0.8f, 0.1096f, 0.0f);
				p.blendAdditive = false;
				p.lifeDecay = 4.5f;
				break;
			}
			
			// Grey variant of the dash star: three streaks, two rings and three stacked glows, all
			// additive.
			case ID_DASHSTAR_ARROW:
			{
				for(i = 0; i < 3; i++)
				{
					p = allocateParticle();
					if(p == null)
						return;
					
					p.textureID = 0;
					p.size = 0.35f;
					p.sizeDelta = 0.75f;
					p.pos.copy(pos);
					p.rotate.x = 90.0f;
					p.rotate.y = 90.0f;
					p.colour.set(0.7f, 0.7f, 0.7f);
					// For i = 0, 1 and 2 the streaks sit at x offsets of -0.1, 0 and +0.1.
					p.pos.x += 0.1f * ((float) i - 1.0f);
					p.blendAdditive = true;
				}
				// p still refers to the last streak here, so only the third streak gets life 0.85;
				// the first two keep life 1.0.
				p.life = 0.85f;
				
				p = allocateParticle();
				if(p == null)
					return;
				
				p.textureID = 9;
				p.size = 0.5f;
				p.sizeDelta = 1.7f;
				p.pos.copy(pos);
				p.rotate.x = 90.0f;
				p.rotate.y = 90.0f;
				p.colour.set(0.75f, 0.75f, 0.75f);
				p.life = 0.5f;
				p.blendAdditive = true;
				
				p = allocateParticle();
				if(p == null)
					return;
				
				p.textureID = 9;
				p.size = 0.2f;
				p.sizeDelta = 2.7f;
				p.pos.copy(pos);
				p.rotate.x = 90.0f;
				p.rotate.y = 90.0f;
				p.life = 0.4f;
				p.blendAdditive = true;
				
				p = allocateParticle();
				if(p == null)
					return;
				
				p.textureID = 4;
				p.size = 1.5f;
				p.sizeDelta = 0.4f;
				p.pos.copy(pos);
				p.lifeDecay = 1.2f;
				p.blendAdditive = true;
				p.colour.set(0.75f, 0.75f, 0.75f);
				
				p = allocateParticle();
				if(p == null)
					return;
				
				p.textureID = 4;
				p.size = 1.0f;
				p.sizeDelta = 0.4f;
				p.pos.copy(pos);
				p.lifeDecay = 1.2f;
				p.blendAdditive = true;
				p.colour.set(0.75f, 0.75f, 0.75f);
				
				p = allocateParticle();
				if(p == null)
					return;
				
				p.textureID = 4;
				p.size = 0.4f;
				p.sizeDelta = 0.4f;
				p.pos.copy(pos);
				p.lifeDecay = 1.2f;
				p.blendAdditive = true;
				// Additive colours above 1.0 give a brighter core. Because renderFXParticle
				// multiplies the colour by life, the core still fades out.
				p.colour.set(1.45f, 1.45f, 1.45f);
				
				break;
			}
			// Same layout as the arrow variant above, tinted blue and cyan.
			case ID_DASHSTAR:
			{
				for(i = 0; i < 3; i++)
				{
					p = allocateParticle();
					if(p == null)
						return;
					
					p.textureID = 0;
					p.size = 0.35f;
					p.sizeDelta = 0.75f;
					p.pos.copy(pos);
					p.rotate.x = 90.0f;
					p.rotate.y = 90.0f;
					p.colour.set(0.098f, 0.514f, 0.98f);
					p.pos.x += 0.1f * ((float) i - 1.0f);
					p.blendAdditive = true;
				}
				// As in the arrow variant, only the third streak gets the shorter life.
				p.life = 0.85f;
				
				p = allocateParticle();
				if(p == null)
					return;
				
				p.textureID = 9;
				p.size = 0.5f;
				p.sizeDelta = 1.7f;
				p.pos.copy(pos);
				p.rotate.x = 90.0f;
				p.rotate.y = 90.0f;
				p.colour.set(0.098f, 0.514f, 0.98f);
				p.life = 0.5f;
				p.blendAdditive = true;
				
				p = allocateParticle();
				if(p == null)
					return;
				
				p.textureID = 9;
				p.size = 0.2f;
				p.sizeDelta = 2.7f;
				p.pos.copy(pos);
				p.rotate.x = 90.0f;
				p.rotate.y = 90.0f;
				p.life = 0.4f;
				p.blendAdditive = true;
				
				p = allocateParticle();
				if(p == null)
					return;
				
				p.textureID = 4;
				p.size = 1.5f;
				p.sizeDelta = 0.4f;
				p.pos.copy(pos);
				p.lifeDecay = 1.2f;
				p.blendAdditive = true;
				p.colour.set(0.38f, 0.659f, 0.973f);
				
				p = allocateParticle();
				if(p == null)
					return;
				
				p.textureID = 4;
				p.size = 1.0f;
				p.sizeDelta = 0.4f;
				p.pos.copy(pos);
				p.lifeDecay = 1.2f;
				p.blendAdditive = true;
				p.colour.set(0.21f, 0.940f, 0.886f);
				
				p = allocateParticle();
				if(p == null)
					return;
				
				p.textureID = 4;
				p.size = 0.4f;
				p.sizeDelta = 0.4f;
				p.pos.copy(pos);
				p.lifeDecay = 1.2f;
				p.blendAdditive = true;
				// A brighter core than the arrow variant (3.45 against 1.45).
				p.colour.set(3.45f, 3.45f, 3.45f);
				
				break;
			}
			
			// side is -1 for left and +1 for right. Three rings, then four chevrons, start behind
			// pos and move toward the side.
			case ID_DASH_ARROW_L:
			case ID_DASH_ARROW_R:
			{
				for(i = 0; i < 3; i++)
				{
					float side = id == ID_DASH_ARROW_L ? -1.0f : 1.0f;
					p = allocateParticle();
					if(p == null)
						return;
					
					// ID_SMALLRING is used here as tile number 11, not as an effect.
					p.textureID = ID_SMALLRING;
					// Ring sizes come out as 1.4, 1.2 and 1.0 for i = 0 to 2.
					p.size = 1.4f - (0.2f * i);
					p.sizeDelta = 0.85f;
					p.pos.copy(pos);
					p.colour.set(1.0f, 0.157f, 0.024f);
					// Speeds are 2.5, 4.0 and 5.5, so the trailing rings spread apart as they
					// move.
					p.vel.x = side * (2.5f + i * 1.5f);
					p.pos.x -= 0.35f * side;
					// Turning by -90 × side degrees about z points the tile toward the direction
					// of travel.
					p.rotate.z = -90.0f * side;
					p.blendAdditive = true;
				}
				
				for(i = 0; i < 4; i++)
				{
					float dirMultiplier = id == ID_DASH_ARROW_L ? -1.0f : 1.0f;
					p = allocateParticle();
					if(p == null)
						return;
					
					p.textureID = 12;
					p.size = 0.7f;
					p.sizeDelta = 0.0f;
					p.pos.copy(pos);
					p.colour.set(1.0f, 0.157f, 0.024f);
					p.life = 0.7f;
					// Chevron speeds are 4.5, 7.3, 10.1 and 12.9 times side. With life 0.7 and
					// decay 1, each lasts 0.7 time units.
					p.vel.x = dirMultiplier * (4.5f + i * 2.8f);
					// The start offsets of 0.35, 0.55, 0.75 and 0.95 behind pos stagger the
					// chevrons.
					p.pos.x -= dirMultiplier * (0.35f + i * 0.2f);
					p.rotate.z = -90.0f * dirMultiplier;
					p.blendAdditive = true;
				}
				break;
			}
			// Grey vertical variant: three streaks centred 0.45 below pos, an icon 0.1 above, and
			// three glows below.
			case ID_DOUBLEJUMP_ARROW:
			{
				for(i = 0; i < 3; i++)
				{
					p = allocateParticle();
					if(p == null)
						return;
					
					p.textureID = 0;
					p.size = 0.7f;
					p.sizeDelta = 0.5f;
					p.pos.copy(pos);
					p.pos.y -= 0.45f;
					p.rotate.x = 90.0f;
					p.colour.set(0.7f, 0.7f, 0.7f);
					// Streak y values end up at pos.y - 0.55, - 0.45 and - 0.35.
					p.pos.y += 0.1f * ((float) i - 1.0f);
					p.blendAdditive = true;
				}
				
				p = allocateParticle();
				if(p == null)
					return;
				// ID_DOUBLEJUMP is used here as tile number 1.
				p.textureID = ID_DOUBLEJUMP;
				p.size = 0.56f;
				p.sizeDelta = 0.1f;
				p.pos.copy(pos);
				p.pos.y += 0.1f;
				p.blendAdditive = true;
				
				p = allocateParticle();
				if(p == null)
					return;
				p.textureID = 4;
				p.size = 1.5f;
				p.sizeDelta = 0.4f;
				p.pos.copy(pos);
				p.lifeDecay = 1.2f;
				p.blendAdditive = true;
				p.pos.y -= 0.45f;
				p.colour.set(0.75f, 0.75f, 0.75f);
				
				p = allocateParticle();
				if(p == null)
					return;
				p.textureID = 4;
				p.size = 1.0f;
				p.sizeDelta = 0.4f;
				p.pos.copy(pos);
				p.lifeDecay = 1.2f;
				p.blendAdditive = true;
				p.pos.y -= 0.45f;
				p.colour.set(0.75f, 0.75f, 0.75f);
				
				p = allocateParticle();
				if(p == null)
					return;
				p.textureID = 4;
				p.size = 0.4f;
				p.sizeDelta = 0.4f;
				p.pos.copy(pos);
				p.lifeDecay = 1.2f;
				p.blendAdditive = true;
				p.pos.y -= 0.45f;
				p.colour.set(2.45f, 2.45f, 2.45f);
				
				break;
			}
			
			// Same layout as the arrow variant, tinted blue and cyan with a brighter core.
			case ID_DOUBLEJUMP:
			{
				for(i = 0; i < 3; i++)
				{
					p = allocateParticle();
					if(p == null)
						return;
					
					p.textureID = 0;
					p.size = 0.7f;
					p.sizeDelta = 0.5f;
					p.pos.copy(pos);
					p.pos.y -= 0.45f;
					p.rotate.x = 90.0f;
					p.colour.set(0.098f, 0.514f, 0.98f);
					p.pos.y += 0.1f * ((float) i - 1.0f);
					p.blendAdditive = true;
				}
				
				p = allocateParticle();
				if(p == null)
					return;
				p.textureID = 1;
				p.size = 0.56f;
				p.sizeDelta = 0.1f;
				p.pos.copy(pos);
				p.pos.y += 0.1f;
				p.blendAdditive = true;
				
				p = allocateParticle();
				if(p == null)
					return;
				p.textureID = 4;
				p.size = 1.5f;
				p.sizeDelta = 0.4f;
				p.pos.copy(pos);
				p.lifeDecay = 1.2f;
				p.blendAdditive = true;
				p.pos.y -= 0.45f;
				p.colour.set(0.38f, 0.659f, 0.973f);
				
				p = allocateParticle();
				if(p == null)
					return;
				p.textureID = 4;
				p.size = 1.0f;
				p.sizeDelta = 0.4f;
				p.pos.copy(pos);
				p.lifeDecay = 1.2f;
				p.blendAdditive = true;
				p.pos.y -= 0.45f;
				p.colour.set(0.21f, 0.940f, 0.886f);
				
				p = allocateParticle();
				if(p == null)
					return;
				p.textureID = 4;
				p.size = 0.4f;
				p.sizeDelta = 0.4f;
				p.pos.copy(pos);
				p.lifeDecay = 1.2f;
				p.blendAdditive = true;
				p.pos.y -= 0.45f;
				p.colour.set(3.45f, 3.45f, 3.45f);
				
				break;
			}
			
			// Two additive ember rings and one normal-blended puff, each rising from a random x
			// within 2 units of pos.
			case ID_FIRE:
			{
				for(i = 0; i < 2; i++)
				{
					p = allocateParticle();
					if(p == null)
						return;
					
					p.textureID = ID_RING;
					p.size = 1.6f;
					p.sizeDelta = 0.6f;
					p.pos.copy(pos);
					p.rotate.z = (float) Math.random() * 360.0f;
					// Scaling by 1.5 gives (1.05, 0.165, 0.025): red pushed above 1.0 for a hotter
					// additive glow.
					p.colour.set(0.7f, 0.1099f, 0.0168f).multiply(1.5f);
					p.rotateVel.z = -60.0f + (float) Math.random() * 120.0f;
					// Math.random is in [0,1), so upward speed falls in (3.15, 4.3].
					p.vel.y = 4.3f - (float) Math.random() * 1.15f;
					p.blendAdditive = true;
					p.pos.x += -2.0f + (float) Math.random() * 4.0f;
				}
				
				// A loop of one iteration; it creates exactly one puff.
				for(i = 0; i < 1; i++)
				{
					p = allocateParticle();
					if(p == null)
						return;
					p.textureID = 6;
					p.size = 1.4f;
					p.sizeDelta = 0.85f;
					p.pos.copy(pos);
					p.rotate.z = (float) Math.random() * 360.0f;
					p.colour.set(1.0f, 1.0f, 1.0f);
					p.rotateVel.z = -60.0f + (float) Math.random() * 120.0f;
					// The puff rises at a speed in (2.3, 7.7].
					p.vel.y = 7.7f - (float) Math.random() * 5.4f;
					p.blendAdditive = false;
					p.pos.x += -2.0f + (float) Math.random() * 4.0f;
				}
				
				break;
			}
			
			// Green vertical version of the dash arrows: three rings, then four chevrons, all
			// rising from 0.35 below pos.
			case ID_BOOST_ARROW:
			{
				for(i = 0; i < 3; i++)
				{
					p = allocateParticle();
					if(p == null)
						return;
					p.textureID = ID_SMALLRING;
					p.size = 1.4f - (0.2f * i);
					p.sizeDelta = 0.85f;
					p.pos.copy(pos);
					p.colour.set(0.424f, 0.992f, 0.024f);
					// Ring rise speeds are 2.5, 4.0 and 5.5.
					p.vel.y = 2.5f + (i * 1.5f);
					p.pos.y -= 0.35f;
					p.blendAdditive = true;
				}
				for(i = 0; i < 4; i++)
				{
					p = allocateParticle();
					if(p == null)
						return;
					p.textureID = 12;
					p.size = 0.7f;
					p.sizeDelta = 0.0f;
					p.pos.copy(pos);
					p.colour.set(0.424f, 0.992f, 0.024f);
					p.life = 0.7f;
					p.vel.y = 4.5f + (i * 2.8f);
					// Chevrons start 0.35, 0.55, 0.75 and 0.95 below pos and rise at 4.5, 7.3,
					// 10.1 and 12.9.
					p.pos.y -= 0.35f + (i * 0.2f);
					p.blendAdditive = true;
				}
				
				break;
			}
			
			// Five normal-blended puffs, each drifting at a random velocity in [-0.7, 0.7) on both
			// axes. Life 1.0 at decay 0.67 lasts about 1.49 time units.
			case ID_SMOKE:
			{
				for(i = 0; i < 5; i++)
				{
					p = allocateParticle();
					if(p == null)
						return;
					
					// ID_SMASHTILE is used here as tile number 6.
					p.textureID = ID_SMASHTILE;
					p.size = 0.75f;
					p.sizeDelta = 0.1f;
					p.pos.copy(pos);
					p.lifeDecay = 0.67f;
					p.vel.x = -0.7f + ((float) Math.random() * 1.4f);
					p.vel.y = -0.7f + ((float) Math.random() * 1.4f);
					p.rotate.z = (float) Math.random() * 360.0f;
					p.rotateVel.z = -20.0f + (float) Math.random() * 40.0f;
				}
				break;
			}
			
			// Four drifting grey glows, then bursts and rings that shrink inward, because their
			// sizeDelta values are negative.
			case ID_POWERUP:
			{
				for(i = 0; i < 4; i++)
				{
					p = allocateParticle();
					if(p == null)
						return;
					
					p.textureID = 4;
					p.size = 0.75f;
					p.sizeDelta = 4.5f;
					p.pos.copy(pos);
					p.lifeDecay = 0.67f;
					p.vel.x = -0.7f + ((float) Math.random() * 1.4f);
					p.vel.y = -0.7f + ((float) Math.random() * 1.4f);
					p.rotate.z = (float) Math.random() * 360.0f;
					p.rotateVel.z = -20.0f + (float) Math.random() * 40.0f;
					p.colour.set(0.5f, 0.5f, 0.5f);
					p.blendAdditive = true;
				}
				
				p = allocateParticle();
				if(p == null)
					return;
				p.textureID = 2;
				p.size = 5.5f;
				// The burst lives 1.7 / 2.5 = 0.68 time units and shrinks by 7 × 0.68 = 4.76, from
				// 5.5 to 0.74.
				p.sizeDelta = -7.0f;
				p.pos.copy(pos);
				p.life = 1.7f;
				p.rotateVel.z = -30.0f + (float) Math.random() * 60.0f;
				p.colour.set(1.0f, 1.0f, 1.0f);
				p.blendAdditive = true;
				p.lifeDecay = 2.5f;
				
				for(i = 0; i < 2; i++)
				{
					p = allocateParticle();
					if(p == null)
						return;
					p.textureID = 2;
					p.size = 10.0f;
					// These live 1.2 / 2.5 = 0.48 time units and shrink by 17.7 × 0.48 ≈ 8.5, from
					// 10 to about 1.5.
					p.sizeDelta = -17.7f;
					p.pos.copy(pos);
					p.life = 1.2f;
					p.rotateVel.z = -60.0f + (float) Math.random() * 120.0f;
					p.colour.set(1.0f, 1.0f, 1.0f);
					p.blendAdditive = true;
					p.lifeDecay = 2.5f;
				}
				
				p = allocateParticle();
				if(p == null)
					return;
				p.textureID = 9;
				p.size = 4.5f;
				p.sizeDelta = -12.8f;
				p.pos.copy(pos);
				p.life = 1.7f;
				p.colour.set(1.0f, 1.0f, 1.0f);
				p.blendAdditive = true;
				p.lifeDecay = 4.5f;
				
				p = allocateParticle();
				if(p == null)
					return;
				p.textureID = 9;
				p.size = 5.5f;
				// This ring lives 0.7 / 3.5 = 0.2 time units and shrinks by 21.9 × 0.2 = 4.38,
				// from 5.5 to 1.12.
				p.sizeDelta = -21.9f;
				p.pos.copy(pos);
				p.life = 0.7f;
				p.colour.set(0.5f, 0.5f, 0.5f);
				p.blendAdditive = true;
				p.lifeDecay = 3.5f;
				
				break;
			}
			// Four small grey, normal-blended dust tiles just under pos. Each lasts one time unit
			// with the default life and decay.
			case ID_JUMP:
			{
				for(i = 0; i < 4; i++)
				{
					p = allocateParticle();
					if(p == null)
						return;
					
					p.textureID = 4;
					p.size = 0.4f;
					p.sizeDelta = 0.15f;
					p.pos.copy(pos);
					// The x offset falls in (-0.1, 0.1] and the y offset in (-0.45, -0.35].
					p.pos.x += 0.1f - ((float) Math.random() * 0.2f);
					p.pos.y -= 0.35f + ((float) Math.random() * 0.1f);
					p.colour.set(0.66f, 0.66f, 0.66f);
				}
				break;
			}
			// Uses 32 + 27 + 1 = 60 particles, almost half the pool. If fewer are free, the later
			// particles are simply not created.
			case ID_SPACESHIP_CRASH:
			{
				for(i = 0; i < 32; i++)
				{
					p = allocateParticle();
					if(p == null)
						return;
					
					p.textureID = ID_RING;
					p.size = 2.5f;
					p.sizeDelta = 0.8f;
					p.pos.copy(pos);
					p.rotate.z = (float) Math.random() * 360.0f;
					p.colour.set(0.7f, 0.1099f, 0.0168f).multiply(3.5f);
					p.rotateVel.z = -60.0f + (float) Math.random() * 120.0f;
					// Vertical speed falls in (-4.85, 5.3] and horizontal speed in (-6.85, 7.3],
					// so the pieces scatter in every direction.
					p.vel.y = 5.3f - (float) Math.random() * 10.15f;
					p.vel.x = 7.3f - (float) Math.random() * 14.15f;
					p.blendAdditive = true;
					p.pos.x += -4.0f + (float) Math.random() * 8.0f;
					p.pos.y += -4.0f + (float) Math.random() * 8.0f;
				}
				
				for(i = 0; i < 27; i++)
				{
					p = allocateParticle();
					if(p == null)
						return;
					p.textureID = ID_SMASHTILE;
					p.size = 2.5f;
					p.sizeDelta = 0.85f;
					p.pos.copy(pos);
					p.rotate.z = (float) Math.random() * 360.0f;
					p.colour.set(1.0f, 1.0f, 1.0f);
					p.rotateVel.z = -60.0f + (float) Math.random() * 120.0f;
					p.vel.y = 6.3f - (float) Math.random() * 12.15f;
					p.vel.x = 7.3f - (float) Math.random() * 14.15f;
					p.blendAdditive = false;
					p.pos.x += -4.0f + (float) Math.random() * 8.0f;
					p.pos.y += -4.0f + (float) Math.random() * 8.0f;
				}
				
				p = allocateParticle();
				if(p == null)
					return;
				p.textureID = 9;
				p.size = 0.25f;
				// The flash lives 1.7 / 1.8 ≈ 0.94 time units and grows from 0.25 to about 32.
				p.sizeDelta = 33.6f;
				p.pos.copy(pos);
				p.life = 1.7f;
				p.colour.set(1.0f, 1.0f, 1.0f);
				p.blendAdditive = true;
				p.lifeDecay = 1.8f;
				
				break;
			}
			
			// Four red glows 0.55 below pos. Each later glow grows faster and dies sooner.
			case ID_SMASH:
			{
				for(i = 0; i < 4; i++)
				{
					p = allocateParticle();
					if(p == null)
						return;
					
					p.textureID = 4;
					p.size = 0.5f;
					// Growth rates are 4.7, 6.2, 7.7 and 9.2, and decay rates 5.7 to 8.1, so
					// lifetimes run from about 0.175 down to 0.123.
					p.sizeDelta = 4.7f + (1.5f * i);
					p.pos.copy(pos);
					p.pos.y -= 0.55f;
					p.colour.set(1.0f, 0.157f, 0.024f);
					p.blendAdditive = true;
					p.lifeDecay = 5.7f + (0.8f * i);
				}
				break;
			}
			
			// Every particle is placed at the centre of a grid cell derived from pos rather than
			// at pos itself.
			case ID_SMASHTILE:
			{
				// A cast to int truncates toward zero. pos (3.7, 5.2) gives x 3.5 and y (int) 4.4
				// + 0.5 = 4.5, while an x of -0.3 also gives 0.5.
				float x = (int) pos.x + 0.5f;
				float y = (int) (pos.y - 0.8f) + 0.5f;
				
				for(i = 0; i < 6; i++)
				{
					p = allocateParticle();
					if(p == null)
						return;
					
					// Six tinted tile-5 pieces fly out in random directions with a random spin.
					p.textureID = 5;
					p.size = 0.95f;
					p.sizeDelta = 0.75f;
					p.pos.copy(pos);
					p.pos.x = x;
					p.pos.y = y;
					p.colour.set(1.4f, 0.2198f, 0.0336f);
					p.rotateVel.z = -60.0f + (float) Math.random() * 120.0f;
					p.vel.x = -2.0f + (float) Math.random() * 4.0f;
					p.vel.y = -2.0f + (float) Math.random() * 4.0f;
					// After this shift, vertical speed falls in [-2.4, 1.6), so more pieces head
					// downward.
					p.vel.y -= 0.4f;
					// Decay in [0.8, 1.6) gives each piece a lifetime between about 0.63 and 1.25
					// time units.
					p.lifeDecay = 0.8f + ((float) Math.random() * 0.8f);
				}
				
				for(i = 0; i < 4; i++)
				{
					p = allocateParticle();
					if(p == null)
						return;
					
					p.textureID = 0;
					p.size = 1.5f;
					p.sizeDelta = 0.8f;
					p.pos.copy(pos);
					p.pos.x = x;
					p.pos.y = y;
					// Three streaks tilted 80° sit at y offsets of -0.1, 0 and +0.1; the fourth is
					// tilted 10° and stays centred.
					p.rotate.x = i == 3 ? 10.0f : 80.0f;
					p.colour.set(1.0f, 0.157f, 0.024f);
					if(i != 3)
						p.pos.y += 0.1f * ((float) i - 1.0f);
					p.blendAdditive = true;
				}
				
				p = allocateParticle();
				if(p == null)
					return;
				p.textureID = 4;
				p.size = 1.7f;
				p.sizeDelta = 3.7f;
				p.pos.copy(pos);
				p.pos.x = x;
				p.pos.y = y;
				p.colour.set(0.8f, 0.8f, 0.8f);
				p.lifeDecay = 1.2f;
				
				p = allocateParticle();
				if(p == null)
					return;
				p.textureID = 9;
				p.size = 0.65f;
				p.sizeDelta = 5.7f;
				p.pos.copy(pos);
				p.pos.x = x;
				p.pos.y = y;
				p.life = 1.5f;
				// Scaling by 0.35 gives a dim red of about (0.35, 0.055, 0.008).
				p.colour.set(1.0f, 0.157f, 0.024f).multiply(0.35f);
				// Spin falls in [-70, -60) degrees per time unit; the later glow at 913 spins the
				// other way, in [70, 100).
				p.rotateVel.z = -70.0f + (float) Math.random() * 10.0f;
				p.blendAdditive = true;
				p.lifeDecay = 2.0f;
				
				p = allocateParticle();
				if(p == null)
					return;
				p.textureID = 4;
				p.size = 1.7f;
				p.sizeDelta = 0.7f;
				p.pos.copy(pos);
				p.pos.x = x;
				p.pos.y = y;
				p.lifeDecay = 1.0f;
				p.blendAdditive = true;
				p.colour.set(1.75f, 0.74725f, 0.590975f);
				
				p = allocateParticle();
				if(p == null)
					return;
				p.textureID = 4;
				p.size = 0.65f;
				p.sizeDelta = 0.7f;
				p.pos.copy(pos);
				p.pos.x = x;
				p.pos.y = y;
				p.lifeDecay = 0.8f;
				p.blendAdditive = true;
				p.rotateVel.z = 70.0f + (float) Math.random() * 30.0f;
				p.colour.set(1.45f, 1.45f, 1.45f);
				
				p = allocateParticle();
				if(p == null)
					return;
				p.textureID = 4;
				p.size = 0.4f;
				p.sizeDelta = 0.6f;
				p.pos.copy(pos);
				p.pos.x = x;
				p.pos.y = y;
				p.lifeDecay = 0.6f;
				p.blendAdditive = true;
				p.colour.set(1.75f, 0.74725f, 0.590975f);
				
				break;
			}
			
			// Four spinning bursts, sixteen tumbling shards, and several rings and glows: 26
			// particles in all.
			case ID_FREEZEBLAST:
			{
				for(i = 0; i < 4; i++)
				{
					p = allocateParticle();
					if(p == null)
						return;
					
					// ID_DASHSTAR is used here as tile 2; the shards below use ID_FREEZEBLAST as
					// tile 3.
					p.textureID = ID_DASHSTAR;
					p.size = 2.0f;
					p.sizeDelta = 12.7f;
					p.pos.copy(pos);
					p.life = 1.2f;
					p.rotateVel.z = -60.0f + (float) Math.random() * 120.0f;
					p.colour.set(1.0f, 1.0f, 1.0f);
					p.blendAdditive = true;
					p.lifeDecay = 2.5f;
				}
				
				for(i = 0; i < 16; i++)
				{
					p = allocateParticle();
					if(p == null)
						return;
					
					p.textureID = ID_FREEZEBLAST;
					p.size = 0.25f;
					p.sizeDelta = 0.9f;
					p.pos.copy(pos);
					p.life = 0.7f;
					// Shard velocity falls in [-2.4, 2.4) on each axis. Spin on all three axes
					// means renderFXParticle applies all three rotations.
					p.vel.x = -2.4f + (float) Math.random() * 4.8f;
					p.vel.y = -2.4f + (float) Math.random() * 4.8f;
					p.rotateVel.x = -120.0f + (float) Math.random() * 240.0f;
					p.rotateVel.y = -120.0f + (float) Math.random() * 240.0f;
					p.rotateVel.z = -120.0f + (float) Math.random() * 240.0f;
					p.colour.set(1.0f, 1.0f, 1.0f);
					p.blendAdditive = true;
					p.lifeDecay = 0.8f;
				}
				
				p = allocateParticle();
				if(p == null)
					return;
				p.textureID = 9;
				p.size = 0.5f;
				p.sizeDelta = 6.8f;
				p.pos.copy(pos);
				p.life = 1.7f;
				p.colour.set(1.0f, 1.0f, 1.0f);
				p.blendAdditive = true;
				p.lifeDecay = 2.5f;
				
				p = allocateParticle();
				if(p == null)
					return;
				p.textureID = 9;
				p.size = 0.5f;
				p.sizeDelta = 12.9f;
				p.pos.copy(pos);
				p.life = 0.7f;
				p.colour.set(0.498f, 0.965f, 0.929f);
				p.blendAdditive = true;
				p.lifeDecay = 1.5f;
				
				p = allocateParticle();
				if(p == null)
					return;
				p.textureID = 9;
				p.size = 0.5f;
				p.sizeDelta = 4.1f;
				p.pos.copy(pos);
				p.rotate.x = 90.0f;
				p.rotate.y = 90.0f;
				p.colour.set(0.75f, 0.75f, 0.75f);
				p.life = 0.5f;
				p.blendAdditive = true;
				
				p = allocateParticle();
				if(p == null)
					return;
				p.textureID = 4;
				p.size = 1.5f;
				p.sizeDelta = 0.8f;
				p.pos.copy(pos);
				p.lifeDecay = 0.8f;
				p.blendAdditive = true;
				p.colour.set(0.75f, 0.75f, 0.75f);
				
				p = allocateParticle();
				if(p == null)
					return;
				p.textureID = 4;
				p.size = 1.0f;
				p.sizeDelta = 0.9f;
				p.pos.copy(pos);
				p.lifeDecay = 0.9f;
				p.blendAdditive = true;
				p.colour.set(0.212f, 0.941f, 0.886f);
				
				p = allocateParticle();
				if(p == null)
					return;
				p.textureID = 4;
				p.size = 0.4f;
				p.sizeDelta = 1.0f;
				p.pos.copy(pos);
				p.lifeDecay = 1.0f;
				p.blendAdditive = true;
				p.colour.set(1.45f, 1.45f, 1.45f);
				break;
			}
			
			// Collapsing version of the EMP blast. Almost every size shrinks, and two dark purple
			// bursts are normal-blended, so they darken what lies behind them.
			case ID_EMPBLAST2:
			{
				for(i = 0; i < 2; i++)
				{
					p = allocateParticle();
					if(p == null)
						return;
					
					p.textureID = ID_DASHSTAR;
					p.size = 10.0f;
					p.sizeDelta = -17.7f;
					p.pos.copy(pos);
					p.life = 1.2f;
					p.rotateVel.z = -60.0f + (float) Math.random() * 120.0f;
					p.colour.set(0.208f, 0.02400f, 0.4200f);
					p.blendAdditive = false;
					p.lifeDecay = 2.5f;
				}
				
				p = allocateParticle();
				if(p == null)
					return;
				p.textureID = 9;
				p.size = 4.5f;
				p.sizeDelta = -12.8f;
				p.pos.copy(pos);
				p.life = 1.7f;
				p.colour.set(1.0f, 1.0f, 1.0f);
				p.blendAdditive = true;
				p.lifeDecay = 4.5f;
				
				p = allocateParticle();
				if(p == null)
					return;
				p.textureID = 9;
				p.size = 5.5f;
				p.sizeDelta = -21.9f;
				p.pos.copy(pos);
				p.life = 0.7f;
				p.colour.set(0.537f, 0.263f, 0.847f);
				p.blendAdditive = true;
				p.lifeDecay = 3.5f;
				
				p = allocateParticle();
				if(p == null)
					return;
				p.textureID = 9;
				p.size = 3.5f;
				p.sizeDelta = -10.1f;
				p.pos.copy(pos);
				p.rotate.x = 90.0f;
				p.rotate.y = 90.0f;
				p.colour.set(0.75f, 0.75f, 0.75f);
				p.lifeDecay = 2.5f;
				p.life = 0.5f;
				p.blendAdditive = true;
				
				p = allocateParticle();
				if(p == null)
					return;
				p.textureID = 4;
				p.size = 1.5f;
				p.sizeDelta = -1.8f;
				p.pos.copy(pos);
				p.lifeDecay = 0.8f;
				p.blendAdditive = true;
				p.colour.set(0.702f, 0.514f, 0.918f);
				// lifeDecay is assigned twice; the later value, 2.5, is the one in effect.
				p.lifeDecay = 2.5f;
				
				p = allocateParticle();
				if(p == null)
					return;
				p.textureID = 4;
				p.size = 1.1f;
				p.sizeDelta = -0.9f;
				p.pos.copy(pos);
				p.lifeDecay = 0.9f;
				p.blendAdditive = true;
				p.colour.set(0.537f, 0.263f, 0.847f);
				
				p = allocateParticle();
				if(p == null)
					return;
				p.textureID = 4;
				p.size = 1.0f;
				p.sizeDelta = -1.0f;
				p.pos.copy(pos);
				p.lifeDecay = 1.0f;
				// Normal blend, so this colour is not faded by life, and the 1.45 values go to the
				// shader as they are.
				p.blendAdditive = false;
				p.colour.set(1.45f, 1.45f, 1.45f);
				break;
			}
			
			// Expanding version of the EMP blast: four spinning bursts, three rings and three
			// glows, all additive.
			case ID_EMPBLAST:
			{
				for(i = 0; i < 4; i++)
				{
					p = allocateParticle();
					if(p == null)
						return;
					
					p.textureID = ID_DASHSTAR;
					p.size = 2.0f;
					p.sizeDelta = 12.7f;
					p.pos.copy(pos);
					p.life = 1.2f;
					// Spin falls in [-80, 80) degrees per time unit, wider than the freeze blast's
					// range.
					p.rotateVel.z = -80.0f + (float) Math.random() * 160.0f;
					p.colour.set(1.0f, 1.0f, 1.0f);
					p.blendAdditive = true;
					p.lifeDecay = 4.5f;
				}
				
				p = allocateParticle();
				if(p == null)
					return;
				p.textureID = 9;
				p.size = 0.5f;
				p.sizeDelta = 9.8f;
				p.pos.copy(pos);
				p.life = 1.7f;
				p.colour.set(1.0f, 1.0f, 1.0f);
				p.blendAdditive = true;
				p.lifeDecay = 4.5f;
				
				p = allocateParticle();
				if(p == null)
					return;
				p.textureID = 9;
				p.size = 0.5f;
				p.sizeDelta = 21.9f;
				p.pos.copy(pos);
				p.life = 0.7f;
				p.colour.set(0.537f, 0.263f, 0.847f);
				p.blendAdditive = true;
				p.lifeDecay = 3.8f;
				
				p = allocateParticle();
				if(p == null)
					return;
				p.textureID = 9;
				p.size = 0.5f;
				p.sizeDelta = 8.1f;
				p.pos.copy(pos);
				p.rotate.x = 90.0f;
				p.rotate.y = 90.0f;
				p.colour.set(0.75f, 0.75f, 0.75f);
				p.life = 0.5f;
				p.blendAdditive = true;
				
				p = allocateParticle();
				if(p == null)
					return;
				p.textureID = 4;
				p.size = 1.5f;
				p.sizeDelta = 1.5f;
				p.pos.copy(pos);
				p.lifeDecay = 0.8f;
				p.blendAdditive = true;
				p.colour.set(0.75f, 0.75f, 0.75f);
				// As in the collapsing version, the second lifeDecay, 2.5, is the one in effect.
				p.lifeDecay = 2.5f;
				
				p = allocateParticle();
				if(p == null)
					return;
				p.textureID = 4;
				p.size = 1.0f;
				p.sizeDelta = 0.9f;
				p.pos.copy(pos);
				p.lifeDecay = 0.9f;
				p.blendAdditive = true;
				p.colour.set(0.537f, 0.263f, 0.847f);
				
				p = allocateParticle();
				if(p == null)
					return;
				p.textureID = 4;
				p.size = 0.4f;
				p.sizeDelta = 1.0f;
				p.pos.copy(pos);
				p.lifeDecay = 1.0f;
				p.blendAdditive = true;
				p.colour.set(1.45f, 1.45f, 1.45f);
				break;
			}
			
			// small ring adds a growing ring, then also gets the shrinking ring below
			case ID_SMALLRING:
			{
				p = allocateParticle();
				if(p == null)
					return;
				p.textureID = 9;
				p.size = 0.25f;
				p.sizeDelta = 1.6f;
				p.pos.copy(pos);
				p.life = 1.7f;
				// The ring takes the caller's tint, or white when none was passed.
				p.colour.copy(colour);
				p.blendAdditive = true;
				p.lifeDecay = 1.8f;
			}
			
			// Reached on its own, this adds only the shrinking ring. It lives 0.8 / 1.8 ≈ 0.44
			// time units and shrinks from 1.5 to about 0.66.
			case ID_REVERSERING:
			{
				p = allocateParticle();
				if(p == null)
					return;
				p.textureID = 9;
				p.size = 1.5f;
				p.sizeDelta = -1.9f;
				p.pos.copy(pos);
				p.life = 0.8f;
				p.colour.copy(colour);
				p.blendAdditive = true;
				p.lifeDecay = 1.8f;
				break;
			}
			
			// Two tinted additive waves: a slow one lasting 0.68 time units and a fast one lasting
			// about 0.47.
			case ID_RING:
			{
				// wave
				p = allocateParticle();
				if(p == null)
					return;
				p.textureID = 9;
				p.size = 0.5f;
				p.sizeDelta = 2.8f;
				p.pos.copy(pos);
				p.life = 1.7f;
				p.colour.copy(colour);
				p.blendAdditive = true;
				p.lifeDecay = 2.5f;
				
				p = allocateParticle();
				if(p == null)
					return;
				p.textureID = 9;
				p.size = 0.5f;
				p.sizeDelta = 6.9f;
				p.pos.copy(pos);
				p.life = 0.7f;
				p.colour.copy(colour);
				p.blendAdditive = true;
				p.lifeDecay = 1.5f;
				break;
			}
			
			// Three red rings stacked at y offsets of -0.15, 0 and +0.15, growing at 0.5, 0.8 and
			// 1.1, plus one glow.
			case ID_HAMMERFALL:
			{
				for(i = 0; i < 3; i++)
				{
					p = allocateParticle();
					if(p == null)
						return;
					p.textureID = 9;
					p.size = 0.7f;
					p.sizeDelta = 0.5f + i * 0.3f;
					p.pos.copy(pos);
					p.rotate.x = 90.0f;
					p.colour.set(0.7f, 0.1099f, 0.0168f);
					p.pos.y += 0.15f * ((float) i - 1.0f);
					p.blendAdditive = true;
				}
				
				p = allocateParticle();
				if(p == null)
					return;
				p.textureID = 4;
				p.size = 1.5f;
				p.sizeDelta = 0.4f;
				p.pos.copy(pos);
				p.lifeDecay = 1.2f;
				p.blendAdditive = true;
				p.colour.set(0.7f, 0.1099f, 0.0168f);
				
				break;
			}
		}
	}
	
	/**
	 * Integrates every live particle one step at a time. Freeing inside the loop is fine because
	 * the loop walks the array, not the free list.
	 */
	public static void step(float stepTime)
	{
		int i;
		Particle p;
		
		for(i = 0; i < MAX_PARTICLES; i++)
		{
			if(!particles[i].used)
				continue;
			
			p = particles[i];
			// Velocity is scaled in the shared scratch vector, so vel keeps its rate per unit of
			// time.
			vTemp.copy(p.vel).multiply(stepTime);
			p.pos.add(vTemp);
			
			vTemp.copy(p.rotateVel).multiply(stepTime);
			p.rotate.add(vTemp);
			
			// Size is not clamped. A negative sizeDelta can take it below zero before life runs
			// out.
			p.size += p.sizeDelta * stepTime;
			
			p.life -= p.lifeDecay * stepTime;
			// For example, life 1.0 with decay 1.2 and a step time of 1/60 reaches zero after 50
			// steps.
			if(p.life <= 0.0f)
			{
				freeParticle(p);
			}
		}
	}
	
	/**
	 * Depth testing is switched off while particles draw and switched back on at the end, whatever
	 * its state was on entry.
	 */
	public static void render()
	{
		int i;
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		
		// render normal particles first
		for(i = 0; i < MAX_PARTICLES; i++)
		{
			if(!particles[i].used)
				continue;
			
			// Normal particles are drawn with whichever blend function is active on entry.
			if(particles[i].blendAdditive)
				continue;
			
			renderFXParticle(particles[i]);
		}
		
		// now render additive blended ones on top
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
		
		for(i = 0; i < MAX_PARTICLES; i++)
		{
			if(!particles[i].used)
				continue;
			if(!particles[i].blendAdditive)
				continue;
			renderFXParticle(particles[i]);
		}
		
		// Sets the usual alpha blending back for whatever draws next.
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
	}
	
	/**
	 * Draws one quad centred between the two points, stretched along x by their distance plus 0.5.
	 * vertFlip negates the x scale to mirror the texture. The alpha is scaled by 0.4 and capped at
	 * 0.875, so the cap applies from alpha 2.1875 upward.
	 */
	public static void renderFXTrail(GLVector startPos, GLVector endPos, float alpha, boolean vertFlip)
	{
		GLMatrix.GLMatrixStack worldMatrixStack = engine.worldMatrixStack;
		GLShader.ShaderGlobalSemantics shaderSem = engine.shaderSem;
		GLShader defParticleShader = engine.defaultParticleShader;
		
		// GLUtil.tempVector[0] and [2] are overwritten here, so callers must not keep values in
		// them across this call.
		GLVector diff = GLUtil.tempVector[0].copy(startPos).subtract(endPos);
		GLVector center = GLUtil.tempVector[2].copy(startPos).add(endPos).multiply(0.5f);
		// Points (0,0,0) and (3,4,0) are 5 apart, so len is 5.5 and the x scale is 2.75.
		float len = (diff.length() + 0.5f);
		
		float trailAlpha = 0.4f * alpha;
		if(trailAlpha > 0.875f)
			trailAlpha = 0.875f;
		
		worldMatrixStack.pushMatrix();
		
		worldMatrixStack.translate(center.x, center.y, center.z);
		// Only translation and scale are applied, so the strip's long axis stays on the world x
		// axis and len sets only its length.
		worldMatrixStack.scale((!vertFlip ? 0.5f : -0.5f) * len, 0.5f, 0.5f);
		
		worldMatrixStack.commit(shaderSem);
		defParticleShader.apply();
		defParticleShader.setGlobalSemantics(shaderSem);
		// Offset (0,0) with size 1 maps the whole trail texture rather than one tile.
		defParticleShader.setVector("offsetUVW", 0.0f, 0.0f, 1.0f, 1.0f);
		defParticleShader.setVector("colour", 1.0f, 1.0f, 1.0f, trailAlpha);
		defParticleShader.setTexture("diffuseTileTexture", trailTexture);
		// Both layers are drawn with the same transform and alpha, the second texture over the
		// first.
		GLPrimitives.fquad();
		defParticleShader.setTexture("diffuseTileTexture", trail2Texture);
		GLPrimitives.fquad();
		
		worldMatrixStack.popMatrix();
	}
	
	/**
	 * Skips null, free, expired and negative-tile particles. It then positions, scales and rotates
	 * one quad and tints it.
	 */
	protected static void renderFXParticle(Particle p)
	{
		if(p == null || !p.used || p.life <= 0.0f || p.textureID < 0)
			return;
		
		GLMatrix.GLMatrixStack worldMatrixStack = engine.worldMatrixStack;
		GLShader.ShaderGlobalSemantics shaderSem = engine.shaderSem;
		GLShader defParticleShader = engine.defaultParticleShader;
		
		// get uvs
		float setW = (1.0f / TILESET_STRIDE);
		
		// Tile 9 gives u = 1 × 0.25 = 0.25 and v = 2 × 0.25 = 0.5, with tile width 0.25.
		currentUVTemp.x = ((p.textureID % TILESET_STRIDE)) * setW;
		currentUVTemp.y = ((p.textureID / TILESET_STRIDE)) * setW;
		currentUVTemp.z = setW;
		
		worldMatrixStack.pushMatrix();
		worldMatrixStack.translate(p.pos.x, p.pos.y, p.pos.z);
		worldMatrixStack.scale(p.size, p.size, p.size);
		
		// The rotations are skipped when all three angles are zero. Otherwise they apply about x,
		// then y, then z.
		if(p.rotate.length() > 0.0f)
		{
			worldMatrixStack.rotate(p.rotate.x, 1, 0, 0);
			worldMatrixStack.rotate(p.rotate.y, 0, 1, 0);
			worldMatrixStack.rotate(p.rotate.z, 0, 0, 1);
		}
		
		// The matrix is committed to the shared semantics before the shader applies and reads
		// them.
		worldMatrixStack.commit(shaderSem);
		
		defParticleShader.apply();
		
		defParticleShader.setGlobalSemantics(shaderSem);
		defParticleShader.setVector("offsetUVW", currentUVTemp);
		defParticleShader.setTexture("diffuseTileTexture", effectsTexture);
		
		// For additive particles the colour is multiplied by life, so colour 0.75 at life 0.5
		// gives 0.375. A life above 1.0, such as 1.7, brightens the particle at first.
		if(p.blendAdditive)
			defParticleShader.setVector("colour", p.colour.x * p.life, p.colour.y * p.life, p.colour.z * p.life, p.life);
		else
			defParticleShader.setVector("colour", p.colour.x, p.colour.y, p.colour.z, p.life);
		
		GLPrimitives.fquad();
		worldMatrixStack.popMatrix();
	}
	
	/**
	 * Returns every live particle to the pool. Free ones are skipped, so afterwards the free list
	 * holds each slot exactly once.
	 */
	public static void clear()
	{
		for(int i = 0; i < MAX_PARTICLES; i++)
			freeParticle(particles[i]);
	}
}
