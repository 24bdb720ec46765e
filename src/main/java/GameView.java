// GameView: runs each script node by its kind (menus, trial prompt, world map, level, mini game, more-apps pages, exit).
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The ScriptRunner drives this view. enter(node) records the menu choices that led to the node and
 * returns how many load steps it needs, and loadCode runs each step. update, draw, keyEvent and
 * pointerEvent then dispatch on runner.code[node], the node's kind. update returns the next node
 * id, or -1 to stay. An open hint or pause dialog takes input ahead of the node's own handler.
 */
public class GameView {
    // script node ids (resource 65536)
    static final int NODE_TRIAL = 0;         // kind 1, the start
    static final int NODE_MAIN_MENU = 1;
    static final int NODE_CAMPAIGN = 2;      // menu: new game / continue (-> NODE_MAP)
    static final int NODE_MAP = 3;           // kind 2
    static final int NODE_LEVEL = 4;         // kind 3
    static final int NODE_MINI_MODE = 5;     // menu: campaign / arcade / survival (-> NODE_MINI_SELECT)
    static final int NODE_MINI_SELECT = 6;   // level select carousel (layout 100, -> NODE_MINI)
    static final int NODE_MINI = 7;          // kind 4
    static final int NODE_MORE_APPS = 8;     // kind 5
    static final int NODE_HELP = 9;
    static final int NODE_ABOUT = 10;
    static final int NODE_EXIT = 11;         // kind 6

    /**
     * Set to 111 when a level node is entered and to 112 for the mini game; this view only writes
     * it.
     */
    static int mode;
    static int lastKey;
    static Sprite2 rankSprite;

    DCColors app;
    Label titleLabel, menuLabel;
    GameState gameState;
    GameScreen gameScreen;
    ScriptRunner runner;
    boolean challenge;       // the map node was entered from the main menu's challenge entry
    boolean newGame;         // the campaign menu's choice: new game (else continue)
    int miniMode;            // the mini game's mode: 0 campaign, 1 arcade, 2 survival
    /**
     * Indexed by hint id; showHint reads text 215 + id, so ids run from 0 to 16.
     */
    boolean[] hintsShown = new boolean[17];      // hints already shown
    private MenuItem hint;
    /**
     * A node id to jump to on the next update, or -1; update clears it as soon as it reads it.
     */
    private int pendingJump = -1;
    /**
     * One row of ARGB pixels, reallocated only when the screen width changes.
     */
    private int[] fade;
    private boolean mapShown;     // restart and updateCommands have run for the map now loaded
    private MenuItem pauseMenu;   // open while the level is paused (command 9)
    private int pressX;           // where the pointer went down; a tap there fires
    private MenuItem miniPause;
    private int miniHeld;         // LEFT or RIGHT while down: LevelScreen takes it anew each frame

    public GameView(DCColors app, Label title, Label menu) {
        this.app = app;
        this.titleLabel = title;
        this.menuLabel = menu;
        // Only the menu part of the mini record is read here, so the level select can show
        // unlocked slots before any LevelScreen exists.
        restoreMini(null);
    }

    static void setRankSprite(Sprite2 s) {
        rankSprite = s;
    }

    static void setMenuStyle(MenuItem m, int style) {
        m.setType(style);
    }

    static void setHeader(MenuItem m, String text, Sprite2 s, int align) {
        m.setTitle(text, s, align);
    }

    static void setHeader(MenuItem m, String text, Image img, int align) {
        m.setTitle(text, img, align);
    }

    static void setSoftKey(MenuItem m, int cmd, int slot) {
        m.setKeyCode(cmd, slot);
    }

    static void drawRankSprite(Graphics g, int x, int y) {
        if (rankSprite != null) {
            rankSprite.draw(g, x, y);
        }
    }

    // rgb over the whole screen, fading out as t goes from 0 to duration
    void drawOverlay(int rgb, int t, int duration, Graphics g) {
        int w = Screen.getWidth();
        if (fade == null || fade.length != w) {
            fade = new int[w];
        }
        // Shifts bind looser than arithmetic, so the top byte is (duration - t) * 255 / duration:
        // t 0 gives 255, t 500 of 1000 gives 127, and t equal to duration gives 0.
        int argb = (duration - t) * 255 / duration << 24 | rgb & 0xFFFFFF;
        for (int i = 0; i < w; ++i) {
            fade[i] = argb;
        }
        // The same row is drawn at every y with alpha processing on, which blends the colour over
        // what is already painted.
        for (int y = Screen.getHeight() - 1; y >= 0; --y) {
            g.drawRGB(fade, 0, w, 0, y, w, 1, true);
        }
    }

    // shows hint id once, as a dialog over the game until dismissed; true while a hint is shown
    boolean showHint(int id) {
        // A hint is marked shown before it opens, so each id appears once for the life of this
        // view, and none opens while another is up.
        if (hint == null && !hintsShown[id]) {
            hintsShown[id] = true;
            int w = Screen.getWidth();
            int h = Screen.getHeight();
            hint = new MenuItem();
            hint.init(MenuItem.MULTI_LINE, 1, 0);
            hint.setType(3);
            hint.setTitle(Screen.getText(258), (Image) null, MenuItem.ALIGN_CENTER);
            hint.setItem(0, 1, Screen.getText(215 + id), null, 0);
            hint.setKeyCode(1, 0);
            // A centred dialog with 10 px side margins, spanning from a quarter to three quarters
            // of the screen height.
            hint.layoutAt(10, h / 4, w - 20, h / 2);
            hint.reset();
        }
        return hint != null;
    }

