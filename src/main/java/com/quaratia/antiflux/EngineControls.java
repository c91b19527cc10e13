/*
 * Turns raw Android touch, joystick-axis and key events into one shared control state that the
 * player code polls, and also drives the pause, main menu, level select, options, credits and
 * cutscene screens. Touches are normalized to 0..1 with x inverted and stored per pointer id in
 * touchState; virtual on-screen buttons and physical keys both end up in the same four
 * gamepadButtons, so the player sees one input model. Each KeyState keeps a held flag plus a
 * queued press edge that is consumed by the first isPressedEvent call, so the order in which the
 * playerXxx queries are called matters. Stick axes are scaled to -1..1 with a dead zone and read
 * through threshold checks.
 */
package com.quaratia.antiflux;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.view.MotionEventCompat;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.quaratia.antiflux.engine.GLAudio;
import com.quaratia.antiflux.engine.GLUtil;
import com.quaratia.antiflux.game.GameAudio;
import com.quaratia.antiflux.util.Widgets;

public class EngineControls {
	/**
	 * Per-pointer drag record: last and first position of the current touch, the step since the
	 * previous event and the offset from where the touch began.
	 */
	class TouchState {
		public int pointerID = -1;
		public boolean firstTouch = false;
		public long lastTouchTime = 0;
		public float lastX = 0;
		public float lastY = 0;
		public float firstTouchX = 0;
		public float firstTouchY = 0;

		public float deltaTouchX = 0;
		public float deltaTouchY = 0;
		public float deltaFirstTouchX = 0;
		public float deltaFirstTouchY = 0;
	}
	/**
	 * Touch slots are indexed by pointer id, so only pointer ids 0 to 3 have a slot.
	 */
	public static final int MAX_TOUCH_STATES = 4;
	public TouchState[] touchState = new TouchState[MAX_TOUCH_STATES];
	public static float touchScale = 1; //Affects movement sensitivity.
	public float gamepadAxisX, gamepadAxisY, gamepadAxisZ, gamepadAxisRZ, gamepadAxisRT, gamepadAxisLT;
	public static int NUM_GAMEPAD_AXIS = 6;
	public static int NUM_GAMEPAD_BUTTONS = 4;
    public static int GAMEPAD_BUTTON_Y = 0;
    public static int GAMEPAD_BUTTON_X = 1;
    public static int GAMEPAD_BUTTON_A = 2;
    public static int GAMEPAD_BUTTON_B = 3;
	/**
	 * Static edge latch for stick menu navigation, shared by every screen: a step is taken only
	 * after the stick has gone back near rest, so one tilt moves the selection once.
	 */
	private static boolean gamePadMenuCooldown = true;
	/**
	 * Set by a down in a cutscene so that only a full down-then-up pair skips, not a stray release
	 * left over from the previous screen.
	 */
	static boolean touchCutsceneDownSeen = false;
	/**
	 * Progress through the options-screen cheat sequence; it is static, so it is kept across
	 * instances.
	 */
	private static int cheatSequenceID = 0;

	/**
	 * Fills both arrays up front because every other method indexes them without creating entries.
	 */
	public EngineControls() {
		for (int i = 0; i < MAX_TOUCH_STATES; i++)
			touchState[i] = new TouchState();
		for (int i = 0; i < NUM_GAMEPAD_BUTTONS; i++)
			gamepadButtons[i] = new KeyState();
	}

	/**
	 * Clears all touch drags, stick axes, button states and keyboard direction so that no held
	 * input leaks across a state change; the button entries are replaced with fresh KeyStates,
	 * which also drops any queued press edge.
	 */
	public void reset(EngineView eview) {
		for (int i = 0; i < MAX_TOUCH_STATES; i++) {
			touchState[i].pointerID = -1;
			touchState[i].firstTouch = false;
			touchState[i].lastX = 0;
			touchState[i].lastY = 0;
			touchState[i].firstTouchX = 0;
			touchState[i].firstTouchY = 0;

			touchState[i].deltaTouchX = 0;
			touchState[i].deltaTouchY = 0;
			touchState[i].deltaFirstTouchX = 0;
			touchState[i].deltaFirstTouchY = 0;
		}

		for (int i = 0; i < NUM_GAMEPAD_AXIS; i++)
			gamepadAxis[i] = 0;
		gamepadAxisX = 0;
		gamepadAxisY = 0;
		gamepadAxisZ = 0;

		for (int i = 0; i < NUM_GAMEPAD_BUTTONS; i++) {
			if (gamepadButtons != null)
				gamepadButtons[i] = new KeyState();
			gamepadButtons[i].actionEvent(false);
		}

		keyDirection = 0;

		touchCutsceneDownSeen = false;
	}

	/**
	 * Rebases the vertical drag origin to the current finger position, so deltaFirstTouchY
	 * restarts from 0 without the finger being lifted.
	 */
	public void forceResetTouchY() {
		for (int i = 0; i < MAX_TOUCH_STATES; i++) {
			touchState[i].firstTouchY = touchState[i].lastY;
			touchState[i].deltaFirstTouchY = 0;
		}
	}

	/**
	 * Toggles between game and pause; on resume the camera slides back to the player and the
	 * controls are cleared so a drag made while paused does not move the player.
	 */
	private void onPauseButton(EngineView eview) {
		if (eview.engine.engineState == EngineMain.STATE_PAUSED) {
			eview.engine.camera.slideToTarget(eview.engine.player.pos);
			eview.engine.engineState = EngineMain.STATE_GAME;
			reset(eview);
			Widgets.get(Widgets.uiwPause).active = false;
		} else if (eview.engine.engineState == EngineMain.STATE_GAME) {
			eview.engine.engineState = EngineMain.STATE_PAUSED;
			Widgets.get(Widgets.uiwPause).active = true;
		}
	}

