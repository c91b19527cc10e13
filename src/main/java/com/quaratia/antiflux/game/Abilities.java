/*
 * Tracks, for each of the seven abilities, the stage and level at which it can be collected, and
 * turns that into ability flags on a GamePlayer. processAbilityMap records that data for one
 * stage. setPlayerAbilities clears every flag, grants each ability collectible before the current
 * stage and level, and records the one collectible exactly here as the pending pickup.
 * pickupPlayerAbility later grants that pending ability.
 */
package com.quaratia.antiflux.game;

import android.util.Log;

import com.quaratia.antiflux.engine.GLUtil;

import java.util.Map;

public class Abilities
{
	/**
	 * Sizes the arrays below and must match the seven names in abilityName and the cases in
	 * setPlayerAbility.
	 */
	public static int		MAX_ABILITIES			= 7;

	/**
	 * Stage index per ability; 1000000 until processAbilityMap records one, so unrecorded
	 * abilities stay off for any lower stage.
	 */
	protected int[]			abilityStage			= new int[MAX_ABILITIES];
	protected int[]			abilityLevel			= new int[MAX_ABILITIES];
	protected String[]		abilityName				= {
			"dash", "doublejump",
			"smash", "blink",
			"button", "freeze",
			"emp" };

	/**
	 * Index of the ability collectible at the current stage and level, or -1; set by
	 * setPlayerAbilities, read by pickupPlayerAbility.
	 */
	public int				thisStagePlayerAbilityPickup	= -1;

	// CONSTRUCTOR
	public Abilities()
	{
		int i;
		for (i = 0; i < MAX_ABILITIES; ++i) {
			abilityStage[i] = 1000000;
		}
	}

	public void processAbilityMap(Map<String, Integer> abilitiesMap, int stageidx)
	{
		int i;
		if (abilitiesMap != null) {
			for (i = 0; i < MAX_ABILITIES; ++i) {
				if (abilitiesMap.containsKey(abilityName[i])) {
					// A later call naming the same ability overwrites the stage and level stored
					// by an earlier one.
					abilityLevel[i] = abilitiesMap.get(abilityName[i]);
					abilityStage[i] = stageidx;
				}
			}
		}
	}

	protected void setPlayerAbility(GamePlayer player, int abilityIdx, boolean enabled)
	{
		GLUtil._assert(player != null);
		GLUtil._assert(abilityIdx >= 0 && abilityIdx < MAX_ABILITIES);

		switch (abilityIdx) {
		case 0:
		// Either index sets both flags, so granting or clearing one also grants or clears the
		// other.
		case 1:	// dash and double jump are granted together
			player.abilityDash = enabled;
			player.abilityDoubleJump = enabled;
			break;
		case 2:
			player.abilitySmash = enabled;
			break;
		case 3:
			player.abilityBlink = enabled;
			break;
		case 4:
			player.abilityButton = enabled;
			break;
		case 5:
			player.abilityFreeze = enabled;
			break;
		case 6:
			player.abilityEMP = enabled;
			break;
		default:
			break;
		}
	}

	protected void resetPlayerAbilities(GamePlayer player)
	{
		int i;
		for (i = 0; i < MAX_ABILITIES; ++i) {
			setPlayerAbility(player, i, false);
		}
	}

	public void setPlayerAbilities(GamePlayer player, int currentStageIdx, int currentLevelIdx)
	{
		GLUtil._assert(player != null);

		player.abilities = this;

		resetPlayerAbilities(player);
		thisStagePlayerAbilityPickup = -1;

		// set the player abilities based on the current stage/level (and if they've been collected):
		int i;
		for (i = 0; i < MAX_ABILITIES; ++i) {
			// For an ability at stage 2, level 3: stage 1 skips it, stage 2 level 2 skips it,
			// stage 2 level 3 marks it as the pickup, and stage 2 level 5 or any level of stage 3
			// grants it.
			if (currentStageIdx < abilityStage[i]) {
				continue;
			}
			if (currentStageIdx == abilityStage[i]) {
				if (currentLevelIdx < abilityLevel[i]) {
					continue;
				}
				if (currentLevelIdx == abilityLevel[i]) {
					// this ability was collectible in this level - meaning it is NOT currently granted
					thisStagePlayerAbilityPickup = i;
					continue;
				}
			}
			setPlayerAbility(player, i, true);
		}
	}

	public void pickupPlayerAbility(GamePlayer player)
	{
		// A pickup is only valid after setPlayerAbilities found an ability placed at the current
		// stage and level.
		if (thisStagePlayerAbilityPickup < 0) {
			Log.d("AntiFlux", "WARNING: thisStagePlayerAbilityPickup not set. Check your stages.json file, it is most likely broken.");
			GLUtil._assert(false);
		}
		setPlayerAbility(player, thisStagePlayerAbilityPickup, true);
	}
}