    // records the choices that lead into node (the runner's current node is the one left) and returns its load steps
    int enter(int node) {
        // runner.current still names the node being left, so the checks below can tell which menu
        // led here.
        int from = runner.current;
        if (node == NODE_MAP && from == NODE_MAIN_MENU) {
            challenge = true;
        } else if (node == NODE_MAP && from == NODE_CAMPAIGN) {
            challenge = false;
            // Campaign menu item 0 means a new game; any other choice continues the saved one.
            newGame = runner.selections[from] == 0;
        } else if (node == NODE_MINI_SELECT && from == NODE_MINI_MODE) {
            // The mode chosen on the mode menu is kept here for loadMini and copied to
            // LevelScreen.gameMode.
            miniMode = runner.menus[from].getValue(0);   // the mode choice item
            LevelScreen.gameMode = miniMode;
        }
        // A hint from the node being left is dropped so that it cannot cover the new node.
        hint = null;
        // The return value is the load step count: kinds 5 and 6 need one step, and kinds 0 and 1
        // need none.
        switch (runner.code[node]) {
            case 2:
                return mapSteps();
            case 3:
                mode = 111;
                return levelSteps();
            case 4:
                mode = 112;
                return miniSteps();
            case 5:
            case 6:
                return 1;
        }
        return 0;
    }

    void loadCode(byte kind, int step) {
        switch (kind) {
            case 2:
                loadMap(step);
                break;
            case 3:
                loadLevel(step);
                break;
            case 4:
                loadMini(step);
                break;
            case 5:
                // Builds two more-apps pages from fixed text ids and shows the first.
                MenuScreen.buildMenu(new int[] {70, 71}, new int[] {-1, -1}, new int[] {72, 73}, new int[] {-1, -1},
                        new String[] {Screen.getText(74), Screen.getText(75)}, 0, 0);
                MenuScreen.pageIndex = 0;
                showApps(MenuScreen.menuItems[0]);
                break;
            case 6:
                // Hands key 4 to the Countdown; update then waits for the Countdown to report its
                // exit code.
                Screen.getCountdown().handleKey(4);
                break;
        }
    }

    void loadScript(int node, int step) {
        if (node == NODE_MINI_SELECT) {
            // Each load step of the level select unlocks slot 0, so the first mini level can
            // always be chosen.
            MenuItem.unlockSlot(0);
        }
    }

    void prepareMenu(int node, MenuItem m, int phase) {
    }

    void configureMenu(int node, MenuItem m, int layout, int count, int align) {
        m.init(layout, count, align);
    }

    String getText(int node, int ref, int item) {
        return ref < 0 ? null : Screen.getText(ref);
    }

    void addItem(int node, MenuItem m, int idx, int type, String text, Sprite2 s, Image[] imgs, int value) {
        if (s != null) {
            m.setItemSprite(idx, type, text, s, value);
        } else {
            m.setItem(idx, type, text, imgs, value);
        }
    }

    void addChoiceItem(int node, MenuItem m, int idx, String text, Sprite2 s, Image[] imgs, String[] choices, Sprite2 cs, Image[] cimgs, int value) {
        if (s != null) {
            m.setValueItemSprites(idx, text, s, choices, cs, value);
        } else {
            m.setValueItem(idx, text, imgs, choices, cimgs, value);
        }
    }

    void finishMenu(MenuItem m) {
        m.layout(Screen.getWidth(), Screen.getHeight());
    }

    int update(int node, int dt) {
        int target = pendingJump;
        pendingJump = -1;
        if (target != -1) {
            return target;
        }
        if (hint != null) {
            // While a hint is open nothing else updates. When it closes, the soft keys go back to
            // the map's GameState for kind 2, or to the GameScreen for any other kind.
            if (hint.update(dt) != null) {
                hint = null;
                if (runner.code[node] == 2) {
                    gameState.updateCommands();
                } else {
                    gameScreen.updateCommands();
                }
            }
            return -1;
        }
        Countdown cd = Screen.getCountdown();
        switch (runner.code[node]) {
            case 1:
                int r = cd.update(dt);
                // The trial node leaves for the main menu when the Countdown returns 4 or 2.
                return r == 4 || r == 2 ? NODE_MAIN_MENU : -1;
            case 2:
                return updateMap(dt);
            case 3:
                return updateLevel(dt);
            case 4:
                return updateMini(dt);
            case 5:
                return updateApps(dt);
            case 6:
                // The exit node closes the app once the Countdown returns its exit code.
                if (cd.update(dt) == cd.getExitCode()) {
                    GameApp.instance.destroyApp(false);
                }
        }
        return -1;
    }

    // the more-apps pages: command 34 opens the page's link in a thread (dialog 250, or 251 when it fails), 5 goes back
    private int updateApps(int dt) {
        MenuItem page = MenuScreen.menuItems[MenuScreen.pageIndex];
        int[] ev = MenuScreen.activeItem.update(dt);
        // The opening dialog stays up until resultCode becomes -1, which swaps in the failure
        // dialog.
        if (MenuScreen.activeItem == MenuScreen.openingDialog && MenuScreen.resultCode == -1) {
            showApps(MenuScreen.failedDialog);
        } else if (ev != null) {
            // Any event from a dialog returns to the page it came from.
            if (MenuScreen.activeItem != page) {
                showApps(page);
            } else if (ev[1] == 34) {
                MenuScreen.pendingUrl = MenuScreen.urls[MenuScreen.pageIndex];
                // resultCode is reset before the thread starts, so a -1 left by an earlier attempt
                // cannot switch straight to the failure dialog.
                MenuScreen.resultCode = 0;
                showApps(MenuScreen.openingDialog);
                new Thread(new MenuScreen()).start();
            } else if (ev[1] == 5) {
                return NODE_MAIN_MENU;
            }
        }
        return -1;
    }

