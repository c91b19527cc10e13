package com.quaratia.antiflux.game;

import com.quaratia.antiflux.EngineMain;
import com.quaratia.antiflux.engine.GLUtil;
import com.quaratia.antiflux.engine.GLVertexBuffer;
import com.quaratia.antiflux.util.Localise;

/**
 * Owns up to MAX_SLIDESHOWS named slideshows of up to MAX_SLIDES slides each. init must run before
 * startSlideShow, step or render, because every slot in shows is null until then.
 */
public class Cutscene
{	
	/**
	 * A show ends at the first null slot or after this many slides, so slides must be filled from
	 * index 0 with no gaps.
	 */
	static final public int MAX_SLIDES = 16;
	/**
	 * init writes shows in sequence by index, so defining more than this many shows would index
	 * past the array.
	 */
	static final public int MAX_SLIDESHOWS = 64;
	
	// Define a slide with resource + time
	
    public class CutsceneSlide
    {
    	// Data
    	public String backgroundTexture;		// a picture from assets/cutscenes
    	public String textID;					// localisation key of the slide text
    	public float seconds;					// length of time to display slide for
    	/**
    	 * Built lazily by render on first draw and released by releaseMemory when the show ends. A
    	 * null value means it will be rebuilt.
    	 */
    	public GLVertexBuffer textVB;           // auto calculated for textID
    	/**
    	 * Passed unchanged to renderFramePicture for every frame of this slide.
    	 */
    	public int music = -1;                  // start new music track
    	public boolean clear = true;            // set to false if slide should be rendered over previous slide instead of clearing
    	/**
    	 * Any negative value leaves the camera where it was when this slide starts.
    	 */
    	public int cameraCenterOnObject = -1;   // if set >= 0, center camera on object type specified
    	public boolean logText = false;         // if true render text in logbook mode
    	public boolean specialEndGameMode = false;  // if true, do special end game scroller mode
    	
    	CutsceneSlide(String texture, String textID, float seconds)
    	{
    		backgroundTexture = texture;
    		this.textID = textID;
    		this.seconds = seconds;
    		textVB = null;
    		music = -1;
    	}
    	
    	CutsceneSlide(String texture, String textID, float seconds, int music)
    	{
    		backgroundTexture = texture;
    		this.textID = textID;
    		this.seconds = seconds;
    		textVB = null;
    		this.music = music;
    	}
    	
    	/**
    	 * -1 is ignored, so an earlier target survives. Other negative values are stored, but
    	 * setEngineCamera skips them.
    	 */
    	void centerCameraOnObjectType(int obType)
    	{
    		if (obType != -1) cameraCenterOnObject = obType;
    	}
    	
    	/**
    	 * Called once when the slide becomes current, not every frame.
    	 */
    	void setEngineCamera(EngineMain engine)
    	{
    		if (cameraCenterOnObject >= 0)
    		{
        		// do pan on camera now
    			engine.camera.slideToTarget(engine.objects.findFirstItemLocation(cameraCenterOnObject));
    		}
    	}
    }
	
	public class CutsceneSlideShow
	{
		/**
		 * Only affects slides already present, so call it after the slides are filled. It clears
		 * fadeFromGame for either value of val, so the show starts with fadeIn at 0.
		 */
		void setTransparent(boolean val)
		{
			for (int i=0; i<MAX_SLIDES; ++i)
			{
				if (slides[i] != null)
				{
					slides[i].clear = !val;
				}
			}

			fadeFromGame = false;
		}

		/**
		 * Only affects slides already present when it is called.
		 */
		void centerCameraOnObjectType(int obType)
		{
			for (int i=0; i<MAX_SLIDES; ++i)
			{
				if (slides[i] != null)
				{
					slides[i].centerCameraOnObjectType(obType);
				}
			}
		}

		/**
		 * Only affects slides already present. slides[0].logText also makes startSlideShow replay
		 * the show even after it has been shown.
		 */
		void setLogText(boolean val)
		{
			for (int i=0; i<MAX_SLIDES; ++i)
			{
				if (slides[i] != null)
				{
					slides[i].logText = val;
				}
			}
		}

