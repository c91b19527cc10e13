/*
 * Drives the player character: it turns input read through EngineControls into running, jumps,
 * dashes, blinks, smashes and freeze or EMP blasts, runs a state machine over the MOVESTATE_
 * values, and picks the sprite animation, footstep loop and glow effects. stepPlayer advances one
 * step of time t: it either animates a teleport, blink or cutscene, or runs updateControls, the
 * inherited step, the landing, death and cooldown timers and stepPlayerRender. actionEvent starts
 * one-shot actions, updateControls advances and ends them through the shared movestate, aerial
 * flags and timers, and render draws the result.
 */
package com.quaratia.antiflux.game;

import android.content.Context;
import android.opengl.GLES20;

import com.quaratia.antiflux.EngineControls;
import com.quaratia.antiflux.EngineMain;
import com.quaratia.antiflux.engine.GLShader;
import com.quaratia.antiflux.engine.GLVector;
import com.quaratia.antiflux.util.AnimSprite;
import com.quaratia.antiflux.util.Localise;
import com.quaratia.antiflux.util.MovableObject;

public class GamePlayer extends MovableObject
{
	public EngineMain engine;
	
	public GameMap map;
	
	/**
	 * Set from outside; while true, each normal stepPlayer sets engine.loadNextLevel, and respawn
	 * clears it.
	 */
	public boolean levelFinished;
	
	/**
	 * Scratch direction reused for every force and impulse, so it is reset before each use.
	 */
	private GLVector controlMoveDirection = new GLVector();
	/**
	 * Latest controls passed to actionEvent or touchEventControls; null until one of them runs,
	 * and updateControls does nothing while it is null.
	 */
	private EngineControls control = null;
	
	public Abilities abilities = null;
	
	public boolean dead = false;
	
	public boolean usingObject = false;
	/**
	 * Counts down from 1 at 2 per unit of t in stepPlayer, so usingObject stays true for about 0.5
	 * units after a use event.
	 */
	private float usingObjectTime = 0;
	
	/**
	 * Where the current dash began; render draws the dash trail from here to the player.
	 */
	private GLVector dashStartPos = new GLVector();
	
	/**
	 * Values for movestate; only NORMAL reads movement and jump input, and stepPlayer and
	 * stepPlayerRender branch on the others.
	 */
	public static final int MOVESTATE_NORMAL = 0;
	public static final int MOVESTATE_DASH = 1;
	public static final int MOVESTATE_TELEPORT = 2;
	public static final int MOVESTATE_SMASH = 3;
	public static final int MOVESTATE_DIE = 4;
	public static final int MOVESTATE_BLINK = 5;
	public static final int MOVESTATE_SPECIAL_TP = 6;
	public static final int MOVESTATE_SPECIAL_CRASH = 7;
	public static final int MOVESTATE_SPECIAL_LAND = 8;
	
	public boolean abilityDash = false;
	public boolean abilityDoubleJump = false;
	public boolean abilitySmash = false;
	public boolean abilityBlink = false;
	
	public boolean abilityButton = false;
	public boolean abilityFreeze = false;
	
	public boolean abilityEMP = false;
	
	/**
	 * Blasts granted by respawn; with EMP the count is refilled to 1 after a cooldown in
	 * stepPlayer.
	 */
	public static final int FREEZEBLAST_NUM = 1;
	
	/**
	 * Camera offset per unit of gamepad right-stick deflection, added to the player position by
	 * getCameraTargetPos.
	 */
	public static final float MANUAL_CAM_DISTANCE = 5.35f;
	/**
	 * Largest extra camera lead from velocity, reached once a speed component hits about 12.8 (1 /
	 * 0.078).
	 */
	public static final float VEL_CAM_DISTANCE = 0.57f;
	
	/**
	 * Permissions for one air jump, one air dash and one hammer fall per airborne spell; landing,
	 * leaving the ground and the force-allow methods set them again.
	 */
	boolean movestateAerialJump = true;
	boolean movestateAerialDash = true;
	/**
	 * Cleared by a jump event of value 1 and set again by touchEventLifted or
	 * joystickEventLiftedY, so that input must be released before a double jump.
	 */
	boolean movestateAerialJumpInput = true;
	boolean movestateAerialFall = true;
	
	boolean movestateGrounded = false;
	boolean movestateFacingLeft = true;
	
	/**
	 * True while the current dash came from dashWarpObject, which gives a stronger push and allows
	 * a jump cancel.
	 */
	boolean movestateDashArrow = false;
	boolean movestateDashLeft = false;
	/**
	 * Cleared when a smash begins and set again once smash input is released, so holding the input
	 * cannot chain smashes.
	 */
	boolean movestateSmash = false;
	
	float movestateDashTime = 0;
	float movestateSmashTime = 0;
	float movestateSmashChargeTime = 0;
	float movestateAfterDeathTime = 0;
	float movestateLandDashTime = 0;
	float movestateEMPCooldownTime = 0;
	
	public int moveStateNumFreezeBlastLeft = 0;
	
	/**
	 * Time after death, in units of t, before stepPlayer asks the engine to restart the level.
	 */
	private static final float RESPAWN_DELAY_TIME = 1.5f;
	
	int movestate = MOVESTATE_NORMAL;
	
	/**
	 * Sound id of the running footstep loop and its audio channel; -1 means none, and
	 * stepPlayerRender restarts the loop only when the wanted id changes.
	 */
	int footstepSoundCurrent = -1;
	int footstepSoundCurrentChannel = -1;
	
	/**
	 * Reused by getLightPosition, so each call overwrites the vector returned by the last one.
	 */
	GLVector lightPosVector = new GLVector();
	
	/**
	 * Camera offset from the stick and velocity; the Last copy feeds the smoothing at the end of
	 * updateControls.
	 */
	GLVector cameraManualControlTargetDisp = new GLVector();
	GLVector cameraManualControlTargetDispLast = new GLVector();
	
	public static final String DEFAULT_PLAYER_ANIM_PATH = "sprites/player";
	
	public GamePlayer(EngineMain engine, GameMap map)
	{
		this.engine = engine;
		this.map = map;
		// The sprite is built here but needs load before it can draw.
		playerSprite = new AnimSprite(this.engine);
	}
	
