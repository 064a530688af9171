/*
 * Draws the board's units and enemies, and holds per-unit tables for stats, moves, names and
 * prices. sortDrawOrder fills drawOrder and listFlags with both lists sorted by board row.
 * drawUnits walks that order and draws each entry's shadow, terrain marker, sprite and effects,
 * chosen by the entry's action value. loadImages must run before any drawing, since the draw
 * methods read unitSheet, effectSheet, dieEffects and arrowImage, and unloadImages sets them back
 * to null. For an enemy in action 4, drawUnits also shows a reward figure, and while that enemy's
 * level is 12 it adds the reward to the player's score and total value.
 */
import javax.microedition.lcdui.Image;

/**
 * Draws units and enemies on the board grid and holds the per-unit tables. unitStats, moveEffects,
 * moveStats and unitNames each have 35 rows, ids 0..34, and drawUnits indexes moveEffects by a
 * unit's sprite. Columns 0..3 of a moveEffects row repeat column 4 of that unit's four
 * moveStats rows (unit 1: 28, 7, 11, 21), so edit the two tables together.
 */
public class MapRenderer {
    /**
     * Shared context for drawing. It supplies both unit lists, the map with its tiles and scroll
     * offset, battle and combat state, the mode and state values, and the text, number and icon
     * helpers.
     */
    GameContext game;

    /**
     * Sheet of 30x35 unit frames, seven per row, addressed by sprite id. It is null until
     * loadImages runs.
     */
    Image unitSheet;
    /**
     * Sheet holding the six marker frames read by drawMarker and the 22x16 frame at (84,27) that
     * drawUnits places under raised sprites.
     */
    Image effectSheet;
    /**
     * Ten images for drawEffect, filled by loadEffectImages. drawEffect reads them by fixed slot
     * number, so each slot's content matters.
     */
    Image[] dieEffects = new Image[10];

    /**
     * Each slot holds an index into game.playerUnits or game.enemyUnits, or -1 when empty. listFlags at the
     * same slot says which list it is (0 units, 1 enemies). The 100 slots cap how many units and
     * enemies can be listed together.
     */
    int[] drawOrder = new int[100];
    /**
     * Every swap in sortDrawOrder moves this array together with drawOrder, so each slot's flag
     * keeps naming the list its index belongs to.
     */
    int[] listFlags = new int[100];

    // Unit stat table, one row per unit
    int[][] unitStats = {
        {3500, 150,  0,  5,  4, 10,  0, 10,  0,  15}, //  0
        {8000, 150,  0, 20,  3, 10,  0, 10,  0,   5}, //  1
        {10000,180,  0, 15,  6, 10,  0, 10,  0,   5}, //  2
        {5500, 150,  0, 15,  5, 10,  0, 10,  0,  10}, //  3
        {4500, 100,  0, 10,  4, 10,  0, 10,  0,  10}, //  4
        {4000, 120,  0,  5,  7, 10,  0, 10,  0,  20}, //  5
        {4000, 120,  0, 10,  3, 10,  0, 10,  0,  15}, //  6
        {13000,180,  0, 15,  6, 10,  0, 10,  0,   5}, //  7
        {4500, 120,  0,  5,  7, 10,  0, 10,  0,  20}, //  8
        {7000, 100,  0, 15,  5, 10,  0, 10,  0,   5}, //  9
        {8500, 300,  0, 15,  7, 10,  0, 10,  0,  10}, // 10
        {12000,100,  0, 10,  4, 10,  0, 10,  0,   5}, // 11
        {1600, 200,  0,  0,  7,  0,  0,  0,  0,  12}, // 12
        {1400, 200,  0,  0,  6,  0,  0,  0,  0,  12}, // 13
        {1800, 200,  0,  5,  4,  0,  0,  0,  0,   0}, // 14
        {6000, 250,  0, 20,  5,  0,  0,  0,  0,  20}, // 15
        {2500, 250,  0, 15,  5,  0,  0,  0,  0,  10}, // 16
        {3000, 250,  0, 15,  3,  0,  0,  0,  0,  12}, // 17
        {1600, 200,  0,  0,  7,  0,  0,  0,  0,  12}, // 18
        {8000, 300,  0, 25,  6,  0,  0,  0,  0,  14}, // 19
        {1800, 200,  0,  0,  7,  0,  0,  0,  0,  12}, // 20
        {2500, 250,  0, 15,  5,  0,  0,  0,  0,  10}, // 21
        {6000, 300,  0, 20,  6,  0,  0,  0,  0,  -8}, // 22
        {2000, 200,  0,  5,  4,  0,  0,  0,  0,   0}, // 23
        {10000,300,  0, 35,  6,  0,  0,  0,  0,  21}, // 24
        {4000, 200,  0, 20,  3,  0,  0,  0,  0,  -4}, // 25
        {3000, 250,  0, 15,  3,  0,  0,  0,  0,  12}, // 26
        {2200, 200,  0,  0,  7,  0,  0,  0,  0,  20}, // 27
        {1800, 200,  0,  0,  7,  0,  0,  0,  0,  20}, // 28
        {6000, 300,  0, 20,  6,  0,  0,  0,  0, -18}, // 29
        {3000, 250,  0, 15,  5,  0,  0,  0,  0,  10}, // 30
        {10000,300,  0, 35,  6,  0,  0,  0,  0,  25}, // 31
        {4000, 200,  0, 20,  3,  0,  0,  0,  0,  -8}, // 32
        {10000,300,  0, 25,  6,  0,  0,  0,  0,  19}, // 33
        {2000, 200,  0, 10,  4,  0,  0,  0,  0,   0}, // 34
    };

    // Move effect table, one row per unit
    int[][] moveEffects = {
        {36, 6,25,30, 0, 1}, // 0
        {28, 7,11,21, 0, 1}, // 1
        {36,21,30,14, 0, 2}, // 2
        {35,32, 3,13, 0, 0}, // 3
        {28, 5,11,24, 0, 0}, // 4
        { 6,35,11,32, 0, 1}, // 5
        { 6,35, 9,16, 0, 1}, // 6
        {36,18,23,14, 0, 2}, // 7
        { 6,18,11,21, 0, 1}, // 8
        {33,29,17, 1, 0, 0}, // 9
        {20,24, 3,10, 0, 0}, // 10
        {12, 7,19,15, 0, 0}, // 11
        { 6, 0, 0, 0, 0, 1}, // 12
        {11, 0, 0, 0, 0, 0}, // 13
        {37, 0, 0, 0, 0, 0}, // 14
        {11,39, 0, 0, 0, 0}, // 15
        {38, 0, 0, 0, 0, 0}, // 16
        { 9, 0, 0, 0, 0, 1}, // 17
        { 6, 0, 0, 0, 0, 1}, // 18
        {33, 1, 0, 0, 0, 0}, // 19
        {35, 0, 0, 0, 0, 1}, // 20
        {40, 0, 0, 0, 0, 0}, // 21
        {21, 0, 0, 0, 0, 1}, // 22
        {28, 0, 0, 0, 0, 0}, // 23
        { 3, 1, 0, 0, 0, 0}, // 24
        { 7, 0, 0, 0, 0, 1}, // 25
        {16, 0, 0, 0, 0, 1}, // 26
        {18, 0, 0, 0, 0, 1}, // 27
        { 7, 0, 0, 0, 0, 1}, // 28
        {14, 0, 0, 0, 0, 1}, // 29
        { 8, 0, 0, 0, 0, 0}, // 30
        { 3,10, 0, 0, 0, 0}, // 31
        { 5, 0, 0, 0, 0, 1}, // 32
        {11,13, 0, 0, 0, 0}, // 33
        {32, 0, 0, 0, 0, 0}  // 34
    };