	/**
	 * Toggles between game and main menu, clearing the controls both ways and showing or hiding
	 * the menu widget.
	 */
	private void onMenuButton(EngineView eview) {
		if (eview.engine.engineState == EngineMain.STATE_GAME) {
			eview.engine.engineState = EngineMain.STATE_MENU;
			reset(eview);
			Widgets.get(Widgets.uiwMMenu).active = true;
		} else if (eview.engine.engineState == EngineMain.STATE_MENU) {
			eview.engine.engineState = EngineMain.STATE_GAME;
			reset(eview);
			Widgets.get(Widgets.uiwMMenu).active = false;
		}
	}

	/**
	 * Held state of the five virtual buttons, in the same order as the widget id arrays below
	 * (dash left, dash right, jump, smash, freeze), recomputed from scratch on every touch event.
	 */
	private boolean[] virtualControlButtonActive = new boolean[] {false,false,false,false,false};
	/**
	 * Called at the start of every touch event, so a virtual button stays active only if some
	 * pointer in that event reports holding it.
	 */
	private void onTouchEventUIVJoyStateReset() {
		int[] vControlWidgetID = new int[] {
			Widgets.uiwControlDashL,
			Widgets.uiwControlDashR,
			Widgets.uiwControlJump,
			Widgets.uiwControlSmash,
			Widgets.uiwControlFreeze,
		};
		for (int i=0;i<vControlWidgetID.length;i++) {
			virtualControlButtonActive[i] = false;
		}
	}

	/**
	 * -1 or 1 while a shoulder dash key is held, otherwise 0; virtual dash buttons override it in
	 * playerDashingDirection.
	 */
	public int gamepadDashDirection = 0;

	/**
	 * True when the stick or keys gave the latest input and false after a touch event; the player
	 * code reads it through lastControlIsJoystick.
	 */
	public boolean lastControlJoystick = false;

	/**
	 * Returns true when this pointer is over one of the virtual buttons in game state;
	 * holdingWidget returns -1 for "not involved", and 1 marks the button as held.
	 */
	private boolean onTouchEventUIVJoyStateUpdate(EngineView eview, int idx, int action, float x, float y) {
		int[] vControlWidgetID = new int[] {
			Widgets.uiwControlDashL,
			Widgets.uiwControlDashR,
			Widgets.uiwControlJump,
			Widgets.uiwControlSmash,
			Widgets.uiwControlFreeze,
		};
		if (Widgets.currentPage == Widgets.UI_PAGE_GAME || Widgets.currentPage == Widgets.UI_PAGE_PAUSE) {
			if (eview.engine.engineState == EngineMain.STATE_GAME) {
				boolean foundPressedButton = false;
				for (int i=0;i<vControlWidgetID.length;i++) {
					int h = Widgets.holdingWidget(vControlWidgetID[i], action, x, y);
					if (h != -1) {
						virtualControlButtonActive[i] = h==1;
						foundPressedButton = true;
					}
				}
				if (foundPressedButton) {
					// A virtual button press clears any shoulder dash direction so that dash
					// direction comes from the touched widget.
					lastControlJoystick = false; //virtual controller takes output last
					gamepadDashDirection = 0;
					return true;
				}
				return false;
			}
		}
		return false;
	}
	/**
	 * Turns the held flags into edges: a button is forwarded only when its flag differs from the
	 * widget's active flag, which is then updated so the next event sees no change.
	 */
	private void onTouchEventUIVJoyStatePostProcessUpdate(EngineView eview) {
		int[] vControlWidgetID = new int[] {
			Widgets.uiwControlDashL,
			Widgets.uiwControlDashR,
			Widgets.uiwControlJump,
			Widgets.uiwControlSmash,
			Widgets.uiwControlFreeze,
		};
		// Maps each virtual widget to a gamepad button; both dash widgets feed X, and the side
		// comes from playerDashingDirection.
		int[] vControlJoystickButton = new int[] {
			GAMEPAD_BUTTON_X,
			GAMEPAD_BUTTON_X,
			GAMEPAD_BUTTON_A,
			GAMEPAD_BUTTON_B,
			GAMEPAD_BUTTON_Y,
		};
		for (int i=0;i<vControlWidgetID.length;i++) {
			int widgetID = vControlWidgetID[i];
			if (Widgets.get(widgetID).active != virtualControlButtonActive[i]) {
				gamepadButtons[vControlJoystickButton[i]].actionEvent(virtualControlButtonActive[i]);
				if (virtualControlButtonActive[i]) {
					// On press the player is updated at once, so the action is not delayed until
					// the next poll, and a short vibration is given.
					eview.engine.player.touchEventControls(this);
					eview.engine.player.actionEvent(this);
					eview.engine.vibrate(20);
				}
				Widgets.get(widgetID).active = virtualControlButtonActive[i];
			}
		}

	}

	/**
	 * Carries out a main menu entry for both touch and gamepad; only Start and Credits clear the
	 * controls, and Exit releases the view before ending the process.
	 */
	private void mainMenuAction(EngineView eview, int uiID) {
		if (uiID == Widgets.uiwMMenuStart) {
			eview.engine.engineState = EngineMain.STATE_GAME;
			reset(eview);
			Widgets.get(Widgets.uiwMMenuStart).active = false;
			Widgets.get(Widgets.uiwMMenu).active = false;
		} else if (uiID == Widgets.uiwMMenuLevelSel) {
			eview.engine.engineState = EngineMain.STATE_LEVEL_SELECT;
			Widgets.get(Widgets.uiwMMenuStart).active = false;
			Widgets.get(Widgets.uiwMMenu).active = false;
		} else if (uiID == Widgets.uiwMMenuOptions) {
			eview.engine.engineState = EngineMain.STATE_OPTIONS;
			Widgets.get(Widgets.uiwMMenuStart).active = false;
			Widgets.get(Widgets.uiwMMenu).active = false;
		} else if (uiID == Widgets.uiwMMenuCredits) {
			eview.engine.engineState = EngineMain.STATE_CREDITS;
			eview.engine.renderFramePicTextScroll = 0;
			eview.engine.renderFade = 1;
			reset(eview);
		} else if (uiID == Widgets.uiwMMenuExit) {
			eview.release();
			System.exit(0);
		}
	}