	/**
	 * Samples a 3 by 3 grid at -0.5, 0 and 0.5 of the half-extents, so the probe points lie within
	 * the inner half of the box; if any lies in solid map the player dies and true is returned.
	 * Edge contact therefore does not kill, only real overlap.
	 */
	private boolean checkWhetherPlayerIsInsideMap()
	{
		float dx = width*0.5f;
		float dy = height*0.5f;
		
		for (float x = -0.5f; x <= 0.5f; x += 0.5f)
			for (float y = -0.5f; y <= 0.5f; y += 0.5f)
		{
			if (map.collidePoint(pos.x+dx*x, pos.y+dy*y))
			{
				die();
				return true;
			}
		}
		
		return false;
	}
	
	public void stopAllSounds()
	{
		if (footstepSoundCurrentChannel != -1)
		{
			// Stops the looped footstep started by stepPlayerRender.
			engine.audioSystem.stop(footstepSoundCurrentChannel);
			footstepSoundCurrentChannel = -1;
		}
		// so that a footstep still wanted is played again
		footstepSoundCurrent = -1;
	}
	
	/**
	 * Compares squared distances to avoid a square root: an offset of (10, 15) gives 325, which is
	 * not below 18 squared (324), so it returns false.
	 */
	public boolean closeEnoughTo(float x, float y)
	{
		float disX = pos.x-x;
		float disY = pos.y-y;
		float distance = 18.0f;
		
		return (disX*disX+disY*disY < distance*distance);
	}
	
	public GLVector getLightPosition()
	{
		// While a crash or land cutscene has the sprite mostly faded, the light is given a far-off
		// position built from -100000 instead of the player position.
		if ((movestate == MOVESTATE_SPECIAL_CRASH || movestate == MOVESTATE_SPECIAL_LAND) &&
			playerSprite.currentAlpha < 0.5f)
			return new GLVector(-100000.0f);
		
		// Lifts the light 0.8 above the player on z.
		return lightPosVector.copy(pos).add(0, 0, 0.8f);
	}
	
	public void boostArrow(float yBoost)
	{
		// Ignored during a dash; otherwise it sets the upward speed outright and restores every
		// aerial action so the player can act again after the boost.
		if (movestate != MOVESTATE_DASH)
		{
			vel.y = yBoost;
			forceAllowAerialAll();
			engine.camera.shake(0.8f);
		}
	}
	
	public GLVector getCameraTargetPos()
	{
		// Returns a shared vector that the next call overwrites.
		return cameraTargetPosPlayer.copy(pos).add(cameraManualControlTargetDisp);
	}
	
	/**
	 * Both input-release hooks re-arm the double jump and the smash, which the jump and smash
	 * logic in updateControls hold back until release.
	 */
	public void touchEventLifted()
	{
		movestateAerialJumpInput = true;
		movestateSmash = true;
	}
	public void joystickEventLiftedY()
	{
		movestateAerialJumpInput = true;
		movestateSmash = true;
	}
	
	public void forceAllowAerialJump()
	{
		movestateAerialJump = true;
	}
	public void forceAllowAerialAll()
	{
		forceAllowAerialJump();
		movestateAerialDash = true;
		movestateAerialFall = true;
	}
	/**
	 * Unlike forceAllowAerialAll, this leaves the air-jump flag alone, so a spent double jump
	 * stays spent.
	 */
	public void forceAllowAerial()
	{
		movestateAerialDash = true;
		movestateAerialFall = true;
	}
	
	/**
	 * During a teleport the player takes no part in collisions.
	 */
	public boolean collidable()
	{
		return (movestate != MOVESTATE_TELEPORT);
	}
	
	/**
	 * Finds a blink target two tiles ahead and returns true only if it can be used, writing the
	 * target into tpPos. The first loop needs every probe just beyond the front edge to be inside
	 * solid map, so a blink only happens into a wall. The target is the truncated x plus two tiles
	 * plus 0.5: pos.x 7.3 facing right gives 9.5, facing left gives 5.5. The second loop then
	 * rejects the target if any point of a 5 by 5 grid over the player box, widened by 0.005, is
	 * solid.
	 */
	private boolean checkBlinkPositionDestination(GLVector source, GLVector direction, GLVector tpPos)
	{
		float dx = width*0.5f;
		float dy = height*0.5f;
		
		// Check if enough room in front of player
		for (float y = -0.1f; y <= 0.1f; y += 0.1f)
		{
			// Probe 0.2 beyond the player's half-width in the dash direction.
			float x = dx + 0.2f;
			
			if (!map.collidePoint(source.x+direction.x*x, source.y+y))
				return false;
		}
		
		// Check if enough room to collide/walk on at destination 2 tiles away
		tpPos.reset().set((int)pos.x+direction.x*2.0f+0.5f, pos.y+0.02f, pos.z);
		
		dx = width*0.5f;
		dy = height*0.5f;
		float delta = 0.005f;
		
		for (float x = -1.0f; x <= 1.0f; x += 0.5f)
			for (float y = -1.0f; y <= 1.0f; y += 0.5f)
		{
			if (map.collidePoint(tpPos.x+(dx+delta)*x,
								 tpPos.y+(dy+delta)*y))
				return false;
		}
		
		return true;
	}
	