    // Move table: four rows of eight values per unit
    int[][][] moveStats = {
        {{30,1,30,100,36,0,0,0},{400,7,10,110,6,7,1,15},{700,6,20,105,25,0,0,10},{1500,6,50,95,30,0,0,5}},
        {{900,8,10,100,28,11,1,15},{1700,7,20,95,7,8,1,10},{2100,8,30,90,11,0,0,15},{2500,8,50,90,21,0,0,5}},
        {{30,1,30,100,36,0,0,0},{1200,6,10,110,21,0,0,15},{1500,4,20,105,30,0,0,10},{1900,5,50,100,14,0,0,5}},
        {{800,5,10,105,35,4,1,10},{1100,4,20,95,32,10,1,10},{1500,2,30,90,3,5,1,15},{1800,3,50,95,13,0,0,5}},
        {{600,7,10,120,28,11,1,15},{900,6,20,125,5,3,1,10},{1200,5,30,115,11,0,0,15},{1500,7,50,110,24,13,2,5}},
        {{400,5,10,110,6,0,0,15},{1000,6,20,105,35,0,0,10},{1200,4,30,100,11,0,0,15},{1400,6,40,100,32,0,0,10}},
        {{900,7,10,120,6,7,1,15},{1100,6,20,115,35,4,1,15},{1400,5,30,110,9,12,1,10},{1700,7,50,120,16,0,0,10}},
        {{30,1,30,100,36,0,0,0},{900,6,10,110,18,0,0,15},{1100,4,30,105,23,10,1,10},{1500,5,50,100,14,0,0,5}},
        {{400,5,10,110,6,0,0,15},{700,6,20,105,18,0,0,10},{900,4,30,100,11,0,0,15},{1200,6,40,110,21,0,0,5}},
        {{1100,2,10,85,33,14,1,15},{1400,1,20,80,29,9,1,5},{1800,1,30,85,17,14,1,10},{2200,3,50,95,1,9,1,5}},
        {{1200,5,10,105,20,4,1,10},{1700,6,20,95,24,13,2,10},{2000,2,30,90,3,5,1,15},{2500,4,50,95,10,0,0,5}},
        {{1200,2,10,100,12,5,1,15},{1700,1,10,90,7,8,1,10},{2000,2,20,85,19,1,2,10},{2500,1,50,110,15,0,0,15}},
        {{700,7,10,100,6,0,0,20},{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0}},
        {{1,1,0,120,11,0,0,0},{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0}},
        {{500,3,10,100,37,22,1,20},{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0}},
        {{1400,1,0,100,11,0,0,30},{1700,5,20,90,39,21,1,30},{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0}},
        {{800,4,20,90,38,15,2,30},{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0}},
        {{1700,4,10,95,9,0,0,30},{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0}},
        {{600,7,10,100,6,0,0,20},{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0}},
        {{1300,2,0,90,33,28,1,30},{1800,6,10,85,1,20,1,30},{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0}},
        {{900,6,10,90,35,0,0,20},{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0}},
        {{1200,5,20,90,40,0,0,30},{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0}},
        {{1200,6,10,75,21,0,0,20},{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0}},
        {{800,3,10,100,28,23,1,20},{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0}},
        {{1400,2,0,90,3,17,1,30},{2200,7,20,85,1,20,1,30},{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0}},
        {{1400,8,10,75,7,19,1,20},{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0}},
        {{1700,4,10,95,16,0,0,30},{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0}},
        {{1000,6,10,80,18,0,0,30},{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0}},
        {{600,7,10,85,7,0,0,30},{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0}},
        {{1200,6,20,75,14,22,1,20},{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0}},
        {{1200,5,20,80,8,16,2,20},{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0}},
        {{1800,2,10,90,3,17,1,30},{2400,8,20,85,10,21,1,20},{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0}},
        {{1400,8,20,85,5,0,0,30},{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0}},
        {{1400,2,10,90,11,0,0,30},{2200,7,20,85,13,0,0,20},{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0}},
        {{800,4,10,80,32,24,1,20},{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0}}
    };

    // Unit names
    String[] unitNames = {
        "\u7433\u5e15\u65af",        // 0
        "\u8d85\u7ea7\u5766\u514b",   // 1
        "\u66d9\u5149\u5973\u795e",   // 2
        "\u9a91\u58eb\u9886\u4e3b",   // 3
        "\u521b\u4e16\u7eaa",         // 4
        "\u6d41\u661f",               // 5
        "\u5149\u88c1",               // 6
        "\u6df1\u6e0a\u4e4b\u8230",   // 7
        "\u5f3a\u88ad\u8005",         // 8
        "\u98ce\u66b4\u5c04\u624b",   // 9
        "\u5353\u8d8a\u4e4b\u661f",   // 10
        "\u9738\u5929\u738b",         // 11
        "\u4e27\u72ee",               // 12
        "\u7206\u5f39\u4f7f\u8005",   // 13
        "\u76d6\u683c",               // 14
        "\u6df7\u6c8c\u76d6\u683c",   // 15
        "\u76d6\u683c\u5927\u5e1d",   // 16
        "\u9633\u5149\u51ef\u6492",   // 17
        "\u97f3\u9738",               // 18
        "\u6b7b\u4ea1\u5c04\u624b",   // 19
        "\u7fbd\u7ffc\u5c04\u624b",   // 20
        "\u5723\u9b54\u5927\u5e1d",   // 21
        "\u96f7\u57fa",               // 22
        "\u5e1d\u738b",               // 23
        "\u5e1d\u738b\u5c04\u624b",   // 24
        "\u7194\u5ca9\u5766\u514b",   // 25
        "\u6551\u8d4e\u8005",         // 26
        "\u94f6\u8272\u5929\u7a7a",   // 27
        "\u94f6\u8272\u7f6a\u6076",   // 28
        "\u94f6\u8272\u6839\u6e90",   // 29
        "\u6551\u8d4e\u7f6a\u4eba",   // 30
        "\u5170\u514b\u65af\u738b",   // 31
        "\u51b3\u6597\u5766\u514b",   // 32
        "\u9a6c\u8d6b\u521b\u4e16\u7eaa",
        "\u6551\u4e16\u4e3b"
    };

