/*
 * Draws a map's background and supplies per-environment lighting constants chosen by backdrop
 * filename. load lazily builds the two shaders, loads the base texture and picks the optional
 * parallax layers. loadWeather resets and configures up to four scrolling weather layers. step
 * advances their texture offsets over time. render draws the base layer, the parallax layers, then
 * the weather layers with blending on and depth off, then restores the GL state.
 */
package com.quaratia.antiflux.game;

import android.opengl.GLES20;
import android.util.Log;

import com.quaratia.antiflux.EngineMain;
import com.quaratia.antiflux.engine.GLMatrix;
import com.quaratia.antiflux.engine.GLPrimitives;
import com.quaratia.antiflux.engine.GLShader;
import com.quaratia.antiflux.engine.GLTexture;
import com.quaratia.antiflux.engine.GLUtil;
import com.quaratia.antiflux.engine.GLVector;
import com.quaratia.antiflux.engine.GLVertexBuffer;

public class Backdrop
{
	// CONSTANTS
	private static final int	MAX_WEATHER_LAYERS			= 4;

	private static final String	BACKDROP_SHADER				= "backdropShader.glsl";
	private static final String	WEATHER_SHADER				= "weatherShader.glsl";

	// DATA
	EngineMain					engine						= null;
	/**
	 * Base layer; backgroundEnabled gates everything render draws, including weather.
	 */
	GLTexture					backdropTexture				= new GLTexture();
	GLTexture					backdropTextureLayer1		= new GLTexture();
	GLTexture					backdropTextureLayer2		= new GLTexture();

	GLShader					backdropShader				= null;
	GLShader					weatherShader				= null;
	GLVertexBuffer				backdropQuad				= null;
	boolean						backgroundEnabled			= false;
	boolean						backgroundLayer1Enabled		= false;
	boolean						backgroundLayer2Enabled		= false;
	/**
	 * Fraction of map height where background layers are centred; loadWeather resets it to 0 and
	 * snow sets 0.5.
	 */
	float						yoffset						= 0.0f;
	/**
	 * Horizontal stretch for background layers; 2 for desert weather, otherwise 1.
	 */
	float						xSizeFactor					= 1.0f;
	/**
	 * Sent as fade.x for the base layer only; the parallax layers use fixed 0.8 and 1.0.
	 */
	float						layer0Fade					= 0.6f;

	GLTexture[]					weatherTexture				= new GLTexture[MAX_WEATHER_LAYERS];
	boolean[]					weatherEnabled				= new boolean[MAX_WEATHER_LAYERS];
	/**
	 * Sent whole as uvParams; loadWeather multiplies x by 10, and step advances all three
	 * components by weatherDisplacement.
	 */
	GLVector[]					weatherOffset				= new GLVector[MAX_WEATHER_LAYERS];
	/**
	 * Offset change per 1000 units of timeDelta, applied in step.
	 */
	GLVector[]					weatherDisplacement			= new GLVector[MAX_WEATHER_LAYERS];
	/**
	 * render reads only layer 0's flag, which picks one blend mode for all weather layers.
	 */
	boolean[]					weatherBlendAdditive		= new boolean[MAX_WEATHER_LAYERS];

	/**
	 * Sent as specialfx to the base and parallax layers; weather layers get fixed ones.
	 */
	public GLVector				specialLighting				= new GLVector(1.0f);
	
	// CONSTRUCTOR
	public Backdrop(EngineMain _engine)
	{
		engine = _engine;
		int i;
		for (i = 0; i < MAX_WEATHER_LAYERS; ++i) {
			weatherTexture[i] = new GLTexture();
			weatherEnabled[i] = false;
			weatherOffset[i] = new GLVector();
			weatherDisplacement[i] = new GLVector();
			weatherBlendAdditive[i] = false;
		}
	}

	// ---------------------------------------------------------------
	// Environment Settings
	// ---------------------------------------------------------------

