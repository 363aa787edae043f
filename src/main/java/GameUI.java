/*
 * Runs the game's menu screens, popups and in-game HUD on a fixed 176x208 screen. Screens are
 * integer ids on a small stack. pushScreen and popScreen change the stack, and pushScreen also
 * calls onStateEnter. tickScreen runs onStateUpdate for the top screen only. drawScreenStack
 * paints every stacked screen bottom first, so a screen pushed over another (settings over pause)
 * draws on top of it. All drawing goes through two static tables: spriteTable cuts pieces out of
 * the images array, and layoutTable groups pieces into frames. buildLayoutCache turns the
 * layout-rect pieces into absolute rectangles that each screen fetches with getLayout. Selection
 * state lives in small byte-array cursors shared by each screen's update and draw methods, while
 * equipped slots, mission progress and item flags are public statics that other classes read and
 * write.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * GameUI - menu screens, dialogs and the in-game HUD overlays.
 */
public final class GameUI {

    /** Screen ids used on the screen stack. */
    private static final int SCREEN_MAIN_MENU = 0;
    /**
     * The ids are not contiguous. The same constants select the branches of onStateEnter,
     * onStateUpdate and drawMainMenuState, so a new screen needs a case in all three switches or
     * it silently does nothing on enter, update or draw.
     */
    private static final int SCREEN_LEVEL_SELECT = 1;
    private static final int SCREEN_SETTINGS = 4;
    private static final int SCREEN_HELP = 5;
    private static final int SCREEN_ABOUT = 6;
    private static final int SCREEN_PAUSE = 7;
    private static final int SCREEN_EQUIP = 10;
    private static final int SCREEN_SHOP = 11;
    private static final int SCREEN_SUMMARY = 13;
    private static final int SCREEN_RESULT = 14;
    private static final int SCREEN_CREDITS = 15;

    /** Column headers for list tables. */
    private static String[][] columnNames;
    /**
     * Minimum width reserved for the third header column in drawHudSlotsBuf. A header string wider
     * than this reserves its own width plus one wide character instead.
     */
    private static final int labelMinWidth = 3 * Fonts.wideCharWidth;
    /**
     * The rect buffers here use the layout-cache shape {image, x, y, width, height} that
     * buildLayoutCache produces, so index 0 is carried along and indices 1-4 hold the geometry.
     * These scratch arrays are shared by every call of the list and scroll-bar drawing code and
     * are overwritten on each call, so a caller must read them before the next draw call.
     */
    private static int[] cellRect = new int[5];
    private static int[] innerRect = new int[5];
    private static final int[] clipRect = new int[5];
    private static String[] cellTexts = new String[4];
    private static int[] labelParams = new int[6];
    private static int[] labelRect = new int[5];

    /** Sprite pieces: {image, srcX, srcY, w, h[, transform]}; image -1 marks a layout rect. */
    private static final short[][] spriteTable = {{13, 0, 0, 176, 208}, {14, 0, 0, 25, 38}, {14, 26, 0, 25, 38},
            {14, 52, 0, 25, 38}, {14, 78, 0, 25, 38}, {14, 104, 0, 25, 38}, {8, 0, 0, 176, 89}, {15, 0, 48, 78, 6},
            {15, 0, 41, 78, 7}, {15, 0, 34, 78, 6}, {15, 0, 27, 78, 7}, {15, 120, 190, 56, 22, 4}, {15, 0, 190, 56, 22},
            {15, 120, 190, 56, 22}, {15, 0, 190, 56, 22, 4}, {15, 56, 190, 64, 22}, {15, 0, 0, 176, 26},
            {15, 78, 94, 8, 12}, {15, 75, 107, 55, 19, 4}, {15, 82, 129, 48, 17}, {15, 75, 107, 55, 19},
            {15, 74, 126, 96, 2}, {15, 78, 55, 10, 39, 5}, {15, 78, 55, 10, 39}, {15, 171, 64, 1, 79},
            {15, 75, 55, 2, 51}, {15, 112, 55, 18, 44, 4}, {15, 93, 55, 18, 44}, {15, 112, 55, 18, 44},
            {15, 93, 55, 18, 44, 4}, {15, 107, 168, 8, 7, 5}, {15, 88, 168, 8, 7}, {15, 107, 168, 8, 7},
            {15, 88, 168, 8, 7, 5}, {15, 97, 168, 8, 4}, {15, 132, 58, 38, 28, 4}, {15, 132, 58, 38, 28},
            {15, 132, 89, 38, 28, 4}, {15, 132, 89, 38, 28}, {15, 132, 27, 38, 28, 4}, {15, 132, 27, 38, 28},
            {15, 171, 30, 1, 150, 4}, {15, 171, 30, 1, 150}, {15, 74, 126, 87, 2}, {15, 0, 168, 87, 7},
            {9, 0, 0, 86, 148}, {15, 0, 55, 71, 40}, {15, 0, 97, 71, 40}, {15, 124, 150, 44, 15},
            {15, 124, 150, 44, 15, 5}, {15, 124, 166, 44, 15, 5}, {15, 124, 166, 44, 15}, {15, 174, 27, 2, 155},
            {15, 171, 27, 1, 156}, {15, 92, 180, 9, 9}, {15, 72, 55, 2, 84}, {15, 72, 55, 2, 84, 4},
            {15, 0, 176, 87, 10}, {15, 171, 85, 1, 58}, {15, 74, 126, 52, 2}, {15, 83, 31, 2, 13}, {15, 46, 138, 7, 8},
            {15, 46, 147, 7, 8}, {15, 46, 138, 7, 8, 4}, {15, 46, 147, 7, 8, 4}, {15, 116, 168, 4, 8},
            {15, 0, 159, 54, 8}, {16, 143, 8, 33, 26, 4}, {16, 143, 8, 33, 26}, {16, 141, 10, 2, 21},
            {16, 137, 11, 3, 20}, {16, 84, 8, 51, 5, 4}, {16, 10, 0, 157, 2, 1}, {16, 118, 2, 50, 6},
            {16, 126, 34, 50, 7}, {16, 119, 2, 50, 6, 4}, {16, 126, 34, 50, 7, 4}, {16, 0, 2, 176, 1},
            {16, 10, 2, 157, 1, 1}, {15, 23, 138, 22, 20, 4}, {15, 23, 138, 22, 20}, {15, 0, 138, 22, 20, 4},
            {15, 0, 138, 22, 20}, {16, 66, 25, 71, 7}, {16, 16, 2, 146, 1, 1}, {16, 9, 0, 158, 2},
            {16, 118, 2, 50, 6, 4}, {16, 66, 25, 71, 7, 4}, {16, 39, 2, 92, 1, 1}, {15, 131, 129, 39, 20, 4},
            {15, 131, 129, 39, 20}, {15, 131, 129, 15, 20}, {15, 83, 146, 40, 20}, {15, 83, 146, 40, 20, 4},
            {15, 83, 146, 17, 20}, {12, 6, 0, 6, 10}, {12, 12, 0, 6, 10}, {12, 18, 0, 6, 10}, {12, 24, 0, 6, 10},
            {12, 30, 0, 6, 10}, {12, 36, 0, 6, 10}, {12, 42, 0, 6, 10}, {12, 48, 0, 6, 10}, {12, 54, 0, 6, 10},
            {12, 0, 0, 6, 10}, {10, 51, 0, 32, 73}, {10, 0, 59, 24, 10, 1}, {10, 24, 58, 27, 13, 1}, {10, 0, 0, 47, 58},
            {15, 54, 139, 28, 14}, {15, 54, 153, 8, 14}, {16, 0, 5, 39, 28}, {16, 51, 5, 33, 15}, {16, 17, 5, 34, 28},
            {16, 51, 20, 15, 14}, {16, 43, 43, 7, 20}, {16, 50, 43, 7, 20}, {16, 84, 8, 51, 17}, {17, 85, 96, 14, 13},
            {17, 160, 84, 15, 14}, {17, 99, 96, 14, 14}, {17, 70, 96, 15, 13}, {3, 0, 0, 130, 57}, {4, 0, 0, 130, 57},
            {5, 0, 0, 130, 57}, {6, 0, 0, 130, 57}, {7, 0, 0, 130, 57}, {18, 0, 0, 130, 57}, {17, 112, 18, 46, 20},
            {17, 0, 96, 32, 21}, {17, 32, 97, 38, 20}, {17, 158, 42, 30, 21}, {17, 159, 63, 35, 21},
            {17, 153, 0, 29, 18}, {17, 0, 13, 55, 15}, {17, 0, 0, 51, 13}, {17, 55, 16, 50, 19}, {17, 110, 0, 43, 18},
            {17, 112, 38, 47, 17}, {17, 158, 18, 31, 24}, {17, 56, 56, 50, 21}, {17, 0, 82, 52, 14},
            {17, 52, 78, 53, 17}, {17, 55, 0, 56, 16}, {17, 106, 55, 49, 17}, {17, 0, 54, 56, 13}, {17, 0, 41, 53, 13},
            {17, 0, 68, 56, 14}, {17, 0, 28, 53, 13}, {17, 53, 35, 59, 21}, {17, 113, 96, 42, 7}, {17, 142, 72, 17, 23},
            {17, 124, 72, 18, 24}, {17, 105, 72, 19, 24}, {-1, 0, 0, 0, 240, 320}, {-1, 0, 0, 0, 10, 10},
            {-1, 1, 0, 0, 10, 10}, {-1, 0, 0, 0, 80, 24}, {-1, 2, 0, 0, 60, 20, 5}, {-1, 2, 0, 0, 60, 20},
            {-1, 0, 0, 0, 25, 38}, {-1, 0, 0, 0, 64, 22}, {-1, 0, 0, 0, 56, 22}, {-1, 2, 0, 0, 40, 20},
            {-1, 2, 0, 0, 158, 19}, {-1, 2, 0, 0, 146, 140}, {-1, 0, 0, 0, 18, 44}, {-1, 1, 0, 0, 130, 57},
            {-1, 1, 18, 0, 126, 70}, {-1, 1, 0, 0, 8, 7}, {-1, 0, 0, 0, 8, 52}, {-1, 1, 0, 0, 55, 19},
            {-1, 1, 0, 0, 48, 19}, {-1, 2, 0, 0, 100, 20}, {-1, 2, 0, 0, 176, 26}, {-1, 0, 0, 0, 80, 20},
            {-1, 1, 0, 0, 8, 15}, {-1, 2, 0, 21, 87, 157}, {-1, 2, 0, 0, 76, 28}, {-1, 0, 0, 0, 60, 25},
            {-1, 0, 0, 21, 60, 25}, {-1, 1, 0, 21, 76, 28}, {-1, 0, 0, 21, 47, 58}, {-1, 1, 0, 21, 32, 73},
            {-1, 1, 0, 0, 10, 24}, {-1, 1, 0, 0, 13, 27}, {-1, 2, 0, 0, 160, 157}, {-1, 0, 0, 0, 44, 20},
            {-1, 0, 0, 21, 140, 120}, {-1, 1, 0, 0, 8, 116}, {-1, 1, 0, 0, 40, 20}, {-1, 2, 0, 21, 157, 151},
            {-1, 0, 0, 0, 110, 20}, {-1, 1, 0, 0, 100, 20}, {-1, 0, 25, 145, 153, 106}, {-1, 1, 0, 0, 80, 15},
            {-1, 1, 0, 0, 50, 15}, {-1, 2, 0, 0, 50, 15}, {-1, 2, 0, 0, 80, 15}, {-1, 2, 0, 21, 158, 100},
            {-1, 0, 0, 0, 42, 20}, {-1, 1, 0, 0, 154, 45}, {-1, 1, 0, 0, 60, 20}, {-1, 2, 0, 0, 90, 24},
            {-1, 2, 0, 0, 169, 48}, {-1, 0, 0, 0, 52, 24}, {-1, 1, 0, 0, 52, 24}, {-1, 0, 0, 0, 44, 15},
            {-1, 2, 0, 0, 71, 40}, {-1, 1, 0, 0, 71, 40}, {-1, 1, 0, 0, 4, 155}, {-1, 0, 0, 0, 4, 150},
            {-1, 0, 0, 0, 87, 159}, {-1, 1, 0, 0, 7, 8}, {-1, 1, 0, 0, 64, 5}, {-1, 2, 0, 0, 30, 16},
            {-1, 1, 0, 0, 54, 7}, {-1, 1, 0, 0, 54, 8}, {-1, 2, 0, 0, 60, 16}, {-1, 2, 0, 0, 84, 68},
            {-1, 0, 0, 0, 71, 42}, {-1, 2, 0, 0, 176, 208}, {-1, 0, 0, 0, 176, 89}, {16, 0, 33, 43, 30},
            {16, 143, 41, 33, 22}, {16, 106, 41, 37, 22}, {16, 112, 41, 31, 22}, {-1, 0, 0, 0, 6, 20},
            {-1, 0, 0, 0, 93, 15}, {-1, 2, 0, 0, 51, 17}, {-1, 2, 0, 0, 15, 14}, {-1, 2, 0, 0, 8, 12},
            {-1, 0, 0, 74, 106, 28}, {-1, 0, 0, 0, 64, 20}, {-1, 0, 0, 37, 15, 9}, {16, 57, 38, 49, 25},
            {-1, 0, 143, 36, 38, 14}, {-1, 0, 0, 0, 142, 144}, {16, 105, 34, 71, 7, 4}, {16, 0, 0, 144, 1, 1},
            {16, 105, 34, 71, 7}, {16, 98, 3, 78, 5, 4}, {16, 98, 3, 78, 5}, {-1, 2, 0, 0, 100, 24}};

    /** Frames by [id][state][frame]: triples of {sprite, offsetX, offsetY}. */
    private static final short[][][][] layoutTable = {{{{0, 0, 0}, {1, 0, 0}, {2, 0, 0}, {3, 0, 0}, {4, 0, 0}, {5, 0, 0},
            {6, 0, 31}, {7, 0, 8, 8, 0, -8}, {9, 0, 8, 10, 0, -8}, {9, 0, 8, 10, 0, -8}, {11, 0, 0}, {12, 0, 0},
            {13, 0, 0}, {14, 0, 0}, {15, 0, 0}, {16, 0, -1}, {17, 0, 0}, {18, 51, 0, 19, 0, 0, 20, -52, 0},
            {21, -24, 69, 22, 67, 50, 23, 67, 11, 24, 71, -30, 21, 14, -8, 21, -24, -8, 21, 24, -8, 21, 14, 69, 24, -72,
            27, 24, -72, 30, 24, -72, 27, 24, -72, -30, 24, -72, -27, 24, -72, -27, 24, -72, -30, 24, -72, 30, 25, 67,
            -41, 25, -67, -41}, {26, 0, 0}, {27, 0, 0}, {28, 0, 0}, {29, 0, 0}, {30, 0, 0}, {31, 0, 0}, {32, 0, 0},
            {33, 0, 0}, {34, 0, 0}, {35, 19, 0, 36, -19, 0}, {37, 19, 0, 38, -19, 0}, {39, 19, 0, 40, -19, 0},
            {41, -43, -3, 42, 43, -3, 43, 0, -77, 44, 0, 74, 45, 0, -2}, {46, -1, 0}, {47, -1, 0}, {48, 0, 0},
            {49, 0, 0}, {50, 0, 0}, {51, 0, 0}, {52, -1, 0, 53, 2, 0}, {54, 0, -1},
            {44, -1, -18, 43, -1, -78, 55, -43, 28, 56, 42, 28, 57, -1, 75, 58, -44, -50, 58, 42, -49, 59, 0, -2, 60,
            25, -8, 60, -25, -8}, {61, 0, 0}, {62, 0, 0}, {63, 0, 0}, {64, 0, 0}, {65, 0, 0}, {66, 0, 0},
            {67, -69, 11, 68, 67, 11, 69, 41, -13, 69, -42, -13},
            {69, -42, -13, 69, 41, -13, 68, 67, 11, 67, -69, 11, 70, -77, 12, 70, 75, 12},
            {71, 0, 75, 72, -9, -78, 73, 25, -57, 74, 25, -75, 75, -25, -57, 76, -25, -75, 77, 1, 78, 78, 162, -79, 72,
            165, -78}, {79, -11, 0, 80, 11, 0}, {81, 11, 0, 82, -11, 0},
            {83, -44, 73, 84, -6, -75, 85, 0, -74, 76, -24, -65, 73, 26, -47, 74, 26, -65, 86, -24, -47, 87, 7, 73, 87,
            43, 73, 84, 151, -75},
            {87, 8, 46, 88, 125, -49, 87, 44, 46, 83, -43, 46, 76, -24, -43, 74, 26, -43, 73, 26, -25, 75, -24, -25, 88,
            -32, -49, 85, 1, -49}, {89, -34, 0, 90, 32, 0, 91, -8, 0, 91, 5, 0},
            {92, 33, 0, 93, -34, 0, 94, -7, 0, 94, 4, 0}, {95, 0, -1}, {96, 0, -1}, {97, 0, -1}, {98, 0, -1},
            {99, 0, -1}, {100, 0, -1}, {101, 0, -1}, {102, 0, -1}, {103, 0, -1}, {104, 0, -1}, {105, 0, 0}, {106, 0, 0},
            {107, 0, 0}, {108, 0, 0}, {109, -4, 0, 110, 14, 0}, {111, -34, 0, 112, 36, -7, 113, 3, 0}, {114, 0, 0},
            {115, 0, 0}, {116, 0, 0}, {117, 0, 0}, {118, 0, 0}, {119, 0, 0}, {120, 0, 0}, {121, 0, 0}},
            {{122, 0, 0}, {123, 0, 0}, {124, 0, 0}, {125, 0, 0}, {126, 0, 0}, {127, 0, 0}},
            {{128, 0, 0}, {129, 0, 0}, {130, 0, 0}, {131, 0, 0}, {132, 0, 0}, {133, 0, 0}, {134, -1, 0}, {135, 0, 0},
            {136, 0, 0}, {137, -1, 0}, {138, -1, 0}, {139, 0, 0}, {140, 0, 0}, {141, 0, 0}, {142, -1, 0}, {143, 0, 0},
            {144, 0, 0}, {145, 0, 0}, {146, -1, -1}, {147, 0, 0}, {148, -1, 0}, {149, -1, 0}, {118, 0, -1},
            {150, 0, -1}, {120, 0, 0}, {121, -1, 0}, {151, -1, 0}, {152, 0, 0}, {153, -1, 0}}, {{154, 1, -1}},
            {{155, 0, 0}}, {{155, 0, 0}}, {{156, 0, 0}}},
            {{{157, 48, -45, 157, 48, -22, 157, 48, 1, 157, 48, 24, 157, 48, 47, 157, 48, 70, 157, 48, 93, 158, 51, -45,
            158, 50, -22, 158, 51, 0, 158, 50, 24, 158, 49, 47, 158, 49, 71, 159, 49, 93, 160, 64, -79}}},
            {{{161, 0, 93, 162, -60, 93, 162, 60, 93, 163, -60, 93, 163, 62, 94}}},
            {{{164, 0, -69, 165, 0, 10, 166, -80, -30, 166, 80, -30, 167, 0, -28, 168, -4, 41, 169, 67, 10, 169, 67, 73,
            170, 67, 42, 171, -52, -69, 172, 0, -69, 171, 51, -69, 173, 0, -11}}},
            {{{174, 0, -91, 175, -44, -90, 176, 15, -90, 176, 27, -90, 176, 37, -90, 176, 48, -90, 176, 59, -90, 176,
            70, -90, 176, 81, -90}}},
            {{{177, -41, 0, 178, 47, -63, 178, 47, -31, 178, 47, 1, 178, 47, 33, 178, 47, 66, 179, 47, -63, 179, 47,
            -31, 179, 47, 1, 179, 47, 33, 180, 47, 66, 181, 41, -61, 181, 40, -26, 181, 44, 5, 181, 37, 35, 182, -25,
            -8, 183, -15, 22, 184, -35, 7, 185, -77, 59}}},
            {{{186, 0, 1, 187, 59, 93, 188, -2, 11, 189, 75, 11, 190, 59, 93}}},
            {{{191, -1, 0, 192, 0, 61, 175, 0, -60, 193, 0, 60, 194, -1, 5, 195, 27, 41, 196, 42, 25, 196, 42, 9, 196,
            42, -7, 196, 42, -23, 196, 42, -39, 197, -42, 41, 198, -27, 25, 198, -27, 9, 198, -27, -7, 198, -27, -23,
            198, -27, -39}}},
            {{{199, 0, 44, 175, 0, 9, 200, -55, 77, 200, 54, 77, 190, -55, 77, 201, 0, 45, 190, 54, 77, 202, 0, 77}}},
            {{{203, 0, -61, 203, 0, -10, 203, -1, 41, 204, -1, -49, 204, -1, 2, 204, 0, 53, 205, -54, -37, 205, 53, -37,
            205, -54, 14, 205, 53, 14, 205, -54, 64, 206, 0, 64, 205, 54, 64}}},
            {{{207, -50, -73, 207, -50, 72, 208, -51, -43, 208, -51, 0, 208, -51, 43, 208, -51, 45, 209, -51, -43, 210,
            -8, -1, 211, -6, 0, 212, 42, 0, 213, 5, 75, 213, 80, 75, 214, 43, 75, 215, 14, -72, 215, 14, -57, 215, 14,
            -41, 215, 14, -26, 216, 57, -73, 217, 57, -57, 217, 57, -41, 217, 57, -25, 218, 43, -8, 219, 43, 35, 220,
            -51, -45}}}, {{{221, 0, 0, 222, 0, 29}}},
            {{{223, -67, 89, 224, 70, 93, 225, -27, 93, 226, 38, 93, 226, 7, 93, 227, -50, 92, 228, 7, 94, 229, 28, 94,
            230, 65, 95, 231, 79, 93},
            {232, -34, -90, 111, -68, -90, 113, -31, -90, 112, 2, -97, 233, -51, -90, 234, -10, -97, 234, 9, -97},
            {235, 63, -92, 236, 69, -90},
            {237, 0, -1, 87, 35, 69, 238, -36, -70, 83, -36, 69, 239, 1, -73, 239, 142, -73, 240, 35, -70, 241, -22,
            -47, 242, 23, -47, 190, -3, -61, 243, -1, -29, 243, 0, -3, 243, 0, 24, 243, 0, 51}}}};