    /**
     * Prices for sprite ids 12 to 34. drawUnits reads entry sprite - 12, so the 23 values line up
     * with those ids, and an enemy sprite below 12 would give a negative index.
     */
    int[] unitPrices = {1500,2500,1000,6000,2000,2500,1500,6000,2000,2000,4000,
                         1000,7000,2500,2500,2000,1500,3500,2000,8000,2500,6000,1000};

    /**
     * Drawn to the right of an enemy's reward figure in action 4.
     */
    Image arrowImage;

    /**
     * Only stores the context; no image is loaded here. loadImages must run before drawMarker,
     * drawUnits, drawUnitSprite or drawEffect.
     */
    public MapRenderer(GameContext game) {
        this.game = game;
    }

    // ---- Accessor methods ----

    int[] getStats(int type) {
        // Returns the table row itself, not a copy, so writes through the result change unitStats
        // for every later caller. type must be 0..34, or the array access throws.
        return unitStats[type];
    }

    String getName(int type) {
        // type must be 0..34; any other value throws ArrayIndexOutOfBoundsException.
        return unitNames[type];
    }

    // ---- Image management ----

    void loadImages() {
        // The four groups load together because one drawUnits pass can read all of them.
        unitSheet = GraphicsUtil.loadImage("mapunit");
        effectSheet = GraphicsUtil.loadImage("effect/booster");
        // Fills dieEffects slots 0..9 for drawEffect.
        loadEffectImages();
        arrowImage = GraphicsUtil.loadImage("InterFace/arrow");
    }

    /**
     * Drops the references so the images can be reclaimed. Any draw call before the next
     * loadImages would pass null images to GraphicsUtil.
     */
    void unloadImages() {
        unitSheet = null;
        effectSheet = null;
        unloadEffectImages();
        arrowImage = null;
    }

    // ---- Drawing methods ----

    void drawMarker(int x, int y, int row, int level) {
        // Frame width/height per marker level
        int[] frameSizes = {22, 7, 26, 9, 24, 6, 42, 20, 38, 16, 42, 13};
        // Frame source position in the effect sheet
        int[] framePositions = {0, 0, 84, 0, 22, 0, 0, 21, 46, 0, 46, 48};

        // Build point arrays
        Point[] sizes = new Point[6];
        // The two tables are read in pairs. frameSizes gives the width and height of a level's frame,
        // and framePositions gives its top-left corner in effectSheet. Level 2 reads a 26x9 frame at (84,0).
        Point[] positions = new Point[6];
        // Pairs each width with its height and each x with its y, giving six levels. Level 1 is a
        // 26x9 frame at (84,0) and level 2 a 24x6 frame at (22,0).
        for (int i = 0; i < 6; i++) {
            sizes[i] = new Point(frameSizes[i * 2], frameSizes[i * 2 + 1]);
            positions[i] = new Point(framePositions[i * 2], framePositions[i * 2 + 1]);
        }

        // row picks a frame row stacked below the first: the source y moves down one frame height
        // per row. Level 0, row 1 reads from y 7. Levels outside 0..5 and rows outside 0..2
        // draw nothing instead of throwing.
        if (row < 0 || row > 2 || level < 0 || level > 5) return;

        // Draws the chosen frame, shifting the source top down by row frame heights. For level 4,
        // row 2 the source rectangle is 38x16 at (46,32).
        GraphicsUtil.drawImageAt(x, y,
            sizes[level].x, sizes[level].y,
            effectSheet,
            positions[level].x, positions[level].y + sizes[level].y * row,
            100, 1, 33);
    }

    /**
     * Builds the painter's order used by drawUnits. Turn 0 lists getCount() enemies, any other turn
     * lists as many. The units count plus the enemy count must stay at or below 100, or the fill
     * loops run past the arrays.
     */
    void sortDrawOrder(int turn) {
        // Clearing every slot to -1 first stops entries left from an earlier, longer listing from
        // being drawn again.
        for (int i = 0; i < 100; i++) {
            drawOrder[i] = -1;
        }
        // Units fill slots 0 to count-1 with their own indexes and flag 0.
        for (int i = 0; i < game.playerUnits.getCount(); i++) {
            drawOrder[i] = i;
            listFlags[i] = 0;
        }
        // Enemies are appended right after the last unit, so the filled slots form one run from
        // slot 0 and the -1 slots follow it.
        int offset = game.playerUnits.getCount();
        // Both branches fill the same slots in the same way, so turn does not change the result.
        if (turn == 0) {
            for (int j = 0; j < game.enemyUnits.getCount(); j++) {
                drawOrder[j + offset] = j;
                listFlags[j + offset] = 1;
            }
        } else {
            for (int j = 0; j < game.enemyUnits.getCount(); j++) {
                drawOrder[j + offset] = j;
                listFlags[j + offset] = 1;
            }
        }
        // Bubble sort by board row so that lower entries are drawn later
        for (int i = 0; i < 99; i++) {
            // Pass i runs j up to 99 - i, so the entry with the largest remaining row settles at
            // the end of the filled run. 99 passes are enough for 100 slots.
            for (int j = 1; j < 100 - i; j++) {
                // Pairs that touch an empty slot are skipped, so the -1 tail is never moved and
                // never read as an index.
                if (drawOrder[j - 1] == -1 || drawOrder[j] == -1) continue;
                // The four branches differ only in which list each side of the pair is read from,
                // chosen by the two flags.
                if (listFlags[j - 1] == 0 && listFlags[j] == 0) {
                    // Swaps only on a strictly greater row, so entries on the same row keep their
                    // listing order. Example: units on rows 4, 2 and 4 end in the order row 2,
                    // then the first row-4 unit, then the second.
                    if (game.playerUnits.getUnit(drawOrder[j - 1]).position.y > game.playerUnits.getUnit(drawOrder[j]).position.y) {
                        int tmp = drawOrder[j - 1];
                        drawOrder[j - 1] = drawOrder[j];
                        drawOrder[j] = tmp;
                        int tmpf = listFlags[j - 1];
                        listFlags[j - 1] = listFlags[j];
                        listFlags[j] = tmpf;
                    }
                } else if (listFlags[j - 1] == 0 && listFlags[j] == 1) {
                    // A unit and an enemy on the same row are not swapped, so the unit stays ahead
                    // and is painted first.
                    if (game.playerUnits.getUnit(drawOrder[j - 1]).position.y > game.enemyUnits.getUnit(drawOrder[j]).position.y) {
                        int tmp = drawOrder[j - 1];
                        drawOrder[j - 1] = drawOrder[j];
                        drawOrder[j] = tmp;
                        int tmpf = listFlags[j - 1];
                        listFlags[j - 1] = listFlags[j];
                        listFlags[j] = tmpf;
                    }
                } else if (listFlags[j - 1] == 1 && listFlags[j] == 0) {
                    // An enemy is moved after a unit only when the enemy's row is greater.
                    if (game.enemyUnits.getUnit(drawOrder[j - 1]).position.y > game.playerUnits.getUnit(drawOrder[j]).position.y) {
                        int tmp = drawOrder[j - 1];
                        drawOrder[j - 1] = drawOrder[j];
                        drawOrder[j] = tmp;
                        int tmpf = listFlags[j - 1];
                        listFlags[j - 1] = listFlags[j];
                        listFlags[j] = tmpf;
                    }
                } else if (listFlags[j - 1] == 1 && listFlags[j] == 1) {
                    // Enemies on equal rows keep their listing order.
                    if (game.enemyUnits.getUnit(drawOrder[j - 1]).position.y > game.enemyUnits.getUnit(drawOrder[j]).position.y) {
                        int tmp = drawOrder[j - 1];
                        drawOrder[j - 1] = drawOrder[j];
                        drawOrder[j] = tmp;
                        int tmpf = listFlags[j - 1];
                        listFlags[j - 1] = listFlags[j];
                        listFlags[j] = tmpf;
                    }
                }
            }
        }
    }