    private void showApps(MenuItem m) {
        MenuScreen.activeItem = m;
        m.reset();
    }

    private void turnApps(int d) {
        int n = MenuScreen.menuItems.length;
        // Wraps in both directions: with two pages, turning left from page 0 gives (0 - 1 + 2) % 2
        // = 1.
        MenuScreen.pageIndex = (MenuScreen.pageIndex + d + n) % n;
        showApps(MenuScreen.menuItems[MenuScreen.pageIndex]);
    }

    void draw(int node, Graphics g) {
        int w = Screen.getWidth();
        int h = Screen.getHeight();
        g.setClip(0, 0, w, h);
        Countdown cd = Screen.getCountdown();
        int kind = runner.code[node];
        // Kinds 2 to 4 paint their own background; the others get a gradient, dark for kind 0 and
        // light for the rest.
        if (kind < 2 || kind > 4) {
            MenuItem.fillGradient(g, 0, 0, w, h, kind == 0 ? 0x4868A8 : 0xF0F4FF, kind == 0 ? 0x102040 : 0xA8B8D8, 8);
        }
        switch (kind) {
            case 1:
            case 6:
                if (cd.currentMenu != null) {
                    cd.currentMenu.paint(g);
                }
                break;
            case 2:
                drawMap(g);
                break;
            case 3:
                drawLevel(g);
                break;
            case 4:
                drawMini(g);
                break;
            case 5:
                int side = 0;
                // The side arrows show only on the page itself, not over a dialog, and the page is
                // then drawn shifted right by an arrow's width plus 5 px.
                if (MenuScreen.leftIcon != null && MenuScreen.activeItem == MenuScreen.menuItems[MenuScreen.pageIndex]) {
                    side = MenuScreen.leftIcon.getWidth() + 5;
                    g.drawImage(MenuScreen.leftIcon, 2, h / 2, Graphics.LEFT | Graphics.VCENTER);
                    g.drawImage(MenuScreen.rightIcon, w - 2, h / 2, Graphics.RIGHT | Graphics.VCENTER);
                }
                MenuScreen.activeItem.paint(g, side, 0);
        }
        if (hint != null) {
            g.setClip(0, 0, w, h);
            hint.paint(g);
        }
    }

    void drawInput(int node, Graphics g, MenuItem m) {
        m.paint(g);
    }

    void drawTransition(Graphics g, int progress, int target) {
        int w = Screen.getWidth();
        int h = Screen.getHeight();
        g.setClip(0, 0, w, h);
        MenuItem.fillGradient(g, 0, 0, w, h, 0x4868A8, 0x102040, 8);
        // The load bar starts at a quarter of the width and grows to half of it: progress 50 on a
        // 240 px screen draws 60 px.
        if (progress > 0) {
            g.setColor(0xFFFFFF);
            g.fillRect(w / 4, h / 2, w / 2 * progress / 100, 3);
        }
    }

    // key events: type 0 press, 1 release, 3 soft-key command (key = command id)
    void keyEvent(int node, int key, int type) {
        // An open hint takes every key, so the game behind it gets none.
        if (hint != null) {
            hint.handleKey(key, type);
            return;
        }
        Countdown cd = Screen.getCountdown();
        switch (runner.code[node]) {
            case 1:
            case 6:
                if (cd.currentMenu != null) {
                    cd.currentMenu.handleKey(key, type);
                }
                break;
            case 2:
                keyMap(key, type);
                break;
            case 3:
                keyLevel(key, type);
                break;
            case 4:
                keyMini(key, type);
                break;
            case 5:
                // Only presses on the page itself turn pages with 4 and 6; releases, other keys
                // and any dialog input go to the active menu.
                int k = type == 0 && MenuScreen.activeItem == MenuScreen.menuItems[MenuScreen.pageIndex] ? Screen.mapKey(key) : 0;
                if (k == '4' || k == '6') {
                    turnApps(k == '4' ? -1 : 1);
                } else {
                    MenuScreen.activeItem.handleKey(key, type);
                }
        }
    }

    void pointerEvent(int node, int x, int y, int type) {
        if (hint != null) {
            hint.handlePointer(x, y, type);
            return;
        }
        Countdown cd = Screen.getCountdown();
        switch (runner.code[node]) {
            case 1:
            case 6:
                if (cd.currentMenu != null) {
                    cd.currentMenu.handlePointer(x, y, type);
                }
                break;
            case 2:
                pointerMap(x, y, type);
                break;
            case 3:
                pointerLevel(x, y, type);
                break;
            case 4:
                pointerMini(x, y, type);
                break;
            case 5:
                int w = Screen.getWidth();
                // A press within an arrow's width plus 5 px of either edge turns the page,
                // backward on the left half and forward on the right.
                if (type == 0 && MenuScreen.leftIcon != null && MenuScreen.activeItem == MenuScreen.menuItems[MenuScreen.pageIndex]
                        && (x < MenuScreen.leftIcon.getWidth() + 5 || x > w - MenuScreen.rightIcon.getWidth() - 5)) {
                    turnApps(x < w / 2 ? -1 : 1);
                } else {
                    MenuScreen.activeItem.handlePointer(x, y, type);
                }
        }
    }