		/**
		 * Frees only the text buffers; background textures are flushed separately in step. Nulling
		 * textVB makes render rebuild the text if the show runs again.
		 */
		void releaseMemory()
		{
			for (int i=0; i<MAX_SLIDES; ++i)
			{
				if (slides[i] != null && slides[i].textVB != null)
				{
					slides[i].textVB.release();
					slides[i].textVB = null;
				}
			}
		}

		public String name;
		public CutsceneSlide[] slides = new CutsceneSlide[MAX_SLIDES];
		public boolean shown = false;				// set to true if slideshow has already been shown
		public boolean fadeFromGame = true;			// if true, cutscene fades from game rather than black
		public boolean repeatable = false;			// if true, can replay even after show status has been triggered
		public boolean specialNewChapterMode = false;   // if true, draws "CHAPTER N" text
		public boolean specialFinChapterMode = false;	// as newChapterMode but with FIN text instead
		public boolean unskippable = false;			// if true, can never skip this slideshow.
		/**
		 * Index of the slide on screen. step increments it before checking bounds. It is -1 until
		 * first started and 0 after a show ends.
		 */
		public int current = -1;

		CutsceneSlideShow()
		{
			for (int i=0; i<MAX_SLIDES; ++i) slides[i] = null;
		}
	}

    /**
     * Returns the camera to the player once a show ends, undoing any per-slide pan.
     */
    private void resetEngineCamera()
    {
    	engine.camera.slideToTarget(engine.player.pos);
    }
	
	public Cutscene()
	{
		currentShow = -1;
		currentSlide = null;
		prevSlide = null;
		fadeIn = 0.0f;		
		slideFade = 0.0f;
		endMode = false;
		endModeSpecialFin = false;
    }
	