    /**
     * Walks all 100 slots in sorted order, skipping empty ones, so entries further down the board
     * are painted over those above them. Each entry whose sprite is not -1 gets a shadow, then a
     * branch for action 0..4; any other action value draws only the shadow.
     */
    void drawUnits() {
        // A single Point, reused by every action-0 entry, that holds the anchor on screen.
        Point screenPos = new Point();
        for (int i = 0; i < 100; i++) {
            if (drawOrder[i] == -1) continue;
            int idx = drawOrder[i];
            // Holds the slot's listFlags value, 0 or 1, which decides whether idx indexes
            // playerUnits or enemyUnits.
            int isEnemy = listFlags[i];

            // A sprite of -1 hides a unit completely, shadow included.
            if (isEnemy == 0 && game.playerUnits.getUnit(idx).sprite != -1) {
                // The tile under the unit picks the marker row: tiles 1, 2 and 8 use row 1, tile 7
                // uses row 2, and any other tile uses row 0.
                int terrainType = game.map.getTile(game.playerUnits.getUnit(idx).position);
                int row = 0;
                if (terrainType == 1 || terrainType == 2 || terrainType == 8) row = 1;
                else if (terrainType == 7) row = 2;

                // The shadow is a black ellipse 6 high, centred 3 pixels above the tile's bottom
                // edge. It is 16 wide, or 18 from level 5. Tile (2,3) with zero map offset centres
                // it at (50,77).
                GraphicsUtil.setColor(0, 0, 0);
                int shadowW = 16;
                if (game.playerUnits.getUnit(idx).level >= 5) shadowW = 18;
                GraphicsUtil.fillCircle(
                    game.playerUnits.getUnit(idx).position.x * 20 + 10 + game.map.getOffset().x,
                    game.playerUnits.getUnit(idx).position.y * 20 + 20 - 3 + game.map.getOffset().y,
                    shadowW, 6, 100);

                // Action 0 is the standing pose. The anchor is the horizontal centre and bottom
                // edge of the 20-pixel tile plus the map offset, so tile (3,2) with offset (5,-4)
                // gives (75,56). From level 5 the anchor drops one pixel.
                if (game.playerUnits.getUnit(idx).action == 0) {
                    screenPos.x = game.playerUnits.getUnit(idx).position.x * 20 + 10 + game.map.getOffset().x;
                    screenPos.y = game.playerUnits.getUnit(idx).position.y * 20 + 20 + game.map.getOffset().y;
                    if (game.playerUnits.getUnit(idx).level >= 5) screenPos.y++;
                    // Levels 3, 4 and 5 map to marker levels 0, 1 and 2. Any other level draws no
                    // marker in this pose.
                    if (game.playerUnits.getUnit(idx).level >= 3 && game.playerUnits.getUnit(idx).level <= 5) {
                        game.mapRenderer.drawMarker(screenPos.x, screenPos.y, row, game.playerUnits.getUnit(idx).level - 3);
                    }
                    // In mode 15 the unit in battle slot 0 is highlighted in state 6 with
                    // step 11..13, or in state 7 with step 1..3. The unit in slot 1 is
                    // highlighted in state 6 with step 1..3 when the layout entry is 36. The
                    // lookup uses getMoveIndex(0) as the column, so it must stay within 0..5.
                    if (game.battle.getMoveIndex(0) > 0) {
                        if (game.getMode() == 15 && ((idx == game.battle.getUnitIndex(0) &&
                            ((game.getState() == 6 && game.combat.getStep() >= 11 && game.combat.getStep() <= 13) ||
                             (game.getState() == 7 && game.combat.getStep() >= 1 && game.combat.getStep() <= 3))) ||
                            (idx == game.battle.getUnitIndex(1) && game.getState() == 6 &&
                             game.combat.getStep() >= 1 && game.combat.getStep() <= 3 &&
                             game.mapRenderer.moveEffects[game.playerUnits.getUnit(game.battle.getUnitIndex(0)).sprite][game.battle.getMoveIndex(0)] == 36))) {
                            // The frame source is (sprite % 7) * 30, (sprite / 7) * 35 on the
                            // seven-wide sheet, so sprite 9 reads from (60,35). The sprite is
                            // drawn 6 pixels above the anchor.
                            GraphicsUtil.drawImageConditional(
                                screenPos.x, screenPos.y - 6, 30, 35,
                                unitSheet,
                                (game.playerUnits.getUnit(idx).sprite % 7) * 30,
                                (game.playerUnits.getUnit(idx).sprite / 7) * 35,
                                100, game.playerUnits.getUnit(idx).flip, 33, true, 80, 255, 255, 255);
                        } else {
                            // Outside the highlight, the unit's own blend flag decides whether a
                            // black tint at 50 is applied.
                            GraphicsUtil.drawImageConditional(
                                screenPos.x, screenPos.y - 6, 30, 35,
                                unitSheet,
                                (game.playerUnits.getUnit(idx).sprite % 7) * 30,
                                (game.playerUnits.getUnit(idx).sprite / 7) * 35,
                                100, game.playerUnits.getUnit(idx).flip, 33,
                                game.playerUnits.getUnit(idx).blend, 50, 0, 0, 0);
                        }
                    } else {
                        // When getMoveIndex(0) is 0 or below, no highlight is checked and the
                        // moveEffects lookup is not made.
                        GraphicsUtil.drawImageConditional(
                            screenPos.x, screenPos.y - 6, 30, 35,
                            unitSheet,
                            (game.playerUnits.getUnit(idx).sprite % 7) * 30,
                            (game.playerUnits.getUnit(idx).sprite / 7) * 35,
                            100, game.playerUnits.getUnit(idx).flip, 33,
                            game.playerUnits.getUnit(idx).blend, 50, 0, 0, 0);
                    }
                } else if (game.playerUnits.getUnit(idx).action == 1) {
                    // Action 1 is the rise. The marker level is (level >> 1) + 3, so levels 0..5
                    // give markers 3, 3, 4, 4, 5, 5. From level 6 the value leaves 0..5 and
                    // drawMarker draws nothing.
                    game.mapRenderer.drawMarker(game.playerUnits.getUnit(idx).position.x * 20 + 10 + game.map.getOffset().x,
                        game.playerUnits.getUnit(idx).position.y * 20 + 20 + game.map.getOffset().y, row,
                        (game.playerUnits.getUnit(idx).level >> 1) + 3);
                    // On even levels only, the 22x16 effect frame is drawn level pixels above the
                    // tile bottom, so it blinks as level steps.
                    if ((game.playerUnits.getUnit(idx).level & 1) == 0) {
                        GraphicsUtil.drawImageAt(
                            game.playerUnits.getUnit(idx).position.x * 20 + 10 + game.map.getOffset().x,
                            game.playerUnits.getUnit(idx).position.y * 20 + 20 - game.playerUnits.getUnit(idx).level + game.map.getOffset().y,
                            22, 16, effectSheet, 84, 27, 100, 1, 33);
                    }
                    // The sprite sits 6 + level pixels above the anchor, climbing one pixel per
                    // level.
                    GraphicsUtil.drawImageConditional(
                        game.playerUnits.getUnit(idx).position.x * 20 + 10 + game.map.getOffset().x,
                        game.playerUnits.getUnit(idx).position.y * 20 + 20 - 6 - game.playerUnits.getUnit(idx).level + game.map.getOffset().y,
                        30, 35, unitSheet,
                        (game.playerUnits.getUnit(idx).sprite % 7) * 30,
                        (game.playerUnits.getUnit(idx).sprite / 7) * 35,
                        100, game.playerUnits.getUnit(idx).flip, 33,
                        game.playerUnits.getUnit(idx).blend, 50, 0, 0, 0);
                } else if (game.playerUnits.getUnit(idx).action == 2) {
                    // Action 2 holds the raised pose. On even levels the effect frame sits a fixed
                    // 6 pixels up, and the sprite is always 12 pixels up.
                    if ((game.playerUnits.getUnit(idx).level & 1) == 0) {
                        GraphicsUtil.drawImageAt(
                            game.playerUnits.getUnit(idx).position.x * 20 + 10 + game.map.getOffset().x,
                            game.playerUnits.getUnit(idx).position.y * 20 + 20 - 6 + game.map.getOffset().y,
                            22, 16, effectSheet, 84, 27, 100, 1, 33);
                    }
                    GraphicsUtil.drawImageConditional(
                        game.playerUnits.getUnit(idx).position.x * 20 + 10 + game.map.getOffset().x,
                        game.playerUnits.getUnit(idx).position.y * 20 + 20 - 6 - 6 + game.map.getOffset().y,
                        30, 35, unitSheet,
                        (game.playerUnits.getUnit(idx).sprite % 7) * 30,
                        (game.playerUnits.getUnit(idx).sprite / 7) * 35,
                        100, game.playerUnits.getUnit(idx).flip, 33,
                        game.playerUnits.getUnit(idx).blend, 50, 0, 0, 0);
                } else if (game.playerUnits.getUnit(idx).action == 3) {
                    // Action 3 is the descent. The marker level 5 - (level >> 1) runs from 5 at
                    // levels 0..1 down to 0 at levels 10..11. From level 12 it is negative and
                    // nothing is drawn.
                    game.mapRenderer.drawMarker(game.playerUnits.getUnit(idx).position.x * 20 + 10 + game.map.getOffset().x,
                        game.playerUnits.getUnit(idx).position.y * 20 + 20 + game.map.getOffset().y, row,
                        5 - (game.playerUnits.getUnit(idx).level >> 1));
                    // The effect frame starts 6 pixels up and moves down one pixel per level.
                    if ((game.playerUnits.getUnit(idx).level & 1) == 0) {
                        GraphicsUtil.drawImageAt(
                            game.playerUnits.getUnit(idx).position.x * 20 + 10 + game.map.getOffset().x,
                            game.playerUnits.getUnit(idx).position.y * 20 + 20 - 6 + game.playerUnits.getUnit(idx).level + game.map.getOffset().y,
                            22, 16, effectSheet, 84, 27, 100, 1, 33);
                    }
                    // The sprite starts 12 pixels up and comes down one pixel per level, reaching
                    // the standing height of 6 pixels up at level 6.
                    GraphicsUtil.drawImageConditional(
                        game.playerUnits.getUnit(idx).position.x * 20 + 10 + game.map.getOffset().x,
                        game.playerUnits.getUnit(idx).position.y * 20 + 20 - 6 - 6 + game.playerUnits.getUnit(idx).level + game.map.getOffset().y,
                        30, 35, unitSheet,
                        (game.playerUnits.getUnit(idx).sprite % 7) * 30,
                        (game.playerUnits.getUnit(idx).sprite / 7) * 35,
                        100, game.playerUnits.getUnit(idx).flip, 33,
                        game.playerUnits.getUnit(idx).blend, 50, 0, 0, 0);
                } else if (game.playerUnits.getUnit(idx).action == 4) {
                    // While battle.getMoveEffect() is 18, nothing of a kind-4 unit is drawn.
                    if (game.battle.getMoveEffect() != 18) {
                        // Below level 12 the sprite alternates each level between a white blend at
                        // 50 on even levels and an untinted draw on odd levels, which makes it
                        // flash. From level 12 it is no longer drawn.
                        if (game.playerUnits.getUnit(idx).level < 12) {
                            if (game.playerUnits.getUnit(idx).level % 2 == 0) {
                                GraphicsUtil.drawImageConditional(
                                    game.playerUnits.getUnit(idx).position.x * 20 + 10 + game.map.getOffset().x,
                                    game.playerUnits.getUnit(idx).position.y * 20 + 20 - 6 - 6 + game.map.getOffset().y,
                                    30, 35, unitSheet,
                                    (game.playerUnits.getUnit(idx).sprite % 7) * 30,
                                    (game.playerUnits.getUnit(idx).sprite / 7) * 35,
                                    100, game.playerUnits.getUnit(idx).flip, 33, true, 50, 255, 255, 255);
                            } else {
                                GraphicsUtil.drawImageConditional(
                                    game.playerUnits.getUnit(idx).position.x * 20 + 10 + game.map.getOffset().x,
                                    game.playerUnits.getUnit(idx).position.y * 20 + 20 - 6 - 6 + game.map.getOffset().y,
                                    30, 35, unitSheet,
                                    (game.playerUnits.getUnit(idx).sprite % 7) * 30,
                                    (game.playerUnits.getUnit(idx).sprite / 7) * 35,
                                    100, game.playerUnits.getUnit(idx).flip, 33, false, 0, 0, 0, 0);
                            }
                        }
                        // drawEffect picks its frames from level itself. Level 11 and levels above
                        // 14 draw nothing there.
                        drawEffect(
                            game.playerUnits.getUnit(idx).position.x * 20 + 10 + game.map.getOffset().x,
                            game.playerUnits.getUnit(idx).position.y * 20 + 20 - 6 - 6 + game.map.getOffset().y,
                            game.playerUnits.getUnit(idx).level);
                    }
                }
            } else if (isEnemy == 1 && game.enemyUnits.getUnit(idx).sprite != -1) {
                // Enemies use the same terrain rule for the marker row as units.
                int terrainType = game.map.getTile(game.enemyUnits.getUnit(idx).position);
                int row = 0;
                if (terrainType == 1 || terrainType == 2 || terrainType == 8) row = 1;
                else if (terrainType == 7) row = 2;

                GraphicsUtil.setColor(0, 0, 0);
                int shadowW = 16;
                if (game.enemyUnits.getUnit(idx).level >= 5) shadowW = 18;
                GraphicsUtil.fillCircle(
                    game.enemyUnits.getUnit(idx).position.x * 20 + 10 + game.map.getOffset().x,
                    game.enemyUnits.getUnit(idx).position.y * 20 + 20 - 3 + game.map.getOffset().y,
                    shadowW, 6, 100);

                // Enemies follow the unit rules for actions 0 and 2. Actions 1, 3 and 4 differ as
                // noted below.
                if (game.enemyUnits.getUnit(idx).action == 0) {
                    screenPos.x = game.enemyUnits.getUnit(idx).position.x * 20 + 10 + game.map.getOffset().x;
                    screenPos.y = game.enemyUnits.getUnit(idx).position.y * 20 + 20 + game.map.getOffset().y;
                    if (game.enemyUnits.getUnit(idx).level >= 5) screenPos.y++;
                    if (game.enemyUnits.getUnit(idx).level >= 3 && game.enemyUnits.getUnit(idx).level <= 5) {
                        game.mapRenderer.drawMarker(screenPos.x, screenPos.y, row, game.enemyUnits.getUnit(idx).level - 3);
                    }
                    if (game.battle.getMoveIndex(0) > 0) {
                        // The enemy counterpart in mode 15 highlights the enemy in battle slot
                        // 1 when the layout entry is not 36. Its state and step ranges are
                        // swapped relative to the unit rule. Battle slot 0 is still looked up
                        // in game.playerUnits.
                        if (game.getMode() == 15 && idx == game.battle.getUnitIndex(1) &&
                            game.mapRenderer.moveEffects[game.playerUnits.getUnit(game.battle.getUnitIndex(0)).sprite][game.battle.getMoveIndex(0)] != 36 &&
                            ((game.getState() == 6 && game.combat.getStep() >= 1 && game.combat.getStep() <= 3) ||
                             (game.getState() == 7 && game.combat.getStep() >= 11 && game.combat.getStep() <= 13))) {
                            // Highlighted enemies get the same white blend at 80 as highlighted
                            // units.
                            GraphicsUtil.drawImageConditional(
                                screenPos.x, screenPos.y - 6, 30, 35,
                                unitSheet,
                                (game.enemyUnits.getUnit(idx).sprite % 7) * 30,
                                (game.enemyUnits.getUnit(idx).sprite / 7) * 35,
                                100, game.enemyUnits.getUnit(idx).flip, 33, true, 80, 255, 255, 255);
                        } else {
                            GraphicsUtil.drawImageConditional(
                                screenPos.x, screenPos.y - 6, 30, 35,
                                unitSheet,
                                (game.enemyUnits.getUnit(idx).sprite % 7) * 30,
                                (game.enemyUnits.getUnit(idx).sprite / 7) * 35,
                                100, game.enemyUnits.getUnit(idx).flip, 33,
                                game.enemyUnits.getUnit(idx).blend, 50, 0, 0, 0);
                        }
                    } else {
                        GraphicsUtil.drawImageConditional(
                            screenPos.x, screenPos.y - 6, 30, 35,
                            unitSheet,
                            (game.enemyUnits.getUnit(idx).sprite % 7) * 30,
                            (game.enemyUnits.getUnit(idx).sprite / 7) * 35,
                            100, game.enemyUnits.getUnit(idx).flip, 33,
                            game.enemyUnits.getUnit(idx).blend, 50, 0, 0, 0);
                    }
                } else if (game.enemyUnits.getUnit(idx).action == 1) {
                    // Unlike units, the marker level is level + 3 with no halving, so only levels
                    // 0..2 give markers 3..5. From level 3 the value leaves 0..5 and drawMarker
                    // draws nothing.
                    game.mapRenderer.drawMarker(game.enemyUnits.getUnit(idx).position.x * 20 + 10 + game.map.getOffset().x,
                        game.enemyUnits.getUnit(idx).position.y * 20 + 20 + game.map.getOffset().y, row,
                        game.enemyUnits.getUnit(idx).level + 3);
                    // The effect frame and the sprite rise one pixel per level, as for units.
                    if ((game.enemyUnits.getUnit(idx).level & 1) == 0) {
                        GraphicsUtil.drawImageAt(
                            game.enemyUnits.getUnit(idx).position.x * 20 + 10 + game.map.getOffset().x,
                            game.enemyUnits.getUnit(idx).position.y * 20 + 20 - game.enemyUnits.getUnit(idx).level + game.map.getOffset().y,
                            22, 16, effectSheet, 84, 27, 100, 1, 33);
                    }
                    GraphicsUtil.drawImageConditional(
                        game.enemyUnits.getUnit(idx).position.x * 20 + 10 + game.map.getOffset().x,
                        game.enemyUnits.getUnit(idx).position.y * 20 + 20 - 6 - game.enemyUnits.getUnit(idx).level + game.map.getOffset().y,
                        30, 35, unitSheet,
                        (game.enemyUnits.getUnit(idx).sprite % 7) * 30,
                        (game.enemyUnits.getUnit(idx).sprite / 7) * 35,
                        100, game.enemyUnits.getUnit(idx).flip, 33,
                        game.enemyUnits.getUnit(idx).blend, 50, 0, 0, 0);
                } else if (game.enemyUnits.getUnit(idx).action == 2) {
                    if ((game.enemyUnits.getUnit(idx).level & 1) == 0) {
                        GraphicsUtil.drawImageAt(
                            game.enemyUnits.getUnit(idx).position.x * 20 + 10 + game.map.getOffset().x,
                            game.enemyUnits.getUnit(idx).position.y * 20 + 20 - 6 + game.map.getOffset().y,
                            22, 16, effectSheet, 84, 27, 100, 1, 33);
                    }
                    GraphicsUtil.drawImageConditional(
                        game.enemyUnits.getUnit(idx).position.x * 20 + 10 + game.map.getOffset().x,
                        game.enemyUnits.getUnit(idx).position.y * 20 + 20 - 6 - 6 + game.map.getOffset().y,
                        30, 35, unitSheet,
                        (game.enemyUnits.getUnit(idx).sprite % 7) * 30,
                        (game.enemyUnits.getUnit(idx).sprite / 7) * 35,
                        100, game.enemyUnits.getUnit(idx).flip, 33,
                        game.enemyUnits.getUnit(idx).blend, 50, 0, 0, 0);
                } else if (game.enemyUnits.getUnit(idx).action == 3) {
                    // The marker level is 5 - level with no halving, so levels 0..5 give markers 5
                    // down to 0, and level 6 or more draws none.
                    game.mapRenderer.drawMarker(game.enemyUnits.getUnit(idx).position.x * 20 + 10 + game.map.getOffset().x,
                        game.enemyUnits.getUnit(idx).position.y * 20 + 20 + game.map.getOffset().y, row,
                        5 - game.enemyUnits.getUnit(idx).level);
                    if ((game.enemyUnits.getUnit(idx).level & 1) == 0) {
                        // y * 20 + 14 equals the unit rule's y * 20 + 20 - 6, so the frame starts
                        // 6 pixels up and moves down one pixel per level.
                        GraphicsUtil.drawImageAt(
                            game.enemyUnits.getUnit(idx).position.x * 20 + 10 + game.map.getOffset().x,
                            game.enemyUnits.getUnit(idx).position.y * 20 + 14 + game.enemyUnits.getUnit(idx).level + game.map.getOffset().y,
                            22, 16, effectSheet, 84, 27, 100, 1, 33);
                    }
                    GraphicsUtil.drawImageConditional(
                        game.enemyUnits.getUnit(idx).position.x * 20 + 10 + game.map.getOffset().x,
                        game.enemyUnits.getUnit(idx).position.y * 20 + 20 - 6 - 6 + game.enemyUnits.getUnit(idx).level + game.map.getOffset().y,
                        30, 35, unitSheet,
                        (game.enemyUnits.getUnit(idx).sprite % 7) * 30,
                        (game.enemyUnits.getUnit(idx).sprite / 7) * 35,
                        100, game.enemyUnits.getUnit(idx).flip, 33,
                        game.enemyUnits.getUnit(idx).blend, 50, 0, 0, 0);
                } else if (game.enemyUnits.getUnit(idx).action == 4) {
                    int digitCount = 0;
                    int flashOn = 0, flashOff = 0, flashDelay = 0;
                    // Enemies flash the same way as units in action 4. There is no move-effect
                    // check on this side, so the enemy is drawn whatever getMoveEffect returns.
                    if (game.enemyUnits.getUnit(idx).level < 12) {
                        if (game.enemyUnits.getUnit(idx).level % 2 == 0) {
                            GraphicsUtil.drawImageConditional(
                                game.enemyUnits.getUnit(idx).position.x * 20 + 10 + game.map.getOffset().x,
                                game.enemyUnits.getUnit(idx).position.y * 20 + 20 - 6 - 6 + game.map.getOffset().y,
                                30, 35, unitSheet,
                                (game.enemyUnits.getUnit(idx).sprite % 7) * 30,
                                (game.enemyUnits.getUnit(idx).sprite / 7) * 35,
                                100, game.enemyUnits.getUnit(idx).flip, 33, true, 50, 255, 255, 255);
                        } else {
                            GraphicsUtil.drawImageConditional(
                                game.enemyUnits.getUnit(idx).position.x * 20 + 10 + game.map.getOffset().x,
                                game.enemyUnits.getUnit(idx).position.y * 20 + 20 - 6 - 6 + game.map.getOffset().y,
                                30, 35, unitSheet,
                                (game.enemyUnits.getUnit(idx).sprite % 7) * 30,
                                (game.enemyUnits.getUnit(idx).sprite / 7) * 35,
                                100, game.enemyUnits.getUnit(idx).flip, 33, false, 0, 0, 0, 0);
                        }
                    }
                    drawEffect(
                        game.enemyUnits.getUnit(idx).position.x * 20 + 10 + game.map.getOffset().x,
                        game.enemyUnits.getUnit(idx).position.y * 20 + 20 - 6 - 6 + game.map.getOffset().y,
                        game.enemyUnits.getUnit(idx).level);

                    // The reward is the price for sprite - 12 plus 3 percent per map level above
                    // 1, using integer division. Sprite 12 (price 1500) at map level 3 gives 1500
                    // + 1500 * 2 * 3 / 100 = 1590.
                    int reward = unitPrices[game.enemyUnits.getUnit(idx).sprite - 12] +
                                 unitPrices[game.enemyUnits.getUnit(idx).sprite - 12] * (game.map.level() - 1) * 3 / 100;
                    // The bonus is read for the unit in battle slot 0, with key 7.
                    int bonus = game.playerUnits.getStat(game.battle.getUnitIndex(0), 7);
                    // With a bonus of 10, the 1590 above becomes 1590 + 159 = 1749. A negative
                    // bonus lowers the reward.
                    reward = reward + reward * bonus / 100;

                    // Count digits
                    int rest = reward;
                    // The do-while counts at least one digit, so a reward of 0 is laid out as one
                    // digit. 1749 counts 4.
                    do {
                        digitCount++;
                        rest /= 10;
                    } while (rest > 0);

                    // The figure is centred on the tile at 6 pixels per digit and drawn 20 pixels
                    // above the tile's top edge. With 4 digits it starts 12 pixels left of the
                    // centre.
                    game.numbers.drawNumber(6,
                        game.enemyUnits.getUnit(idx).position.x * 20 + 10 - digitCount * 6 / 2 + game.map.getOffset().x,
                        game.enemyUnits.getUnit(idx).position.y * 20 - 20 + game.map.getOffset().y,
                        reward, false, digitCount);

                    // Icon left of the number
                    GraphicsUtil.drawImageAt(
                        game.enemyUnits.getUnit(idx).position.x * 20 + 10 - digitCount * 6 / 2 + game.map.getOffset().x - 8,
                        game.enemyUnits.getUnit(idx).position.y * 20 - 20 + game.map.getOffset().y,
                        8, 7, game.actionMenu.icons, 69, 105, 100, 1, 0);

                    // The arrow sits at the right end of the figure, the same half-width to the
                    // right of the tile centre.
                    GraphicsUtil.drawImageAnchored(
                        game.enemyUnits.getUnit(idx).position.x * 20 + 10 + digitCount * 6 / 2 + game.map.getOffset().x,
                        game.enemyUnits.getUnit(idx).position.y * 20 - 20 + game.map.getOffset().y,
                        arrowImage, 100, 1, 0);

                    // This runs inside a draw call, so the score and totalValue gain reward on every
                    // call while level is exactly 12.
                    if (game.enemyUnits.getUnit(idx).level == 12) {
                        // Both totals are read from and written back to playerUnits, because this
                        // is where the reward is credited.
                        game.playerUnits.setScore(game.playerUnits.getScore() + reward);
                        game.playerUnits.setTotalValue(game.playerUnits.getTotalValue() + reward);
                    }
                }
            }
        }
    }