	/**
	 * Only stores the controls; reading them happens in updateControls and actionEvent.
	 */
	public void touchEventControls(EngineControls control2)
	{
		control = control2;
	}
	/**
	 * Handles one-shot actions: dash or blink, using objects, and freeze or EMP blasts. The
	 * control reference is stored before the early returns so updateControls still sees the latest
	 * one.
	 */
	public void actionEvent(EngineControls control2)
	{
		control = control2;
		
		if (dead || engine.engineState != EngineMain.STATE_GAME)
			return;
		
		// Outside the normal state queued events are dropped, so a press made during a dash or
		// smash is not acted on when it ends.
		if (movestate != MOVESTATE_NORMAL)
		{
			control.clearAllQueuedEvents();
			return;
		}
		
		// ACTIONS
		if (abilityDash && control.playerDashEvent() && movestateAerialDash)
		{
			GLVector dashDirection = new GLVector();
			// Starts from the movement direction, falling back to facing; a dash direction of -1
			// or 1 overrides it, while 0 keeps it.
			dashDirection.x = control.playerMovingLeft(movestateFacingLeft) ? -1 : 1;
			
			int ddir = control.playerDashingDirection();
			if (ddir == -1)
				dashDirection.x = -1;
			if (ddir == 1)
				dashDirection.x = 1;
			
			// Blink
			GLVector blinkDest = new GLVector();
			// Blink is tried first; if it is not owned or no target passes the check, the ordinary
			// dash runs.
			if (abilityBlink && checkBlinkPositionDestination(pos, dashDirection, blinkDest))
			{
				movestateFacingLeft = control.playerMovingLeft();
				
				blinkTo(blinkDest);
				ParticleEffects.addEffect(ParticleEffects.ID_SMOKE, pos);
			}
			else
			// Dash
			{
				// Both timers start at 1: movestateDashTime runs the dash in updateControls, and
				// movestateLandDashTime holds back aerial permissions after it.
				movestateLandDashTime = 1;
				movestateDashTime = 1;
				
				// Velocity is zeroed first so the dash speed does not depend on earlier motion.
				vel.x = 0;
				vel.y = 0;
				applyImpulse(dashDirection, 19.5f);
				dashStartPos.copy(pos);
				
				movestate = MOVESTATE_DASH;
				movestateAerialDash = false;
				
				// Dash direction is read back from the velocity the impulse produced.
				movestateDashLeft = (vel.x <= 0);
				
				ParticleEffects.addEffect(ParticleEffects.ID_DASHSTAR, pos);
				
				engine.camera.shake(0.4f);
				
				engine.audioSystem.play(GameAudio.AUDIO_DASH, 0.7f);
				
				DynamicLights.AddLight(1, 1, 1, pos.x, pos.y, pos.z+8.0f, 5000, 100, 2.4f, -0.2f);
			}
		}
		
		// Use objects
		if (control.playerUseObjectEvent())
		{
			usingObject = true;
			usingObjectTime = 1;
		}
		
		// Freeze works only without EMP; once EMP is owned the same input triggers the EMP branch
		// instead.
		if (!abilityEMP && abilityFreeze)
		{
			// Freeze objects
			if (control.playerFreezeBlastEvent() && moveStateNumFreezeBlastLeft > 0)
			{
				engine.objects.freezeObjectsState(true, false);
				moveStateNumFreezeBlastLeft--;
				
				engine.audioSystem.play(GameAudio.AUDIO_FREEZE, 1);
				engine.camera.shake(1.2f);
				
				DynamicLights.AddLight(0.212f, 0.941f, 0.886f, pos.x, pos.y, pos.z+7.0f, 5000, 10, 0.4f, -0.2f);
				ParticleEffects.addEffect(ParticleEffects.ID_FREEZEBLAST, pos);
			}
		}
		
		// The EMP toggles every button between states depending on
		// GameMapState.freezeObjectEMPState, spends the charge and restarts the cooldown that
		// stepPlayer uses to refill it.
		if (abilityEMP && abilityFreeze)
		{
			// EMP blaster
			if (control.playerFreezeBlastEvent() && moveStateNumFreezeBlastLeft > 0)
			{
				if (GameMapState.freezeObjectEMPState)
				{
					GameMapState.setAllButtonStates(true);
					engine.audioSystem.play(GameAudio.AUDIO_EMP_ON, 1);
					engine.camera.shake(0.4f);
					ParticleEffects.addEffect(ParticleEffects.ID_EMPBLAST, pos);
				}
				else
				{
					GameMapState.setAllButtonStates(false);
					engine.audioSystem.play(GameAudio.AUDIO_EMP_OFF, 1);
					ParticleEffects.addEffect(ParticleEffects.ID_EMPBLAST2, pos);
					engine.camera.shake(0.5f);
				}
				
				engine.objects.empObjectsState();
				
				moveStateNumFreezeBlastLeft--;
				movestateEMPCooldownTime = 0;
			}
		}
	}
	
	/**
	 * Called by stepPlayer with the vertical speed from before the step, so yVel is negative when
	 * falling.
	 */
	protected void landedGroundEvent(float yVel)
	{
		movestateAerialJump = true;
		movestateAerialDash = true;
		movestateAerialFall = true;
		movestateGrounded = true;
		
		// Depending how hard player lands
		// 1.0 = max impact (speed >= 14.0f)
		// Shake screen and play sound harder
		
		float speed = -yVel-2.0f;
		float heavyness = speed/14.0f;
		if (heavyness > 1)
			heavyness = 1;
		if (heavyness < 0)
			heavyness = 0;
		
		engine.audioSystem.play(GameAudio.AUDIO_LANDING, heavyness * 0.7f);
		
		// Shake and thump need heavyness above 0.75, that is yVel below -12.5.
		if (heavyness > 0.75)
		{
			engine.camera.shake((heavyness-0.75f)*4.0f);
			
			engine.audioSystem.play(GameAudio.AUDIO_THUMP, 0.5f+(heavyness-0.75f)*2.0f);
		}
		
		// Starts the landing pose timer that stepPlayer decays at 2 per unit of t and
		// stepPlayerRender reads.
		groundLandTime = 1.0f;
	}
	protected void midairEvent()
	{
		movestateAerialJump = true;
		movestateAerialDash = true;
		movestateAerialFall = true;
		movestateGrounded = false;
		
		// Clears the landing pose so it never shows in the air.
		groundLandTime = 0;
	}
	
	/**
	 * Forced dash used by dash-arrow objects: twice the duration and a 40 impulse. The sound plays
	 * only when not already dashing, so chained arrows do not restart it.
	 */
	public void dashWarpObject(boolean right)
	{
		movestateDashTime = 2;
		GLVector dashDirection = new GLVector();
		dashDirection.x = right ? 1 : -1;
		vel.x = 0;
		vel.y = 0;
		applyImpulse(dashDirection, 40);
		
		dashStartPos.copy(pos);
		if (movestate != MOVESTATE_DASH) engine.audioSystem.play(GameAudio.AUDIO_DASH_ARROW, 0.45f);
		movestate = MOVESTATE_DASH;
		movestateAerialDash = false;
		movestateDashArrow = true;
		movestateDashLeft = !right;
	}
	
	/**
	 * Replaces any vertical speed with a fixed upward impulse of 10, so jump height does not
	 * depend on a fall in progress. It calls forceResetTouchY on control, which must not be null.
	 */
	public void actionJump()
	{
		controlMoveDirection.reset();
		controlMoveDirection.y = 1;
		vel.y = 0;
		applyImpulse(controlMoveDirection, 10);
		
		control.forceResetTouchY();
		
		movestateGrounded = false;
	}
	
