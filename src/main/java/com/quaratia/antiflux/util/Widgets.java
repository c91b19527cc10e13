/*
 * Keeps a static list of on-screen widgets, each tagged with one or two UI pages, and draws and
 * hit-tests them in virtual units scaled by UI_SCALE and corrected by aspect values copied from
 * GLText. init loads the shader, the textures and the widgets built by initGameUI, and must run
 * before any render call. Each frame updateGameUIPage maps the engine state to a page, which
 * starts entry and exit animations through setCurrentPage, decays them and repositions the
 * joystick and top-bar buttons; render then draws the page. Touch methods map screen positions
 * back with untransformX/Y, and the focus methods move a key/joystick highlight that render shows.
 */
package com.quaratia.antiflux.util;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;

import com.quaratia.antiflux.EngineMain;
import com.quaratia.antiflux.engine.GLMatrix;
import com.quaratia.antiflux.engine.GLPrimitives;
import com.quaratia.antiflux.engine.GLShader;
import com.quaratia.antiflux.engine.GLText;
import com.quaratia.antiflux.engine.GLTexture;
import com.quaratia.antiflux.engine.GLUtil;
import com.quaratia.antiflux.engine.GLVertexBuffer;
import com.quaratia.antiflux.game.GamePlayer;

import java.util.ArrayList;

//Simple widget system with its own touch handling.

public class Widgets {
	
	/**
	 * Set by init and read by every render method for its matrix stack and shader semantics, and
	 * by render for its font, so init must run first.
	 */
	static EngineMain engine;
	
	//Widget types
	public static final int UI_STATIC = 0;
	public static final int UI_BUTTON = 1;
	
	//Virtual coordinate system
	public static final float UI_DESIRED_ASPECT = 1.7777778f;
	public static final float UI_SCALE = 0.1f;
	
	//Game UI pages. Widgets are grouped by page they are used in, animations...
	public static final int UI_PAGE_GAME = 0;
	public static final int UI_PAGE_PAUSE = 1;
	public static final int UI_PAGE_MAINMENU = 2;
	public static final int UI_PAGE_LEVELSELECT = 3;
	public static final int UI_PAGE_OPTIONS = 4;
	
	//A menu page defines the life (e.g. certain buttons appear only on certain screens), most visible and basic attributes of a widget
	public static int currentPage = UI_PAGE_GAME;
	/**
	 * A widget's ID is its index in this list, as returned by addStatic and addButton; get,
	 * touchingWidget and the uiw* fields all index into it.
	 */
	static ArrayList<Widget> widgets = new ArrayList<Widget>();
	//Global animation counter.
	public static float globalWidgetAnimation = 0.0f;
	
	/**
	 * Plain data record for one widget; the static methods read and change its public fields
	 * directly.
	 */
	public static class Widget
	{
		//The most visible and basic stuff.
		public int type = UI_BUTTON;
		/**
		 * This default matches none of the page constants nor the -1 page, so a widget left at it
		 * belongs to no page.
		 */
		public int page = -31337;
		/**
		 * When set, the widget counts as on this page as well; the pause button uses it to sit on
		 * both the game and pause pages.
		 */
		public int page2 = -31337;
		
		//Graphical, popup animation and texture stuffs.
		public int tex = 0;
		/**
		 * When true, render draws texture index tex+1, so a widget's active texture must sit right
		 * after its base texture in UI_TEXTURE_FILENAMES.
		 */
		public boolean active = false;
		/**
		 * Only render reads this flag; touchingWidget does not check it.
		 */
		public boolean visible = true;
	
		//Physical attributes (within virtual coordinate system maintained by Widgets class)
		public float x = 0;
		public float y = 0;
		/**
		 * touchingWidget tests from x to x+2*width and y to y+2*height, and render centres the
		 * quad at x+width with size width, so width and height act as half-extents.
		 */
		public float width = 1;
		public float height = 1;
	
		//Last frame input information
		public boolean pressing = false;
		/**
		 * Counts down from 1 to 0 in updateGameUIPage; render subtracts it from the alpha, so an
		 * entering widget fades in.
		 */
		public float entryAnimation = 0.0f; //!> 0 during entry animation.
		/**
		 * Also counts down from 1 to 0; while positive, render keeps drawing the widget after it
		 * has left the page and uses this value as its alpha.
		 */
		public float exitAnimation = 0.0f; //!> 0 during exit animation.
		/**
		 * Added on every side in touchingWidget, so 0.7 widens a box 1 unit wide to 2.4 units.
		 */
		public float collisionSizeOffset = 0.0f; //!> Increases the collision area of this widget.
	
		public String text = "";
		String textCached = null;
		/**
		 * Vertex buffer that the default font compiles the label into; render creates it on first
		 * use and releases it before each compile after that.
		 */
		GLVertexBuffer textRender = null;
	
		/**
		 * Per-widget opacity multiplier, set by stepFadeVirtualJoystickWidgetPositions; render
		 * multiplies the animation alpha by it.
		 */
		float alpha = 1.0f;
	
		//1=Side, 2=Fancy, 3=Vertical
		public int entryAnimationSpecialType = 0;
		/**
		 * Scales the slide distance of types 1 and 3, and its sign picks the direction, e.g. -1
		 * for the left level-select arrow; type 2 does not read it.
		 */
		public float entryAnimationSpecialTypeParam = 1;
	}
	
	/**
	 * Creates the widget on whatever page is current at the call, so callers set currentPage
	 * first, as initGameUI does, and returns its list index as the ID. The touch methods and
	 * render do not look at the UI_STATIC type, so static widgets can still be pressed.
	 */
	public static int addStatic(float x, float y, float w, float h, int tex)
	{
		Widget wd = new Widget();
		wd.type = UI_STATIC;
		wd.page = currentPage;
		wd.x = x; wd.y = y;
		wd.width = w; wd.height = h;
		wd.tex = tex;
		widgets.add(wd);
		return widgets.size()-1;
	}
	//Widget buttons
	public static int addButton(float x, float y, float w, float h, String text, int tex)
	{
		// Same as addStatic, but stores a label that render draws with the default font; null or
		// empty text draws no label.
		Widget wd = new Widget();
		wd.type = UI_BUTTON;
		wd.page = currentPage;
		wd.x = x; wd.y = y;
		wd.width = w; wd.height = h;
		wd.text = text;
		wd.textCached = null;
		wd.tex = tex;
		widgets.add(wd);
		return widgets.size()-1;
	}
	/**
	 * Uses the generic button texture, whose active variant UI_TEXTURE_BUTTON_ACTIVE is the next
	 * index.
	 */
	public static int addButton(float x, float y, float w, float h, String text)
	{
		return addButton(x, y, w, h, text, UI_TEXTURE_BUTTON);
	}
	