    /**
     * Draws one sheet frame at pos for callers that place a sprite directly. It passes 3 where
     * drawUnits passes 33. Sprite 16 reads from (60,70).
     */
    void drawUnitSprite(int sprite, Point pos, int flip, boolean blend, int blendPercent, int red, int green, int blue) {
        GraphicsUtil.drawImageConditional(pos.x, pos.y, 30, 35,
            unitSheet,
            (sprite % 7) * 30,
            (sprite / 7) * 35,
            100, flip, 3, blend, blendPercent, red, green, blue);
    }

    // ---- Effect image loading/unloading ----

    void loadEffectImages() {
        // Slots 0..2 and 7..9 come from the die folder, and slots 3..6 from the fire effect
        // folders. drawEffect reads them by slot, so changing the order here changes which image
        // each level shows.
        dieEffects[0] = GraphicsUtil.loadImage("effect/die/0");
        dieEffects[1] = GraphicsUtil.loadImage("effect/die/1");
        dieEffects[2] = GraphicsUtil.loadImage("effect/die/2");
        dieEffects[3] = GraphicsUtil.loadImage("visual/eff/firewall/fire_charge_4");
        dieEffects[4] = GraphicsUtil.loadImage("visual/eff/firetenter/fire_crystal_2");
        dieEffects[5] = GraphicsUtil.loadImage("visual/eff/firetenter/fire_crystal_1");
        dieEffects[6] = GraphicsUtil.loadImage("visual/eff/firetenter/fire_crystal_0");
        dieEffects[7] = GraphicsUtil.loadImage("effect/die/7");
        dieEffects[8] = GraphicsUtil.loadImage("effect/die/8");
        dieEffects[9] = GraphicsUtil.loadImage("effect/die/9");
    }