	/**
	 * Rebuilds every show, so calling it again resets all shown flags. Slots left undefined keep a
	 * null name and never match in startSlideShow.
	 */
	public void init(EngineMain _engine)
	{
		engine = _engine;

		for (int i=0; i<MAX_SLIDESHOWS; ++i) shows[i] = new CutsceneSlideShow();

		int sid = 0;

        shows[sid].name = "start";
        shows[sid].slides[0] = new CutsceneSlide("cutscenes/start1.png", "", 0.8f);
		shows[sid].slides[1] = new CutsceneSlide("cutscenes/start2.png", "", 1.0f);
		shows[sid].slides[2] = new CutsceneSlide("cutscenes/start3.png", "", 1.5f);
		shows[sid].slides[3] = new CutsceneSlide("cutscenes/start4.png", "", 1.5f);
		shows[sid].slides[4] = new CutsceneSlide("cutscenes/start5.png", "", 1.5f);
		shows[sid].fadeFromGame = false;
		shows[sid].unskippable = true;
		++sid;

        shows[sid].name = "log_intro";
        shows[sid].slides[0] = new CutsceneSlide("cutscenes/logbook.png", "cutscene_log_intro", 12000.0f);
        // sid++ here is evaluated after the show is selected, so sid-1 on the next line refers to
        // the same show.
        shows[sid++].setLogText(true); // note enabled text option
        shows[sid-1].setTransparent(true); // enables transparent option
        
        shows[sid].name = "log_upg1";
        shows[sid].slides[0] = new CutsceneSlide("cutscenes/logbook.png", "cutscene_log_upg1", 12000.0f);
        shows[sid++].setLogText(true); // enables text option
        shows[sid-1].setTransparent(true); // enables transparent option

        shows[sid].name = "log_upg1a";
        shows[sid].slides[0] = new CutsceneSlide("cutscenes/logbook.png", "cutscene_log_upg1a", 12000.0f);
        shows[sid++].setLogText(true); // enables text option
        shows[sid-1].setTransparent(true); // enables transparent option
        
        shows[sid].name = "log_bunker";
        shows[sid].slides[0] = new CutsceneSlide("cutscenes/logbook.png", "cutscene_log_bunker", 12000.0f);
        shows[sid++].setLogText(true); // enables text option
        shows[sid-1].setTransparent(true); // enables transparent option

        shows[sid].name = "log_bunker2";
        shows[sid].slides[0] = new CutsceneSlide("cutscenes/logbook.png", "cutscene_log_bunker2", 12000.0f);
        shows[sid++].setLogText(true); // enables text option
        shows[sid-1].setTransparent(true); // enables transparent option

        shows[sid].name = "log_bunker3";
        shows[sid].slides[0] = new CutsceneSlide("cutscenes/logbook.png", "cutscene_log_bunker3", 12000.0f);
        shows[sid++].setLogText(true); // enables text option
        shows[sid-1].setTransparent(true); // enables transparent option

        shows[sid].name = "hint_need_agility_upgrade";
        shows[sid].slides[0] = new CutsceneSlide(null, "hint_need_agility_upgrade", 0.8f); // for this show, the text comes from a hint key, not a cutscene key
        shows[sid].slides[1] = new CutsceneSlide(null, "hint_need_agility_upgrade", 4.2f); // for this show, the text comes from a hint key, not a cutscene key
        shows[sid].slides[2] = new CutsceneSlide(null, "hint_need_agility_upgrade", 3.3f); // for this show, the text comes from a hint key, not a cutscene key
        // Slide 0 has no target and keeps the current camera; slides 1 and 2 then pan to object
        // types 2 and 1.
        shows[sid].slides[1].centerCameraOnObjectType(GameObjects.OBJECT_UPGRADE0);
        shows[sid].slides[2].centerCameraOnObjectType(GameObjects.OBJECT_END_LEVEL);
		shows[sid++].setTransparent(true); // enables transparent option

        shows[sid].name = "log_generator";
        shows[sid].slides[0] = new CutsceneSlide("cutscenes/logbook.png", "cutscene_log_generator_0", 120.0f);
        shows[sid].slides[1] = new CutsceneSlide("cutscenes/logbook.png", "cutscene_log_generator_1", 120.0f);
        shows[sid++].setLogText(true); // enables text option
        shows[sid-1].setTransparent(true); // enables transparent option

        shows[sid].name = "generator";
        shows[sid].slides[0] = new CutsceneSlide(null, "cutscene_generator_0", 120.0f);
        shows[sid].slides[1] = new CutsceneSlide(null, "cutscene_generator_1", 120.0f);
        shows[sid].slides[2] = new CutsceneSlide(null, "cutscene_generator_2", 120.0f);
        // All three slides pan to the same object type, so only the first pan moves the camera.
        shows[sid].slides[0].centerCameraOnObjectType(GameObjects.OBJECT_GENERATOR);
        shows[sid].slides[1].centerCameraOnObjectType(GameObjects.OBJECT_GENERATOR);
        shows[sid].slides[2].centerCameraOnObjectType(GameObjects.OBJECT_GENERATOR);
		shows[sid].setTransparent(true);
		// Lets the show start again after shown is set; otherwise startSlideShow refuses it.
		shows[sid].repeatable = true;
        sid++;

        shows[sid].name = "log_buttons";
        shows[sid].slides[0] = new CutsceneSlide("cutscenes/logbook.png", "cutscene_log_buttons", 120.0f);
        shows[sid++].setLogText(true); // enables text option
        shows[sid-1].setTransparent(true); // enables transparent option

        shows[sid].name = "log_buttons1";
        shows[sid].slides[0] = new CutsceneSlide("cutscenes/logbook.png", "cutscene_log_buttons1", 120.0f);
        shows[sid++].setLogText(true); // enables text option
        shows[sid-1].setTransparent(true); // enables transparent option

        shows[sid].name = "log_buttons2";
        shows[sid].slides[0] = new CutsceneSlide("cutscenes/logbook.png", "cutscene_log_buttons2", 120.0f);
        shows[sid++].setLogText(true); // enables text option
        shows[sid-1].setTransparent(true); // enables transparent option

        shows[sid].name = "log_buttons3";
        shows[sid].slides[0] = new CutsceneSlide("cutscenes/logbook.png", "cutscene_log_buttons3", 120.0f);
        shows[sid++].setLogText(true); // enables text option
        shows[sid-1].setTransparent(true); // enables transparent option

        shows[sid].name = "log_blink";
        shows[sid].slides[0] = new CutsceneSlide("cutscenes/logbook.png", "cutscene_log_blink", 120.0f);
        shows[sid++].setLogText(true); // enables text option
        shows[sid-1].setTransparent(true); // enables transparent option

        shows[sid].name = "log_lab";
        shows[sid].slides[0] = new CutsceneSlide("cutscenes/logbook.png", "cutscene_log_lab", 120.0f);
        shows[sid++].setLogText(true); // enables text option
        shows[sid-1].setTransparent(true); // enables transparent option

        shows[sid].name = "log_lab2";
        shows[sid].slides[0] = new CutsceneSlide("cutscenes/logbook.png", "cutscene_log_lab2", 120.0f);
        shows[sid++].setLogText(true); // enables text option
        shows[sid-1].setTransparent(true); // enables transparent option

        shows[sid].name = "log_lab3";
        shows[sid].slides[0] = new CutsceneSlide("cutscenes/logbook.png", "cutscene_log_lab3", 120.0f);
        shows[sid++].setLogText(true); // enables text option
        shows[sid-1].setTransparent(true); // enables transparent option

        shows[sid].name = "log_lab4";
        shows[sid].slides[0] = new CutsceneSlide("cutscenes/logbook.png", "cutscene_log_lab4", 120.0f);
        shows[sid++].setLogText(true); // enables text option
        shows[sid-1].setTransparent(true); // enables transparent option

        shows[sid].name = "log_lab5";
        shows[sid].slides[0] = new CutsceneSlide("cutscenes/logbook.png", "cutscene_log_lab5", 120.0f);
        shows[sid++].setLogText(true); // enables text option
        shows[sid-1].setTransparent(true); // enables transparent option

        shows[sid].name = "log_lab6";
        shows[sid].slides[0] = new CutsceneSlide("cutscenes/logbook.png", "cutscene_log_lab6", 120.0f);
        shows[sid++].setLogText(true); // enables text option
        shows[sid-1].setTransparent(true); // enables transparent option

        shows[sid].name = "log_sand1";
        shows[sid].slides[0] = new CutsceneSlide("cutscenes/logbook.png", "cutscene_log_sand1", 120.0f);
        shows[sid++].setLogText(true); // enables text option
        shows[sid-1].setTransparent(true); // enables transparent option

        shows[sid].name = "log_sand2";
        shows[sid].slides[0] = new CutsceneSlide("cutscenes/logbook.png", "cutscene_log_sand2", 120.0f);
        shows[sid++].setLogText(true); // enables text option
        shows[sid-1].setTransparent(true); // enables transparent option

        shows[sid].name = "log_sand3";
        shows[sid].slides[0] = new CutsceneSlide("cutscenes/logbook.png", "cutscene_log_sand3", 120.0f);
        shows[sid++].setLogText(true); // enables text option
        shows[sid-1].setTransparent(true); // enables transparent option

        shows[sid].name = "log_sand4";
        shows[sid].slides[0] = new CutsceneSlide("cutscenes/logbook.png", "cutscene_log_sand4", 120.0f);
        shows[sid++].setLogText(true); // enables text option
        shows[sid-1].setTransparent(true); // enables transparent option

        shows[sid].name = "log_sand5";
        shows[sid].slides[0] = new CutsceneSlide("cutscenes/logbook.png", "cutscene_log_sand5", 120.0f);
        shows[sid++].setLogText(true); // enables text option
        shows[sid-1].setTransparent(true); // enables transparent option

        shows[sid].name = "log_ship1";
        shows[sid].slides[0] = new CutsceneSlide("cutscenes/logbook.png", "cutscene_log_ship1", 120.0f);
        shows[sid++].setLogText(true); // enables text option
        shows[sid-1].setTransparent(true); // enables transparent option

        shows[sid].name = "log_ship2";
        shows[sid].slides[0] = new CutsceneSlide("cutscenes/logbook.png", "cutscene_log_ship2", 120.0f);
        shows[sid++].setLogText(true); // enables text option
        shows[sid-1].setTransparent(true); // enables transparent option

        shows[sid].name = "log_ship3";
        shows[sid].slides[0] = new CutsceneSlide("cutscenes/logbook.png", "cutscene_log_ship3", 120.0f);
        shows[sid++].setLogText(true); // enables text option
        shows[sid-1].setTransparent(true); // enables transparent option

        shows[sid].name = "log_ship4";
        shows[sid].slides[0] = new CutsceneSlide("cutscenes/logbook.png", "cutscene_log_ship4", 120.0f);
        shows[sid++].setLogText(true); // enables text option
        shows[sid-1].setTransparent(true); // enables transparent option

        shows[sid].name = "log_ship5";
        shows[sid].slides[0] = new CutsceneSlide("cutscenes/logbook.png", "cutscene_log_ship5", 120.0f);
        shows[sid++].setLogText(true); // enables text option
        shows[sid-1].setTransparent(true); // enables transparent option

        shows[sid].name = "log_ship6";
        shows[sid].slides[0] = new CutsceneSlide("cutscenes/logbook.png", "cutscene_log_ship6", 120.0f);
        shows[sid++].setLogText(true); // enables text option
        shows[sid-1].setTransparent(true); // enables transparent option

        shows[sid].name = "log_ship7";
        shows[sid].slides[0] = new CutsceneSlide("cutscenes/logbook.png", "cutscene_log_ship7", 120.0f);
        shows[sid++].setLogText(true); // enables text option
        shows[sid-1].setTransparent(true); // enables transparent option

        shows[sid].name = "log_ship8";
        shows[sid].slides[0] = new CutsceneSlide("cutscenes/logbook.png", "cutscene_log_ship8", 120.0f);
        shows[sid++].setLogText(true); // enables text option
        shows[sid-1].setTransparent(true); // enables transparent option

        shows[sid].name = "new_chapter";
        // The null textID makes render skip localisation; chapter mode builds its own text every
        // frame.
        shows[sid].slides[0] = new CutsceneSlide(null, null, 3.0f); // new chapter mode fills in text itself
        shows[sid++].specialNewChapterMode = true; // note new chapter mode
        shows[sid-1].repeatable = true;

        shows[sid].name = "end_cutscene";
        shows[sid].slides[0] = new CutsceneSlide("cutscenes/end1.png", "", 4.0f);
        shows[sid].slides[1] = new CutsceneSlide("cutscenes/end2.jpg", "", 24.0f);
        // Selects frame mode 4 in render; step resets renderFramePicEndGameScroll to -1 whenever a
        // slide starts.
        shows[sid].slides[1].specialEndGameMode = true;
        shows[sid].fadeFromGame = false;
        shows[sid].repeatable = true;
        shows[sid].unskippable = true;
        sid++;        

        shows[sid].name = "fin_game";
        shows[sid].slides[0] = new CutsceneSlide(null, null, 3.0f); // fin mode fills in FIN text itself
        shows[sid++].specialFinChapterMode = true; // note fin chapter mode
        shows[sid-1].repeatable = true;
        shows[sid-1].unskippable = true;

        // add more slide shows here
    }