	public String loadLayeredAssetsForEnvironment(String mapBackdropTextureFilename)
	{
		// Compares the full path with the "backdrops/" prefix, unlike the lighting methods below,
		// which compare bare filenames. Always returns null.
		if (mapBackdropTextureFilename.equals("backdrops/alien1.jpg")) {
			backdropTextureLayer1.load(engine.context, "backdrops/alien1_layer1.png");
			backdropTextureLayer2.load(engine.context, "backdrops/alien1_layer2.png");
			backgroundLayer1Enabled = true;
			backgroundLayer2Enabled = true;
		} else if (mapBackdropTextureFilename.equals("backdrops/alien2.jpg")) {
			backdropTextureLayer1.load(engine.context, "backdrops/alien2_layer1.png");
			backdropTextureLayer2.load(engine.context, "backdrops/alien2_layer2.png");
			backgroundLayer1Enabled = true;
			backgroundLayer2Enabled = true;
		} else if (mapBackdropTextureFilename.equals("backdrops/bunker1.jpg")) {
			backdropTextureLayer1.load(engine.context, "backdrops/bunker1_layer1.png");
			backdropTextureLayer2.load(engine.context, "backdrops/bunker1_layer2.png");
			backgroundLayer1Enabled = true;
			backgroundLayer2Enabled = true;
		} else if (mapBackdropTextureFilename.equals("backdrops/spaceship1.jpg")) {
			backdropTextureLayer1.load(engine.context, "backdrops/spaceship1_layer1.png");
			backdropTextureLayer2.load(engine.context, "backdrops/spaceship1_layer2.png");
			backgroundLayer1Enabled = true;
			backgroundLayer2Enabled = true;
		} else if (mapBackdropTextureFilename.equals("backdrops/ice1.jpg")) {
			backdropTextureLayer1.load(engine.context, "backdrops/ice1_layer1.png");
			backdropTextureLayer2.load(engine.context, "backdrops/ice1_layer2.png");
			backgroundLayer1Enabled = true;
			backgroundLayer2Enabled = true;
		} else if (mapBackdropTextureFilename.equals("backdrops/ice2.jpg")) {
			backdropTextureLayer1.load(engine.context, "backdrops/ice2_layer1.png");
			backdropTextureLayer2.load(engine.context, "backdrops/ice2_layer2.png");
			backgroundLayer1Enabled = true;
			backgroundLayer2Enabled = true;
		} else {
			// Unmatched names free both layers and clear their flags, so a previous map's layers
			// are not drawn.
			backdropTextureLayer1.releaseTexture();
			backdropTextureLayer2.releaseTexture();
			backgroundLayer1Enabled = false;
			backgroundLayer2Enabled = false;
		}
		return null;
	}

	public void setClearColourForEnvironment(String mapBackdropTextureFilename, GLVector col)
	{
		// Unlisted names fall back to grey 0.1.
		if (mapBackdropTextureFilename.equals("alien1.jpg")) {
			col.set(0.00860f, 0.157f, 0.251f);
		} else if (mapBackdropTextureFilename.equals("alien2.jpg")) {
			col.set(0.002f, 0.125f, 0.243f);
		} else if (mapBackdropTextureFilename.equals("bunker1.jpg")) {
			col.set(0.125f, 0.129f, 0.129f);
		} else if (mapBackdropTextureFilename.equals("ice1.jpg")) {
			col.set(0.478f, 0.620f, 0.753f);
		} else if (mapBackdropTextureFilename.equals("ice2.jpg")) {
			col.set(0.192f, 0.231f, 0.325f);
		} else if (mapBackdropTextureFilename.equals("desert.jpg")) {
			col.set(0.780f, 0.973f, 0.957f);
		} else if (mapBackdropTextureFilename.equals("science1.jpg")) {
			col.set(0.306f, 0.310f, 0.329f);
		} else if (mapBackdropTextureFilename.equals("science2.jpg")) {
			col.set(0.306f, 0.310f, 0.329f);
		} else if (mapBackdropTextureFilename.equals("spaceship1.jpg")) {
			col.set(0.055f, 0.055f, 0.102f);
		} else {
			col.set(0.1f);
		}
	}