	//Textures
	public static final String UI_SHADER_FILENAME = "ui/uiShader.glsl";
	
	/**
	 * Indices into UI_TEXTURE_FILENAMES and the texture array; each _ACTIVE constant is its base
	 * plus one, which render relies on when a widget is highlighted.
	 */
	public static final int UI_TEXTURE_PAUSE = 0;
	public static final int UI_TEXTURE_PAUSE_ACTIVE = 1;
	public static final int UI_TEXTURE_MENUBG = 2;
	public static final int UI_TEXTURE_BUTTON = 3;
	public static final int UI_TEXTURE_BUTTON_ACTIVE = 4;
	public static final int UI_TEXTURE_ARROW_UP = 5;
	public static final int UI_TEXTURE_ARROW_DOWN = 6;
	public static final int UI_TEXTURE_ARROW_LEFT = 7;
	public static final int UI_TEXTURE_ARROW_RIGHT = 8;
	public static final int UI_TEXTURE_GEAR = 9;
	public static final int UI_TEXTURE_GEAR_ACTIVE = 10;
	public static final int UI_TEXTURE_TEXT_BG = 11;
	public static final int UI_TEXTURE_BUTTON_LEFT_DASH = 12;
	public static final int UI_TEXTURE_BUTTON_LEFT_DASH_ACTIVE = 13;
	public static final int UI_TEXTURE_BUTTON_RIGHT_DASH = 14;
	public static final int UI_TEXTURE_BUTTON_RIGHT_DASH_ACTIVE = 15;
	public static final int UI_TEXTURE_BUTTON_JUMP = 16;
	public static final int UI_TEXTURE_BUTTON_JUMP_ACTIVE = 17;
	public static final int UI_TEXTURE_BUTTON_SMASH = 18;
	public static final int UI_TEXTURE_BUTTON_SMASH_ACTIVE = 19;
	public static final int UI_TEXTURE_BUTTON_FREEZE = 20;
	public static final int UI_TEXTURE_BUTTON_FREEZE_ACTIVE = 21;
	public static final int UI_TEXTURE_LOGO = 22;
	public static final int UI_TEXTURE_LOGOBG = 23;
	public static final int UI_TEXTURE_BUTTON_START = 24;
	public static final int UI_TEXTURE_BUTTON_START_ACTIVE = 25;
	public static final int UI_TEXTURE_BUTTON_LEVELSEL = 26;
	public static final int UI_TEXTURE_BUTTON_LEVELSEL_ACTIVE = 27;
	public static final int UI_TEXTURE_BUTTON_OPTIONS = 28;
	public static final int UI_TEXTURE_BUTTON_OPTIONS_ACTIVE = 29;
	public static final int UI_TEXTURE_BUTTON_CREDITS = 30;
	public static final int UI_TEXTURE_BUTTON_CREDITS_ACTIVE = 31;
	public static final int UI_TEXTURE_BUTTON_EXIT = 32;
	public static final int UI_TEXTURE_BUTTON_EXIT_ACTIVE = 33;
	public static final int UI_TEXTURE_BUTTON_LEVEL_SELECT_LEFT = 34;
	public static final int UI_TEXTURE_BUTTON_LEVEL_SELECT_LEFT_ACTIVE = 35;
	public static final int UI_TEXTURE_BUTTON_LEVEL_SELECT_RIGHT = 36;
	public static final int UI_TEXTURE_BUTTON_LEVEL_SELECT_RIGHT_ACTIVE = 37;
	public static final int UI_TEXTURE_BUTTON_LEVEL_SELECT_MAIN_MENU = 38;
	public static final int UI_TEXTURE_BUTTON_LEVEL_SELECT_MAIN_MENU_ACTIVE = 39;
	public static final int UI_TEXTURE_LOGOSPIN = 40;
	public static final int UI_TEXTURE_OPTIONS = 41;
	public static final int UI_TEXTURE_BUTTON_EMP = 42;
	public static final int UI_TEXTURE_BUTTON_EMP_ACTIVE = 43;
	
	/**
	 * init loads these in array order, so the position of each path must equal its UI_TEXTURE_*
	 * index.
	 */
	public static final String[] UI_TEXTURE_FILENAMES = {
		"ui/pause.png",
		"ui/pauseActive.png",
		"ui/menubg.png",
		"ui/button.png",
		"ui/buttonactive.png",
		"ui/arrowup.png",
		"ui/arrowdown.png",
		"ui/arrowleft.png",
		"ui/arrowright.png",
		"ui/settings.png",
		"ui/settingsActive.png",
		"ui/textbg.png",
		"ui/controlLeft.png",
		"ui/controlLeftActive.png",
		"ui/controlRight.png",
		"ui/controlRightActive.png",
		"ui/controlUp.png",
		"ui/controlUpActive.png",
		"ui/controlDuck.png",
		"ui/controlDuckActive.png",
		"ui/controlFreeze.png",
		"ui/controlFreezeActive.png",
		"ui/logo.png",
		"ui/logobg.png",
		"ui/buttonStart.png",
		"ui/buttonStartActive.png",
		"ui/buttonLevel.png",
		"ui/buttonLevelActive.png",
		"ui/buttonOptions.png",
		"ui/buttonOptionsActive.png",
		"ui/buttonCredits.png",
		"ui/buttonCreditsActive.png",
		"ui/buttonExit.png",
		"ui/buttonExitActive.png",
		"ui/levelselectLeft.png",
		"ui/levelselectLeftActive.png",
		"ui/levelselectRight.png",
		"ui/levelselectRightActive.png",
		"ui/levelselectMainMenu.png",
		"ui/levelselectMainMenuActive.png",
		"ui/spinlogo.png",
		"ui/options.png",
		"ui/controlEMP.png",
		"ui/controlEMPActive.png"
	};
	
	//Shader for UI, along with instantiated references to uniforms
	static GLShader uiShader = new GLShader();
	static GLText widgetFont = null;
	/**
	 * Holds uniform handles looked up once in init, so each draw sets uniforms without looking up
	 * their names.
	 */
	static class UIShaderInfo
	{
		int
		diffuseTexture,
		aspectCorrection,
		colour,
		offset,
		scale,
		rotation;
	};
	
	//UI textures
	static GLTexture[] texture = null; //Generated during init(...)
	/**
	 * Copied from GLText by updateAspectCorrection; until the first copy they are 1 and 0, leaving
	 * virtual coordinates unscaled and unshifted.
	 */
	static float wAspectFactor = 1, hAspectFactor = 1;
	static float wAspectOffset = 0, hAspectOffset = 0;
	