    /**
     * Per frame. fadeIn runs from 2 to 1 at 2 per second, then from 1 to 0 at 2.75 per second.
     * Only then does the slide timer count down. With fadeIn 2.0 that is 0.5 s plus about 0.36 s
     * before the first slide's seconds start to elapse.
     */
    public void step(float dt)
    {            
        // fade in slide transition if not first slide
        if (currentShow >= 0 && currentShow < MAX_SLIDESHOWS)
        {
            // fade pacing
            if (slideFade < 1.0f)
            {
                // The crossfade between slides completes in 0.2 s (1 / 5). The double product is
                // narrowed back to float by +=.
                slideFade += dt * 5.0;
                if (slideFade > 1.0f) slideFade = 1.0f;
            }
        
            // display and fade pacing
            if (fadeIn > 1.0f)
            {
                fadeIn -= dt * 2.0f;
                
                // Rises from 0 to 1 as fadeIn drops from 2 to 1. Example: fadeIn 1.5 gives 0.5.
                engine.setFrameFade(1.0f-(fadeIn-1.0f));            
                slideFade = 1.0f; // ensure slide won't start to fade before fadein has finished
            }
            else if (fadeIn > 0.0f)
            {
                fadeIn -= dt * 2.75;
                
                engine.setFrameFade(fadeIn);            
                slideFade = 1.0f; // ensure slide won't start to fade before fadein has finished
            }
            else
            {
            	fadeIn = 0.0f;
            	engine.setFrameFade(fadeIn);
            	
                // The slide timer is frozen for the whole fade-in.
                nextFrame -= dt;
            }
                
            // Checked outside the fade branches, so a skipNext during fade-in still advances at
            // once.
            if (nextFrame <= 0.0f)
            {
                // load next frame
                prevSlide = currentSlide;
                // The show ends on a null slot or at MAX_SLIDES; slides after a gap are never
                // shown.
                shows[currentShow].current++;
                if (shows[currentShow].current < MAX_SLIDES && shows[currentShow].slides[shows[currentShow].current] != null)
                {
                    currentSlide = shows[currentShow].slides[shows[currentShow].current];

                    // set new camera target if needed
                    currentSlide.setEngineCamera(engine);
                    nextFrame = currentSlide.seconds;

                    // restart the slide transition when the background changes
                    if (!GLUtil.stringEquals(prevSlide.backgroundTexture, currentSlide.backgroundTexture)) slideFade = 0.0f;
                    
                    // reset scrolling
                    engine.renderFramePicEndGameScroll = -1.0f;
                }
                else
                {
                    // fade out
                    if (shows[currentShow].fadeFromGame) engine.setFrameFade(1.0f);

                    // release this slideshow from memory
                    shows[currentShow].releaseMemory();

                    // shutdown
                    shows[currentShow].current = 0;
                    currentSlide = null;
                    // currentShow -1 makes step and render do nothing until the next
                    // startSlideShow.
                    currentShow = -1;

                    resetEngineCamera();

                    // ensure background texture no longer in use to allow release / reload
                    engine.pictureBgTex.flush();
                }
            }
        }
    }

