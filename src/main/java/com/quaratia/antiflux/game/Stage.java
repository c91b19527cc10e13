/*
 * Reads the ordered stage list from stages.json: each stage keeps the level names from its
 * "levels" array, and its "abilities" map is passed to Abilities with the stage's index.
 */
package com.quaratia.antiflux.game;

import android.content.Context;

import com.quaratia.antiflux.engine.GLUtil;
import com.quaratia.antiflux.util.JsonHelper;

public class Stage 
{
	// a stage contains a set of levels to be played in order
	public String[] levels;
	
	public Stage(String[] levels)
	{
		this.levels = levels;
	}
	
	public static final String STAGES_FILE = "stages.json";

    public static Stage[] loadStages(Context context, Abilities abilities)
	{
		GLUtil.dlog("Loading stages file " + STAGES_FILE);
		JsonHelper.JsonValue root = JsonHelper.loadJSON(context, STAGES_FILE);			

		JsonHelper.JsonValue[] stages = root.getArray("stages");
		
		// The array index matches the stage's position in the file and is the index given to
		// processAbilityMap.
		Stage[] s = new Stage[stages.length];
		
		for (int i = 0; i < stages.length; i++)
		{
			String[] levels = stages[i].getStringArray("levels");
			
			s[i] = new Stage(levels);

			// abilities map
			abilities.processAbilityMap(stages[i].getMap("abilities"), i);				
		}	
		
		return s;
	}	
	
}