	/**
	 * Grace timer for jumping just after leaving the ground: 1 while grounded, then falling by
	 * 5.75 per unit of t, so a normal jump stays possible for about 0.17 units (1 / 5.75) after
	 * walking off a ledge.
	 */
	float phantomJumpCooldown = 1;
	
	/**
	 * Runs before the inherited step each normal frame: reads held input, advances dash and smash
	 * states, and sets the damping, gravity and wall flags the step uses.
	 */
	public void updateControls(float t)
	{
		if (control == null)
			return;
		
		if (dead)
			return;
		
		// Reset every frame; only the dash and smash states set it again.
		dampWallOverride = false;
		
		// In the end-game state all input is ignored, and after 1.05 of end-game time the player
		// is forced to run left.
		if (engine.engineState == EngineMain.STATE_ENDGAME)
		{
			if (engine.endGameTime > 1.05f)
			{
				movestate = MOVESTATE_NORMAL;
				
				controlMoveDirection.reset();
				controlMoveDirection.x = -1;
				movestateFacingLeft = true;
				applyForce(controlMoveDirection, 28.6f);
			}
			
			return;
		}
		
		// Facing follows horizontal velocity above 0.01, except while blinking.
		if (movestate != MOVESTATE_BLINK)
		{
			if (Math.abs(vel.x) > 0.01f) movestateFacingLeft = (vel.x < 0);
		}
		
		if (movestate == MOVESTATE_NORMAL)
		{
			if (control.playerMovingX())
			{
				controlMoveDirection.reset();
				controlMoveDirection.x = control.playerMovingLeft() ? -1 : 1;
				
				// Walk force 12.5, run 28.6; in the air force 12 applies only while |vel.x| is
				// under 4, so air control adds speed up to that cap but never brakes a faster
				// jump.
				float force = 12.5f;
				float cap = Float.MAX_VALUE;
				
				if (control.playerMovingXRunning())
					force = 28.6f;
				
				if (!movestateGrounded)
				{
					force = 12.0f;
					cap = 4.0f;
				}
				
				if (Math.abs(vel.x) < cap)
					applyForce(controlMoveDirection, force);
				
				dampScaleX = 1;
			}
			else 
			{
				// Heavier damping while grounded with no input makes the player stop quickly; in
				// the air the previous value stays.
				if (movestateGrounded)
					dampScaleX = 2.75f;
			}
			
			if (movestateGrounded)
			{
				phantomJumpCooldown = 1;
			}
			else
			{
				phantomJumpCooldown -= 5.75f*t;
				if (phantomJumpCooldown < 0)
					phantomJumpCooldown = 0;
			}
			
			// Check for jumps or air jumps
			// Phantom jump is normal jump if in air, but mid-air player is activated
			int jumpEvent = control.playerJumpEvent();
			if (jumpEvent != 0)
			{
				boolean actionJump = false;
				
				// Phantom jump (normal jump executed in mid air!)
				if (movestateGrounded || phantomJumpCooldown > 0.01f)
				{
					// Resets double jump, double dash, smash for more action
					movestateAerialJump = true;
					movestateAerialJumpInput = (jumpEvent != 1);
					forceAllowAerial();
					
					actionJump = true;
					
					ParticleEffects.addEffect(ParticleEffects.ID_JUMP, pos);
					engine.audioSystem.play(GameAudio.AUDIO_JUMP);
					
					phantomJumpCooldown = 0;
				}
				else
				// Air jump
				{
					if (abilityDoubleJump)
					{
						// A double jump needs both a spare air jump and released input since the
						// last value-1 jump event.
						if (movestateAerialJump && movestateAerialJumpInput)
						{
							movestateAerialJump = false;
							movestateAerialJumpInput = (jumpEvent != 1);
							
							actionJump = true;
							
							ParticleEffects.addEffect(ParticleEffects.ID_DOUBLEJUMP, pos);
							
							engine.audioSystem.play(GameAudio.AUDIO_DOUBLEJUMP, 0.5f);
							engine.camera.shake(0.26f);
							
							DynamicLights.AddLight(1, 1, 1, pos.x, pos.y, pos.z+10.0f, 5000, 100, 2.6f, -0.2f);
							
							phantomJumpCooldown = 0;
						}
					}
				}
				
				// Both jump kinds share actionJump, so they have the same height.
				if (actionJump)
					actionJump();
			}
			
			// Charge smash; switch to smash move state once fully charged
			if (control.playerSmashing() && movestateSmash && abilitySmash)
			{
				// On the first charge frame in the air, with the hammer fall still allowed, a
				// downward impulse of 24 is applied; clearing movestateAerialFall limits this to
				// once until landing or a force-allow.
				if (movestateSmashChargeTime == 0 && !movestateGrounded && movestateAerialFall)
				{
					if (movestateSmashChargeTime > 1)
						movestateSmashChargeTime = 0.9f;
					
					applyImpulse(new GLVector(0, -1, 0), 24);
					
					ParticleEffects.addEffect(ParticleEffects.ID_HAMMERFALL, pos);
					
					engine.audioSystem.play(GameAudio.AUDIO_SMASH_HAMMERFALL, 0.5f);
					engine.camera.shake(0.34f);
					
					movestateAerialFall = false;
				}
				
				// Horizontal motion is frozen while charging.
				vel.x = 0;
				acc.x = 0;
				
				// Charge grows by 0.85 per unit of t and passes 1 after about 1.18 units, then the
				// smash state starts with all velocity cleared.
				movestateSmashChargeTime += 0.85f*t;
				engine.camera.shake(0.05f + 0.1f*movestateSmashChargeTime);
				
				if (movestateSmashChargeTime > 1)
				{
					vel.reset();
					
					movestateSmash = false;
					movestate = MOVESTATE_SMASH;
					movestateSmashTime = 1;
				}
			}
			else
			{
				// Releasing early loses the charge.
				movestateSmashChargeTime = 0;
			}
			
			if (!control.playerSmashing())
				movestateSmash = true;
			
			// Lock in for a little bit after dash land
			if (movestateLandDashTime > 0)
			{
				if (movestateGrounded)
				{
					movestateLandDashTime -= 1.87f*t;
				}
				else
				{
					movestateLandDashTime -= 0.1f*t;
				}
			}
			else
			{
				movestateLandDashTime = 0;
				
				if (!movestateAerialDash)
					forceAllowAerial();
			}
		}
		
		// Gravity is on unless the dash branch below turns it off again this frame.
		noGravity = false;
		
		// Update movestate dash
		if (movestate == MOVESTATE_DASH)
		{
			controlMoveDirection.reset();
			controlMoveDirection.x = movestateDashLeft ? -1 : 1;
			applyForce(controlMoveDirection, movestateDashArrow ? 50 : 5);
			dampScaleX = 1.0f; // Don't dampen the dash
			
			movestateDashTime -= 2*t;
			
			if (movestateDashTime <= 0.5f)
			{
				// Braking ramps up in the last half: at 0.5 left damping is 1.2, at 0 it reaches
				// 2.2.
				dampScaleX = 1.2f+(0.5f-movestateDashTime)*2f;
			}
			
			// Jump-cancelling an arrow dash ends it, keeps a speed of 2 in the dash direction and
			// jumps, and it spends the air jump.
			if (movestateDashArrow &&
				control.playerJumpCancelling())
			{
				movestateAerialJump = false;
				movestateAerialJumpInput = false;
				movestateDashTime = 0;
				vel.x = ((vel.x > 0) ? 1 : -1) * 2;
				actionJump();
			}
			
			// A dash stopped by a wall ends at once.
			if (Math.abs(vel.x) < 0.1f)
				movestateDashTime = 0;
			
			if (movestateDashTime <= 0)
			{
				movestateDashTime = 0;
				movestateDashArrow = false;
				movestate = MOVESTATE_NORMAL;
			}
			
			// The dash is kept level: vertical speed is zeroed and gravity turned off every dash
			// frame.
			vel.y = 0;
			noGravity = true;
			dampWallOverride = true;
		}

		// Update movestate smash
		if (movestate == MOVESTATE_SMASH)
		{
			// The smash timer falls from 1 by 2.7 per unit of t; the tile is hit only on the frame
			// it crosses 0.6 (about 0.15 units in), and the state ends at 0 (about 0.37 units).
			boolean wasOverThreshold = (movestateSmashTime > 0.6f);
			
			movestateSmashTime -= 2.7f*t;
			
			if (movestateSmashTime <= 0.6f)
			{
				if (wasOverThreshold)
				{
					// Smashes the tile 0.8 below the player centre; on failure a tooltip explains
					// why.
					boolean hasBrokenTile = engine.map.smashTile(pos.x, pos.y-0.8f);
					
					if (hasBrokenTile)
					{
						engine.camera.shake(2.35f);
						ParticleEffects.addEffect(ParticleEffects.ID_SMASH, pos);
						ParticleEffects.addEffect(ParticleEffects.ID_SMASHTILE, pos);
						engine.audioSystem.play(GameAudio.AUDIO_SMASH);
						DynamicLights.AddLight(1.4f, 0.2198f, 0.0336f, pos.x, pos.y, pos.z+3.85f);
					}
					else
					{
						engine.audioSystem.play(GameAudio.AUDIO_ERROR, 0.53f);
						map.displayTooltip(Localise.get("ui_no_smash"), false, 0);
					}
				}
				
				dampScaleY = 1.5f;
			}
			
			if (movestateSmashTime <= 0)
			{
				movestateSmashTime = 0;
				movestate = MOVESTATE_NORMAL;
			}
			
			dampWallOverride = true;
		}
		
		cameraManualControlTargetDispLast.copy(cameraManualControlTargetDisp);
		
		// Feed gamepad right stick into camera
		cameraManualControlTargetDisp.set(engine.control.gamepadAxisZ, -engine.control.gamepadAxisRZ, 0).multiply(MANUAL_CAM_DISTANCE);
		
		engine.camera.cameraYaw.set(engine.control.gamepadAxisZ, -engine.control.gamepadAxisRZ, 0).multiply(0.5f);
		
		float multVel = 0.078f;
		
		// Velocity lead is clamped: vel.x 6.4 gives about 0.5 and adds 0.29 to the offset, while
		// any vel.x beyond 12.8 adds the full 0.57.
		float velXCamAdd = Math.min(Math.max(vel.x * multVel, -1), 1);
		float velYCamAdd = Math.min(Math.max(vel.y * multVel, -1), 1);
		
		cameraManualControlTargetDisp.add(velXCamAdd * VEL_CAM_DISTANCE, velYCamAdd * VEL_CAM_DISTANCE, 0);
		
		engine.camera.cameraYaw.add(velXCamAdd * 0.15f, velYCamAdd * 0.15f, 0);
		
		// Smoothing: the new offset is 0.6 of this frame's target plus 0.4 of last frame's offset.
		cameraManualControlTargetDispLast.multiply(0.4f);
		cameraManualControlTargetDisp.multiply(1.0f-0.4f).add(cameraManualControlTargetDispLast);
	}
	