    /** Cached layout rects keyed by (id<<16)|(state<<8)|frame. */
    private static Hashtable layoutCache;
    /**
     * Full-screen rect in layout-cache shape: x 0, y 0, width 176, height 208. drawSpritesAt
     * centres frames on it, so a piece with offset (0,0) is centred on screen point (88,104), the
     * same centre buildLayoutCache adds to layout offsets.
     */
    private static final int[] defaultRect = {0, 0, 0, 176, 208};
    /** Scroll offset for scrolling text. */
    public static int scrollOffset = 0;
    /**
     * Slots are indexed by the first field of an image piece in spriteTable. loadImages clears all
     * 25 and refills a stage's set, while loadImage fills single slots on demand, as the result
     * screen does with slots 21 and 22.
     */
    public static Image[] images = new Image[25];
    /**
     * Id of the screen directly below the top of the stack, or -1. Settings, help and the pause
     * flow branch on it to decide where Back goes and which rows to show.
     */
    private static int prevScreenId;
    /**
     * Top screen id, or -1 when the stack is empty; it is the only screen whose update runs each
     * tick.
     */
    private static int screenId;
    /**
     * Only entries 0..stackTop are read; higher slots may still hold ids from screens popped
     * earlier.
     */
    private static int[] screenStack = new int[15];
    /**
     * -1 means the stack is empty; pushScreen increments it before writing, so the first push
     * lands in slot 0.
     */
    private static int stackTop = -1;
    /**
     * HUD stat source used while MainCanvas.mode is 1; the health, ammo and slot getters pick
     * between this and crosshairStats with the same mode test.
     */
    private static Player playerStats;
    /**
     * HUD stat source used in every mode other than 1. It reads different ActionCounter fields
     * than playerStats for ammo and slots.
     */
    private static PlayerActor crosshairStats;
    /**
     * Frame keys 256 onward decode to id 0, state 1, frame key-256. drawMission indexes this array
     * by the selected mission to draw its picture.
     */
    private static final int[] missionPictureIds;
    /**
     * Frame key 512+n decodes to id 0, state 2, frame n. Equipped slot ids and shop item ids both
     * index this array to get an item's picture.
     */
    private static final int[] weaponFrameIds;
    /**
     * Reset to 0 by every pushScreen and incremented by tickScreen after the update. It drives the
     * blinking prompts (off every fourth tick), the six-step menu pulse, the summary count-up and
     * the result banner slide.
     */
    public static int tickCounter;
    private static final String[] sampleItems;
    private static byte[] sampleCursor;
    /**
     * Popup flags of the main menu. While one is set, updateMainMenu only answers that popup and
     * drawMainMenu draws it over the menu.
     */
    private static boolean overwritePending;
    private static boolean exitPending;
    private static boolean noSavePending;
    /**
     * Simple cursor for the six main-menu rows, moved with the vertical keys (mode 1).
     */
    private static byte[] cursorMainMenu;
    private static final String[] mainMenuItems;
    private static final String[] dialogTexts;
    private static final String[] dialogAlerts;
    private static final String[] dialogButtons;
    private static final String[] menuFrameLabels;
    /**
     * Per mission: -1 while unplayed, otherwise the rank stored by updateSummary. isUnlocked and
     * findFirstIncomplete read it, drawMission draws that many rank marks, and saved games include
     * it.
     */
    public static byte[] levelProgress;
    /**
     * Maps a list position to a mission id; each entry equals its index, so positions, ids and
     * levelProgress indices line up.
     */
    public static final byte[] levelIds;
    /**
     * Index of the last mission (5 for six missions), not a count. missionNeighbors wraps at it
     * and updateSummary treats MainCanvas.level == levelCount as the final mission.
     */
    public static byte levelCount;
    private static final String[] difficultyLabels;
    private static final String[] missionBriefings;
    private static final String[] missionResults;
    /**
     * Set when a locked mission is chosen; a popup shows until a confirm or back key clears it.
     */
    private static boolean missionFailed;
    /**
     * Simple cursor over the six missions, moved with keys 4 and 8 (mode 0); its selection is also
     * the mission index drawMission shows.
     */
    private static byte[] cursorMission;
    private static final String[] equipMenuItems;
    private static byte[] cursorEquip;
    /**
     * One packed word per item, 29 in all, unpacked by decodeFlags. State 0 keeps an item out of
     * the shop, state 1 offers it for purchase and state 2 marks it bought and ready to use. For
     * example 16384 is state 1 and 3072 is state 0.
     */
    public static short[] itemFlags;
    public static final short[] defaultItemFlags;
    /**
     * Item type the shop lists, compared with GameData.itemData[i][0]. updateEquip sets it to the
     * chosen equip row plus one, so rows 0-3 map to categories 1-4.
     */
    public static byte shopCategory;
    /**
     * True while a shop popup is open; pendingAction says which one.
     */
    private static boolean shopBusy;
    private static int currentLevel;
    /**
     * Equipped item ids for the primary, secondary, category-3 and category-4 rows; -1 means the
     * slot is empty and the equip row shows its label instead.
     */
    public static byte slotPrimary;
    public static byte slotSecondary;
    public static byte slotMelee;
    /**
     * Position (0-3) of the equipped category-3 item in its shop list; the HUD picks its ammo icon
     * from this.
     */
    public static byte slotWeaponType;
    /**
     * Ammo limit from GameData.ammoLimits for the same list position as slotWeaponType.
     */
    public static byte slotArmor;
    public static byte slotGrenade;
    /**
     * Taken from GameData.grenadeCounts when a category-4 item is equipped; the HUD draws it as a
     * percentage of its bar width.
     */
    public static byte grenadeCount;
    private static final String[][] statLabels;
    private static final String[] shopMessages;
    /**
     * Current shop list, one {item id, price, state} entry per row, rebuilt by buildShopList on
     * entry and after each purchase.
     */
    private static short[][] shopItems;
    private static byte[] cursorShop;
    /**
     * Which shop popup is open: 1 when the price exceeds the gold, 2 to buy, 3 to use. The same
     * value indexes shopMessages for the popup body.
     */
    private static byte pendingAction;
    /**
     * Score reused by setScore once scoreSign is non-zero.
     */
    public static int lastScore;
    /**
     * 1 when the score is below its maximum, -1 above, 0 equal; set by setScore.
     */
    public static byte scoreSign;
    /**
     * Six digit places, units first; setScore writes only element [i][0] of each place.
     */
    public static int[][] scoreDigits;
    private static final String[] settingNames;
    private static final String[] soundLabels;
    private static final String[] vibrateLabels;
    private static final String[] difficultyNames;
    /**
     * Settings screen row cursor; element 1 holds the row count, which refreshSettingsState sets
     * to 2 or 3.
     */
    private static byte[] cursorSettings;
    /**
     * Option cursors of the settings rows: selection 0 or 1 for sound and vibration, 0-2 for
     * difficulty. They are loaded from MainCanvas when the screen opens and written back on
     * confirm.
     */
    private static byte[] cursorSound5;
    private static byte[] cursorVibrate;
    private static byte[] cursorArmor;
    private static final String[] helpTexts;
    private static final String[] aboutTexts;
    private static final String[] pauseItems;
    private static final String[] quitTexts;
    private static byte[] cursorPause;
    /**
     * True while the end-mission confirmation popup is shown on the pause screen.
     */
    private static boolean pauseConfirm;
    private static final String[] missionEndButtons;
    /**
     * Chooses the lose or win banner, its image slot, the popup texts and the key handling on the
     * result screen. It starts true and is set through setMissionLost.
     */
    private static boolean missionLost;
    /**
     * True while summaryLines are shown one at a time as popups over the summary.
     */
    private static boolean summaryLinesShown;
    private static final String[] missionStatLabels;
    private static final String[] AmmoName;
    private static final String[] statsTitles;
    /**
     * Rank computed by startSummary from MainCanvas.calcScore; it sets the number of rank marks
     * and is stored in levelProgress.
     */
    private static int missionRank;
    /**
     * Popup texts of the summary's last phase, built by updateSummary and walked by summaryLine.
     */
    private static Vector summaryLines;
    /**
     * True while the summary counters are counting up; the first key sets it false and shows the
     * final values.
     */
    private static boolean first;
    public static int summaryLine;
    /**
     * Whether the left, top and right HUD panels are drawn. A closing panel stays visible while it
     * slides and turns invisible only once its offset reaches its stop value.
     */
    public static boolean[] panelVisible;
    public static boolean leftPanelOpen;
    /**
     * Current slide offset of each panel: 0 is fully shown, the stop value fully out of view.
     */
    private static byte leftPanelOffset;
    public static boolean topPanelOpen;
    private static byte topPanelOffset;
    public static boolean rightPanelOpen;
    private static byte rightPanelOffset;

    /**
     * Pixels each panel moves per drawSlideMenus call.
     */
    private static final int MENU_SLEEP_INC = 3;
    /**
     * Offsets at which each panel is fully out of view; the left and top expressions evaluate to
     * 36.
     */
    private static final byte RSTOP_OFFSET = (byte) 50;
    private static final byte LSTOP_OFFSET = 176 - 176 + 36;
    private static final byte TSTOP_OFFSET = 176 - 176 + 36;