	//Shader info
	public static UIShaderInfo shaderInfo = new UIShaderInfo();
	
	//Special widgets
	public static int uiwPause = -1;
	
	public static int uiwMMenu = -1;
	
	//Tutorial
	public static int uiwHelpText = -1;
	
	//Touch control
	public static int uiwArrowD = -1, uiwArrowU = -1, uiwArrowL = -1, uiwArrowR = -1;
	
	//Main menu
	public static int uiwMMenuStart = -1, uiwMMenuLevelSel = -1, uiwMMenuOptions = -1, uiwMMenuCredits = -1, uiwMMenuExit = -1;
	
	//Controls
	public static int uiwControlDashL = -1, uiwControlDashR = -1, uiwControlJump = -1, uiwControlSmash = -1, uiwControlFreeze = -1;
	
	//Level Select
	public static int uiwLevelSelectL = -1, uiwLevelSelectR = -1, uiwLevelSelectMMenu = -1;
	
	//Options
	public static int uiwOptionGraphicsL = -1, uiwOptionGraphicsR = -1, uiwOptionVolumeL = -1, uiwOptionVolumeR = -1, uiwOptionMusicL = -1, uiwOptionMusicR = -1;

	//Active widget IDs from menus, for 'focus imitating' keys/joystick in menu navigation
	public static int globalWidgetActiveID = -1;
	/**
	 * Second highlighted widget; options navigation uses it to light the right arrow of the row
	 * whose left arrow holds globalWidgetActiveID.
	 */
	public static int globalWidgetActiveID2 = -1;
	
	//Define how virtual joystick UI scales to look pretty.
	public static float uiwControlOffsetScale = 1.9f;
	/**
	 * Applied to the joystick button sizes only when initGameUI creates them.
	 */
	public static float uiwControlSizeScale = 1.0f;
	
	/**
	 * Each widget must be compared against the old currentPage before it is overwritten, otherwise
	 * no widget would be seen as leaving. Widgets on both pages keep their animation state, and
	 * setting the same page again does nothing.
	 */
	public static void setCurrentPage(int newPage) {
		if( currentPage != newPage )
		{
			//Start entry/exit animations for widgets changing visibility
			int widgetListSize = widgets.size();
			for( int i=0; i<widgetListSize; i++ )
			{
				Widget wd = widgets.get(i);
				boolean currentPageVisible = wd.page == currentPage || wd.page2 == currentPage;
				boolean newPageVisible = wd.page == newPage || wd.page2 == newPage;
				if( currentPageVisible && !newPageVisible )
				{
					// Zeroing entry stops a half-finished fade-in from lowering the alpha during
					// the exit.
					wd.entryAnimation = 0.0f;
					wd.exitAnimation = 1.0f;
				}
				if( !currentPageVisible && newPageVisible )
				{
					wd.entryAnimation = 1.0f;
					wd.exitAnimation = 0.0f;
				}
			}
			currentPage = newPage;
		}
	}
	
	/**
	 * Kept in 0..1 by stepFadeVirtualJoystickWidgetPositions and multiplied into the alphas of the
	 * on-screen controls.
	 */
	static float virtualJoystickFadeFromHWJoystick = 1.0f;
	
	/**
	 * Asserts that the texture array is still null, so it expects a single call. The shader is
	 * loaded before the getUniform calls, and the widgets are built before those calls.
	 */
	public static void init(EngineMain engine, Context context, GLText font)
	{
		widgetFont = font;
		
		//Shader
		uiShader.load(context, UI_SHADER_FILENAME);
		
		Widgets.engine = engine;
		
		//Textures
		GLUtil._assert(texture==null);
		// One texture per filename, indexed by the UI_TEXTURE_* constants.
		texture = new GLTexture[UI_TEXTURE_FILENAMES.length];
		for( int i=0; i<UI_TEXTURE_FILENAMES.length; i++ )
		{
			texture[i] = new GLTexture();
			texture[i].load(context, UI_TEXTURE_FILENAMES[i], true);
		}
		
		//Widgets
		initGameUI();
		
		//Request uniforms
		shaderInfo.diffuseTexture = uiShader.getUniform("diffuseTexture");
		shaderInfo.aspectCorrection = uiShader.getUniform("aspectCorrection");
		shaderInfo.colour = uiShader.getUniform("colour");
		shaderInfo.offset = uiShader.getUniform("offset");
		shaderInfo.scale = uiShader.getUniform("scale");
		shaderInfo.rotation = uiShader.getUniform("rotation");
	}
	
	
	/**
	 * Render and touch code read these static copies; render and renderBgTex refresh them before
	 * drawing and updateGameUIPage refreshes them each step, so touch tests use the values from
	 * the latest of those calls.
	 */
	protected static void updateAspectCorrection()
	{
		//Calculate aspect corrections
		wAspectFactor = GLText.wAspectFactor;
		hAspectFactor = GLText.hAspectFactor;
		wAspectOffset = GLText.wAspectOffset;
		hAspectOffset = GLText.hAspectOffset;
	}
	
