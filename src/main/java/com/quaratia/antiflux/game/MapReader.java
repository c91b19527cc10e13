/*
 * Loads one level from a JSON file into a GameMap and a GameObjects set. The width and height are
 * read first and the map is resized, then the flat "tiles" array is walked twice with the same
 * index-to-cell mapping. The first pass builds a MapTile for every cell from the foreground,
 * background and far layers. The second pass, run after the button state and objects are reset,
 * creates one GameObject for each cell with an object-layer entry. Top-level fields fill in
 * tooltips, background, weather, music, lighting and cutscene settings, each with a default, and
 * the map is rendered once at the end.
 */
package com.quaratia.antiflux.game;

import android.content.Context;

import com.quaratia.antiflux.engine.GLUtil;
import com.quaratia.antiflux.util.JsonHelper;

public class MapReader
{
    public static final String BACKGROUND_LAYER = "BackgroundLayer";
    public static final int BACKGROUND_LAYER_OFFSET = 512; // tileID offset for background layer
    public static final String FAR_LAYER = "FarLayer";
    public static final String DEFAULT_LAYER = "ForegroundLayer";
    public static final int DEFAULT_LAYER_OFFSET = 0; // tileID offset for default layer
    public static final String OBJECT_LAYER = "ObjectLayer";
    public static final int OBJECT_LAYER_OFFSET = 256; // object IDs start from 256
    public static final boolean PRE_RENDER_MAP = true;

    public static void loadMap(Context context, String filepath, GameMap map, GameObjects objects)
    {
        int mapWidth = -1, mapHeight = -1;
        int i;

        JsonHelper.JsonValue root = JsonHelper.loadJSON(context, filepath);
        GLUtil._assert(root != null);

        mapWidth = root.getInt("width",-1);
        mapHeight = root.getInt("height",-1);
        // Both must be present, because the index-to-cell mapping below divides by the width.
        GLUtil._assert(mapWidth >= 0 && mapHeight >= 0);
        map.resize(mapWidth, mapHeight);

        JsonHelper.JsonValue[] tiles = root.getArray("tiles");
        for(i = 0; i < tiles.length; i++)
        {
            // The array is row-major with its first row at the top of the map, so y is flipped;
            // with width 10 and height 5, index 12 gives x 2 and y 3.
            int x = i % mapWidth;
            int y = (mapHeight - 1) - (i / mapWidth);

            int ix = map.tileIndex(x,y);
            map.tiles[ix] = new GameMap.MapTile();
            map.tiles[ix].tileID = DEFAULT_LAYER_OFFSET + tiles[i].getInt(DEFAULT_LAYER, -1);
            // Background and far IDs are stored shifted up by 512, so a value of 700 becomes 188,
            // and a missing entry (-1) becomes -513.
            map.tiles[ix].tileIDBackground = -BACKGROUND_LAYER_OFFSET + tiles[i].getInt(BACKGROUND_LAYER, -1);
            map.tiles[ix].tileIDFar = -BACKGROUND_LAYER_OFFSET + tiles[i].getInt(FAR_LAYER, -1);
            // Only foreground IDs are range-checked: -1 means no tile, and 0 to 255 are the
            // accepted tile IDs.
            if(map.tiles[ix].tileID < -1 || map.tiles[ix].tileID > 255)
            {
                GLUtil.dlog("Invalid tileID at x "+x+" y "+y+" : " + map.tiles[ix].tileID);
                GLUtil._assert(false);
            }
        }

        map.TOOLTIP_RED = root.getString("tooltip_red", "");
        map.TOOLTIP_BLUE = root.getString("tooltip_blue", "");
        map.TOOLTIP_GREEN = root.getString("tooltip_green", "");
        map.TOOLTIP_YELLOW = root.getString("tooltip_yellow", "");
        map.TOOLTIP_CUTSCENE = root.getString("tooltip_cutscene", "");

        map.BACKGROUND = root.getString("background", "default.png");
        // Numbers are stored as strings and parsed here, so a malformed value throws
        // NumberFormatException and the load fails.
        map.BACKGROUND_REPEAT = Float.parseFloat(root.getString("background_repeat", "10.0"));
        map.BACKGROUND_OFFSET_X = Float.parseFloat(root.getString("background_offset_x", "0.0"));
        map.BACKGROUND_OFFSET_Y = Float.parseFloat(root.getString("background_offset_y", "0.0"));
        map.WEATHER = root.getString("weather", "");
        map.WEATHER_REPEAT = Float.parseFloat(root.getString("weather_repeat", "10.0"));
        map.WEATHER2 = root.getString("weather2", "");
        map.WEATHER2_REPEAT = Float.parseFloat(root.getString("weather2_repeat", "10.0"));
        map.MUSIC = Integer.parseInt(root.getString("music", "0"));
        // Ambient light is the background's environment colour scaled by the "ambient" factor,
        // which defaults to 0.6885.
        map.ambientLighting.copy(Backdrop.getEnvironmentAmbientColour(map.BACKGROUND)).multiply(
                    Float.parseFloat(root.getString("ambient", "0.6885")));
        map.playerDiffuseLighting = Float.parseFloat(root.getString("diffuse", "1.0"));

        map.EXIT_CUTSCENE = root.getString("exit_cutscene", "");
        map.ENTRY_CUTSCENE = root.getString("entry_cutscene", "");
        map.LOG_CUTSCENE = root.getString("log_cutscene", "");
        map.SPECIALFX = Integer.parseInt(root.getString("specialfx", "-1"));
        map.SOUND_AMBIENCE = Integer.parseInt(root.getString("ambience", "0"));
        map.SPECIAL_CUTSCENE = Integer.parseInt(root.getString("special_cutscene", "-1"));


        // One flag per colour, indexed by type minus 34 or type minus 44, so 0 to 3; every colour
        // starts on unless an off variant is found.
        final boolean[] colorButtonStartStates = {true,true,true,true};
        GameMapState.resetButtonState();
        // Done after the tile pass and before any object is added in the loop below.
        objects.reset();

        for(i = 0; i < tiles.length; i++)
        {
            int x = i % mapWidth;
            int y = (mapHeight - 1) - (i / mapWidth);

            // -1 means the cell has no object.
            int objID = tiles[i].getInt(OBJECT_LAYER,-1);

            if(objID >= 0)
            {
                final GameObject object = new GameObject();
                // Object IDs in the file start at 256, so 290 becomes type 34.
                object.type = objID - OBJECT_LAYER_OFFSET; // == GameObject.ID_...
                object.setStartStateTypeSpecial();

                object.posX = x;
                object.posY = y;
                object.direction = 0;

                // types 34..37 and 44..47: objects whose colour starts switched off, mapped back to the base type
                if(object.type >= 34 && object.type <= 37)
                {
            	    // The flag index is taken before the type is reduced to its base form.
            	    colorButtonStartStates[object.type - 34] = false;
            	    object.type -= GameMapState.NUM_BUTTON_STATES;
                }

                if(object.type >= 44 && object.type <= 47)
                {
            	    colorButtonStartStates[object.type - 44] = false;
            	    object.type -= GameMapState.NUM_BUTTON_STATES;
                }

                objects.addObject(object);
            }
        }

        // Applied once after all objects are read, so a colour is off if any cell held its off
        // variant.
        GameMapState.setAllButtonStates(colorButtonStartStates);
        objects.recalculateObjectLighting();

        map.render(0.0f);
        return;
    }


}