    static {
        // No screen is on the stack at start: screenId and prevScreenId are -1, and every slot is
        // marked empty.
        screenId = -1;
        prevScreenId = -1;
        for (int i = screenStack.length - 1; i >= 0; i--) {
            screenStack[i] = -1;
        }
        // Built here, before any screen draws, because getLayout only reads this cache;
        // Hashtable.get returns null for a key it does not hold.
        buildLayoutCache();
        columnNames = new String[][]{{"\u0418\u043c\u044f", "\u0426\u0435\u043d\u0430",
                "\u041a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u043e"}, {"\u0418\u043c\u044f", "????", "MP"}};
        // 256 to 264 are the frame keys of id 0, state 1, frames 0-8.
        missionPictureIds = new int[]{256, 257, 258, 259, 260, 261, 262, 263, 264};
        // 512 to 544 are the frame keys of id 0, state 2, frames 0-32.
        weaponFrameIds = new int[]{512, 513, 514, 515, 516, 517, 518, 519, 520, 521, 522, 523, 524, 525, 526, 527, 528,
                529, 530, 531, 532, 533, 534, 535, 536, 537, 538, 539, 540, 541, 542, 543, 544};
        sampleItems = new String[]{"xx", "yy"};
        sampleCursor = new byte[3];
        initCursor(sampleCursor, sampleItems.length, 0);
        mainMenuItems = new String[]{"\u041d\u043e\u0432\u0430\u044f \u0438\u0433\u0440\u0430",
                "\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c",
                "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438", "\u041f\u043e\u043c\u043e\u0449\u044c",
                "\u041e\u0431 \u0438\u0433\u0440\u0435", "\u0412\u044b\u0445\u043e\u0434"};
        dialogTexts = new String[]{"\u0412\u043d\u0438\u043c\u0430\u043d\u0438\u0435!",
                "\u041d\u0430\u0447\u0430\u043b\u043e \u043d\u043e\u0432\u043e\u0439 \u0438\u0433\u0440\u044b \u0443\u0434\u0430\u043b\u0438\u0442 \u0432\u0441\u0435 \u043d\u0435\u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d\u043d\u044b\u0435 \u0434\u0430\u043d\u043d\u044b\u0435",
                "\u041d\u0435\u0442 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u0439!"};
        dialogAlerts = new String[]{"\u041f\u0440\u043e\u0432\u0430\u043b!!!",
                "\u0412\u044b\u0439\u0442\u0438 \u0438\u0437 \u0438\u0433\u0440\u044b?"};
        dialogButtons = new String[]{"\u0414\u0430", "\u041d\u0430\u0437\u0430\u0434",
                "\u041e\u0442\u043c\u0435\u043d\u0430"};
        menuFrameLabels = new String[]{"\u0414\u0430", "\u041d\u0430\u0437\u0430\u0434"};
        cursorMainMenu = new byte[3];
        // Mode 1 makes moveCursor step with key masks 1 and 2, mode 0 with 4 and 8. The main menu,
        // equip, settings rows and pause use mode 1; missions and option cursors use mode 0.
        initCursor(cursorMainMenu, mainMenuItems.length, 1);
        // Every mission starts unplayed, so isUnlocked opens only mission 0 until one is finished.
        levelProgress = new byte[]{-1, -1, -1, -1, -1, -1};
        levelIds = new byte[]{0, 1, 2, 3, 4, 5};
        levelCount = 5;
        difficultyLabels = new String[]{"1-\u0430\u044f", "2-\u0430\u044f", "3-\u044c\u044f", "4-\u0430\u044f",
                "5-\u0430\u044f", "6-\u0430\u044f"};
        missionBriefings = new String[]{"\u041c\u044f\u0442\u0435\u0436 & \u0421\u0442\u0440\u0430\u043d\u0430 \u043e\u043a\u0430\u0437\u0430\u043b\u0430\u0441\u044c \u043d\u0435 \u0433\u043e\u0442\u043e\u0432\u0430 \u043a \u0430\u0442\u0430\u043a\u0435 \u0442\u0435\u0440\u0440\u043e\u0440\u0438\u0441\u0442\u043e\u0432, \u043a\u043e\u0442\u043e\u0440\u044b\u0435 \u0437\u0430\u0445\u0432\u0430\u0442\u0438\u043b\u0438 \u043d\u0430\u0446\u0438\u043e\u043d\u0430\u043b\u044c\u043d\u0443\u044e \u044f\u0434\u0435\u0440\u043d\u0443\u044e \u0441\u0442\u0430\u043d\u0446\u0438\u044e! \u0412\u0430\u0448\u0430 \u0437\u0430\u0434\u0430\u0447\u0430 - \u043e\u0431\u0435\u0437\u0432\u0440\u0435\u0434\u0438\u0442\u044c \u0438\u0445!",
                "\u0420\u0435\u0439\u0434 & \u041e\u0431\u0435\u0437\u0432\u0440\u0435\u0434\u044c\u0442\u0435 \u0432\u0441\u0435 \u0431\u043e\u043c\u0431\u044b \u0438 \u043f\u043e\u043a\u0438\u043d\u044c\u0442\u0435 \u0437\u0434\u0430\u043d\u0438\u0435. \u041f\u043e\u043c\u043d\u0438\u0442\u0435, \u0447\u0442\u043e \u0432\u0441\u0435 \u0432\u0445\u043e\u0434\u044b \u043f\u0435\u0440\u0435\u043a\u0440\u044b\u0442\u044b \u0442\u0435\u0440\u0440\u043e\u0440\u0438\u0441\u0442\u0430\u043c\u0438, \u043f\u043e\u044d\u0442\u043e\u043c\u0443  \u043d\u0430\u0432\u0435\u0440\u0445\u0443 \u0432\u0430\u0441 \u0431\u0443\u0434\u0435\u0442 \u0436\u0434\u0430\u0442\u044c \u0432\u0435\u0440\u0442\u043e\u043b\u0451\u0442",
                "\u041f\u043e\u0431\u0435\u0433 & \u041a\u0442\u043e-\u0442\u043e \u0438\u0437 \u043f\u0440\u0430\u0432\u0438\u0442\u0435\u043b\u044c\u0441\u0442\u0432\u0430 \u043e\u043a\u0430\u0437\u0430\u043b\u0441\u044f \u043f\u0440\u0435\u0434\u0430\u0442\u0435\u043b\u0435\u043c \u0438 \u043e\u0442\u043a\u0440\u044b\u043b \u0434\u0432\u0435\u0440\u0438 \u0442\u044e\u0440\u044c\u043c\u044b. \u0412\u0430\u0448\u0430 \u0437\u0430\u0434\u0430\u0447\u0430 \u0443\u043f\u0435\u0447\u044c \u043f\u0440\u0435\u0434\u0430\u0442\u0435\u043b\u0435\u0439 \u0437\u0430 \u0440\u0435\u0448\u0451\u0442\u043a\u0443!",
                "\u0410\u044d\u0440\u043e\u043f\u043e\u0440\u0442 & \u0422\u0435\u0440\u0440\u043e\u0440\u0438\u0441\u0442\u044b \u0437\u0430\u0445\u0432\u0430\u0442\u0438\u043b\u0438 \u0430\u044d\u0440\u043e\u043f\u043e\u0440\u0442. \u0412\u044b \u0434\u043e\u043b\u0436\u043d\u044b \u0432\u0435\u0440\u043d\u0443\u0442\u044c \u043a\u043e\u043d\u0442\u0440\u043e\u043b\u044c \u043d\u0430\u0434 \u043d\u0438\u043c \u0434\u043e \u0442\u043e\u0433\u043e \u0438 \u043e\u0431\u0435\u0441\u043f\u0435\u0447\u0438\u0442\u044c \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u043e\u0441\u0442\u044c \u0441\u0430\u043c\u043e\u043b\u0451\u0442\u0443 \u043f\u0440\u0435\u0437\u0438\u0434\u0435\u043d\u0442\u0430.",
                "\u041c\u0438\u0441\u0441\u0438\u044f \u0422\u041e\u0420 & \u0411\u0430\u0437\u0430 \u041f\u0412\u041e \u0431\u044b\u043b\u0430 \u0437\u0430\u0445\u0432\u0430\u0447\u0435\u043d\u0430! \u0423\u043d\u0438\u0447\u0442\u043e\u0436\u044c\u0442\u0435 \u0432\u0440\u0430\u0433\u043e\u0432 \u0438 \u0432\u043e\u0437\u043e\u0431\u043d\u043e\u0432\u0438\u0442\u0435 \u0440\u0430\u0431\u043e\u0442\u0443 \u0431\u0430\u0437\u044b, \u043f\u043e\u043a\u0430 \u0435\u0449\u0451 \u043d\u0435 \u0441\u043b\u0438\u0448\u043a\u043e\u043c \u043f\u043e\u0437\u0434\u043d\u043e.",
                "\u0420\u0430\u043a\u0435\u0442\u044b & \u0412\u0430\u043c \u043d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u043e \u043e\u0431\u0435\u0437\u0432\u0440\u0435\u0434\u0438\u0442\u044c \u0440\u0430\u043a\u0435\u0442\u044b, \u043d\u0430\u0445\u043e\u0434\u044f\u0449\u0438\u0435\u0441\u044f \u043d\u0430 \u0441\u043a\u043b\u0430\u0434\u0435. \u041f\u0440\u043e\u0431\u0435\u0440\u0438\u0442\u0435\u0441\u044c \u0442\u0443\u0434\u0430, \u043f\u0440\u043e\u0439\u0434\u044f \u0437\u0430\u0449\u0438\u0442\u0443, \u0438 \u0437\u0430\u0439\u043c\u0438\u0442\u0435 \u043a\u043e\u043c\u043d\u0430\u0442\u0443 \u0443\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u044f. \u0421\u0443\u0434\u044c\u0431\u0430 \u0432\u0441\u0435\u0433\u043e \u043c\u0438\u0440\u0430 \u0432 \u0432\u0430\u0448\u0438\u0445 \u0440\u0443\u043a\u0430\u0445!"};
        missionResults = new String[]{"\u041c\u0438\u0441\u0441\u0438\u044f \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u0430!",
                "\u041c\u0438\u0441\u0441\u0438\u044f \u043f\u0440\u043e\u0432\u0430\u043b\u0435\u043d\u0430!"};
        cursorMission = new byte[3];
        // Six missions, mode 0, so the left/right masks 4 and 8 move between missions.
        initCursor(cursorMission, difficultyLabels.length, 0);
        equipMenuItems = new String[]{"\u041e\u0440\u0443\u0436\u0438\u0435",
                "\u0414\u043e\u043f. \u043e\u0440\u0443\u0436\u0438\u0435",
                "\u042d\u043a\u0438\u043f\u0438\u0440\u043e\u0432\u043a\u0430", "\u0411\u0440\u043e\u043d\u044f",
                "\u041d\u0430\u0447\u0430\u0442\u044c"};
        cursorEquip = new byte[3];
        initCursor(cursorEquip, equipMenuItems.length, 1);
        // The same 29 words as defaultItemFlags at start; purchases change itemFlags in place
        // through setItemFlag.
        itemFlags = new short[]{16384, 16384, 2, 1024, 4, 3072, 1024, 6, 16384, 16384, 8, 1024, 2048, 10, 12, 2048, 14,
                3072, 16, 30, 18, 4096, 16384, 16384, 1024, 5120, 16384, 1024, 2048};
        defaultItemFlags = new short[]{16384, 16384, 2, 1024, 4, 3072, 1024, 6, 16384, 16384, 8, 1024, 2048, 10, 12,
                2048, 14, 3072, 16, 30, 18, 4096, 16384, 16384, 1024, 5120, 16384, 1024, 2048};
        // Category 1 is the first equip row's item type.
        shopCategory = 1;
        slotPrimary = -1;
        slotSecondary = -1;
        slotMelee = -1;
        slotWeaponType = 0;
        slotArmor = 0;
        slotGrenade = -1;
        grenadeCount = 0;
        statLabels = new String[][]{{"\u041c\u043e\u0449\u044c", "\u041f\u0443\u043b\u0438", "\u0412\u0435\u0441",
                "\u0414\u0430\u043b\u044c\u043d."}, {"\u0417\u0430\u0449\u0438\u0442\u0430"}};
        shopMessages = new String[]{"\u041f\u0440\u0435\u0434\u043c\u0435\u0442\u044b",
                "\u041d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u0434\u0435\u043d\u0435\u0433!",
                "\u041a\u0443\u043f\u0438\u0442\u044c?",
                "\u0418\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u044c?"};
        // Six places of two ints each; only index 0 of each place is written by setDigit.
        scoreDigits = new int[6][2];
        settingNames = new String[]{"\u0417\u0432\u0443\u043a\u0438", "\u0412\u0438\u0431\u0440\u043e",
                "\u0421\u043b\u043e\u0436\u043d\u043e\u0441\u0442\u044c"};
        soundLabels = new String[]{"\u0412\u043a\u043b.", "\u0412\u044b\u043a\u043b."};
        vibrateLabels = new String[]{"\u0412\u043a\u043b.", "\u0412\u044b\u043a\u043b."};
        difficultyNames = new String[]{"\u041b\u0435\u0433\u043a\u043e", "\u0421\u0440\u0435\u0434\u043d\u0435",
                "\u0421\u043b\u043e\u0436\u043d\u043e"};
        cursorSettings = new byte[3];
        // Three rows by default; refreshSettingsState cuts this to two whenever settings is opened
        // from the pause screen.
        initCursor(cursorSettings, settingNames.length, 1);
        cursorSound5 = new byte[3];
        initCursor(cursorSound5, soundLabels.length, 0);
        cursorVibrate = new byte[3];
        initCursor(cursorVibrate, vibrateLabels.length, 0);
        cursorArmor = new byte[3];
        initCursor(cursorArmor, difficultyNames.length, 0);
        helpTexts = new String[]{"\u041f\u043e\u043c\u043e\u0449\u044c",
                "\u0423\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435: & 4 - \u0432\u043b\u0435\u0432\u043e & 6 - \u0432\u043f\u0440\u0430\u0432\u043e & 2 - \u043f\u0440\u044b\u0433\u043d\u0443\u0442\u044c & 8 - \u043f\u0440\u0438\u0441\u0435\u0441\u0442\u044c & 7 - \u043a\u0443\u0432\u044b\u0440\u043e\u043a \u0432\u043b\u0435\u0432\u043e & 9 - \u043a\u0443\u0432\u044b\u0440\u043e\u043a \u0432\u043f\u0440\u0430\u0432\u043e & 3 - \u0441\u043c\u0435\u043d\u0438\u0442\u044c \u043e\u0440\u0443\u0436\u0438\u0435 & 1 - \u043f\u0435\u0440\u0435\u0437\u0430\u0440\u044f\u0434\u043a\u0430 & 0 - \u0440\u0435\u0436\u0438\u043c \u0433\u0440\u0430\u043d\u0430\u0442\u044b"};
        aboutTexts = new String[]{"\u041e\u0431 \u0438\u0433\u0440\u0435",
                "\u041f\u0435\u0440\u0435\u0432\u043e\u0434 \u043d\u0430 \u0440\u0443\u0441\u0441\u043a\u0438\u0439: & Translator & translators.example, 2008 & Studio - distributors & 000-00000000-000 & www.studio.example&support @ studio.example & & & Producers Project Manager: Alex Doe & main planning: Sam Roe & procedures: Alex Doe has Kim Poe & Art: Lee Moe Jo Noe & test: Pat Loe & Ray Koe (in no particular order) "};
        pauseItems = new String[]{"\u0417\u0430\u0434\u0430\u043d\u0438\u0435",
                "\u041a\u043e\u043d\u0435\u0446 \u043c\u0438\u0441\u0441\u0438\u0438",
                "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438", "\u041f\u043e\u043c\u043e\u0449\u044c"};
        quitTexts = new String[]{"\u0412\u044b\u0445\u043e\u0434",
                "\u041f\u043e\u0441\u043c\u043e\u0442\u0440\u0435\u0442\u044c \u0441\u043f\u0438\u0441\u043e\u043a \u043c\u0438\u0441\u0441\u0438\u0439?"};
        cursorPause = new byte[3];
        initCursor(cursorPause, pauseItems.length, 1);
        missionEndButtons = new String[]{"\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c",
                "\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c \u0438\u0433\u0440\u0443?",
                "\u0412\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u043e",
                "\u041f\u043e\u0437\u0434\u0440\u0430\u0432\u043b\u044f\u0435\u043c!"};
        // Starts true, so the result screen shows the lose banner unless setMissionLost(false) is
        // called first.
        missionLost = true;
        missionStatLabels = new String[]{"\u041c\u0438\u0441\u0441\u0438\u044f",
                "\u0417\u0434\u043e\u0440\u043e\u0432\u044c\u0435",
                "\u041e\u0431\u0435\u0437\u0432\u0440\u0435\u0436\u0435\u043d\u043e", "\u0423\u0431\u0438\u0442\u043e",
                "\u0422\u0440\u0435\u0432\u043e\u0433\u0430:", "\u0420\u0435\u0439\u0442\u0438\u043d\u0433:"};
        AmmoName = new String[]{"USP - \u043f\u0438\u0441\u0442\u043e\u043b\u0435\u0442 \u0441 \u0433\u043b\u0443\u0448\u0438\u0442\u0435\u043b\u0435\u043c",
                "\u0413\u043b\u043e\u043a", "Shaying",
                "228 - \u043f\u0438\u0441\u0442\u043e\u043b\u0435\u0442 \u0441 \u0433\u043b\u0443\u0448\u0438\u0442\u0435\u043b\u0435\u043c",
                "\u041f\u0438\u0441\u0442\u043e\u043b\u0435\u0442 \u0411\u0435\u0440\u0435\u0442\u0442\u0430",
                "FN57 - \u043f\u0438\u0441\u0442\u043e\u043b\u0435\u0442",
                "\u0414\u0440\u043e\u0431\u043e\u0432\u0438\u043a", "\u0414\u0440\u043e\u0431\u043e\u0432\u0438\u043a",
                "mp5 - \u0448\u0442\u0443\u0440\u043c\u043e\u0432\u0430\u044f \u0432\u0438\u043d\u0442\u043e\u0432\u043a\u0430",
                "TMP - \u043f\u0443\u043b\u0435\u043c\u0451\u0442",
                "FN-P90 - \u043f\u0443\u043b\u0435\u043c\u0451\u0442",
                "MAC-10 - \u0448\u0442\u0443\u0440\u043c\u043e\u0432\u0430\u044f \u0432\u0438\u043d\u0442\u043e\u0432\u043a\u0430",
                "UMP4.5 - \u0448\u0442\u0443\u0440\u043c\u043e\u0432\u0430\u044f \u0432\u0438\u043d\u0442\u043e\u0432\u043a\u0430",
                "AK47 - \u0430\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0430\u044f \u0432\u0438\u043d\u0442\u043e\u0432\u043a\u0430",
                "SIG-552 - \u0430\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0430\u044f \u0432\u0438\u043d\u0442\u043e\u0432\u043a\u0430",
                "M4A1 - \u0430\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0430\u044f \u0432\u0438\u043d\u0442\u043e\u0432\u043a\u0430",
                "AUG - \u0430\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0430\u044f \u0432\u0438\u043d\u0442\u043e\u0432\u043a\u0430",
                "Scout - \u0441\u043d\u0430\u0439\u043f\u0435\u0440\u0441\u043a\u0430\u044f \u0432\u0438\u043d\u0442\u043e\u0432\u043a\u0430",
                "AWP - \u0441\u043d\u0430\u0439\u043f\u0435\u0440\u0441\u043a\u0430\u044f \u0432\u0438\u043d\u0442\u043e\u0432\u043a\u0430",
                "G3SG1 - \u0441\u043d\u0430\u0439\u043f\u0435\u0440\u0441\u043a\u0430\u044f \u0432\u0438\u043d\u0442\u043e\u0432\u043a\u0430",
                "SIG-550 - \u0441\u043d\u0430\u0439\u043f\u0435\u0440\u0441\u043a\u0430\u044f \u0432\u0438\u043d\u0442\u043e\u0432\u043a\u0430",
                "M249 - \u043f\u0443\u043b\u0435\u043c\u0451\u0442", "\u0413\u0440\u0430\u043d\u0430\u0442\u044b",
                "\u0428\u0442\u0443\u0440\u043c\u043e\u0432\u043e\u0439 \u043d\u043e\u0436", "Flash-grenade",
                "Electro-grenades", "Qi Pianzhe", "\u0411\u0440\u043e\u043d\u0435\u0436\u0438\u043b\u0435\u0442",
                "\u0411\u0440\u043e\u043d\u0438\u0436\u0438\u043b\u0435\u0442"};
        statsTitles = new String[]{"\u041e\u0447\u043a\u0438",
                "\u041d\u043e\u0432\u043e\u0435 \u0437\u0430\u0434\u0430\u043d\u0438\u0435"};
        summaryLines = new Vector();
        first = true;
        summaryLine = 0;
        // No panel is marked visible yet, but each open flag is true, so the first drawSlideMenus
        // call marks it visible.
        panelVisible = new boolean[]{false, false, false};
        leftPanelOpen = true;
        // Panels start fully out of view at their stop value and slide in: from 36 at 3 px per
        // call the left and top panels reach 0 after 12 calls, the right panel from 50 after 17
        // calls.
        leftPanelOffset = LSTOP_OFFSET;
        topPanelOpen = true;
        topPanelOffset = TSTOP_OFFSET;
        rightPanelOpen = true;
        rightPanelOffset = RSTOP_OFFSET;
    }

    /**
     * Initialize a paged table cursor:
     * [0]=row on page, [1]=page, [2]=page count, [3]=page size,
     * [4]=rows on last page, [5]=header index, [6]=mode.
     */
    private static void initTable(byte[] cursor, int itemCount, int pageSize, byte headerIndex, byte mode) {
        cursor[0] = 0;
        cursor[1] = 0;
        // Page count rounds up: 7 items with page size 3 give 7 / 3 = 2 plus one for the
        // remainder, so 3 pages.
        byte pages = (byte) (itemCount / pageSize);
        if (itemCount % pageSize != 0) {
            pages++;
        }
        cursor[2] = pages;
        cursor[3] = (byte) pageSize;
        // Rows on the last page: 7 items with page size 3 leave 7 % 3 = 1. A count that fills its
        // pages exactly, such as 6, gets a full last page of 3 instead of 0. An item count of 0
        // leaves both page count and last count at 0.
        byte lastCount = (byte) (itemCount % pageSize);
        if (itemCount != 0 && itemCount % pageSize == 0) {
            lastCount = cursor[3];
        }
        cursor[4] = lastCount;
        // Header index -1 means no header row; drawHudSlotsBuf tests for a value of 0 or more.
        cursor[5] = headerIndex;
        cursor[6] = mode;
    }

    /** Re-fit a table cursor to a new item count. */
    private static void updateTable(byte[] cursor, int itemCount) {
        // An empty list leaves nothing to select. Page count 0 is what navigateTable,
        // drawScrollBar and drawHudSlotsBuf test for.
        if (itemCount == 0) {
            cursor[0] = 0;
            cursor[1] = 0;
            cursor[2] = 0;
            cursor[4] = 0;
            return;
        }
        byte oldPages = cursor[2];
        // The list shrank while the cursor sat on the last row of the last page, so the row steps
        // back one, wrapping to the page's bottom row. Example: 3 pages of size 3 with 1 on the
        // last, cursor at page 2 row 0, list shrinks to 6: the row becomes 2.
        if (cursor[1] == cursor[2] - 1 && itemCount < (cursor[2] - 1) * cursor[3] + cursor[4]
                && cursor[0] == cursor[4] - 1) {
            cursor[0] = --cursor[0] < 0 ? (byte) (cursor[3] - 1) : cursor[0];
        }
        byte pages = (byte) (itemCount / cursor[3]);
        if (itemCount % cursor[3] != 0) {
            pages++;
        }
        cursor[2] = pages;
        // When the page count drops and the old last item is gone, the page steps back one too.
        // Continuing the example: pages drop from 3 to 2, the page goes from 2 to 1, and the index
        // 1 * 3 + 2 = 5 is the new last item.
        if (pages < oldPages && itemCount < (oldPages - 1) * cursor[3] + cursor[4]) {
            cursor[1] = --cursor[1] < 0 ? (byte) 0 : cursor[1];
        }
        byte lastCount = (byte) (itemCount % cursor[3]);
        if (itemCount % cursor[3] == 0) {
            lastCount = cursor[3];
        }
        cursor[4] = lastCount;
        // Last check: if the selected index still exceeds (pages - 1) * pageSize + lastCount,
        // initTable rebuilds the cursor at page 0, row 0, keeping its page size, header and mode.
        if (cellIndex(cursor) > (cursor[2] - 1) * cursor[3] + cursor[4]) {
            initTable(cursor, itemCount, cursor[3], cursor[5], cursor[6]);
        }
    }

    /** Move a table cursor; returns -1 on confirm, -2 on back, else 0. */
    private static int navigateTable(byte[] cursor) {
        // Mask 2 moves down. Past the last row of the current page it wraps to row 0 of the next
        // page, and past the last page back to page 0.
        if (KeyInput.isPressed(2)) {
            // An empty table (0 pages) ignores movement so no row is selected.
            if (cursor[2] <= 0) {
                return 0;
            }
            cursor[0]++;
            if (cursor[0] > rowLength(cursor) - 1) {
                cursor[0] = 0;
                cursor[1]++;
                if (cursor[1] > cursor[2] - 1) {
                    cursor[1] = 0;
                }
            }
        } else if (KeyInput.isPressed(1)) {
            if (cursor[2] <= 0) {
                return 0;
            }
            // Mask 1 moves up. Above row 0 it goes to the bottom row of the previous page, or from
            // page 0 to the last row of the last page, whose length is cursor[4].
            cursor[0]--;
            if (cursor[0] < 0) {
                cursor[1]--;
                if (cursor[1] < 0) {
                    cursor[1] = (byte) (cursor[2] - 1);
                    cursor[0] = (byte) (cursor[4] - 1);
                } else {
                    cursor[0] = (byte) (cursor[3] - 1);
                }
            }
        } else {
            // Confirm and back are only checked when no move key was pressed this tick.
            if (KeyInput.isPressed(20480)) {
                return -1;
            }
            if (KeyInput.isPressed(8192)) {
                return -2;
            }
        }
        return 0;
    }

    /** Rows on the cursor's current page. */
    private static byte rowLength(byte[] cursor) {
        // Only the last page may be short: with 7 items and page size 3, page 2 has cursor[4] = 1
        // row.
        if (cursor[1] == cursor[2] - 1) {
            return cursor[4];
        }
        return cursor[3];
    }

    /** Absolute index of the selected table row. */
    private static byte cellIndex(byte[] cursor) {
        // Example: page 1, row 2 with page size 3 gives 1 * 3 + 2 = 5. The byte cast wraps for
        // lists longer than 127 items.
        return (byte) (cursor[1] * cursor[3] + cursor[0]);
    }

    /** Draw a table's scroll bar thumb. */
    private static final void drawScrollBar(Graphics g, int key, int[] rect, byte[] cursor, int barWidth) {
        // The bar fills the rightmost barWidth pixels of rect, full height.
        int x = rect[1] + rect[3] - barWidth;
        int y = rect[2];
        int h = rect[4];
        int total;
        if (cursor[2] <= 0) {
            total = 1;
        } else {
            // Total item count, so each item gets one thumb step. An empty table counts as 1 so
            // the division below is never by zero.
            total = (cursor[2] - 1) * cursor[3] + cursor[4];
        }
        clipRect[1] = x;
        clipRect[2] = y;
        clipRect[3] = barWidth;
        clipRect[4] = h;
        // Thumb height splits the inner height among the items, and step spreads the remaining
        // travel over the others. Example: height 100 with 5 items gives a thumb of 98 / 5 = 19
        // and a step of (98 - 19) / 4 = 19, so the last item puts the thumb 76 px down.
        int thumbH = (rect[4] - 2) / total;
        int step;
        if (total > 1) {
            step = (rect[4] - 2 - thumbH) / (total - 1);
        } else {
            step = thumbH;
        }
        // The thumb is inset 2 px from the bar's left edge and 1 px from its top, and is 2 px
        // narrower.
        x += 2;
        y++;
        int offset = cellIndex(cursor) * step;
        int innerW = barWidth - 2;
        clipRect[1] = x;
        clipRect[2] = y;
        clipRect[3] = innerW;
        // An empty table shows a fixed 13-px thumb at the top instead of one derived from the item
        // count.
        if (cursor[2] <= 0) {
            clipRect[3] = innerW;
            clipRect[4] = 13;
        } else {
            clipRect[2] += offset;
            clipRect[4] = thumbH;
        }
        // drawSprites centres the frame's pieces on clipRect, so the thumb sprite's own size sets
        // what appears; clipRect only fixes the centre.
        drawSprites(g, key, clipRect);
    }