	public static void render(int page)
	{
		// A negative page, such as the -1 set for an unknown engine state, draws nothing,
		// including widgets still in their exit animation.
		if( page >= 0 )
		{
			GLMatrix.GLMatrixStack gl = engine.worldMatrixStack;
			GLShader.ShaderGlobalSemantics currentShaderSem = engine.shaderSem;
			
			updateAspectCorrection();
			gl.pushMatrix();
	
			//Draw widgets of the page
			int widgetListSize = widgets.size();
			for( int i=0; i<widgetListSize; i++ )
			{
				Widget wd = widgets.get(i);
				
				//Render/animate currently visible widgets
				if( wd.page == page || wd.page2 == page || wd.exitAnimation>0.0f ) //Take into account exit animation
				{
					// Widgets off the page are drawn only while exitAnimation is positive, so they
					// fade out after setCurrentPage moves away from their page.
					if( !wd.visible ) continue;
	
					// Example: entering with entryAnimation 0.4 gives (1-0.4)*alpha = 0.6*alpha;
					// exiting with exitAnimation 0.3 gives 0.3*alpha.
					float alpha = (((wd.exitAnimation>0.0f)? wd.exitAnimation : 1.0f)-wd.entryAnimation)*wd.alpha;
					float dx = 0.0f, dy = 0.0f;
					float r = 0.0f;
					float dsz = 1.0f;
					
					// Type 1 slides horizontally: the offset is 0.5*param when entry starts and
					// shrinks to 0, and while exiting a further offset grows toward 1.5*param.
					if( wd.entryAnimationSpecialType == 1 ) {
						dx += wd.entryAnimation*0.5f*wd.entryAnimationSpecialTypeParam;
						if( wd.exitAnimation > 0.0f ) {
							dx += ((1.0f-wd.exitAnimation))*1.5f*wd.entryAnimationSpecialTypeParam;
						}
					} else if( wd.entryAnimationSpecialType == 2 ) {
						// Type 2 spins and zooms: rotation follows globalWidgetAnimation plus a
						// term that starts at 9.5 and falls to 0, and size starts at 5.5 times
						// normal at entry 1 and returns to 1; the exit runs the same curves
						// backwards.
						r = globalWidgetAnimation*-1.2f + (float) Math.pow(wd.entryAnimation, 1.86f)*9.5f;
						dsz = 1.0f+wd.entryAnimation*4.5f;
						if( wd.exitAnimation > 0.0f ) {
							r -= (float) Math.pow(1.0f-wd.exitAnimation, 1.86f)*9.5f;
							dsz += (1.0f-wd.exitAnimation)*4.5f;
						}
						// These four lines give dx = width*(1-dsz), so the quad centre
						// x+dx+width*dsz stays at x+width while dsz scales it. Example: width 3
						// and dsz 5.5 give dx -13.5 and centre x+3.
						dx -= wd.width*dsz;
						dy -= wd.height*dsz;
						dx += wd.width;
						dy += wd.height;
					} else if( wd.entryAnimationSpecialType == 3 ) {
						// Type 3 is the vertical form of type 1.
						dy += wd.entryAnimation*0.5f*wd.entryAnimationSpecialTypeParam;
						if( wd.exitAnimation > 0.0f ) {
							dy += (1.0f-wd.exitAnimation)*1.5f*wd.entryAnimationSpecialTypeParam;
						}
					}
					
					// Focus from key or joystick navigation highlights a widget the same way a
					// touch press does.
					boolean widgetRenderActive = wd.active || globalWidgetActiveID == i || globalWidgetActiveID2 == i;
					{	
						//Full quad VBO
						UIShaderInfo info = shaderInfo;
						// The shader and all of its uniforms are set again for every widget before
						// its quad is drawn.
						uiShader.apply();
						
						//Semantics
						uiShader.setGlobalSemantics(currentShaderSem);
						
						//Parameters
						uiShader.setTexture(info.diffuseTexture, texture[wd.tex + ((widgetRenderActive)?1:0)]);
						
						//Aspect correction
						uiShader.setVector(info.aspectCorrection, wAspectFactor,hAspectFactor, 0,0);
						uiShader.setVector(info.colour, 1,1,1,alpha);
						// Converts the widget centre and half-size from virtual units to shader
						// units: the centre (x+dx+width*dsz)*UI_SCALE plus the aspect offset
						// divided by the factor. Example: the pause button at x 11, width 1.2,
						// with no animation, gives 12.2*0.1 = 1.22 plus the offset term.
						uiShader.setVector(info.offset, (wd.x+dx+wd.width*dsz)*UI_SCALE+wAspectOffset/wAspectFactor, (wd.y+dy+wd.height*dsz)*UI_SCALE+hAspectOffset/hAspectFactor, wd.width*UI_SCALE*dsz, wd.height*UI_SCALE*dsz);
						uiShader.setVector(info.scale, 1,1, 0,0);
						// Only type 2 produces a non-zero rotation.
						uiShader.setVector(info.rotation, r, 0,0,0);
						GLPrimitives.fquad();
					}
					
					//Text
					if( wd.text != null && wd.text.length() > 0 && wd.exitAnimation <= 0.0f )
					{
						if( wd.textCached == null || wd.textRender == null || wd.textCached != wd.text )
						{
							// An existing buffer is released before compile writes the text into
							// it, and a new one is created on first use.
							if( wd.textRender == null ) wd.textRender = new GLVertexBuffer();
							else wd.textRender.release();
							engine.defaultFont.compile(wd.textRender, wd.text);
						}
						// Labels are skipped once an exit animation starts. The label sits 0.6
						// right of and 0.3 above the animated corner, in virtual units, at a size
						// of 60 times the widget height; height 0.5 gives 30.
						engine.defaultFont.render(wd.x+dx+0.6f, wd.y+dy+0.3f, wd.height*60.0f, wd.textRender);
					}
				}
			}
			
			// Pops the matrix pushed before the loop, leaving the engine's stack as it was.
			gl.popMatrix();
		}
	}
	/**
	 * Draws the page chosen by the last setCurrentPage or initGameUI.
	 */
	public static void render()
	{
		render(currentPage);
	}
	
	/**
	 * Draws one untextured quad at offset 0,0, size 1 and the given alpha, with aspect correction
	 * 1 rather than the widget aspect values.
	 */
	public static void renderFade(float alpha)
	{
		GLMatrix.GLMatrixStack gl = engine.worldMatrixStack;
		GLShader.ShaderGlobalSemantics currentShaderSem = engine.shaderSem;
		UIShaderInfo info = shaderInfo;
		
		gl.pushMatrix();
		
		uiShader.apply();
		uiShader.setGlobalSemantics(currentShaderSem);
		uiShader.setTexture(info.diffuseTexture, null);
		uiShader.setVector(info.aspectCorrection, 1,1, 0,0);
		uiShader.setVector(info.colour, 1,1,1,alpha);
		uiShader.setVector(info.offset, 0,0, 1,1);
		uiShader.setVector(info.scale, 1,1, 0,0);
		uiShader.setVector(info.rotation, 0,0,0,0);
		
		GLPrimitives.fquad();
		
		gl.popMatrix();
	}
	
	/**
	 * Draws a background texture at a fixed size and position; xscale and xscroll go into the x
	 * and z of the scale uniform for the shader to use. A null texture draws nothing.
	 */
	public static void renderBgTex(GLTexture tex, float alpha, float xscale, float xscroll)
	{
		if( tex!=null )
		{
			GLMatrix.GLMatrixStack gl = engine.worldMatrixStack;
			GLShader.ShaderGlobalSemantics currentShaderSem = engine.shaderSem;
			
			updateAspectCorrection();

			float tScale = 0.8888889f;
			
			UIShaderInfo info = shaderInfo;
			
			gl.pushMatrix();
			
			uiShader.apply();
			uiShader.setGlobalSemantics(currentShaderSem);
			uiShader.setTexture(info.diffuseTexture, tex);
			uiShader.setVector(info.colour, 1,1,1,alpha);
			
			uiShader.setVector(info.scale, xscale,1, xscroll,0);
			uiShader.setVector(info.aspectCorrection, wAspectFactor,hAspectFactor, 0,0);
			// Both the centre and the half-size derive from tScale, the half-height being
			// 0.5*tScale; the 0.045 term shifts the image vertically before the aspect factor
			// divides it.
			uiShader.setVector(info.offset,
					1.0f*tScale+wAspectOffset/wAspectFactor, 0.5f*tScale+(hAspectOffset+0.045f)/hAspectFactor,
					1.0f*tScale,
					0.5f*tScale);
			
			uiShader.setVector(info.rotation, 0,0,0,0);
			
			GLPrimitives.fquad();
			
			gl.popMatrix();
		}
	}
	