	// returns the direction and colour of the sunlight
	public void setSunlightForEnvironment(String mapBackdropTextureFilename, GLVector outVector, GLVector outColour)
	{
		if (mapBackdropTextureFilename.equals("desert.jpg")) {
			outColour.set(0.99189997f, 0.98410f, 0.79039997f);
			// The direction is normalised, then scaled to length 5000: (-0.45, -0.35, -0.50) has
			// length about 0.758, giving roughly (-2968, -2308, -3298).
			outVector.set(-0.45f, -0.35f, -0.50f).normalize().multiply(5000.0f);
		} else if (mapBackdropTextureFilename.equals("science1.jpg")) {
			outColour.set(0.89180005f, 0.90999997f, 0.95339996f);
			outVector.set(+0.35f, +0.25f, +0.16f).normalize().multiply(5000.0f);
		} else if (mapBackdropTextureFilename.equals("science2.jpg")) {
			outColour.set(0.89180005f, 0.90999997f, 0.95339996f);
			outVector.set(+0.35f, +0.25f, +0.16f).normalize().multiply(5000.0f);
		} else if (mapBackdropTextureFilename.equals("ice1.jpg")) {
			// Colour components may exceed 1 here.
			outColour.set(1.53180f, 1.1285999f, 0.55079997f);
			outVector.set(-0.35f, +0.65f, -0.80f).normalize().multiply(5000.0f);
		} else if (mapBackdropTextureFilename.equals("ice2.jpg")) {
			outColour.set(0.31875f, 0.33875f, 0.56375f);
			outVector.set(+0.12f, +0.25f, -0.80f).normalize().multiply(5000.0f);
		} else if (mapBackdropTextureFilename.equals("alien1.jpg")) {
			outColour.set(1.47600f, 1.0871999f, 0.26820f);
			outVector.set(-0.45f, +0.15f, -0.80f).normalize().multiply(5000.0f);
		} else if (mapBackdropTextureFilename.equals("alien2.jpg")) {
			outColour.set(1.47600f, 1.0871999f, 0.26820f);
			outVector.set(-0.45f, +0.15f, -0.80f).normalize().multiply(5000.0f);
		} else {
			// Unlisted environments get zero direction and zero colour.
			outVector.set(0.0f);
			outColour.set(0.0f);
		}
	}

	public float getEnvironmentDiffuseColour(String mapBackdropTextureFilename)
	{
		// Unlisted environments keep full diffuse 1.0.
		float diff = 1.0f;
		if (mapBackdropTextureFilename.equals("ice1.jpg")) {
			diff = 0.385f;
		} else if (mapBackdropTextureFilename.equals("ice2.jpg")) {
			diff = 0.485f;
		} else if (mapBackdropTextureFilename.equals("science1.jpg")) {
			diff = 0.65f;
		} else if (mapBackdropTextureFilename.equals("science2.jpg")) {
			diff = 0.65f;
		} else if (mapBackdropTextureFilename.equals("desert.jpg")) {
			diff = 0.80f;
		} else if (mapBackdropTextureFilename.equals("alien1.jpg")) {
			diff = 0.90f;
		} else if (mapBackdropTextureFilename.equals("alien2.jpg")) {
			diff = 0.90f;
		}
		return diff;
	}

	/**
	 * Builds a new vector on each call; unlisted names get white.
	 */
	public static GLVector getEnvironmentAmbientColour(String mapBackdropTextureFilename)
	{
		if (mapBackdropTextureFilename.equals("spaceship1.jpg")) {
			return new GLVector(0.5f, 0.0f, 1.8f);
		} else if (mapBackdropTextureFilename.equals("desert.jpg")) {
			return new GLVector(1.3210801f, 1.58922f, 1.8344699f);
		} else if (mapBackdropTextureFilename.equals("science1.jpg")) {
			return new GLVector(0.595f, 0.8398f, 0.6341f);
		} else if (mapBackdropTextureFilename.equals("science2.jpg")) {
			return new GLVector(0.595f, 0.8398f, 0.6341f);
		} else if (mapBackdropTextureFilename.equals("ice1.jpg")) {
			return new GLVector(0.95399994f, 0.99639994f, 1.06f);
		} else if (mapBackdropTextureFilename.equals("ice2.jpg")) {
			return new GLVector(0.495f, 0.517f, 0.55f);
		} else if (mapBackdropTextureFilename.equals("alien1.jpg")) {
			return new GLVector(0.6312001f, 1.3656001f, 1.4304001f);
		} else if (mapBackdropTextureFilename.equals("alien2.jpg")) {
			return new GLVector(0.6312001f, 1.3656001f, 1.4304001f);
		} else {
			return new GLVector(1.0f, 1.0f, 1.0f);
		}
	}

	// ---------------------------------------------------------------
	// Resource Management
	// ---------------------------------------------------------------

	// loads a map's backdrop layers
	public void load(String mapBackdropTextureFilename)
	{
		// The shaders are created once, on the first load with an engine, and reused by later
		// loads.
		if (backdropShader == null && engine != null) {
			backdropShader = new GLShader();
			backdropShader.load(engine.context, BACKDROP_SHADER);
			weatherShader = new GLShader();
			weatherShader.load(engine.context, WEATHER_SHADER);
		}

		// If no map backdrop texture specified, then disable the backdrop.
		if (mapBackdropTextureFilename == null || mapBackdropTextureFilename.isEmpty()) {
			backdropTexture.releaseTexture();
			backdropTextureLayer1.releaseTexture();
			backdropTextureLayer2.releaseTexture();
			backgroundEnabled = false;
			return;
		}

		// Load the (base) background layer:
		backdropTexture.load(engine.context, mapBackdropTextureFilename);
		backgroundEnabled = true;

		// Load the optional parallax-scrolling layers (if they exist):
		loadLayeredAssetsForEnvironment(mapBackdropTextureFilename);
	}