    /** Initialize a simple cursor: [0]=selection, [1]=item count, [2]=mode. */
    private static void initCursor(byte[] cursor, int itemCount, int mode) {
        // Selection starts at row 0; the item count is stored as a byte.
        cursor[0] = 0;
        cursor[1] = (byte) itemCount;
        cursor[2] = (byte) mode;
    }

    /** Move a simple cursor; returns -1 on confirm, -2 on back, else 0. */
    private static int moveCursor(byte[] cursor) {
        int result = 0;
        // Mode 0 steps back with mask 4 and forward with 8, mode 1 with masks 1 and 2. Both wrap:
        // with 6 items, stepping back from 0 gives 5 and forward from 5 gives 0.
        if (cursor[2] == 0 && KeyInput.isPressed(4) || cursor[2] == 1 && KeyInput.isPressed(1)) {
            cursor[0] = --cursor[0] < 0 ? (byte) (cursor[1] - 1) : cursor[0];
        }
        if (cursor[2] == 0 && KeyInput.isPressed(8) || cursor[2] == 1 && KeyInput.isPressed(2)) {
            cursor[0] = ++cursor[0] > cursor[1] - 1 ? (byte) 0 : cursor[0];
        }
        // Confirm wins over back if both are pressed in the same tick, and a move key pressed in
        // that tick has already moved the cursor.
        if (KeyInput.isPressed(20480)) {
            result = -1;
        } else if (KeyInput.isPressed(8192)) {
            result = -2;
        }
        return result;
    }

    /**
     * Load image resources per load phase.
     */
    public static final void loadImages(int stage) {
        try {
            // All slots are cleared first, so images added later by loadImage, such as the result
            // banners, are gone after any stage switch.
            releaseAllImages();
            // Stage 0 loads the menu set (slots 3-9 and 11-18); stage 1 loads the in-game subset
            // (8, 11, 12, 15, 16, 17). Any other stage, such as the 2 used before the credits,
            // only clears the slots.
            if (stage == 0) {
                images[3] = Image.createImage("/bin/c1.png");
                images[4] = Image.createImage("/bin/c2.png");
                images[5] = Image.createImage("/bin/c3.png");
                images[6] = Image.createImage("/bin/c4.png");
                images[7] = Image.createImage("/bin/c5.png");
                images[8] = Image.createImage("/bin/beijing03.png");
                images[9] = Image.createImage("/bin/renwutupian.png");
                images[11] = Image.createImage("/bin/UI002.png");
                images[12] = Image.createImage("/bin/UI001.png");
                images[13] = Image.createImage("/bin/60_zhucaidan.png");
                images[14] = Image.createImage("/bin/60_4shuzi.png");
                images[15] = Image.createImage("/bin/60_UIchaikuai.png");
                images[16] = Image.createImage("/bin/60ui.png");
                images[17] = Image.createImage("/bin/Firearms60.png");
                images[18] = Image.createImage("/bin/c6.png");
            } else if (stage == 1) {
                images[8] = Image.createImage("/bin/beijing03.png");
                images[11] = Image.createImage("/bin/UI002.png");
                images[12] = Image.createImage("/bin/UI001.png");
                images[15] = Image.createImage("/bin/60_UIchaikuai.png");
                images[16] = Image.createImage("/bin/60ui.png");
                images[17] = Image.createImage("/bin/Firearms60.png");
            }
        } catch (Exception e) {
            // A failed load is only logged. Slots loaded before the failure keep their images and
            // later ones stay null, which drawSprites reports when it meets them.
            System.out.println("GameUI:loadImages():ERROR!");
        }
    }

    private static final void loadImage(int imgIndex, String path) {
        try {
            // Loads only into an empty slot, so reopening the result screen while the banner is
            // still held reuses it. The path is /bin/ + name + .png.
            if (images[imgIndex] == null) {
                images[imgIndex] = Image.createImage("/bin/" + path + ".png");
            }
        } catch (Exception e) {
            System.out.println("GameUI:loadImages():ERROR!");
        }
    }

    private static final void releaseImage(int imgIndex) {
        // Dropping the reference lets the image be collected; a later loadImage into this slot
        // loads it again.
        images[imgIndex] = null;
    }

    /**
     * Release all image resources.
     */
    private static final void releaseAllImages() {
        // Clears every one of the 25 slots, including those loadImages does not refill.
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
    }

    private static int[][] getLayout(int key) {
        // Keys are the decimal string of (id << 16) | (state << 8) | frame, so 65536 reads id 1,
        // state 0, frame 0. A frame without layout-rect pieces has no entry and the result is
        // null.
        return (int[][]) layoutCache.get(String.valueOf(key));
    }

    /**
     * Build layout rects for every frame that references layout-rect sprites.
     */
    private static void buildLayoutCache() {
        // The cache maps each frame key to the absolute rects of that frame's layout-rect pieces,
        // in table order, so layout[i] is the i-th rect piece of the frame. Reordering triples in
        // layoutTable shifts every index the screens use.
        layoutCache = new Hashtable();
        Hashtable spriteById = new Hashtable();
        for (int idx = 0; idx < spriteTable.length; idx++) {
            // Only layout-rect entries (image -1) are collected. Their width and height sit at
            // indices 4 and 5, one place later than in image pieces, which keep them at 3 and 4.
            if (spriteTable[idx][0] < 0) {
                spriteById.put(String.valueOf(idx), spriteTable[idx]);
            }
        }
        if (spriteById.size() == 0) {
            return;
        }
        for (int id = 0; id < layoutTable.length; id++) {
            for (int state = 0; state < layoutTable[id].length; state++) {
                for (int frame = 0; frame < layoutTable[id][state].length; frame++) {
                    Vector entries = new Vector();
                    // Each frame row is a run of {sprite, x, y} triples, so a row of 15 shorts
                    // holds 5 pieces.
                    int rowCount = layoutTable[id][state][frame].length / 3;
                    if (rowCount == 0) {
                        rowCount = 1;
                    }
                    for (int slot = 0; slot < rowCount; slot++) {
                        String spriteKey = String.valueOf(layoutTable[id][state][frame][slot * 3]);
                        if (spriteById.containsKey(spriteKey)) {
                            short[] sprite = (short[]) spriteById.get(spriteKey);
                            short imgIdx = sprite[0];
                            short sW = sprite[4];
                            short sH = sprite[5];
                            short offsetX = layoutTable[id][state][frame][slot * 3 + 1];
                            short offsetY = layoutTable[id][state][frame][slot * 3 + 2];
                            // Offsets are relative to the screen centre (88,104) and are turned
                            // into a top-left corner. Example: a 60x20 rect at offset (0,93) gets
                            // x = 0 - 30 + 88 = 58 and y = 93 - 10 + 104 = 187.
                            entries.addElement(new int[]{imgIdx, offsetX - (sW >> 1) + 88, offsetY - (sH >> 1) + 104,
                                    sW, sH});
                        }
                    }
                    // Frames whose pieces are all images get no cache entry.
                    if (entries.size() != 0) {
                        int[][] layoutEntry = new int[entries.size()][5];
                        for (int e = 0; e < layoutEntry.length; e++) {
                            layoutEntry[e] = (int[]) entries.elementAt(e);
                        }
                        // Stored under the same key format drawSprites decodes, so one key can
                        // select both a frame's layout rects and its sprite pieces, as drawPause
                        // does with 786435.
                        layoutCache.put(String.valueOf(id << 16 | state << 8 | frame), layoutEntry);
                    }
                }
            }
        }
    }

    /**
     * Draw a composite frame centred in drawArea.
     */
    private static void drawSprites(Graphics g, int key, int[] drawArea) {
        // The key packs id in bits 16-23, state in bits 8-15 and frame in bits 0-7; 786435 decodes
        // to id 12, state 0, frame 3.
        int id = key >> 16 & 0xff;
        int state = key >> 8 & 0xff;
        int frameID = key >> 0 & 0xff;
        // Pieces are placed around the centre of drawArea, so the same frame can be drawn into any
        // rect; only its centre matters.
        int centreX = drawArea[1] + (drawArea[3] >> 1);
        int centreY = drawArea[2] + (drawArea[4] >> 1);
        short[] pieceIDs = layoutTable[id][state][frameID];
        int count = pieceIDs.length;
        int pos = 0;
        while (pos < count) {
            short subImgID = pieceIDs[pos++];
            short[] dat = spriteTable[subImgID];
            // Layout-rect pieces are skipped here, with their two offset values; they only feed
            // the layout cache.
            if (dat[0] < 0) {
                pos++;
                pos++;
                continue;
            }
            short mirror;
            // An optional sixth field is the transform passed to drawImageRotated; pieces without
            // it use 0.
            if (dat.length > 5) {
                mirror = dat[5];
            } else {
                mirror = 0;
            }
            short curX = pieceIDs[pos++];
            short curY = pieceIDs[pos++];
            // A missing image is only logged with its piece and frame, then still passed on to
            // drawImageRotated.
            if (images[dat[0]] == null) {
                System.out.println("UI image=null! subImgID=" + subImgID);
                System.out.println("\tid=" + id + "  state=" + state + "  frameID=" + frameID);
            }
            // Each offset points from the rect centre to the piece centre, so half the piece size
            // is subtracted to get its top-left corner, which is passed with anchor 20 (TOP |
            // LEFT).
            MainCanvas.drawImageRotated(g, images[dat[0]], dat[1], dat[2], dat[3], dat[4],
                    centreX + curX - (dat[3] >> 1), centreY + curY - (dat[4] >> 1), 20, mirror);
        }
    }

    /**
     * Draw a frame's pieces stretched to a clip rect.
     */
    private static void drawSpritesClipped(Graphics g, int key, int drawX, int drawY, int drawW, int drawH) {
        int id = key >> 16 & 0xff;
        int state = key >> 8 & 0xff;
        int frameID = key >> 0 & 0xff;
        short[] pieceIDs = layoutTable[id][state][frameID];
        int count = pieceIDs.length;
        int pos = 0;
        // Walks the frame's pieces like drawSprites, skipping layout-rect pieces with their
        // offsets.
        while (pos < count) {
            short subImgID = pieceIDs[pos++];
            short[] dat = spriteTable[subImgID];
            if (dat[0] < 0) {
                pos++;
                pos++;
                continue;
            }
            short mirror;
            if (dat.length > 5) {
                mirror = dat[5];
            } else {
                mirror = 0;
            }
            // The frame's offsets are read past but not used; every image piece is drawn at
            // (drawX, drawY).
            pos++;
            pos++;
            if (images[dat[0]] == null) {
                System.out.println("UI image=null! subImgID=" + subImgID);
                System.out.println("\tid=" + id + "  state=" + state + "  frameID=" + frameID);
            }
            g.setClip(drawX, drawY, drawW, drawH);
            // The piece's own width and height are replaced by drawW and drawH, so a bar piece
            // drawn with a smaller width shows only its left part. The shop stat bars and HUD
            // grenade bar use this as a fill gauge.
            MainCanvas.drawImageRotated(g, images[dat[0]], dat[1], dat[2], drawW, drawH, drawX, drawY, 20, mirror);
            // The clip returns to the full 176x208 screen after each piece.
            g.setClip(0, 0, 176, 208);
        }
    }

    /**
     * Draw a frame over the full screen.
     */
    private static void drawSpritesAt(Graphics g, int key) {
        drawSprites(g, key, defaultRect);
    }

    /**
     * Compute the anchor point of a rect for a text anchor.
     */
    private static int[] computeAnchor(int[] rect, int anchor) {
        // Index 0 is x and 1 is y. An anchor not listed here leaves (0,0).
        int[] re = new int[2];
        switch (anchor) {
            case Graphics.VCENTER | Graphics.HCENTER:
                re[0] = rect[1] + (rect[3] >> 1);
                re[1] = rect[2] + (rect[4] >> 1);
                break;
            case Graphics.VCENTER | Graphics.LEFT:
                re[0] = rect[1];
                re[1] = rect[2] + (rect[4] >> 1);
                break;
            case Graphics.VCENTER | Graphics.RIGHT:
                re[0] = rect[1] + rect[3];
                re[1] = rect[2] + (rect[4] >> 1);
                break;
            case Graphics.TOP | Graphics.HCENTER:
                re[0] = rect[1] + (rect[3] >> 1);
                re[1] = rect[2];
                break;
            case Graphics.TOP | Graphics.LEFT:
                re[0] = rect[1];
                re[1] = rect[2];
                break;
            case Graphics.TOP | Graphics.RIGHT:
                re[0] = rect[1] + rect[3];
                re[1] = rect[2];
                break;
            case Graphics.BOTTOM | Graphics.HCENTER:
                re[0] = rect[1] + (rect[3] >> 1);
                re[1] = rect[2] + rect[4];
                break;
            case Graphics.BOTTOM | Graphics.LEFT:
                re[0] = rect[1];
                re[1] = rect[2] + rect[4];
                break;
            case Graphics.BOTTOM | Graphics.RIGHT:
                re[0] = rect[1] + rect[3];
                re[1] = rect[2] + rect[4];
                break;
            case Graphics.BASELINE | Graphics.HCENTER:
                re[0] = rect[1] + (rect[3] >> 1);
                // BASELINE text is placed at the vertical centre plus Fonts.centerOffset, so the
                // baseline anchor can still centre text in the rect.
                re[1] = rect[2] + (rect[4] >> 1) + Fonts.centerOffset;
                break;
            default:
                break;
        }
        return re;
    }

    /**
     * Draw text at anchored position.
     */
    public static final void drawText(Graphics g, String textContent, int[] drawArea, int anchor) {
        // Null text draws nothing and leaves the graphics state as it was.
        if (textContent != null) {
            int[] xy = computeAnchor(drawArea, anchor);
            g.drawString(textContent, xy[0], xy[1], anchor);
        }
    }

    /**
     * Draw text with outline stroke.
     */
    public static final void drawOutlinedText(Graphics g, String text, int[] drawArea, int outlineColor,
            int textColor, int anchor) {
        int[] xy = computeAnchor(drawArea, anchor);
        // The text is drawn four times, one pixel left, right, up and down in outlineColor, then
        // once in textColor on top, which gives a one-pixel outline. The graphics colour is left
        // at textColor.
        g.setColor(outlineColor);
        g.drawString(text, xy[0] - 1, xy[1], anchor);
        g.drawString(text, xy[0] + 1, xy[1], anchor);
        g.drawString(text, xy[0], xy[1] - 1, anchor);
        g.drawString(text, xy[0], xy[1] + 1, anchor);
        g.setColor(textColor);
        g.drawString(text, xy[0], xy[1], anchor);
    }

    /**
     * Draw word-wrapped text within drawArea; '&' forces a line break.
     * Returns the y below the last drawn line.
     */
    public static final int drawWrappedText(Graphics g, String text, int scrollOffset, int[] drawArea, int anchor,
            int outlined) {
        String line = null;
        int w = 0;
        int x = drawArea[1];
        int y = drawArea[2];
        int maxW = drawArea[3];
        int last = 0;
        int lineStart = 0;
        // Width is summed char by char. An '&' ends a line and is not drawn, a char that pushes
        // the width past maxW starts the next line, and the last char flushes whatever remains.
        for (int i = 0; i < text.length(); i++) {
            w += g.getFont().charWidth(text.charAt(i));
            if (text.charAt(i) == '&') {
                // The end index i - 1 + 1 is simply i, so the line stops just before the '&'.
                line = text.substring(lineStart, i - 1 + 1);
                lineStart = i + 1;
                w = 0;
            } else if (w > maxW) {
                // Stepping i back makes the loop read the overflowing char again with the width
                // reset to 0, so it starts the next line.
                i--;
                line = text.substring(lineStart, i + 1);
                w = 0;
                lineStart = i + 1;
            } else if (i == text.length() - 1) {
                line = text.substring(lineStart, i + 1);
                w = 0;
            }
            if (line != null) {
                // Each line is clipped to drawArea, so scrolled lines outside the box are hidden
                // but still advance y.
                g.setClip(drawArea[1], drawArea[2], drawArea[3], drawArea[4]);
                // Only TOP | HCENTER and TOP | LEFT draw anything; any other anchor still advances
                // y, so the return value stays correct.
                switch (anchor) {
                    case Graphics.TOP | Graphics.HCENTER:
                        x = drawArea[1] + drawArea[3] / 2;
                        if (outlined == 0) {
                            g.drawString(line, x, y + scrollOffset, anchor);
                            break;
                        }
                        // A non-zero outlined draws white text with a black outline instead of
                        // using the current colour.
                        drawOutlinedText(g, line, new int[]{0, x, y + scrollOffset, 0, 0}, 0, 0xffffff, anchor);
                        break;
                    case Graphics.TOP | Graphics.LEFT:
                        if (outlined == 0) {
                            g.drawString(line, x, y + scrollOffset, anchor);
                            break;
                        }
                        drawOutlinedText(g, line, new int[]{0, x, y + scrollOffset, 0, 0}, 0, 0xffffff, anchor);
                        break;
                    default:
                        break;
                }
                // Line pitch is font height plus 2. y advances without the scroll offset, so the
                // return value is the unscrolled bottom; callers subtract the box bottom to get
                // the scroll range.
                last = y += Fonts.fontHeight + 2;
                line = null;
                g.setClip(0, 0, 176, 208);
            }
        }
        return last;
    }

    /** Returns -1 on confirm, -2 on back, else 0. */
    private static int pollKeys() {
        if (KeyInput.isPressed(20480)) {
            return -1;
        }
        if (KeyInput.isPressed(8192)) {
            return -2;
        }
        return 0;
    }

    /** Draw a frame count (70 ms per frame) as mm:ss. */
    public static final void drawTimer(Graphics g, Image digitImg, int frames, int[] drawArea, boolean useDigits) {
        // One frame counts as 70 ms and seconds round up. Example: 900 frames are 63000 ms, 63 s,
        // shown as 01:03; a single frame shows 00:01.
        int totalMs = frames * 70;
        int totalSec = totalMs / 1000 + (totalMs % 1000 > 0 ? 1 : 0);
        int minutes = totalSec / 60;
        String minStr = "" + minutes;
        if (minutes < 10) {
            minStr = "0" + minutes;
        }
        int seconds = totalSec % 60;
        String secStr = "" + seconds;
        if (seconds < 10) {
            secStr = "0" + seconds;
        }
        if (useDigits) {
            // drawDigits skips the leading space and places the rest from the right edge, so the
            // space only leaves its cell blank.
            drawDigits(g, digitImg, " " + minStr + ":" + secStr, drawArea, 4, 0);
            return;
        }
        drawOutlinedText(g, " " + minStr + ":" + secStr, drawArea, 0, 0x40f900, Graphics.TOP | Graphics.HCENTER);
    }