	/**
	 * Applies one options step, with volumes moving in 0.1 steps clamped to 0..1, then feeds the
	 * same id into the cheat sequence and saves the game on every call, the back button included.
	 */
	private void optionsAction(EngineView eview, int uiID) {
		if (uiID == Widgets.uiwOptionGraphicsL) {
			eview.engine.setGraphicsLevel(eview.engine.graphicsLevel-1);
		}
		if (uiID == Widgets.uiwOptionGraphicsR) {
			eview.engine.setGraphicsLevel(eview.engine.graphicsLevel+1);
		}
		if (uiID == Widgets.uiwOptionVolumeL) {
			GLAudio.soundVolumeAdjust -= 0.1f;
			if (GLAudio.soundVolumeAdjust < 0) GLAudio.soundVolumeAdjust = 0;
			GameAudio.updateVolumeAdjust();
		}
		if (uiID == Widgets.uiwOptionVolumeR) {
			GLAudio.soundVolumeAdjust += 0.1f;
			if (GLAudio.soundVolumeAdjust > 1) GLAudio.soundVolumeAdjust = 1;
			GameAudio.updateVolumeAdjust();
		}
		if (uiID == Widgets.uiwOptionMusicL) {
			GLAudio.musicVolumeAdjust -= 0.1f;
			if (GLAudio.musicVolumeAdjust < 0) GLAudio.musicVolumeAdjust = 0;
			GameAudio.updateVolumeAdjust();
		}
		if (uiID == Widgets.uiwOptionMusicR) {
			GLAudio.musicVolumeAdjust += 0.1f;
			if (GLAudio.musicVolumeAdjust > 1) GLAudio.musicVolumeAdjust = 1;
			GameAudio.updateVolumeAdjust();
		}
		if (uiID == Widgets.uiwLevelSelectMMenu) {
			eview.engine.engineState = EngineMain.STATE_MENU;
		}
		//Cheat: unlock all levels
		final int[] cheatSequence = {Widgets.uiwOptionVolumeL,Widgets.uiwOptionVolumeL,Widgets.uiwOptionVolumeR,Widgets.uiwOptionVolumeL,Widgets.uiwOptionVolumeL,Widgets.uiwOptionVolumeR,Widgets.uiwOptionMusicL,Widgets.uiwOptionMusicL,Widgets.uiwOptionMusicR,Widgets.uiwOptionMusicL,Widgets.uiwOptionMusicL,Widgets.uiwOptionMusicR};
		// The twelve-step sequence advances only on an exact match; any other id resets progress
		// to 0 without counting as a new first step, and completing it raises both unlock limits
		// to a large value and plays two sounds.
		if (uiID == cheatSequence[cheatSequenceID]) {
			GLUtil.dlog("cheat: " + cheatSequenceID);
			cheatSequenceID++;
			if (cheatSequenceID >= cheatSequence.length) {
				GLUtil.dlog("*** CHEAT ACTIVATED ***");
				cheatSequenceID = 0;
				eview.engine.maxStageIdx = 10000000;
				eview.engine.maxLevelIdx = 10000000;
				eview.engine.audioSystem.play(GameAudio.AUDIO_END_BLEEP, 1);
				eview.engine.audioSystem.play(GameAudio.AUDIO_ERROR, 1);
			}
		} else {
			cheatSequenceID = 0;
		}
		eview.engine.saveGame();
	}