	/**
	 * Probes once below and ahead of the leading foot; if there is no ground there the teeter pose
	 * starts. teeterDone stops repeat checks until stepPlayerRender clears it on running, dashing,
	 * charging or leaving the ground.
	 */
	private void checkWhetherPlayerIsOnEdge()
	{
		if (teeterDone)
			return;
		
		float dx = width*0.5f;
		float dy = height*0.5f;
		float px = movestateFacingLeft ? -0.8f : 0.8f;
		float py = -1.1f;
		if (!map.collidePoint(pos.x+dx*px, pos.y+dy*py))
		{
			teeterTime = 1.0f;
			teeterDone = true;
			return;
		}
		teeterTime = 0.0f;
		teeterDone = true;
	}
	
	public float specialCutsceneTime = 0;
	/**
	 * Landing and teeter pose timers, each set to 1 and decayed in stepPlayer.
	 */
	public float groundLandTime = 0;
	public float teeterTime = 0;
	public boolean teeterDone = true;
	
	private GLVector cameraTargetPosPlayer = new GLVector();
	/**
	 * Advances the player by time t; the branch taken depends on movestate.
	 */
	public void stepPlayer(float t)
	{
		if (movestate == MOVESTATE_TELEPORT || movestate == MOVESTATE_BLINK)
		{
			stepPlayerRender(t);
			
			// Kept to find the frame on which the timer crosses 0.5.
			float lastTime = teleportTime;
			
			// Movestate teleport update to position
			// (Teleport charge particles too)
			teleportTime += 1.1f*t;
			
			// Update position to destination
			if (teleportTime >= 1)
			{
				teleportTime = 0;
				pos.copy(teleportDestination);
				vel.reset();
				movestate = MOVESTATE_NORMAL;
				usingObject = false;
				playerSprite.currentColour.set(1, 1, 1);
				playerSprite.currentAlpha = 1;
			}
			else if (teleportTime >= 0.5f)
			{
				// The destination is copied every frame of the second half.
				pos.copy(teleportDestination);
				playerSprite.currentAlpha = (teleportTime-0.5f) * 2.0f;
				playerSprite.currentColour.set(1, 1, 1).lerp(teleportColour.x, teleportColour.y, teleportColour.z, 1.0f-playerSprite.currentAlpha);
				
				if (movestate == MOVESTATE_BLINK && !teleportBlinkParticle)
				{
					ParticleEffects.addEffect(ParticleEffects.ID_SMOKE, pos);
					teleportBlinkParticle = true;
				}
				
				// The camera slides only on the crossing frame, and only for jumps under 45 units.
				if (lastTime < 0.5f)
				{
					GLVector dif = new GLVector();
					dif.copy(teleportSource).subtract(teleportDestination);
					
					if (dif.length() < 45.0f)
						engine.camera.slideToTarget(teleportDestination);
				}
			}
			else
			{
				playerSprite.currentAlpha = 1.0f - teleportTime*2.0f;
				playerSprite.currentColour.set(1, 1, 1).lerp(teleportColour.x, teleportColour.y, teleportColour.z, 1.0f-playerSprite.currentAlpha);
			}
			
			// The inherited step is called with zero time, so teleports do not move the player by
			// velocity.
			step(0);
		}
		else
		if (movestate == MOVESTATE_SPECIAL_TP)
		{
			// Rise up and fade out, then end the level
			teleportTime += 0.4f*t;
			if (teleportTime > 1.0f)
			{
				teleportTime = 1.0f;
				GameObject.endLevel(this, map);
				movestate = MOVESTATE_NORMAL;
			}
			
			playerSprite.currentAlpha = 1.0f - teleportTime;
			playerSprite.currentColour.set(1, 1, 1).lerp(0.4f, 0, 1, 1.0f-playerSprite.currentAlpha);
			
			pos.y += 2.85f*t;
			vel.reset();
			vel.y = 1.5f;
			
			stepPlayerRender(t);
			step(0);
		}
		else
		if (movestate != MOVESTATE_SPECIAL_CRASH &&
			movestate != MOVESTATE_SPECIAL_LAND)
		{
			playerSprite.currentColour.set(1, 1, 1);
			playerSprite.currentAlpha = 1;
			
			// Vertical speed from before the step, passed to landedGroundEvent for impact
			// strength.
			float startVelY = vel.y;
			
			updateControls(t);
			step(t);
			
			// Height from last land
			if (groundLandTime > 0)
			{
				groundLandTime -= 2.0f*t;
			}
			else
			{
				groundLandTime = 0;
			}
			
			// Teeter
			if (teeterTime > 0)
			{
				teeterTime -= 1.75f*t;
			}
			else
			{
				teeterTime = 0;
			}
			
			// Counts as grounded with a ground collision, or when a landable tile lies 0.65 below
			// the centre or 0.25 to either side.
			boolean grounded = collisionState.collidedGround;
			if (!grounded)
			{
				float dst = 0.65f;
				
				if (map.landableTile(pos.x, pos.y-dst) ||
					map.landableTile(pos.x+0.25f, pos.y-dst) ||
					map.landableTile(pos.x-0.25f, pos.y-dst))
				{
					grounded = true;
				}
			}
			// Landing and airborne events fire only on a change of grounded state.
			if (grounded && !movestateGrounded)
			{
				landedGroundEvent(startVelY);
			}
			else
			if (!grounded && movestateGrounded)
			{
				midairEvent();
			}
			
			if (usingObject)
			{
				usingObjectTime -= 2*t;
				
				if (usingObjectTime < 0)
				{
					usingObjectTime = 0;
					usingObject = false;
				}
			}
			
			// Once dead, the timer builds until it reaches 1.5 and the level restart is requested.
			if (dead)
			{
				movestateAfterDeathTime += (1*t);
			}
			
			if (movestateAfterDeathTime >= RESPAWN_DELAY_TIME)
			{
				engine.restartLevel = true;
			}
			
			if (levelFinished)
			{
				engine.loadNextLevel = true;
			}
			
			// Slow motion
			if (glowUpgrade > 0)
				engine.timeScale = 0.5f+(1.0f-glowUpgrade)*0.5f;
			else
				engine.timeScale = 1;
			
			// With EMP and no charge left, the cooldown rises by 2.557 per unit of t and refills
			// one charge after about 0.39 units.
			if (moveStateNumFreezeBlastLeft <= 0 && abilityEMP)
			{
				movestateEMPCooldownTime += 2.557f*t;
				
				if (movestateEMPCooldownTime > 1.0f)
				{
					movestateEMPCooldownTime = 1.0f;
					moveStateNumFreezeBlastLeft = 1;
				}
			}
			
			stepPlayerRender(t);
			
			// Inside of solid wall check
			checkWhetherPlayerIsInsideMap();
		}
		else if (movestate == MOVESTATE_SPECIAL_CRASH || movestate == MOVESTATE_SPECIAL_LAND)
		{
			vel.reset();
			
			// Crash scenes run at 0.2 per unit of t (5 units) and land scenes at 0.125 (8 units);
			// at the end the player respawns at the start position.
			specialCutsceneTime += (movestate == MOVESTATE_SPECIAL_CRASH ? 0.2f*t : 0.125f*t);
			if (specialCutsceneTime > 1.0f)
			{
				specialCutsceneTime = 1.0f;
				
				respawn(engine.objects.getStartPosition());
				movestate = MOVESTATE_NORMAL;
			}
			else
			{
				// Invisible until 0.67, then fading in linearly: at 0.835 alpha is (0.835 - 0.67)
				// / 0.33 = 0.5.
				playerSprite.currentAlpha = (specialCutsceneTime > 0.67f) ? 1.0f : 0.0f;
				playerSprite.currentAlpha *= Math.max(specialCutsceneTime-0.67f, 0)/0.33f;
				if (movestate == MOVESTATE_SPECIAL_CRASH)
				{
					// Crash scenes shake the camera with strength equal to the timer up to 0.35,
					// then stop.
					engine.camera.shake((specialCutsceneTime > 0.35f) ? 0.0f : specialCutsceneTime);
				}
			}
			
			stepPlayerRender(t);
			step(0);
		}
	}
	