    /** Draw digits and ':' from an 11-cell digit strip, right-aligned. */
    public static final void drawDigits(Graphics g, Image digitImg, String digits, int[] drawArea, int align,
            int spacing) {
        // The strip holds 11 equal cells: digits 0-9 then ':' in cell 10.
        int width = digitImg.getWidth() / 11;
        int height = digitImg.getHeight();
        int x = 0;
        int y = 0;
        // Every case right-aligns on drawArea's right edge, with case 5 shifted 5 px further
        // right. Cases 0 and 4 use the top edge, 1 the bottom, 2 and 5 the top plus 5. Other
        // values start from (0,0).
        switch (align) {
            case 0:
                x = drawArea[1] + drawArea[3];
                y = drawArea[2];
                break;
            case 1:
                x = drawArea[1] + drawArea[3];
                y = drawArea[2] + drawArea[4] - height;
                break;
            case 2:
                x = drawArea[1] + drawArea[3];
                y = drawArea[2] + 5;
                break;
            case 4:
                x = drawArea[1] + drawArea[3];
                y = drawArea[2];
                break;
            case 5:
                x = drawArea[1] + drawArea[3] + 5;
                y = drawArea[2] + 5;
                break;
            default:
                break;
        }
        for (int i = digits.length() - 1; i >= 0; i--) {
            int digit;
            switch (digits.charAt(i)) {
                case ' ':
                    continue;
                case ':':
                    digit = 10;
                    break;
                default:
                    digit = digits.charAt(i) - '0';
                    break;
            }
            // Char i goes (length - i) cells left of the right edge. Example: "12" with 8-px
            // cells, no spacing and edge 100 puts '2' at 92 and '1' at 84.
            int left = x - (digits.length() - i) * (width + spacing);
            g.setClip(left, y, width, height);
            // The clip shows one cell while the strip is shifted left by digit * width, so only
            // that digit's cell falls inside the clip.
            g.drawImage(digitImg, left - digit * width, y, Graphics.TOP | Graphics.LEFT);
        }
        // The clip returns to the full screen once all characters are drawn.
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Set the stat source used by the HUD for the current game mode.
     */
    public static final void setStatSources(Player player, PlayerActor crosshair) {
        // Mode 1 replaces only playerStats and other modes only crosshairStats; the other
        // reference keeps whatever was set before, and the HUD getters choose with the same mode
        // test.
        if (MainCanvas.mode == 1) {
            playerStats = player;
            return;
        }
        crosshairStats = crosshair;
    }

    public static final void tickScreen() {
        // The update runs before the increment, so a screen pushed during this update has
        // tickCounter 1 on its first draw.
        onStateUpdate(screenId);
        tickCounter++;
    }

    /**
     * Paint every screen on the stack, bottom first.
     */
    public static final void drawScreenStack(Graphics g) {
        // Every stacked screen draws in full each frame, bottom first. Screens that call
        // drawBackground fill the whole screen black first, so they hide what lies below, while
        // pause and the result screen only dim it.
        for (int i = 0; i <= stackTop; i++) {
            drawMainMenuState(g, screenStack[i]);
        }
    }

    /**
     * Push a screen, or unwind to it if it is already on the stack.
     */
    public static final void pushScreen(int id) {
        // Every push, even back to a screen already on the stack, restarts text scrolling and the
        // tick counter.
        scrollOffset = 0;
        tickCounter = 0;
        boolean found = false;
        // If the id is already stacked, everything above it is dropped instead of pushing a
        // duplicate. Example: stack [0, 4], pushing 0 leaves [0] with prevScreenId -1.
        for (int i = 0; i <= stackTop; i++) {
            if (screenStack[i] == id) {
                found = true;
                stackTop = i;
                screenId = screenStack[stackTop];
                if (stackTop > 0) {
                    prevScreenId = screenStack[stackTop - 1];
                } else {
                    prevScreenId = -1;
                }
                break;
            }
        }
        if (!found) {
            // A new screen goes on top, and the old top becomes prevScreenId.
            prevScreenId = screenId;
            screenId = id;
            stackTop++;
            screenStack[stackTop] = screenId;
        }
        // onStateEnter runs in both cases, so a screen reached through push always re-initialises,
        // for example the shop rebuilds its list.
        onStateEnter(screenId);
    }

    /**
     * Pop screen from stack, returning to previous.
     */
    public static final void popScreen() {
        // Unlike pushScreen, popping does not call onStateEnter on the screen it returns to and
        // keeps tickCounter and scrollOffset. Most callers pop and then push so the new screen
        // still gets its entry hook.
        stackTop--;
        if (stackTop >= 0) {
            screenId = screenStack[stackTop];
            if (stackTop > 0) {
                prevScreenId = screenStack[stackTop - 1];
                return;
            }
            prevScreenId = -1;
            return;
        }
        // Popping an empty stack leaves stackTop at -1 with screenId -1.
        screenId = -1;
        if (stackTop < -1) {
            stackTop = -1;
        }
    }

    private static final void updateMainMenu() {
        // The popup flags are checked before the menu cursor, so menu keys are ignored while a
        // popup is open. The no-save popup closes on confirm or back without further action.
        if (noSavePending) {
            if (KeyInput.isPressed(20480)) {
                noSavePending = false;
                return;
            }
            if (KeyInput.isPressed(8192)) {
                noSavePending = false;
                return;
            }
        } else {
            if (overwritePending) {
                if (KeyInput.isPressed(20480)) {
                    // Confirming the overwrite deletes the saved game record, resets game state
                    // and replaces the main menu with level select.
                    MainCanvas.deleteRecord("RMS_GAME");
                    MainCanvas.resetAll();
                    resetMissionCursor();
                    popScreen();
                    pushScreen(SCREEN_LEVEL_SELECT);
                    overwritePending = false;
                    return;
                }
                if (KeyInput.isPressed(8192)) {
                    overwritePending = false;
                }
                return;
            }
            // Confirming exit pops the menu before MainCanvas.exitGame is called.
            if (exitPending) {
                if (KeyInput.isPressed(20480)) {
                    popScreen();
                    MainCanvas.exitGame();
                    return;
                }
                if (KeyInput.isPressed(8192)) {
                    exitPending = false;
                }
                return;
            }
            // Row 0 checks loadSaveData()[0]: when it is set, the overwrite popup asks first,
            // otherwise play starts fresh. Row 1 loads the saved record when that flag is set and
            // shows the no-save popup otherwise. Rows 2 and 3 stack settings and help on the menu,
            // so their prevScreenId is the main menu. Row 4 replaces the menu with the about
            // screen, and row 5 asks to exit.
            switch (moveCursor(cursorMainMenu)) {
                case -1:
                    switch (cursorMainMenu[0]) {
                        case 0:
                            if (MainCanvas.loadSaveData()[0]) {
                                overwritePending = true;
                                return;
                            }
                            MainCanvas.resetAll();
                            resetMissionCursor();
                            popScreen();
                            pushScreen(SCREEN_LEVEL_SELECT);
                            return;
                        case 1:
                            if (MainCanvas.loadSaveData()[0]) {
                                MainCanvas.loadRecord("RMS_GAME", 1);
                                resetMissionCursor();
                                popScreen();
                                pushScreen(SCREEN_LEVEL_SELECT);
                                return;
                            }
                            noSavePending = true;
                            return;
                        case 2:
                            pushScreen(SCREEN_SETTINGS);
                            return;
                        case 3:
                            pushScreen(SCREEN_HELP);
                            return;
                        case 4:
                            popScreen();
                            pushScreen(SCREEN_ABOUT);
                            return;
                        case 5:
                            exitPending = true;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private static final void drawMainMenu(Graphics g) {
        // 65536 is frame (1,0,0). Its rects 0-5 are the six button areas, 7-12 their labels and 14
        // the spot for the pulse animation.
        int[][] layout = getLayout(65536);
        drawSpritesAt(g, 0);
        drawPulse(g, layout);
        for (int i = 0; i < 6; i++) {
            drawSprites(g, 7, layout[i]);
            g.setColor(0xffffff);
            drawText(g, mainMenuItems[i], layout[7 + i], Graphics.TOP | Graphics.HCENTER);
        }
        // The selected row is drawn again on top with its highlight frame and yellow label.
        drawSprites(g, 8, layout[cursorMainMenu[0]]);
        g.setColor(0xffff00);
        drawText(g, mainMenuItems[cursorMainMenu[0]], layout[7 + cursorMainMenu[0]], Graphics.TOP | Graphics.HCENTER);
        // At most one popup is drawn, checked in the order overwrite, exit, no-save.
        if (overwritePending) {
            drawDialog(g, dialogTexts[0], dialogTexts[1], false);
            return;
        }
        if (exitPending) {
            drawDialog(g, dialogAlerts[0], dialogAlerts[1], false);
            return;
        }
        if (noSavePending) {
            drawDialog(g, dialogTexts[0], dialogTexts[2], false);
        }
    }

    /** Draw a popup with a title and wrapped text, either with two buttons or an "any key" prompt. */
    private static final void drawDialog(Graphics g, String title, String content, boolean isQuit) {
        // Frame (8,0,0): rect 0 is the panel, 1 the title, 2 and 3 the two buttons, 4 and 6 their
        // labels, 5 the body text and 7 the prompt strip.
        int[][] layout = getLayout(524288);
        g.setColor(0x000000);
        g.fillRect(layout[0][1], layout[0][2], layout[0][3], layout[0][4]);
        drawSprites(g, 53, layout[0]);
        if (isQuit) {
            g.setColor(0xffffff);
            g.setFont(Fonts.smallFont);
            drawSprites(g, 54, layout[7]);
            // The prompt blinks: it is hidden on every fourth tick.
            if (tickCounter % 4 != 0) {
                drawText(g,
                        "\u041d\u0430\u0436\u043c\u0438\u0442\u0435 \u043b\u044e\u0431\u0443\u044e \u043a\u043d\u043e\u043f\u043a\u0443",
                        layout[7], Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            // Each button shows its pressed frame while its key mask is down; the left button
            // checks 4096, a bit of the 20480 mask that moveCursor treats as confirm.
            if (KeyInput.isPressed(4096)) {
                drawSprites(g, 50, layout[2]);
            } else {
                drawSprites(g, 51, layout[2]);
            }
            drawOutlinedText(g, dialogButtons[0], layout[4], 0, 0xa29d77, Graphics.TOP | Graphics.HCENTER);
            if (KeyInput.isPressed(8192)) {
                drawSprites(g, 50, layout[3]);
            } else {
                drawSprites(g, 51, layout[3]);
            }
            drawOutlinedText(g, dialogButtons[2], layout[6], 0, 0xa29d77, Graphics.TOP | Graphics.HCENTER);
        }
        // Title in red, body in white wrapped to rect 5 with no scrolling.
        g.setColor(0xff0000);
        drawText(g, title, layout[1], Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xffffff);
        drawWrappedText(g, content, 0, layout[5], Graphics.TOP | Graphics.HCENTER, 0);
    }

    /** Animated highlight cycling through six frames. */
    private static void drawPulse(Graphics g, int[][] layout) {
        // tickCounter % 6 shows pulse frames 1-5 in turn, with nothing drawn on the sixth step.
        switch (tickCounter % 6) {
            case 0:
                return;
            case 1:
                drawSprites(g, 1, layout[14]);
                return;
            case 2:
                drawSprites(g, 2, layout[14]);
                return;
            case 3:
                drawSprites(g, 3, layout[14]);
                return;
            case 4:
                drawSprites(g, 4, layout[14]);
                return;
            case 5:
                drawSprites(g, 5, layout[14]);
                break;
            default:
                break;
        }
    }

    private static final void drawBackground(Graphics g) {
        // Frame (11,0,0) supplies the rect for the background picture.
        int[][] layout = getLayout(720896);
        // The whole screen is filled black with the clip reset, then the caller's colour is
        // restored.
        int oc = g.getColor();
        g.setClip(0, 0, 176, 208);
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 208);
        g.setColor(oc);
        drawSprites(g, 6, layout[1]);
    }

    private static final void drawMenuFrame(Graphics g) {
        int[][] layout = getLayout(131072);
        // Frame (2,0,0): rect 0 is the bottom bar, 1 and 2 the two buttons, 3 and 4 their labels.
        // Each button shows a pressed frame while mask 4096 or 8192 is down.
        drawSprites(g, 14, layout[0]);
        if (KeyInput.isPressed(4096)) {
            drawSprites(g, 11, layout[1]);
        } else {
            drawSprites(g, 10, layout[1]);
        }
        if (KeyInput.isPressed(8192)) {
            drawSprites(g, 13, layout[2]);
        } else {
            drawSprites(g, 12, layout[2]);
        }
        g.setColor(0xffffff);
        g.setClip(0, 0, 176, 208);
        drawText(g, menuFrameLabels[0], layout[3], Graphics.TOP | Graphics.HCENTER);
        drawText(g, menuFrameLabels[1], layout[4], Graphics.TOP | Graphics.HCENTER);
    }

    /** Draw the money panel, with digits or with blank cells. */
    private static final void drawLevelSelect(Graphics g, boolean showGold) {
        // Frame (4,0,0) is the money panel. With digits shown, rects 3-8 take one digit each from
        // splitDigits, and unused leading places get the blank frame 16.
        int[][] layout = getLayout(262144);
        drawSprites(g, 15, layout[0]);
        boolean show = showGold;
        // Negative gold is never split into digits; the panel shows blank cells instead.
        if (MainCanvas.gold < 0) {
            show = false;
        }
        if (show) {
            int[] bitGold = splitDigits(MainCanvas.gold);
            for (int i = 0; i < bitGold.length; i++) {
                if (bitGold[i] == -1) {
                    drawSprites(g, 16, layout[i + 3]);
                } else {
                    drawSprites(g, digitToFrame(bitGold[i]), layout[i + 3]);
                }
            }
            return;
        }
        // Without digits, seven blank cells are drawn starting at rect 2.
        for (int i = 0; i < 7; i++) {
            drawSprites(g, 16, layout[i + 2]);
        }
    }

    /**
     * Split number into six digits, most significant first; -1 for unused places.
     */
    private static final int[] splitDigits(int num) {
        // Example: 4071 gives {-1, -1, 4, 0, 7, 1}. Numbers longer than six digits keep only their
        // lowest six; callers pass values that are not negative.
        int[] bitSper = new int[6];
        String tmp = String.valueOf(num);
        for (int i = 5; i >= 0; i--) {
            if (i < tmp.length()) {
                bitSper[6 - i - 1] = Integer.parseInt("" + tmp.charAt(tmp.length() - 1 - i));
            } else {
                bitSper[6 - i - 1] = -1;
            }
        }
        return bitSper;
    }

    /** Map digit value 0-9 to sprite frame id. */
    private static final int digitToFrame(int num) {
        // Frames run 56-64 for digits 1-9 with 0 at 65; any value outside 0-9 gives frame 0.
        int id = 0;
        switch (num) {
            case 0:
                id = 65;
                break;
            case 1:
                id = 56;
                break;
            case 2:
                id = 57;
                break;
            case 3:
                id = 58;
                break;
            case 4:
                id = 59;
                break;
            case 5:
                id = 60;
                break;
            case 6:
                id = 61;
                break;
            case 7:
                id = 62;
                break;
            case 8:
                id = 63;
                break;
            case 9:
                id = 64;
                break;
            default:
                break;
        }
        return id;
    }

    public static final String getBriefing() {
        // Indexed by the mission chosen on the level select screen.
        return missionBriefings[currentLevel];
    }

    /** Clear all mission progress and equipment. */
    public static final void resetProgress() {
        // Every mission goes back to unplayed, so only mission 0 stays open, and all equipment
        // slots are emptied.
        for (int i = 0; i < levelProgress.length; i++) {
            levelProgress[i] = -1;
        }
        resetSlots();
    }

    private static int getLevelId(int index) {
        return levelIds[index];
    }

    private static int getProgress(int index) {
        return levelProgress[index];
    }

    /**
     * A mission is open if it is the first, already played, or follows a played one.
     */
    public static final boolean isUnlocked(int key) {
        // key serves both as a mission id and as an index into levelProgress; the two agree
        // because levelIds maps each index to itself.
        if (key == levelIds[0]) {
            return true;
        }
        int current = getProgress(key);
        if (current > -1) {
            return true;
        }
        // Example: progress {2, -1, -1, ...} opens mission 1 because mission 0 was played, while
        // mission 2 stays closed.
        int previous = getProgress(key - 1);
        if (previous > -1 && current == -1) {
            return true;
        }
        return false;
    }

    /** Index of the first mission not yet played, or 0. */
    private static final int findFirstIncomplete() {
        // Returns the index right after the first played mission whose successor is unplayed.
        // Example: {3, 1, -1, ...} gives 2. When mission 0 is unplayed or every mission is played,
        // the result is 0.
        int result = 0;
        if (levelProgress[0] < 0) {
            return 0;
        }
        for (int i = 0; i < levelProgress.length; i++) {
            if (i + 1 >= levelProgress.length) {
                result = 0;
                break;
            }
            if (levelProgress[i] >= 0 && levelProgress[i + 1] < 0) {
                result = i + 1;
                break;
            }
        }
        return result;
    }

    private static final void updateMissionCursor() {
        // Called from onStateEnter, so level select always opens on the next mission to play.
        cursorMission[0] = (byte) findFirstIncomplete();
    }

    private static final void drawMission(Graphics g) {
        // Frame (3,0,0): rect 4 holds the mission picture, 9-11 the previous, current and next
        // labels, 12 the rank marks, 5 the briefing, 8 the briefing scroll thumb, and 2, 3, 6, 7
        // the arrow buttons.
        int[][] layout = getLayout(196608);
        byte id = cursorMission[0];
        drawBackground(g);
        drawSprites(g, missionPictureIds[id], layout[4]);
        drawLevelSelect(g, false);
        drawMenuFrame(g);
        drawSprites(g, 17, layout[0]);
        drawSprites(g, 18, layout[1]);
        drawSprites(g, 19, layout[2]);
        drawSprites(g, 21, layout[3]);
        drawSprites(g, 23, layout[6]);
        drawSprites(g, 25, layout[7]);
        int[] vi = missionNeighbors(id);
        for (int i = 0; i < 3; i++) {
            // The middle label, the selected mission, is yellow and its neighbours green.
            g.setColor(i == 1 ? 0xfdf274 : 0x40f900);
            drawText(g, difficultyLabels[vi[i]], layout[i + 9], Graphics.TOP | Graphics.HCENTER);
        }
        // One "I" mark per rank point, 20 px apart, starting half the rect width left of its x.
        if (levelProgress[id] > 0) {
            for (int i = 0; i < levelProgress[id]; i++) {
                drawOutlinedText(g, "I", new int[]{layout[12][0], layout[12][1] - layout[12][3] / 2 + i * 20,
                        layout[12][2], layout[12][3], layout[12][4]}, 0, 0x40f900, Graphics.TOP | Graphics.HCENTER);
            }
        }
        // While the locked popup is open the briefing is not drawn or scrolled.
        if (missionFailed) {
            drawDialog(g, dialogTexts[0], missionResults[1], false);
            return;
        }
        String contentInfo = missionBriefings[id];
        g.setColor(0x40f900);
        // archiveY is how far the wrapped briefing runs past the bottom of its box. Example: text
        // ending at y 300 in a box from y 40 of height 120 gives 140, so scrolling stops at -140.
        int archiveY = drawWrappedText(g, contentInfo, scrollOffset, layout[5], Graphics.TOP | Graphics.LEFT, 0)
                - (layout[5][2] + layout[5][4]);
        // Scrolling happens in the draw method: holding mask 2 scrolls 5 px per frame up to
        // -archiveY, holding mask 1 back to 0.
        if (KeyInput.isHeld(2)) {
            if (scrollOffset > -archiveY) {
                scrollOffset -= 5;
            }
        } else if (KeyInput.isHeld(1) && scrollOffset < 0) {
            scrollOffset += 5;
        }
        // The thumb moves by -scrollOffset * thumbHeight / archiveY. Example: archiveY 100, thumb
        // 20 px and scrollOffset -50 move it 10 px down.
        drawSprites(g, 27, new int[]{0, layout[8][1], layout[8][2] - layout[8][4] / 2 - scrollOffset * layout[8][4]
                / archiveY, layout[8][3], layout[8][4]});
        // The pressed frame of the arrow whose key is down is drawn on top; masks 4 and 8 take
        // priority over 1 and 2.
        if (!KeyInput.isPressed(4) && !KeyInput.isHeld(4)) {
            if (!KeyInput.isPressed(8) && !KeyInput.isHeld(8)) {
                if (!KeyInput.isPressed(1) && !KeyInput.isHeld(1)) {
                    if (KeyInput.isPressed(2) || KeyInput.isHeld(2)) {
                        drawSprites(g, 26, layout[7]);
                    }
                    return;
                }
                drawSprites(g, 24, layout[6]);
                return;
            }
            // Changing mission with mask 4 or 8 resets scrolling, so the next briefing starts at
            // the top.
            scrollOffset = 0;
            drawSprites(g, 22, layout[3]);
            return;
        }
        scrollOffset = 0;
        drawSprites(g, 20, layout[2]);
    }

    /** Previous, current and next mission index, wrapping around. */
    private static final int[] missionNeighbors(int current) {
        // With levelCount 5: 0 gives {5, 0, 1}, 5 gives {4, 5, 0} and 2 gives {1, 2, 3}.
        if (current == 0) {
            return new int[]{levelCount, 0, 1};
        }
        if (current == levelCount) {
            return new int[]{levelCount - 1, levelCount, 0};
        }
        return new int[]{current - 1, current, current + 1};
    }

    private static final void updateMissionSelect() {
        if (missionFailed) {
            if (KeyInput.isPressed(20480)) {
                missionFailed = false;
                return;
            }
            if (KeyInput.isPressed(8192)) {
                missionFailed = false;
                return;
            }
        } else {
            // Back replaces level select with the main menu; confirm opens equip for an open
            // mission or shows the locked popup.
            switch (moveCursor(cursorMission)) {
                case -2:
                    popScreen();
                    pushScreen(SCREEN_MAIN_MENU);
                    break;
                case -1: {
                    int levelId = getLevelId(cursorMission[0]);
                    // Debug.frameStepping skips the unlock check so any mission can be entered.
                    if (Debug.frameStepping) {
                        currentLevel = levelId;
                        System.out.println("level id = " + currentLevel);
                        popScreen();
                        pushScreen(SCREEN_EQUIP);
                        return;
                    }
                    if (isUnlocked(levelId)) {
                        currentLevel = levelId;
                        popScreen();
                        pushScreen(SCREEN_EQUIP);
                        return;
                    }
                    missionFailed = true;
                    return;
                }
                default:
                    break;
            }
        }
    }

    public static final int getGrenadeCount() {
        return grenadeCount;
    }

    private static final void updateEquip() {
        // Back returns to level select. Rows 0-3 open the shop for category row + 1.
        switch (moveCursor(cursorEquip)) {
            case -2:
                popScreen();
                pushScreen(SCREEN_LEVEL_SELECT);
                break;
            case -1:
                // The last item starts the level: equip is popped and MainCanvas.beginLevel gets the
                // level picked on the select screen.
                if (cursorEquip[0] == equipMenuItems.length - 1) {
                    popScreen();
                    MainCanvas.beginLevel(currentLevel);
                    return;
                }
                shopCategory = (byte) (cursorEquip[0] + 1);
                popScreen();
                pushScreen(SCREEN_SHOP);
                return;
            default:
                break;
        }
    }

    /** Advance the equip cursor past a slot that has just been filled. */
    private static final void checkEquipUnlock() {
        // Called right after an item is equipped from the shop. If the row under the cursor now
        // has an item, the cursor moves to the next row, so filling the primary slot moves the
        // cursor to row 1.
        byte slot = cursorEquip[0];
        if (slot == 0) {
            if (slotPrimary >= 0) {
                cursorEquip[0]++;
                return;
            }
        } else if (slot == 1) {
            if (slotSecondary >= 0) {
                cursorEquip[0]++;
                return;
            }
        } else if (slot == 2) {
            if (slotMelee >= 0) {
                cursorEquip[0]++;
                return;
            }
        } else if (slot == 3 && slotGrenade >= 0) {
            cursorEquip[0]++;
        }
    }

    private static final void drawEquip(Graphics g) {
        try {
            // Frame (5,0,0): rects 1-5 are the row backgrounds and 6-10 the row labels.
            int[][] layout = getLayout(327680);
            drawBackground(g);
            drawLevelSelect(g, true);
            drawMenuFrame(g);
            drawSprites(g, 31, layout[0]);
            for (int i = 0; i < 5; i++) {
                if (i == cursorEquip[0]) {
                    drawSprites(g, 29, layout[1 + i]);
                    g.setColor(0xffff00);
                } else {
                    drawSprites(g, 28, layout[1 + i]);
                    g.setColor(0xffffff);
                }
                // Row 4 is always drawn as text; rows 0-3 show the equipped item's picture, or the
                // row label while empty.
                if (i == 4) {
                    drawText(g, equipMenuItems[i], layout[6 + i], Graphics.TOP | Graphics.HCENTER);
                } else {
                    drawEquipSlot(g, i, layout);
                }
            }
        } catch (Exception e) {
            // Any exception is only printed, so a drawing error skips the rest of this screen for
            // that frame.
            e.printStackTrace();
        }
    }

    private static final void drawEquipSlot(Graphics g, int slot, int[][] layout) {
        if (slot == 0) {
            if (slotPrimary != -1) {
                // Frame 30 flashes under the item on every fourth tick, on the selected row only.
                if (tickCounter % 4 == 0 && slot == cursorEquip[0]) {
                    drawSprites(g, 30, layout[1 + slot]);
                }
                drawSprites(g, weaponFrameIds[slotPrimary], layout[1 + slot]);
                return;
            }
            drawText(g, equipMenuItems[slot], layout[6 + slot], Graphics.TOP | Graphics.HCENTER);
            return;
        }
        if (slot == 1) {
            if (slotSecondary != -1) {
                if (tickCounter % 4 == 0 && slot == cursorEquip[0]) {
                    drawSprites(g, 30, layout[1 + slot]);
                }
                drawSprites(g, weaponFrameIds[slotSecondary], layout[1 + slot]);
                return;
            }
            drawText(g, equipMenuItems[slot], layout[6 + slot], Graphics.TOP | Graphics.HCENTER);
            return;
        }
        if (slot == 2) {
            if (slotMelee != -1) {
                if (tickCounter % 4 == 0 && slot == cursorEquip[0]) {
                    drawSprites(g, 30, layout[1 + slot]);
                }
                drawSprites(g, weaponFrameIds[slotMelee], layout[1 + slot]);
                return;
            }
            drawText(g, equipMenuItems[slot], layout[6 + slot], Graphics.TOP | Graphics.HCENTER);
            return;
        }
        if (slot == 3) {
            if (slotGrenade != -1) {
                if (tickCounter % 4 == 0 && slot == cursorEquip[0]) {
                    drawSprites(g, 30, layout[1 + slot]);
                }
                drawSprites(g, weaponFrameIds[slotGrenade], layout[1 + slot]);
                return;
            }
            drawText(g, equipMenuItems[slot], layout[6 + slot], Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** Unpack an item flag word: [0]=state (bits 14-15), [1]=bits 10-13, [2]=bits 0-9. */
    public static final int[] decodeFlags(short[] flags, int weapon) {
        // Example: 3072 (0x0C00) gives state 0, middle field 3, low field 0; 16384 (0x4000) gives
        // state 1. Sign extension of the short does not matter because each field is masked.
        short flag = flags[weapon];
        int[] re = new int[3];
        re[0] = (flag & 0xc000) >> 14;
        re[1] = (flag & 0x3c00) >> 10;
        re[2] = flag & 0x3ff;
        return re;
    }

    private static final int getItemFlag(int weapon) {
        int[] result = decodeFlags(itemFlags, weapon);
        return result[0];
    }

    /** Mark an item as bought (state 2). */
    private static final void setItemFlag(short[] flags, int weapon) {
        int[] re = decodeFlags(flags, weapon);
        // Only the top two bits change; the other two fields are packed back unchanged.
        re[0] = 2;
        // State 2 shifted by 14 sets bit 15, so the stored short is negative; decodeFlags masks it
        // back to 2.
        flags[weapon] = (short) (re[0] << 14 | re[1] << 10 | re[2]);
    }

    private static final void resetSlots() {
        slotPrimary = -1;
        slotSecondary = -1;
        slotMelee = -1;
        slotWeaponType = 0;
        slotArmor = 0;
        slotGrenade = -1;
        grenadeCount = 0;
    }

    public static final short[] getSlots() {
        // Order: primary, secondary, category-3 and category-4 slots; setSlots reads the same
        // order.
        return new short[]{(short) slotPrimary, (short) slotSecondary, (short) slotMelee, (short) slotGrenade};
    }

    public static final void setSlots(short[] slots) {
        slotPrimary = (byte) slots[0];
        slotSecondary = (byte) slots[1];
        slotMelee = (byte) slots[2];
        // slotWeaponType and slotArmor are derived from the category-3 item id: ids 22-25 map to
        // positions 0-3 and to GameData.ammoLimits.
        slotWeaponType = armorIndex(slots[2]);
        if (slotMelee >= 22 && slotMelee <= 25) {
            slotArmor = GameData.ammoLimits[slotMelee - 22];
        } else {
            slotArmor = 0;
        }
        slotGrenade = (byte) slots[3];
    }

    public static final short[] getSlotsWithArmor() {
        // Same order as getSlots with slotArmor inserted fourth.
        return new short[]{(short) slotPrimary, (short) slotSecondary, (short) slotMelee, (short) slotArmor,
                (short) slotGrenade};
    }

    private static final byte armorIndex(short melee) {
        // A positive id is offset by 22 (id 23 gives 1); 0 and -1 give 0.
        if (melee > 0) {
            return (byte) (melee - 22);
        }
        return 0;
    }

    private static final void enterShop() {
        // The cursor is built for zero items, then updateTable sizes it to the real list, leaving
        // row 0 of page 0 selected. Page size 3 matches the three row frames drawShop draws, and
        // header -1 leaves out the column header.
        shopItems = buildShopList(shopCategory);
        cursorShop = new byte[7];
        initTable(cursorShop, 0, 3, (byte) -1, (byte) 2);
        updateShopCursor();
    }

    private static final void refreshShop() {
        // The cursor is not re-fitted here; a purchase changes an item's state but not the number
        // of listed items.
        shopItems = buildShopList(shopCategory);
    }

    private static final void updateShopCursor() {
        updateTable(cursorShop, shopItems.length);
    }

    private static final void updateShop() {
        // While a popup is open only its keys are handled; the list does not move.
        if (shopBusy) {
            if (KeyInput.isPressed(20480)) {
                shopBusy = false;
                // Action 1, the price-too-high popup, only closes on confirm.
                if (pendingAction != 1) {
                    if (pendingAction == 2) {
                        byte selectedIndex = cellIndex(cursorShop);
                        int goodsIndex = getShopItemId(selectedIndex);
                        // Buying moves the item to state 2 and rebuilds the list, so the row now
                        // offers use; the price is then read from the rebuilt list at the same row
                        // and taken from the gold.
                        setItemFlag(itemFlags, goodsIndex);
                        refreshShop();
                        MainCanvas.gold -= getShopPrice(selectedIndex);
                    } else if (pendingAction == 3) {
                        byte selectedIndex = cellIndex(cursorShop);
                        if (shopCategory == 1) {
                            // Using fills the slot of the current category. For categories 3 and 4
                            // the list row also indexes GameData.ammoLimits or grenadeCounts, so
                            // those values follow the list order.
                            slotPrimary = (byte) shopItems[selectedIndex][0];
                        } else if (shopCategory == 2) {
                            slotSecondary = (byte) shopItems[selectedIndex][0];
                        } else if (shopCategory == 3) {
                            slotMelee = (byte) shopItems[selectedIndex][0];
                            slotWeaponType = (byte) selectedIndex;
                            slotArmor = GameData.ammoLimits[selectedIndex];
                        } else if (shopCategory == 4) {
                            slotGrenade = (byte) shopItems[selectedIndex][0];
                            grenadeCount = GameData.grenadeCounts[selectedIndex];
                        }
                        // Shop is replaced by equip, with checkEquipUnlock run in between so the
                        // equip cursor moves on to the next row.
                        popScreen();
                        checkEquipUnlock();
                        pushScreen(SCREEN_EQUIP);
                    }
                }
                // Every confirm in a popup ends the pending action.
                pendingAction = 0;
            }
            // Back closes the popup without acting.
            if (KeyInput.isPressed(8192)) {
                shopBusy = false;
                return;
            }
        } else {
            switch (navigateTable(cursorShop)) {
                case -2:
                    popScreen();
                    pushScreen(SCREEN_EQUIP);
                    break;
                case -1: {
                    byte selectedIndex = cellIndex(cursorShop);
                    // A state-1 item opens the buy popup, or the price-too-high popup when its
                    // price exceeds the gold; a state-2 item opens the use popup.
                    int buyState = getShopStat(selectedIndex);
                    if (buyState == 1) {
                        shopBusy = true;
                        if (shopItems[selectedIndex][1] > MainCanvas.gold) {
                            pendingAction = 1;
                            return;
                        }
                        pendingAction = 2;
                        return;
                    }
                    if (buyState == 2) {
                        shopBusy = true;
                        pendingAction = 3;
                        return;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /** Draw the stat bars of the selected shop item. */
    private static final void drawShopStats(Graphics g, int[][] layout, int itemId) {
        // Category 4 shows one bar from itemData field 7. Bars are percentages of the rect width:
        // value 60 on a 50-px bar fills 30 px.
        if (shopCategory == 4) {
            g.setColor(0xffffff);
            drawText(g, statLabels[1][0], layout[13], Graphics.TOP | Graphics.HCENTER);
            short value = GameData.itemData[itemId][7];
            int x = layout[17][1];
            int y = layout[17][2];
            int h = layout[17][4];
            int w = layout[17][3] * value / 100;
            g.setClip(x, y, w, h);
            drawSpritesClipped(g, 46, x, y, w, h);
            g.setClip(0, 0, 176, 208);
            return;
        }
        // Other categories show four bars, from itemData fields 7, 4 and 5 as percentages and
        // field 10 on a 0-10 scale.
        for (int i = 0; i < 4; i++) {
            g.setColor(0xffffff);
            drawText(g, statLabels[0][i], layout[13 + i], Graphics.TOP | Graphics.HCENTER);
            g.setClip(0, 0, 176, 208);
            int x = layout[17 + i][1];
            int y = layout[17 + i][2];
            int h = layout[17 + i][4];
            int w = 0;
            if (i == 0) {
                short value = GameData.itemData[itemId][7];
                w = layout[17 + i][3] * value / 100;
            } else if (i == 1) {
                short value = GameData.itemData[itemId][4];
                w = layout[17 + i][3] * value / 100;
            } else if (i == 2) {
                short value = GameData.itemData[itemId][5];
                w = layout[17 + i][3] * value / 100;
            } else if (i == 3) {
                // The last bar is inverted: field value 3 fills 7/10 of the width.
                int value = 10 - GameData.itemData[itemId][10];
                w = layout[17 + i][3] * value / 10;
            }
            g.setClip(x, y, w, h);
            drawSpritesClipped(g, 46, x, y, w, h);
            g.setClip(0, 0, 176, 208);
        }
    }

    private static final void drawShop(Graphics g) {
        // Frame (10,0,0): rect 23 holds the list, 8 its scroll bar, 21 the price, 22 the
        // description, 12 the description thumb, and 13-20 the stat labels and bars.
        int[][] layout = getLayout(655360);
        drawBackground(g);
        drawLevelSelect(g, true);
        drawMenuFrame(g);
        drawSprites(g, 34, layout[0]);
        drawSprites(g, 35, layout[1]);
        for (int i = 0; i < 3; i++) {
            if (i == cursorShop[0]) {
                drawSprites(g, 33, layout[i + 2]);
            } else {
                drawSprites(g, 32, layout[i + 2]);
            }
        }
        drawSprites(g, 38, layout[7]);
        drawSprites(g, 40, layout[9]);
        drawSprites(g, 43, layout[10]);
        drawSprites(g, 41, layout[11]);
        drawHudSlotsBuf(g, cursorShop, layout[23]);
        drawScrollBar(g, 39, layout[8], cursorShop, 12);
        // Price, description and stats all follow the selected list row.
        byte selectedIndex = cellIndex(cursorShop);
        g.setColor(0xffffff);
        drawText(g, "$" + getShopPrice(selectedIndex), layout[21], Graphics.TOP | Graphics.HCENTER);
        int itemId = getShopItemId(selectedIndex);
        int archiveY = drawWrappedText(g, GameData.itemDesc[itemId], scrollOffset, layout[22],
                Graphics.TOP | Graphics.LEFT, 0) - (layout[22][2] + layout[22][4]);
        // This thumb moves along x rather than y, by -scrollOffset * thumbWidth / archiveY.
        drawSprites(g, 45, new int[]{0, layout[12][1] - layout[12][3] / 2 - scrollOffset * layout[12][3] / archiveY,
                layout[12][2], layout[12][3], layout[12][4]});
        drawShopStats(g, layout, itemId);
        // While a popup is open the description does not scroll.
        if (shopBusy) {
            drawDialog(g, shopMessages[0], shopMessages[pendingAction], false);
            return;
        }
        // The description scrolls while mask 8 or 4 is held, since masks 1 and 2 move the list.
        if (KeyInput.isHeld(8)) {
            if (scrollOffset > -archiveY) {
                scrollOffset -= 5;
            }
        } else if (KeyInput.isHeld(4) && scrollOffset < 0) {
            scrollOffset += 5;
        }
        // Moving the list with mask 1 or 2 resets the description scroll; the arrow whose key is
        // down is drawn pressed.
        if (!KeyInput.isPressed(4) && !KeyInput.isHeld(4)) {
            if (!KeyInput.isPressed(8) && !KeyInput.isHeld(8)) {
                if (!KeyInput.isPressed(1) && !KeyInput.isHeld(1)) {
                    if (KeyInput.isPressed(2) || KeyInput.isHeld(2)) {
                        scrollOffset = 0;
                        drawSprites(g, 37, layout[1]);
                    }
                    return;
                }
                scrollOffset = 0;
                drawSprites(g, 36, layout[0]);
                return;
            }
            drawSprites(g, 44, layout[11]);
            return;
        }
        drawSprites(g, 42, layout[10]);
    }

    private static final int getShopItemId(int selectedIndex) {
        short re = 0;
        // A null list reads as item 0, price 0 and state 0.
        if (shopItems != null) {
            re = shopItems[selectedIndex][0];
        }
        return re;
    }

    private static final int getShopPrice(int selectedIndex) {
        short re = 0;
        if (shopItems != null) {
            re = shopItems[selectedIndex][1];
        }
        return re;
    }

    private static final int getShopStat(int selectedIndex) {
        short result = 0;
        if (shopItems != null) {
            result = shopItems[selectedIndex][2];
        }
        return result;
    }

    /** Collect {item id, price, state} of every available item in a category. */
    private static final short[][] buildShopList(byte category) {
        Vector list = new Vector();
        // Walks all 29 item ids in order, so entries keep id order within the category.
        for (int i = 0; i < 29; i++) {
            int[] flags = decodeFlags(itemFlags, i);
            // Debug.frameStepping lists every item as bought.
            if (Debug.frameStepping) {
                flags[0] = 2;
            }
            if (flags[0] != 0) {
                short[] weapon = GameData.itemData[i];
                short[] shopItem = new short[3];
                byte weaponType = (byte) weapon[0];
                if (weaponType == category) {
                    // Each entry is {itemData[i][1], itemData[i][3], state}: field 1 is the id
                    // that is equipped and drawn, field 3 the price.
                    shopItem[0] = weapon[1];
                    shopItem[1] = weapon[3];
                    shopItem[2] = (short) flags[0];
                    list.addElement(shopItem);
                }
            }
        }
        short[][] result = new short[list.size()][];
        for (int j = 0; j < list.size(); j++) {
            result[j] = (short[]) list.elementAt(j);
        }
        return result;
    }

    private static final void resetMissionCursor() {
        // Selection returns to mission 0; the following push of level select then moves it to the
        // first unplayed mission through onStateEnter.
        cursorMission = new byte[3];
        initCursor(cursorMission, difficultyLabels.length, 0);
    }

    public static final void setScore(int current, int max) {
        // Once scoreSign is non-zero, later calls use lastScore in place of current.
        if (scoreSign != 0) {
            current = lastScore;
        }
        // 1 below max, -1 above, 0 equal; when equal, the digits are left as they were.
        scoreSign = (byte) (current < max ? 1 : current > max ? -1 : 0);
        if (scoreSign == 0) {
            return;
        }
        String scoreStr = String.valueOf(current);
        // Writes the six lowest decimal digits, units first, into scoreDigits[i][0], with 0 in
        // missing places. Example: 305 gives 5, 0, 3, 0, 0, 0.
        for (int i = 0; i < 6; i++) {
            if (i < scoreStr.length()) {
                setDigit(scoreDigits[i], Integer.parseInt("" + scoreStr.charAt(scoreStr.length() - 1 - i)));
            } else {
                setDigit(scoreDigits[i], 0);
            }
        }
    }

    public static final void setDigit(int[] out, int v) {
        out[0] = v;
    }

    /** Draw a paged item list with optional column headers. */
    private static final void drawHudSlotsBuf(Graphics g, byte[] cursor, int[] rect) {
        // Draws the current page of a paged list into rect; the shop list is drawn this way.
        g.getColor();
        cellRect[0] = rect[0];
        cellRect[1] = rect[1];
        cellRect[2] = rect[2];
        cellRect[3] = rect[3];
        cellRect[4] = rect[4];
        // A header index of 0 or more draws a header row from columnNames and moves the rows down
        // by one font height.
        if (cursor[5] >= 0) {
            if (columnNames != null) {
                String[] header = columnNames[cursor[5]];
                labelRect[0] = cellRect[0];
                labelRect[1] = cellRect[1];
                labelRect[2] = cellRect[2];
                // The header labels use a box 25 px narrower than the list.
                labelRect[3] = cellRect[3] - 12 - 13;
                labelRect[4] = cellRect[4];
                g.setColor(0xffffff);
                drawText(g, header[0], labelRect, Graphics.TOP | Graphics.LEFT);
                drawText(g, header[1], labelRect, Graphics.TOP | Graphics.RIGHT);
                // The third header is right-aligned left of the second: its box shrinks by the
                // header's width plus one wide character, or by labelMinWidth when that is larger.
                labelRect[3] -= Fonts.smallFont.stringWidth(header[2]) > labelMinWidth
                        ? Fonts.smallFont.stringWidth(header[2]) + Fonts.wideCharWidth : labelMinWidth;
                drawText(g, header[2], labelRect, Graphics.TOP | Graphics.RIGHT);
            }
            cellRect[2] += Fonts.fontHeight;
            cellRect[4] -= Fonts.fontHeight;
        }
        // An empty list draws one centred string instead of rows.
        if (cursor[2] <= 0) {
            g.setColor(0xffffff);
            drawText(g, "\u0412\u043e\u0437\u0434\u0443\u0445", cellRect, Graphics.BASELINE | Graphics.HCENTER);
            return;
        }
        innerRect[1] = cellRect[1];
        innerRect[2] = cellRect[2];
        innerRect[3] = cellRect[3];
        innerRect[4] = cellRect[4];
        // Rows run from page * pageSize through that plus rowLength - 1; each following row is
        // drawn innerRect[4] pixels lower, and row j is selected when it equals cursor[0].
        int startItem = cursor[1] * cursor[3];
        int lastItem = startItem + rowLength(cursor) - 1;
        for (int i = startItem, j = 0; i <= lastItem; i++, j++) {
            int itemId = getShopItemId(i);
            drawCell(g, cursor, innerRect, itemId, cursor[0] == j);
            innerRect[2] += innerRect[4];
        }
    }

    /** Draw one list row; unselected rows are dimmed. */
    private static final void drawCell(Graphics g, byte[] cursor, int[] rect, int itemId, boolean selected) {
        // The shared scratch arrays are cleared so values from the previous row do not carry over.
        for (int i = labelParams.length - 1; i >= 0; i--) {
            labelParams[i] = 0;
        }
        for (int i = cellTexts.length - 1; i >= 0; i--) {
            cellTexts[i] = null;
        }
        // Only the shop cursor fills in the row: the item picture from weaponFrameIds, plus
        // overlay frame 70 while the item is still in state 1.
        for (int j = 0; j < cursorShop.length; j++) {
            if (cursor == cursorShop) {
                cellTexts[0] = "\u041f\u0438\u0441\u0442\u043e\u043b\u0435\u0442";
                labelParams[0] = weaponFrameIds[itemId];
                labelParams[1] = 70;
                labelParams[2] = getItemFlag(itemId);
                break;
            }
        }
        if (cellTexts[0] != null) {
            drawSprites(g, labelParams[0], rect);
            if (labelParams[2] == 1) {
                drawSprites(g, labelParams[1], new int[]{rect[0], rect[1], rect[2], rect[3], rect[4]});
            }
        }
        if (selected) {
            return;
        }
        g.setColor(0x1d4d5b);
        // Unselected rows are dimmed by MathUtil.fillAlpha over the row, inset 2 px on each side.
        MathUtil.fillAlpha(g, rect[1] + 2, rect[2] + 2, rect[3] - 4, rect[4] - 4, Integer.MIN_VALUE);
    }

    private static final void refreshSettingsState() {
        // The cursors are loaded from the live MainCanvas settings each time the screen opens, so
        // backing out discards changes.
        cursorSound5[0] = MainCanvas.soundOn ? (byte) 0 : (byte) 1;
        cursorVibrate[0] = MainCanvas.vibrateOn ? (byte) 0 : (byte) 1;
        cursorArmor[0] = (byte) MainCanvas.difficulty;
        // Difficulty can only be changed from the main menu, not from the pause menu.
        if (prevScreenId == SCREEN_PAUSE) {
            cursorSettings[1] = 2;
            // A cursor left on the difficulty row by the main menu goes to the first row.
            if (cursorSettings[0] > 1) {
                cursorSettings[0] = 0;
            }
            return;
        }
        // From the main menu all three rows, difficulty included, are shown.
        cursorSettings[1] = 3;
    }

    private static final void updateSettings() {
        // moveCursor runs on both the row cursor and the current row's option cursor in the same
        // tick. The rows move with masks 1 and 2, the options with 4 and 8, and the confirm or
        // back result comes from the option cursor.
        int key = moveCursor(cursorSettings);
        switch (cursorSettings[0]) {
            case 0:
                key = moveCursor(cursorSound5);
                break;
            case 1:
                key = moveCursor(cursorVibrate);
                break;
            case 2:
                key = moveCursor(cursorArmor);
                break;
            default:
                break;
        }
        switch (key) {
            case -2:
                // Back returns to the screen settings was opened from, without saving.
                if (prevScreenId == SCREEN_MAIN_MENU) {
                    popScreen();
                    pushScreen(SCREEN_MAIN_MENU);
                    return;
                }
                popScreen();
                pushScreen(SCREEN_PAUSE);
                break;
            case -1: {
                // Confirm applies all three options, saves the config record and returns to the
                // screen settings was opened from.
                MainCanvas.soundOn = cursorSound5[0] == 0;
                MainCanvas.vibrateOn = cursorVibrate[0] == 0;
                MainCanvas.difficulty = cursorArmor[0];
                switch (cursorSound5[0]) {
                    case 0:
                        // Music restarts only when coming from the main menu; in a paused game
                        // resuming from pause plays the stopped sound again.
                        if (prevScreenId == SCREEN_MAIN_MENU) {
                            SoundPlayer.play(0, -1);
                        }
                        break;
                    case 1:
                        SoundPlayer.pause();
                        break;
                    default:
                        break;
                }
                switch (cursorVibrate[0]) {
                    case 0:
                        // Turning vibration on vibrates the device once for 1000 ms as feedback.
                        Display.getDisplay(CMIDlet.instance).vibrate(1000);
                        MainCanvas.vibrateOn = true;
                        break;
                    case 1:
                        MainCanvas.vibrateOn = false;
                        break;
                    default:
                        break;
                }
                MainCanvas.saveRecord("RMS_CONFIG", 1);
                if (prevScreenId == SCREEN_MAIN_MENU) {
                    popScreen();
                    pushScreen(SCREEN_MAIN_MENU);
                    return;
                }
                popScreen();
                pushScreen(SCREEN_PAUSE);
                return;
            }
            default:
                break;
        }
    }

    private static final void drawSettings(Graphics g) {
        drawBackground(g);
        drawMenuFrame(g);
        drawLevelSelect(g, false);
        // Frame (9,0,0): rects 0-2 are the row labels, 3-5 row markers, 6-7 sound options, 8-9
        // vibration options and 10-12 difficulty options.
        int[][] layout = getLayout(589824);
        // Only cursorSettings[1] rows are drawn: two when opened from pause.
        for (int i = 0; i < cursorSettings[1]; i++) {
            if (i == cursorSettings[0]) {
                drawSprites(g, 48, layout[i + 3]);
                drawSprites(g, 29, layout[i]);
                drawOutlinedText(g, settingNames[i], layout[i], 0, 0xa29d77, Graphics.BASELINE | Graphics.HCENTER);
            } else {
                drawSprites(g, 47, layout[i + 3]);
                drawSprites(g, 28, layout[i]);
                drawOutlinedText(g, settingNames[i], layout[i], 0, 0xa29d77, Graphics.BASELINE | Graphics.HCENTER);
            }
        }
        for (int i = 0; i < soundLabels.length; i++) {
            if (i == cursorSound5[0]) {
                drawSprites(g, 50, layout[i + 6]);
                drawOutlinedText(g, soundLabels[i], layout[i + 6], 0, 0x40f900, Graphics.BASELINE | Graphics.HCENTER);
            } else {
                drawSprites(g, 51, layout[i + 6]);
                drawOutlinedText(g, soundLabels[i], layout[i + 6], 0, 0xa29d77, Graphics.BASELINE | Graphics.HCENTER);
            }
        }
        for (int i = 0; i < vibrateLabels.length; i++) {
            if (i == cursorVibrate[0]) {
                drawSprites(g, 50, layout[i + 8]);
                drawOutlinedText(g, vibrateLabels[i], layout[i + 8], 0, 0x40f900,
                        Graphics.BASELINE | Graphics.HCENTER);
            } else {
                drawSprites(g, 51, layout[i + 8]);
                drawOutlinedText(g, vibrateLabels[i], layout[i + 8], 0, 0xa29d77,
                        Graphics.BASELINE | Graphics.HCENTER);
            }
        }
        // Difficulty options are drawn only when settings was opened from the main menu.
        if (prevScreenId == SCREEN_MAIN_MENU) {
            for (int i = 0; i < difficultyNames.length; i++) {
                if (i == cursorArmor[0]) {
                    drawSprites(g, 50, layout[i + 10]);
                    drawOutlinedText(g, difficultyNames[i], layout[i + 10], 0, 0x40f900,
                            Graphics.BASELINE | Graphics.HCENTER);
                } else {
                    drawSprites(g, 51, layout[i + 10]);
                    drawOutlinedText(g, difficultyNames[i], layout[i + 10], 0, 0xa29d77,
                            Graphics.BASELINE | Graphics.HCENTER);
                }
            }
        }
    }

    private static final void updateHelp() {
        // Only back does anything, returning to the main menu or pause, whichever help was opened
        // from.
        switch (pollKeys()) {
            case -2:
                if (prevScreenId == SCREEN_MAIN_MENU) {
                    popScreen();
                    pushScreen(SCREEN_MAIN_MENU);
                    return;
                }
                popScreen();
                pushScreen(SCREEN_PAUSE);
                break;
            default:
                break;
        }
    }

    private static final void drawHelp(Graphics g) {
        // Help and about share frame (6,0,0): rect 0 is the title, 1 the back button, 2 the text
        // box and 3 the scroll thumb.
        int[][] layout = getLayout(393216);
        drawBackground(g);
        drawLevelSelect(g, false);
        drawSprites(g, 49, layout[0]);
        drawOutlinedText(g, helpTexts[0], layout[0], 0, 0x40f900, Graphics.TOP | Graphics.HCENTER);
        if (KeyInput.isPressed(8192)) {
            drawSprites(g, 50, layout[1]);
        } else {
            drawSprites(g, 51, layout[1]);
        }
        drawOutlinedText(g, dialogButtons[1], layout[1], 0, 0xa29d77, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0x40f900);
        // Same scrolling scheme as the mission briefing: masks 2 and 1 held scroll 5 px per frame
        // within the text's overflow.
        int archiveY = drawWrappedText(g, helpTexts[1], scrollOffset, layout[2], Graphics.TOP | Graphics.LEFT, 0)
                - (layout[2][2] + layout[2][4]);
        if (KeyInput.isHeld(2)) {
            if (scrollOffset > -archiveY) {
                scrollOffset -= 5;
            }
        } else if (KeyInput.isHeld(1) && scrollOffset < 0) {
            scrollOffset += 5;
        }
        drawSprites(g, 39, new int[]{0, layout[3][1], layout[3][2] - layout[3][4] / 2 - scrollOffset * layout[3][4]
                / archiveY, layout[3][3], layout[3][4]});
    }

    private static final void updateAbout() {
        // About always returns to the main menu, since it replaced the menu instead of stacking on
        // it.
        switch (pollKeys()) {
            case -2:
                popScreen();
                pushScreen(SCREEN_MAIN_MENU);
                break;
            default:
                break;
        }
    }

    private static final void drawAbout(Graphics g) {
        int[][] layout = getLayout(393216);
        drawBackground(g);
        drawLevelSelect(g, false);
        drawSprites(g, 49, layout[0]);
        drawOutlinedText(g, aboutTexts[0], layout[0], 0, 0x40f900, Graphics.TOP | Graphics.HCENTER);
        if (KeyInput.isPressed(8192)) {
            drawSprites(g, 50, layout[1]);
        } else {
            drawSprites(g, 51, layout[1]);
        }
        // The back label goes in rect 4 here, while help puts it in rect 1.
        drawOutlinedText(g, dialogButtons[1], layout[4], 0, 0xa29d77, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0x40f900);
        int archiveY = drawWrappedText(g, aboutTexts[1], scrollOffset, layout[2], Graphics.TOP | Graphics.LEFT, 0)
                - (layout[2][2] + layout[2][4]);
        if (KeyInput.isHeld(2)) {
            if (scrollOffset > -archiveY) {
                scrollOffset -= 5;
            }
        } else if (KeyInput.isHeld(1) && scrollOffset < 0) {
            scrollOffset += 5;
        }
        drawSprites(g, 39, new int[]{0, layout[3][1], layout[3][2] - layout[3][4] / 2 - scrollOffset * layout[3][4]
                / archiveY, layout[3][3], layout[3][4]});
    }

    /**
     * Draw the mission task panel, optionally with an "any key" prompt.
     */
    public static final void drawMissionPanel(Graphics g, String taskContent, boolean isFocus) {
        // Frame (7,0,0), shared with the summary: rect 0 is a translucent panel, 2 the title, 4
        // the task text drawn outlined, and 1 and 3 the prompt strip and text.
        int[][] layout = getLayout(458752);
        MathUtil.fillAlpha(g, layout[0][1], layout[0][2], layout[0][3], layout[0][4], 0x55537a06);
        drawSprites(g, 52, layout[0]);
        g.setColor(0x40f900);
        // The large font is used for the title, and g is left with the small font set.
        g.setFont(Fonts.largeFont);
        drawOutlinedText(g, "\u0417\u0430\u0434\u0430\u043d\u0438\u0435", layout[2], 0, 0x40f900,
                Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xffffff);
        g.setFont(Fonts.smallFont);
        drawWrappedText(g, taskContent, 0, layout[4], Graphics.TOP | Graphics.HCENTER, 1);
        if (isFocus) {
            drawSprites(g, 54, layout[1]);
            if (tickCounter % 4 != 0) {
                drawText(g,
                        "\u041d\u0430\u0436\u043c\u0438\u0442\u0435 \u043b\u044e\u0431\u0443\u044e \u043a\u043d\u043e\u043f\u043a\u0443",
                        layout[3], Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    private static final void updatePause() {
        // Confirming the end-mission popup reloads the stage-0 images, releases the game and opens
        // level select.
        if (pauseConfirm) {
            if (KeyInput.isPressed(20480)) {
                pauseConfirm = false;
                loadImages(0);
                popScreen();
                MainCanvas.releaseGame();
                pushScreen(SCREEN_LEVEL_SELECT);
                return;
            }
            if (KeyInput.isPressed(8192)) {
                pauseConfirm = false;
            }
            return;
        }
        switch (moveCursor(cursorPause)) {
            // Back and row 0 both close pause, set MainCanvas state 4 and resume the stopped
            // sound.
            case -2:
                popScreen();
                MainCanvas.setState(4);
                SoundPlayer.play(SoundPlayer.stoppedSound, SoundPlayer.stoppedLoops);
                break;
            case -1:
                switch (cursorPause[0]) {
                    case 0:
                        popScreen();
                        MainCanvas.setState(4);
                        SoundPlayer.play(SoundPlayer.stoppedSound, SoundPlayer.stoppedLoops);
                        break;
                    case 1:
                        // Row 1 only raises the confirmation popup; the game ends when it is
                        // confirmed.
                        pauseConfirm = true;
                        break;
                    case 2:
                        // Settings and help stack on pause, so their prevScreenId is SCREEN_PAUSE,
                        // which limits settings to two rows and makes back return here.
                        pushScreen(SCREEN_SETTINGS);
                        break;
                    case 3:
                        pushScreen(SCREEN_HELP);
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    private static final void drawPause(Graphics g) {
        // 786435 decodes to frame (12,0,3), and the same key selects both its layout rects and its
        // sprite pieces.
        int[][] layout = getLayout(786435);
        MathUtil.fillAlpha(g, layout[0][1], layout[0][2], layout[0][3], layout[0][4], 0x55537a06);
        drawSprites(g, 786435, layout[0]);
        for (int i = 0; i < pauseItems.length; i++) {
            g.setColor(0xffffff);
            if (i == cursorPause[0]) {
                g.setColor(0x40f900);
            }
            drawText(g, pauseItems[i], layout[2 + i], Graphics.TOP | Graphics.HCENTER);
        }
        // The confirmation popup is drawn before the pause title, so the title stays on top of it.
        if (pauseConfirm) {
            drawDialog(g, quitTexts[0], quitTexts[1], false);
        }
        drawOutlinedText(g, "\u041f\u0430\u0443\u0437\u0430", layout[1], 0, 0x40f900, Graphics.TOP | Graphics.HCENTER);
    }

    /** Load the banner image of the result screen. */
    private static final void loadResultBanner() {
        // Slot 21 is used when missionLost, else 22. drawResult and updateResult use the same
        // mapping and release the same slot.
        if (missionLost) {
            // Slot 21 is filled only if empty; loadImage builds the path from the name.
            loadImage(21, "lose");
            return;
        }
        loadImage(22, "win");
    }

    private static final void updateResult() {
        // The missionLost branch reads the two dialog keys; the other branch leaves on any key.
        if (missionLost) {
            if (KeyInput.isPressed(20480)) {
                // Confirm on a lost mission restores actor data, reloads image set 1 and sets
                // MainCanvas state 4; back ends the game and returns to level select. The banner
                // slot is released either way.
                MainCanvas.restoreActorData();
                releaseImage(21);
                MainCanvas.loadImageSet(1);
                MainCanvas.setState(4);
                return;
            }
            if (KeyInput.isPressed(8192)) {
                popScreen();
                releaseImage(21);
                MainCanvas.stopGame();
                pushScreen(SCREEN_LEVEL_SELECT);
                return;
            }
        } else if (KeyInput.anyPressed()) {
            // On a won mission any key closes the result screen, sets MainCanvas state 7 and
            // releases the win banner.
            popScreen();
            MainCanvas.setState(7);
            releaseImage(22);
        }
    }

    public static final void setMissionLost(boolean lost) {
        // Must be called before the result screen is pushed, since onStateEnter picks the banner
        // from this flag.
        missionLost = lost;
    }

    /** Slide the result banner in, then show the result dialog. */
    private static final void drawResult(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, 176, 208);
        // The whole screen is dimmed first, so the game below stays faintly visible.
        MathUtil.fillAlpha(g, 0, 0, 176, 208, Integer.MIN_VALUE);
        Image re = missionLost ? images[21] : images[22];
        // Without a loaded banner nothing else is drawn, the popup included.
        if (re == null) {
            return;
        }
        // Precedence makes this (104 - height) >> 1: a 40-px banner sits at y 32.
        int y = 104 - re.getHeight() >> 1;
        // The banner slides in from the left 20 px per tick until tickCounter * 20 reaches half
        // its width; a 120-px banner slides until tick 3, then is centred at x 88 with the popup
        // shown.
        if (re.getWidth() / 2 - tickCounter * 20 > 0) {
            g.drawImage(re, tickCounter * 20 - 176, y, 0);
            return;
        }
        g.drawImage(re, 88, y, Graphics.TOP | Graphics.HCENTER);
        int index = missionLost ? 0 : 1;
        // Lost uses missionEndButtons 0 and 1, otherwise 2 and 3. The won case shows the any-key
        // prompt.
        drawDialog(g, missionEndButtons[index << 1], missionEndButtons[(index << 1) + 1], !missionLost);
    }

    private static final void startSummary() {
        summaryLine = 0;
        // The rank is worked out once when the screen opens; first = true starts the count-up.
        missionRank = MainCanvas.calcRank(MainCanvas.calcScore());
        SoundPlayer.play(0, -1);
        first = true;
    }

    private static final void updateSummary() {
        // There are three phases: counting (first true), waiting (first false) and dialog lines
        // (summaryLinesShown).
        if (summaryLinesShown) {
            // Each key shows the next line.
            if (KeyInput.anyPressed()) {
                summaryLine++;
                // After the last line, the last level goes to the credits and the others to level
                // select. summaryLines always holds at least two lines.
                if (summaryLine == summaryLines.size()) {
                    // After the last line the dialog phase ends before the screen changes.
                    summaryLinesShown = false;
                    if (MainCanvas.level == levelCount) {
                        popScreen();
                        loadImages(2);
                        pushScreen(SCREEN_CREDITS);
                        return;
                    }
                    popScreen();
                    SoundPlayer.play(0, -1);
                    pushScreen(SCREEN_LEVEL_SELECT);
                }
            }
            return;
        }
        // In the counting phase the first key stops the count-up, showing final values, and pauses
        // the music; the next key builds the popup lines and saves.
        if (KeyInput.anyPressed()) {
            if (first) {
                first = false;
                SoundPlayer.pause();
                return;
            }
            if (!first) {
                // The rank is stored before saveRecord, so the saved game includes it.
                levelProgress[MainCanvas.level] = (byte) missionRank;
                summaryLines.removeAllElements();
                // Before the last mission the first line announces mission level + 2, the 1-based
                // number of the next mission: level 0 gives 2.
                if (MainCanvas.level < levelCount) {
                    int next = MainCanvas.level + 2;
                    summaryLines.addElement(" " + next
                            + " \u0437\u0430\u0434\u0430\u043d\u0438\u0435 \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u043e");
                } else {
                    summaryLines.addElement("\u0421\u043a\u0430\u0436\u0435\u043c \"\u041d\u0415\u0422\" \u0442\u0435\u0440\u0440\u043e\u0440\u0438\u0437\u043c\u0443! \u0416\u0434\u0438\u0442\u0435 \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0435\u043d\u0438\u044f...");
                }
                // Newly unlocked items are added in reverse order of the array from
                // collectUnlocks, each named through AmmoName.
                byte[] unlockedAmmo = MainCanvas.collectUnlocks();
                int k = unlockedAmmo.length;
                while (--k >= 0) {
                    summaryLines.addElement("\u041e\u0442\u043a\u0440\u044b\u0442\u0430 \u043d\u043e\u0432\u0430\u044f \u0430\u043c\u0443\u043d\u0438\u0446\u0438\u044f "
                            + AmmoName[unlockedAmmo[k]]);
                }
                // The last line always follows the save, so summaryLines holds at least two lines.
                summaryLines.addElement("\u0418\u0433\u0440\u0430 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0430");
                MainCanvas.saveRecord("RMS_GAME", 1);
                // first is set back to true, so a later summary starts in the counting phase.
                first = true;
                summaryLinesShown = true;
            }
        }
    }

    private static final byte getCurrentState() {
        return MainCanvas.mode;
    }

    private static final int getHealthPercent() {
        // Integer percent: 37 of 50 gives 74.
        return getHealthCurrent() * 100 / getHealthMax();
    }

    private static final int getHealthCurrent() {
        if (getCurrentState() == 1) {
            // ActionCounter fields 0 and 1 hold current and maximum health for both sources; the
            // ammo and slot getters use different fields per source.
            return playerStats.ActionCounter[0];
        }
        return crosshairStats.ActionCounter[0];
    }

    private static final int getHealthMax() {
        if (getCurrentState() == 1) {
            return playerStats.ActionCounter[1];
        }
        return crosshairStats.ActionCounter[1];
    }

    private static final int getMaxSlot() {
        // 0 selects the primary slot for the HUD, 1 the secondary.
        if (getCurrentState() == 1) {
            return playerStats.ActionCounter[4];
        }
        return crosshairStats.ActionCounter[15];
    }

    /** Mission summary; counters count up while the first page is shown. */
    private static final void drawSummary(Graphics g) {
        // While first is true each counter shows the smaller of tickCounter and its final value,
        // so all count up by one per tick and stop at their own totals.
        int currentStat = tickCounter;
        int[][] layout = getLayout(458752);
        MathUtil.fillAlpha(g, layout[0][1], layout[0][2], layout[0][3], layout[0][4], 0x55537a06);
        drawSprites(g, 52, layout[0]);
        drawOutlinedText(g, statsTitles[0], layout[2], 0, 0x40f900, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < missionStatLabels.length; i++) {
            drawOutlinedText(g, missionStatLabels[i], layout[5 + i], 0, 0x40f900, Graphics.TOP | Graphics.HCENTER);
        }
        // The mission time from MainCanvas.stateTimer is shown as outlined text rather than strip
        // digits.
        drawTimer(g, images[12], MainCanvas.stateTimer, layout[11], false);
        if (first) {
            drawOutlinedText(g, "" + (currentStat > getHealthPercent() ? getHealthPercent() : currentStat) + "%",
                    layout[12], 0, 0x40f900, Graphics.TOP | Graphics.HCENTER);
            drawOutlinedText(g, "" + (currentStat > MainCanvas.getCoins() ? MainCanvas.getCoins() : currentStat),
                    layout[13], 0, 0x40f900, Graphics.TOP | Graphics.HCENTER);
            drawOutlinedText(g, "" + (currentStat > MainCanvas.getKillCount() ? MainCanvas.getKillCount()
                    : currentStat), layout[14], 0, 0x40f900, Graphics.TOP | Graphics.HCENTER);
            drawOutlinedText(g, "" + (currentStat > MainCanvas.getDeathCount() ? MainCanvas.getDeathCount()
                    : currentStat), layout[15], 0, 0x40f900, Graphics.TOP | Graphics.HCENTER);
        } else {
            drawOutlinedText(g, "" + getHealthPercent() + "%", layout[12], 0, 0x40f900,
                    Graphics.TOP | Graphics.HCENTER);
            drawOutlinedText(g, "" + MainCanvas.getCoins(), layout[13], 0, 0x40f900, Graphics.TOP | Graphics.HCENTER);
            drawOutlinedText(g, "" + MainCanvas.getKillCount(), layout[14], 0, 0x40f900,
                    Graphics.TOP | Graphics.HCENTER);
            drawOutlinedText(g, "" + MainCanvas.getDeathCount(), layout[15], 0, 0x40f900,
                    Graphics.TOP | Graphics.HCENTER);
        }
        // One "I" mark per rank point, 20 px apart, like the marks on level select.
        for (int i = 0; i < missionRank; i++) {
            drawOutlinedText(g, "I", new int[]{layout[16][0], layout[16][1] - layout[16][3] / 2 + i * 20,
                    layout[16][2], layout[16][3], layout[16][4]}, 0, 0x40f900, Graphics.TOP | Graphics.HCENTER);
        }
        g.setColor(0xffffff);
        g.setFont(Fonts.smallFont);
        drawSprites(g, 54, layout[1]);
        if (tickCounter % 4 != 0) {
            drawText(g,
                    "\u041d\u0430\u0436\u043c\u0438\u0442\u0435 \u043b\u044e\u0431\u0443\u044e \u043a\u043d\u043e\u043f\u043a\u0443",
                    layout[3], Graphics.TOP | Graphics.HCENTER);
        }
        // The current summary line is shown in a popup over the summary.
        if (summaryLinesShown) {
            drawDialog(g, statsTitles[1], (String) summaryLines.elementAt(summaryLine), false);
        }
    }

    private static final void resetScrollOffset() {
        // Credits start 168 px down, the height of their text box, so the text scrolls in from the
        // bottom.
        scrollOffset = 168;
    }

    /** Scroll the ending text upward, then return to the main menu. */
    private static final void drawScrollingText(Graphics g) {
        // The text box starts at (20,20) and is 136 by 168; modal is the unscrolled bottom of the
        // text.
        int modal = drawWrappedText(g, "......", scrollOffset, new int[]{0, 20, 20, 136, 168},
                Graphics.TOP | Graphics.HCENTER, 1);
        // Moves up 3 px per frame; once the offset passes -modal - 10 the main menu returns with
        // the stage-0 images and music.
        scrollOffset -= 3;
        if (scrollOffset < -modal - 10) {
            SoundPlayer.play(0, -1);
            loadImages(0);
            popScreen();
            pushScreen(SCREEN_MAIN_MENU);
        }
    }

    /**
     * Slide the three HUD panels in or out and draw the visible ones.
     */
    public static final void drawSlideMenus(Graphics g, int screenId) {
        {
            // An open panel is visible at once and slides toward offset 0 by 3 px a call; a closed
            // panel slides back toward its stop value and turns invisible when it reaches it.
            if (leftPanelOpen) {
                panelVisible[0] = true;
                if (leftPanelOffset > LSTOP_OFFSET - LSTOP_OFFSET) {
                    leftPanelOffset -= MENU_SLEEP_INC;
                    if (leftPanelOffset < LSTOP_OFFSET - LSTOP_OFFSET) leftPanelOffset = LSTOP_OFFSET - LSTOP_OFFSET;
                }
            } else {
                if (LSTOP_OFFSET > leftPanelOffset) {
                    leftPanelOffset += MENU_SLEEP_INC;
                    if (leftPanelOffset >= LSTOP_OFFSET) panelVisible[0] = false;
                }
            }
            if (topPanelOpen) {
                panelVisible[1] = true;
                if (topPanelOffset > TSTOP_OFFSET - TSTOP_OFFSET) {
                    topPanelOffset -= MENU_SLEEP_INC;
                    if (topPanelOffset < TSTOP_OFFSET - TSTOP_OFFSET) topPanelOffset = TSTOP_OFFSET - TSTOP_OFFSET;
                }
            } else {
                if (TSTOP_OFFSET > topPanelOffset) {
                    topPanelOffset += MENU_SLEEP_INC;
                    if (topPanelOffset >= TSTOP_OFFSET) panelVisible[1] = false;
                }
            }
            if (rightPanelOpen) {
                panelVisible[2] = true;
                if (rightPanelOffset > RSTOP_OFFSET - RSTOP_OFFSET) {
                    rightPanelOffset -= MENU_SLEEP_INC;
                    if (rightPanelOffset < RSTOP_OFFSET - RSTOP_OFFSET) rightPanelOffset = RSTOP_OFFSET - RSTOP_OFFSET;
                }
            } else {
                if (RSTOP_OFFSET > rightPanelOffset) {
                    rightPanelOffset += MENU_SLEEP_INC;
                    if (rightPanelOffset >= RSTOP_OFFSET) panelVisible[2] = false;
                }
            }
            if (panelVisible[0]) {
                // The left panel is shifted down by its offset, the top panel up and the right
                // panel right, and each translate is undone right after.
                g.translate(0, leftPanelOffset);
                drawHud(g);
                g.translate(0, -leftPanelOffset);
            }
            if (panelVisible[1]) {
                g.translate(0, -topPanelOffset);
                drawHudSlots(g);
                g.translate(0, topPanelOffset);
            }
            if (panelVisible[2]) {
                g.translate(rightPanelOffset, 0);
                drawHudArmor(g);
                g.translate(-rightPanelOffset, 0);
            }
        }
    }

    public static final void drawHud(Graphics g) {
        // Frame (12,0,0) supplies the rects of the bar, ammo and grenade areas.
        int[][] layout = getLayout(786432);
        drawSpritesAt(g, 786432);
        drawHudBar(g, layout);
        drawHudStats(g, layout);
    }

    private static final void drawHudBar(Graphics g, int[][] layout) {
        g.setClip(layout[0][1], layout[0][2], layout[0][3], layout[0][4]);
        g.setColor(0x70effc);
        // dmgTimer, capped at 100, empties the bar from the bottom up: 25 leaves the top 75% of
        // the height filled.
        int re = MainCanvas.dmgTimer;
        if (re > 100) {
            re = 100;
        }
        int h = layout[0][4] - re * layout[0][4] / 100;
        g.fillRect(layout[0][1], layout[0][2], layout[0][3], h);
        g.setClip(0, 0, 176, 208);
    }

    private static final void drawHudStats(Graphics g, int[][] layout) {
        // Ammo comes from ActionCounter field 5 or 13 depending on the source; the byte cast keeps
        // values up to 127.
        byte ammo;
        if (getCurrentState() == 1) {
            ammo = (byte) playerStats.ActionCounter[5];
        } else {
            ammo = (byte) crosshairStats.ActionCounter[13];
        }
        if (ammo > 0) {
            String str = Integer.toString(ammo);
            // The ammo icon follows slotWeaponType 0-3; any other value draws no icon.
            if (slotWeaponType == 0) {
                drawSprites(g, 77, layout[3]);
            } else if (slotWeaponType == 1) {
                drawSprites(g, 79, layout[3]);
            } else if (slotWeaponType == 2) {
                drawSprites(g, 76, layout[3]);
            } else if (slotWeaponType == 3) {
                drawSprites(g, 78, layout[3]);
            }
            drawDigits(g, images[11], str, layout[4], 2, 0);
        } else {
            // With no ammo left, frame 72 is drawn in place of the icon and digits.
            drawSprites(g, 72, layout[3]);
        }
        int barX = layout[2][1];
        int barY = layout[2][2];
        int barW = layout[2][3];
        int barH = layout[2][4];
        // percentOf treats grenadeCount as a percent of the bar width: 30 on a 60-px bar gives 18
        // px, and the bar piece is drawn from that point to the right end.
        int w = percentOf(getGrenadeCount(), barW);
        int x = barX + w;
        if (getGrenadeCount() > 0) {
            drawSpritesClipped(g, 75, x, barY, barW - w, barH);
        } else {
            drawSprites(g, 75, layout[2]);
        }
        // healthLossWidth takes the part of the distance from rect 1's x to that point that
        // matches lost health, and that part is blacked out leftward. Example: health 30 of 40
        // over 80 px blanks 20 px.
        int lost = healthLossWidth(x - layout[1][1]);
        g.setColor(0);
        g.setClip(0, 0, 176, 208);
        g.fillRect(x - lost, layout[1][2], lost, layout[1][4]);
    }

    private static final int percentOf(int percent, int total) {
        return total * percent / 100;
    }

    /** Part of width matching the health already lost. */
    private static final int healthLossWidth(int width) {
        return (getHealthMax() - getHealthCurrent()) * width / getHealthMax();
    }

    private static void drawHudSlots(Graphics g) {
        // Frame (12,0,1): rect 1 shows the active weapon picture and rects 2 and 3 the two ammo
        // counts.
        int[][] layout = getLayout(786433);
        drawSprites(g, 71, layout[0]);
        drawSpritesAt(g, 786433);
        int maxSlot = getMaxSlot();
        if (maxSlot == 0) {
            if (slotPrimary != -1) {
                drawSprites(g, weaponFrameIds[slotPrimary], layout[1]);
            }
        } else if (maxSlot == 1 && slotSecondary != -1) {
            drawSprites(g, weaponFrameIds[slotSecondary], layout[1]);
        }
        int[] ammo = getAmmoCounts();
        drawDigits(g, images[11], Integer.toString(ammo[0]), layout[2], 1, 0);
        drawDigits(g, images[11], Integer.toString(ammo[1]), layout[3], 1, 0);
    }

    private static final int[] getAmmoCounts() {
        int[] ammo = new int[2];
        // Each source reads its two counts from different ActionCounter fields, and the non-player
        // source also switches fields by its active slot.
        if (getCurrentState() == 1) {
            ammo[0] = playerStats.ActionCounter[11];
            ammo[1] = playerStats.ActionCounter[10];
        } else if (crosshairStats.ActionCounter[15] == 0) {
            ammo[0] = crosshairStats.ActionCounter[16];
            ammo[1] = crosshairStats.ActionCounter[7];
        } else {
            ammo[0] = crosshairStats.ActionCounter[17];
            ammo[1] = crosshairStats.ActionCounter[11];
        }
        return ammo;
    }

    private static final void drawHudArmor(Graphics g) {
        int[][] layout = getLayout(786434);
        // Frame (12,0,2) with the mission time drawn from the digit strip in images[12].
        drawSpritesAt(g, 786434);
        drawTimer(g, images[12], MainCanvas.stateTimer, layout[0], true);
    }

    private static void onStateEnter(int state) {
        // Entry hooks run by pushScreen; only level select, settings, shop, summary, result and
        // credits do work here.
        switch (state) {
            case SCREEN_MAIN_MENU:
                return;
            case SCREEN_LEVEL_SELECT:
                updateMissionCursor();
                return;
            case SCREEN_SETTINGS:
                refreshSettingsState();
                return;
            case SCREEN_HELP:
                return;
            case SCREEN_ABOUT:
                return;
            case SCREEN_PAUSE:
                return;
            case SCREEN_EQUIP:
                return;
            case SCREEN_SHOP:
                enterShop();
                return;
            case SCREEN_SUMMARY:
                startSummary();
                return;
            case SCREEN_RESULT:
                loadResultBanner();
                break;
            case SCREEN_CREDITS:
                resetScrollOffset();
                return;
            default:
                break;
        }
    }

    private static void onStateUpdate(int state) {
        // Credits have no update step; drawScrollingText moves the text and leaves the screen
        // itself.
        switch (state) {
            case SCREEN_MAIN_MENU:
                updateMainMenu();
                return;
            case SCREEN_LEVEL_SELECT:
                updateMissionSelect();
                return;
            case SCREEN_SETTINGS:
                updateSettings();
                return;
            case SCREEN_HELP:
                updateHelp();
                return;
            case SCREEN_ABOUT:
                updateAbout();
                return;
            case SCREEN_PAUSE:
                updatePause();
                return;
            case SCREEN_EQUIP:
                updateEquip();
                return;
            case SCREEN_SHOP:
                updateShop();
                return;
            case SCREEN_SUMMARY:
                updateSummary();
                return;
            case SCREEN_RESULT:
                updateResult();
                break;
            case SCREEN_CREDITS:
                return;
            default:
                break;
        }
    }

    private static void drawMainMenuState(Graphics graphics, int state) {
        // Draw dispatch for any screen id; drawScreenStack calls it once for each stacked id.
        switch (state) {
            case SCREEN_MAIN_MENU:
                drawMainMenu(graphics);
                return;
            case SCREEN_LEVEL_SELECT:
                drawMission(graphics);
                return;
            case SCREEN_SETTINGS:
                drawSettings(graphics);
                return;
            case SCREEN_HELP:
                drawHelp(graphics);
                return;
            case SCREEN_ABOUT:
                drawAbout(graphics);
                return;
            case SCREEN_PAUSE:
                drawPause(graphics);
                return;
            case SCREEN_EQUIP:
                drawEquip(graphics);
                return;
            case SCREEN_SHOP:
                drawShop(graphics);
                return;
            case SCREEN_SUMMARY:
                drawSummary(graphics);
                return;
            case SCREEN_RESULT:
                drawResult(graphics);
                break;
            case SCREEN_CREDITS:
                drawScrollingText(graphics);
                return;
            default:
                break;
        }
    }
}