    // resumed after a pause: soft keys back, and a game in play gets its pause command (9)
    void onResume() {
        if (runner.input != null) {
            runner.input.reset();
        }
        if (hint != null) {
            hint.reset();                                 // the game stays held behind its hint
            return;
        }
        Countdown cd = Screen.getCountdown();
        switch (runner.code[runner.current]) {
            case 1:
            case 6:
                if (cd.currentMenu != null) {
                    cd.currentMenu.reset();
                }
                break;
            case 2:
                // The map's soft keys are restored only after updateMap has set the map up.
                if (mapShown) {
                    gameState.updateCommands();
                }
                break;
            case 3:
                if (pauseMenu != null) {
                    pauseMenu.reset();
                }
                // If the pause menu is already open, keyLevel hands command 9 to that menu instead
                // of the level.
                keyLevel(9, 3);
                break;
            case 4:
                if (miniPause != null) {
                    miniPause.reset();                    // the open pause dialog stays
                } else {
                    keyMini(9, 3);
                }
                break;
        }
    }

    // the play-time limit ran out: the trial node shows the Countdown's expired screen (state 1)
    void onPlayTimeOver() {
        // Takes effect on the next update, whatever node is running.
        pendingJump = NODE_TRIAL;
    }

    // ---- campaign map (kind 2) ----
    // entered from a menu: the challenge, a new game or the saved one; back from a level: the progress is saved
    private int mapSteps() {
        if (gameState == null) {
            gameState = new GameState(this);
        }
        if (runner.current != NODE_LEVEL) {
            // Short-circuit: a campaign new game resets without reading the record. The challenge
            // and continue read it, and reset only when there is no record or it fails to read.
            if (newGame && !challenge || !loadGame()) {
                gameState.resetAll();
            }
            // bonusMode follows the challenge flag on each entry from a menu; the run total is
            // zeroed only for the challenge.
            gameState.bonusMode = challenge;
            if (challenge) {
                gameState.resetBonus();
                GameScreen.totalScore = 0;                // the run's total, kept apart from the saved best
            }
        } else {
            saveGame();
        }
        mapShown = false;
        // The challenge loads nothing for the map, since updateMap sends it straight to the level.
        return challenge ? 0 : gameState.loadStepCount();
    }

    private void loadMap(int step) {
        gameState.advance(51, step);
    }

    // the challenge and the hub or a stage's end (mode 7) go straight to the level; entering a cell too
    private int updateMap(int dt) {
        if (gameState.bonusMode) {
            // The challenge returns to the main menu after its last bonus level or when lives run
            // out; otherwise the next bonus level's info is loaded and play goes on.
            if (gameState.bonusIndex >= LevelData.bonusLevels.length || gameState.getLives() <= 0) {
                return NODE_MAIN_MENU;
            }
            gameState.loadBonusInfo();
            return NODE_LEVEL;
        }
        // While GameState is in a transition, the map hands control to the level at once.
        if (gameState.transitioning) {
            return NODE_LEVEL;
        }
        if (!mapShown) {
            // restart and updateCommands run once per map load; mapSteps clears mapShown for the
            // next load.
            gameState.restart();
            gameState.updateCommands();
            mapShown = true;
        }
        int r = gameState.update(dt);
        // GameState.update returns 1 to enter a level and 2 to leave; leaving saves first.
        if (r == 1) {
            return NODE_LEVEL;
        }
        if (r == 2) {
            saveGame();
            return NODE_MAIN_MENU;
        }
        return -1;
    }

    private void drawMap(Graphics g) {
        if (mapShown) {
            gameState.paint(g);
        }
    }

    private void keyMap(int key, int type) {
        gameState.setKeyState(key, type);
    }

    private void pointerMap(int x, int y, int type) {
        gameState.setPointer(x, y, type);
    }