	/**
	 * Puts the player back at startPos in a fresh state. Position and last position are set
	 * together, and the freeze blast count returns to FREEZEBLAST_NUM.
	 */
	public void respawn(GLVector startPos)
	{
		pos.copy(startPos);
		lastPos.copy(startPos);
		
		vel.reset();
		acc.reset();
		
		dead = false;
		movestateAfterDeathTime = 0;
		
		levelFinished = false;
		
		movestate = MOVESTATE_NORMAL;
		moveStateNumFreezeBlastLeft = FREEZEBLAST_NUM;
		
		playerSprite.currentColour.set(1, 1, 1);
		playerSprite.currentAlpha = 1;
		
		playerSprite.resetRespawn();
		playerSprite.setAnimation(AnimSprite.ANIM_IDLE);
	}
	
	/**
	 * Repeat calls do nothing while already dead. It clears queued input through control and
	 * pauses the world objects if they are running.
	 */
	public void die()
	{
		if (!dead)
		{
			dead = true;
			
			playerSprite.currentColour.set(1, 1, 1);
			playerSprite.currentAlpha = 1;
			
			movestate = MOVESTATE_DIE;
			engine.audioSystem.play(GameAudio.AUDIO_DEATH, 0.6f);
			
			engine.camera.shake(1.6f);
			ParticleEffects.addEffect(ParticleEffects.ID_BLOOD_SPLATTER, pos);
			
			control.clearAllQueuedEvents();
			
			if (!engine.objects.isPaused())
				engine.objects.pause();
		}
	}
	
