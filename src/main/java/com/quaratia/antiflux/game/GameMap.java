/*
 * Keeps a tile grid with three layers per cell, bakes it into vertex buffers block by block, draws
 * it in layers, and answers collision, trace and lighting queries against it. resize must run
 * first: it allocates the tiles, flags, static lighting, block states and the per-block light
 * grid. initRender must then load the shaders, textures and uniform handles before any draw. Tile
 * edits such as smashTile and invalidateColourTiles only mark block states stale, and renderBlock
 * rebuilds them lazily through cacheBlock on the next draw. lightingReset and lightAdd fill
 * per-tile static colour, which is baked into the vertices, and up to MAX_MAP_LIGHTS lights per
 * block, which are sent as shader uniforms at draw time.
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
import com.quaratia.antiflux.util.Collision;

public class GameMap {
	/**
	 * Value of SPECIALFX that makes lightingStep pulse the red channel of specialfxLighting.
	 */
	public static final int SPECIALFX_REDLIGHT						= 0;
	
	/**
	 * Edge length of a render block, in tiles. resize requires both map dimensions to be at least
	 * this, and blocks on the far edges may be only partly filled.
	 */
	protected static int BLOCK_SIZE 								= 8;
	/**
	 * A valid block whose age goes past this is evicted by MapTileBlockState.step. Age grows only
	 * through the periodic sweep in render.
	 */
	protected static double BLOCK_MAX_AGE 							= 10.0;
	/**
	 * Interval of the stale-block sweep in render. Any value above -0.1 enables it, so at -1.0 the
	 * sweep never runs and blocks stay cached until invalidated or released.
	 */
	protected static double BLOCK_CLEAN_FREQ 						= -1.0;
	
	/**
	 * Light slots per block. renderBlock writes them to shader slots MAX_MAP_LIGHTS and up, so
	 * twice this must fit in the eight uniform handles of MapShaderInfo.
	 */
	public static final int MAX_MAP_LIGHTS							= 4;
	
	/**
	 * Tiles per tileset row. Tile 37 sits at column 37 % 16 = 5, row 37 / 16 = 2, giving texture
	 * origin (5/16, 2/16).
	 */
	public static final int TILESET_STRIDE							= 16;
	public static final String DEFAULT_TILESET						= "maptiles.png";
	public static final String DEFAULT_TILESET_DOODADS				= "maptiles_doodads.png";
	public static final String DEFAULT_TILESET_GLOSSMAP				= "maptiles_glossmap.png";
	public static final String DEFAULT_REFLECTION					= "reflection.jpg";
	public static final String DEFAULT_OVERLAY						= "maptiles_overlay.png";
	public static final String DEFAULT_TILESET_GLOW					= "maptiles_glow.png";
	
	String LOG_CUTSCENE;
	
	/**
	 * A negative ID marks an empty layer. Background and far IDs are looked up in
	 * GameTileInfoTable with 256 added.
	 */
	public static class MapTile {
		int tileID 					= 0;
		int tileIDBackground 		= 0;
		int tileIDFar 				= 0;
	}
	
	/**
	 * Per-block record of the strongest nearby dynamic lights. lightPos holds x and y in tiles
	 * with the radius in z, and factor holds the radius used to choose which slot to replace.
	 */
	public static class MapTileLighting {
		// lighting (accessed while rendering blocks)
		GLVector[] lightPos										= new GLVector[MAX_MAP_LIGHTS];
		GLVector[] lightCol										= new GLVector[MAX_MAP_LIGHTS];
		float[] factor											= new float[MAX_MAP_LIGHTS];
		/**
		 * Scratch flag that lightAdd sets on every block the current light's square touches.
		 */
		boolean seenFlag										= false;
		
		/**
		 * Finds the slot with the smallest factor, so a new light replaces the weakest one. The
		 * comparison is strict, so ties keep the earliest slot, e.g. factors {0, 0, 2, 5} give 0.
		 */
		int findMinimumLightIndex() {
			int minIdx = 0;
			
			float minFactor = 100000000.0f;
			for (int j = 0; j < factor.length; ++j) {
				if (factor[j] < minFactor) {
					minIdx = j;
					minFactor = factor[j];
				}
			}
			
			GLUtil._assert(minIdx >= 0 && minIdx < factor.length);
			
			return minIdx;
		}
	}
	
	/**
	 * Cached render state of one block: five vertex buffers, per-shader matrix caches (index 0 for
	 * mapShader, 1 for mapDoodadShader), and an age used for eviction.
	 */
	protected static class MapTileBlockState {
		private boolean valid = false;
		public GLVertexBuffer vbuffer = null;
		public GLVertexBuffer vbufferAlphaF = null; // front
		public GLVertexBuffer vbufferAlphaB = null;	// back
		public GLVertexBuffer vbufferFar = null;	// far background
		public GLVertexBuffer vbufferFarAlpha = null; // far background
		
		double age = 0.0f;
		boolean[] shaderMatrixCached = { false, false };
		
		GLMatrix matWorldViewProj = new GLMatrix();
		GLMatrix matWorldInvTrans = new GLMatrix();
		GLMatrix matViewProj = new GLMatrix();
		GLMatrix matNormal = new GLMatrix();
		
		/**
		 * Marks the geometry stale but keeps the buffers, so cacheBlock recycles them instead of
		 * allocating new ones.
		 */
		public void invalidate() {
			valid = false;
			shaderMatrixCached[0] = false;
			shaderMatrixCached[1] = false;
			age = 0.0;
		}
		
		/**
		 * Releases every vertex buffer and nulls the reference. cacheBlock creates new ones on the
		 * next rebuild.
		 */
		public void evict() {
			valid = false;
			if (vbuffer != null) { vbuffer.release(); vbuffer = null; }
			if (vbufferAlphaF != null) { vbufferAlphaF.release(); vbufferAlphaF = null; }
			if (vbufferAlphaB != null) { vbufferAlphaB.release(); vbufferAlphaB = null; }
			if (vbufferFar != null) { vbufferFar.release(); vbufferFar = null; }
			if (vbufferFarAlpha != null) { vbufferFarAlpha.release(); vbufferFarAlpha = null; }
			age = 0.0;
		}
		
		/**
		 * Eviction also fires on a negative age, so a block whose age has gone below zero is freed
		 * rather than kept.
		 */
		public void step(double n) {
			age += n;
			if (age < 0.0 || age > BLOCK_MAX_AGE) evict();
		}
		
		/**
		 * renderBlock calls this after each draw, so blocks that keep being drawn are not aged
		 * out.
		 */
		public void refresh() {
			age = 0.0;
		}
	}
		
	// map data
	MapTile[] tiles = null;
	/**
	 * Per-tile colour summed by lightAdd. cacheBlock reads it while building vertices, so later
	 * changes show only after the block is invalidated and rebuilt.
	 */
	GLVector[] staticTileLighting = null;
	/**
	 * Indexed by block index, not tile index.
	 */
	MapTileLighting[] tileLighting = null;
	public int width = -1;
	public int height = -1;
	/**
	 * Per-tile integer flags, read and written through tileFlagsAtPos and setTileFlagsAtPos.
	 * Nothing in this class interprets them.
	 */
	int[] tileFlags = null;
	
	// tooltips
	public String TOOLTIP_CURRENT 								= new String("");
	/**
	 * -1 means no tooltip is shown. displayTooltip compares against it.
	 */
	public int TOOLTIP_CURRENT_PRIORITY							= -1;
	String TOOLTIP_RED, TOOLTIP_GREEN, TOOLTIP_BLUE, TOOLTIP_YELLOW, TOOLTIP_CUTSCENE;
	public String EXIT_CUTSCENE									= new String("");
	public String ENTRY_CUTSCENE								= new String("");
	/**
	 * Starts at 1 on each accepted tooltip. render subtracts half of t per call, so a tooltip
	 * lasts 2 time units; at zero the text and priority are cleared.
	 */
	public float tooltipTime 									= 0.0f;
		
	// level properties
	public GLVector ambientLighting								= new GLVector(0.75f);
	/**
	 * Added to the ambient colour in renderMap and recomputed by every lightingStep.
	 */
	public GLVector specialfxLighting							= new GLVector(0.0f);
	public float playerDiffuseLighting							= 1.0f;
	/**
	 * Summed by lightingStep and passed to the shaders as the time uniform.
	 */
	private float globalAnimTime								= 0.0f;
	
	public String BACKGROUND									= "";
	public float BACKGROUND_REPEAT								= 10.0f;
	public float BACKGROUND_OFFSET_X							= 0.0f;
	public float BACKGROUND_OFFSET_Y							= 0.0f;
	
	public String WEATHER										= "";
	public float WEATHER_REPEAT									= 10.0f;
	public String WEATHER2										= "";
	public float WEATHER2_REPEAT								= 5.0f;
	
	public int MUSIC											= 0;
	public int SOUND_AMBIENCE									= 0;
	
	/**
	 * -1 means no effect. lightingStep acts only on SPECIALFX_REDLIGHT.
	 */
	public int SPECIALFX										= -1;
	public int SPECIAL_CUTSCENE									= -1;
	
	public GLVector SUNLIGHT_DIR								= new GLVector(0.0f);
	public GLVector SUNLIGHT_COL								= new GLVector(0.0f);

	// engine
	EngineMain engine 											= null;
	/**
	 * While false, renderMap skips the viewport test and draws, and so caches, every block. render
	 * sets it to true at the end of the frame.
	 */
	boolean firstRenderDone 									= false;
	
	// engine - render / cache
	MapTileBlockState[] blockState 								= null;
	/**
	 * Time gathered since the last stale-block sweep.
	 */
	double blockCurrentClean									= 0;
	/**
	 * Block counts per axis, derived in resize as the ceiling of the tile counts over BLOCK_SIZE.
	 */
	int blockWidth												= -1;
	int blockHeight												= -1;
	
	// engine - shader programs
	static class MapShaderInfo {
		// map uniforms
		int ambientLighting;
		int mapDiffuseTileTexture;
		int mapGlossMapTexture;
		int mapReflectionTexture;
		int mapOverlayTexture;
		int mapGlowTexture;
		int mainLightPos;
		int sunLightDir;
		int sunLightCol;
		int time;
		int backgroundFade;
		int graphicsLevel;
		
		// lighting uniforms (for dynamic lights)
		int[] lightPos 											= new int[8];
		int[] lightCol 											= new int[8];
	};
	
	public GLShader mapShader 									= new GLShader();
	public GLShader mapDoodadShader								= new GLShader();
	public GLTexture mapTileTexture 							= new GLTexture();
	public GLTexture mapDoodadsTexture							= new GLTexture();
	public GLTexture mapGlossMapTexture							= new GLTexture();
	public GLTexture mapReflectionTexture 						= new GLTexture();
	public GLTexture mapOverlayTexture 							= new GLTexture();
	public GLTexture mapGlowTexture								= new GLTexture();
	/**
	 * Uniform handles differ per program, so each shader has its own info, filled by initRender.
	 */
	public MapShaderInfo mapShaderInfo 							= new MapShaderInfo();
	public MapShaderInfo doodadShaderInfo						= new MapShaderInfo();
	
	
	/**
	 * Only stores the engine; the map has no arrays until resize runs.
	 */
	public GameMap(EngineMain _engine) {
		GLUtil._assert(_engine != null);
		engine = _engine;
	}
	
	protected int numTiles() {
		return width * height;
	}
	
	protected int numBlocks() {
		return blockWidth * blockHeight;
	}
	
	/**
	 * Column-major, so the tiles of one column are contiguous. On a 20x10 map, (3, 4) gives 10*3 +
	 * 4 = 34.
	 */
	public int tileIndex(int x, int y) {
		GLUtil._assert(x >= 0 && x < width);
		GLUtil._assert(y >= 0 && y < height);
		return (height * x) + y;
	}
	
	/**
	 * Discards all previous content: every cell becomes ID 0 on all layers with zero static light
	 * and zero flags, and the block state and light grid are rebuilt.
	 */
	protected void resize(int _width, int _height) {
		GLUtil._assert(_width >= BLOCK_SIZE);
		GLUtil._assert(_height >= BLOCK_SIZE);
		
		// resize map
		width = _width; height = _height;
		
		// Ceiling division. Width 20 with block size 8 gives (19 / 8) + 1 = 3 blocks, the last
		// holding 4 columns.
		blockWidth = ((width - 1) / BLOCK_SIZE) + 1;
		blockHeight = ((height - 1) / BLOCK_SIZE) + 1;
		
		tiles = new MapTile[numTiles()];
		staticTileLighting = new GLVector[numTiles()];
		for (int i = 0; i < numTiles(); ++i) {
			tiles[i] = new MapTile();
			staticTileLighting[i] = new GLVector(0.0f, 0.0f, 0.0f);
		}
		
		tileFlags = new int[numTiles()];
		
		// clean up block refs
		if (blockState != null) {
			// Every block, invalidated ones too, gives back its vertex buffers before the array is
			// replaced.
			for (int i = 0; i < blockState.length; ++i) {
				if (blockState[i] != null) {
					blockState[i].invalidate();
					blockState[i].evict();
					blockState[i] = null;
				}
			}
		}
		
		// allocate a new lighting and block array
		blockState = new MapTileBlockState[numBlocks()];
		tileLighting = new MapTileLighting[numBlocks()];
		
		for (int i = 0; i < numBlocks(); ++i) {
			blockState[i] = new MapTileBlockState();
		}
		
		// allocate internal lighting grid
		for (int i = 0; i < numBlocks(); ++i) {
			tileLighting[i] = new MapTileLighting();
			for (int j = 0; j < MAX_MAP_LIGHTS; ++j) {
				tileLighting[i].lightPos[j] = new GLVector(0.0f, 0.0f, 0.0f);
				tileLighting[i].lightCol[j] = new GLVector(0.0f, 0.0f, 0.0f);
				tileLighting[i].factor[j] = 0.0f;
			}
		}
		
		// With firstRenderDone false, the next renderMap skips viewport culling. Every block is then
		// drawn and cached once.
		firstRenderDone = false;
	}
	
	/**
	 * Takes tile coordinates and returns the column-major block index. Tile (17, 5) with block
	 * size 8 is block (2, 0), index blockHeight * 2.
	 */
	protected int blockIndex(int ix, int iy) {
		GLUtil._assert(ix >= 0 && ix < width);
		GLUtil._assert(iy >= 0 && iy < height);
		int x = ix / BLOCK_SIZE;
		int y = iy / BLOCK_SIZE;
		GLUtil._assert(x >= 0 && x < blockWidth);
		GLUtil._assert(y >= 0 && y < blockHeight);
		return (blockHeight * x) + y;
	}
	
	/**
	 * Out-of-map tiles are ignored, so callers can pass neighbour cells without checking them.
	 */
	protected void invalidateBlock(int x, int y) {
		if (x < 0 || x >= width || y < 0 || y >= height) return;
		int blockID = blockIndex(x, y);
		blockState[blockID].invalidate();
	}
	
	/**
	 * Invalidates the block holding the tile plus its eight neighbours, clipped to the grid; the
	 * final (0, 0) offset is the block itself. Occlusion sampling reads tiles up to 1.5 tiles
	 * away, so edits can change geometry across block borders.
	 */
	protected void invalidateBlockSurrounding(int x, int y) {
		int[] dr = {-1, 1, 0,  0, 1,  1, -1, -1, 0};
		int[] dc = { 0, 0, -1, 1, -1, 1, -1,  1, 0};	
		
		// From here on x and y are block coordinates.
		x /= BLOCK_SIZE;
		y /= BLOCK_SIZE;
		
		for (int k = 0; k < dr.length; k++) {
			int _x = x + dr[k];
			int _y = y + dc[k];
			
			if (_x < 0 || _x >= blockWidth || _y < 0 || _y >= blockHeight) continue;
			int blockID = (blockHeight * _x) + _y;
			blockState[blockID].invalidate();
		}
	}
	
	/**
	 * Loads the map and doodad shader programs and six textures, then queries uniform handles for
	 * each program in turn. Must run before the first renderMap, since renderMap reads the handles
	 * and textures.
	 */
	public void initRender() {
		mapShader.load(engine.context, "mapShader.glsl");
		mapDoodadShader.load(engine.context, "doodadShader.glsl");
		mapTileTexture.load(engine.context, DEFAULT_TILESET);
		mapDoodadsTexture.load(engine.context, DEFAULT_TILESET_DOODADS);
		mapGlossMapTexture.load(engine.context, DEFAULT_TILESET_GLOSSMAP);
		mapReflectionTexture.load(engine.context, DEFAULT_REFLECTION);
		mapOverlayTexture.load(engine.context, DEFAULT_OVERLAY);
		mapGlowTexture.load(engine.context, DEFAULT_TILESET_GLOW);
		
		GLShader[] shaders = { mapShader, mapDoodadShader };
		MapShaderInfo[] shaderInfos = { mapShaderInfo, doodadShaderInfo };
		
		for (int _i = 0; _i < shaders.length; ++_i) {
			GLShader shader = shaders[_i];
			MapShaderInfo shaderInfo = shaderInfos[_i];
			
			shader.apply();
			shaderInfo.ambientLighting = shader.getUniform("ambientLighting");
			shaderInfo.mapDiffuseTileTexture = shader.getUniform("mapDiffuseTileTexture");
			shaderInfo.mapGlossMapTexture = shader.getUniform("mapGlossMapTexture");
			shaderInfo.mapReflectionTexture = shader.getUniform("mapReflectionTexture");
			shaderInfo.mapOverlayTexture = shader.getUniform("mapOverlayTexture");
			shaderInfo.mapGlowTexture = shader.getUniform("mapGlowTexture");
			shaderInfo.mainLightPos = shader.getUniform("mainLightPos");
			shaderInfo.time = shader.getUniform("time");
			shaderInfo.backgroundFade = shader.getUniform("backgroundFade");
			shaderInfo.graphicsLevel = shader.getUniform("graphicsLevel");
			shaderInfo.sunLightDir = shader.getUniform("sunLightDir");
			shaderInfo.sunLightCol = shader.getUniform("sunLightCol");
			
			// Builds the names light0Pos to light7Pos and light0Col to light7Col, one per array
			// slot.
			for (int i = 0; i < 8; ++i) {
				shaderInfo.lightPos[i] = shader.getUniform("light" + i + "Pos");
				shaderInfo.lightCol[i] = shader.getUniform("light" + i + "Col");
			}
		}
	}
	
	/**
	 * Frees the block buffers and all shader programs and textures. Block buffers come back lazily
	 * through cacheBlock, but shaders and textures need initRender again.
	 */
	public void release() {
		for (int i = 0; i < numBlocks(); ++i) {
			blockState[i].evict();
		}
			
		mapShader.releaseProgram();
		mapDoodadShader.releaseProgram();
		mapTileTexture.releaseTexture();
		mapDoodadsTexture.releaseTexture();
		mapGlossMapTexture.releaseTexture();
		mapReflectionTexture.releaseTexture();
		mapOverlayTexture.releaseTexture();
		mapGlowTexture.releaseTexture();
	}
	
	/**
	 * Samples twelve points around the corner (_x, _y): four diagonal at half a tile and eight at
	 * offsets like (0.5, 1.5). Each sample is weighted by its offset length (about 1.41 and 3.16,
	 * total about 30.96), inverted into a free share, then stretched and clamped. No occluders
	 * give 1.75 - 0.35 = 1.4, clamped to 1; the result stays at 1 while the occluded share is at
	 * most about 0.229.
	 */
	private float calculateAmbientOcclusion(float _x, float _y) {
		float[] dr = {  1,  1, -1, -1,  1, 3, -1, 3, 1, -3, -1, -3 };
		float[] dc = {  1, -1,  1, -1,  3, 1,  3, -1, -3, 1, -3, -1 };
		
		float ao = 0.0f;
		float totalWeight = 0.0f;
			
		for (int i = 0; i < dr.length; ++i) {
			// Offsets are stored at double scale and halved here.
			float x = _x + dr[i] * 0.5f;
			float y = _y + dc[i] * 0.5f;
			float w = (float)Math.sqrt((dr[i] * dr[i]) + (dc[i] * dc[i]));
			ao += collidePointAO(x, y) * w;
			totalWeight += w;
		}
		
		ao = 1.0f - (ao / totalWeight);
		ao = (1.75f * ao) - 0.35f;
		ao = Math.min(ao, 1.0f);
		ao = Math.max(ao, 0.0f);
		
		return ao;
	}
	
	/**
	 * Fills slots 2 to 5 with whether each side face is drawn: slot 2 looks at +y, 3 at -y, 4 at
	 * +x and 5 at -x. A face is kept when the neighbouring cell is not opaque, and cells outside
	 * the map count as not opaque.
	 */
	private void calculateFaceOcclusion(float _x, float _y, boolean[] renderFaces) {
		float[] dc = { 0, 0, 1, -1 };
		float[] dr = { 1, -1, 0, 0 };
		
		for (int i = 0; i < 4; ++i) {
			float x = _x + 0.5f + dc[i];
			float y = _y + 0.5f + dr[i];
			renderFaces[i + 2] = !collidePointOpaqueVisibility(x, y);
		}
		
		// NOTE: back face (i.e. index 1-0) is along the Y axis and thus does not need
		// to be avoided.
		renderFaces[0] = true;
		renderFaces[1] = false;
	}
	
	/**
	 * Deterministic per-cell hash, so the variant picked for a cell is the same on every rebuild.
	 * int arithmetic wraps on overflow. x must be non-negative for the jiggle index.
	 */
	public int tileXYRand(int x, int y, int m) {
		int seed = 1765167006;
		int[] jiggle = { 13, 71, 92, 32, 54, 1, 3, 51 };
		int n = (seed * x << 3) + (y << 2) * seed + (3422221*x - 172318723*y) - jiggle[x % jiggle.length];
		if (n < 0) n = -n;
		return n % m;
	}
	
	/**
	 * Any ID in a variant group is replaced by a group member chosen by tileXYRand; other IDs pass
	 * through unchanged. E.g. 8 or 9 becomes 8 plus the hash mod 2. Order in each table decides
	 * which cell gets which variant.
	 */
	public int getRenderTile(int tileID, int x, int y) {
		// pick a variant for tiles that have several
		if (tileID == 0 || tileID == 1) {
			int[] tiles = { 0, 1, 32, 33, 34, 37 }; // n.b. careful re-ordering these
			tileID = tiles[(tileXYRand(x, y, tiles.length))];
		} else if (tileID == 2 || tileID == 3) {
			int[] tiles = { 2, 3, 4, 5 };
			tileID = tiles[(tileXYRand(x, y, tiles.length))];
		} else if (tileID == 8 || tileID == 9) {
			tileID = tileXYRand(x, y, 2) + 8;
		} else if (tileID == 10 || tileID == 11) {
			tileID = tileXYRand(x, y, 2) + 10;
		} else if (tileID == 162 || tileID == 169 || (tileID >= 171 && tileID <= 175) || tileID == 177) {
			int[] tiles = { 162, 169, 171, 172, 173, 174, 175, 177 };
			tileID = tiles[(tileXYRand(x, y, tiles.length))];
		}
		
		return tileID;
	}
	
	/**
	 * Rebuilds one block: creates missing buffers, clears them with recycle, appends each cell's
	 * geometry, then compiles all five and marks the block valid. Main tiles go to the opaque or
	 * alpha-back buffer by their blend flag. Background tiles go to far or far-alpha, and blended
	 * ones marked backgroundTileFront are also added to alpha-front.
	 */
	public void cacheBlock(int blockX, int blockY, MapTileBlockState bstate) {
		if (bstate.valid) return ;
		
		if (bstate.vbuffer == null) bstate.vbuffer = new GLVertexBuffer();
		if (bstate.vbufferAlphaF == null) bstate.vbufferAlphaF = new GLVertexBuffer();
		if (bstate.vbufferAlphaB == null) bstate.vbufferAlphaB = new GLVertexBuffer();
		if (bstate.vbufferFar == null) bstate.vbufferFar = new GLVertexBuffer();
		if (bstate.vbufferFarAlpha == null) bstate.vbufferFarAlpha = new GLVertexBuffer();
		
		bstate.vbuffer.recycle();
		bstate.vbufferAlphaF.recycle();
		bstate.vbufferAlphaB.recycle();
		bstate.vbufferFar.recycle();
		bstate.vbufferFarAlpha.recycle();
		
		for (int i = 0; i < BLOCK_SIZE; ++i) {
			for (int j = 0; j < BLOCK_SIZE; ++j) {
				int x = BLOCK_SIZE * blockX + i;
				int y = BLOCK_SIZE * blockY + j;
				// Blocks on the far edges skip cells beyond the map.
				if (x >= width || y >= height) continue;
				int tileIndex = tileIndex(x, y);
				MapTile tile = tiles[tileIndex];
				if (tile.tileID < 0 && tile.tileIDBackground < 0 && tile.tileIDFar < 0) continue;
				
				if (tile.tileID > 255 || tile.tileIDBackground > 255 || tile.tileIDFar > 255) {
					Log.d("", "WARNING: Invalid tile ID detected " + tile.tileID);
					GLUtil._assert(false);
					continue;
				}
				
				{
					int tileID = getRenderTile(tile.tileID, x, y);
					// blend comes from the stored ID, not from the variant chosen above.
					boolean blend = (tile.tileID >= 0 ? GameTileInfoTable.i(tile.tileID).blend : false);
					
					// actual tile (non-null)
					boolean cubeTile = (tile.tileID >= 0 && GameTileInfoTable.visible(tile.tileID));
					boolean cubeTileBG = (tile.tileIDBackground >= 0 && GameTileInfoTable.visible(tile.tileIDBackground + 256));
					boolean cubeTileFar = (tile.tileIDFar >= 0 && GameTileInfoTable.visible(tile.tileIDFar + 256));
					
					// button tiles
					if (tileID >= 0 && !cubeTile) {
						if (GameTileInfoTable.i(tile.tileID).colour >= 0) {
							tileID += GameMapState.NUM_BUTTON_STATES;
							cubeTile = true;
							blend = true;
						} else {
							cubeTile = false;
						}
					}
					
					// occlusion
					float[] ao = {1.0f, 1.0f, 1.0f, 1.0f, 1.0f};
					
					// Corner order: 0 at (x, y), 1 at (x+1, y), 2 at (x, y+1), 3 at (x+1, y+1).
					// ao[4] stays 1.
					if (cubeTile || cubeTileBG || cubeTileFar) {
						// NOTE: doesn't work for button tiles (they'll be regenerated once the state changes)
						ao[0] = calculateAmbientOcclusion(x, y);
						ao[1] = calculateAmbientOcclusion(x + 1.0f, y);
						ao[2] = calculateAmbientOcclusion(x, y + 1.0f);
						ao[3] = calculateAmbientOcclusion(x + 1.0f, y + 1.0f);
					}
					
					// actual tile
					float tileTexWidth = 1.0f / TILESET_STRIDE;
					if (cubeTile) {
						boolean[] renderFaces = { false, false, false, false, false, false };
						calculateFaceOcclusion(x, y, renderFaces);
						
						// Geometry is placed at block-local cell (i, j); renderBlock translates
						// each block by BLOCK_SIZE times its block coordinates.
						GLPrimitives.partialCubeTileAppend((blend ? bstate.vbufferAlphaB : bstate.vbuffer),
							i, j, renderFaces, null, GameTileInfoTable.i(tileID).textureModeBox, 
							staticTileLighting[tileIndex], x, y, (float)(tileID % TILESET_STRIDE)*tileTexWidth, 
							(float)(tileID / TILESET_STRIDE)*tileTexWidth, ao, 0.0f);
					}
					
					// background tile
					if (cubeTileBG) {
						// blend and the texture are taken again from the background entry at +256.
						blend = GameTileInfoTable.i(tile.tileIDBackground + 256).blend;
						tileID = getRenderTile(tile.tileIDBackground + 256, x, y);
						float offset = GameTileInfoTable.i(tile.tileIDBackground + 256).offset;
						GLPrimitives.partialSquareTileAppend((blend ? bstate.vbufferFarAlpha : bstate.vbufferFar),
							i, j, false, null, GameTileInfoTable.i(tileID).textureModeBox, 
							staticTileLighting[tileIndex], x, y, (float)(tileID % TILESET_STRIDE) * tileTexWidth, 
							(float)(tileID / TILESET_STRIDE) * tileTexWidth, ao, offset);
						
						if (blend && GameTileInfoTable.i(tile.tileIDBackground + 256).backgroundTileFront) {
							GLPrimitives.partialSquareTileAppend(bstate.vbufferAlphaF,
								i, j, true, null, GameTileInfoTable.i(tileID).textureModeBox, 
								staticTileLighting[tileIndex], x, y, (float)(tileID % TILESET_STRIDE) * tileTexWidth, 
								(float)(tileID / TILESET_STRIDE) * tileTexWidth, ao, offset);
						}
					}
					
					// far tile
					cubeTileFar = false;
					if (cubeTileFar) {
						blend = GameTileInfoTable.i(tile.tileIDFar + 256).blend;
						tileID = getRenderTile(tile.tileIDFar + 256, x, y);
						GLPrimitives.partialSquareTileAppend((blend ? bstate.vbufferFarAlpha : bstate.vbufferFar),
							i, j, false, null, GameTileInfoTable.i(tileID).textureModeBox, 
							staticTileLighting[tileIndex], x, y, (float)(tileID % TILESET_STRIDE) * tileTexWidth, 
							(float)(tileID / TILESET_STRIDE) * tileTexWidth, ao, -10.0f);
					}
				}
			}
		}
		
		bstate.vbuffer.compile();
		bstate.vbufferAlphaF.compile();
		bstate.vbufferAlphaB.compile();
		bstate.vbufferFar.compile();
		bstate.vbufferFarAlpha.compile();
		// Marked valid only after all buffers are compiled, and the age restarts from zero.
		bstate.valid = true;
		bstate.age = 0.0f;
	}
	
	/**
	 * Draws one layer of one block in block coordinates. alphaMode selects the buffer: 0 opaque, 1
	 * alpha back, 2 alpha front, 3 far, 4 far alpha. Modes 3 and 4 use the doodad shader.
	 */
	private void renderBlock(int x, int y, int alphaMode) {
		int bix = (blockHeight * x) + y;
		GLUtil._assert(bix >= 0 && bix < numBlocks());
		GLUtil.checkError("renderBlock 1");
		MapTileBlockState bstate = blockState[bix];
		
		// rebuild the block cache if necessary
		if (!bstate.valid) {
			cacheBlock(x, y, bstate);
		}
		
		// unpack lighting grid to shader uniforms
		MapTileLighting lstate = null;
		// At graphics level 0 no block lights are uploaded.
		if (engine.graphicsLevel >= 1) {
			lstate = tileLighting[bix];
		}
		
		// draw the block
		GLShader shader = (alphaMode == 4 || alphaMode == 3) ? mapDoodadShader : mapShader;
		MapShaderInfo shaderInfo = (alphaMode == 4 || alphaMode == 3) ? doodadShaderInfo : mapShaderInfo;
		
		// Matrices are cached per shader, since the two programs can be drawn in different passes
		// of the same frame.
		int cacheIdx = (alphaMode == 4 || alphaMode == 3) ? 1 : 0;
		
		// Translates to the block origin at z -0.5, commits it into the shader semantics and
		// copies the resulting matrices into the block state, which the setMatrix calls below
		// read.
		if (!bstate.shaderMatrixCached[cacheIdx]) {
			GLMatrix.GLMatrixStack matrixStack = engine.worldMatrixStack;
			matrixStack.pushMatrix();
			matrixStack.translate(BLOCK_SIZE * x, BLOCK_SIZE * y, -0.5f);
			matrixStack.commit(engine.shaderSem);
			shader.cacheGlobalSemantics(engine.shaderSem, bstate.matWorldViewProj, bstate.matWorldInvTrans, bstate.matViewProj, bstate.matNormal);
			bstate.shaderMatrixCached[cacheIdx] = false;
			matrixStack.popMatrix();
		}
		
		GLVertexBuffer[] drawVertexBuffers = { 
			bstate.vbuffer, 
			bstate.vbufferAlphaB,
			bstate.vbufferAlphaF,
			bstate.vbufferFar,
			bstate.vbufferFarAlpha
		};
		
		GLUtil._assert(alphaMode >= 0 && alphaMode < drawVertexBuffers.length);
		
		GLVertexBuffer drawVBuf = drawVertexBuffers[alphaMode];
		GLUtil.checkError("renderBlock 2");
		shader.setMatrix(shader.uMatWorldViewProj, bstate.matWorldViewProj);
		shader.setMatrix(shader.uMatWorldInvTrans, bstate.matWorldInvTrans);
		shader.setMatrix(shader.uMatViewProj, bstate.matViewProj);
		shader.setMatrix(shader.uMatNormal, bstate.matNormal);
		shader.setGlobalSemanticsMinimal(engine.shaderSem);
		DynamicLights.setShaderParams(shader, shaderInfo);
		
		if (lstate != null) {
			for (int j = 0; j < MAX_MAP_LIGHTS; ++j) {
				// Block lights fill slots MAX_MAP_LIGHTS and up. The position packs x, y, a fixed
				// 0.65 and 3/(1 + r); the colour's w is 3 + 3.8r, so radius 2 gives 1.0 and 10.6.
				shader.setVector(shaderInfo.lightPos[j + MAX_MAP_LIGHTS], 
					lstate.lightPos[j].x, lstate.lightPos[j].y, 0.65f, 3.0f / (1.0f + lstate.lightPos[j].z));
				shader.setVector(shaderInfo.lightCol[j + MAX_MAP_LIGHTS],
					lstate.lightCol[j].x, lstate.lightCol[j].y, lstate.lightCol[j].z, 3.0f + lstate.lightPos[j].z * 3.8f);
			}
		}
		
		GLUtil.checkError("renderBlock 3");
		drawVBuf.render();
		
		// success. refresh block age.
		bstate.refresh();		
	}
	
	// note: ignores alpha pass if on low graphics settings
	protected void renderMap(int alphaMode) {
		// At graphics level 0 only modes 0 and 1 draw; other modes do nothing. Frame-wide uniforms
		// are set once, then each block that passes the viewport test is drawn.
		if (engine.graphicsLevel >= 1 || (alphaMode == 0 || alphaMode == 1)) {
			GLES20.glEnable(GLES20.GL_CULL_FACE);
			GLShader shader = (alphaMode == 4 || alphaMode == 3) ? mapDoodadShader : mapShader;
			MapShaderInfo shaderInfo = (alphaMode == 4 || alphaMode == 3) ? doodadShaderInfo : mapShaderInfo;
			
			shader.apply();
			// Ambient is scaled by 0.85 with the effect colour added; w carries
			// playerDiffuseLighting times 1.2.
			shader.setVector(shaderInfo.ambientLighting, 
					ambientLighting.x * 0.85f + specialfxLighting.x, 
					ambientLighting.y * 0.85f + specialfxLighting.y,
					ambientLighting.z * 0.85f + specialfxLighting.z,
					playerDiffuseLighting * 1.20f);
			shader.setFloat(shaderInfo.backgroundFade, 1.0f);
			shader.setFloat(shaderInfo.graphicsLevel, engine.graphicsLevel);
			shader.setTexture(shaderInfo.mapDiffuseTileTexture, ((alphaMode == 4 || alphaMode == 3) ? mapDoodadsTexture : mapTileTexture));
			shader.setTexture(shaderInfo.mapGlossMapTexture, mapGlossMapTexture);
			shader.setTexture(shaderInfo.mapReflectionTexture, mapReflectionTexture);
			shader.setTexture(shaderInfo.mapOverlayTexture, mapOverlayTexture);
			shader.setTexture(shaderInfo.mapGlowTexture, mapGlowTexture);
			shader.setVector(shaderInfo.mainLightPos, engine.player.getLightPosition());
			shader.setVector(shaderInfo.sunLightDir, SUNLIGHT_DIR);
			shader.setVector(shaderInfo.sunLightCol, SUNLIGHT_COL);
			shader.setFloat(shaderInfo.time, globalAnimTime);
			
			for (int i = 0; i < blockWidth; ++i) {
				for (int j = 0; j < blockHeight; ++j) {				
					if (firstRenderDone) {
						// skip blocks outside the viewport
						float margin = alphaMode == 3 ? 10.0f : 0.0f;
						
						if (!engine.camera.testViewportExtents(
							BLOCK_SIZE * i - margin, BLOCK_SIZE * j - margin, 
							BLOCK_SIZE * i + BLOCK_SIZE + margin, BLOCK_SIZE * j + BLOCK_SIZE + margin)) {
							continue;
						}
					}
					
					renderBlock(i, j, alphaMode);
				}
			}
			
			GLES20.glDisable(GLES20.GL_CULL_FACE);
		}
	}
	
	/**
	 * Per-frame map pass: clears matrix caches, draws modes 0 and 3, runs the stale-block sweep if
	 * enabled, counts the tooltip down and turns on culling for later frames. Any GFX_DEBUG value
	 * other than -1 or 0 skips all of it.
	 */
	public void render(float t) {
		if (GameMain.GFX_DEBUG != -1 && GameMain.GFX_DEBUG != 0) return;
		
		// reset matrix cache
		for (int i = 0; i < blockState.length; ++i) {
			blockState[i].shaderMatrixCached[0] = false;
			blockState[i].shaderMatrixCached[1] = false;
		}
		
		renderMap(0);
		renderMap(3);
		
		if (BLOCK_CLEAN_FREQ > -0.1) {
			GLUtil.dlog("Clean up any stale cached blocks.");
			blockCurrentClean += t;
			// Every valid block is aged by the whole gathered interval at once. A negative
			// accumulator also triggers the sweep and then restarts from zero.
			if (blockCurrentClean > BLOCK_CLEAN_FREQ || blockCurrentClean < 0) {
				for (int i = 0; i < blockState.length; ++i) {
					if (blockState[i].valid) blockState[i].step(blockCurrentClean);
				}
				blockCurrentClean = 0.0;
			}
		}
		
		if (tooltipTime > 0.0f) {
			tooltipTime -= 0.5f * t;
			if (tooltipTime <= 0.0f) {
				tooltipTime = 0.0f;
				TOOLTIP_CURRENT = "";
				TOOLTIP_CURRENT_PRIORITY = -1;
			}
		}
		
		firstRenderDone = true;
	}
	
	/**
	 * render itself draws only modes 0 and 3; the other buffers are drawn through this method.
	 */
	public void renderAlphaPass(int layer) {
		if (GameMain.GFX_DEBUG != -1 && GameMain.GFX_DEBUG != 0) return;
		renderMap(layer);
	}
	
	/**
	 * A new tooltip is accepted when none is showing or its priority is at least the current one.
	 * The sound plays only if nothing was showing, and each accepted call restarts the timer at 1.
	 */
	public void displayTooltip(String str, boolean sound, int priority) {
		if (TOOLTIP_CURRENT.length() > 0 && priority < TOOLTIP_CURRENT_PRIORITY) return;
		if (sound && TOOLTIP_CURRENT.length() == 0) engine.audioSystem.play(GameAudio.AUDIO_TOOLTIP, 0.15f);
		TOOLTIP_CURRENT = str;
		TOOLTIP_CURRENT_PRIORITY = priority;
		tooltipTime = 1.0f;
	}
	
	public void displayTooltip(String str) {
		displayTooltip(str, false, 0);
	}
	
	/**
	 * Clamps to 0..dim-1, e.g. -3 gives 0 and 25 with dim 20 gives 19.
	 */
	public int clampMapIndex(int x, int dim) {
		if (x < 0) x = 0;
		if (x > dim - 1) x = dim - 1;
		return x;
	}
	
	/**
	 * Keeps the box inside the map horizontally using half its width, and zeroes the velocity on
	 * that axis. y is limited only from above, at height.
	 */
	public void clampMapPosition(Collision.CollisionState c) {
		float objectWidth = c.getWidth() * 0.5f;
		
		if (c.adjustedPos.x - objectWidth < 0.0f) {
			c.adjustedPos.x = objectWidth;
			c.vel.x = 0.0f;
		}
		if (c.adjustedPos.x + objectWidth > width) {
			c.adjustedPos.x = width - objectWidth;
			c.vel.x = 0.0f;
		}
		if (c.adjustedPos.y > height) {
			c.adjustedPos.y = height;
			c.vel.y = 0.0f;
		}
	}
	
	/**
	 * Two-stage collision. It first finds the earliest hit among visible tiles near the box and
	 * passes it to Collision.collideMapHandle. It then runs the fallback test over a range one
	 * tile wider, then clamps to the map.
	 */
	public void collideAABB(GLVector min, GLVector max, Collision.CollisionState c) {
		int minX = (int)min.x;
		int minY = (int)min.y;
		// The +1 adds the cell past the max corner, so a box ending exactly on a tile boundary
		// still tests its neighbour.
		int maxX = (int)max.x + 1;
		int maxY = (int)max.y + 1;
		minX = clampMapIndex(minX, width);
		minY = clampMapIndex(minY, height);
		maxX = clampMapIndex(maxX, width);
		maxY = clampMapIndex(maxY, height);
		
		// find impact time to collide with media
		Collision.CollisionAABB t = new Collision.CollisionAABB();
		float collisionDist = Float.MAX_VALUE;
		GLVector collisionNormal = new GLVector();
		GLVector tileCollisionNormal = new GLVector();
		
		for (int x = minX; x <= maxX; ++x) {
			for (int y = minY; y <= maxY; ++y) {
				if (!GameTileInfoTable.visible(tiles[tileIndex(x, y)].tileID)) continue;
				t.min.set(x, y, 0.0f);
				t.max.set(x + 1.0f, y + 1.0f, 0.0f);
					
				float ct = Collision.collideAABBvsAABB(c, t, tileCollisionNormal);
				if (ct < collisionDist) {
					collisionDist = ct;
					collisionNormal.copy(tileCollisionNormal);
				}
			}
		}
		
		// If no visible tile was in range, the handler gets distance 1.0 and a zeroed normal.
		if (collisionDist == Float.MAX_VALUE) {
			collisionDist = 1.0f;
			collisionNormal.reset();
		}
		
		Collision.collideMapHandle(c, collisionNormal, collisionDist);
		
		// fallback test (for corners)
		int minX_ = clampMapIndex(minX - 1, width);
		int minY_ = clampMapIndex(minY - 1, height);
		int maxX_ = clampMapIndex(maxX + 1, width);
		int maxY_ = clampMapIndex(maxY + 1, height);
		
		for (int x = minX_; x <= maxX_; ++x) {
			for (int y = minY_; y <= maxY_; ++y) {
				if (!GameTileInfoTable.visible(tiles[tileIndex(x, y)].tileID)) continue;
				t.min.set(x, y, 0.0f);
				t.max.set(x + 1.0f, y + 1.0f, 0.0f);
				Collision.collideAABBReliableFallback(c, t);
			}
		}
		
		clampMapPosition(c);
	}
	
	/**
	 * Returns 0 outside the map or for empty or invisible tiles, 0.3 for visible blended tiles,
	 * and 1 for other visible tiles.
	 */
	public float collidePointAO(float x, float y) {
		float occlusion = 0.0f;
		int xi = (int)x;
		int yi = (int)y;
		if (xi < 0 || xi >= width || yi < 0 || yi >= height) return occlusion;
		MapTile tile = tiles[tileIndex(xi, yi)];
		if (tile.tileID < 0) return occlusion;
		GameTileInfoTable.GameTileInfo info = GameTileInfoTable.i(tile.tileID);
		
		if (info.visible) {
			occlusion = (info.blend ? 0.3f : 1.0f);
		}
		
		return occlusion;
	}
	
	/**
	 * Outside the map counts as solid; inside, solid means the main tile is visible.
	 */
	public boolean collidePoint(float x, float y) {
		boolean result = true;
		int xi = (int)x;
		int yi = (int)y;
		if (xi < 0 || xi >= width || yi < 0 || yi >= height) return result;
		MapTile tile = tiles[tileIndex(xi, yi)];
		if (!GameTileInfoTable.visible(tile.tileID)) result = false;
		return result;
	}
	
	/**
	 * Outside the map counts as not opaque, unlike collidePoint.
	 */
	public boolean collidePointOpaqueVisibility(float x, float y) {
		boolean result = false;
		int xi = (int)x;
		int yi = (int)y;
		if (xi < 0 || xi >= width || yi < 0 || yi >= height) return result;
		MapTile tile = tiles[tileIndex(xi, yi)];
		return GameTileInfoTable.opaque(tile.tileID);
	}
	
	/**
	 * Returns the distance to the first visible, traceable tile, scanning toward larger x, or
	 * toward smaller y when traceDown. Downward results are zero or negative: start y 10 and a hit
	 * at 7 give -3. With no hit it logs and returns width - posX, or posY.
	 */
	public int trace(int posX, int posY, boolean traceDown) {
		int tileID = 0;
		int dist = -1;
		
		if (!traceDown) {
			for (int i = posX; i < width; ++i) {
				tileID = tiles[tileIndex(i, posY)].tileID;
				if (GameTileInfoTable.visible(tileID) && !GameTileInfoTable.i(tileID).nonTraceable) {
					dist = i - posX;
					return dist;
				}
			}
		} else {
			for (int i = posY; i >= 0; --i) {
				tileID = tiles[tileIndex(posX, i)].tileID;
				if (GameTileInfoTable.visible(tileID) && !GameTileInfoTable.i(tileID).nonTraceable && GameTileInfoTable.i(tileID).visible) {
					dist = i - posY;
					return dist;
				}
			}
		}
		
		Log.d("AntiFlux", "WARNING: unbound trace detected. Your map is broken.");
		return (!traceDown ? width - posX : posY);
	}
	
	/**
	 * Outside the map is not landable.
	 */
	public boolean landableTile(float x, float y) {
		int xi = (int)x;
		int yi = (int)y;
		if (xi < 0 || xi >= width || yi < 0 || yi >= height) return false;
		return GameTileInfoTable.visible(tiles[tileIndex(xi, yi)].tileID);
	}
	
	/**
	 * A tile must be visible and smashable; outside the map gives false.
	 */
	public boolean smashableTile(float x, float y) {
		boolean result = false;
		int xi = (int)x;
		int yi = (int)y;
		
		if (xi < 0 || xi >= width || yi < 0 || yi >= height) return result;
		MapTile tile = tiles[tileIndex(xi, yi)];
		
		if (GameTileInfoTable.visible(tile.tileID) && GameTileInfoTable.i(tile.tileID).smashable) {
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Clears the main layer and invalidates its block. If the tile also destroys the object in
	 * that cell, the object is deleted and the surrounding blocks are invalidated too.
	 * engine.objects is then told the map changed.
	 */
	public boolean smashTile(float x, float y) {
		// only smashable tiles can be smashed
		if (!smashableTile(x, y)) return false;
		
		// delete it.
		int xi = (int)x, yi = (int)y;
		MapTile tile = tiles[tileIndex(xi, yi)];
		if (GameTileInfoTable.i(tile.tileID).destroysObjectWhenSmashed) {
			engine.objects.deleteObjectAt(xi, yi);
			invalidateBlockSurrounding(xi, yi);
		}
		tile.tileID = -1;
		invalidateBlock(xi, yi);
		engine.objects.invalidateObjectsFromMap(this);
		return true;
	}
	
	/**
	 * Sets each colour tile's visibility in GameTileInfoTable to its button state. Only blocks
	 * holding tiles of a colour whose state flipped are invalidated. The flag array has four
	 * entries, so NUM_BUTTON_STATES must not exceed four.
	 */
	public void invalidateColourTiles() {
		if (tiles == null) return;
		boolean[] colourNeedsInvalidate = { false, false, false, false };
		
		for (int i = 0; i < GameMapState.NUM_BUTTON_STATES; ++i) {
			colourNeedsInvalidate[i] = false;
			int ctileID = GameTileInfoTable.COLOUR_TILES_IDX + i;
			if (GameMapState.buttonState(i) != GameTileInfoTable.i(ctileID).visible) {
				colourNeedsInvalidate[i] = true;
				GameTileInfoTable.setVisible(ctileID, GameMapState.buttonState(i));
			}
		}
		
		for (int i = 0; i < numTiles(); ++i) {
			if (tiles[i].tileID >= 0) {
				int c = GameTileInfoTable.i(tiles[i].tileID).colour;
				if (c >= 0 && c < GameMapState.NUM_BUTTON_STATES && colourNeedsInvalidate[c]) {
					// Inverts the column-major index: height 10 and i 34 give tile (3, 4).
					invalidateBlock(i / height, i % height);
				}
			}
		}
	}
	
	/**
	 * Outside the map reads 0; setTileFlagsAtPos ignores writes there.
	 */
	public int tileFlagsAtPos(float x, float y) {
		int xi = (int)x; int yi = (int)y;
		if (xi < 0 || xi >= width || yi < 0 || yi >= height) return 0;
		return tileFlags[tileIndex(xi, yi)];
	}
	
	public void setTileFlagsAtPos(float x, float y, int newval) {
		int xi = (int)x; int yi = (int)y;
		if (xi < 0 || xi >= width || yi < 0 || yi >= height) return;
		tileFlags[tileIndex(xi, yi)] = newval;
	}
	
	/**
	 * Clears static colour and block light slots without invalidating blocks, so cached geometry
	 * keeps the old static lighting until rebuilt.
	 */
	public void lightingReset() {
		// reset static tile lighting effect
		for (int i = 0; i < numTiles(); ++i) {
			staticTileLighting[i].set(0.0f, 0.0f, 0.0f);
		}
		
		// reset lighting grid
		for (int i = 0; i < numBlocks(); ++i) {
			for (int j = 0; j < MAX_MAP_LIGHTS; ++j) {
				tileLighting[i].lightPos[j].set(0.0f, 0.0f, 0.0f);
				tileLighting[i].lightCol[j].set(0.0f, 0.0f, 0.0f);
				tileLighting[i].factor[j] = 0.0f;
			}
		}
	}
	
	// NOTE: positions in tile coordinates
	public void lightAdd(float x, float y, float r, GLVector colour) {
		// Adds a light of radius r at (x, y) to every tile in a square reaching r + 4 tiles each
		// way. The falloff is r / (1 + d²) times 0.4, so r 2 at distance 1 adds 0.4 of the colour.
		// From graphics level 1 up it also records the light in the weakest slot of each block
		// that square touches.
		int xi = (int)x; int yi = (int)y;
		int ri = (int)r + 4;
		int minX_ = clampMapIndex(xi - ri, width);
		int minY_ = clampMapIndex(yi - ri, height);
		int maxX_ = clampMapIndex(xi + ri, width);
		int maxY_ = clampMapIndex(yi + ri, height);
		
		GLVector tempColour = new GLVector();
		GLVector tempDisp = new GLVector();
		
		// seenFlag is cleared first so only blocks touched by this call take the light.
		if (engine.graphicsLevel >= 1) {
			for (int i = 0; i < numBlocks(); ++i) {
				tileLighting[i].seenFlag = false;
			}
		}
		
		for (int _x = minX_; _x <= maxX_; ++_x) {
			for (int _y = minY_; _y <= maxY_; ++_y) {
				int tileIndex = tileIndex(_x, _y);
				tempDisp.set(_x, _y, 0.0f).subtract(x, y, 0.0f);
				float d = tempDisp.length();
				tempColour.copy(colour).multiply(r / (1.0f + d * d));
				tempColour.multiply(0.40f);
				staticTileLighting[tileIndex].add(tempColour);
				
				if (engine.graphicsLevel >= 1) {
					int blockID = blockIndex(_x, _y);
					tileLighting[blockID].seenFlag = true;
				}
			}
		}
		
		if (engine.graphicsLevel >= 1) {
			for (int i = 0; i < numBlocks(); ++i) {
				if (tileLighting[i].seenFlag) {
					int idx = tileLighting[i].findMinimumLightIndex();
					// Stores the cell-centred position with r in z, which renderBlock turns into
					// falloff terms. factor r lets a later, larger light replace this one.
					tileLighting[i].lightPos[idx].set(0.5f + x, 0.5f + y, r);
					tileLighting[i].lightCol[idx].copy(colour);
					tileLighting[i].factor[idx] = r;
				}
			}
		}
	}
	
	/**
	 * Advances the animation clock and derives specialfxLighting. For the red light effect the red
	 * channel is 0.57 * (0.5 sin(2.7t) + 0.5), ranging from 0 to 0.57; otherwise it is zero. The
	 * backdrop gets that colour plus 0.2, or plain 1.0 without the effect.
	 */
	public void lightingStep(float t, Backdrop backdrop) {
		globalAnimTime += t;
		
		// figure out the special fx effect
		if (SPECIALFX == SPECIALFX_REDLIGHT) {
			specialfxLighting.reset().x = (float)Math.sin(globalAnimTime * 2.7f) * 0.5f + 0.5f;
			specialfxLighting.x *= 0.57f;
			if (backdrop != null) {
				backdrop.specialLighting.copy(specialfxLighting).add(0.20f);
			}
		} else {
			specialfxLighting.reset();
			if (backdrop != null) {
				backdrop.specialLighting.set(1.0f);
			}
		}
	}
}