	public static void renderBgTex(GLTexture tex, float alpha)
	{
		// Unscaled and unscrolled.
		renderBgTex(tex, alpha, 1.0f, 0.0f);
	}
	
	public static void renderBgTex(GLTexture tex)
	{
		// Fully opaque.
		renderBgTex(tex, 1.0f);
	}
	
	private static float transformX_Text(float x) {
		return x*UI_SCALE*wAspectFactor;
	}
	private static float transformY_Text(float y) {
		return y*UI_SCALE*hAspectFactor;
	}
	
	public static float untransformX(float x) {
		// Inverse of the render mapping for touch input: the screen value is flipped as 1-x, the
		// aspect offset removed, then divided by UI_SCALE and the factor. Example: with offset 0
		// and factor 1, x 0 maps to 10 virtual units and x 1 to 0.
		return (1.0f-x-wAspectOffset)/UI_SCALE/wAspectFactor;
	}
	public static float untransformY(float y) {
		// updatePauseMenuButtonPositions uses untransformY(0) as the top edge of the screen in
		// virtual units.
		return (1.0f-y-hAspectOffset)/UI_SCALE/hAspectFactor;
	}
	
	//Tests whether a touch position lies on a widget.
	public static boolean touchingWidget(int widgetID, float x, float y)
	{
		// An ID outside the list logs an error and reports no touch instead of throwing.
		if( widgetID >= 0 && widgetID < widgets.size() )
		{
			boolean result = false;
			Widget wd = widgets.get(widgetID);
			//Transform touch position to widget coordinates
			float touchX = untransformX(x), touchY = untransformY(y);
			// The box spans x to x+2*width and y to y+2*height, widened on each side by
			// collisionSizeOffset; lower edges are inclusive and upper edges exclusive. Example: a
			// joystick button at x 11.6, width 0.5 and offset 0.7 accepts touchX from 10.9 up to
			// but not including 13.3.
			if( touchX+wd.collisionSizeOffset >= wd.x && touchX-wd.collisionSizeOffset < wd.x+wd.width*2 &&
				touchY+wd.collisionSizeOffset >= wd.y && touchY-wd.collisionSizeOffset < wd.y+wd.height*2 )
			{
				result = true;
			}
			return result;
		}
		else
		{
			Log.d("AntiFlux", "ERROR: touchingWidget widgetID out of bounds.");
			return false;
		}
	}
	
	//Handles the interaction between touch events and a widget.
	//Returns true when the touch is released over the widget.
	public static boolean pressHoldingWidget(int widgetID, int action, float x, float y)
	{
		// Drives the active flag that render uses to pick the highlighted texture: down,
		// pointer-down and move over the widget set it, up over it clears it and returns true, and
		// any event off the widget clears it. Other actions over the widget leave the flag
		// unchanged.
		boolean result = false;
		if( widgetID >= 0 )
		{
			if( touchingWidget(widgetID, x, y) )
			{
				if( action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_MOVE )
				{
					get(widgetID).active = true;
				}
				else if( action == MotionEvent.ACTION_UP  )
				{
					get(widgetID).active = false;
					result = true;
				}
			}
			else
			{
				get(widgetID).active = false;
			}
		}
		return result;
	}
	
	//Returns 1 while held, 0 on release, -1 when not touching the widget.
	public static int holdingWidget(int widgetID, int action, float x, float y)
	{
		// A negative ID returns 0, the same value as a release. A touch off the widget, or an
		// action other than down, move or up while over it, returns -1.
		if( widgetID >= 0 )
		{
			if( touchingWidget(widgetID, x, y) )
			{
				if( action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN )
				{
					return 1;
				}
				else if( action == MotionEvent.ACTION_MOVE )
				{
					return 1;
				}
				else if( action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP  )
				{
					return 0;
				}
			}
			return -1;
		}
		else return 0;
	}
	
	//Records the pressing state of a widget according to the last action. Use with event queue.
	public static void recordPressingWidget(int widgetID, float x, float y, boolean downEvent)
	{
		// A negative ID is ignored. A down event over the widget sets pressing, while an up event
		// or any touch off the widget clears it, so only the last event counts.
		if( widgetID >= 0 )
		{
			Widget wd = widgets.get(widgetID);
			if( touchingWidget(widgetID, x, y) )
			{
				wd.pressing = downEvent;
			}
			else
			{
				wd.pressing = false;
			}
		}
	}
	
	/**
	 * Out-of-range IDs log and return null, so callers that chain a field access onto the result
	 * need a valid ID.
	 */
	public static Widget get(int widgetID)
	{	
		if( widgetID >= 0 && widgetID < widgets.size() )
		{
			return widgets.get(widgetID);
		}
		else
		{
			Log.d("AntiFlux", "ERROR: touchingWidget widgetID out of bounds.");
			return null;
		}	
	}
	
	/**
	 * Places the four directional buttons on a ring centred at (14, 4.35): dx and dy pick the
	 * direction, uiwControlOffsetScale the radius, and x and y subtract each button's half-extent
	 * so its centre lands on the ring point. Example: DashL gets x = -0.5+14-1.9 = 11.6 and y =
	 * -1+4.35 = 3.35, centring its 1 by 2 box at (12.1, 4.35).
	 */
	public static void updateVirtualJoystickWidgetPositions()
	{		
		float uiwControlCenterX = 14.0f, uiwControlCenterY = 4.35f;
		float[] dx = { -1.0f, 1.0f, 0.0f, 0.0f };
	    float[] dy = { 0.0f, 0.0f, 1.0f, -1.0f };
	    // This local array shadows the widget list field inside the method.
	    int[] widgets = new int[] { uiwControlDashL, uiwControlDashR, uiwControlJump, uiwControlSmash };
	    float[] x = new float[] { -0.5f, -0.5f, -1.0f, -1.0f };
	    float[] y = new float[] { -1.0f, -1.0f, -0.5f, -0.5f };
	    for( int i=0; i<widgets.length; i++ )
	    {
	    	Widget w = get(widgets[i]);
	    	// Stops at the first missing widget, so a call before initGameUI, while the IDs are
	    	// still -1, changes nothing.
	    	if( w == null ) break;
	    	w.x = x[i]+uiwControlCenterX+dx[i]*uiwControlOffsetScale;
	    	w.y = y[i]+uiwControlCenterY+dy[i]*uiwControlOffsetScale;
	    	// Every ring button gets the 0.7 margin on each side, reapplied on each call.
	    	w.collisionSizeOffset = 0.7f;
	    }
	}
	