	GLVector teleportDestination = new GLVector();
	GLVector teleportSource = new GLVector();
	GLVector teleportColour = new GLVector();
	
	/**
	 * Shared by teleport, blink and the special TP rise.
	 */
	float teleportTime = 0;
	boolean teleportBlinkParticle = false;
	
	/**
	 * Begins a teleport to destination tinted by colour; stepPlayer animates it, and the source is
	 * kept to measure the jump distance for the camera.
	 */
	public void teleportTo(GLVector destination, GLVector colour)
	{
		movestate = MOVESTATE_TELEPORT;
		teleportTime = 0;
		
		teleportDestination.copy(destination);
		teleportSource.copy(pos);
		
		teleportColour.copy(colour);
	}
	
	/**
	 * Static and shared by every blink.
	 */
	static GLVector BLINK_COLOUR = new GLVector(0.6f, 0, 0.6f);
	
	public void blinkTo(GLVector destination)
	{
		// Reuses the teleport setup and then switches to the blink state; the particle flag is
		// reset so the smoke in stepPlayer is emitted once, at the midpoint.
		teleportTo(destination, BLINK_COLOUR);
		movestate = MOVESTATE_BLINK;
		teleportBlinkParticle = false;
		
		engine.audioSystem.play(GameAudio.AUDIO_BLINK, 1);
	}
	
	public boolean lastControlIsJoystick()
	{
		if (control == null)
			return false;
		
		return control.lastControlIsJoystick();
	}
	
	AnimSprite playerSprite = null;
	
	/**
	 * Must run before the sprite is rendered or stepped.
	 */
	public void load(Context context)
	{
		playerSprite.load(context, DEFAULT_PLAYER_ANIM_PATH);
	}
	
	/**
	 * Glow strengths set from outside; stepPlayerRender decays them each step, upgrade by 0.28 per
	 * unit of t and the arrow glows by 0.75.
	 */
	public float glowUpgrade = 0;
	public float glowBoostArrow = 0;
	public float glowDashArrow = 0;
	
	private void renderPlayerGlow(float r, float g, float b, float a, float size)
	{
		renderPlayerGlow(r, g, b, a, size, 0);
	}
	
	/**
	 * Colour is multiplied by alpha because the callers draw with additive blending (ONE, ONE),
	 * where alpha alone would not fade the icon.
	 */
	private void renderPlayerGlow(float r, float g, float b, float a, float size, float yOffset)
	{
		GameObject.renderObjectIcon(engine.worldMatrixStack,
				engine.shaderSem,
				engine.objects,
				252, // glow icon
				r*a, g*a, b*a, a,
				pos.x, pos.y+yOffset, size, size);
	}
	
	public void render(GLShader sprShader, GLShader.ShaderGlobalSemantics sprShaderSem)
	{
		if (movestate == MOVESTATE_DASH)
		{
			// The trail's start is moved to the current height so it stays level with the player.
			dashStartPos.y = pos.y;
			ParticleEffects.renderFXTrail(dashStartPos, pos, movestateDashTime, pos.x < dashStartPos.x);
		}
		
		playerSprite.currentPos.copy(pos);
		playerSprite.currentShaderSem = sprShaderSem;
		playerSprite.currentSpriteShader = sprShader;
		playerSprite.render(movestateFacingLeft);
		
		// Upgrade glow render
		if (glowUpgrade > 0)
		{
			// Each glow block turns off depth testing and switches to additive blending, then sets
			// blending back to SRC_ALPHA, ONE_MINUS_SRC_ALPHA and turns depth testing on again.
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
			
			// Three nested layers that grow with the glow: at 1 their sizes are 0.7, 1.3 and 2.1.
			renderPlayerGlow(1, 1, 1, glowUpgrade, 0.2f + glowUpgrade*0.5f);
			renderPlayerGlow(0.5f, 0.5f, 0.5f, glowUpgrade, 0.3f + glowUpgrade*1.0f);
			renderPlayerGlow(0.3f, 0.3f, 0.3f, glowUpgrade, 0.4f + glowUpgrade*1.7f);
			
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		}
		
		// Smash glow render
		if (movestate == MOVESTATE_NORMAL ||
			movestate == MOVESTATE_SMASH)
		{
			// Smash glow shrinks and drops lower as the charge builds: at charge 0 sizes are 0.32,
			// 1.1 and 2.2, at 1 they are 0.1, 0.5 and 0.9, with the offset falling to -1.
			if (movestateSmashChargeTime > 0)
			{
				GLES20.glDisable(GLES20.GL_DEPTH_TEST);
				GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
				
				renderPlayerGlow(1, 0.42f, 0.337f, movestateSmashChargeTime, 0.10f+(1.0f-movestateSmashChargeTime)*0.22f, -1*movestateSmashChargeTime);
				renderPlayerGlow(1, 0.157f, 0.024f, movestateSmashChargeTime, 0.50f+(1.0f-movestateSmashChargeTime)*0.60f, -1*movestateSmashChargeTime);
				renderPlayerGlow(0.643f, 0.086f, 0.000f, movestateSmashChargeTime, 0.90f+(1.0f-movestateSmashChargeTime)*1.30f, -1*movestateSmashChargeTime);
				
				GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
				GLES20.glEnable(GLES20.GL_DEPTH_TEST);
			}
		}
		
		// Boost arrow glow render
		if (glowBoostArrow > 0)
		{
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
			
			renderPlayerGlow(0.1f, 0.5f, 0.1f, glowBoostArrow, 0.35f + glowBoostArrow*0.1f);
			
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		}
		
		// Dash arrow glow render
		if (glowDashArrow > 0)
		{
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
			
			renderPlayerGlow(0.5f, 0.1f, 0.1f, glowDashArrow, 0.35f + glowDashArrow*0.1f);
			
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		}
	}
	