    void unloadEffectImages() {
        // Clears all ten slots. drawEffect must not run again until loadEffectImages has refilled
        // them.
        for (int i = 0; i < 10; i++) {
            dieEffects[i] = null;
        }
    }

    /**
     * Levels 0..4 show slots 7, 8, 9, 7, 8 at the point itself. Levels 5..10 spread slots 3..6
     * across three fixed spots: (x-13,y+7), (x+7,y+11) and (x+2,y-6). Levels 12..14 show slots 0,
     * 1 and 2, and level 11 or any other value draws nothing.
     */
    void drawEffect(int x, int y, int level) {
        switch (level) {
            case 0:
                GraphicsUtil.drawImageAnchored(x, y, dieEffects[7], 100, 1, 33);
                break;
            case 1:
                GraphicsUtil.drawImageAnchored(x, y, dieEffects[8], 100, 1, 33);
                break;
            case 2:
                GraphicsUtil.drawImageAnchored(x, y, dieEffects[9], 100, 1, 33);
                break;
            case 3:
                GraphicsUtil.drawImageAnchored(x, y, dieEffects[7], 100, 1, 33);
                break;
            case 4:
                GraphicsUtil.drawImageAnchored(x, y, dieEffects[8], 100, 1, 33);
                break;
            case 5:
                // Each spot steps through slots 3, 4, 5, 6 over four levels. The left spot starts
                // at level 5, the lower right at level 6 and the upper one at level 7. At level 8
                // all three are showing.
                GraphicsUtil.drawImageAnchored(x - 13, y + 7, dieEffects[3], 100, 1, 33);
                break;
            case 6:
                GraphicsUtil.drawImageAnchored(x - 13, y + 7, dieEffects[4], 100, 1, 33);
                GraphicsUtil.drawImageAnchored(x + 7, y + 11, dieEffects[3], 100, 1, 33);
                break;
            case 7:
                GraphicsUtil.drawImageAnchored(x - 13, y + 7, dieEffects[5], 100, 1, 33);
                GraphicsUtil.drawImageAnchored(x + 2, y - 6, dieEffects[3], 100, 1, 33);
                GraphicsUtil.drawImageAnchored(x + 7, y + 11, dieEffects[4], 100, 1, 33);
                break;
            case 8:
                GraphicsUtil.drawImageAnchored(x - 13, y + 7, dieEffects[6], 100, 1, 33);
                GraphicsUtil.drawImageAnchored(x + 2, y - 6, dieEffects[4], 100, 1, 33);
                GraphicsUtil.drawImageAnchored(x + 7, y + 11, dieEffects[5], 100, 1, 33);
                break;
            case 9:
                // From level 9 the left spot has finished, and by level 10 only the upper spot's
                // last frame remains.
                GraphicsUtil.drawImageAnchored(x + 2, y - 6, dieEffects[5], 100, 1, 33);
                GraphicsUtil.drawImageAnchored(x + 7, y + 11, dieEffects[6], 100, 1, 33);
                break;
            case 10:
                GraphicsUtil.drawImageAnchored(x + 2, y - 6, dieEffects[6], 100, 1, 33);
                break;
            case 12:
                GraphicsUtil.drawImageAnchored(x, y, dieEffects[0], 100, 1, 33);
                break;
            case 13:
                GraphicsUtil.drawImageAnchored(x, y, dieEffects[1], 100, 1, 33);
                break;
            case 14:
                GraphicsUtil.drawImageAnchored(x, y, dieEffects[2], 100, 1, 33);
                break;
            default:
                break;
        }
    }

    // The die effects stay loaded: a defeated unit's animation plays after the exchange.
    void release() {
    }

    void drawMiss(int x, int y, int frame) {
        // MISS rises 2 pixels per frame from y, in white.
        game.text.drawText(x, y - frame * 2, "MISS", 33, 255, 255, 255, true, 0, 0, 0);
    }

    void drawCritical(int x, int y, int frame) {
        // CRITICAL starts 14 pixels higher than MISS and rises at the same rate, so frame 3 puts
        // it 20 pixels above y.
        game.text.drawText(x, y - 14 - frame * 2, "CRITICAL", 33, 255, 80, 40, true, 0, 0, 0);
    }

    void drawTaming(int x, int y, int frame) {
        // Follows the same path as CRITICAL, with the label GUARD in light blue.
        game.text.drawText(x, y - 14 - frame * 2, "GUARD", 33, 120, 200, 255, true, 0, 0, 0);
    }
}