	// Load weather on the backdrop (snow, sandstorm etc)
	public void loadWeather(String environmentName, String weatherName)
	{
		// These shared parameters are reset on every call so one map's weather does not carry into
		// the next.
		yoffset = 0.0f;
		xSizeFactor = 1.0f;
		layer0Fade = 0.6f;

		// First - clear all other weather:
		int i;
		for (i = 0; i < MAX_WEATHER_LAYERS; ++i) {
			weatherTexture[i].releaseTexture();
			weatherEnabled[i] = false;
			// Disabled layers get x = 1, which the final loop turns into 10.
			weatherOffset[i].set(1.0f, 0.0f, 0.0f);
			weatherDisplacement[i].reset();
			weatherBlendAdditive[i] = false;
		}

		// Build new filenames to load the weather effects:
		if (weatherName.equals("snow")) {
			for (i = 0; i < 3; ++i) {
				weatherTexture[i].load(engine.context, environmentName + "weather_snow.png");
				weatherEnabled[i] = true;
				// Snow, traced: x starts at 1.0, 2.3 and 3.6 (10, 23 and 36 after scaling).
				// Displacements are (0,3,2), (0,2.5,2.75) and (0,2,3.5). Start y and z are random
				// in [0,1).
				weatherOffset[i].set(1.0f + 1.3f * (float) i, (float) Math.random(), (float) Math.random());
				weatherDisplacement[i].set(0.0f, 3.0f - ((float) i) * 0.5f, 2.0f + ((float) i) * 0.75f);
				weatherBlendAdditive[i] = true;
			}
			yoffset = 0.5f;
		} else if (weatherName.equals("dust")) {
			for (i = 0; i < 2; ++i) {
				weatherTexture[i].load(engine.context, environmentName + "weather_dust.png");
				weatherEnabled[i] = true;
				weatherOffset[i].set(1.1f + (float) i * 2.0f, (float) Math.random(), (float) Math.random());
				weatherDisplacement[i].set(0.0f, 0.5f - 0.3f * ((float) i), -0.8f + (float) i * 0.5f);
			}
		} else if (weatherName.equals("desert")) {
			for (i = 0; i < 2; ++i) {
				weatherTexture[i].load(engine.context, environmentName + "weather_desert.png");
				weatherEnabled[i] = true;
				weatherOffset[i].set(1.1f + (float) i * 2.0f, (float) Math.random(), (float) Math.random());
				// Desert layers scroll far faster than dust: layer 0 moves (18.5, 4.8) and layer 1
				// moves (50.8, 13.3).
				weatherDisplacement[i].set(0.0f, 18.5f + 32.3f * ((float) i), 4.8f + 8.5f * (float) i);
			}
			xSizeFactor = 2.0f;
			layer0Fade = 0.892f;
		} else {
			// An empty name means no weather; any other unknown name is logged, then _panic is
			// called.
			if (!weatherName.isEmpty()) {
				Log.d("Antiflux", "WARNING: Invalid weather name [" + weatherName + "].");
				GLUtil._panic("DEBUG : Invalid map weather name.");
			}
		}

		// Map textures from 0..10 instead of 0..1
		for (i = 0; i < MAX_WEATHER_LAYERS; ++i) {
			weatherOffset[i].x *= 10.0f;
		}
	}

	// ---------------------------------------------------------------
	// Rendering
	// ---------------------------------------------------------------

	// Renders one background layer
	private void renderBackgroundLayer(GLShader backdropShader, float scale, float z, GLTexture tex, float fade)
	{
		GLMatrix.GLMatrixStack worldMatrixStack = engine.worldMatrixStack;

		worldMatrixStack.pushMatrix();
		// Centres the layer horizontally on the map at height × yoffset and depth z. The zero
		// z-scale flattens the quad.
		worldMatrixStack.translate(engine.map.width * 0.5f, engine.map.height * yoffset, z);
		worldMatrixStack.scale(xSizeFactor * scale, scale, 0.0f);
		// The matrix is committed into shaderSem before setGlobalSemantics sends it to the shader.
		worldMatrixStack.commit(engine.shaderSem);

		backdropShader.apply();
		backdropShader.setTexture("mapBackgroundTileTexture", tex);
		backdropShader.setVector("fade", fade, 1.0f, 0.0f, 0.0f);
		backdropShader.setVector("specialfx", specialLighting);
		// uvParams: yz = the map's background offset
		backdropShader.setVector("uvParams", 1.0f, engine.map.BACKGROUND_OFFSET_X, engine.map.BACKGROUND_OFFSET_Y, 0.0f);
		backdropShader.setGlobalSemantics(engine.shaderSem);

		backdropQuad.render();

		worldMatrixStack.popMatrix();
	}

