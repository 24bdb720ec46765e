/*
 * Tracks a grid map that the player crosses one cell at a time. It also holds the camera, the
 * input, lives and score for a normal track and a separate bonus track, and saving and loading of
 * progress. The owner calls advance repeatedly to load sprites and build the cell grid from stage
 * data. Then, each tick, it passes input through setKeyState and setPointer and calls update and
 * paint. When update reports an entered cell, the owner calls advanceStage, which marks the cell,
 * moves the anchor and may start a transition; read and write persist the same fields in one fixed
 * order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameState {
    private int heldKeys;
    /**
     * Direction and select bits set on press and kept until clearInput runs at the end of update,
     * so a press shorter than one tick is still seen: 1 is key 4, 2 is key 6, 4 is key 2, 8 is key
     * 8 and 16 is key 5.
     */
    private int pressedKeys;
    private int pointerX;
    private int pointerY;
    private int playerCol;
    private int playerRow;
    /**
     * While positive, update scrolls the camera by keys instead of moving the player; each scroll
     * step resets it to 1000 and the elapsed time counts it down.
     */
    private int slideTimer;
    private int cols;
    private int rows;
    private int tileW;
    private int tileH;
    /**
     * Pixel offset of the grid's top-left corner on screen, set by centring on the player and then
     * bounded by clampCamera.
     */
    private int mapX;
    private int mapY;
    /**
     * Last command code from setKeyState state 3, or -1 for none; update treats 0 as enter and 13
     * as leave.
     */
    private int command = -1;
    private Sprite2[] tileSprites;
    private Sprite2[] connectorSprites;
    /**
     * Index into connectorSprites, chosen by chooseConnector from the anchor's four neighbours.
     */
    private int connectorIndex;
    /**
     * Indexed [row][col][field]: field 0 is the cell kind (0 empty, 1 to 6 as set in advance), 1
     * the visited flag set by advanceStage and saved by write, 2 a map id or lane count, 3 an index into
     * the theme's sprite sets and 4 an item id used to index collected.
     */
    public int[][][] cells;
    /**
     * Per-cell data arrays from tile and bonus entries, null for other cells; getCellData returns
     * the one for the player's cell.
     */
    private int[][][] cellData;
    /**
     * Last cell passed through advanceStage; from any other cell, update lets the player step only
     * back to it unless a pointer or forceMove is used.
     */
    private int anchorCol;
    private int anchorRow;
    /**
     * Last shift cell entered, or the first tile cell of a new stage; restoreCheckpoint returns
     * the player here.
     */
    public int checkpointCol;
    public int checkpointRow;
    private boolean moving;
    /**
     * Time since the enter animation began; update finishes the animation once this passes 400,
     * and paint uses it to scale the slide offset.
     */
    private int moveTimer;
    /**
     * Direction of the last step: 0 row up, 1 row down, 2 column left, 3 column right; paint
     * slides all tiles by it while entering.
     */
    private int moveDir;
    /**
     * Four values read from LevelData.stageColors or portalColors; paint uses the first two for the
     * background gradient and getBgParams hands the array out.
     */
    private int[] stageBg;
    /**
     * Same layout as stageBg, filled by loadBonusInfo and returned by getBgParams in bonus mode.
     */
    private int[] bonusBg;
    private GameView view;
    public int stageIndex;
    public boolean stageFinished;
    public boolean stageLoaded;
    public boolean justStarted;
    public boolean transitioning;
    /**
     * Returned by getModeInfo during a transition; defaultInfoFill sets only indices 0, 2 and 3.
     */
    private int[] defaultInfo;
    public boolean inHub;
    private int lives;
    /**
     * Snapshot of lives taken on every normal advanceStage; write saves this rather than lives,
     * and restoreLives rolls back to it.
     */
    private int savedLives;
    private int score;
    private Archive stageArchive;
    private Stage stageData;
    public boolean bonusMode;
    /**
     * Filled by loadBonusInfo: indices 0 and 2 come from the bonus rule row and 3 is the randomly
     * chosen sprite set; getModeInfo returns it in bonus mode.
     */
    private int[] bonusModeInfo;
    public int bonusIndex;
    public int bonusLives;
    private int savedBonusLives;
    private int bonusScore;
    /**
     * Trailing values of the current bonus rule row, or null when the row's first value is not 1.
     */
    private int[] bonusCellData;
    /**
     * Visited flags read from a save before the stage is built, applied in advance step 6 and then
     * dropped.
     */
    private int[] savedCells;
    /**
     * One flag per item id, sized from LevelData.rewardTexts; set when a shift cell with a positive item
     * id is entered.
     */
    public boolean[] collected;
    private boolean forceMove;
    private int introTimer;
    /**
     * Set by restoreCheckpoint so the next intro countdown also shows hint 7; advanceStage
     * clears it.
     */
    private boolean introPending;
    public int previousLevel;
    public int lastLevel;
    private static final Random RANDOM = new Random();

    /**
     * The arrays are sized before resetAll and resetBonus run, since resetAll clears collected and
     * both reset the counters the getters read.
     */
    public GameState(GameView gv) {
        view = gv;
        defaultInfo = new int[5];
        bonusModeInfo = new int[5];
        collected = new boolean[LevelData.rewardTexts.length];
        stageBg = new int[4];
        bonusBg = new int[4];
        resetAll();
        resetBonus();
    }

    /**
     * Returns 0 once the stage grid and tile sprites are ready, else 10 while loading is still
     * under way.
     */
    public final int loadStepCount() {
        if (stageLoaded && tileSprites != null)
            return 0;
        return 10;
    }

    /**
     * Builds resources one step at a time: loadType picks the step and loadPhase gates sprite
     * loading. Types 1 and 2 load the tile and connector sprite sets at phase 51 only if they are
     * null, so a call after releaseSprites loads them again. Away from the hub the stage steps
     * must run in the order 3, 5, 6: step 3 creates an Archive, step 5 turns it into the Stage and
     * step 6 builds the grid. In the hub only step 3 matters, and it needs no stage data.
     */
    public final void advance(int loadPhase, int loadType) {
        if (loadType != 0) {
            if (loadType == 1) {
                if (tileSprites == null && loadPhase == 51) {
                    tileSprites = new Sprite2[13];
                    tileSprites[0] = new Sprite2(Loader.load(131176), false);
                    tileSprites[1] = new Sprite2(Loader.load(131487), false);
                    tileSprites[2] = new Sprite2(Loader.load(131260), false);
                    tileSprites[3] = new Sprite2(Loader.load(131271), false);
                    tileSprites[4] = new Sprite2(Loader.load(131505), false);
                    tileSprites[5] = new Sprite2(Loader.load(131410), false);
                    tileSprites[6] = new Sprite2(Loader.load(131440), false);
                    tileSprites[7] = new Sprite2(Loader.load(131524), false);
                    tileSprites[8] = new Sprite2(Loader.load(131556), false);
                    tileSprites[9] = new Sprite2(Loader.load(131557), false);
                    tileSprites[10] = new Sprite2(Loader.load(131282), false);
                    tileSprites[11] = new Sprite2(Loader.load(131283), false);
                    tileSprites[12] = new Sprite2(Loader.load(131421), false);
                }
            } else if (loadType == 2 && connectorSprites == null && loadPhase == 51) {
                connectorSprites = new Sprite2[17];
                connectorSprites[0] = new Sprite2(Loader.load(131586), false);
                connectorSprites[1] = new Sprite2(Loader.load(131589), false);
                connectorSprites[2] = new Sprite2(Loader.load(131592), false);
                connectorSprites[3] = new Sprite2(Loader.load(131590), false);
                connectorSprites[4] = new Sprite2(Loader.load(131584), false);
                connectorSprites[5] = new Sprite2(Loader.load(131593), false);
                connectorSprites[6] = new Sprite2(Loader.load(131583), false);
                connectorSprites[7] = new Sprite2(Loader.load(131581), false);
                connectorSprites[8] = new Sprite2(Loader.load(131591), false);
                connectorSprites[9] = new Sprite2(Loader.load(131587), false);
                connectorSprites[10] = new Sprite2(Loader.load(131576), false);
                connectorSprites[11] = new Sprite2(Loader.load(131579), false);
                connectorSprites[12] = new Sprite2(Loader.load(131577), false);
                connectorSprites[13] = new Sprite2(Loader.load(131578), false);
                connectorSprites[14] = new Sprite2(Loader.load(131588), false);
                connectorSprites[15] = new Sprite2(Loader.load(131580), false);
                connectorSprites[16] = new Sprite2(Loader.load(131594), false);
            }
        }
        // Sprite loading above still runs after the stage is loaded; everything below builds state
        // once and is skipped until advanceStage clears stageLoaded.
        if (stageLoaded) return;
        if (!inHub) {
            if (loadType == 3) {
                stageArchive = new Archive();
            } else if (loadType == 4) {
                return;
            } else if (loadType == 5) {
                // stageIndex wraps over LevelData.stageMaps, so stages past the end of the table
                // reuse its entries; the Archive is dropped once consumed.
                stageData = new Stage(LevelData.stageMaps[stageIndex % LevelData.stageMaps.length], stageArchive, null);
                stageArchive = null;
            } else if (loadType == 6) {
                moveDir = 0;
                // The stage's first entry holds the header with the grid size, the tile size and
                // the list of cell entries.
                ObjectLayer header = (ObjectLayer) stageData.layers[0].content;
                cols = header.cols;
                rows = header.rows;
                tileW = header.tileWidth;
                tileH = header.tileHeight;
                // Each cell gets five ints; fields 2 to 4 start at 0 because Java zero-fills new
                // arrays, so only fields 0 and 1 are cleared explicitly.
                cells = new int[rows][cols][5];
                cellData = new int[rows][cols][];
                for (int row = 0; row < rows; row++) {
                    for (int col = 0; col < cols; col++) {
                        cells[row][col][0] = 0;
                        cells[row][col][1] = 0;
                    }
                }
                LevelObject[] entries = header.objects;
                for (int k = 0; k < entries.length; k++) {
                    // Entry positions are stored column first, so position[0] is the column and
                    // position[1] the row in cells.
                    switch (entries[k].type) {
                        case 0: {
                            TileEntry tileEntry =
                                (TileEntry) entries[k].data;
                            int col = tileEntry.position[0];
                            int row = tileEntry.position[1];
                            cells[row][col][0] = 1;
                            cells[row][col][2] = LevelData.levelMaps[tileEntry.mapIndex];
                            cellData[row][col] = tileEntry.data;
                            // playerCol is -1 only after resetAll or a finished transition, so the
                            // first tile entry becomes start, checkpoint and anchor; a position
                            // loaded by read is kept.
                            if (playerCol < 0) {
                                playerCol = col;
                                playerRow = row;
                                checkpointCol = playerCol;
                                checkpointRow = playerRow;
                                anchorCol = playerCol;
                                anchorRow = playerRow;
                            }
                            break;
                        }
                        case 1: {
                            BonusEntry bonusEntry =
                                (BonusEntry) entries[k].data;
                            int col = bonusEntry.position[0];
                            int row = bonusEntry.position[1];
                            cells[row][col][0] = 1;
                            cells[row][col][2] =
                                LevelData.levelMaps[bonusEntry.mapIndex];
                            cellData[row][col] = bonusEntry.data;
                            break;
                        }
                        case 2: {
                            ShiftEntry shiftEntry =
                                (ShiftEntry) entries[k].data;
                            int col = shiftEntry.position[0];
                            int row = shiftEntry.position[1];
                            cells[row][col][0] = 2;
                            cells[row][col][2] =
                                LevelData.levelMaps[shiftEntry.mapIndex];
                            cells[row][col][4] = shiftEntry.itemId;
                            break;
                        }
                        case 3: {
                            Portal portal =
                                (Portal) entries[k].data;
                            int col = portal.position[0];
                            int row = portal.position[1];
                            cells[row][col][0] = 3;
                            cells[row][col][2] = portal.laneCount;
                            break;
                        }
                        case 4: {
                            Bridge bridge =
                                (Bridge) entries[k].data;
                            int col = bridge.position[0];
                            int row = bridge.position[1];
                            int endCol = bridge.end[0];
                            int endRow = bridge.end[1];
                            // The bridge start gets kind 4 and its far end kind 5. Rows strictly
                            // between them in the start's column become kind 6, which happens only
                            // when the end row is above the start row: for example, start row 7
                            // and end row 3 mark rows 6, 5 and 4. Only the start cell gets a
                            // map id.
                            cells[row][col][0] = 4;
                            cells[endRow][endCol][0] = 5;
                            // Cells between both ends of the bridge
                            for (int midRow = row - 1; midRow > endRow; midRow--)
                                cells[midRow][col][0] = 6;
                            cells[row][col][2] =
                                LevelData.levelMaps[bridge.mapIndex];
                            break;
                        }
                    }
                }
                // Saved visited flags are consumed in row-major order over non-empty cells, the
                // same order write emits them, so they line up only with a grid of the same
                // layout.
                if (savedCells != null) {
                    int n = 0;
                    for (int row = 0; row < rows; row++)
                        for (int col = 0; col < cols; col++) {
                            if (cells[row][col][0] != 0)
                                cells[row][col][1] = savedCells[n++];
                        }
                }
                savedCells = null;
                // Tile, shift and bridge-start cells each get a random sprite set of the current
                // theme; update later copies that set into stageBg when the cell is entered.
                for (int row = 0; row < rows; row++)
                    for (int col = 0; col < cols; col++)
                        if (cells[row][col][0] == 1 ||
                            cells[row][col][0] == 2 ||
                            cells[row][col][0] == 4)
                            cells[row][col][3] =
                                randomBelow(LevelData.stageColors[stageIndex % 4].length);

                // The start cell is forced to set 0 so it matches the background taken from set 0
                // just below.
                cells[playerRow][playerCol][3] = 0;
                stageBg[0] =
                    LevelData.stageColors[stageIndex % 4][0][0];
                stageBg[1] =
                    LevelData.stageColors[stageIndex % 4][0][1];
                stageBg[2] =
                    LevelData.stageColors[stageIndex % 4][0][2];
                stageBg[3] =
                    LevelData.stageColors[stageIndex % 4][0][3];
                defaultInfoFill();
                chooseConnector();
                stageLoaded = true;
            }
        } else if (loadType == 3) {
            // The hub has no grid to build, so step 3 only fills the transition info and marks
            // loading done.
            defaultInfoFill();
            stageLoaded = true;
        }
    }

    /**
     * State 0 is a press and 1 a release for the numeric keys mapped below; other keys give bit 0
     * and so have no effect. State 3 records keyCode as a command for update. A release clears
     * only heldKeys, so pressedKeys keeps the press until the tick ends.
     */
    public final void setKeyState(int keyCode, int state) {
        if (state == 0 || state == 1) {
            int keyVal = Screen.mapKey(keyCode);
            int bit = 0;
            switch (keyVal) {
                case 54: // '6'
                    bit = 2;
                    break;

                case 52: // '4'
                    bit = 1;
                    break;

                case 56: // '8'
                    bit = 8;
                    break;

                case 50: // '2'
                    bit = 4;
                    break;

                case 53: // '5'
                    bit = 16;
                    break;
            }
            if (state == 0) {
                heldKeys |= bit;
                pressedKeys |= bit;
            } else {
                heldKeys &= ~bit;
            }
        } else if (state == 3) {
            command = keyCode;
        }
    }

    /**
     * Runs at the end of every update tick that doesn't return early, so commands, key presses and
     * pointer taps act for one tick only.
     */
    private void clearInput() {
        command = -1;
        heldKeys = pressedKeys = 0;
        pointerX = -1;
    }

    /**
     * Rebuilds the soft commands after each step: command 0, the enter action, is offered on every
     * cell except a bridge far end, and 13 is always offered.
     */
    public final void updateCommands() {
        Screen.clearCommands();
        if (cells[playerRow][playerCol][0] != 5)
            Screen.addCommand(0, 0);
        Screen.addCommand(13, 0);
    }

    /**
     * Resets input, motion and tile animation frames, then starts the intro countdown that update
     * runs down to show hint 8 and, after a checkpoint restore, hint 7.
     */
    public final void restart() {
        clearInput();
        moving = false;
        slideTimer = 0;
        for (int i = 0; i < tileSprites.length; i++)
            tileSprites[i].setFrame(0);

        introTimer = 1000;
    }

    /**
     * Index 0 gets a fixed kind and index 2 a map id, which is a fixed value in the hub and comes
     * from the stage's map index otherwise.
     */
    private void defaultInfoFill() {
        defaultInfo[0] = 7;
        if (inHub)
            defaultInfo[2] = 0x1300CE;
        else
            defaultInfo[2] = LevelData.levelMaps[stageData.mapIndex];
        defaultInfo[3] = 0;
    }

    /**
     * The first value of the rule row for bonusIndex goes to bonusModeInfo[0] and the second to
     * bonusModeInfo[2]. Only when the first value is 1 are the remaining values copied into bonusCellData,
     * so a row of 5 values gives 3. The theme is bonusIndex % 4, and a random sprite set of that
     * theme fills bonusBg and bonusModeInfo[3].
     */
    public final void loadBonusInfo() {
        bonusCellData = null;
        int mode = bonusModeInfo[0] = LevelData.bonusLevels[bonusIndex][0];
        if (mode != 3) {
            bonusModeInfo[2] = LevelData.bonusLevels[bonusIndex][1];
            if (mode == 1) {
                bonusCellData =
                    new int[LevelData.bonusLevels[bonusIndex].length - 2];
                for (int i = 0; i < bonusCellData.length; i++)
                    bonusCellData[i] =
                        LevelData.bonusLevels[bonusIndex][i + 2];
            }
        } else {
            bonusModeInfo[2] = LevelData.bonusLevels[bonusIndex][1];
        }
        int theme = bonusIndex % 4;
        int spriteSet = randomBelow(LevelData.stageColors[theme].length);
        bonusModeInfo[3] = spriteSet;
        bonusBg[0] =
            LevelData.stageColors[theme][spriteSet][0];
        bonusBg[1] =
            LevelData.stageColors[theme][spriteSet][1];
        bonusBg[2] =
            LevelData.stageColors[theme][spriteSet][2];
        bonusBg[3] =
            LevelData.stageColors[theme][spriteSet][3];
    }

    /**
     * Runs one tick of elapsed time. It returns 0 to continue, 1 when the enter
     * animation has finished and 2 when command 13 was given; the returns of 1 and 2 skip
     * clearInput and the tile animation step.
     */
    public final int update(int elapsed) {
        int w = Screen.getWidth();
        int h = Screen.getHeight();
        // When the intro countdown crosses zero, hint 8 is shown, and hint 7 too if
        // restoreCheckpoint asked for it.
        if (introTimer > 0) {
            introTimer -= elapsed;
            if (introTimer <= 0) {
                view.showHint(8);
                if (introPending) {
                    view.showHint(7);
                    introPending = false;
                }
            }
        }
        if (!moving) {
            int kind = cells[playerRow][playerCol][0];
            int tapped = 0;
            // A tap counts as enter only when it is strictly inside the player's cell; taps
            // exactly on a cell edge match no cell.
            if (pointerX >= 0) {
                int cellX = mapX + playerCol * tileW;
                int cellY = mapY + playerRow * tileH;
                if (pointerX > cellX && pointerX < cellX + tileW && pointerY > cellY &&
                    pointerY < cellY + tileH)
                    tapped = 1;
            }
            // Enter needs command 0, the select key or a tap on the player, and a cell of kind 1
            // to 4, so bridge ends and middles can't be entered. The pointer is cleared so the
            // same tap isn't also read as a step below.
            if ((command == 0 || (pressedKeys & 0x10) != 0 || tapped != 0) &&
                (kind == 1 || kind == 2 || kind == 4 || kind == 3)) {
                moveTimer = 0;
                tileSprites[11].setFrame(0);
                tileSprites[12].setFrame(0);
                moving = true;
                pointerX = -1;
            }
            if (command == 13)
                return 2;
            // Steps are taken only when key scrolling is not active.
            if (slideTimer <= 0) {
                // Pointer targets are measured from the anchor cell and key targets from the
                // player. Keys are checked in the order up, down, left, right, so only one step is
                // taken per tick even when several keys are held.
                int targetCol = playerCol;
                int targetRow = playerRow;
                int dir = 0;
                if (pointerX >= 0) {
                    int anchorX = mapX + anchorCol * tileW;
                    int anchorY = mapY + anchorRow * tileH;
                    // Tapping the anchor returns the player to it, with the direction taken from
                    // where the player stands relative to it. A tap one cell above, below, left or
                    // right of the anchor aims at that neighbour: with the anchor in column 4,
                    // tileW 20 and mapX 0, a tap at x 65 lands in column 3 and gives direction 2.
                    if (pointerX > anchorX && pointerX < anchorX + tileW &&
                        pointerY > anchorY && pointerY < anchorY + tileH) {
                        targetCol = anchorCol;
                        targetRow = anchorRow;
                        if (playerCol > targetCol)
                            dir = 2;
                        else if (playerCol < targetCol)
                            dir = 3;
                        else if (playerRow > targetRow)
                            dir = 0;
                        else if (playerRow < targetRow)
                            dir = 1;
                    } else if (pointerX > anchorX && pointerX < anchorX + tileW) {
                        if (pointerY > anchorY - tileH && pointerY < anchorY) {
                            targetCol = anchorCol;
                            targetRow = anchorRow - 1;
                            dir = 0;
                        } else if (pointerY > anchorY + tileH &&
                                   pointerY < anchorY + (tileH << 1)) {
                            targetCol = anchorCol;
                            targetRow = anchorRow + 1;
                            dir = 1;
                        }
                    } else if (pointerY > anchorY && pointerY < anchorY + tileH) {
                        if (pointerX > anchorX - tileW && pointerX < anchorX) {
                            targetCol = anchorCol - 1;
                            targetRow = anchorRow;
                            dir = 2;
                        } else if (pointerX > anchorX + tileW &&
                                   pointerX < anchorX + (tileW << 1)) {
                            targetCol = anchorCol + 1;
                            targetRow = anchorRow;
                            dir = 3;
                        }
                    }
                } else if ((pressedKeys & 4) != 0) {
                    targetRow--;
                    dir = 0;
                } else if ((pressedKeys & 8) != 0) {
                    targetRow++;
                    dir = 1;
                } else if ((pressedKeys & 1) != 0) {
                    targetCol--;
                    dir = 2;
                } else if ((pressedKeys & 2) != 0) {
                    targetCol++;
                    dir = 3;
                }
                // The target must differ from the current cell and lie inside the grid.
                if ((targetCol != playerCol || targetRow != playerRow) && targetCol >= 0 &&
                    targetCol < cols && targetRow >= 0 && targetRow < rows) {
                    // mapW and mapH are the map size in pixels. A blocked key step starts key
                    // scrolling instead when the map extends past the screen edge in that
                    // direction.
                    int mapW = cols * tileW;
                    int mapH = rows * tileH;
                    int targetKind = cells[targetRow][targetCol][0];
                    // A step is allowed to the anchor from anywhere, to a walkable neighbour
                    // (kinds 1 to 4) only from the anchor or by pointer, or to any cell once
                    // forceMove is set.
                    if (targetCol == anchorCol && targetRow == anchorRow ||
                        (playerCol == anchorCol && playerRow == anchorRow ||
                         pointerX >= 0) &&
                        (targetKind == 1 || targetKind == 2 || targetKind == 4 ||
                         targetKind == 3) || forceMove) {
                        playerCol = targetCol;
                        playerRow = targetRow;
                        moveDir = dir;
                        updateCommands();
                        if (targetKind == 2)
                            view.showHint(9);
                        else if (targetKind == 4)
                            view.showHint(10);
                        else if (targetKind == 3)
                            view.showHint(11);
                    } else if (mapX < 0 && dir == 2 ||
                               -mapX + w < mapW && dir == 3 ||
                               mapY < 0 && dir == 0 ||
                               -mapY + h < mapH && dir == 1)
                        slideTimer = 1000;
                }
                // Centres the player's cell before clampCamera bounds it: with width 240, tileW 20
                // and playerCol 5, mapX = -(100 - (120 - 10)) = 10.
                mapX = -(playerCol * tileW - ((w >> 1) - (tileW >> 1)));
                mapY = -(playerRow * tileH - ((h >> 1) - (tileH >> 1)));
                clampCamera();
            }
            // Each held direction key shifts the view by one tile and keeps scrolling alive; with
            // no key held the timer runs down and a later tick recentres on the player.
            if (slideTimer > 0) {
                if ((pressedKeys & 4) != 0) {
                    mapY += tileH;
                    slideTimer = 1000;
                } else if ((pressedKeys & 8) != 0) {
                    mapY -= tileH;
                    slideTimer = 1000;
                } else if ((pressedKeys & 1) != 0) {
                    mapX += tileW;
                    slideTimer = 1000;
                } else if ((pressedKeys & 2) != 0) {
                    mapX -= tileW;
                    slideTimer = 1000;
                }
                clampCamera();
                slideTimer -= elapsed;
            }
        } else {
            // While entering, only the slide sprites advance. After 400 time units the background
            // is taken from the portal set for a portal cell, or from the cell's chosen sprite set
            // otherwise.
            moveTimer += elapsed;
            tileSprites[11].update(elapsed);
            tileSprites[12].update(elapsed);
            if (moveTimer > 400) {
                if (cells[playerRow][playerCol][0] == 3) {
                    stageBg[0] =
                        LevelData.portalColors[stageIndex % 4][0];
                    stageBg[1] =
                        LevelData.portalColors[stageIndex % 4][1];
                    stageBg[2] =
                        LevelData.portalColors[stageIndex % 4][2];
                    stageBg[3] =
                        LevelData.portalColors[stageIndex % 4][3];
                } else {
                    int spriteSet = cells[playerRow][playerCol][3];
                    stageBg[0] =
                        LevelData.stageColors[stageIndex % 4][spriteSet][0];
                    stageBg[1] =
                        LevelData.stageColors[stageIndex % 4][spriteSet][1];
                    stageBg[2] =
                        LevelData.stageColors[stageIndex % 4][spriteSet][2];
                    stageBg[3] =
                        LevelData.stageColors[stageIndex % 4][spriteSet][3];
                }
                return 1;
            }
        }
        // Sprites that reach their end are held on their last frame instead of starting over.
        for (int i = 0; i < tileSprites.length; i++) {
            tileSprites[i].update(elapsed);
            if (tileSprites[i].isFinished())
                tileSprites[i].setFrame(tileSprites[i].getFrameCount() - 1);
        }

        clearInput();
        return 0;
    }

    /**
     * A map no wider than the screen is centred, since the subtraction binds before the shift. A
     * wider map may scroll one tile past either edge and no further: with width 240, map width 400
     * and tileW 20, mapX stays between -180 and 20. The same rules apply vertically.
     */
    private void clampCamera() {
        int w = Screen.getWidth();
        int h = Screen.getHeight();
        int mapW = cols * tileW;
        int mapH = rows * tileH;
        if (mapW <= w)
            mapX = w - mapW >> 1;
        else if (mapX > tileW)
            mapX = tileW;
        else if (mapX < -(mapW - w + tileW))
            mapX = -(mapW - w + tileW);
        if (mapH <= h)
            mapY = h - mapH >> 1;
        else if (mapY > tileH)
            mapY = tileH;
        else if (mapY < -(mapH - h + tileH))
            mapY = -(mapH - h + tileH);
    }

    public final void paint(Graphics g) {
        Screen.getWidth();
        Screen.getHeight();
        MenuItem.fillGradient(g, 0, 0, Screen.getWidth(),
                             Screen.getHeight(), stageBg[0],
                             stageBg[1], 2);
        if (moving)
            view.drawOverlay(0xffffff, moveTimer, 400, g);
        // The positions handed to the sprites are tile centres, half a tile in from each cell's
        // corner.
        int tileX = mapX + (tileW >> 1);
        int tileY = mapY + (tileH >> 1);

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                int state = 0;
                int matrixX = tileX + col * tileW;
                int matrixY = tileY + row * tileH;

                // The cell kind and flags pick the tile sprite. Empty cells use 10. Kind 1 uses 5,
                // or 6 once visited. Kind 2 uses 9 once visited, else 8 with an item and 7
                // without. Portal cells use 0, and bridge start, end and middle use 1 to 3.
                if(!moving) {
                    switch(cells[row][col][0]) {
                        case 0: state = 10; break;
                        case 1: state = cells[row][col][1] == 1 ? 6 : 5; break;
                        case 2: state = cells[row][col][1] == 1 ? 9 :
                                        (cells[row][col][4] > 0 ? 8 : 7); break;
                        case 3: state = 0; break;
                        case 4: state = 1; break;
                        case 5: state = 2; break;
                        case 6: state = 3; break;
                    }
                } else {
                    // While entering, every cell uses sprite 11 or 12 and slides against the step
                    // direction by a share of the screen height, reaching the full height at 400.
                    int offset = Screen.getHeight() * moveTimer / 400;

                    if (moveDir == 0) { state = 12; matrixY += offset; }
                    else if (moveDir == 1) { state = 12; matrixY -= offset; }
                    else if (moveDir == 2) { state = 11; matrixX += offset; }
                    else if (moveDir == 3) { state = 11; matrixX -= offset; }
                }
                tileSprites[state].draw(g, matrixX, matrixY);
            }
        }

        // The connector and the player marker are drawn over the grid only when not entering.
        if(!moving) {
            connectorSprites[connectorIndex].draw(g,
                                tileX + anchorCol * tileW,
                                tileY + anchorRow * tileH);
            tileSprites[4].draw(g, tileX + playerCol * tileW,
                                 tileY + playerRow * tileH);
        }
    }

    /**
     * Hands out bonusModeInfo in bonus mode and defaultInfo during a transition. Otherwise it returns
     * the player's own cell array, so changes the caller makes reach the grid.
     */
    public final int[] getModeInfo() {
        if (bonusMode)
            return bonusModeInfo;
        if (transitioning)
            return defaultInfo;
        else
            return cells[playerRow][playerCol];
    }

    /**
     * Counterpart of getModeInfo for extra data; it returns null during a transition and for cells
     * without entry data.
     */
    public final int[] getCellData() {
        if (bonusMode)
            return bonusCellData;
        if (transitioning)
            return null;
        else
            return cellData[playerRow][playerCol];
    }

    /**
     * Returns a theme from 0 to 3, or 4 during a transition.
     */
    public final int getTheme() {
        if (bonusMode)
            return bonusIndex % 4;
        if (transitioning)
            return 4;
        else
            return stageIndex % 4;
    }

    /**
     * bound must be positive, or the modulo throws ArithmeticException.
     */
    public static final int randomBelow(int bound) {
        return Math.abs(RANDOM.nextInt()) % bound;
    }

    /**
     * Java's remainder keeps the sign of nextInt, so the results run from -4 to 4.
     */
    public static final int randomOffset() {
        return RANDOM.nextInt() % 5;
    }

    /**
     * Called after update reports an entered cell. In bonus mode it only saves bonus lives and
     * moves to the next bonus. During a transition it ends the stage and clears the loaded flag
     * and the player position, so advance builds the next grid and picks a fresh start; it then
     * either leaves the hub or moves to the next stage. Otherwise it acts on the current cell,
     * marks it visited and makes it the new anchor.
     */
    public final void advanceStage() {
        if (bonusMode) {
            savedBonusLives = bonusLives;
            bonusIndex++;
        } else if (transitioning) {
            stageFinished = true;
            justStarted = true;
            transitioning = false;
            stageLoaded = false;
            playerCol = -1;
            playerRow = -1;
            if (inHub)
                inHub = false;
            else
                stageIndex++;
        } else {
            savedLives = lives;
            int cellType;
            // A portal starts a transition. A bridge start moves the player up its column to the
            // far end, which must lie above, since the loop stops only at kind 5. A shift cell
            // becomes the checkpoint and records its item.
            if ((cellType = cells[playerRow][playerCol][0]) ==
                3)
                transitioning = true;
            else if (cellType == 4) {
                // Climb up to the far end of the bridge
                playerRow--;
                while (cells[playerRow][playerCol][0] != 5)
                    playerRow--;
            } else if (cellType == 2) {
                checkpointCol = playerCol;
                checkpointRow = playerRow;
                if (cells[playerRow][playerCol][4] > 0)
                    collected[cells[playerRow][playerCol][4]] = true;
            }
            // The visited flag goes on the cell the player ends on, which is the bridge end rather
            // than the start after a climb.
            cells[playerRow][playerCol][1] = 1;
            justStarted = false;
            anchorCol = playerCol;
            anchorRow = playerRow;
            chooseConnector();
        }
        introPending = false;
    }

    /**
     * Lives reset to 3 whatever was left. Position and anchor return to the checkpoint, and the
     * next intro countdown also shows hint 7.
     */
    public final void restoreCheckpoint() {
        lives = 3;
        savedLives = 3;
        playerCol = checkpointCol;
        playerRow = checkpointRow;
        anchorCol = checkpointCol;
        anchorRow = checkpointRow;
        chooseConnector();
        introPending = true;
        GameScreen.totalScore = 0;
    }

    // Picks the connector sprite from the walkable neighbours of the anchor cell
    private void chooseConnector() {
        int up = 0;
        int down = 0;
        int left = 0;
        int right = 0;
        int type;

        if (anchorRow > 0 && ((type = cells[anchorRow - 1][anchorCol][0]) ==
                         1 || type == 2 || type == 4 || type == 3))
            up = 1;
        if (anchorRow < rows - 1 &&
            ((type = cells[anchorRow + 1][anchorCol][0]) ==
             1 || type == 2 || type == 4 || type == 3))
            down = 1;
        if (anchorCol > 0 && ((type = cells[anchorRow][anchorCol - 1][0]) ==
                              1 || type == 2 || type == 4 || type == 3))
            left = 1;
        if (anchorCol < cols - 1 &&
            ((type = cells[anchorRow][anchorCol + 1][0]) ==
             1 || type == 2 || type == 4 || type == 3))
            right = 1;
        // The four neighbour flags map to a fixed connector index: up and right only gives 7, all
        // four give 15 and none gives 0. Cells beyond the grid edge count as not walkable.
        if (up != 0) {
            if (down != 0) {
                if (left != 0) {
                    if (right != 0)
                        connectorIndex = 15;
                    else
                        connectorIndex = 12;
                } else if (right != 0)
                    connectorIndex = 11;
                else
                    connectorIndex = 5;
            } else if (left != 0) {
                if (right != 0)
                    connectorIndex = 14;
                else
                    connectorIndex = 8;
            } else if (right != 0)
                connectorIndex = 7;
            else
                connectorIndex = 1;
        } else if (down != 0) {
            if (left != 0) {
                if (right != 0)
                    connectorIndex = 13;
                else
                    connectorIndex = 9;
            } else if (right != 0)
                connectorIndex = 10;
            else
                connectorIndex = 2;
        } else if (left != 0) {
            if (right != 0)
                connectorIndex = 6;
            else
                connectorIndex = 4;
        } else if (right != 0)
            connectorIndex = 3;
        else
            connectorIndex = 0;
    }

    /**
     * Reads fields in exactly the order write emits them, so any change must be made to both.
     * Single unsigned bytes give 0 to 255 for lives, stageIndex, anchor, checkpoint and the bonus
     * fields. Player position uses signed bytes so -1 survives. Lives and bonus lives come back as
     * their saved snapshots.
     */
    public final void read(DataInputStream dis) throws IOException {
        GameScreen.totalScore = dis.readInt();
        GameScreen.bestScore = dis.readInt();
        savedLives = lives = dis.read();
        score = dis.readInt();
        stageIndex = dis.read();
        playerCol = dis.readByte();
        playerRow = dis.readByte();
        anchorCol = dis.read();
        anchorRow = dis.read();
        checkpointCol = dis.read();
        checkpointRow = dis.read();
        stageFinished = dis.readBoolean();
        justStarted = dis.readBoolean();
        transitioning = dis.readBoolean();
        inHub = dis.readBoolean();
        bonusIndex = dis.read();
        savedBonusLives = bonusLives = dis.read();
        bonusScore = dis.readInt();
        for (int i = 0; i < collected.length; i++)
            collected[i] = dis.readBoolean();

        for (int i = 0; i < view.hintsShown.length; i++)
            view.hintsShown[i] = dis.readBoolean();

        // A positive count is followed by that many visited flags; -1 or 0 means none follow. If
        // the stage is already built, the flags are read and dropped so the stream stays aligned;
        // otherwise they wait in savedCells for advance step 6.
        byte count;
        if ((count = dis.readByte()) > 0) {
            if (stageLoaded) {
                for (int k = 0; k < count; k++)
                    dis.readByte();
            } else {
                savedCells = new int[count];
                for (int k = 0; k < count; k++)
                    savedCells[k] = dis.readByte();
            }
        }
    }

    /**
     * Any exception ends writing without being passed on to the caller.
     */
    public final void write(DataOutputStream dos) {
        try {
            dos.writeInt(GameScreen.totalScore);
            dos.writeInt(GameScreen.bestScore);
            // savedLives is written rather than lives, so a reload resumes with the lives held at
            // the last stage advance.
            dos.write(savedLives);
            dos.writeInt(score);
            dos.write(stageIndex);
            dos.writeByte(playerCol);
            dos.writeByte(playerRow);
            dos.write(anchorCol);
            dos.write(anchorRow);
            dos.write(checkpointCol);
            dos.write(checkpointRow);
            dos.writeBoolean(stageFinished);
            dos.writeBoolean(justStarted);
            dos.writeBoolean(transitioning);
            dos.writeBoolean(inHub);
            dos.write(bonusIndex);
            dos.write(savedBonusLives);
            dos.writeInt(bonusScore);
            for (int i = 0; i < collected.length; i++)
                dos.writeBoolean(collected[i]);

            for (int i = 0; i < view.hintsShown.length; i++)
                dos.writeBoolean(view.hintsShown[i]);

            // Visited flags are written only for a built stage: first the count of non-empty cells
            // as one byte, then each flag in row-major order.
            if (cells != null && stageLoaded) {
                int count = 0;
                for (int row = 0; row < rows; row++) {
                    for (int col = 0; col < cols; col++)
                        if (cells[row][col][0] != 0)
                            count++;
                }

                dos.writeByte(count);
                for (int row = 0; row < rows; row++) {
                    for (int col = 0; col < cols; col++)
                        if (cells[row][col][0] != 0)
                            dos.writeByte(cells[row][col][1]);
                }
            } else {
                // The -1 tells read that no flags follow.
                dos.writeByte(-1);
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Starts a new game in the hub, in transition, with player position -1 so the next built stage
     * picks its own start; bonus progress is left to resetBonus.
     */
    public final void resetAll() {
        try {
            lives = 5;
            savedLives = 5;
            score = 0;
            stageIndex = 0;
            stageFinished = false;
            justStarted = false;
            transitioning = true;
            inHub = true;
            previousLevel = -1;
            lastLevel = -1;
            stageLoaded = false;
            playerCol = -1;
            playerRow = -1;
            savedCells = null;
            for (int i = 0; i < collected.length; i++)
                collected[i] = false;

            for (int i = 0; i < view.hintsShown.length; i++)
                view.hintsShown[i] = false;

        } catch (Exception e) {
            return;
        }
    }

    public final void resetBonus() {
        bonusIndex = 0;
        bonusLives = 3;
        savedBonusLives = 3;
        bonusScore = 0;
    }

    /**
     * Score and lives changes go to the bonus counters in bonus mode and to the normal ones
     * otherwise, and the getters below follow the same rule.
     */
    public final void addScore(int points) {
        if (bonusMode)
            bonusScore += points;
        else
            score += points;
    }

    public final int getScore() {
        if (bonusMode)
            return bonusScore;
        else
            return score;
    }

    public final int getLives() {
        if (bonusMode)
            return bonusLives;
        else
            return lives;
    }

    public final void addLife() {
        if (bonusMode)
            bonusLives++;
        else
            lives++;
    }

    /**
     * Returns true only when the count reaches exactly 0 after this loss.
     */
    public final boolean loseLife() {
        if (bonusMode)
            bonusLives--;
        else
            lives--;
        if (bonusMode) {
            if (bonusLives == 0)
                return true;
        } else if (lives == 0)
            return true;
        return false;
    }

    /**
     * A stageIndex past the end of thresholds uses its last entry.
     */
    public final int getBlocksGoalPercent() {
        return LevelData.thresholds[Math.min(stageIndex,
                                                   LevelData.thresholds.
                                                   length - 1)];
    }

    public final int[] getBgParams() {
        if (bonusMode)
            return bonusBg;
        else
            return stageBg;
    }

    /**
     * Once set, update lets the player step into any in-bounds neighbour whatever its kind.
     */
    public final void forceMove() {
        forceMove = true;
    }

    /**
     * Frees both sprite sets; since they become null, advance loads them again at phase 51.
     */
    public final void releaseSprites() {
        if (tileSprites != null) {
            for (int i = 0; i < tileSprites.length; i++) {
                tileSprites[i].release();
                tileSprites[i] = null;
            }

            tileSprites = null;
        }
        if (connectorSprites != null) {
            for (int i = 0; i < connectorSprites.length; i++) {
                connectorSprites[i].release();
                connectorSprites[i] = null;
            }

            connectorSprites = null;
        }
    }

    /**
     * Only pointer events of type 0 are kept; update treats pointerX -1 as no pointer, and
     * clearInput resets it after each tick.
     */
    public final void setPointer(int px, int py, int type) {
        if (type == 0) {
            pointerX = px;
            pointerY = py;
        }
    }

    /**
     * Rolls lives back to the snapshot taken at the last advanceStage in the current mode.
     */
    public final void restoreLives() {
        if (!bonusMode)
            lives = savedLives;
        else
            bonusLives = savedBonusLives;
    }
}
