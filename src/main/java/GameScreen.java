/*
 * Runs one play session of a ball-and-paddle game. It loads assets over numbered steps, then
 * builds either a brick board from a tile map (gameType 0) or a randomly grown lane layout
 * (gameType 1), and advances paddle, balls, power-up timers, falling items, effects, camera,
 * results and game-over phases once per frame. Callers ask loadStepCount for the number of steps,
 * call load once per step, then start, and then update every frame until it returns a non-zero
 * code. Board, LaneBoard and TileMap share state with this class through public fields, and Board
 * calls back into spawnEffect, addScore and dropItem. Positions, sizes and speeds are kept as
 * integers shifted left by 12 bits.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen {
   public static int lastCounter;
   /**
    * Bits of the keys currently held: bit 1 and bit 2 are tested by the manual left and right
    * movement branches, and bit 0x10 is cleared at the end of every processed game frame.
    */
   public int heldKeys;
   /**
    * Bits of the keys pressed since the last processed frame. Bit 0x10 launches a resting ball,
    * releases caught balls, fires an armed blast, skips result counting and confirms screens, and
    * it is cleared once a game frame has consumed it.
    */
   public int pressedKeys;
   /**
    * Last command code received, or -1 when none. update compares it with 9, 1, 14 and 38 and
    * resets it to -1 after each processed game frame, so a command counts for one frame only.
    */
   public int keyCode = -1;
   /**
    * 0 selects the tile-map brick board and 1 the generated lane layout; set on every call to
    * start and tested throughout update.
    */
   int gameType;
   /**
    * Real milliseconds collected from the application clock until at least 16 have built up; they
    * are then spent as one frame of at most 333 ms.
    */
   private int tickAccumulator;
   /**
    * Game milliseconds waiting to be used as fixed 13 ms physics steps; any remainder of 13 or
    * less carries over to the next frame.
    */
   public int stepAccumulator;
   /**
    * itemActive, itemTypes, itemPositions and itemVelocities describe five falling pickup slots
    * that share one index; a slot is free while its itemActive entry is false.
    */
   boolean[] itemActive;
   int[] itemTypes;
   Point[] itemPositions;
   /**
    * Per-slot fall speed in scaled units per second, applied as velocity * delta / 1000 each
    * frame.
    */
   private Point[] itemVelocities;
   /**
    * Twenty icons indexed by power-up type, loaded only in bonus mode or outside the hub, and
    * animated from updateItems.
    */
   Sprite2[] powerUpIcons;
   /**
    * Marks a slot whose item overlapped the paddle; the power-up is applied on the next
    * updateItems pass and the slot is then freed.
    */
   private boolean[] itemCollected;
   /**
    * Indexed by power-up type 0..19 and set whenever that type is applied. Entry 0 also arms a
    * one-shot blast that goes off on the next fire press after launch and is then cleared.
    */
   boolean[] powerUpUsed;
   /**
    * While true, a life loss that would end the game resets the round instead.
    */
   boolean keepPlaying;
   Sprite2 laserSprite;
   /**
    * Remaining laser milliseconds; counted down by the slowed step.
    */
   int laserTime;
   /**
    * Laser clock in slowed milliseconds: its position within each 160 ms cycle gates the target
    * search, and each time it passes 200 one shot fires and the clock restarts at zero.
    */
   private int laserTick;
   /**
    * Power-up countdowns in milliseconds: each effect lasts while its value is positive, and
    * update reduces them by the slowed step, not the real frame time.
    */
   int fireballTime;
   private int speedBoostTime;
   private int slowTime;
   int stunTime;
   /**
    * While positive, the target-steering branch is skipped, so only an active dash still moves the
    * paddle.
    */
   int freezeTime;
   /**
    * Snapshot of every loaded layer's cell states, taken when soft or hard blocks begin. The
    * restore methods copy back only the entries that effect converted, so the snapshot must be
    * taken before any conversion and after the other effect has been undone.
    */
   private int[][] savedBoard;
   /**
    * Forces the main ball to be lost on the next physics step, even when extra balls are still in
    * play; set by power-up 16 or by a hazard hit while cursed, and cleared by clearPowerUps.
    */
   private boolean loseBall;
   private int softBlocksTime;
   private int hardBlocksTime;
   private int slowMotionTime;
   /**
    * -1 or 1 while a dash drives the paddle at speed 1000 in that direction, 0 otherwise; the dash
    * ends when the paddle reaches a level edge.
    */
   private int dashDirection;
   /**
    * Milliseconds since the last dash trail effect; a trail effect is spawned once this exceeds 5.
    */
   private int dashTrailTime;
   int magnetTime;
   /**
    * Pull set up around the paddle's own position point in each round and applied to every ball
    * while magnetTime is positive.
    */
   private Attractor magnet;
   private int homingTime;
   /**
    * Pull toward homingTarget, applied only to balls that are not sitting in a catcher while
    * homingTime is positive.
    */
   private Attractor homing;
   private Point homingTarget;
   /**
    * Requests a new nearest-block search; set when homing starts and after any physics step in
    * which a ball hit a block.
    */
   private boolean homingRetarget;
   int curseTime;
   int bonusTime;
   Sprite2 bonusSprite;
   /**
    * Next slot to overwrite in the five-slot effect ring buffer used by spawnEffect.
    */
   private int effectIndex;
   /**
    * effectActive, effectTypes, effectPositions, effectVelocities and effectTimers form five
    * effect slots; effectTimers counts up until it passes the duration of the sprite chosen by the
    * slot's type.
    */
   boolean[] effectActive;
   int[] effectTypes;
   Point[] effectPositions;
   private Point[] effectVelocities;
   int[] effectTimers;
   Sprite2[] effectSprites;
   boolean refreshPending;
   /**
    * When true and menuIndex is zero or more, update skips all game logic for the frame.
    */
   boolean paused;
   Sprite2 backgroundSprite;
   /**
    * 0 after applying a power-up type below 10, 1 for types 10 and above.
    */
   int lastPowerUpKind;
   /**
    * Set by start after the level is built; loadStepCount then returns 0 and start no longer
    * rebuilds the level.
    */
   public boolean started;
   GameState gameState;
   private GameView view;
   TileMap tileMap;
   public Board board;
   public LaneBoard laneBoard;
   Sprite ball;
   /**
    * Catcher slot holding the main ball, or -1 while the ball is free; Board.findCatcher fills it
    * and a fire press releases it.
    */
   private int heldBallSlot;
   /**
    * True while any ball sits in a catcher; a fire press or autoFire then releases every held ball
    * at once.
    */
   private boolean ballHeld;
   /**
    * Catcher slot per extra ball, -1 when free; reset to -1 for all ten after each release.
    */
   private int[] extraBallSlots;
   Sprite paddle;
   Sprite2[] ballSprites;
   int paddleFlashTime;
   /**
    * Rows are paddle styles 0..6; columns 0..4 are the five sizes, and columns 5..9 are the same
    * sizes drawn while paddleFlashTime is positive.
    */
   Sprite2[][] paddleSprites;
   int paddleStyle;
   Sprite2[] extraSprites;
   Sprite2 deathSprite;
   Sprite2 glowSprite;
   boolean dying;
   /**
    * Index into resizeSprites while a grow (0..3) or shrink (4..7) animation plays, -1 otherwise;
    * the paddle's own sprite is not animated while it runs.
    */
   int resizeAnim;
   Sprite2[] resizeSprites;
   /**
    * Paddle size index 0..4; resetRound sets it to 2 and the resize power-ups step it by one and
    * clamp it.
    */
   int paddleSize;
   /**
    * True while the ball rests on the paddle before launch; the ball follows the paddle's x until
    * a fire press launches it.
    */
   private boolean ballOnPaddle;
   /**
    * Milliseconds of random camera jitter still to apply.
    */
   int shakeTime;
   /**
    * Ten extra balls allocated once; extraBallActive says which are in play.
    */
   Sprite[] extraBalls;
   boolean[] extraBallActive;
   /**
    * Points earned in this level; added to the game state only when the results screen is
    * confirmed.
    */
   int levelScore;
   /**
    * Launch tilt from -300 to 300, built up while the resting ball rides a moving paddle and
    * mapped to the launch angle at launch.
    */
   private int launchAngle;
   /**
    * Milliseconds since the level ended without game over; results appear once it passes 1000.
    */
   private int completeDelay;
   /**
    * Level extent in scaled units; used to clamp the paddle, drop off balls and items, and scale
    * the camera.
    */
   public int levelWidth;
   public int levelHeight;
   /**
    * Top-left of the view in scaled units, moved toward a target a limited distance per frame.
    */
   public int cameraX;
   public int cameraY;
   String livesFormat;
   String livesText;
   String stageFormat;
   String[] powerUpNames;
   Label headerLabel;
   Label footerLabel;
   Label textLabel;
   String popupText;
   /**
    * Milliseconds left before popupText is cleared.
    */
   private int popupTime;
   /**
    * First mode-info value read at start; kinds 4 and 7 are timed, and kind 7 never loses the
    * ball.
    */
   int levelMode;
   /**
    * Milliseconds left in timed kinds, counted down only while the ball is launched and not dying.
    */
   int timeLeft;
   /**
    * Runs from 0 up to 600 after each power-up; the same 0..600 range blendColor uses for
    * progress.
    */
   int popupAnimTime;
   boolean levelOver;
   boolean showingResults;
   /**
    * resultTime counts down the score tally phase; resultProgress runs to 1000 and 1000 means the
    * tally is finished.
    */
   int resultTime;
   int resultProgress;
   int[] bonusValues;
   int[] bonusCounts;
   int spareD;
   int spareE;
   boolean updated;
   String[] resultLabels;
   Sprite2[] resultSprites;
   String[] rewardNames;
   MenuItem rewardPanel;
   /**
    * Reward id granted by this level, or 0 when the level grants none or it is already collected.
    */
   int newReward;
   /**
    * Milliseconds after start before the level's hints are offered.
    */
   private int tutorialDelay;
   private boolean tutorialShown;
   Sprite2[] arrowSprites;
   /**
    * Point the camera tries to keep in view, and the velocity lead added to it; both are reused
    * each frame.
    */
   private Point cameraFocus;
   private Point cameraLead;
   String[][] endMessages;
   /**
    * Countdown set to 8000 when the game ends; once it reaches zero for end reasons other than 3
    * and 4, update leaves with code 2.
    */
   int gameOverTime;
   boolean gameOver;
   /**
    * Why play stopped: 0 out of lives in bonus mode, 1 time ran out, 2 or 5 out of lives (chosen
    * by the checkpoint cell, and both restore the checkpoint), 3 or 4 set after confirming results
    * that end the run.
    */
   int endReason;
   /**
    * True while the stage number popup is showing, so the lives text replaces it when it expires.
    */
   private boolean stageMessageShown;
   int menuIndex;
   int warningTime;
   /**
    * blocksLeft from the previous frame, used to detect the frame where the count first drops to
    * the goal.
    */
   private int lastBlocksLeft;
   Sprite2 launcherSprite;
   int launcherHeight;
   Sprite2 loadingSprite;
   private Sprite blastArea;
   LevelScreen miniGame;
   /**
    * targetOffset is the paddle's steering target relative to the camera's left edge in pixels;
    * targetX is that target in level pixels.
    */
   int targetOffset;
   int targetX;
   int spareN;
   /**
    * Acts like one fire press: update copies it into pressedKeys bit 0x10 and clears it.
    */
   boolean autoFire;
   boolean launcherMode;
   /**
    * Bonus-mode score totals kept across screens: totalScore adds each finished bonus level, and
    * bestScore with newBestScore records a new high.
    */
   public static int totalScore;
   public static int bestScore;
   public static boolean newBestScore;
   private Sprite2 frameSprite;

   /**
    * Creates the board helpers and the per-ball objects that never change size; sprite and item
    * arrays stay null until load fills them.
    */
   public GameScreen(GameState gameState, GameView view, Label footerLabel, Label headerLabel) {
      this.gameState = gameState;
      this.view = view;
      tileMap = new TileMap(this.gameState);
      this.headerLabel = headerLabel;
      this.footerLabel = footerLabel;
      board = new Board(this.gameState, tileMap, this);
      laneBoard = new LaneBoard(this.gameState, this);
      extraBalls = new Sprite[10];
      for (int i = 0; i < extraBalls.length; i++) {
         extraBalls[i] = new Sprite();
      }
      blastArea = new Sprite();
      cameraFocus = new Point();
      cameraLead = new Point();
      magnet = new Attractor();
      homingTarget = new Point();
      homing = new Attractor();
      ball = new Sprite();
      paddle = new Sprite();
      paddle.size = new Point();
      extraBallActive = new boolean[10];
      extraBallSlots = new int[10];
   }

   /**
    * Tells the caller how many load steps to run: 10 for the mini game, 0 once the level has
    * started, 20 only in bonus mode with mode kind 3, and 30 otherwise.
    */
   public final int loadStepCount() {
      if (GameView.mode == 112) {
         return 10;
      }
      if (started) {
         return 0;
      }
      if (!gameState.bonusMode && !gameState.bonusMode || gameState.getModeInfo()[0] != 3) {
         return 30;
      }
      return 20;
   }

   /**
    * Performs one load step; callers run steps 0 upward in order. In mode 111 the low steps fill
    * this screen's assets, and steps 10 and up fill the board or lane assets. Most blocks are
    * guarded by a null check, so repeating a step keeps the existing objects. Steps 2 and 5 load
    * nothing here.
    */
   public final void load(int step) {
      if (GameView.mode == 111) {
         if (step == 0) {
            // The first step asks for garbage collection before the large sprite batches are
            // created.
            System.gc();
            Loader.preload(196738);
            Screen.setCommand(9, 14, 2);
            frameSprite = new Sprite2(131534);
            loadingSprite = new Sprite2(Loader.load(196734));
         } else if (step == 1 && backgroundSprite == null) {
            backgroundSprite = new Sprite2(Loader.load(131370), false);
            launcherSprite = new Sprite2(Loader.load(131523), true);
            ballSprites = new Sprite2[3];
            ballSprites[0] = new Sprite2(Loader.load(131124), true);
            ballSprites[1] = new Sprite2(Loader.load(131112), true);
            ballSprites[2] = new Sprite2(Loader.load(131601), true);
            paddleSprites = new Sprite2[7][10];
            paddleSprites[0][0] = new Sprite2(Loader.load(131231), true);
            paddleSprites[0][1] = new Sprite2(Loader.load(131376), true);
            paddleSprites[0][2] = new Sprite2(Loader.load(131416), true);
            paddleSprites[0][3] = new Sprite2(Loader.load(131330), true);
            paddleSprites[0][4] = new Sprite2(Loader.load(131530), true);
            paddleSprites[0][5] = new Sprite2(Loader.load(131347), true);
            paddleSprites[0][6] = new Sprite2(Loader.load(131108), true);
            paddleSprites[0][7] = new Sprite2(Loader.load(131460), true);
            paddleSprites[0][8] = new Sprite2(Loader.load(131457), true);
            paddleSprites[0][9] = new Sprite2(Loader.load(131171), true);
            paddleSprites[1][0] = new Sprite2(Loader.load(131205), true);
            paddleSprites[1][1] = new Sprite2(Loader.load(131341), true);
            paddleSprites[1][2] = new Sprite2(Loader.load(131418), true);
            paddleSprites[1][3] = new Sprite2(Loader.load(131423), true);
            paddleSprites[1][4] = new Sprite2(Loader.load(131345), true);
            paddleSprites[1][5] = new Sprite2(Loader.load(131264), true);
            paddleSprites[1][6] = new Sprite2(Loader.load(131529), true);
            paddleSprites[1][7] = new Sprite2(Loader.load(131236), true);
            paddleSprites[1][8] = new Sprite2(Loader.load(131223), true);
            paddleSprites[1][9] = new Sprite2(Loader.load(131159), true);
            paddleSprites[2][0] = new Sprite2(Loader.load(131508), true);
            paddleSprites[2][1] = new Sprite2(Loader.load(131201), true);
            paddleSprites[2][2] = new Sprite2(Loader.load(131309), true);
            paddleSprites[2][3] = new Sprite2(Loader.load(131189), true);
            paddleSprites[2][4] = new Sprite2(Loader.load(131116), true);
            paddleSprites[2][5] = new Sprite2(Loader.load(131514), true);
            paddleSprites[2][6] = new Sprite2(Loader.load(131364), true);
            paddleSprites[2][7] = new Sprite2(Loader.load(131517), true);
            paddleSprites[2][8] = new Sprite2(Loader.load(131490), true);
            paddleSprites[2][9] = new Sprite2(Loader.load(131511), true);
            paddleSprites[3][0] = new Sprite2(Loader.load(131118), true);
            paddleSprites[3][1] = new Sprite2(Loader.load(131248), true);
            paddleSprites[3][2] = new Sprite2(Loader.load(131366), true);
            paddleSprites[3][3] = new Sprite2(Loader.load(131261), true);
            paddleSprites[3][4] = new Sprite2(Loader.load(131469), true);
            paddleSprites[3][5] = new Sprite2(Loader.load(131295), true);
            paddleSprites[3][6] = new Sprite2(Loader.load(131499), true);
            paddleSprites[3][7] = new Sprite2(Loader.load(131164), true);
            paddleSprites[3][8] = new Sprite2(Loader.load(131384), true);
            paddleSprites[3][9] = new Sprite2(Loader.load(131338), true);
            paddleSprites[4][0] = new Sprite2(Loader.load(131538), true);
            paddleSprites[4][1] = new Sprite2(Loader.load(131475), true);
            paddleSprites[4][2] = new Sprite2(Loader.load(131267), true);
            paddleSprites[4][3] = new Sprite2(Loader.load(131167), true);
            paddleSprites[4][4] = new Sprite2(Loader.load(131381), true);
            paddleSprites[4][5] = new Sprite2(Loader.load(131224), true);
            paddleSprites[4][6] = new Sprite2(Loader.load(131280), true);
            paddleSprites[4][7] = new Sprite2(Loader.load(131106), true);
            paddleSprites[4][8] = new Sprite2(Loader.load(131322), true);
            paddleSprites[4][9] = new Sprite2(Loader.load(131441), true);
            paddleSprites[5][0] = new Sprite2(Loader.load(131478), true);
            paddleSprites[5][1] = new Sprite2(Loader.load(131380), true);
            paddleSprites[5][2] = new Sprite2(Loader.load(131464), true);
            paddleSprites[5][3] = new Sprite2(Loader.load(131343), true);
            paddleSprites[5][4] = new Sprite2(Loader.load(131258), true);
            paddleSprites[5][5] = new Sprite2(Loader.load(131319), true);
            paddleSprites[5][6] = new Sprite2(Loader.load(131519), true);
            paddleSprites[5][7] = new Sprite2(Loader.load(131429), true);
            paddleSprites[5][8] = new Sprite2(Loader.load(131251), true);
            paddleSprites[5][9] = new Sprite2(Loader.load(131377), true);
            paddleSprites[6][0] = new Sprite2(Loader.load(131510), true);
            paddleSprites[6][1] = new Sprite2(Loader.load(131401), true);
            paddleSprites[6][2] = new Sprite2(Loader.load(131480), true);
            paddleSprites[6][3] = new Sprite2(Loader.load(131515), true);
            paddleSprites[6][4] = new Sprite2(Loader.load(131427), true);
            paddleSprites[6][5] = new Sprite2(Loader.load(131411), true);
            paddleSprites[6][6] = new Sprite2(Loader.load(131238), true);
            paddleSprites[6][7] = new Sprite2(Loader.load(131247), true);
            paddleSprites[6][8] = new Sprite2(Loader.load(131393), true);
            paddleSprites[6][9] = new Sprite2(Loader.load(131420), true);
            resizeSprites = new Sprite2[8];
            resizeSprites[0] = new Sprite2(Loader.load(131414), false);
            resizeSprites[1] = new Sprite2(Loader.load(131184), false);
            resizeSprites[2] = new Sprite2(Loader.load(131187), false);
            resizeSprites[3] = new Sprite2(Loader.load(131483), false);
            resizeSprites[4] = new Sprite2(Loader.load(131503), false);
            resizeSprites[5] = new Sprite2(Loader.load(131513), false);
            resizeSprites[6] = new Sprite2(Loader.load(131213), false);
            resizeSprites[7] = new Sprite2(Loader.load(131323), false);
            extraSprites = new Sprite2[3];
            extraSprites[0] = new Sprite2(Loader.load(131266), true);
            extraSprites[1] = new Sprite2(Loader.load(131207), true);
            extraSprites[2] = new Sprite2(Loader.load(131497), true);
            deathSprite = new Sprite2(Loader.load(131600), false);
            glowSprite = new Sprite2(Loader.load(-1), true);
            effectSprites = new Sprite2[3];
            effectSprites[0] = new Sprite2(Loader.load(131100), false);
            effectSprites[1] = new Sprite2(Loader.load(131608), false);
            effectSprites[2] = new Sprite2(Loader.load(-1), false);
            bonusSprite = new Sprite2(Loader.load(131602), false);
         } else if (step == 3 && powerUpIcons == null && (gameState.bonusMode || !gameState.inHub)) {
            powerUpIcons = new Sprite2[20];
            powerUpIcons[0] = new Sprite2(Loader.load(131255), true);
            powerUpIcons[1] = new Sprite2(Loader.load(131397), true);
            powerUpIcons[2] = new Sprite2(Loader.load(131369), true);
            powerUpIcons[3] = new Sprite2(Loader.load(131311), true);
            powerUpIcons[4] = new Sprite2(Loader.load(131336), true);
            powerUpIcons[5] = new Sprite2(Loader.load(131570), true);
            powerUpIcons[6] = new Sprite2(Loader.load(131560), true);
            powerUpIcons[7] = new Sprite2(Loader.load(131562), true);
            powerUpIcons[8] = new Sprite2(Loader.load(131536), true);
            powerUpIcons[9] = new Sprite2(Loader.load(131172), true);
            powerUpIcons[10] = new Sprite2(Loader.load(131190), true);
            powerUpIcons[11] = new Sprite2(Loader.load(131563), true);
            powerUpIcons[12] = new Sprite2(Loader.load(131561), true);
            powerUpIcons[13] = new Sprite2(Loader.load(131573), true);
            powerUpIcons[14] = new Sprite2(Loader.load(131470), true);
            powerUpIcons[15] = new Sprite2(Loader.load(131582), true);
            powerUpIcons[16] = new Sprite2(Loader.load(131572), true);
            powerUpIcons[17] = new Sprite2(Loader.load(131558), true);
            powerUpIcons[18] = new Sprite2(Loader.load(131433), true);
            powerUpIcons[19] = new Sprite2(Loader.load(131565), true);
            laserSprite = new Sprite2(Loader.load(131442), true);
         } else if (step == 4 && itemActive == null) {
            itemActive = new boolean[5];
            itemTypes = new int[5];
            itemPositions = new Point[5];
            itemVelocities = new Point[5];
            itemCollected = new boolean[5];
            powerUpUsed = new boolean[20];
            for (int k = 0; k < 5; k++) {
               itemPositions[k] = new Point();
               itemVelocities[k] = new Point();
            }
            effectActive = new boolean[5];
            effectTypes = new int[5];
            effectPositions = new Point[5];
            effectVelocities = new Point[5];
            effectTimers = new int[5];
            for (int k = 0; k < 5; k++) {
               effectPositions[k] = new Point();
               effectVelocities[k] = new Point();
            }
         } else if (step == 6 && powerUpNames == null && (gameState.bonusMode || !gameState.inHub)) {
            powerUpNames = new String[20];
            powerUpNames[0] = Screen.getText(90);
            powerUpNames[1] = Screen.getText(91);
            powerUpNames[2] = Screen.getText(92);
            powerUpNames[3] = Screen.getText(93);
            powerUpNames[4] = Screen.getText(94);
            powerUpNames[5] = Screen.getText(97);
            powerUpNames[6] = Screen.getText(98);
            powerUpNames[7] = Screen.getText(96);
            powerUpNames[8] = Screen.getText(95);
            powerUpNames[9] = Screen.getText(99);
            powerUpNames[10] = Screen.getText(100);
            powerUpNames[11] = Screen.getText(102);
            powerUpNames[12] = Screen.getText(103);
            powerUpNames[13] = Screen.getText(104);
            powerUpNames[14] = Screen.getText(101);
            powerUpNames[15] = Screen.getText(108);
            powerUpNames[16] = Screen.getText(109);
            powerUpNames[17] = Screen.getText(105);
            powerUpNames[18] = Screen.getText(107);
            powerUpNames[19] = Screen.getText(106);
         } else if (step == 7 && resultLabels == null) {
            resultLabels = new String[5];
            resultLabels[0] = Screen.getText(163);
            resultLabels[1] = Screen.getText(159);
            resultLabels[2] = Screen.getText(160);
            resultLabels[3] = Screen.getText(161);
            resultLabels[4] = Screen.getText(162);
            livesFormat = Screen.getText(60);
            stageFormat = Screen.getText(61);
         } else if (step == 8 && resultSprites == null) {
            resultSprites = new Sprite2[8];
            resultSprites[0] = new Sprite2(Loader.load(131522), true);
            resultSprites[1] = new Sprite2(Loader.load(131424), true);
            resultSprites[2] = new Sprite2(Loader.load(131243), true);
            resultSprites[3] = new Sprite2(Loader.load(131299), true);
            resultSprites[4] = new Sprite2(Loader.load(131491), true);
            resultSprites[5] = new Sprite2(Loader.load(131459), true);
            resultSprites[6] = new Sprite2(Loader.load(131209), true);
            resultSprites[7] = new Sprite2(Loader.load(131526), true);
            arrowSprites = new Sprite2[2];
            arrowSprites[0] = new Sprite2(Loader.load(131604), true);
            arrowSprites[1] = new Sprite2(Loader.load(131605), true);
         } else if (step == 9 && rewardPanel == null && (gameState.bonusMode || !gameState.inHub)) {
            rewardPanel = new MenuItem();
            rewardPanel.init(MenuItem.DIALOG_MENU, LevelData.rewardTexts.length, 3);
            rewardNames = new String[LevelData.rewardTexts.length];
            for (int k = 1; k < LevelData.rewardTexts.length; k++) {
               rewardNames[k] = Screen.getText(LevelData.rewardTexts[k]);
            }
            // Messages are wrapped to the screen width minus 10 pixels. textLabel is pointed at
            // headerLabel first, so every message is wrapped with the same label.
            int wrapWidth = Screen.getWidth() - 10;
            textLabel = headerLabel;
            endMessages = new String[6][];
            endMessages[0] = MenuItem.wrapText(Screen.getText(62), headerLabel, wrapWidth);
            endMessages[1] = MenuItem.wrapText(Screen.getText(66), headerLabel, wrapWidth);
            endMessages[2] = MenuItem.wrapText(Screen.getText(63), textLabel, wrapWidth);
            // The fourth message depends on whether the session runs in bonus mode.
            if (gameState.bonusMode) {
               endMessages[3] = MenuItem.wrapText(Screen.getText(64), textLabel, wrapWidth);
            } else {
               endMessages[3] = MenuItem.wrapText(Screen.getText(210), textLabel, wrapWidth);
            }
            endMessages[4] = MenuItem.wrapText(Screen.getText(65), textLabel, wrapWidth);
            endMessages[5] = MenuItem.wrapText(Screen.getText(133), textLabel, wrapWidth);
         }
         // Runs after every step in this mode, whatever the step loaded.
         gameState.releaseSprites();
         // From step 10 the mode kind decides the path: kinds other than 3 load board sprites at
         // parts 0 to 4 and build the tile map at parts 10 to 16, while kind 3 builds the lane
         // board at part 0.
         if (step >= 10) {
            if (gameState.getModeInfo()[0] != 3) {
               int part = step - 10;
               // Resets the board's static stall counter on each of these steps; update forces the
               // level to end once that counter falls to zero.
               Board.stallCount = 2;
               if (part == 0) {
                  // Part 0 drops any brick sprites so part 4 can rebuild them for the current
                  // chapter and theme.
                  board.releaseBrickSprites();
               } else if (part == 1 && board.blockSprites == null) {
                  board.blockSprites = new Sprite2[LevelData.blockSprites.length][];
                  for (int k = 0; k < board.blockSprites.length; k++) {
                     board.blockSprites[k] = new Sprite2[LevelData.blockSprites[k].length];
                     for (int m = 0; m < board.blockSprites[k].length; m++) {
                        board.blockSprites[k][m] = new Sprite2(Loader.load(LevelData.blockSprites[k][m], true), true);
                     }
                  }
               } else if (part == 2 && board.itemSprites == null) {
                  board.itemSprites = new Sprite2[LevelData.itemSprites.length];
                  for (int k = 0; k < board.itemSprites.length; k++) {
                     board.itemSprites[k] = new Sprite2(Loader.load(LevelData.itemSprites[k]), true);
                  }
               } else if (part == 3 && board.objectSprites == null && (board.gameState.bonusMode || !board.gameState.inHub)) {
                  board.objectSprites = new Sprite2[7];
                  board.objectSprites[0] = new Sprite2(Loader.load(131259, true), true);
                  board.objectSprites[1] = new Sprite2(Loader.load(131448, true), true);
                  board.objectSprites[2] = new Sprite2(Loader.load(131286, true), true);
                  board.objectSprites[3] = new Sprite2(Loader.load(131119, true), false);
                  board.objectSprites[4] = new Sprite2(Loader.load(131212, true), true);
                  board.objectSprites[5] = new Sprite2(Loader.load(131161, true), true);
                  board.objectSprites[6] = new Sprite2(Loader.load(196624, true), true);
               } else if (part == 4) {
                  // Bricks are indexed as kind 0..3, size 0..2 and animation frame 0..3, picked
                  // from LevelData by chapter (getTheme) and theme (the fourth mode-info value);
                  // both branches load the same table.
                  board.brickSprites = new Sprite2[4][3][4];
                  int chapter = board.gameState.getTheme();
                  int theme = board.gameState.getModeInfo()[3];
                  for (int kind = 0; kind < 4; kind++) {
                     for (int size = 0; size < 3; size++) {
                        for (int frame = 0; frame < 4; frame++) {
                           if (!board.gameState.inHub) {
                              board.brickSprites[kind][size][frame] = new Sprite2(Loader.load(LevelData.brickSprites[chapter][theme][kind][size][frame], true), false);
                           } else {
                              board.brickSprites[kind][size][frame] = new Sprite2(Loader.load(LevelData.brickSprites[chapter][theme][kind][size][frame], true), false);
                           }
                        }
                     }
                  }
               }
               // Tile-map parts each build one piece and return, so the order is fixed: archive,
               // tile set, stage data, a second tile set after which the archive and tile set are
               // dropped, layer selection, per-layer arrays and objects, then settings.
               if (part >= 10) {
                  TileMap map = board.tileMap;
                  int sub = part - 10;
                  if (sub == 0) {
                     map.archive = new Archive();
                     return;
                  }
                  if (sub == 1) {
                     map.tileSet = new TileSet(1245569, map.archive);
                     return;
                  }
                  if (sub == 2) {
                     map.data = new Stage(map.gameState.getModeInfo()[2], map.archive, map.tileSet);
                     return;
                  }
                  if (sub == 3) {
                     // The second TileSet is built against the archive and not kept; the archive
                     // and first tile set are released afterwards, so every step that needs them
                     // must come earlier.
                     new TileSet(1245206, map.archive);
                     map.archive = null;
                     map.tileSet = null;
                     return;
                  }
                  if (sub == 4) {
                     int mode = map.gameState.getModeInfo()[0];
                     // A null result enables every layer; otherwise only the listed map layer
                     // indices are enabled.
                     int[] enabled = map.gameState.getCellData();
                     Layer[] layers = map.data.layers;
                     map.layerEnabled = new boolean[layers.length];
                     if (enabled == null) {
                        for (int k = 0; k < map.layerEnabled.length; k++) {
                           map.layerEnabled[k] = true;
                        }
                     } else {
                        for (int k = 0; k < enabled.length; k++) {
                           map.layerEnabled[enabled[k]] = true;
                        }
                     }
                     // layerCount counts enabled layers that hold tiles; type 4 layers hold
                     // objects and are never counted.
                     map.layerCount = 0;
                     for (int k = 0; k < map.layerEnabled.length; k++) {
                        if (map.layerEnabled[k] && layers[k].type != 4) {
                           map.layerCount++;
                        }
                     }
                     // Mode kinds 4 and 7 drop every type 3 layer and lower the count to match.
                     if (mode == 4 || mode == 7) {
                        for (int k = 0; k < map.layerEnabled.length; k++) {
                           if (map.layerEnabled[k] && layers[k].type == 3) {
                              map.layerEnabled[k] = false;
                              map.layerCount--;
                           }
                        }
                     }
                     return;
                  }
                  if (sub == 5) {
                     // The per-layer arrays are indexed by loaded-layer position, which advances
                     // only for enabled tile layers, not by map layer index.
                     map.layerInfo = new int[map.layerCount][2];
                     map.cellPositions = new int[map.layerCount][][];
                     map.cellStates = new int[map.layerCount][];
                     map.cellKinds = new int[map.layerCount][];
                     map.targetCount = 0;
                     map.blockCount = 0;
                     Layer[] layers = map.data.layers;
                     int index = 0;
                     for (int k = 0; k < layers.length; k++) {
                        Layer layer;
                        if (map.layerEnabled[k] && (layer = layers[k]).type != 4) {
                           // Tile dimensions depend on layer type: type 2 keeps the tile size,
                           // type 1 doubles the height, type 0 doubles both, and type 3 leaves the
                           // map size untouched. The last such layer in order wins. Pixel size
                           // uses the layer's own tile size, so an 8 by 8 type 0 layer with 20
                           // columns gives tileWidth 16 but pixelWidth 160.
                           if (layer.type == 2) {
                              TileLayer tiles = (TileLayer) layer.content;
                              map.layerInfo[index][0] = 2;
                              map.layerInfo[index][1] = tiles.tileSetId;
                              map.loadCells(index, tiles.cells, tiles.columns, tiles.rows);
                              map.loadStates(index, tiles.cells);
                              map.tileWidth = tiles.tileWidth;
                              map.tileHeight = tiles.tileHeight;
                              map.pixelWidth = tiles.columns * tiles.tileWidth;
                              map.pixelHeight = tiles.rows * tiles.tileHeight;
                           } else if (layer.type == 3) {
                              TileLayer tiles = (TileLayer) layer.content;
                              map.layerInfo[index][0] = 3;
                              map.layerInfo[index][1] = tiles.tileSetId;
                              map.loadCells(index, tiles.cells, tiles.columns, tiles.rows);
                              map.loadStates(index, tiles.cells);
                           } else if (layer.type == 1) {
                              TileLayer tiles = (TileLayer) layer.content;
                              map.layerInfo[index][0] = 1;
                              map.layerInfo[index][1] = tiles.tileSetId;
                              map.loadCells(index, tiles.cells, tiles.columns, tiles.rows);
                              map.loadStates(index, tiles.cells);
                              map.tileWidth = tiles.tileWidth;
                              map.tileHeight = tiles.tileHeight << 1;
                              map.pixelWidth = tiles.columns * tiles.tileWidth;
                              map.pixelHeight = tiles.rows * tiles.tileHeight;
                           } else if (layer.type == 0) {
                              TileLayer tiles = (TileLayer) layer.content;
                              map.layerInfo[index][0] = 0;
                              map.layerInfo[index][1] = tiles.tileSetId;
                              map.loadCells(index, tiles.cells, tiles.columns, tiles.rows);
                              map.loadStates(index, tiles.cells);
                              map.tileWidth = tiles.tileWidth << 1;
                              map.tileHeight = tiles.tileHeight << 1;
                              map.pixelWidth = tiles.columns * tiles.tileWidth;
                              map.pixelHeight = tiles.rows * tiles.tileHeight;
                           }
                           index++;
                        }
                     }
                     // Objects are counted by type on a first pass so each array is allocated at
                     // its exact size, and filled on a second pass; types other than 0..4 are
                     // skipped by both passes.
                     int spawnCount = 0;
                     int pullCount = 0;
                     int pushCount = 0;
                     int markerCount = 0;
                     int toggleCount = 0;
                     Layer[] allLayers = map.data.layers;
                     for (int k = 0; k < allLayers.length; k++) {
                        if (map.layerEnabled[k]) {
                           Layer layer = allLayers[k];
                           if (layer.type == 4) {
                              LevelObject[] objects = ((ObjectLayer) layer.content).objects;
                              for (int m = 0; m < objects.length; m++) {
                                 int type;
                                 if ((type = objects[m].type) == 0) {
                                    spawnCount++;
                                 } else if (type == 1) {
                                    pullCount++;
                                 } else if (type == 2) {
                                    pushCount++;
                                 } else if (type == 3) {
                                    markerCount++;
                                 } else if (type == 4) {
                                    toggleCount++;
                                 }
                              }
                           }
                        }
                     }
                     map.spawns = new Spawner[spawnCount];
                     map.pulls = new PullZone[pullCount];
                     map.pushes = new PushZone[pushCount];
                     map.markers = new Marker[markerCount];
                     map.toggles = new Toggle[toggleCount];
                     int spawnIndex = 0;
                     int pullIndex = 0;
                     int pushIndex = 0;
                     int markerIndex = 0;
                     int toggleIndex = 0;
                     for (int k = 0; k < allLayers.length; k++) {
                        if (map.layerEnabled[k]) {
                           Layer layer = allLayers[k];
                           if (layer.type == 4) {
                              LevelObject[] objects = ((ObjectLayer) layer.content).objects;
                              for (int m = 0; m < objects.length; m++) {
                                 int type;
                                 if ((type = objects[m].type) == 0) {
                                    map.spawns[spawnIndex++] = (Spawner) objects[m].data;
                                 } else if (type == 1) {
                                    map.pulls[pullIndex++] = (PullZone) objects[m].data;
                                 } else if (type == 2) {
                                    map.pushes[pushIndex++] = (PushZone) objects[m].data;
                                 } else if (type == 3) {
                                    map.markers[markerIndex++] = (Marker) objects[m].data;
                                 } else if (type == 4) {
                                    map.toggles[toggleIndex++] = (Toggle) objects[m].data;
                                 }
                              }
                           }
                        }
                     }
                     // Each toggle on an enabled layer is marked enabled and its layer number is
                     // rewritten in place to a loaded-layer index by subtracting every earlier
                     // layer that is disabled or holds objects. Example: a toggle on map layer 3,
                     // with layer 0 an object layer and layer 1 disabled, ends up with index 1.
                     // Toggles on disabled layers keep their map index and stay disabled.
                     map.toggleEnabled = new boolean[map.toggles.length];
                     Layer[] layerList = map.data.layers;
                     for (int k = 0; k < map.toggles.length; k++) {
                        byte layerIndex = map.toggles[k].layer;
                        if (map.layerEnabled[layerIndex]) {
                           map.toggleEnabled[k] = true;
                           // Convert the map layer index into an index among the loaded tile layers.
                           for (int m = 0; m < map.toggles[k].layer; m++) {
                              Layer layer = layerList[m];
                              if (!map.layerEnabled[m] || layer.type == 4) {
                                 layerIndex--;
                              }
                           }
                           map.toggles[k].layer = layerIndex;
                        }
                     }
                     return;
                  }
                  // Copies the stage's twenty setting values into the map in order.
                  if (sub == 6) {
                     map.settings[0] = map.data.first;
                     map.settings[1] = map.data.second;
                     map.settings[2] = map.data.third;
                     map.settings[3] = map.data.fourth;
                     map.settings[4] = map.data.fifth;
                     map.settings[5] = map.data.sixth;
                     map.settings[6] = map.data.seventh;
                     map.settings[7] = map.data.eighth;
                     map.settings[8] = map.data.ninth;
                     map.settings[9] = map.data.tenth;
                     map.settings[10] = map.data.eleventh;
                     map.settings[11] = map.data.twelfth;
                     map.settings[12] = map.data.thirteenth;
                     map.settings[13] = map.data.fourteenth;
                     map.settings[14] = map.data.fifteenth;
                     map.settings[15] = map.data.sixteenth;
                     map.settings[16] = map.data.seventeenth;
                     map.settings[17] = map.data.eighteenth;
                     map.settings[18] = map.data.nineteenth;
                     map.settings[19] = map.data.twentieth;
                  }
               }
               return;
            }
            // Lane-board path: only part 0 does work, and the remaining steps return at once.
            int part = step - 10;
            if (part == 0) {
               // Up to 50 lanes of five values each; start treats value 0 as kind, 1 and 2 as grid
               // x and y, 3 as state, and 4 as a random timer.
               laneBoard.lanes = new int[50][5];
               laneBoard.laneCount = laneBoard.gameState.getModeInfo()[2];
               // One sprite per lane plus one extra, which start sets to animation 12.
               laneBoard.sprites = new Sprite2[laneBoard.laneCount + 1];
               int[] frames = {131622, 131622, 131615, 131180, 131620, 131617, 131613, 131445, 131619, 131618, 131621,
                     131392, -1};
               for (int k = 0; k < laneBoard.laneCount + 1; k++) {
                  laneBoard.sprites[k] = new Sprite2(Loader.loadAll(frames), true);
               }
               // The cell size is read from animation 7, and the sprite's previous animation is
               // put back afterwards.
               int animation = laneBoard.sprites[0].getAnimation();
               laneBoard.sprites[0].setAnimation(7, -2, true);
               laneBoard.cellWidth = laneBoard.sprites[0].getWidth() << 12;
               laneBoard.cellHeight = laneBoard.sprites[0].getHeight() << 12;
               laneBoard.sprites[0].setAnimation(animation, -2, true);
            }
            return;
         }
      } else if (GameView.mode == 112) {
         Loader.preload(196738);
         Screen.setCommand(9, 14, 2);
         if (miniGame == null) {
            miniGame = new LevelScreen(headerLabel, footerLabel);
         }
         miniGame.enterState(step);
         clearInput();
      }
   }

   /**
    * Builds the level once per session and resets the round, then always clears input and restarts
    * frame timing, even when the level was already started.
    */
   public final void start(int gameType) {
      this.gameType = gameType;
      if (GameView.mode == 111 && !started) {
         levelMode = gameState.getModeInfo()[0];
         if (this.gameType == 0) {
            // Creates one collision body per loaded cell, placed at grid position times that
            // layer's cell size and scaled by 12 bits, with zero velocity.
            int layerCount = board.tileMap.layerCount;
            board.cells = new Sprite[layerCount][];
            board.hitFlash = new int[layerCount][];
            board.breakTimes = new int[layerCount][];
            for (int layer = 0; layer < layerCount; layer++) {
               int length = board.tileMap.cellStates[layer].length;
               board.cells[layer] = new Sprite[length];
               board.hitFlash[layer] = new int[length];
               board.breakTimes[layer] = new int[length];
               int[][] positions = board.tileMap.cellPositions[layer];
               int size = board.tileMap.brickSize(layer);
               int cellWidth = board.tileMap.cellWidth(size);
               int cellHeight = board.tileMap.cellHeight(size);
               for (int k = 0; k < length; k++) {
                  board.cells[layer][k] = new Sprite(new Point(positions[k][0] * cellWidth << 12, positions[k][1] * cellHeight << 12), new Point(0, 0),
                        new Point(cellWidth << 12, cellHeight << 12));
               }
            }
            // Every brick animation is set back to its first frame before play.
            for (int kind = 0; kind < 4; kind++) {
               for (int size = 0; size < 3; size++) {
                  for (int frame = 0; frame < 4; frame++) {
                     board.brickSprites[kind][size][frame].setFrame(0);
                  }
               }
            }
            board.blocksLeft = board.tileMap.blockCount;
            board.targetsLeft = board.tileMap.targetCount;
            // Integer percentage of the starting block count. Example: 40 blocks at 25 percent
            // gives a goal of 10.
            board.blocksGoal = board.blocksLeft * board.gameState.getBlocksGoalPercent() / 100;
            Spawner[] spawns = board.tileMap.spawns;
            PullZone[] pulls = board.tileMap.pulls;
            PushZone[] pushes = board.tileMap.pushes;
            Toggle[] toggles = board.tileMap.toggles;
            // Pull zones fill the first slots and push zones follow; the last constructor argument
            // is 0 for pulls and 1 for pushes. Positions and radii are counted in cells of size 0.
            board.attractors = new Attractor[pulls.length + pushes.length];
            int index = 0;
            for (int k = 0; k < pulls.length; k++) {
               byte[] position = pulls[k].position;
               int x = position[0] * board.tileMap.cellWidth(0) << 12;
               int y = position[1] * board.tileMap.cellHeight(0) << 12;
               int range = pulls[k].radius * board.tileMap.cellWidth(0) << 12;
               short strength = pulls[k].strength;
               board.attractors[index] = new Attractor(new Point(x, y), range, strength << 12, 0);
               index++;
            }
            for (int k = 0; k < pushes.length; k++) {
               byte[] position = pushes[k].position;
               int x = position[0] * board.tileMap.cellWidth(0) << 12;
               int y = position[1] * board.tileMap.cellHeight(0) << 12;
               int range = pushes[k].radius * board.tileMap.cellWidth(0) << 12;
               short strength = pushes[k].strength;
               board.attractors[index] = new Attractor(new Point(x, y), range, strength << 12, 1);
               index++;
            }
            // Bodies exist only for enabled toggles, so entries for the others stay null; each
            // body uses the size of object sprite 2.
            board.toggleBodies = new Sprite[toggles.length];
            int cellWidth = board.tileMap.cellWidth(0);
            int cellHeight = board.tileMap.cellHeight(0);
            boolean[] toggleEnabled = board.tileMap.toggleEnabled;
            for (int k = 0; k < board.toggleBodies.length; k++) {
               if (toggleEnabled[k]) {
                  byte[] position = toggles[k].position;
                  board.toggleBodies[k] = new Sprite(new Point(position[0] * cellWidth << 12, position[1] * cellHeight << 12), new Point(0, 0),
                        new Point(board.objectSprites[2].getWidth() << 12, board.objectSprites[2].getHeight() << 12));
               }
            }
            // Every loaded layer starts visible, and each enabled toggle then sets its own layer
            // from its visible flag.
            board.layerVisible = new boolean[layerCount];
            for (int k = 0; k < board.layerVisible.length; k++) {
               board.layerVisible[k] = true;
            }
            for (int k = 0; k < toggles.length; k++) {
               if (toggleEnabled[k]) {
                  board.layerVisible[toggles[k].layer] = toggles[k].visible;
               }
            }
            board.lastLayer = -1;
            board.lastCell = -1;
            // Spawners start inactive, with zero timers and counts.
            board.spawnPoints = new Point[spawns.length];
            board.spawnActive = new boolean[spawns.length];
            board.spawnTimers = new int[spawns.length];
            board.spawnCounts = new int[spawns.length];
            for (int k = 0; k < spawns.length; k++) {
               byte[] position = spawns[k].position;
               int x = position[0] * board.tileMap.cellWidth(0) << 12;
               int y = position[1] * board.tileMap.cellHeight(0) << 12;
               board.spawnPoints[k] = new Point(x, y);
               board.spawnActive[k] = false;
               board.spawnTimers[k] = 0;
               board.spawnCounts[k] = 0;
            }
            board.idleTime = 0;
            levelWidth = board.tileMap.pixelWidth << 12;
            // The shift applies to the whole sum, so the level extends 11 rows of size-0 cells
            // below the map. Example: pixelHeight 200 and cell height 10 give (200 + 110) << 12.
            levelHeight = board.tileMap.pixelHeight + 11 * board.tileMap.cellHeight(0) << 12;
         } else if (this.gameType == 1) {
            // Builds a layout that is mirror-symmetric about column 0. Lane 0 sits at (0, 0); when
            // the other lanes are odd in number, lane 1 takes (0, 1) so the rest pair up. Half of
            // the remainder is then grown to the left and mirrored to the right.
            LaneBoard lanes = laneBoard;
            lanes.finished = false;
            lanes.laneCount = lanes.gameState.getModeInfo()[2];
            lanes.selected = -1;
            lanes.lanes[0][0] = 0;
            lanes.lanes[0][3] = 2;
            for (int k = 0; k < lanes.laneCount; k++) {
               lanes.lanes[k][1] = 0;
               lanes.lanes[k][2] = 0;
            }
            lanes.minX = 0;
            lanes.maxX = 0;
            lanes.minY = 0;
            lanes.maxY = 0;
            int others = lanes.laneCount - 1;
            boolean odd = others % 2 != 0;
            int next = 1;
            if (odd) {
               lanes.lanes[1][0] = 2;
               lanes.lanes[1][3] = 4;
               lanes.lanes[1][1] = 0;
               lanes.lanes[1][2] = 1;
               lanes.maxY = 1;
               next++;
            }
            int half = others / 2;
            int firstMirrored = next;
            // Growth starts one column left of lane 0, or of the centre lane 1 when it exists.
            int start = GameState.randomBelow(next);
            int x = lanes.lanes[start][1] - 1;
            int y = lanes.lanes[start][2];
            int heavyCount = 0;
            int chapter = lanes.gameState.getTheme();
            // Heavy lanes (kind 2) get a share of the half from the chapter's heavy-to-light
            // ratio. Example: half 6 with ratio 1:2 gives heavyTarget 6 * 1 / 3 = 2 and
            // lightTarget 4.
            int heavyTarget = half * LevelData.heavyLightRatios[chapter][0] / (LevelData.heavyLightRatios[chapter][0] + LevelData.heavyLightRatios[chapter][1]);
            int lightTarget = half - heavyTarget;
            int placed = 0;
            // Build one half of the layout by growing from already placed cells.
            place:
            while (placed < half) {
               // Kind 1 is picked 70 percent of the time, but the counts are forced once either
               // target has been met.
               int kind = GameState.randomBelow(100) < 70 ? 1 : 2;
               if (heavyCount == heavyTarget) {
                  kind = 1;
               } else if (placed - heavyCount >= lightTarget) {
                  kind = 2;
               }
               if (kind == 2) {
                  heavyCount++;
               }
               // The lane takes the candidate position found on the previous pass, new lanes are
               // placed at state 4, and the inner loop then searches for the next position.
               lanes.lanes[next][0] = kind;
               lanes.lanes[next][3] = 4;
               lanes.lanes[next][1] = x;
               lanes.lanes[next][2] = y;
               next++;
               // The search repeats until it finds a candidate: it picks a random existing lane
               // and steps one column left or one row up or down, never both.
               while (true) {
                  int from = GameState.randomBelow(next);
                  int fromX = lanes.lanes[from][1];
                  int fromY = lanes.lanes[from][2];
                  int stepX = GameState.randomBelow(100) > 60 ? 0 : 1;
                  int stepY;
                  if ((stepY = GameState.randomBelow(3) - 1) != 0) {
                     stepX = 0;
                  }
                  int newX = fromX - stepX;
                  int newY = fromY - stepY;
                  // Column 0 is rejected, so every grown lane lies at negative x and its mirror at
                  // positive x.
                  if (newX != 0) {
                     lanes.laneCount = lanes.gameState.getModeInfo()[2];
                     boolean taken = false;
                     for (int k = 0; k < lanes.laneCount; k++) {
                        if (newX == lanes.lanes[k][1] && newY == lanes.lanes[k][2]) {
                           taken = true;
                           break;
                        }
                     }
                     // A free spot is accepted, except that once the rows span three (maxY - minY
                     // == 2) a candidate must stay within them, which caps the layout at three
                     // rows.
                     if (!taken && (lanes.maxY - lanes.minY != 2 || newY <= lanes.maxY && newY >= lanes.minY)) {
                        x = newX;
                        y = newY;
                        if (newY < lanes.minY) {
                           lanes.minY = y;
                        }
                        if (y > lanes.maxY) {
                           lanes.maxY = y;
                        }
                        placed++;
                        continue place;
                     }
                  }
               }
            }
            // Mirror the generated half onto the other side.
            int source = firstMirrored;
            // Copies the grown lanes into the remaining slots with x negated. Example: 8 lanes
            // gives 7 others, odd, so lane 1 is centred, next is 2 and half is 3; lanes 2..4 grow
            // left and lanes 5..7 mirror them.
            for (int k = next; k < lanes.laneCount; k++) {
               lanes.lanes[k][0] = lanes.lanes[source][0];
               lanes.lanes[k][3] = lanes.lanes[source][3];
               lanes.lanes[k][1] = -lanes.lanes[source][1];
               lanes.lanes[k][2] = lanes.lanes[source][2];
               source++;
            }
            // Each non-origin lane gets a timer between 7000 and 13999 and widens the bounds. Its
            // sprite shows animation (kind << 2) + state - 1, parked on the last frame; for
            // example kind 2 in state 4 gives animation 11.
            for (int k = 1; k < lanes.laneCount; k++) {
               lanes.lanes[k][4] = 7000 + GameState.randomBelow(7000);
               int laneX = lanes.lanes[k][1];
               int laneY = lanes.lanes[k][2];
               if (laneX < lanes.minX) {
                  lanes.minX = laneX;
               } else if (laneX > lanes.maxX) {
                  lanes.maxX = laneX;
               }
               if (laneY < lanes.minY) {
                  lanes.minY = laneY;
               } else if (laneY > lanes.maxY) {
                  lanes.maxY = laneY;
               }
               lanes.sprites[k].setAnimation((lanes.lanes[k][0] << 2) + lanes.lanes[k][3] - 1, -2, true);
               lanes.sprites[k].setFrame(lanes.sprites[k].getFrameCount() - 1);
            }
            lanes.sprites[lanes.laneCount].setAnimation(12, -2, true);
            // The width covers the column span plus two spare columns, at least 4 columns; the
            // height is at least one screen and at least 5 rows.
            lanes.width = Math.max(4, lanes.maxX - lanes.minX + 1 + 2) * lanes.cellWidth;
            lanes.height = Math.max(Screen.getHeight() << 12, 5 * lanes.cellHeight);
            int centerX = lanes.width >> 1;
            // Puts the top row one and a half cells below the top edge.
            int top = (-lanes.minY + 1) * lanes.cellHeight + (lanes.cellHeight >> 1);
            int angle;
            // One random drift vector is built and passed to every lane body.
            int driftX = MathUtil.cos(angle = GameState.randomBelow(65280)) * (lanes.cellWidth >> 12);
            int driftY = MathUtil.sin(angle) * (lanes.cellHeight >> 12);
            Point drift = new Point(driftX, driftY);
            lanes.bodies = new Sprite[lanes.laneCount];
            for (int k = 0; k < lanes.laneCount; k++) {
               int bodyWidth = lanes.sprites[k].getWidth() << 12;
               int bodyHeight = lanes.sprites[k].getHeight() << 12;
               // Each body is centred on its grid cell, measured from the horizontal centre of the
               // layout.
               int bodyX = centerX + lanes.lanes[k][1] * lanes.cellWidth - (bodyWidth >> 1);
               int bodyY = top + lanes.lanes[k][2] * lanes.cellHeight - (bodyHeight >> 1);
               lanes.bodies[k] = new Sprite(new Point(bodyX, bodyY), drift, new Point(bodyWidth, bodyHeight));
            }
            levelWidth = laneBoard.width;
            levelHeight = laneBoard.height;
         }
         resetRound();
         levelScore = 0;
         started = true;
         levelOver = false;
         showingResults = false;
         gameOver = false;
         dying = false;
         warningTime = 0;
         // Kind 4 gets 60 seconds; kind 7 gets 30 seconds with fireball set to one hour, so it
         // runs the whole level.
         if (levelMode == 4) {
            timeLeft = 60000;
         } else if (levelMode == 7) {
            timeLeft = 30000;
            fireballTime = 3600000;
         }
         int reward;
         // The fifth mode-info value is this level's reward; when it is not yet collected, the
         // reward panel is rebuilt to show every owned reward plus the new one.
         if ((reward = gameState.getModeInfo()[4]) > 0 && !gameState.collected[reward]) {
            newReward = reward;
            int owned = 0;
            for (int k = 1; k < LevelData.rewardTexts.length; k++) {
               if (gameState.collected[k] || k == newReward) {
                  owned++;
               }
            }
            // Title is the text plus "(owned/total)". Example: 5 rewards with 2 collected plus the
            // new one reads "(3/5)".
            String title = new StringBuffer().append(Screen.getText(144)).append(" (").append(owned).append("/")
                  .append(LevelData.rewardTexts.length - 1).append(")").toString();
            // Rewards not owned are removed from the panel; owned ones get a page, and older ones
            // show a dimmed icon so the new reward stands out.
            for (int k = 1; k < LevelData.rewardTexts.length; k++) {
               if (!gameState.collected[k] && k != newReward) {
                  rewardPanel.removeItem(k);
               } else {
                  MenuItem page;
                  (page = new MenuItem()).init(MenuItem.MULTI_LINE, 1, 3);
                  page.setType(6);
                  page.setLabelsInst(headerLabel, footerLabel, null, null);
                  page.setKeyCode(1, 0);
                  Sprite2 icon = resultSprites[2].copy();
                  if (k != newReward) {
                     icon.setAnimation(0, 1, true);
                     icon.setDimmed(true);
                  }
                  page.setTitle(title, icon, 1);
                  page.setItemSprite(0, 1, rewardNames[k], null, 0);
                  rewardPanel.setSubItem(k, page);
               }
            }
            // Selects the new reward and lays the panel out below a 5-pixel top margin, above the
            // soft keys.
            rewardPanel.setSelected(newReward);
            rewardPanel.layoutAt(0, 5, Screen.getWidth(), Screen.getHeight() - Screen.getSoftKeyHeight() - 5);
         } else {
            newReward = 0;
         }
         tutorialDelay = 1000;
      }
      clearInput();
      GameApp.instance.resetTiming();
   }

   /**
    * Updates the size index and takes the collision size from the current frame of the matching
    * sprite, so it must run after any change to paddleSize or paddleStyle.
    */
   private void setPaddleSize(int paddleSize) {
      this.paddleSize = paddleSize;
      int width = paddleSprites[paddleStyle][this.paddleSize].frame().width;
      int height = paddleSprites[paddleStyle][this.paddleSize].frame().height;
      paddle.size.set(width << 12, height << 12);
   }

   /**
    * Restores the starting state of a round: paddle, ball, catchers, extra balls, effects, items,
    * camera and power-ups. It is used by start and again after each lost life that does not end
    * the game.
    */
   private void resetRound() {
      paddleSize = 2;
      int[] colors;
      // The paddle style is picked by comparing the first background parameter against fixed
      // values; a value matching none of them gives style 0.
      if ((colors = gameState.getBgParams())[0] != 4393218 && colors[0] != 4393218 && colors[0] != 4393218 && colors[0] != 986895) {
         if (colors[0] == 7616768) {
            paddleStyle = 3;
         } else if (colors[0] == 7234816) {
            paddleStyle = 6;
         } else if (colors[0] != 2243072 && colors[0] != 2243072) {
            if (colors[0] == 18257) {
               paddleStyle = 1;
            } else if (colors[0] != 76864 && colors[0] != 1310779) {
               if (colors[0] != 5644170 && colors[0] != 5644170) {
                  paddleStyle = 0;
               } else {
                  paddleStyle = 5;
               }
            } else {
               paddleStyle = 0;
            }
         } else {
            paddleStyle = 2;
         }
      } else {
         paddleStyle = 4;
      }
      int width = paddleSprites[paddleStyle][paddleSize].frame().width;
      int height = paddleSprites[paddleStyle][paddleSize].frame().height;
      int x = levelWidth >> 1;
      // Precedence makes this (20 - height / 2) << 12, putting the paddle's centre that far above
      // the level bottom. Example: height 10 puts it 15 pixels up.
      int y = levelHeight - (20 - (height >> 1) << 12);
      paddle.shape = 3;
      paddle.position.set(x, y);
      paddle.lastPosition.set(x, y);
      paddle.velocity.set(0, 0);
      paddle.velocity.length();
      paddle.size.set(width << 12, height << 12);
      // Setting radius after size keeps both values on the paddle for the collision code that
      // reads them.
      paddle.radius = 53 << 12;
      paddle.reset();
      // The steering target starts at the screen's centre column, and targetX at the level's
      // centre.
      targetOffset = Screen.getWidth() / 2;
      launcherHeight = launcherSprite.getHeight();
      targetX = levelWidth >> 1 >> 12;
      autoFire = false;
      launcherMode = false;
      // The magnet follows the paddle's position object and reaches 5 rows; homing reaches 30 rows
      // around homingTarget, which the retarget search sets.
      magnet.setup(paddle.position, tileMap.cellHeight(0) * 5 << 12, 5000 << 12, 1);
      homingTarget.set(0, 0);
      homing.setup(homingTarget, tileMap.cellHeight(0) * 30 << 12, 5000 << 12, 0);
      // The ball's radius is half the ball sprite height, and the ball is placed resting on top of
      // the paddle.
      int ballRadius = ballSprites[0].getHeight() >> 1 << 12;
      ball.set(paddle.position.x, paddle.position.y - paddle.size.y / 2 - ballRadius, 0, 0, ballRadius);
      ball.visible = true;
      ballOnPaddle = true;
      heldBallSlot = -1;
      for (int k = 0; k < extraBallSlots.length; k++) {
         extraBallSlots[k] = -1;
      }
      ballHeld = false;
      for (int k = 0; k < 10; k++) {
         extraBallActive[k] = false;
      }
      for (int k = 0; k < 5; k++) {
         effectActive[k] = false;
         effectTypes[k] = 0;
         effectTimers[k] = 0;
      }
      effectIndex = 0;
      completeDelay = 0;
      // The camera starts at the same fraction of its range as the ball's share of the level.
      // Example: a 480 pixel level and a 240 pixel screen give a range of 240, so a ball at x 240
      // puts cameraX at 120.
      int maxCameraX = levelWidth - (Screen.getWidth() << 12);
      int maxCameraY = levelHeight - (Screen.getHeight() << 12);
      cameraX = Fixed.div(Fixed.mul(maxCameraX, ball.position.x), levelWidth);
      cameraY = Fixed.div(Fixed.mul(maxCameraY, ball.position.y), levelHeight);
      for (int k = 0; k < 20; k++) {
         powerUpUsed[k] = false;
      }
      for (int k = 0; k < 5; k++) {
         itemCollected[k] = false;
         itemActive[k] = false;
      }
      // Cancels every timed effect; any soft or hard block change is undone first so the board is
      // restored.
      clearPowerUps();
      popupAnimTime = 600;
      livesText = Screen.format(livesFormat, new String[]{Integer.toString(gameState.getLives())});
      // In bonus mode a fresh round shows the stage number, and update swaps in the lives text
      // when it expires; after a death the lives text shows directly.
      if (gameState.bonusMode && !dying) {
         showMessage(Screen.format(stageFormat, new String[]{Integer.toString(gameState.bonusIndex + 1)}));
         stageMessageShown = true;
      } else {
         showMessage(livesText);
         stageMessageShown = false;
      }
      stepAccumulator = 0;
      cameraFocus.set(0, 0);
      cameraLead.set(0, 0);
   }

   /**
    * Zeroes every power-up timer and flag. The block effects are restored before their timers are
    * zeroed, because the restore methods read the saved snapshot.
    */
   private void clearPowerUps() {
      slowMotionTime = 0;
      laserTime = 0;
      laserTick = 0;
      if (softBlocksTime > 0) {
         restoreSoftBlocks();
      }
      softBlocksTime = 0;
      if (hardBlocksTime > 0) {
         restoreHardBlocks();
      }
      hardBlocksTime = 0;
      fireballTime = 0;
      speedBoostTime = 0;
      slowTime = 0;
      stunTime = 0;
      freezeTime = 0;
      loseBall = false;
      dashDirection = 0;
      magnetTime = 0;
      homingTime = 0;
      curseTime = 0;
      bonusTime = 0;
      paddleFlashTime = 0;
      resizeAnim = -1;
   }

   /**
    * Puts back cells that the soft-block effect turned into state 3, using their saved states 4,
    * 2, 1 or 0. Cells destroyed in the meantime (state -1) stay destroyed.
    */
   private void restoreSoftBlocks() {
      softBlocksTime = 0;
      int layerCount = tileMap.layerCount;
      for (int layer = 0; layer < layerCount; layer++) {
         int[] states = tileMap.cellStates[layer];
         for (int k = 0; k < states.length; k++) {
            if ((savedBoard[layer][k] == 4 || savedBoard[layer][k] == 2 || savedBoard[layer][k] == 1 || savedBoard[layer][k] == 0)
                  && states[k] != -1) {
               states[k] = savedBoard[layer][k];
            }
         }
      }
   }

   /**
    * Puts back cells that the hard-block effect turned into state 4, using saved states 3, 2, 1, 0
    * or 5; destroyed cells stay destroyed.
    */
   private void restoreHardBlocks() {
      hardBlocksTime = 0;
      int layerCount = tileMap.layerCount;
      for (int layer = 0; layer < layerCount; layer++) {
         int[] states = tileMap.cellStates[layer];
         for (int k = 0; k < states.length; k++) {
            if ((savedBoard[layer][k] == 3 || savedBoard[layer][k] == 2 || savedBoard[layer][k] == 1 || savedBoard[layer][k] == 0
                  || savedBoard[layer][k] == 5) && states[k] != -1) {
               states[k] = savedBoard[layer][k];
            }
         }
      }
   }

   /**
    * On the brick board, applies pull zones and toggles to each ball and lets a free ball be
    * caught. A fire press or autoFire then releases every caught ball at speed 175, or 275 during
    * a speed boost. The same press also sets off the armed blast once the ball has left the
    * paddle.
    */
   private void updateBallHold(int delta) {
      if (gameType == 0) {
         board.applyForces(ball, delta);
         board.checkToggles(ball);
         for (int k = 0; k < 10; k++) {
            if (extraBallActive[k]) {
               board.applyForces(extraBalls[k], delta);
               board.checkToggles(extraBalls[k]);
               // Only a ball without a slot looks for a catcher, so a caught ball keeps its slot
               // until release.
               if (extraBallSlots[k] == -1) {
                  extraBallSlots[k] = board.findCatcher(extraBalls[k]);
                  if (extraBallSlots[k] != -1) {
                     ballHeld = true;
                  }
               }
            }
         }
         if (heldBallSlot == -1) {
            heldBallSlot = board.findCatcher(ball);
            if (heldBallSlot != -1) {
               ballHeld = true;
            }
         }
      }
      if (ballHeld) {
         board.idleTime = 0;
         if ((pressedKeys & 0x10) != 0 || autoFire) {
            if (gameType == 0) {
               if (heldBallSlot > -1) {
                  board.release(ball, heldBallSlot);
                  // Normalising before scaling keeps the release direction chosen by the catcher
                  // and sets only the speed.
                  ball.velocity.normalize();
                  if (speedBoostTime > 0) {
                     ball.velocity.scale(275 << 12);
                  } else {
                     ball.velocity.scale(175 << 12);
                  }
                  autoFire = false;
               }
               for (int k = 0; k < 10; k++) {
                  if (extraBallActive[k] && extraBallSlots[k] > -1) {
                     board.release(extraBalls[k], extraBallSlots[k]);
                     extraBalls[k].velocity.normalize();
                     if (speedBoostTime > 0) {
                        extraBalls[k].velocity.scale(275 << 12);
                     } else {
                        extraBalls[k].velocity.scale(175 << 12);
                     }
                     autoFire = false;
                  }
               }
            }
            // Every catcher slot is cleared even on the lane board, where nothing was caught.
            heldBallSlot = -1;
            ballHeld = false;
            for (int k = 0; k < 10; k++) {
               extraBallSlots[k] = -1;
            }
         }
      }
      // The blast covers five cell widths around the ball, hits bricks through mode 1 of the board
      // collision or the lanes, and uses up power-up 0.
      if (powerUpUsed[0] && !ballOnPaddle && ((pressedKeys & 0x10) != 0 || autoFire)) {
         spawnEffect(1, ball.position.x, ball.position.y, 0, 0);
         blastArea.set(ball.position.x, ball.position.y, 0, 0, tileMap.cellWidth(0) * 5 << 12);
         if (gameType == 0) {
            board.collide(blastArea, 1);
         } else if (gameType == 1) {
            laneBoard.collide(blastArea);
         }
         powerUpUsed[0] = false;
         autoFire = false;
      }
   }

   /**
    * Runs one frame and returns 0 to keep going, 1 on command 9, 2 or 3 to leave the level, or the
    * mini game's own non-zero result. Frames arriving less than 16 ms apart only add to the
    * accumulator and keep their input until a later frame uses it.
    */
   public final int update(int time) {
      int elapsed = GameApp.instance.getLastFrameTime();
      // updated stays false on the early command-9 return, on the level-leaving returns and in the
      // mini game path.
      updated = false;
      if (autoFire) {
         pressedKeys |= 0x10;
         autoFire = false;
      }
      if (refreshPending) {
         updateCommands();
         refreshPending = false;
      }
      if (keyCode == 9 && GameView.mode == 111) {
         return 1;
      }
      tickAccumulator += elapsed;
      if (tickAccumulator < 16) {
         updated = true;
         return 0;
      }
      int dt;
      // A long stall is capped to 333 ms so physics and timers do not jump. Example: 10 ms then 10
      // ms elapsed gives no frame and then a 20 ms frame.
      if ((dt = tickAccumulator) > 333) {
         dt = 333;
      }
      tickAccumulator = 0;
      if (GameView.mode == 111) {
         if (paused && menuIndex >= 0) {
            updated = true;
            return 0;
         }
         // The game-over, results and hint screens ask the application to skip its next tick.
         if (gameOver || showingResults || tutorialShown) {
            GameApp.skipNextTick = true;
         }
         boolean hintShown = false;
         if (ballOnPaddle) {
            board.idleTime = 0;
         }
         // Once the delay runs out, hints are offered in turn for the level type and for each
         // feature the map has. Each call overwrites hintShown, so it ends up reflecting the last
         // hint checked.
         if (tutorialDelay > 0) {
            tutorialDelay -= dt;
            if (tutorialDelay <= 0) {
               if (gameType == 0) {
                  if (gameState.bonusMode) {
                     hintShown = view.showHint(12);
                  } else if (levelMode == 7) {
                     hintShown = view.showHint(6);
                  } else {
                     hintShown = view.showHint(0);
                  }
                  if (tileMap.spawns.length > 0) {
                     if (gameState.bonusMode) {
                        hintShown = view.showHint(13);
                     } else {
                        hintShown = view.showHint(1);
                     }
                  }
                  if (tileMap.toggles.length > 0) {
                     if (gameState.bonusMode) {
                        hintShown = view.showHint(15);
                     } else {
                        hintShown = view.showHint(3);
                     }
                  }
                  if (tileMap.pulls.length > 0 || tileMap.pushes.length > 0) {
                     if (gameState.bonusMode) {
                        hintShown = view.showHint(14);
                     } else {
                        hintShown = view.showHint(2);
                     }
                  }
               }
               if (gameType == 1) {
                  if (gameState.bonusMode) {
                     hintShown = view.showHint(16);
                  } else {
                     hintShown = view.showHint(5);
                  }
               }
            }
         }
         // In normal play, outside mode kinds 3, 4 and 7, the hint and a 2-second warning appear
         // on the frame where blocksLeft first drops to the goal.
         if (!gameState.bonusMode && levelMode != 3 && levelMode != 7 && levelMode != 4) {
            if (lastBlocksLeft > board.blocksGoal && board.blocksLeft <= board.blocksGoal) {
               hintShown = view.showHint(4);
               warningTime = 2000;
            }
            lastBlocksLeft = board.blocksLeft;
            warningTime -= dt;
         }
         tutorialShown = hintShown;
         // While a hint is up, the paddle stops and input gathered during that frame is dropped.
         if (hintShown) {
            paddle.velocity.x = 0;
            clearInput();
         }
         int step = dt;
         // The whole play simulation runs only until levelOver; after that, the end branches below
         // take over.
         if (!levelOver) {
            if (gameType == 0) {
               int mode = board.gameState.getModeInfo()[0];
               boolean cleared;
               // Clearing rules: bonus mode needs every block gone, mode kinds 4 and 7 need every
               // block gone and no enabled toggle, and all other kinds need every target gone.
               if (board.gameState.bonusMode) {
                  cleared = board.blocksLeft == 0;
               } else if (mode != 4 && mode != 7) {
                  cleared = board.targetsLeft == 0;
               } else {
                  boolean anyToggle = false;
                  boolean[] toggleEnabled = board.tileMap.toggleEnabled;
                  for (int k = 0; k < toggleEnabled.length; k++) {
                     if (toggleEnabled[k]) {
                        anyToggle = true;
                     }
                  }
                  cleared = board.blocksLeft == 0 && !anyToggle;
               }
               levelOver = cleared;
               // When the board's stall counter runs out and no hard-block effect is running, the
               // level ends anyway and the counter is reset.
               if (Board.stallCount <= 0 && hardBlocksTime <= 0) {
                  levelOver = true;
                  Board.stallCount = 2;
               }
            } else if (gameType == 1) {
               levelOver = laneBoard.finished;
            }
            // Slow motion quarters the step used by game timers and movement, while its own timer
            // counts real time. Example: dt 20 gives step 5.
            if (slowMotionTime > 0) {
               step /= 4;
               slowMotionTime -= dt;
            }
            paddleFlashTime -= step;
            if (launcherMode) {
               launcherSprite.update(step);
            }
            // Normal steering: the paddle accelerates toward targetX, which follows the camera
            // plus targetOffset unless a dash is running.
            if (freezeTime <= 0) {
               int direction = 0;
               if (dashDirection != 0) {
                  direction = dashDirection;
               } else {
                  if (targetX - (paddle.position.x >> 12) < 0) {
                     direction = -1;
                  } else if (targetX - (paddle.position.x >> 12) > 0) {
                     direction = 1;
                  }
               }
               if (dashDirection == 0) {
                  targetX = (cameraX >> 12) + targetOffset;
               }
               int maxSpeed;
               // Top speed is 1000 during a dash, 150 while slowed and 325 otherwise; acceleration
               // is that speed times dt, turned into a velocity increment by a fixed divisor.
               int acceleration = (maxSpeed = (dashDirection != -1 && dashDirection != 1 ? slowTime > 0 ? 150 : 325 : 1000) * 240 / 240) * dt;
               int boost = Fixed.div(acceleration << 12, 28672);
               // Turning around first zeroes the velocity, so reversing does not have to burn off
               // speed.
               if (paddle.velocity.x > 0 && direction == -1 || paddle.velocity.x < 0 && direction == 1) {
                  paddle.velocity.x = 0;
               }
               paddle.velocity.x += direction * boost;
               if (direction == -1 && paddle.velocity.x < -(maxSpeed << 12)) {
                  paddle.velocity.x = -(maxSpeed << 12);
               } else if (direction == 1 && paddle.velocity.x > maxSpeed << 12) {
                  paddle.velocity.x = maxSpeed << 12;
               }
               int move = paddle.velocity.x * dt / 1000;
               // During a dash, the target rides along with the paddle so steering does not pull
               // it back.
               if (dashDirection != 0) {
                  targetX += move >> 12;
               }
               // When the next move would pass the target, the paddle stops exactly on it instead
               // of overshooting.
               if (dashDirection == 0 && (direction == -1 && paddle.position.x + move < targetX << 12 || direction == 1 && paddle.position.x + move > targetX << 12)) {
                  paddle.velocity.x = 0;
                  paddle.position.x = targetX << 12;
               }
            } else if ((heldKeys & 1) != 0 && freezeTime <= 0 || dashDirection == -1) {
               int speed = dashDirection == -1 ? 1000 : slowTime > 0 ? 150 : 325;
               int maxSpeed = speed * 240 / 240;
               if (paddle.velocity.x > 0) {
                  paddle.velocity.x = 0;
               }
               paddle.velocity.x -= Fixed.div(maxSpeed * dt << 12, 28672);
               if (paddle.velocity.x < -(maxSpeed << 12)) {
                  paddle.velocity.x = -(maxSpeed << 12);
               }
            } else if ((heldKeys & 2) != 0 && freezeTime <= 0 || dashDirection == 1) {
               int speed = dashDirection == 1 ? 1000 : slowTime > 0 ? 150 : 325;
               int maxSpeed = speed * 240 / 240;
               if (paddle.velocity.x < 0) {
                  paddle.velocity.x = 0;
               }
               paddle.velocity.x += Fixed.div(maxSpeed * dt << 12, 28672);
               if (paddle.velocity.x > maxSpeed << 12) {
                  paddle.velocity.x = maxSpeed << 12;
               }
            } else {
               // With no drive, velocity decays toward zero from either side and stops at zero
               // rather than changing sign.
               if (paddle.velocity.x < 0) {
                  int friction = slowTime > 0 ? 150 : dt * 325;
                  paddle.velocity.x += Fixed.div(friction << 12, 10 << 12);
                  if (paddle.velocity.x > 0) {
                     paddle.velocity.x = 0;
                  }
               }
               if (paddle.velocity.x > 0) {
                  int friction = slowTime > 0 ? 150 : dt * 325;
                  paddle.velocity.x -= Fixed.div(friction << 12, 10 << 12);
                  if (paddle.velocity.x < 0) {
                     paddle.velocity.x = 0;
                  }
               }
            }
            // A resize animation replaces the paddle animation until it finishes; otherwise the
            // flashing column is animated while paddleFlashTime is positive, and the hub always
            // uses style 4.
            if (resizeAnim > -1) {
               resizeSprites[resizeAnim].update(dt);
               if (resizeSprites[resizeAnim].isFinished()) {
                  resizeSprites[resizeAnim].setTime(0);
                  resizeAnim = -1;
               }
            } else if (!gameState.inHub) {
               paddleSprites[paddleStyle][paddleSize + (paddleFlashTime > 0 ? 5 : 0)].update(dt);
            } else {
               paddleSprites[4][paddleSize + (paddleFlashTime > 0 ? 5 : 0)].update(dt);
            }
            if (dashDirection == -1 || dashDirection == 1) {
               dashTrailTime += dt;
               if (dashTrailTime > 5) {
                  dashTrailTime = 0;
                  spawnEffect(2, paddle.position.x, paddle.position.y, 0, 0);
               }
            }
            // Launch angle is 49152 plus up to 7680 either way in proportion to launchAngle.
            // Example: launchAngle 150 gives 52992. Speed is 175 in each axis factor.
            if (((pressedKeys & 0x10) != 0 || autoFire) && ballOnPaddle) {
               ballOnPaddle = false;
               int angle = 49152 + 7680 * launchAngle / 300;
               ball.velocity.x = MathUtil.cos(angle) * 175 * 240 / 240;
               ball.velocity.y = MathUtil.sin(angle) * 175 * 240 / 240;
            }
            if (laserTime > 0) {
               laserTime -= step;
               laserSprite.update(step);
               laserTick += step;
               // In the second half of each 160 ms cycle the lowest visible block over the paddle
               // is chosen. Only cells whose x lies strictly between the paddle's edges count,
               // destroyed cells and state 4 are skipped, and the chosen cell flashes for 80 ms.
               if (gameType == 0 && laserTick % 160 > 80) {
                  // Pick the lowest block above the paddle as the laser target.
                  int left = paddle.position.x - (paddle.size.x >> 1);
                  int right = paddle.position.x + (paddle.size.x >> 1);
                  board.hasTarget = false;
                  board.targetLayer = 0;
                  board.targetCell = 0;
                  int layerCount = board.tileMap.layerCount;
                  for (int layer = 0; layer < layerCount; layer++) {
                     if (board.layerVisible[layer]) {
                        int[] states = board.tileMap.cellStates[layer];
                        for (int k = 0; k < states.length; k++) {
                           if (states[k] != -1 && states[k] != 4 && board.cells[layer][k].position.x > left && board.cells[layer][k].position.x < right) {
                              if (!board.hasTarget) {
                                 board.targetLayer = layer;
                                 board.targetCell = k;
                                 board.hasTarget = true;
                              } else if (board.cells[board.targetLayer][board.targetCell].position.y < board.cells[layer][k].position.y) {
                                 board.targetLayer = layer;
                                 board.targetCell = k;
                              }
                           }
                        }
                     }
                  }
                  if (board.hasTarget) {
                     board.hitFlash[board.targetLayer][board.targetCell] = 80;
                  }
               }
               // Every 200 ms of laser clock, one shot hits the chosen target if there is one.
               if (laserTick > 200) {
                  laserTick = 0;
                  if (gameType == 0) {
                     if (board.hasTarget) {
                        int[] states = board.tileMap.cellStates[board.targetLayer];
                        int[] kinds = board.tileMap.cellKinds[board.targetLayer];
                        int size = board.tileMap.brickSize(board.targetLayer);
                        int layer = board.targetLayer;
                        int k = board.targetCell;
                        // The checks run 3, 2, 1, 0 in that order, so each shot lowers a block by
                        // exactly one state (0 to 1, 1 to 2, 2 to 3, 3 destroyed) and scores 100.
                        // A block destroyed here lowers blocksLeft and starts its break animation.
                        if (states[k] != 4 && states[k] != 5) {
                           board.screen.spawnEffect(0, board.cells[layer][k].position.x, board.cells[layer][k].position.y, 0, 0);
                        }
                        if (states[k] == 3) {
                           states[k] = -1;
                           board.screen.addScore(100);
                           board.dropItem(board.cells[layer][k].position);
                        }
                        if (states[k] == 2) {
                           states[k] = 3;
                           board.screen.addScore(100);
                           board.dropItem(board.cells[layer][k].position);
                        }
                        if (states[k] == 1) {
                           states[k] = 2;
                           board.screen.addScore(100);
                           board.dropItem(board.cells[layer][k].position);
                        }
                        if (states[k] == 0) {
                           states[k] = 1;
                           board.screen.addScore(100);
                           board.dropItem(board.cells[layer][k].position);
                        }
                        if (states[k] == -1) {
                           board.blocksLeft--;
                           board.breakTimes[layer][k] = board.brickSprites[kinds[k]][size][3].getDuration();
                        }
                        // State 6 cells can be shot only once the block count is at or below the
                        // goal; each removal lowers targetsLeft and the last one tells the board.
                        if (states[k] == 6 && board.blocksLeft <= board.blocksGoal) {
                           board.screen.addScore(100);
                           states[k] = -1;
                           board.targetsLeft--;
                           if (board.targetsLeft == 0) {
                              board.onTargetsCleared();
                           }
                        }
                        // State 5 cells explode over one and a half cell widths through mode 1
                        // collision and score 20.
                        if (states[k] == 5) {
                           board.screen.spawnEffect(1, board.cells[layer][k].position.x, board.cells[layer][k].position.y, 0, 0);
                           states[k] = -1;
                           board.blocksLeft--;
                           board.blast.set(board.cells[layer][k].position.x, board.cells[layer][k].position.y, 0, 0,
                                 Fixed.mul(board.cells[layer][k].size.x, Fixed.ratio(3, 2)));
                           board.collide(board.blast, 1);
                           board.screen.addScore(20);
                        }
                     }
                  } else if (gameType == 1) {
                     // On the lane board, the shot hits the lane with positive state that overlaps
                     // the paddle and sits lowest. On equal y, a later lane replaces the best one
                     // when the best one's left edge is in the paddle's left half, or when it
                     // starts left of the paddle and reaches past the paddle's centre.
                     LaneBoard lanes = laneBoard;
                     int left = paddle.position.x - (paddle.size.x >> 1);
                     int right = paddle.position.x + (paddle.size.x >> 1);
                     int best = -1;
                     for (int k = 0; k < lanes.laneCount; k++) {
                        if (lanes.lanes[k][3] > 0 && lanes.bodies[k].position.x <= right
                              && lanes.bodies[k].position.x + lanes.bodies[k].size.x >= left && (best == -1
                              || lanes.bodies[k].position.y > lanes.bodies[best].position.y || lanes.bodies[k].position.y == lanes.bodies[best].position.y
                              && (lanes.bodies[best].position.x > left && lanes.bodies[best].position.x < left + (right - left >> 1)
                              || lanes.bodies[best].position.x < left
                              && lanes.bodies[best].position.x + lanes.bodies[best].size.x > left + (right - left >> 1)))) {
                           best = k;
                        }
                     }
                     if (best != -1) {
                        lanes.hit(best, null);
                     }
                  }
               }
            }
            if (!levelOver) {
               boolean idle;
               // After more than 7.5 seconds without board activity, a type 1 item drops from the
               // top of the view above the paddle at 105 pixels per second, except in mode kind 7.
               if (board.idleTime > 7500) {
                  board.idleTime = 0;
                  idle = true;
               } else {
                  idle = false;
               }
               if (idle && levelMode != 7) {
                  spawnItem(1, paddle.position.x, cameraY, 0, 105 << 12);
               }
            }
            if (fireballTime > 0) {
               fireballTime -= step;
            }
            if (speedBoostTime > 0) {
               speedBoostTime -= step;
               // When the boost ends, every ball is set back to speed 175 keeping its direction.
               if (speedBoostTime <= 0) {
                  ball.velocity.normalize();
                  ball.velocity.scale(175 << 12);
                  for (int k = 0; k < extraBallActive.length; k++) {
                     if (extraBallActive[k]) {
                        extraBalls[k].velocity.normalize();
                        extraBalls[k].velocity.scale(175 << 12);
                     }
                  }
               }
            }
            if (slowTime > 0) {
               slowTime -= step;
            }
            if (stunTime > 0) {
               stunTime -= step;
            }
            if (freezeTime > 0) {
               freezeTime -= step;
            }
            if (softBlocksTime > 0) {
               softBlocksTime -= step;
               if (softBlocksTime <= 0) {
                  restoreSoftBlocks();
               }
            }
            if (hardBlocksTime > 0) {
               hardBlocksTime -= step;
               if (hardBlocksTime <= 0) {
                  restoreHardBlocks();
               }
            }
            if (magnetTime > 0) {
               magnetTime -= step;
            }
            if (homingTime > 0) {
               homingTime -= step;
               // Finds the nearest block in state 0 to 3 by squared pixel distance from the ball
               // to each cell's top-left corner, starting from a large bound derived from the
               // ball's position. With no candidate, homing stops at once.
               if (homingRetarget) {
                  // Aim the homing pull at the breakable block nearest to the ball.
                  homingRetarget = false;
                  homingTarget.set(0, 0);
                  int ballX = ball.position.x >> 12;
                  int ballY = ball.position.y >> 12;
                  int bestDistance = (ballX + 1000) * (ballX + 1000) + (ballY + 1000) * (ballY + 1000);
                  int layerCount = tileMap.layerCount;
                  boolean found = false;
                  for (int layer = 0; layer < layerCount; layer++) {
                     int[] states = tileMap.cellStates[layer];
                     int[][] positions = tileMap.cellPositions[layer];
                     int size = tileMap.brickSize(layer);
                     int cellWidth = tileMap.cellWidth(size);
                     int cellHeight = tileMap.cellHeight(size);
                     for (int k = 0; k < states.length; k++) {
                        if (states[k] == 3 || states[k] == 2 || states[k] == 1 || states[k] == 0) {
                           int cellX = positions[k][0] * cellWidth;
                           int cellY = positions[k][1] * cellHeight;
                           int distance;
                           if ((distance = (ballX - cellX) * (ballX - cellX) + (ballY - cellY) * (ballY - cellY)) < bestDistance) {
                              homingTarget.set(cellX << 12, cellY << 12);
                              bestDistance = distance;
                              found = true;
                           }
                        }
                     }
                  }
                  if (!found) {
                     homingTime = 0;
                  }
               }
               // When homing ends, the main ball goes back to speed 175.
               if (homingTime <= 0) {
                  ball.velocity.normalize();
                  ball.velocity.scale(175 << 12);
               }
            }
            if (curseTime > 0) {
               curseTime -= step;
            }
            if (bonusTime > 0) {
               bonusTime -= step;
            }
            stepAccumulator += step;
            // Physics is frozen during the death animation.
            if (!dying) {
               boolean hitBlock = false;
               // Fixed 13 ms physics steps.
               while (stepAccumulator > 13) {
                  if (gameType == 0) {
                     boolean collided = false;
                     if (curseTime > 0) {
                        board.hitHazard = false;
                     }
                     Sprite current = ball;
                     int index = 0;
                     boolean active = true;
                     // Visits the main ball and then each of the ten extra balls, colliding only
                     // the active ones: mode 2 while fireball lasts, mode 0 otherwise. Under a
                     // curse, a hazard hit marks the main ball to be lost.
                     do {
                        if (active) {
                           if (fireballTime > 0) {
                              collided |= board.collide(current, 2);
                           } else {
                              collided |= board.collide(current, 0);
                           }
                           if (curseTime > 0 && board.hitHazard) {
                              loseBall = true;
                           }
                        }
                        if (index < extraBallActive.length) {
                           current = extraBalls[index];
                           active = extraBallActive[index];
                        }
                        index++;
                     } while (index <= extraBallActive.length);
                     if (collided) {
                        hitBlock = true;
                     }
                  }
                  // Moves by one 13 ms step; a paddle bounce from a launched ball starts a 50 ms
                  // flash.
                  ball.update(13);
                  if (ball.hits(paddle) && !ballOnPaddle) {
                     paddleFlashTime = 50;
                  }
                  for (int k = 0; k < 10; k++) {
                     if (extraBallActive[k]) {
                        extraBalls[k].update(13);
                        // checkBounds returning 4 means the extra ball left the level, so it is
                        // deactivated and reset.
                        if (extraBalls[k].checkBounds(0, levelWidth, levelHeight) == 4) {
                           extraBallActive[k] = false;
                           extraBalls[k].reset();
                        }
                        if (extraBalls[k].hits(paddle)) {
                           paddleFlashTime = 50;
                        }
                     }
                  }
                  // Homing bends each free ball toward the target, caps its speed at 175, or 275
                  // while boosted, and gives it a downward speed of 175 if the pull leaves it
                  // stationary.
                  if (homingTime > 0) {
                     if (heldBallSlot == -1) {
                        int speed = ball.velocity.length();
                        Point pull = homing.pull(ball.position, ball.velocity, speed, 13);
                        ball.velocity.set(pull.x, pull.y);
                        int limit = speedBoostTime > 0 ? 275 << 12 : 175 << 12;
                        if (ball.velocity.length() > limit) {
                           ball.velocity.normalize();
                           ball.velocity.scale(limit);
                        }
                        if (ball.velocity.x == 0 && ball.velocity.y == 0) {
                           ball.velocity.y = 175 << 12;
                        }
                     }
                     for (int k = 0; k < extraBallActive.length; k++) {
                        if (extraBallActive[k] && extraBallSlots[k] == -1) {
                           int speed = extraBalls[k].velocity.length();
                           Point pull = homing.pull(extraBalls[k].position, extraBalls[k].velocity, speed, 13);
                           extraBalls[k].velocity.set(pull.x, pull.y);
                           int limit = speedBoostTime > 0 ? 275 << 12 : 175 << 12;
                           if (extraBalls[k].velocity.length() > limit) {
                              extraBalls[k].velocity.normalize();
                              extraBalls[k].velocity.scale(limit);
                           }
                           if (extraBalls[k].velocity.x == 0 && extraBalls[k].velocity.y == 0) {
                              extraBalls[k].velocity.y = 175 << 12;
                           }
                        }
                     }
                  }
                  // The magnet bends every ball toward the paddle without a speed cap.
                  if (magnetTime > 0) {
                     Point pull = magnet.pull(ball.position, ball.velocity, ball.velocity.length(), 13);
                     ball.velocity.set(pull.x, pull.y);
                     for (int k = 0; k < 10; k++) {
                        if (extraBallActive[k]) {
                           Point extraPull = magnet.pull(extraBalls[k].position, extraBalls[k].velocity, extraBalls[k].velocity.length(), 13);
                           extraBalls[k].velocity.set(extraPull.x, extraPull.y);
                        }
                     }
                  }
                  boolean lost = false;
                  // Mode kind 7 never loses the ball. Otherwise, when the main ball falls out, the
                  // first active extra ball becomes the main ball and the loss is cancelled;
                  // loseBall makes the loss stand anyway.
                  if ((ball.checkBounds(0, levelWidth, levelHeight) == 4 || loseBall) && !dying && levelMode != 7) {
                     lost = true;
                     // An extra ball takes over as the main ball if one is still in play.
                     for (int k = 0; k < 10; k++) {
                        if (extraBallActive[k] && lost) {
                           ball.reset();
                           ball.set(extraBalls[k].position.x, extraBalls[k].position.y, extraBalls[k].velocity.x,
                                 extraBalls[k].velocity.y, extraBalls[k].radius);
                           extraBallActive[k] = false;
                           lost = false;
                        }
                     }
                     if (loseBall) {
                        lost = true;
                     }
                     if (lost) {
                        dying = true;
                        deathSprite.setTime(0);
                        // On the last life, the popup shows zero lives at once, before the death
                        // animation ends.
                        if (gameState.getLives() == 1 && levelMode != 7) {
                           livesText = Screen.format(livesFormat, new String[]{"0"});
                           showMessage(livesText);
                        }
                     }
                  }
                  // A lost ball stops the step loop and leaves the unused time in stepAccumulator.
                  if (lost) {
                     break;
                  }
                  if (homingTime > 0 && hitBlock) {
                     homingRetarget = true;
                  }
                  stepAccumulator -= 13;
               }
            }
            if (dying) {
               deathSprite.update(dt);
               if (deathSprite.isFinished()) {
                  // After the death animation, block effects are undone. Kind 7 just ends the
                  // level; otherwise a life is lost, and either the game ends with a reason picked
                  // by bonus mode and checkpoint cell, or the round restarts.
                  if (softBlocksTime > 0) {
                     restoreSoftBlocks();
                  }
                  if (hardBlocksTime > 0) {
                     restoreHardBlocks();
                  }
                  if (levelMode == 7) {
                     levelOver = true;
                  } else if (gameState.loseLife() && !keepPlaying) {
                     levelOver = true;
                     gameOver = true;
                     stunTime = 0;
                     gameOverTime = 8000;
                     if (gameState.bonusMode) {
                        endReason = 0;
                        System.out.println("Gameover");
                        updateCommands();
                     } else if (gameState.cells[gameState.checkpointRow][gameState.checkpointCol][0] == 2) {
                        endReason = 2;
                     } else {
                        endReason = 5;
                     }
                     updateCommands();
                  } else {
                     resetRound();
                  }
                  dying = false;
               }
            }
            paddle.update(dt);
            // While the ball rests on the paddle, a quarter of the paddle width is kept from each
            // level edge; a dash into an edge stops and steering is re-aimed from the camera.
            int margin = 0;
            if (ballOnPaddle) {
               margin = paddle.size.x / 4;
            }
            if (paddle.position.x < margin) {
               paddle.position.x = margin;
               if (dashDirection == -1) {
                  dashDirection = 0;
                  paddle.velocity.x = 0;
                  targetX = (cameraX >> 12) + targetOffset;
               }
            } else if (paddle.position.x > levelWidth - margin) {
               paddle.position.x = levelWidth - margin;
               if (dashDirection == 1) {
                  dashDirection = 0;
                  paddle.velocity.x = 0;
                  targetX = (cameraX >> 12) + targetOffset;
               }
            }
            // While resting, moving the paddle builds launchAngle toward that side by dt up to
            // 300, and changing direction first resets it to zero. When the paddle stops or is
            // held at an edge, it drifts back to zero.
            if (ballOnPaddle) {
               if (paddle.velocity.x < 0 && paddle.position.x > paddle.size.x >> 1) {
                  if (launchAngle > 0) {
                     launchAngle = 0;
                  }
                  launchAngle = Math.max(-300, launchAngle - dt);
               } else if (paddle.velocity.x > 0 && paddle.position.x < levelWidth - (paddle.size.x >> 1)) {
                  if (launchAngle < 0) {
                     launchAngle = 0;
                  }
                  launchAngle = Math.min(300, launchAngle + dt);
               } else if (launchAngle < 0) {
                  launchAngle += dt;
                  if (launchAngle > 0) {
                     launchAngle = 0;
                  }
               } else if (launchAngle > 0) {
                  launchAngle -= dt;
                  if (launchAngle < 0) {
                     launchAngle = 0;
                  }
               }
               ball.position.x = paddle.position.x;
            }
            // Ending the level clears falling items and every power-up so nothing carries into
            // results.
            if (levelOver) {
               for (int k = 0; k < 5; k++) {
                  itemActive[k] = false;
                  itemCollected[k] = false;
               }
               clearPowerUps();
            }
         } else if (gameOver) {
            // Reasons other than 3 and 4 leave with code 2 once gameOverTime has reached zero,
            // restoring the checkpoint for reasons 2 and 5. Reasons 3 and 4 wait for a confirm,
            // advance the stage and return 3 only for reason 3 outside bonus mode.
            if (endReason != 3 && endReason != 4) {
               if (gameOverTime <= 0) {
                  if (endReason == 2 || endReason == 5) {
                     gameState.restoreCheckpoint();
                  }
                  return 2;
               }
            } else if (keyCode == 1 || (pressedKeys & 0x10) != 0) {
               gameState.advanceStage();
               if (!gameState.bonusMode && endReason == 3) {
                  return 3;
               }
               return 2;
            }
         } else if (showingResults) {
            for (int k = 0; k < resultSprites.length; k++) {
               resultSprites[k].update(dt);
            }
            // During the tally, command 14 or fire skips straight to the finished state; the soft
            // keys are refreshed once the tally time runs out.
            if (resultTime > 0) {
               resultTime -= dt;
               if (keyCode == 14 || (pressedKeys & 0x10) != 0) {
                  resultTime = 0;
                  resultProgress = 1000;
               }
               if (resultTime <= 0) {
                  resultTime = 0;
                  updateCommands();
               }
            } else if (gameState.bonusMode || resultProgress >= 1000) {
               // A confirm banks levelScore. Play advances unless this was the last bonus level,
               // or outside bonus mode the state is transitioning away from the hub; those cases
               // end the run with reason 4 or 3.
               if (keyCode == 38 || keyCode == 1 || (pressedKeys & 0x10) != 0) {
                  gameState.addScore(levelScore);
                  if ((!gameState.bonusMode || gameState.bonusIndex != LevelData.bonusLevels.length - 1) && (gameState.bonusMode || !gameState.transitioning || gameState.inHub)) {
                     gameState.advanceStage();
                     return 2;
                  }
                  levelOver = true;
                  gameOver = true;
                  showingResults = false;
                  if (!gameState.bonusMode && gameState.transitioning && !gameState.inHub && gameState.stageIndex != 3) {
                     endReason = 4;
                  } else {
                     endReason = 3;
                  }
                  updateCommands();
               }
            } else {
               // The second phase of results runs resultProgress up to 1000, skippable the same
               // way; bonus mode does not wait for it.
               resultProgress += dt;
               if (keyCode == 14 || (pressedKeys & 0x10) != 0) {
                  resultProgress = 1000;
               }
               if (resultProgress >= 1000) {
                  resultProgress = 1000;
                  updateCommands();
               }
            }
         } else {
            // One second after the level ends, results appear; bonus mode adds the level to the
            // running total and records a new best. A zero score skips straight to the finished
            // tally.
            completeDelay += dt;
            if (completeDelay > 1000) {
               showingResults = true;
               if (gameState.bonusMode) {
                  totalScore += levelScore;
                  System.out.println(new StringBuffer().append("totalLevelScores :: ").append(totalScore).toString());
                  if (totalScore > bestScore) {
                     bestScore = totalScore;
                     newBestScore = true;
                  }
               }
               if (levelScore > 0) {
                  resultTime = 2000;
                  resultProgress = 0;
               } else {
                  resultTime = 0;
                  resultProgress = 1000;
               }
               updateCommands();
            }
         }
         // Board games update the board unless the game is over. Ball holding uses the slowed
         // step, and the time limit counts down only after launch and outside a death.
         if (gameType == 0) {
            if (!gameOver) {
               board.update(dt);
            }
            if (!levelOver) {
               updateBallHold(step);
               if (!ballOnPaddle && !dying && (levelMode == 4 || levelMode == 7)) {
                  timeLeft -= dt;
                  if (timeLeft < 0) {
                     levelOver = true;
                     clearPowerUps();
                     // Time running out is a game over with reason 1 in kind 4; in kind 7 it only
                     // ends the level.
                     if (levelMode != 7) {
                        gameOver = true;
                        gameOverTime = 8000;
                        endReason = 1;
                        updateCommands();
                     }
                  }
               }
            }
         } else if (gameType == 1 && !levelOver) {
            // Lane games collide every active ball with the lanes; here ball holding gets the real
            // frame time.
            laneBoard.collide(ball);
            for (int k = 0; k < extraBallActive.length; k++) {
               if (extraBallActive[k]) {
                  laneBoard.collide(extraBalls[k]);
               }
            }
            laneBoard.update(step);
            updateBallHold(dt);
         }
         ballSprites[0].update(dt);
         ballSprites[1].update(dt);
         ballSprites[2].update(dt);
         glowSprite.update(dt);
         if (popupAnimTime < 600) {
            popupAnimTime += dt;
         }
         // After a stage popup expires, the lives text takes its place for another popup period.
         if (popupText != null) {
            popupTime -= dt;
            if (popupTime < 0) {
               popupText = null;
               if (stageMessageShown) {
                  showMessage(livesText);
                  stageMessageShown = false;
               }
            }
         }
         updateCamera(step);
         updateEffects(step);
         if (!levelOver) {
            updateItems(step);
         }
         // Input is consumed here, so a press or command affects only one processed frame.
         keyCode = -1;
         heldKeys &= ~0x10;
         pressedKeys &= ~0x10;
         updated = true;
      } else {
         int result;
         if (GameView.mode == 112 && (result = miniGame.update(dt)) != 0) {
            return result;
         }
      }
      return 0;
   }

   public final void clearInput() {
      keyCode = -1;
      heldKeys = 0;
      pressedKeys = 0;
   }

   /**
    * Sets the soft-key commands for the current phase: 14 to skip a running tally, 38 or 1 to
    * confirm finished results (38 when a reward was earned), 1 on every end screen, and 9 during
    * play, which update turns into return code 1.
    */
   public final void updateCommands() {
      Screen.clearCommands();
      switch (gameType) {
         case 0:
         case 1:
            if (showingResults) {
               if (resultTime <= 0 && (gameState.bonusMode || resultProgress >= 1000)) {
                  if (newReward > 0) {
                     Screen.addCommand(38, 0);
                     return;
                  }
                  Screen.addCommand(1, 0);
                  return;
               }
               Screen.addCommand(14, 0);
               return;
            }
            if (gameOver && (endReason == 3 || endReason == 2 || endReason == 5 || endReason == 4)) {
               Screen.addCommand(1, 0);
               return;
            }
            if (gameOver && endReason == 0 || levelOver && endReason == 1) {
               Screen.addCommand(1, 0);
               return;
            }
            if (gameOver && (endReason == 0 || endReason == 1)) {
               break;
            }
            Screen.addCommand(9, 0);
            break;
         default:
            break;
      }
   }

   /**
    * Draws a number with one frame per digit, so frames 0 to 9 must be the digit images, from the
    * rightmost digit leftward. Example: 305 with width 8 at x 100 gives left 92 and three digits,
    * so 5, 0 and 3 land at 104, 96 and 88.
    */
   public final void drawNumber(Graphics graphics, Sprite2 digits, int value, int x, int y, int anchor) {
      digits.setFrame(0);
      int digitWidth = digits.frame().width;
      int left = x - digitWidth;
      int remaining = value;
      int digitCount;
      // Zero still counts as one digit so a single 0 is drawn.
      if (value == 0) {
         digitCount = 1;
      } else {
         int count = 0;
         while (remaining > 0) {
            remaining /= 10;
            count++;
         }
         digitCount = count;
      }
      int drawX = left + (digitCount * digitWidth >> 1);
      // Digits are drawn right to left.
      do {
         digits.setFrame(value % 10);
         digits.draw(graphics, drawX, y);
         drawX -= digitWidth;
      } while ((value /= 10) != 0);
   }

   /**
    * Writes into the next slot of a five-slot ring, so a sixth effect overwrites the oldest one
    * still playing.
    */
   public final void spawnEffect(int type, int x, int y, int velocityX, int velocityY) {
      effectTypes[effectIndex] = type;
      effectPositions[effectIndex].set(x, y);
      effectVelocities[effectIndex].set(velocityX, velocityY);
      effectTimers[effectIndex] = 0;
      effectActive[effectIndex] = true;
      effectIndex++;
      if (effectIndex >= 5) {
         effectIndex = 0;
      }
   }

   /**
    * Moves each active effect by its velocity per second and ends it once its timer passes the
    * duration of the sprite for its type.
    */
   private void updateEffects(int delta) {
      for (int k = 0; k < 5; k++) {
         if (effectActive[k]) {
            effectPositions[k].add(effectVelocities[k].x * delta / 1000, effectVelocities[k].y * delta / 1000);
            effectTimers[k] += delta;
            if (effectTimers[k] > effectSprites[effectTypes[k]].getDuration()) {
               effectActive[k] = false;
            }
         }
      }
   }

   /**
    * Uses the first free slot of five; when all are busy, the item is dropped.
    */
   public final void spawnItem(int type, int x, int y, int velocityX, int velocityY) {
      int slot = -1;
      for (int k = 0; k < 5; k++) {
         if (!itemActive[k]) {
            slot = k;
            break;
         }
      }
      if (slot != -1) {
         itemTypes[slot] = type;
         itemPositions[slot].set(x, y);
         itemVelocities[slot].set(velocityX, velocityY);
         itemActive[slot] = true;
      }
   }

   /**
    * Reports whether a power-up of this type is falling or already in effect. Types 2 and 11 also
    * count each other's falling items. Type 11 is in effect while fireballTime is positive and
    * type 2 while curseTime is positive. Type 7 also counts as active when no cell in state 4, 2,
    * 1 or 0 remains.
    */
   public final boolean isPowerUpActive(int type) {
      for (int k = 0; k < 5; k++) {
         if (itemActive[k] && itemTypes[k] == type) {
            return true;
         }
      }
      if (type == 11) {
         if (fireballTime > 0) {
            return true;
         }
         for (int k = 0; k < 5; k++) {
            if (itemActive[k] && (itemTypes[k] == type || itemTypes[k] == 2)) {
               return true;
            }
         }
         return false;
      }
      if (type == 2) {
         if (curseTime > 0) {
            return true;
         }
         for (int k = 0; k < 5; k++) {
            if (itemActive[k] && (itemTypes[k] == type || itemTypes[k] == 11)) {
               return true;
            }
         }
         return false;
      }
      if (type == 7) {
         if (softBlocksTime != 0) {
            return true;
         }
         int layerCount = tileMap.layerCount;
         for (int layer = 0; layer < layerCount; layer++) {
            int[] states = tileMap.cellStates[layer];
            for (int k = 0; k < states.length; k++) {
               if (states[k] == 4 || states[k] == 2 || states[k] == 1 || states[k] == 0) {
                  return false;
               }
            }
         }
         return true;
      }
      if (type == 17 && hardBlocksTime != 0) {
         return true;
      }
      return false;
   }

   /**
    * Applies items collected on the previous pass, then moves the rest. The paddle test uses a box
    * reaching 14 pixels from the item's centre, and items are not collected during a death. Items
    * that fall 14 pixels past the level bottom are dropped.
    */
   private void updateItems(int delta) {
      for (int k = 0; k < 5; k++) {
         if (itemCollected[k]) {
            applyPowerUp(itemTypes[k]);
            itemActive[k] = false;
            itemCollected[k] = false;
         } else if (itemActive[k]) {
            itemPositions[k].add(itemVelocities[k].x * delta / 1000, itemVelocities[k].y * delta / 1000);
            if (itemPositions[k].x + (14 << 12) > paddle.position.x - (paddle.size.x >> 1)
                  && itemPositions[k].x - (14 << 12) < paddle.position.x + (paddle.size.x >> 1)
                  && itemPositions[k].y + (14 << 12) > paddle.position.y - (paddle.size.y >> 1)
                  && itemPositions[k].y - (14 << 12) < paddle.position.y + (paddle.size.y >> 1) && !dying) {
               itemCollected[k] = true;
            }
            if (itemPositions[k].y - (14 << 12) > levelHeight) {
               itemActive[k] = false;
            }
         }
      }
      if (powerUpIcons != null) {
         for (int k = 0; k < powerUpIcons.length; k++) {
            if (powerUpIcons[k] != null) {
               powerUpIcons[k].update(delta);
            }
         }
      }
   }

   /**
    * Starts the effect of one power-up type, then marks it used, shows its name and records
    * whether the type is below 10.
    */
   final void applyPowerUp(int type) {
      switch (type) {
         case 1:
            laserTime = 3000;
            break;
         case 2:
            fireballTime = 7000;
            break;
         case 3:
            {
               // Adds at most two extra balls in free slots, each at the main ball's position and
               // radius, with a random direction and the main ball's speed (175 if it is still).
               int added = 0;
               for (int k = 0; k < 10; k++) {
                  if (!extraBallActive[k] && added < 2) {
                     added++;
                     extraBallActive[k] = true;
                     int speed;
                     if ((speed = ball.velocity.length()) == 0) {
                        speed = 175 << 12;
                     }
                     extraBalls[k].position.set(ball.position);
                     extraBalls[k].radius = ball.radius;
                     extraBalls[k].visible = true;
                     int angle = GameState.randomBelow(256) << 8;
                     extraBalls[k].velocity.x = Fixed.mul(MathUtil.cos(angle), speed);
                     extraBalls[k].velocity.y = Fixed.mul(MathUtil.sin(angle), speed);
                  }
               }
               break;
            }
         case 4:
            slowMotionTime = 12000;
            break;
         case 5:
            magnetTime = 15000;
            break;
         case 6:
            homingTime = 5000;
            homingRetarget = true;
            // Homing also releases a resting ball so the pull can steer it.
            if (ballOnPaddle) {
               ballOnPaddle = false;
            }
            break;
         case 7:
            {
               // Soft blocks turn every cell in state 4, 2, 1 or 0 into state 3 for 12 seconds. A
               // hard-block effect is undone first so the snapshot holds original states, and when
               // nothing needed converting the effect is cancelled. While already active, only the
               // timer is refreshed.
               if (softBlocksTime <= 0) {
                  softBlocksTime = 12000;
                  if (hardBlocksTime > 0) {
                     restoreHardBlocks();
                  }
                  int layerCount = tileMap.layerCount;
                  savedBoard = new int[layerCount][];
                  boolean allSoft = true;
                  for (int layer = 0; layer < layerCount; layer++) {
                     int[] states = tileMap.cellStates[layer];
                     savedBoard[layer] = new int[states.length];
                     for (int k = 0; k < states.length; k++) {
                        savedBoard[layer][k] = states[k];
                        if (states[k] == 4 || states[k] == 2 || states[k] == 1 || states[k] == 0) {
                           allSoft = false;
                           states[k] = 3;
                        }
                     }
                  }
                  if (allSoft) {
                     softBlocksTime = 0;
                     restoreSoftBlocks();
                  }
                  break;
               }
               softBlocksTime = 12000;
               break;
            }
         case 8:
            gameState.addLife();
            livesText = Screen.format(livesFormat, new String[]{Integer.toString(gameState.getLives())});
            showMessage(livesText);
            break;
         // Shrinks by one size down to 0, with resize animation 7 - newSize (size 3 plays 4, size
         // 0 plays 7); shrinking at size 0 plays nothing.
         case 9:
            paddleSize--;
            if (paddleSize < 0) {
               paddleSize = 0;
            } else if (paddleSize == 0) {
               resizeAnim = 7;
            } else if (paddleSize == 1) {
               resizeAnim = 6;
            } else if (paddleSize == 2) {
               resizeAnim = 5;
            } else if (paddleSize == 3) {
               resizeAnim = 4;
            }
            setPaddleSize(paddleSize);
            break;
         case 10:
            {
               // Boost sets every ball to speed 275 in its current direction for 5 seconds.
               speedBoostTime = 5000;
               ball.velocity.normalize();
               ball.velocity.scale(275 << 12);
               for (int k = 0; k < extraBallActive.length; k++) {
                  if (extraBallActive[k]) {
                     extraBalls[k].velocity.normalize();
                     extraBalls[k].velocity.scale(275 << 12);
                  }
               }
               break;
            }
         case 11:
            curseTime = 8000;
            break;
         case 12:
            freezeTime = 2000;
            break;
         case 13:
            // A dash heads toward the far side: a paddle right of centre dashes left.
            if (paddle.position.x > levelWidth >> 1) {
               dashDirection = -1;
               break;
            }
            dashDirection = 1;
            break;
         case 14:
            slowTime = 5000;
            break;
         case 15:
            stunTime = 2200;
            break;
         case 16:
            loseBall = true;
            break;
         case 17:
            {
               // Hard blocks turn cells in state 3, 2, 1, 0 or 5 into state 4 for 10 seconds,
               // undoing a soft-block effect first; while already active, only the timer is
               // refreshed.
               if (hardBlocksTime <= 0) {
                  hardBlocksTime = 10000;
                  if (softBlocksTime > 0) {
                     restoreSoftBlocks();
                  }
                  int layerCount = tileMap.layerCount;
                  savedBoard = new int[layerCount][];
                  for (int layer = 0; layer < layerCount; layer++) {
                     int[] states = tileMap.cellStates[layer];
                     savedBoard[layer] = new int[states.length];
                     for (int k = 0; k < states.length; k++) {
                        savedBoard[layer][k] = states[k];
                        if (states[k] == 3 || states[k] == 2 || states[k] == 1 || states[k] == 0 || states[k] == 5) {
                           states[k] = 4;
                        }
                     }
                  }
                  break;
               }
               hardBlocksTime = 10000;
               break;
            }
         // Grows by one size up to 4, with resize animation newSize - 1; growing at size 4 plays
         // nothing.
         case 18:
            paddleSize++;
            if (paddleSize > 4) {
               paddleSize = 4;
            } else if (paddleSize == 1) {
               resizeAnim = 0;
            } else if (paddleSize == 2) {
               resizeAnim = 1;
            } else if (paddleSize == 3) {
               resizeAnim = 2;
            } else if (paddleSize == 4) {
               resizeAnim = 3;
            }
            setPaddleSize(paddleSize);
            break;
         case 19:
            {
               // On the lane board, the selected lane goes back to state 4, and the selection
               // moves to the last lane whose state is -1, or to none.
               LaneBoard lanes = laneBoard;
               if (lanes.selected != -1) {
                  lanes.lanes[lanes.selected][3] = 4;
                  lanes.sprites[lanes.selected].setAnimation(lanes.lanes[lanes.selected][0] * 3 + lanes.lanes[lanes.selected][3], -2, true);
                  lanes.selected = -1;
                  for (int k = 0; k < lanes.lanes.length; k++) {
                     if (lanes.lanes[k][3] == -1) {
                        lanes.selected = k;
                     }
                  }
               }
               break;
            }
         default:
            break;
      }
      powerUpUsed[type] = true;
      popupAnimTime = 0;
      showMessage(powerUpNames[type]);
      if (type < 10) {
         lastPowerUpKind = 0;
         return;
      }
      lastPowerUpKind = 1;
   }

   /**
    * Moves the camera toward a target, at most one screen per 1.5 seconds on each axis. Example: a
    * 240 pixel screen and a 20 ms frame allow 3.2 pixels.
    */
   private void updateCamera(int delta) {
      int screenWidth = Screen.getWidth() << 12;
      int screenHeight = Screen.getHeight() << 12;
      int maxX = levelWidth - screenWidth;
      int maxY = levelHeight - screenHeight;
      int bottomY;
      // The lowest camera position also shows the launcher below the level, and is never less than
      // 0.
      if ((bottomY = maxY + (launcherHeight << 12)) < 0) {
         bottomY = 0;
      }
      boolean hasExtra = false;
      Sprite lowest = ball;
      for (int k = 0; k < extraBallActive.length; k++) {
         if (extraBallActive[k]) {
            hasExtra = true;
            if (lowest.position.y < extraBalls[k].position.y) {
               lowest = extraBalls[k];
            }
         }
      }
      // With extra balls in play the camera follows the paddle; otherwise it follows the ball plus
      // a quarter of its velocity as lead.
      if (hasExtra) {
         cameraFocus.set(paddle.position);
      } else {
         cameraFocus.set(lowest.position);
         cameraLead.set(lowest.velocity);
         cameraLead.scale(Fixed.ratio(1, 4));
         cameraFocus.add(cameraLead);
      }
      cameraFocus.x = cameraFocus.x > levelWidth ? levelWidth : cameraFocus.x;
      cameraFocus.y = cameraFocus.y > levelHeight ? levelHeight : cameraFocus.y;
      cameraFocus.x = cameraFocus.x < 0 ? 0 : cameraFocus.x;
      cameraFocus.y = cameraFocus.y < 0 ? 0 : cameraFocus.y;
      // Horizontal target is the same fraction of the camera range as the focus is of the level
      // width.
      int targetCameraX = Fixed.div(Fixed.mul(maxX, cameraFocus.x), levelWidth);
      int targetCameraY;
      // After a win, or at end reasons 3 and 4, the view centres horizontally and sits one and a
      // half screens above the level bottom. Otherwise it stays at the top while the ball is in
      // the top two thirds of a screen, keeps the ball a third of a screen down in the middle, and
      // rests at the bottom near the end.
      if (levelOver && (!gameOver || endReason == 3 || endReason == 4)) {
         targetCameraX = levelWidth - screenWidth >> 1;
         targetCameraY = levelHeight - screenHeight * 12 / 8;
      } else if (lowest.position.y < (screenHeight << 1) / 3) {
         targetCameraY = 0;
      } else if (lowest.position.y < levelHeight - (screenHeight << 1) / 3) {
         targetCameraY = lowest.position.y - screenHeight / 3;
      } else {
         targetCameraY = bottomY;
      }
      // Shake adds up to 7 pixels of random offset each way.
      if (shakeTime > 0) {
         shakeTime -= delta;
         targetCameraX = targetCameraX + (GameState.randomBelow(15) - 7 << 12);
         targetCameraY = targetCameraY + (GameState.randomBelow(15) - 7 << 12);
      }
      int dx = targetCameraX - cameraX;
      int dy = targetCameraY - cameraY;
      int maxStepX = Fixed.div(Fixed.mul(screenWidth, delta << 12), 1500 << 12);
      int maxStepY = Fixed.div(Fixed.mul(screenHeight, delta << 12), 1500 << 12);
      int moveX = dx > 0 ? dx > maxStepX ? maxStepX : dx : dx < -maxStepX ? -maxStepX : dx;
      int moveY = dy > 0 ? dy > maxStepY ? maxStepY : dy : dy < -maxStepY ? -maxStepY : dy;
      // Horizontal scrolling happens only when the level is wider than the screen. Outside
      // launcher mode, targetOffset shifts against the scroll so the paddle's target keeps its
      // place in the level.
      if (levelWidth > screenWidth) {
         cameraX += moveX;
         if (!launcherMode) {
            targetOffset -= moveX >> 12;
         }
      }
      cameraY += moveY;
   }

   public final void addScore(int points) {
      levelScore += points;
   }

   /**
    * Null leaves the current popup in place; any other text replaces it for 1.5 seconds.
    */
   private void showMessage(String popupText) {
      if (popupText != null) {
         this.popupText = popupText;
         popupTime = 1500;
      }
   }

   /**
    * Blends each 8-bit channel linearly from `from` toward `to` as progress runs from 0 to 600.
    * Example: blue 0 toward blue 255 at progress 300 gives 255 * 300 / 600 = 127.
    */
   public static int blendColor(int to, int from, int progress, int unused) {
      int red = from >> 16 & 0xff;
      int green = from >> 8 & 0xff;
      int blue = from & 0xff;
      return red + ((to >> 16 & 0xff) - red) * progress / 600 << 16 | green + ((to >> 8 & 0xff) - green) * progress / 600 << 8
            | blue + ((to & 0xff) - blue) * progress / 600;
   }

   /**
    * Releases the sprites and arrays filled by load, group by group, using the same fields that
    * load tests. After this, the matching load steps rebuild them.
    */
   public final void release() {
      if (backgroundSprite != null) {
         backgroundSprite.release();
         backgroundSprite = null;
         for (int k = 0; k < ballSprites.length; k++) {
            ballSprites[k].release();
            ballSprites[k] = null;
         }
         ballSprites = null;
         for (int k = 0; k < paddleSprites.length; k++) {
            for (int m = 0; m < paddleSprites[k].length; m++) {
               paddleSprites[k][m].release();
               paddleSprites[k][m] = null;
            }
         }
         deathSprite.release();
         deathSprite = null;
         glowSprite.release();
         glowSprite = null;
         for (int k = 0; k < effectSprites.length; k++) {
            effectSprites[k].release();
            effectSprites[k] = null;
         }
         effectSprites = null;
         bonusSprite.release();
         bonusSprite = null;
      }
      if (powerUpIcons != null) {
         for (int k = 0; k < powerUpIcons.length; k++) {
            powerUpIcons[k].release();
            powerUpIcons[k] = null;
         }
         powerUpIcons = null;
      }
      if (itemActive != null) {
         itemActive = null;
         itemTypes = null;
         itemPositions = null;
         itemVelocities = null;
         itemCollected = null;
         powerUpUsed = null;
         effectActive = null;
         effectTypes = null;
         effectPositions = null;
         effectVelocities = null;
         effectTimers = null;
      }
      if (powerUpNames != null) {
         powerUpNames = null;
         laserSprite.release();
         laserSprite = null;
      }
      resultLabels = null;
      livesFormat = null;
      livesText = null;
      stageFormat = null;
      if (resultSprites != null) {
         for (int k = 0; k < resultSprites.length; k++) {
            resultSprites[k].release();
            resultSprites[k] = null;
         }
         resultSprites = null;
      }
      if (rewardPanel != null) {
         rewardPanel.dispose();
         rewardPanel = null;
         rewardNames = null;
         for (int k = 0; k < arrowSprites.length; k++) {
            arrowSprites[k].release();
            arrowSprites[k] = null;
         }
         arrowSprites = null;
         endMessages = null;
      }
      if (loadingSprite != null) {
         loadingSprite.release();
      }
      loadingSprite = null;
   }

   /**
    * Draws a box from a frame sprite whose frames 0, 3 and 6 start the top, middle and bottom
    * rows, each followed by a middle piece and a right corner. When the box is smaller than two
    * corners across or two top rows down, nothing is drawn and false is returned. Without a frame
    * sprite, it draws a filled rectangle with an outline.
    */
   public final boolean drawFrame(int x, int y, int width, int height) {
      GameApp.skipNextTick = true;
      Batch g = Screen.getBatch();
      if (frameSprite != null) {
         frameSprite.setFrame(6);
         int bottomHeight = frameSprite.getFrameHeight();
         frameSprite.setFrame(0);
         int topHeight = frameSprite.getFrameHeight();
         if (width >= frameSprite.getFrameWidth() << 1 && height >= topHeight << 1) {
            drawFrameRow(g, 0, x, y, width, frameSprite.getFrameHeight());
            int middleHeight = height - topHeight - bottomHeight;
            int middleY = y + topHeight;
            frameSprite.setFrame(3);
            int rowHeight = frameSprite.getFrameHeight();
            // Middle rows are tiled down the gap, and the last one is cut to the remaining height.
            for (int offset = 0; offset < middleHeight; offset += rowHeight) {
               drawFrameRow(g, 3, x, middleY + offset, width, offset + rowHeight > middleHeight ? middleHeight - offset : rowHeight);
            }
            drawFrameRow(g, 6, x, y + (middleHeight + topHeight), width, bottomHeight);
            // Clipping is set back to the whole screen because drawFrameRow leaves a narrow clip
            // behind.
            g.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
            return true;
         }
         return false;
      }
      g.setColor(0);
      g.fillRect(x - 1, y - 1, width + 1, height + 1);
      g.setColor(16744976);
      g.drawRect(x, y, width, height);
      return true;
   }

   /**
    * Draws one row: left corner at x, right corner at x + width, and middle pieces tiled in
    * between under a clip, so the last tile is cut off before the right corner.
    */
   private void drawFrameRow(Batch g, int frame, int x, int y, int width, int height) {
      frameSprite.setFrame(frame);
      int cornerWidth = frameSprite.getFrameWidth();
      int middleWidth = width - (frameSprite.getFrameWidth() << 1);
      g.setClip(x, y, width, height);
      frameSprite.draw(x, y);
      frameSprite.setFrame(frame + 2);
      frameSprite.draw(x + width, y);
      int middleX = x + cornerWidth;
      frameSprite.setFrame(frame + 1);
      int tileWidth = frameSprite.getFrameWidth();
      g.setClip(middleX, y, middleWidth, height);
      for (int offset = 0; offset < middleWidth; offset += tileWidth) {
         frameSprite.draw(middleX + offset, y);
      }
   }
}