	/**
	 * Returns true when the event was taken by a widget or screen, so the caller skips the drag
	 * handling; each block checks Widgets.currentPage and the first matching widget wins.
	 */
	private boolean onTouchEventUI(EngineView eview, int idx, int action, float x, float y) {
		/* Handle pause, menu and virtual controller widgets */
		if (Widgets.currentPage == Widgets.UI_PAGE_GAME || Widgets.currentPage == Widgets.UI_PAGE_PAUSE) {
			// Pause fires on the initial down only, while the menu button below uses
			// pressHoldingWidget and only acts in game state.
			if (((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)
				&& Widgets.touchingWidget(Widgets.uiwPause, x, y))) {
				onPauseButton(eview);
				return true;
			}
			if ((Widgets.pressHoldingWidget(Widgets.uiwMMenu, action, x, y))) {
				if (eview.engine.engineState == EngineMain.STATE_GAME) {
					onMenuButton(eview);
					return true;
				}
			}
			if (onTouchEventUIVJoyStateUpdate(eview,idx,action,x,y))
				return true;
		}

		/* Handle the virtual arrow pad */
		if (Widgets.currentPage == Widgets.UI_PAGE_PAUSE) {
			// The arrow pad records held state for any action but ACTION_UP; stepJoystick reads
			// these flags to pan the paused camera.
			Widgets.recordPressingWidget(Widgets.uiwArrowU, x, y, (action!=MotionEvent.ACTION_UP));
			Widgets.recordPressingWidget(Widgets.uiwArrowD, x, y, (action!=MotionEvent.ACTION_UP));
			Widgets.recordPressingWidget(Widgets.uiwArrowL, x, y, (action!=MotionEvent.ACTION_UP));
			Widgets.recordPressingWidget(Widgets.uiwArrowR, x, y, (action!=MotionEvent.ACTION_UP));
		}

		/* Handle the main menu UI buttons */
		if (Widgets.currentPage == Widgets.UI_PAGE_MAINMENU) {
			// A touch on the main menu drops the gamepad highlight so the two input paths do not
			// both show a selection.
			Widgets.globalWidgetActiveID = -1;
			Widgets.globalWidgetActiveID2 = -1;
			if (Widgets.pressHoldingWidget(Widgets.uiwMMenuStart, action, x, y)) {
				mainMenuAction(eview,Widgets.uiwMMenuStart);
				return true;
			}
			if (Widgets.pressHoldingWidget(Widgets.uiwMMenuLevelSel, action, x, y)) {
				mainMenuAction(eview,Widgets.uiwMMenuLevelSel);
				return true;
			}
			if (Widgets.pressHoldingWidget(Widgets.uiwMMenuOptions, action, x, y)) {
				mainMenuAction(eview,Widgets.uiwMMenuOptions);
				return true;
			}
			if (Widgets.pressHoldingWidget(Widgets.uiwMMenuCredits, action, x, y)) {
				mainMenuAction(eview,Widgets.uiwMMenuCredits);
				return true;
			}
			if (Widgets.pressHoldingWidget(Widgets.uiwMMenuExit, action, x, y)) {
				mainMenuAction(eview,Widgets.uiwMMenuExit);
				return true;
			}
		}

		/* Handle the level select buttons */
		if (Widgets.currentPage == Widgets.UI_PAGE_LEVELSELECT) {
			if (Widgets.pressHoldingWidget(Widgets.uiwLevelSelectL, action, x, y)) {
				eview.engine.loadPrevLevel = true;
				return true;
			}
			if (Widgets.pressHoldingWidget(Widgets.uiwLevelSelectR, action, x, y)) {
				eview.engine.loadNextLevel = true;
				return true;
			}
			if (Widgets.pressHoldingWidget(Widgets.uiwLevelSelectMMenu, action, x, y)) {
				eview.engine.engineState = EngineMain.STATE_MENU;
				return true;
			}
		}
		
		/* Handle the Options buttons */
		if (Widgets.currentPage == Widgets.UI_PAGE_OPTIONS) {
			if (Widgets.pressHoldingWidget(Widgets.uiwOptionGraphicsL, action, x, y)) {
				optionsAction(eview,Widgets.uiwOptionGraphicsL);
				return true;
			}
			if (Widgets.pressHoldingWidget(Widgets.uiwOptionGraphicsR, action, x, y)) {
				optionsAction(eview,Widgets.uiwOptionGraphicsR);
				return true;
			}
			if (Widgets.pressHoldingWidget(Widgets.uiwOptionVolumeL, action, x, y)) {
				optionsAction(eview,Widgets.uiwOptionVolumeL);
				return true;
			}
			if (Widgets.pressHoldingWidget(Widgets.uiwOptionVolumeR, action, x, y)) {
				optionsAction(eview,Widgets.uiwOptionVolumeR);
				return true;
			}
			if (Widgets.pressHoldingWidget(Widgets.uiwOptionMusicL, action, x, y)) {
				optionsAction(eview,Widgets.uiwOptionMusicL);
				return true;
			}
			if (Widgets.pressHoldingWidget(Widgets.uiwOptionMusicR, action, x, y)) {
				optionsAction(eview,Widgets.uiwOptionMusicR);
				return true;
			}
			if (Widgets.pressHoldingWidget(Widgets.uiwLevelSelectMMenu, action, x, y)) {
				optionsAction(eview,Widgets.uiwLevelSelectMMenu);
				return true;
			}
		}

		/* Handle the credit scroller page */
		if (eview.engine.engineState == EngineMain.STATE_CREDITS && action == MotionEvent.ACTION_UP) {
			// Any release on the credits page returns to the menu and rewinds the scroll.
			eview.engine.engineState = EngineMain.STATE_MENU;
			eview.engine.renderFramePicTextScroll = 0;
			reset(eview);
		} else {

			// Cutscene taps are seen here but the method still returns false, so the touch also
			// reaches the drag state.
			if (eview.engine.engineState == EngineMain.STATE_CUTSCENE && action == MotionEvent.ACTION_DOWN) {
				touchCutsceneDownSeen = true;
			}
			if (eview.engine.engineState == EngineMain.STATE_CUTSCENE && action == MotionEvent.ACTION_UP) {
				if (touchCutsceneDownSeen) {
					eview.engine.cutscenes.skipNext();
					touchCutsceneDownSeen = false;
				}
			}

			return false;
		}
		return true;
	}

