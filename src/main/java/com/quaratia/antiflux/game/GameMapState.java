package com.quaratia.antiflux.game;

import com.quaratia.antiflux.engine.GLUtil;
import com.quaratia.antiflux.engine.GLVector;

// __________________________________________________________________
//
// Class: GameMapState
//
// Description: Bits of state that need to be global but unique per level
// __________________________________________________________________
public class GameMapState {
	// Button states
	public static int NUM_BUTTON_STATES=4;
	/**
	 * These indices must match the case order in getButtonColourRGB.
	 */
	public static int BUTTON_STATE_GREEN=0,BUTTON_STATE_YELLOW=1,BUTTON_STATE_RED=2,BUTTON_STATE_BLUE=3;
	protected static boolean[] buttonState=new boolean[NUM_BUTTON_STATES];
	
	// Game object freezer
	public static float freezeObjectTimer=0f;
	/**
	 * EMP starts on, which keeps frozen objects frozen with no time limit.
	 */
	public static boolean freezeObjectEMP=true,freezeObjectEMPState=false;

	// Current game objects and map
	private static GameObjects gameObjects=null;
	private static GameMap gameMap=null;
	
	// Button colours
	static GLVector buttonColourG=new GLVector(0.424f,0.992f,0.024f);
	static GLVector buttonColourY=new GLVector(1f,0.780f,0.024f);
	static GLVector buttonColourR=new GLVector(1f,0.157f,0.024f);
	static GLVector buttonColourB=new GLVector(0.098f,0.514f,0.980f);
	
	// Initialise map state
	public static void init(GameObjects go,GameMap map) {
		// Buttons are cleared here without a refresh, and refreshButtonState needs these
		// references set first.
		gameObjects=go;
		gameMap=map;
		for(int i=0;i<NUM_BUTTON_STATES;i++) {
			buttonState[i]=false;
		}
	}
	
	// Reset state and refresh
	public static void resetButtonState() {
		for(int idx=0;idx<NUM_BUTTON_STATES;idx++) { buttonState[idx]=false; }
		// Unlike init, this also clears the EMP state and pushes the cleared buttons to tiles and
		// objects.
		freezeObjectEMPState=false;
		refreshButtonState();
	}
	
	// Read/write individual button state
	public static boolean buttonState(int idx) {
		GLUtil._assert((idx>=0) && (idx<NUM_BUTTON_STATES));
		return(buttonState[idx]);
	}

	// Refresh button state into game
	public static void refreshButtonState() {
		GLUtil._assert((gameObjects!=null) && (gameMap!=null));
		// Colour tiles
		gameMap.invalidateColourTiles();
		// Game objects
		gameObjects.invalidateObjectsFromButtonState(gameMap);
	}

	public static void setButtonState(int idx,boolean newVal) {
		GLUtil._assert((idx>=0) && (idx<NUM_BUTTON_STATES));
		// Refreshes only on an actual change, because every refresh invalidates all colour tiles
		// and objects.
		if(buttonState[idx]!=newVal) {
			buttonState[idx]=newVal;
			refreshButtonState();
		}
	}
	
	public static void setAllButtonStates(boolean newVals[]) {
		// newVals must hold at least NUM_BUTTON_STATES entries, and the refresh runs even when
		// nothing changed.
		for(int idx=0;idx<NUM_BUTTON_STATES;idx++) { buttonState[idx]=newVals[idx]; }
		refreshButtonState();
	}
	
	public static void setAllButtonStates(boolean newVal) {
		// Four literal entries, matching NUM_BUTTON_STATES.
		boolean vals[]={newVal,newVal,newVal,newVal};
		setAllButtonStates(vals);
	}

	public static void toggleButtonState(int idx) {
		setButtonState(idx,!buttonState(idx));
	}

	// Update
	public static void step(float t) {
		// Freeze objects if needed
		// EMP will keep them frozen as long as it's true. Otherwise it's a
		// freeze for a fixed time
		if(freezeObjectTimer<=0f) {
			// Disable freeze
			if(!freezeObjectEMP) {
				// The unfreeze is sent again on every step while the timer stays at zero.
				freezeObjectTimer=0f;
				gameObjects.freezeObjectsState(false);
			} else {
				// While EMP holds, the timer is set back to 1 so the freeze never runs out.
				freezeObjectTimer=1f;
			}
		} else {
			freezeObjectTimer-=t;
		}
	}
	
	// Get a button colour
	public static GLVector getButtonColourRGB(int idx) {
		GLUtil._assert((idx>=0) && (idx<NUM_BUTTON_STATES));
		switch(idx) {
			// Each call returns the same shared vector for that colour.
			case 0: return(buttonColourG);
			case 1: return(buttonColourY);
			case 2: return(buttonColourR);
			case 3: return(buttonColourB);
			default: return(new GLVector(1f,1f,1f));
		}
	}
}
