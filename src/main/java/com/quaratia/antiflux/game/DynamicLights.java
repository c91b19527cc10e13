/*
 * Keeps a fixed pool of four point lights in static parallel arrays and feeds them to a shader as
 * four-component vectors. Init must run first because it allocates the vectors that every other
 * method writes into. step fades each light's life and falloff, AddLight reuses the slot with the
 * least life, StaticLight pins slot 3, and Reset zeroes every slot.
 */
package com.quaratia.antiflux.game;

import com.quaratia.antiflux.engine.GLShader;
import com.quaratia.antiflux.engine.GLUtil;
import com.quaratia.antiflux.engine.GLVector;

public class DynamicLights
{
	public static final int MAX_DYNAMIC_LIGHTS = 4;
	
	static GLVector[] lightPos = new GLVector[MAX_DYNAMIC_LIGHTS];	// light source position
	static GLVector[] lightCol = new GLVector[MAX_DYNAMIC_LIGHTS];	// light source colour
	static float[] lightIntensity = new float[MAX_DYNAMIC_LIGHTS];	// light source strength
	static float[] lightFalloff = new float[MAX_DYNAMIC_LIGHTS];	// light source falloff
	/**
	 * AddLight sets life to 1, and life then scales the intensity sent to the shader until it
	 * decays to 0.
	 */
	static float[] lightLife = new float[MAX_DYNAMIC_LIGHTS];
	static float[] lightLifeDelta = new float[MAX_DYNAMIC_LIGHTS];
	static float[] lightFalloffDelta = new float[MAX_DYNAMIC_LIGHTS];

	public static void Init()
	{
		// Create and clear all light slots
		for (int light=0; light<MAX_DYNAMIC_LIGHTS; ++light)
		{
			lightPos[light] = new GLVector();
			lightCol[light] = new GLVector();
			
			lightIntensity[light] = 0.0f;
			lightFalloff[light] = 0.0f;
			lightLife[light] = 0.0f;
			lightLifeDelta[light] = 0.0f;
			lightFalloffDelta[light] = 0.0f;
		}
	}

	public static void setShaderParams(GLShader shader, GameMap.MapShaderInfo _map)
	{
		for (int light=0; light<MAX_DYNAMIC_LIGHTS; ++light)
		{
			GLUtil._assert(shader != null);
			// The w component of the position carries the falloff.
			shader.setVector(_map.lightPos[light], lightPos[light].x,lightPos[light].y,lightPos[light].z,lightFalloff[light]);
			// Intensity is scaled by min(1, life): a light at life 0.5 renders at half strength,
			// while StaticLight's life of 2000000 stays at full strength.
			shader.setVector(_map.lightCol[light], lightCol[light].x,lightCol[light].y,lightCol[light].z,lightIntensity[light]*Math.min(1.0f,lightLife[light]));
		}
	}
	
	public static void step(float dt)
	{
		for (int light=0; light<MAX_DYNAMIC_LIGHTS; ++light)
		{
			// Per tick: reduce light life
			if (lightLife[light] > 0.0f)
			{
				// Life decays in proportion to dt, so with lifeFactor 1 a fresh light fades out in
				// one second.
				lightLife[light] -= lightLifeDelta[light]*dt;
			}
			if (lightLife[light] < 0.0f)
			{
				lightLife[light] = 0.0f;
			}
	
			// Per tick: reduce light falloff
			if (lightFalloff[light] > 0.0f)
			{
				// Falloff changes by a fixed amount per call, not scaled by dt. A negative delta,
				// such as the -0.001 from the six-argument AddLight, makes falloff grow instead.
				lightFalloff[light] -= lightFalloffDelta[light];
			}
			if (lightFalloff[light] < 0.0f)
			{
				lightFalloff[light] = 0.0f;
			}
		}
	}
	
	// Spawn a new light in the slot with the least life remaining
	public static void AddLight(float r, float g, float b, float x, float y, float z, float intensity, float falloff, float lifeFactor, float falloffDelta)
	{
		// Slot 3's static life of 2000000 is never below this start value, so a static light is
		// not replaced. On a tie, the lowest index wins.
		float smallestLife = 1000000.0f;
		int smallestLife_light = 0;
		for (int light=0; light<MAX_DYNAMIC_LIGHTS; ++light)
		{
			if (lightLife[light] < smallestLife)
			{
				smallestLife = lightLife[light];
				smallestLife_light = light;
			}
		}

		int light = smallestLife_light;

		lightPos[light].set(x,y,z);
		lightCol[light].set(r,g,b);
		lightIntensity[light] = intensity;
		lightFalloff[light] = falloff;
		lightLife[light] = 1.0f;
		lightLifeDelta[light] = lifeFactor;
		lightFalloffDelta[light] = falloffDelta;
	}

	public static void AddLight(float r, float g, float b, float x, float y, float z, float intensity, float falloff)
	{
		AddLight(r,g,b,x,y,z,intensity,falloff,1.0f,0.02f);
	}

	public static void AddLight(float r, float g, float b, float x, float y, float z)	
	{
		AddLight(r,g,b,x,y,z,4096.0f,18.7f,1.0f,-1.0f*0.001f);
	}

	public static void StaticLight(float r, float g, float b, float x, float y, float z, float intensity, float falloff)
	{
		// Slot 3 is the last slot, and its zero deltas stop step from fading it.
		int light = 3;
		
		lightPos[light].set(x,y,z);
		lightCol[light].set(r,g,b);
		lightIntensity[light] = intensity;
		lightFalloff[light] = falloff;
		lightLife[light] = 2000000.0f;
		lightLifeDelta[light] = 0.0f;
		lightFalloffDelta[light] = 0.0f;		
	}

	public static void Reset()
	{
		for (int light=0; light<MAX_DYNAMIC_LIGHTS; ++light)
		{
			lightPos[light].set(0,0,0);
			lightCol[light].set(0,0,0);
			lightIntensity[light] = 0.0f;
			lightFalloff[light] = 0.0f;
			lightLife[light] = 0.0f;
			lightLifeDelta[light] = 0.0f;	
			lightFalloffDelta[light] = 0.0f;
		}
	}	
}