	/**
	 * Pins the pause, settings and level-select menu buttons to the top edge: y = top - 2*height
	 * puts the upper edge of each box on it. Example: top 10 and height 0.6 give y 8.8. The
	 * settings button reuses the pause button's height, and both are 0.6 in initGameUI.
	 */
	public static void updatePauseMenuButtonPositions()
	{
		//Screen y position.
		float screenTopPos = untransformY(0.0f);
		get(uiwPause).y = screenTopPos-get(uiwPause).height*2.0f;
		get(uiwMMenu).y = screenTopPos-get(uiwPause).height*2.0f;
		get(uiwLevelSelectMMenu).y = screenTopPos-get(uiwLevelSelectMMenu).height*2.0f;
	}
	
	//Updates visibility and fading of the virtual joystick UI.
	public static void stepFadeVirtualJoystickWidgetPositions(float t, GamePlayer player)
	{
		// Each call first resets the base alphas and then multiplies them by the fade, so the fade
		// does not compound across frames. Freeze drops to 0.33 with no blasts left, and the EMP
		// ability overrides that to full alpha and swaps in the EMP texture.
		GLUtil._assert(player != null);
		
		//Ability specific visibility
		get(uiwControlJump).alpha = 1.0f;
		get(uiwControlSmash).alpha = 1.0f;
		get(uiwPause).alpha = 1.0f;
		get(uiwMMenu).alpha = 1.0f;
		//Dash controls visible only with the dash ability
		if( !player.abilityDash )
		{
			get(uiwControlDashL).alpha = 0.0f;
			get(uiwControlDashR).alpha = 0.0f;
		}
		else
		{
			get(uiwControlDashL).alpha = 1.0f;
			get(uiwControlDashR).alpha = 1.0f;
		}
		if( !player.abilityFreeze )
		{
			get(uiwControlFreeze).alpha = 0.0f;
		}
		else
		{
			if( player.moveStateNumFreezeBlastLeft <= 0 )
			{
				get(uiwControlFreeze).alpha = 0.33f;
			}
			else
			{
				get(uiwControlFreeze).alpha = 1.0f;	
			}
		}
		if( player.abilityEMP )
		{
			get(uiwControlFreeze).alpha = 1.0f;
			get(uiwControlFreeze).tex = UI_TEXTURE_BUTTON_EMP;
		}
		else
		{
			get(uiwControlFreeze).tex = UI_TEXTURE_BUTTON_FREEZE;				
		}
		
		//Fade out while a hardware joystick is used
		if( player.lastControlIsJoystick() )
		{
			// The fade moves by t per call toward 0 while the last input came from a hardware
			// joystick and toward 1 otherwise, clamped to 0..1; with t 0.25 a full fade takes four
			// calls.
			virtualJoystickFadeFromHWJoystick -= t;
			if( virtualJoystickFadeFromHWJoystick < 0.0f )
			{
				virtualJoystickFadeFromHWJoystick = 0.0f;
			}
		}
		else
		{
			virtualJoystickFadeFromHWJoystick += t;
			if( virtualJoystickFadeFromHWJoystick > 1.0f )
			{
				virtualJoystickFadeFromHWJoystick = 1.0f;
			}
		}
		
		// The help text is not in this list, so it keeps its own alpha.
		int widgets[] = new int[] { uiwControlDashL, uiwControlJump, uiwControlDashR, uiwControlSmash, uiwControlFreeze, uiwPause, uiwMMenu };
	    for( int i=0; i<widgets.length; i++ )
	    {
	    	Widget w = get(widgets[i]);
	    	if( w == null ) break;
	    	w.alpha *= virtualJoystickFadeFromHWJoystick;
	    }
	}
	