    public void render()
    {            
    	GLUtil._assert(engine != null);

        // Nothing is drawn while fadeIn is above 1, so the first half of the fade is drawn over
        // the game frame.
        if (currentShow < 0 || currentSlide == null || (fadeIn > 1.0f)) return;
        
        // did we print special new chapter text?
        if (shows[currentShow].specialNewChapterMode)
        {
            // release previous VBO's text 
            if (currentSlide.textVB != null)
            {
            	currentSlide.textVB.release();
                currentSlide.textVB = null;
            }

            // craft directly
            currentSlide.textVB = new GLVertexBuffer();
            
            // insert the chapter text
            engine.defaultFont.compile(currentSlide.textVB, "         CHAPTER "+(engine.currentStageIdx+1));
        }
        // did we print special fin chapter text?
        else if (shows[currentShow].specialFinChapterMode)
        {
            // release previous VBO's text 
            if (currentSlide.textVB != null)
            {
            	currentSlide.textVB.release();
                currentSlide.textVB = null;
            }

            // craft directly
            currentSlide.textVB = new GLVertexBuffer();

            // insert the FIN text
            engine.defaultFont.compile(currentSlide.textVB, "             FIN");
        }
        
        // Compiled once per slide. It is skipped for a null textID, and in chapter modes, where
        // the buffer was just built.
        if (currentSlide.textID != null && currentSlide.textVB == null)
        {
            currentSlide.textVB = new GLVertexBuffer();
            engine.defaultFont.compile(currentSlide.textVB, Localise.get(currentSlide.textID));
        }

        // if needed, clear screen and render fading old slide first
        boolean cleared = false;
        // With a previous slide, it is drawn first at alpha 1-slideFade and takes the clear, and
        // the new slide is drawn over it uncleared. Example: slideFade 0.4 draws the old slide at
        // 0.6 and the new one at 0.4.
        if (prevSlide != null)
        {
            engine.renderFramePicture(prevSlide.backgroundTexture, null, -1, 0, currentSlide.clear, 1.0f-slideFade);
            cleared = true;
        }

        int specialFrameMode = 0;
        // Precedence: chapter/fin (3) overrides log (2); end game (4) applies only when neither
        // chapter mode is set.
        if (currentSlide.logText) specialFrameMode = 2;             // set hint/log book graphic mode
        if (shows[currentShow].specialNewChapterMode || shows[currentShow].specialFinChapterMode )
            specialFrameMode = 3;                                   // set new chapter mode banner

        // End Game mode
        else if (currentSlide.specialEndGameMode) specialFrameMode = 4;

        // render main cutscene picture and text
        engine.renderFramePicture(currentSlide.backgroundTexture, currentSlide.textVB, currentSlide.music, specialFrameMode, !cleared && currentSlide.clear, slideFade);
    }