    // progress lives in one record, written after each level and on leaving the map
    private void saveGame() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        gameState.write(new DataOutputStream(out));
        Screen.saveRecord("game", out.toByteArray());
    }

    private boolean loadGame() {
        byte[] data = Screen.loadRecord("game");
        if (data == null) {
            return false;
        }
        // resetAll runs before read, so fields the record lacks keep their reset values; a failed
        // read returns false, and mapSteps then resets again.
        gameState.resetAll();
        try {
            gameState.read(new DataInputStream(new ByteArrayInputStream(data)));
        } catch (IOException e) {
            return false;
        }
        return true;
    }
    // ---- end campaign map ----

    // ---- level (kind 3) ----
    // a new GameScreen for each level; it loads its own sprites and the level's map
    private void loadLevel(int step) {
        gameScreen.load(step);
    }

    private int levelSteps() {
        // Each level entry gets a fresh GameScreen and drops any pause menu left from the last
        // level.
        gameScreen = new GameScreen(gameState, this, menuLabel, titleLabel);
        pauseMenu = null;
        return gameScreen.loadStepCount();
    }

    // starts the level on its first tick; the driver steers the paddle's target, counts down the game over
    // message and acts on the codes: 1 pause, 2 level over (to the map), 3 campaign finished (main menu)
    private int updateLevel(int dt) {
        GameScreen s = gameScreen;
        if (!s.started) {
            // start gets 1 when the mode info's first entry is 3, else 0, and the soft keys are
            // set up once.
            s.start(gameState.getModeInfo()[0] == 3 ? 1 : 0);
            s.updateCommands();
        }
        if (pauseMenu != null) {
            int[] ev = pauseMenu.update(dt);
            // The pause menu holds the level: nothing below runs until the menu reports an event.
            if (ev != null) {
                pauseMenu = null;
                s.paused = false;
                // An event of 1 and 1, the second item's value, saves and quits to the main menu;
                // any other event resumes the level with its input cleared.
                if (ev[0] == 1 && ev[1] == 1) {
                    s.release();
                    s.started = false;
                    saveGame();
                    return NODE_MAIN_MENU;
                }
                s.clearInput();
                s.updateCommands();
            }
            return -1;
        }
        // This is the paddle's screen x. While left or right is held, the target sits 40 px beyond
        // it, so the paddle keeps moving that way every frame.
        int x = s.paddle.position.x - s.cameraX >> 12;
        if ((s.heldKeys & 1) != 0) {
            s.targetOffset = x - 40;
        } else if ((s.heldKeys & 2) != 0) {
            s.targetOffset = x + 40;
        }
        if (s.gameOver) {
            // The game over message counts down by dt; soft command 1 or a fire press cuts it to
            // 0.
            s.gameOverTime = s.keyCode == 1 || (s.pressedKeys & 0x10) != 0 ? 0 : s.gameOverTime - dt;
        }
        int r = s.update(dt);
        if (r == 1) {
            s.clearInput();
            s.paused = true;
            s.menuIndex = 0;
            pauseMenu = new MenuItem();
            pauseMenu.init(MenuItem.MAIN, 2, MenuItem.ALIGN_CENTER);
            pauseMenu.setTitle(Screen.getText(14), (Image) null, MenuItem.ALIGN_CENTER);
            pauseMenu.setItem(0, 0, Screen.getText(38), null, 0);
            pauseMenu.setItem(1, 0, Screen.getText(30), null, 1);
            pauseMenu.setKeyCode(1, 0);
            pauseMenu.layoutAt(20, Screen.getHeight() / 3, Screen.getWidth() - 40, Screen.getHeight() / 3);
            pauseMenu.reset();
        } else if (r == 2 || r == 3) {
            s.release();
            s.started = false;                            // nothing left to draw
            // Only the end of the campaign saves here. Code 2 goes to the map, whose mapSteps
            // saves because it is entered from the level node.
            if (r == 3) {
                saveGame();
            }
            return r == 2 ? NODE_MAP : NODE_MAIN_MENU;
        }
        return -1;
    }

    // everything from GameScreen's fields, with the camera (20.12) as the view's top-left
    private void drawLevel(Graphics g) {
        GameScreen s = gameScreen;
        int w = Screen.getWidth();
        int h = Screen.getHeight();
        int[] bg = gameState.getBgParams();
        // The background colours come from GameState, using only their low 24 bits.
        MenuItem.fillGradient(g, 0, 0, w, h, bg[0] & 0xFFFFFF, bg[1] & 0xFFFFFF, 8);
        if (!s.started) {
            return;
        }
        int cx = s.cameraX >> 12;
        int cy = s.cameraY >> 12;
        if (s.gameType == 0) {
            Board b = s.board;
            TileMap m = b.tileMap;
            for (int layer = 0; layer < m.layerCount; layer++) {
                int size = m.brickSize(layer);
                for (int k = 0; b.layerVisible[layer] && k < m.cellStates[layer].length; k++) {
                    int state = m.cellStates[layer][k];
                    Sprite c = b.cells[layer][k];
                    // Cells hold their top-left corner and size in 20.12; the sprite is drawn at
                    // the cell's centre in screen pixels.
                    int x = (c.position.x + (c.size.x >> 1) >> 12) - cx;
                    int y = (c.position.y + (c.size.y >> 1) >> 12) - cy;
                    // States 4 and 5 use block sprites 0 and 1. A target uses block 2, frame 1,
                    // once blocksLeft reaches the goal. States 0 to 3 use their brick frame, and a
                    // gone brick shows frame 3 while its break time runs.
                    Sprite2 spr = state == 4 ? b.blockSprites[0][0] : state == 5 ? b.blockSprites[1][0]
                            : state == 6 ? b.blockSprites[2][b.blocksLeft <= b.blocksGoal ? 1 : 0]
                            : state >= 0 || b.breakTimes[layer][k] > 0 ? b.brickSprites[m.cellKinds[layer][k]][size][state < 0 ? 3 : state] : null;
                    if (spr != null) {
                        spr.draw(g, x, y);
                    }
                    // A recently hit brick gets a white outline the size of its cell; size >> 13
                    // is half the size in pixels.
                    if (state >= 0 && b.hitFlash[layer][k] > 0) {
                        g.setColor(0xFFFFFF);
                        g.drawRect(x - (c.size.x >> 13), y - (c.size.y >> 13), (c.size.x >> 12) - 1, (c.size.y >> 12) - 1);
                    }
                }
            }
            if (b.objectSprites != null) {
                int cw = m.cellWidth(0);
                int ch = m.cellHeight(0);
                for (int k = 0; k < b.spawnPoints.length; k++) {
                    b.objectSprites[0].draw(g, (b.spawnPoints[k].x >> 12) - cx, (b.spawnPoints[k].y >> 12) - cy);
                }
                for (int k = 0; k < m.pulls.length; k++) {
                    // Pulls and pushes are placed at their column and row times the cell size in
                    // pixels, with no 20.12 shift.
                    b.objectSprites[1].draw(g, m.pulls[k].position[0] * cw - cx, m.pulls[k].position[1] * ch - cy);
                }
                for (int k = 0; k < m.pushes.length; k++) {
                    b.objectSprites[3].draw(g, m.pushes[k].position[0] * cw - cx, m.pushes[k].position[1] * ch - cy);
                }
                for (int k = 0; k < b.toggleBodies.length; k++) {
                    Sprite t = b.toggleBodies[k];
                    if (t != null) {
                        // An unused toggle shows object sprite 2, and a used one shows sprite 4.
                        b.objectSprites[m.toggleEnabled[k] ? 2 : 4].draw(g, (t.position.x + (t.size.x >> 1) >> 12) - cx, (t.position.y + (t.size.y >> 1) >> 12) - cy);
                    }
                }
            }
        } else {
            LaneBoard lanes = s.laneBoard;
            for (int k = 0; k < lanes.laneCount; k++) {
                if (lanes.lanes[k][3] > 0) {
                    Sprite body = lanes.bodies[k];
                    // Only lanes with a positive entry 3 are drawn. The animation is entry 0 times
                    // 4 plus entry 3 minus 1, so entry 0 of 1 and entry 3 of 2 give animation 5.
                    lanes.sprites[k].setAnimation((lanes.lanes[k][0] << 2) + lanes.lanes[k][3] - 1, -2, false);
                    lanes.sprites[k].draw(g, (body.position.x + (body.size.x >> 1) >> 12) - cx, (body.position.y + (body.size.y >> 1) >> 12) - cy);
                }
            }
        }
        for (int k = 0; k < 5; k++) {
            if (s.itemActive[k]) {
                int x = (s.itemPositions[k].x >> 12) - cx;
                int y = (s.itemPositions[k].y >> 12) - cy;
                s.powerUpIcons[s.itemTypes[k]].draw(g, x, y);
            }
            if (s.effectActive[k]) {
                Sprite2 fx = s.effectSprites[s.effectTypes[k]];
                // Effect sprites are shared by type, so each slot sets its own time before
                // drawing.
                fx.setTime(s.effectTimers[k]);
                fx.draw(g, (s.effectPositions[k].x >> 12) - cx, (s.effectPositions[k].y >> 12) - cy);
            }
        }
        int px = (s.paddle.position.x >> 12) - cx;
        int py = (s.paddle.position.y >> 12) - cy;
        // The laser shows only on a brick level with a target: a red line from the paddle up to
        // the target cell's bottom edge.
        if (s.laserTime > 0 && s.gameType == 0 && s.board.hasTarget) {
            Sprite c = s.board.cells[s.board.targetLayer][s.board.targetCell];
            g.setColor(0xFF4040);
            g.drawLine(px, py, px, (c.position.y + c.size.y >> 12) - cy);
            s.laserSprite.draw(g, px, py);
        }
        // A running resize animation replaces the paddle. Otherwise the row is the paddle style,
        // or 4 in the hub, and the column is the size, moved 5 further on while the paddle
        // flashes.
        Sprite2 paddle = s.resizeAnim > -1 ? s.resizeSprites[s.resizeAnim]
                : s.paddleSprites[gameState.inHub ? 4 : s.paddleStyle][s.paddleSize + (s.paddleFlashTime > 0 ? 5 : 0)];
        paddle.draw(g, px, py);
        if (s.magnetTime > 0 || s.laserTime > 0 || s.freezeTime > 0 || s.stunTime > 0) {
            // Only one overlay is drawn at a time: laser wins over magnet, and sprite 2 covers
            // freeze and stun.
            s.extraSprites[s.laserTime > 0 ? 0 : s.magnetTime > 0 ? 1 : 2].draw(g, px, py);
        }
        // Curse wins over fireball; the extra balls use the same sprite as the main ball.
        Sprite2 ball = s.ballSprites[s.curseTime > 0 ? 2 : s.fireballTime > 0 ? 1 : 0];
        if (s.dying) {
            s.deathSprite.draw(g, (s.ball.position.x >> 12) - cx, (s.ball.position.y >> 12) - cy);
        } else if (s.ball.visible) {
            ball.draw(g, (s.ball.position.x >> 12) - cx, (s.ball.position.y >> 12) - cy);
        }
        for (int k = 0; k < 10; k++) {
            if (s.extraBallActive[k]) {
                ball.draw(g, (s.extraBalls[k].position.x >> 12) - cx, (s.extraBalls[k].position.y >> 12) - cy);
            }
        }
        if (s.bonusTime > 0) {
            s.bonusSprite.draw(g, w / 2, h / 3);
        }
        Label font = menuLabel;
        int lh = font.getHeight();
        font.drawString(g, String.valueOf(gameState.getScore() + (s.gameOver && s.endReason >= 3 && s.endReason <= 4 ? 0 : s.levelScore)), 4, 2,
                Graphics.TOP | Graphics.LEFT);   // endReason 3 and 4 come after the level score was added
        if (s.livesText != null) {
            font.drawString(g, s.livesText, w - 4, 2, Graphics.TOP | Graphics.RIGHT);
        }
        if (s.levelMode == 4 || s.levelMode == 7) {
            // Time left is shown in whole seconds, rounded up and never below 0: 1500 ms shows 2,
            // and 1 ms shows 1.
            font.drawString(g, String.valueOf((Math.max(0, s.timeLeft) + 999) / 1000), w / 2, 2, Graphics.TOP | Graphics.HCENTER);
        }
        if (s.popupText != null && !s.levelOver) {
            font.drawString(g, s.popupText, w / 2, h / 2, Graphics.TOP | Graphics.HCENTER);
        }
        if (s.showingResults) {
            // The reward panel replaces the result lines only once counting is done and there is a
            // new reward.
            boolean counted = s.resultTime <= 0 && (gameState.bonusMode || s.resultProgress >= 1000);
            if (counted && s.newReward > 0) {
                s.rewardPanel.paint(g);
            } else if (s.drawFrame(10, h / 4, w - 20, 5 * lh + 16)) {
                // the score counts up: over resultTime in the challenge, over resultProgress in the campaign
                int score = s.levelScore * (gameState.bonusMode ? 1000 - s.resultTime / 2 : s.resultProgress) / 1000;
                String[] lines = {s.resultLabels[0], s.resultLabels[1] + " " + score,
                        s.resultLabels[2] + " " + (gameState.bonusMode ? GameScreen.totalScore : gameState.getScore() + score),
                        s.resultLabels[3] + " " + gameState.getLives(), gameState.bonusMode ? s.resultLabels[4] + " " + GameScreen.bestScore : ""};
                for (int k = 0; k < lines.length; k++) {
                    font.drawString(g, lines[k], w / 2, h / 4 + 8 + k * lh, Graphics.TOP | Graphics.HCENTER);
                }
            }
        } else if (s.gameOver) {
            String[] lines = s.endMessages[s.endReason];
            // The frame's height fits the message lines; when drawFrame returns false, the text is
            // left out.
            if (s.drawFrame(4, h / 3, w - 8, lines.length * lh + 16)) {
                for (int k = 0; k < lines.length; k++) {
                    font.drawString(g, lines[k], w / 2, h / 3 + 8 + k * lh, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
        if (pauseMenu != null) {
            g.setClip(0, 0, w, h);
            pauseMenu.paint(g);
        }
    }

    // keys: left and right hold bits 1 and 2 (the target leads the paddle while held, stops at it on release),
    // fire is 0x10; soft-key commands arrive as keyCode
    private void keyLevel(int key, int type) {
        GameScreen s = gameScreen;
        if (pauseMenu != null) {
            pauseMenu.handleKey(key, type);
            return;
        }
        if (type == 3) {
            s.keyCode = key;
            return;
        }
        int k = Screen.mapKey(key);
        // After mapping, 4, 6 and 5 become the left, right and fire bits; other keys map to 0 and
        // change nothing.
        int bit = k == '4' ? 1 : k == '6' ? 2 : k == '5' ? 0x10 : 0;
        if (type == 0) {
            s.heldKeys |= bit;
            s.pressedKeys |= bit & 0x10;
        } else if (type == 1) {
            s.heldKeys &= ~bit;
            if (bit == 1 || bit == 2) {
                s.targetOffset = s.paddle.position.x - s.cameraX >> 12;
            }
        }
    }

    // the pointer drags the paddle's target; a tap fires
    private void pointerLevel(int x, int y, int type) {
        GameScreen s = gameScreen;
        if (pauseMenu != null) {
            pauseMenu.handlePointer(x, y, type);
            return;
        }
        if (type == 0) {
            pressX = x;
        }
        // Every pointer event, whether press, drag or release, moves the paddle's target to the
        // pointer's x.
        s.targetOffset = x;
        // A release within 8 px of the press x counts as a tap and fires.
        if (type == 1 && Math.abs(x - pressX) < 8) {
            s.pressedKeys |= 0x10;
        }
    }
    // ---- end level ----

    // ---- mini game (kind 4) ----
    // GameScreen (mode 112) hosts the LevelScreen; progress lives in the record "mini": unlocked slots,
    // best percents, cleared and starred levels, tutorial flags and the high score. The menu part is read when
    // the view is made, before any level select; the rest once the LevelScreen exists (its constructor zeroes it)
    private void restoreMini(LevelScreen ls) {
        byte[] r = Screen.loadRecord("mini");
        if (r == null) {
            return;
        }
        if (ls == null) {
            // The record is 104 bytes: slots at 0, best percents at 24, cleared at 48 and starred
            // at 72, each 24 bytes long, then flags at 96 and the high score at 100 as big-endian
            // ints.
            System.arraycopy(r, 0, MenuItem.dotverSlots, 0, 24);
            System.arraycopy(r, 24, MenuItem.dotVerBest, 0, 24);
            LevelScreen.setFlags(readMini(r, 96));
            LevelScreen.highScore = readMini(r, 100);
        } else {
            System.arraycopy(r, 48, LevelScreen.getLevelCleared(), 0, 24);
            System.arraycopy(r, 72, LevelScreen.getLevelStarred(), 0, 24);
        }
    }

    private static int readMini(byte[] r, int at) {
        // Big-endian, with the byte at offset at as the highest; & 255 keeps a negative byte from
        // spreading its sign.
        return (r[at] & 255) << 24 | (r[at + 1] & 255) << 16 | (r[at + 2] & 255) << 8 | r[at + 3] & 255;
    }

    private void saveMini() {
        byte[] r = new byte[104];
        System.arraycopy(MenuItem.dotverSlots, 0, r, 0, 24);
        System.arraycopy(MenuItem.dotVerBest, 0, r, 24, 24);
        System.arraycopy(LevelScreen.getLevelCleared(), 0, r, 48, 24);
        System.arraycopy(LevelScreen.getLevelStarred(), 0, r, 72, 24);
        int[] v = {LevelScreen.getFlags(), LevelScreen.highScore};
        for (int i = 0; i < 8; ++i) {
            // i >> 2 picks flags or the high score, and each value is written highest byte first:
            // i 5 writes v[1] >> 16.
            r[96 + i] = (byte) (v[i >> 2] >> 24 - (i & 3) * 8);
        }
        Screen.saveRecord("mini", r);
    }

    // level and mode are set before the first load step (step 0 reads them); the round starts after the last
    private void loadMini(int step) {
        if (step == 0) {
            if (gameScreen.miniGame == null) {
                gameScreen.miniGame = new LevelScreen(titleLabel, menuLabel);
                restoreMini(gameScreen.miniGame);
            }
            Screen.clearCommands();
            // The chosen mode and the slot picked on the select are set before gameScreen.load
            // reads them in step 0.
            gameScreen.miniGame.setMode(miniMode, MenuItem.getCurrentSlot());
            if (miniMode == 2) {
                gameScreen.miniGame.setTimeLimit(LevelData.roundDuration);
            }
        }
        gameScreen.load(step);
        if (step == gameScreen.loadStepCount() - 1) {
            gameScreen.miniGame.restart();
        }
    }

    private int miniSteps() {
        if (gameState == null) {
            gameState = new GameState(this);
        }
        // The GameScreen is kept across mini rounds, so the same LevelScreen is reused on the next
        // entry.
        if (gameScreen == null) {
            gameScreen = new GameScreen(gameState, this, menuLabel, titleLabel);
        }
        miniPause = null;
        return gameScreen.loadStepCount();
    }

    // codes from LevelScreen.update: 1 pause menu, 2 back to the level select, 3 retry declined, 4 arcade level done
    // (on to the next level if the select lets arcade open it: not a special one, 2 or 3)
    private int updateMini(int dt) {
        LevelScreen ls = gameScreen.miniGame;
        if (miniPause != null) {
            int[] ev = miniPause.update(dt);
            // Only an event whose entry 0 is 0 closes the dialog: command 13, the second soft key,
            // leaves for the select, and anything else resumes.
            if (ev != null && ev[0] == 0) {
                miniPause = null;
                Screen.clearCommands();
                if (ev[1] == 13) {
                    return leaveMini(NODE_MINI_SELECT);
                }
                ls.resume();
            }
            return -1;
        }
        // A held left or right is sent again as a press every frame while no LevelScreen dialog is
        // open.
        if (miniHeld != 0 && ls.dialog == null) {
            ls.keyEvent(miniHeld, 0);
        }
        switch (gameScreen.update(dt)) {
            case 1:
                int w = Screen.getWidth();
                miniPause = new MenuItem();
                miniPause.init(MenuItem.MULTI_LINE, 1, 0);
                miniPause.setType(3);
                miniPause.setTitle(Screen.getText(14), (Image) null, MenuItem.ALIGN_CENTER);
                miniPause.setItem(0, 1, Screen.getText(38), null, 0);
                miniPause.setKeyCode(1, 0);
                miniPause.setKeyCode(13, 1);
                miniPause.layoutAt(10, Screen.getHeight() / 4, w - 20, Screen.getHeight() / 2);
                miniPause.reset();
                return -1;
            case 2:
            case 3:
                return leaveMini(NODE_MINI_SELECT);
            case 4:
                int next = ls.getLevel() + 1;
                // The next level opens only if it is within the 24 levels and its slot value is
                // not 0, 2 or 3.
                if (next < 24 && MenuItem.dotverSlots[next] != 0 && MenuItem.dotverSlots[next] != 2 && MenuItem.dotverSlots[next] != 3) {
                    MenuItem.setCurrentSlot(next);
                    return leaveMini(NODE_MINI);
                }
                return leaveMini(NODE_MINI_SELECT);
        }
        return -1;
    }

    private int leaveMini(int target) {
        // Progress is saved before the LevelScreen is released.
        saveMini();
        gameScreen.miniGame.release();
        return target;
    }

    private void drawMini(Graphics g) {
        gameScreen.miniGame.paint(g);
        if (miniPause != null) {
            miniPause.paint(g);
        }
    }

    private void keyMini(int key, int type) {
        // Only press and release are mapped; a press of 4 or 6 stores the raw key in miniHeld, and
        // a release clears it.
        int k = type < 2 ? Screen.mapKey(key) : 0;
        if (k == '4' || k == '6') {
            miniHeld = type == 0 ? key : 0;
        }
        if (miniPause != null) {
            miniPause.handleKey(key, type);
        } else {
            gameScreen.miniGame.keyEvent(key, type);
        }
    }

    private void pointerMini(int x, int y, int type) {
        if (miniPause != null) {
            miniPause.handlePointer(x, y, type);
        } else {
            gameScreen.miniGame.pointerEvent(x, y, type);
        }
    }
    // ---- end mini game ----
}