	public void render()
	{
		// render the backdrop.jpg and any weather effects
		if (backgroundEnabled && (GameMain.GFX_DEBUG == -1 || GameMain.GFX_DEBUG == 3)) {
			if (backdropQuad == null) {
				// One unit quad is built on first render and shared by the background and weather
				// layers.
				backdropQuad = GLPrimitives.quad(1.0f);
			}

			GLShader _backdropShader = backdropShader;

			// render any parallax-scrolling layered assets, if they exist in the map texture folder :)
			GLES20.glEnable(GLES20.GL_BLEND);
			// With depth testing and depth writes off, layers simply paint in draw order (z -40,
			// then -30, then -20) and leave the depth buffer unchanged.
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
			GLES20.glDepthMask(false);
			// Source colour is added unscaled and the destination is scaled by one minus source
			// alpha.
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

			renderBackgroundLayer(_backdropShader, 50.0f, -40.0f, backdropTexture, layer0Fade);
			// Parallax layers need graphicsLevel 1 or higher.
			if (backgroundLayer1Enabled && engine.graphicsLevel >= 1) {
				renderBackgroundLayer(_backdropShader, 48.0f, -30.0f, backdropTextureLayer1, 0.80f);
			}
			if (backgroundLayer2Enabled && engine.graphicsLevel >= 1) {
				renderBackgroundLayer(_backdropShader, 46.0f, -20.0f, backdropTextureLayer2, 1.00f);
			}

			// Additive ONE, ONE blending applies when layer 0 is enabled and additive, as snow
			// sets; otherwise standard alpha blending is used.
			if (weatherEnabled[0] && weatherBlendAdditive[0]) {
				GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
			} else {
				GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			}

			_backdropShader = weatherShader;
			int i;
			for (i = 0; i < MAX_WEATHER_LAYERS; ++i) {
				if (!weatherEnabled[i]) {
					continue;
				}

				// graphicsLevel is the same for every layer, so breaking skips all weather at
				// once.
				if (engine.graphicsLevel < 1) {
					break; // no weather layers on low gfx
				}

				GLMatrix.GLMatrixStack worldMatrixStack = engine.worldMatrixStack;

				worldMatrixStack.pushMatrix();
				// Layer i sits at z = -(5 + 10i): -5, -15, -25 and -35, scaled to 180 units
				// square.
				worldMatrixStack.translate(0.0f, 0.0f, -(5.0f + ((float) i) * 10.0f));
				worldMatrixStack.scale(180.0f, 180.0f, 0.0f);
				worldMatrixStack.commit(engine.shaderSem);

				_backdropShader.apply();
				_backdropShader.setTexture("mapBackgroundTileTexture", weatherTexture[i]);
				_backdropShader.setVector("uvParams", weatherOffset[i]);
				// fade.y drops by 0.15 per layer: 1.0, 0.85, 0.7 and 0.55.
				_backdropShader.setVector("fade", 1.0f, 1.0f - 0.15f * ((float) i), 0.0f, 0.0f);
				_backdropShader.setVector("specialfx", 1.0f, 1.0f, 1.0f, 1.0f);
				_backdropShader.setGlobalSemantics(engine.shaderSem);

				backdropQuad.render();

				worldMatrixStack.popMatrix();
			}

			//END: reset to default blend mode
			GLES20.glDisable(GLES20.GL_BLEND);
			GLES20.glDepthMask(true);
			GLES20.glEnable(GLES20.GL_DEPTH_TEST);
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		}
	}

	// ---------------------------------------------------------------
	// Game Logic
	// ---------------------------------------------------------------

	public void step(float timeDelta)
	{
		// Animate all (active) weather effects (e.g. snow, dust, etc)
		int i;
		// All four layers advance, disabled ones too. With snow layer 0 (y displacement 3) and
		// timeDelta 16, y grows by 3 × 16 × 0.001 = 0.048.
		for (i = 0; i < MAX_WEATHER_LAYERS; ++i) {
			weatherOffset[i].x += weatherDisplacement[i].x * timeDelta * 0.001f;
			weatherOffset[i].y += weatherDisplacement[i].y * timeDelta * 0.001f;
			weatherOffset[i].z += weatherDisplacement[i].z * timeDelta * 0.001f;
		}
	}

}