	/**
	 * Chooses the sprite animation from movestate, grounded state and speed, steps the sprite,
	 * manages the looped footstep sound and decays the glows.
	 */
	protected void stepPlayerRender(float t)
	{
		int nextFootstepSound = -1;
		
		playerSprite.shadowFactor = 1.0f;
		
		if (movestate == MOVESTATE_NORMAL)
		{
			if (movestateGrounded)
			{
				// Priority on the ground: smash charge, then running above 3.75, walking above
				// 1.4, and idle; a fresh landing or a teeter can replace the walk or idle
				// animation.
				if (movestateSmashChargeTime > 0.08f)
				{
					playerSprite.setAnimation(AnimSprite.ANIM_SMASH);
					teeterDone = false;
					groundLandTime = 0;
					teeterTime = 0;
				}
				else if (Math.abs(vel.x) > 3.75f)
				{
					// While running, the land pose shows only for the first quarter of the landing
					// timer.
					if (groundLandTime > 0.75f)
					{
						playerSprite.setAnimation(AnimSprite.ANIM_LAND);
					}
					else
					{
						playerSprite.setAnimation(AnimSprite.ANIM_RUN);
						groundLandTime = 0;
					}
					
					teeterDone = false;
					
					// Only running asks for a footstep loop; every other branch leaves -1, which
					// stops it.
					nextFootstepSound = 3;
					teeterTime = 0;
				}
				else if (Math.abs(vel.x) > 1.4f)
				{
					checkWhetherPlayerIsOnEdge();
					
					if (groundLandTime > 0.75f)
					{
						playerSprite.setAnimation(AnimSprite.ANIM_LAND);
					}
					else if (teeterTime > 0)
					{
						playerSprite.setAnimation(AnimSprite.ANIM_TEETER);
					}
					else
					{
						playerSprite.setAnimation(AnimSprite.ANIM_WALK);
						groundLandTime = 0;
					}
				}
				else
				{
					checkWhetherPlayerIsOnEdge();
					
					if (groundLandTime > 0)
					{
						playerSprite.setAnimation(AnimSprite.ANIM_LAND);
					}
					else if (teeterTime > 0)
					{
						playerSprite.setAnimation(AnimSprite.ANIM_TEETER);
					}
					else
					{
						playerSprite.setAnimation(AnimSprite.ANIM_IDLE);
					}
				}
				
				// Grounded shadow grows with speed, from 0 when still to 0.5 at speed 1 or more.
				playerSprite.shadowFactor = 0.5f * Math.min(Math.abs(vel.x), 1.0f);
			}
			else
			{
				if (vel.y > 0.5f)
					playerSprite.setAnimation(AnimSprite.ANIM_JUMP);
				else if (vel.y < -0.5f)
					playerSprite.setAnimation(AnimSprite.ANIM_FALL);
				
				playerSprite.shadowFactor = 0.75f;
				
				teeterDone = false;
			}
		}
		
		if (movestate == MOVESTATE_DASH)
		{
			playerSprite.setAnimation(AnimSprite.ANIM_DASH);
			
			teeterDone = false;
		}
		
		if (movestate == MOVESTATE_TELEPORT)
		{
			playerSprite.setAnimation(AnimSprite.ANIM_TELEPORT);
		}
		
		if (movestate == MOVESTATE_SMASH)
		{
			playerSprite.setAnimation(AnimSprite.ANIM_SMASH);
		}
		
		if (movestate == MOVESTATE_DIE)
		{
			playerSprite.setAnimation(AnimSprite.ANIM_DIE);
		}
		
		if (movestate == MOVESTATE_BLINK)
		{
			playerSprite.setAnimation(AnimSprite.ANIM_DASH);
		}
		
		if (movestate == MOVESTATE_SPECIAL_TP)
		{
			playerSprite.setAnimation(AnimSprite.ANIM_TELEPORT);
		}
		
		if (movestate == MOVESTATE_SPECIAL_CRASH)
		{
			if (specialCutsceneTime > 0.67f)
				playerSprite.setAnimation(AnimSprite.ANIM_GETUP);
			else
				playerSprite.setAnimation(AnimSprite.ANIM_IDLE);
		}
		
		if (movestate == MOVESTATE_SPECIAL_LAND)
		{
			playerSprite.setAnimation(AnimSprite.ANIM_IDLE);
		}
		
		playerSprite.step(t);
		
		// The loop is restarted only when the wanted sound changes, so a steady run keeps one
		// channel playing.
		if (footstepSoundCurrent != nextFootstepSound)
		{
			if (footstepSoundCurrent != -1 &&
				footstepSoundCurrentChannel != -1)
			{
				engine.audioSystem.stop(footstepSoundCurrentChannel);
				footstepSoundCurrentChannel = -1;
			}
			
			if (nextFootstepSound != -1)
				footstepSoundCurrentChannel = engine.audioSystem.playLooped(nextFootstepSound, 0.31f);
			
			footstepSoundCurrent = nextFootstepSound;
		}
		
		// Upgrade glow time
		if (glowUpgrade > 0) glowUpgrade -= 0.28f*t;
		else glowUpgrade = 0;
		
		if (glowBoostArrow > 0) glowBoostArrow -= 0.75f*t;
		else glowBoostArrow = 0;
		
		if (glowDashArrow > 0) glowDashArrow -= 0.75f*t;
		else glowDashArrow = 0;
	}
}