	/**
	 * currentPage is set before each group because the add methods tag widgets with the current
	 * page; these direct assignments bypass setCurrentPage, so no animations start.
	 */
	public static void initGameUI()
	{
	    //Default page to create in
	    currentPage = UI_PAGE_GAME;
	    
	    //Game
	    //Inline controls.
	    float freezeButtonSize = 0.64f;
	    uiwPause = Widgets.addStatic( 11.0f, 8.5f, 1.2f, 0.6f, Widgets.UI_TEXTURE_PAUSE ); 
	    uiwMMenu = Widgets.addStatic( 13.4f, 8.5f, 1.2f, 0.6f, Widgets.UI_TEXTURE_GEAR ); 
	    uiwHelpText = Widgets.addStatic( 1.0f, 0.0f, 8.0f, 0.95f, Widgets.UI_TEXTURE_TEXT_BG ); 
	    uiwControlDashL = Widgets.addButton( -0.5f, -1.0f, 0.5f*uiwControlSizeScale, 1.0f*uiwControlSizeScale, null, Widgets.UI_TEXTURE_BUTTON_LEFT_DASH );
		uiwControlDashR = Widgets.addButton( -0.5f, -1.0f, 0.5f*uiwControlSizeScale, 1.0f*uiwControlSizeScale, null, Widgets.UI_TEXTURE_BUTTON_RIGHT_DASH );
		uiwControlJump = Widgets.addButton( -1.0f, -0.5f, 1.0f*uiwControlSizeScale, 0.5f*uiwControlSizeScale, null, Widgets.UI_TEXTURE_BUTTON_JUMP );
		uiwControlSmash = Widgets.addButton( -1.0f, -0.5f, 1.0f*uiwControlSizeScale, 0.5f*uiwControlSizeScale, null, Widgets.UI_TEXTURE_BUTTON_SMASH );
		// Sized and offset so that its centre sits on the joystick ring centre (14, 4.35).
		uiwControlFreeze = Widgets.addButton( 14.0f-freezeButtonSize, 4.35f-freezeButtonSize, freezeButtonSize, freezeButtonSize, null, Widgets.UI_TEXTURE_BUTTON_FREEZE );
		// The ring buttons get their real positions here; the coordinates passed to addButton
		// above are overwritten.
		updateVirtualJoystickWidgetPositions();
		get(uiwPause).page2 = UI_PAGE_PAUSE; get(uiwPause).entryAnimationSpecialType = 3;
		get(uiwMMenu).entryAnimationSpecialType = 3;
		
		//Pause
		currentPage = UI_PAGE_PAUSE;
		//Pause button added by addStatic above as a page2 widget.
		//Touch controls
		float arrowSize = 0.8f;
	    uiwArrowD = Widgets.addStatic( 8.0f, 0.0f, arrowSize,arrowSize, Widgets.UI_TEXTURE_ARROW_DOWN ); 
	    uiwArrowU = Widgets.addStatic( 8.0f, 8.7f, arrowSize,arrowSize, Widgets.UI_TEXTURE_ARROW_UP ); 
	    uiwArrowL = Widgets.addStatic( 0.0f, 4.0f, arrowSize,arrowSize, Widgets.UI_TEXTURE_ARROW_LEFT ); 
	    uiwArrowR = Widgets.addStatic( 16.3f, 4.0f, arrowSize,arrowSize, Widgets.UI_TEXTURE_ARROW_RIGHT ); 
	    //Tutorial/status
	    Widgets.addStatic( 1.0f, 6.25f, 8.0f, 1.1f, Widgets.UI_TEXTURE_TEXT_BG ); 
	    
	    //Main menu
	    currentPage = UI_PAGE_MAINMENU;
		//Background
		Widgets.addStatic( 9.0f, -10.0f, 5.0f, 35.25f, Widgets.UI_TEXTURE_MENUBG ); 
		// Spans x from -100 to 700, since the box runs to x+2*width.
		Widgets.addStatic( -100.0f, 7.0f, 400.0f, 1.0f, Widgets.UI_TEXTURE_LOGOBG );
		int uiLogoSpin = Widgets.addStatic( 0.6f, 5.0f, 3.0f, 3.0f, Widgets.UI_TEXTURE_LOGOSPIN ); 
		int uiLogo = Widgets.addStatic( 0.5f, 7.0f, 4.0f, 1.0f, Widgets.UI_TEXTURE_LOGO );
		float buttonScale = 0.68f;
		float buttonTX = 0.0f, buttonTY = 0.5f;
		float buttonTD = 1.25f;
		// Buttons stack 1.25 apart, from y 6.5 for Start down to 1.5 for Exit; slide param 2 makes
		// them travel twice as far as the logo during their animation.
		uiwMMenuStart = Widgets.addButton( 10.5f+buttonTX, buttonTY+1.0f+4.0f*buttonTD, 4.0f*buttonScale, 1.0f*buttonScale, null, Widgets.UI_TEXTURE_BUTTON_START );
		uiwMMenuLevelSel = Widgets.addButton( 10.5f+buttonTX, buttonTY+1.0f+3.0f*buttonTD, 4.0f*buttonScale, 1.0f*buttonScale, null, Widgets.UI_TEXTURE_BUTTON_LEVELSEL );
		uiwMMenuOptions = Widgets.addButton( 10.5f+buttonTX, buttonTY+1.0f+2.0f*buttonTD, 4.0f*buttonScale, 1.0f*buttonScale, null, Widgets.UI_TEXTURE_BUTTON_OPTIONS );
		uiwMMenuCredits = Widgets.addButton( 10.5f+buttonTX, buttonTY+1.0f+1.0f*buttonTD, 4.0f*buttonScale, 1.0f*buttonScale, null, Widgets.UI_TEXTURE_BUTTON_CREDITS );
		uiwMMenuExit = Widgets.addButton( 10.5f+buttonTX, buttonTY+1.0f+0.0f*buttonTD, 4.0f*buttonScale, 1.0f*buttonScale, null, Widgets.UI_TEXTURE_BUTTON_EXIT );
		get(uiLogo).entryAnimationSpecialType = 1;
		get(uiLogoSpin).entryAnimationSpecialType = 2;
		get(uiwMMenuStart).entryAnimationSpecialType = 1;
		get(uiwMMenuStart).entryAnimationSpecialTypeParam = 2.0f;
		get(uiwMMenuLevelSel).entryAnimationSpecialType = 1;
		get(uiwMMenuLevelSel).entryAnimationSpecialTypeParam = 2.0f;
		get(uiwMMenuOptions).entryAnimationSpecialType = 1;
		get(uiwMMenuOptions).entryAnimationSpecialTypeParam = 2.0f;
		get(uiwMMenuCredits).entryAnimationSpecialType = 1;
		get(uiwMMenuCredits).entryAnimationSpecialTypeParam = 2.0f;
		get(uiwMMenuExit).entryAnimationSpecialType = 1;
		get(uiwMMenuExit).entryAnimationSpecialTypeParam = 2.0f;
		
		//Level select
	    currentPage = UI_PAGE_LEVELSELECT;
		float lselArrowSize = 1.0f;
	    uiwLevelSelectL = Widgets.addStatic( 0.0f, 4.0f, lselArrowSize,lselArrowSize, Widgets.UI_TEXTURE_BUTTON_LEVEL_SELECT_LEFT );
	    uiwLevelSelectR = Widgets.addStatic( 16.0f, 4.0f, lselArrowSize,lselArrowSize, Widgets.UI_TEXTURE_BUTTON_LEVEL_SELECT_RIGHT );
	    // Also shown on the options page through page2 below, so moving between level select and
	    // options starts no animation for it.
	    uiwLevelSelectMMenu = Widgets.addStatic( 5.8f, 8.5f, 3.2f, 0.8f, Widgets.UI_TEXTURE_BUTTON_LEVEL_SELECT_MAIN_MENU );
		get(uiwLevelSelectL).entryAnimationSpecialType = 1;
		get(uiwLevelSelectL).entryAnimationSpecialTypeParam = -1;
		get(uiwLevelSelectR).entryAnimationSpecialType = 1;
		get(uiwLevelSelectR).entryAnimationSpecialTypeParam = 1;
		get(uiwLevelSelectMMenu).entryAnimationSpecialType = 3;
		get(uiwLevelSelectMMenu).page2 = UI_PAGE_OPTIONS;
		
		//Options
	    currentPage = UI_PAGE_OPTIONS;
		Widgets.addStatic( 5.4f, 0.5f, 4.0f, 4.0f, Widgets.UI_TEXTURE_OPTIONS );
		//Option arrows
		float options_arrowFudge = 0.585f;
		float options_y = 5.5f, options_ydelta = 1.75f;
		// Rows step down by 1.75 from y 5.5: graphics at 5.5, volume at 3.75, music at 2.0.
		// updateGlobalWidgetActiveIDOptions pairs the L and R widgets of each row.
		uiwOptionGraphicsL = Widgets.addStatic( 6.0f, options_y-0.0f*options_ydelta, options_arrowFudge,options_arrowFudge, Widgets.UI_TEXTURE_BUTTON_LEVEL_SELECT_LEFT );
		uiwOptionGraphicsR = Widgets.addStatic( 11.5f, options_y-0.0f*options_ydelta, options_arrowFudge,options_arrowFudge, Widgets.UI_TEXTURE_BUTTON_LEVEL_SELECT_RIGHT );
		uiwOptionVolumeL = Widgets.addStatic( 6.0f, options_y-1.0f*options_ydelta, options_arrowFudge,options_arrowFudge, Widgets.UI_TEXTURE_BUTTON_LEVEL_SELECT_LEFT );
		uiwOptionVolumeR = Widgets.addStatic( 11.5f, options_y-1.0f*options_ydelta, options_arrowFudge,options_arrowFudge, Widgets.UI_TEXTURE_BUTTON_LEVEL_SELECT_RIGHT );
		uiwOptionMusicL = Widgets.addStatic( 6.0f, options_y-2.0f*options_ydelta, options_arrowFudge,options_arrowFudge, Widgets.UI_TEXTURE_BUTTON_LEVEL_SELECT_LEFT );
		uiwOptionMusicR = Widgets.addStatic( 11.5f, options_y-2.0f*options_ydelta, options_arrowFudge,options_arrowFudge, Widgets.UI_TEXTURE_BUTTON_LEVEL_SELECT_RIGHT );
		
		//Physical update
		updatePauseMenuButtonPositions();
		
		// Restores the game page last, so rendering after init starts there.
		currentPage = UI_PAGE_GAME;
	}
	