	/**
	 * Routes one pointer's event: in game, touches with x below 0.5 (after inversion) or y below
	 * 0.17 go to the widgets and are then treated as released for movement, and any other touch is
	 * shown to the widgets as ACTION_UP and drives movement; on other pages a consumed event stops
	 * here.
	 */
	private boolean onTouchEventIdx(EngineView eview, int idx, int action, long time, float x, float y) {
		if (Widgets.currentPage == Widgets.UI_PAGE_GAME) {
			if (x < 0.5 || y < 0.17) {
				onTouchEventUI(eview, idx, action, x, y);
				action = MotionEvent.ACTION_UP;
			} else {
				onTouchEventUI(eview, idx, MotionEvent.ACTION_UP, x, y);
			}
		} else {
			if (onTouchEventUI(eview, idx, action, x, y))
				return true;
		}

		// idx is the pointer id, not the pointer index, so it must fit a touch slot; the check
		// below also stops ids 4 and up from indexing the array.
		GLUtil._assert(idx>=0 && idx<MAX_TOUCH_STATES);

		if (idx < MAX_TOUCH_STATES) {
			TouchState t = touchState[idx];

			switch (action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_POINTER_DOWN:
				t.deltaTouchX = x - t.lastX;
				t.deltaTouchY = y - t.lastY;

				if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
					// getDownTime is the gesture's start time, so a slot whose lastTouchTime
					// already matches keeps its start point, while a slot freed by a release
					// (lastTouchTime 0) starts a new touch.
					if (t.lastTouchTime == 0 || time != t.lastTouchTime) {
						//new touch: record its start position
						t.lastTouchTime = time;
						t.firstTouch = false;
						t.firstTouchX = x;
						t.firstTouchY = y;
					}
				}

				// The first event of a touch zeroes the step so a stale lastX does not give a
				// jump; with lastX 0.2 and a down at 0.8 the step would otherwise be 0.6.
				if (!t.firstTouch) {
					t.deltaTouchX = 0;
					t.deltaTouchY = 0;
					t.firstTouch = true;
				}
				t.deltaFirstTouchX = x - t.firstTouchX;
				t.deltaFirstTouchY = y - t.firstTouchY;

				t.lastX = x;
				t.lastY = y;
				break;
			// A release notifies the player in game and clears the slot's offsets, so the touch no
			// longer counts in deltaFirstTouchX.
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				if (eview.engine.engineState == EngineMain.STATE_GAME) {
					eview.engine.player.actionEvent(this);
					eview.engine.player.touchEventLifted();
				}
				t.firstTouch = false;
				t.lastTouchTime = 0;
				t.deltaFirstTouchX = 0;
				t.deltaFirstTouchY = 0;
				t.deltaTouchX = 0;
				t.deltaTouchY = 0;
				break;
			}

			// The slot then feeds either player control in game or camera panning by the per-event
			// step while paused.
			if (eview.engine.engineState == EngineMain.STATE_GAME)
				eview.engine.player.touchEventControls(this);
			else if (eview.engine.engineState == EngineMain.STATE_PAUSED)
				eview.camera.explore(t.deltaTouchX, t.deltaTouchY);

		}
		return true;
	}

	/**
	 * Handles the changed pointer with its real action and every other pointer as a move, so held
	 * virtual buttons and drags on other fingers are refreshed by every event.
	 */
	public boolean onTouchEvent(EngineView eview, MotionEvent event) {
		onTouchEventUIVJoyStateReset();

		int action = MotionEventCompat.getActionMasked(event);
		int idx = MotionEventCompat.getActionIndex(event); //Index in pointers array!

		int id = MotionEventCompat.getPointerId(event, idx);

		// Normalized by view size and mirrored: a touch at 300 of a 1000-pixel-wide view gives
		// 0.3, then 0.7.
		float x = MotionEventCompat.getX(event, idx) / eview.getWidth();
		float y = MotionEventCompat.getY(event, idx) / eview.getHeight();
		x = 1 - x; //Invert

		onTouchEventIdx(eview, id, action, event.getDownTime(), x, y);

		int pointers = event.getPointerCount();
		for (int i=0;i<pointers;i++) {
			int idm = MotionEventCompat.getPointerId(event, i);
			if (idm != id) {
				x = MotionEventCompat.getX(event, i) / eview.getWidth();
				y = MotionEventCompat.getY(event, i) / eview.getHeight();
				x = 1 - x; //Invert
				onTouchEventIdx(eview, idm, MotionEvent.ACTION_MOVE, event.getDownTime(), x, y);
			}
		}

		// Runs after all pointers are seen so that a button is released only when no pointer holds
		// it.
		onTouchEventUIVJoyStatePostProcessUpdate(eview);

		lastControlJoystick = false;
		return true;
	}

	/**
	 * Keeps a held flag plus a press edge that is queued on down and cleared only when read; a
	 * press and release before any read leaves isPressed false but isPressedEvent true once.
	 */
	private class KeyState {
		private boolean pressed = false;
		private boolean downEventQueued = false;
		public void actionEvent(boolean actionDown) {
			pressed = actionDown;
			if (actionDown)
				downEventQueued = true;
		}
		public boolean isPressed() { return pressed; }
		/**
		 * Consumes the edge: only the first caller after a press sees true.
		 */
		public boolean isPressedEvent() {
			boolean ret = false;
			if (downEventQueued) {
				downEventQueued = false;
				ret = true;
			}
			return ret;
		}
	}

	/**
	 * Indexed by the GAMEPAD_BUTTON constants.
	 */
	KeyState[] gamepadButtons = new KeyState[NUM_GAMEPAD_BUTTONS];
	float[] gamepadAxis = new float[NUM_GAMEPAD_AXIS];

	/**
	 * Returns 0 inside the flat dead zone and otherwise scales by the range end on that side,
	 * dividing by the negative minimum to keep the sign; with range -1..1 and flat 0.1, 0.05 gives
	 * 0 and -0.6 gives -0.6.
	 */
	public static float calcJoystickAxis(InputDevice.MotionRange range, float axisValue) {
		if (Math.abs(axisValue) <= range.getFlat())
			return 0;
		if (axisValue < 0)
			return Math.abs(axisValue) / range.getMin();
		else
			return Math.abs(axisValue) / range.getMax();
	}

	/**
	 * Reads six stick and trigger axes into gamepadAxis, then uses them for player control and for
	 * stepping through menus; returns false for sources that are not joysticks.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public boolean onJoystickMotion(final EngineView eview, MotionEvent event) {
		if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
			lastControlJoystick = true;
			int[] axis = new int[] {
				MotionEvent.AXIS_X,
				MotionEvent.AXIS_Y,
				MotionEvent.AXIS_Z,
				MotionEvent.AXIS_RZ,
				MotionEvent.AXIS_LTRIGGER,
				MotionEvent.AXIS_RTRIGGER
			};
			for (int i=0;i<axis.length;i++) {
				// An axis the device lacks has no range and keeps its previous value.
				InputDevice.MotionRange rx = event.getDevice().getMotionRange(axis[i], event.getSource());
				if (rx != null)
					gamepadAxis[i] = calcJoystickAxis(rx, event.getAxisValue(axis[i]));
			}
			gamepadAxisX = gamepadAxis[0];
			gamepadAxisY = gamepadAxis[1];
			gamepadAxisZ = gamepadAxis[2];
			gamepadAxisRZ = gamepadAxis[3];
			gamepadAxisLT = gamepadAxis[4];
			gamepadAxisRT = gamepadAxis[5];


			//Y axis back at rest
			if (Math.abs(gamepadAxisY) < 0.1f) {
				// Tells the player when the vertical stick comes back near rest.
				eview.engine.player.joystickEventLiftedY();
			}

			eview.engine.player.touchEventControls(this);

			//Handle main menu navigation
			if (eview.engine.engineState == EngineMain.STATE_MENU) {
				// Main menu steps move the highlight on a vertical tilt past 0.45 and are re-armed
				// only once the stick is back within 0.1.
				if (Math.abs(gamepadAxisY) < 0.1f) {
					gamePadMenuCooldown = true;
				} else if (gamePadMenuCooldown && gamepadAxisY > 0.45f) {
					Widgets.updateGlobalWidgetActiveIDMainMenu(+1);
					gamePadMenuCooldown = false;
				} else if (gamePadMenuCooldown && gamepadAxisY < -0.45f) {
					Widgets.updateGlobalWidgetActiveIDMainMenu(-1);
					gamePadMenuCooldown = false;
				}
			}

			//Handle level selector navigation
			if (eview.engine.engineState == EngineMain.STATE_LEVEL_SELECT) {
				// Level select uses the horizontal axis, re-armed within 0.24.
				if (Math.abs(gamepadAxisX) < 0.24f) {
					gamePadMenuCooldown = true;
				} else if (gamePadMenuCooldown && gamepadAxisX > 0.45f) {
					eview.engine.loadNextLevel = true;
					gamePadMenuCooldown = false;
				} else if (gamePadMenuCooldown && gamepadAxisX < -0.45f) {
					eview.engine.loadPrevLevel = true;
					gamePadMenuCooldown = false;
				}
			}

			//Handle options navigation
			if (eview.engine.engineState == EngineMain.STATE_OPTIONS) {
				// Options re-arm only when both axes are near rest; vertical moves the highlight
				// and horizontal changes the highlighted setting.
				if (Math.abs(gamepadAxisX) < 0.24f && Math.abs(gamepadAxisY) < 0.24f) {
					gamePadMenuCooldown = true;
				}
				if (gamePadMenuCooldown && gamepadAxisY > 0.45f) {
					Widgets.updateGlobalWidgetActiveIDOptions(+1);
					gamePadMenuCooldown = false;
				} else if (gamePadMenuCooldown && gamepadAxisY < -0.45f) {
					Widgets.updateGlobalWidgetActiveIDOptions(-1);
					gamePadMenuCooldown = false;
				}
				if (gamePadMenuCooldown && gamepadAxisX < -0.45f) {
					// Pushing left applies the highlighted left-hand option directly, since the
					// highlight rests on the left widget of each pair.
					if (Widgets.globalWidgetActiveID == Widgets.uiwOptionGraphicsL ||
						Widgets.globalWidgetActiveID == Widgets.uiwOptionVolumeL ||
						Widgets.globalWidgetActiveID == Widgets.uiwOptionMusicL
						) {
						optionsAction(eview, Widgets.globalWidgetActiveID);
					}
					gamePadMenuCooldown = false;
				} else if (gamePadMenuCooldown && gamepadAxisX > 0.45f) {
					// Pushing right maps the highlighted left widget to its right-hand partner.
					if (Widgets.globalWidgetActiveID == Widgets.uiwOptionGraphicsL) {
						optionsAction(eview,Widgets.uiwOptionGraphicsR);
					} else if (Widgets.globalWidgetActiveID == Widgets.uiwOptionVolumeL) {
						optionsAction(eview,Widgets.uiwOptionVolumeR);
					} else if (Widgets.globalWidgetActiveID == Widgets.uiwOptionMusicL) {
						optionsAction(eview,Widgets.uiwOptionMusicR);
					}

					gamePadMenuCooldown = false;
				}
			}

			// In game the player gets both the continuous controls and the queued button events.
			if (eview.engine.engineState == EngineMain.STATE_GAME) {
				eview.engine.player.touchEventControls(this);
				eview.engine.player.actionEvent(this);
			}
			return true;
		}
		return false;
	}

	/**
	 * -1 while a left key is held, 1 for right, 0 on release.
	 */
	int keyDirection = 0;
	/**
	 * Maps a key to a gamepad button, direction or screen action; only ACTION_DOWN and ACTION_UP
	 * are handled, and unmapped keys return false so the system can process them.
	 */
	public boolean onKeyButton(final EngineView eview, KeyEvent event) {
		boolean actionDown = false;
		lastControlJoystick = true;
		switch (event.getAction()) {
		case KeyEvent.ACTION_DOWN: actionDown = true; break;
		case KeyEvent.ACTION_UP: actionDown = false; break;
		default: return false;
		}

		eview.engine.debugKeyPress(event.getKeyCode());

		int button = -1;
		int buttonSelectStart = -1;
		// Every mapped key ends the switch with either a button index or a screen action in
		// buttonSelectStart.
		switch (event.getKeyCode()) {
		// Start unpauses when paused; otherwise it toggles the menu and highlights the Start entry
		// for gamepad selection.
		case KeyEvent.KEYCODE_BUTTON_START:
			if (actionDown) {
				if (eview.engine.engineState == EngineMain.STATE_PAUSED) {
					onPauseButton(eview);
				} else {
					onMenuButton(eview);
					Widgets.globalWidgetActiveID = Widgets.uiwMMenuStart;
					Widgets.globalWidgetActiveID2 = Widgets.globalWidgetActiveID;
				}
				buttonSelectStart = 1;
			}
			break;
		case KeyEvent.KEYCODE_BUTTON_THUMBR:
		case KeyEvent.KEYCODE_BUTTON_SELECT:
			if (actionDown) {
				onPauseButton(eview);
				buttonSelectStart = 2;
				break;
			}
			break;

		case KeyEvent.KEYCODE_BUTTON_A:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_W:
		case KeyEvent.KEYCODE_SPACE:
			button = GAMEPAD_BUTTON_A;
			break;
		case KeyEvent.KEYCODE_BUTTON_B:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_S:
		case KeyEvent.KEYCODE_CTRL_LEFT:
		case KeyEvent.KEYCODE_CTRL_RIGHT:
			button = GAMEPAD_BUTTON_B;
			break;
		case KeyEvent.KEYCODE_BUTTON_Y:
		case KeyEvent.KEYCODE_Q:
		case KeyEvent.KEYCODE_E:
			button = GAMEPAD_BUTTON_Y;
			break;

		case KeyEvent.KEYCODE_BUTTON_X:
		case KeyEvent.KEYCODE_F:
		case KeyEvent.KEYCODE_SHIFT_LEFT:
		case KeyEvent.KEYCODE_SHIFT_RIGHT:
			button = GAMEPAD_BUTTON_X;
			gamepadDashDirection = 0;
			break;
		// Shoulder keys dash in a fixed direction and clear it on release, while the other X keys
		// clear the direction.
		case KeyEvent.KEYCODE_BUTTON_L1:
		case KeyEvent.KEYCODE_BUTTON_L2:
			button = GAMEPAD_BUTTON_X;
			gamepadDashDirection = actionDown ? -1 : 0;
			break;
		case KeyEvent.KEYCODE_BUTTON_R1:
		case KeyEvent.KEYCODE_BUTTON_R2:
			button = GAMEPAD_BUTTON_X;
			gamepadDashDirection = actionDown ? 1 : 0;
			break;

		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_A:
			keyDirection = actionDown ? -1 : 0;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_D:
			keyDirection = actionDown ? 1 : 0;
			break;
		default:
			return false;
		}

		if (eview.engine.engineState == EngineMain.STATE_MENU) {
			if (gamepadButtons[GAMEPAD_BUTTON_X].isPressedEvent() || gamepadButtons[GAMEPAD_BUTTON_A].isPressedEvent())
				mainMenuAction(eview, Widgets.globalWidgetActiveID);
		}
		// B in the main menu starts the game.
		if (eview.engine.engineState == EngineMain.STATE_MENU) {
			if (gamepadButtons[GAMEPAD_BUTTON_B].isPressedEvent())
				mainMenuAction(eview, Widgets.uiwMMenuStart);
		}

		// Any face button or Start/Select leaves level select.
		if (eview.engine.engineState == EngineMain.STATE_LEVEL_SELECT) {
			if (gamepadButtons[GAMEPAD_BUTTON_X].isPressedEvent() ||
				gamepadButtons[GAMEPAD_BUTTON_A].isPressedEvent() ||
				gamepadButtons[GAMEPAD_BUTTON_B].isPressedEvent() ||
				buttonSelectStart > 0
				)
				eview.engine.engineState = EngineMain.STATE_MENU;
		}

		// B or Start/Select backs out of options; the next check then no longer matches.
		if (eview.engine.engineState == EngineMain.STATE_OPTIONS) {
			if (gamepadButtons[GAMEPAD_BUTTON_B].isPressedEvent() || buttonSelectStart > 0) {
				eview.engine.engineState = EngineMain.STATE_MENU;
			}
		}
		// A raises the highlighted setting.
		if (eview.engine.engineState == EngineMain.STATE_OPTIONS) {
			if (gamepadButtons[GAMEPAD_BUTTON_A].isPressedEvent()) {
				if (Widgets.globalWidgetActiveID == Widgets.uiwOptionGraphicsL) {
					optionsAction(eview, Widgets.uiwOptionGraphicsR);
				} else if (Widgets.globalWidgetActiveID == Widgets.uiwOptionVolumeL) {
					optionsAction(eview,Widgets.uiwOptionVolumeR);
				} else if (Widgets.globalWidgetActiveID == Widgets.uiwOptionMusicL) {
					optionsAction(eview,Widgets.uiwOptionMusicR);
				}
			}
		}

		// Forwards the key to its button; the cutscene and credits checks below see this key's own
		// press.
		if (button > -1) {
			gamepadButtons[button].actionEvent(actionDown);

			if (eview.engine.engineState == EngineMain.STATE_CUTSCENE) {
				if (gamepadButtons[GAMEPAD_BUTTON_X].isPressedEvent() || gamepadButtons[GAMEPAD_BUTTON_A].isPressedEvent())
					eview.engine.cutscenes.skipNext();
			}

			if (eview.engine.engineState == EngineMain.STATE_CREDITS) {
				if (gamepadButtons[GAMEPAD_BUTTON_X].isPressedEvent() || gamepadButtons[GAMEPAD_BUTTON_A].isPressedEvent()) {
					eview.engine.engineState = EngineMain.STATE_MENU;
					eview.engine.renderFramePicTextScroll = 0;
					reset(eview);
				}
			}

			// The player is notified on every mapped button key, whatever the state.
			eview.engine.player.touchEventControls(this);
			eview.engine.player.actionEvent(this);
			return true;
		}

		return false;
	}

	/**
	 * Called with a time step; while paused it pans the camera with both sticks summed per axis,
	 * then again with the arrow widgets as unit axes, where up overrides down and right overrides
	 * left.
	 */
	public void stepJoystick(EngineMain engine, float t) {
		if (engine.engineState == EngineMain.STATE_PAUSED) {
			engine.camera.exploreJoystick(t, gamepadAxisX+gamepadAxisZ, gamepadAxisY+gamepadAxisRZ);

			float fakeArrowAxisX = 0, fakeArrowAxisY = 0;
			if (Widgets.get(Widgets.uiwArrowD).pressing) fakeArrowAxisY = 1;
			if (Widgets.get(Widgets.uiwArrowU).pressing) fakeArrowAxisY = -1;
			if (Widgets.get(Widgets.uiwArrowL).pressing) fakeArrowAxisX = -1;
			if (Widgets.get(Widgets.uiwArrowR).pressing) fakeArrowAxisX = 1;

			if (fakeArrowAxisX != 0 || fakeArrowAxisY != 0)
				engine.camera.exploreJoystick(t, fakeArrowAxisX, fakeArrowAxisY);
		}
	}

	/**
	 * Returns the largest-magnitude horizontal offset from touch start over all slots, keeping its
	 * sign; offsets -0.03 and 0.05 give 0.05.
	 */
	private float deltaFirstTouchX() {
		float deltaFirstTouchX = 0;
		for (int i = 0; i < MAX_TOUCH_STATES; i++) {
			if (Math.abs(touchState[i].deltaFirstTouchX) > Math.abs(deltaFirstTouchX))
				deltaFirstTouchX = touchState[i].deltaFirstTouchX;
		}
		return deltaFirstTouchX;
	}

	/**
	 * Movement starts past 0.022 of the screen width scaled by touchScale, a stick tilt past 0.17,
	 * or any held direction key.
	 */
	public boolean playerMovingX() {
		return Math.abs(deltaFirstTouchX()) > 0.022f * touchScale || Math.abs(gamepadAxisX) > 0.17f || keyDirection != 0;
	}

	/**
	 * Touch wins over stick, stick over keys; a positive touch offset means left because x is
	 * inverted, and def is returned when nothing is active.
	 */
	public boolean playerMovingLeft(boolean def) {
		if (Math.abs(deltaFirstTouchX()) > 0.01f * touchScale) return deltaFirstTouchX() > 0;
		if (Math.abs(gamepadAxisX) > 0.1f) return gamepadAxisX < 0;
		if (keyDirection != 0) return keyDirection < 0;
		return def;
	}

	public boolean playerMovingLeft() {
		return playerMovingLeft(false);
	}

	/**
	 * Virtual dash buttons override the shoulder keys, the left one first.
	 */
	public int playerDashingDirection() {
		if (virtualControlButtonActive[0]) return -1;
		if (virtualControlButtonActive[1]) return 1;
		return gamepadDashDirection;
	}

	/**
	 * Running uses higher thresholds than playerMovingX, without touchScale.
	 */
	public boolean playerMovingXRunning() {
		return Math.abs(deltaFirstTouchX()) > 0.06f || Math.abs(gamepadAxisX) > 0.5f || keyDirection != 0;
	}

	/**
	 * Returns 2 for a button press, 1 for the stick pushed past -0.8, 0 otherwise; reading the
	 * button consumes its queued press.
	 */
	public int playerJumpEvent() {
		if (gamepadButtons != null && gamepadButtons[GAMEPAD_BUTTON_A].isPressedEvent()) {
			return 2; //jump started by button
		} else if (gamepadAxisY < -0.8f) {
			return 1; //jump started by stick
		} else {
			return 0; //no jump
		}
	}
	/**
	 * Also consumes the A press, so whichever of this and playerJumpEvent is called first gets it.
	 */
	public boolean playerJumpCancelling() {
		return gamepadAxisY < -0.7f || (gamepadButtons != null && gamepadButtons[GAMEPAD_BUTTON_A].isPressedEvent());

	}

	/**
	 * Dash fires on a queued X press or the right trigger past 0.68.
	 */
	public boolean playerDashEvent() {
		return
			(gamepadButtons != null && gamepadButtons[GAMEPAD_BUTTON_X].isPressedEvent()) || gamepadAxisRT > 0.68f;
	}
	public boolean playerDashKey() {
		return gamepadButtons[GAMEPAD_BUTTON_X].isPressed();
	}

	/**
	 * Fires on a queued B press or the left trigger past 0.8.
	 */
	public boolean playerUseObjectEvent() {
		return
			(gamepadButtons != null && gamepadButtons[GAMEPAD_BUTTON_B].isPressedEvent()) || gamepadAxisLT > 0.8f;
	}

	public boolean playerFreezeBlastEvent() {
		return gamepadButtons != null && gamepadButtons[GAMEPAD_BUTTON_Y].isPressedEvent();
	}

	/**
	 * Smash needs the player not to be running, then a downward stick push, held B or the left
	 * trigger.
	 */
	public boolean playerSmashing() {
		return
			playerMovingXRunning() == false &&
			(gamepadAxisY > 0.75f || gamepadButtons[GAMEPAD_BUTTON_B].isPressed() || gamepadAxisLT > 0.8f);
	}

	public boolean lastControlIsJoystick() {
		return lastControlJoystick;
	}

	/**
	 * Drains the four queued press edges without acting on them, so presses made earlier do not
	 * fire later.
	 */
	public void clearAllQueuedEvents() {
		gamepadButtons[GAMEPAD_BUTTON_X].isPressedEvent();
		gamepadButtons[GAMEPAD_BUTTON_Y].isPressedEvent();
		gamepadButtons[GAMEPAD_BUTTON_A].isPressedEvent();
		gamepadButtons[GAMEPAD_BUTTON_B].isPressedEvent();
	}
}