    /**
     * Returns true only when a show actually starts. The endMode flags are cleared even when
     * nothing starts. The name match is exact and the first match wins.
     */
    public boolean startSlideShow(String slideShowID)
    {
        int slideShow = -1;

        endMode = false;
        endModeSpecialFin = false;

        GLUtil.dlog("Attempting to start slideshow "+slideShowID);
        
        for (int i=0; i<MAX_SLIDESHOWS; ++i)
        {
            if (shows[i].name != null && shows[i].name.equals(slideShowID))
            {
                slideShow = i;
                break;
            }
        }

        if (slideShow == -1)
        {
            GLUtil.dlog("Slideshow not found: "+slideShowID+". Ignoring slideshow.");
        }
        else if ((shows[slideShow].shown && !shows[slideShow].slides[0].logText) && !shows[slideShow].repeatable)
        {
            // already shown and not repeatable
        }
        else if (currentShow == slideShow)
        {
        	// this slideshow is already running. Do not restart it.
        }
        else
        {
            // nab this slide show
            currentShow = slideShow;
            shows[currentShow].current = 0;
            // Marked shown on start, not on completion, so a skipped show still counts as seen.
            shows[currentShow].shown = true;
            // Relies on slides[0] being set for every defined show.
            currentSlide = shows[currentShow].slides[shows[currentShow].current];
            currentSlide.setEngineCamera(engine);
            prevSlide = null;
            nextFrame = currentSlide.seconds;

            // set a fade in
            slideFade = 0.0f;
            // 2.0 covers both fade phases in step.
            fadeIn = 2.0f;
            // Shows that do not fade from the game, including transparent ones, start their timer
            // immediately. slideFade then ramps up from 0.
            if (!shows[currentShow].fadeFromGame) fadeIn = 0.0f;

            // Note when we know we're starting, ensure player has died down.
            engine.player.stopAllSounds();
            return true;
        }

        return false;                       
    }
    
    /**
     * Forces the current slide to end on the next step. It does nothing for unskippable shows or
     * when no show is running.
     */
    public void skipNext()
    {
    	if (currentShow >= 0 && currentSlide != null)
    	{
    		if (!shows[currentShow].unskippable)
    		{
    			nextFrame = -0.1f;
    		}
    	}
    }
	    
    /**
     * -1 while no show is running.
     */
    public int currentShow;
    public CutsceneSlideShow[] shows = new CutsceneSlideShow[MAX_SLIDESHOWS];
    public CutsceneSlide currentSlide;
    public CutsceneSlide prevSlide;
    /**
     * Seconds left on the current slide; it does not count down during the fade-in.
     */
    public float nextFrame;
    public float fadeIn;            
    /**
     * Crossfade progress from 0 to 1; step holds it at 1 during the fade-in.
     */
    float slideFade;
    public EngineMain engine;

    public boolean endMode = false;
    public boolean endModeSpecialFin = false;
}
