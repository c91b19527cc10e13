package com.quaratia.antiflux.game;

class GameTileInfoTable
{
    public static final int MAX_TILEINFO_TILES = 512;

    public static final int COLOUR_TILES_IDX = 66; // 66-69

    static class GameTileInfo
    {
        public boolean smashable = false; // true = can be smashed with the red power ability
        public boolean blend = false; // true = tile needs alpha blending
        public boolean nonTraceable = false; // true = tile is never highlighted with 'trace outlines underneath'
        public boolean solid = true; // true = tile is not passable to the player & enemies
        public boolean visible = true; // false = tile is disabled globally + not rendered, but still a wall
        public boolean destroysObjectWhenSmashed = false; // true = destroyed when NOT in super smash (e.g. enemy chases player)
        public boolean textureModeBox = true; // set to false for top isometric tiles that e.g. project outwards near the camera
        public boolean backgroundTileFront = false; // draw the 'front' of the tile in the background pass, and the back in front pass
        public int colour = -1; // 0..3 for colour tiles
        public float offset = 0.0f; // for new tiles, 'offset' from 0.2,0.2 in the tileset
    };

    /**
     * Slots 0..255 hold the hand-set tiles and 256..511 the procedural ones. Every slot stays null
     * until init() runs.
     */
    static GameTileInfo tileInfo[] = new GameTileInfo[MAX_TILEINFO_TILES];

    /**
     * Rebuilds every slot from defaults, so calling it again discards any visibility set through
     * setVisible.
     */
    public static void init()
    {
        int i;

        for (i = 0; i < MAX_TILEINFO_TILES; i++)
            tileInfo[i] = new GameTileInfo();

        {
            final int tiles[] = {20,21,22,23,24,25,26,41,42}; // smashable tiles
            for(i = 0; i < tiles.length; i++)
                tileInfo[tiles[i]].smashable = true;
        }

        {
            final int tiles[] = {41,42}; // completely non-traceable tiles for now
            for(i = 0; i < tiles.length; i++)
            {
                tileInfo[tiles[i]].nonTraceable = true;
                tileInfo[tiles[i]].blend = true; // these are transparent
            }
        }

        {
            final int tiles[] = {12,13,14,66,67,68,69}; // transparent and blend tiles
            for(i = 0; i < tiles.length; i++)
                tileInfo[tiles[i]].blend = true;
        }

        // procedural tiles (256 and up) are blend enabled
        for(i = 0; i < 256; i++)
        {
            // Covers slots 256..511. MAX_TILEINFO_TILES of 512 is exactly 256 + 256, so a longer
            // loop would overrun.
            tileInfo[i+256].blend = true;
            tileInfo[i+256].offset = 0.0f;
        }

        {
            final int tiles[] = {42}; // tiles that destroy non-static objects when non-smashed e.g. enemies
            for(i = 0; i < tiles.length; i++)
            {
                tileInfo[tiles[i]].destroysObjectWhenSmashed = true;
            }
        }

        // Tile COLOUR_TILES_IDX + i gets colour i, so the tile range must be as long as the number
        // of button states.
        for(i = 0; i < GameMapState.NUM_BUTTON_STATES; i++)
            tileInfo[i+COLOUR_TILES_IDX].colour = i;

        {
            final int tiles[] = {2,3,4,5,8,9,28,97,101,146,147,161}; // tiles that are never viewed from the top down e.g. near-camera looking water/web tiles
                for(i = 0; i < tiles.length; i++)
                    tileInfo[tiles[i]].textureModeBox = false;
        }

        {
            final int tiles[] = {253,254,255}; // background tiles that are drawn after players and other objects
                for(i = 0; i < tiles.length; i++)
                    tileInfo[tiles[i]+256].backgroundTileFront = true;
        }

        // offset tiles
        {
            final int tiles[] =  {249,250,251,252,253,254,255};
            // Index-aligned with tiles; e.g. tile 249 (slot 505) gets 0.23.
            final float offset[] =    {0.23f,0.21f,0.33f,0.18f,0.0f,0.0f,0.0f}; // offset of tile on a 0.2f boundary
            for(i = 0; i < tiles.length; i++)
                tileInfo[tiles[i]+256].offset = offset[i];
        }

    }

    /**
     * Initialises on first access. An id below 0 or at or above 512 throws instead of returning.
     */
    public static GameTileInfo i(int tileID)
    {
        if(tileInfo[tileID] == null)
            init();
        return tileInfo[tileID];
    }

    public static boolean visible(int tileID)
    {
        // Negative ids mark empty cells and count as invisible. i() itself does no range check.
        if(tileID < 0) return false;
        return i(tileID).visible;
    }

    public static void setVisible(int tileID, boolean vis)
    {
        i(tileID).visible = vis;
    }

    public static boolean opaque(int tileID)
    {
        // Negative ids are never opaque.
        return visible(tileID) && !i(tileID).blend;
    }

}