	/**
	 * Called once per step before render: the page switch starts animations, then every animation
	 * steps down, and the positions that depend on the aspect values are recomputed.
	 */
	public static void updateGameUIPage(int engineState, float frameTime)
	{	
		//Update active UI page to match engine state
		switch( engineState )
		{
			case EngineMain.STATE_PAUSED:
				Widgets.setCurrentPage(UI_PAGE_PAUSE);
				break;
			case EngineMain.STATE_GAME:
				Widgets.setCurrentPage(UI_PAGE_GAME);
				break;
			case EngineMain.STATE_MENU:
				Widgets.setCurrentPage(UI_PAGE_MAINMENU);
				break;
			case EngineMain.STATE_LEVEL_SELECT:
				Widgets.setCurrentPage(UI_PAGE_LEVELSELECT);
				break;
			case EngineMain.STATE_OPTIONS:
				Widgets.setCurrentPage(UI_PAGE_OPTIONS);
				break;
			// -1 matches no widget page, so setCurrentPage starts exit animations for every widget
			// on the old page, though render(-1) then draws nothing.
			default:
				//Total hide - unknown state.
				Widgets.setCurrentPage(-1);
				break;
		}
		
		//Step entry/exit animations, depending on type.
		int widgetListSize = widgets.size();
		for( int i=0; i<widgetListSize; i++ )
		{
			Widget wd = widgets.get(i);
			float speedFactor = 1.0f;
			// Type 2 animations run at 0.65 speed, so their spin and zoom last longer.
			if( wd.entryAnimationSpecialType == 2 ) speedFactor = 0.65f;
			
			if( wd.entryAnimation > 0.0f ) {
				// Example: frameTime 0.016 lowers entry by 0.048 per call, 21 calls from 1 to 0,
				// and exit by 0.072, 14 calls. The value can stay slightly below 0 for one call
				// before the else branch sets it to 0.
				wd.entryAnimation -= frameTime*3.0f*speedFactor;
			} else {
				wd.entryAnimation = 0.0f;
			}
			if( wd.exitAnimation > 0.0f ) {
				wd.exitAnimation -= frameTime*4.5f*speedFactor;
			} else {
				wd.exitAnimation = 0.0f;
			}
		}
		
		// Drives the steady spin that render gives type 2 widgets.
		globalWidgetAnimation += frameTime;
		//Physical update
		updateAspectCorrection();
		updateVirtualJoystickWidgetPositions();
		updatePauseMenuButtonPositions();
	}
	
	//Menu focus navigation for keys/joystick
	public static int updateGlobalWidgetActiveIDMainMenu(int delta)
	{
		// The array order is the navigation order, from Start at the top of the screen to Exit at
		// the bottom.
		int[] mainMenuWidgets = new int[] { uiwMMenuStart, uiwMMenuLevelSel, uiwMMenuOptions, uiwMMenuCredits, uiwMMenuExit };
		
		int idx = -1;
		for( int i=0; i<mainMenuWidgets.length; i++ ) {
			if( globalWidgetActiveID == mainMenuWidgets[i] ) {
				idx = i;
				break;
			}
		}
		// With no current focus idx stays -1, so delta 1 lands on Start and delta -1 or 0 lands on
		// Exit; the assignment here is overwritten below.
		if( idx < 0 ) {
			globalWidgetActiveID = mainMenuWidgets[0];
		}
		
		idx += delta;
		// Any index past the end goes to Start and any below 0 to Exit, so deltas larger than one
		// do not step around the list by remainder.
		if( idx >= mainMenuWidgets.length ) {
			idx = 0;
		}
		if( idx < 0 ) {
			idx = mainMenuWidgets.length-1;
		}
		
		globalWidgetActiveID = mainMenuWidgets[idx];
		// Both IDs point to one widget, so no right arrow from the options page stays highlighted.
		globalWidgetActiveID2 = globalWidgetActiveID;
		
		return globalWidgetActiveID;
	}
	/**
	 * Moves focus between option rows: globalWidgetActiveID holds the row's left arrow and
	 * globalWidgetActiveID2 its right arrow, so render lights both. Wrapping and the case with no
	 * current focus work as in the main-menu method.
	 */
	public static int updateGlobalWidgetActiveIDOptions(int delta)
	{
		int[] optionsWidgets = new int[] { uiwOptionGraphicsL, uiwOptionVolumeL, uiwOptionMusicL };
		int[] optionsWidgetsR = new int[] { uiwOptionGraphicsR, uiwOptionVolumeR, uiwOptionMusicR };
		
		int idx = -1;
		for( int i=0; i<optionsWidgets.length; i++ ) {
			if( globalWidgetActiveID == optionsWidgets[i] ) {
				idx = i;
				break;
			}
		}
		if( idx < 0 ) {
			globalWidgetActiveID = optionsWidgets[0];
			globalWidgetActiveID2 = optionsWidgetsR[0];
		}
		
		idx += delta;
		if( idx >= optionsWidgets.length ) {
			idx = 0;
		}
		if( idx < 0 ) {
			idx = optionsWidgets.length-1;
		}
		
		globalWidgetActiveID = optionsWidgets[idx];
		globalWidgetActiveID2 = optionsWidgetsR[idx];
		
		return globalWidgetActiveID;
	}
}
