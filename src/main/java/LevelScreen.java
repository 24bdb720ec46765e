/*
 * Runs one level of a chain-shooting game: loading in ordered steps, per-frame simulation,
 * drawing, input handling and the dialogs between rounds. enterState builds the level in steps 0
 * to 8, and restart then clears per-round state and queues the opening dialog. The game loop calls
 * update, then paint, and feeds input through keyEvent and pointerEvent. Shots live in parallel
 * fixed-point arrays, and each shot draws its kind from a queue of ammo slots that refills from
 * colours still on the chains. Dialogs run on a small state machine: pendingAction names the next
 * dialog, previousCommand remembers the last one, and update picks the follow-up when a dialog is
 * confirmed.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Score, mode, tip flags, the pending dialog action and the per-level tables are static, so every
 * instance shares them and a new instance reallocates levelCleared and levelStarred for all.
 */
public final class LevelScreen
{

  /**
   * Launch speeds are scaled by MathUtil.scale(), and enterState step 0 computes them again.
   */
  private static int zeroSpeed = 0 * MathUtil.scale();

  private static int speedUp = -300 * MathUtil.scale();

  private static int speedSide = 60 * MathUtil.scale();

  private static int speedUpAlt = -280 * MathUtil.scale();

  private static int speedLaunch = -1000 * MathUtil.scale();

  /**
   * Horizontal launch velocity for each lane: centre, right, left. laneVx and laneVy copy the
   * speed values once, when the class is initialised, so later reassignments change only the
   * places that read the fields directly, such as the laser launch.
   */
  private static final int laneVx[] = {
    zeroSpeed, speedSide, -speedSide
  };

  private static final int laneVy[] = {
    speedUp, speedUpAlt, speedUpAlt
  };

  /**
   * Horizontal pixel offset of each lane's launch point from the launcher centre.
   */
  private static final int laneOffsets[] = {
    0, 5, -5
  };

  /**
   * Milliseconds since the chains last sped up; the threshold that triggers a speed-up depends on
   * the mode.
   */
  private int speedUpTimer;

  /**
   * True on levels whose index modulo MenuItem.templateCount is 3: the round allows 20 shots and
   * is won after a one-second cooldown once the last shot is gone.
   */
  public boolean isSpecialA;

  /**
   * True on levels whose index modulo templateCount is 7; such levels create the Barrier boss.
   */
  public boolean isSpecialB;

  private int specialShots;

  /**
   * Counts up only during special-A rounds and is cleared by restart.
   */
  private int specialTime;

  /**
   * One-second countdown started after the 20th special-A shot has left the screen; when it
   * reaches zero the round is won.
   */
  private int cooldown;

  /**
   * Held-input bit mask: 1 and 2 rotate the map, 4 and 8 swap ammo, 16 is fire. update clears it
   * every frame, so one press acts on a single frame.
   */
  private int inputFlags;

  /**
   * Key code from a command-type key event (type 3); update consumes it, and code 9 makes update
   * return 1.
   */
  private int pendingCommand = -1;

  /**
   * The last dialog action dispatched; it picks the follow-up step when that dialog is confirmed,
   * and the soft keys it shows.
   */
  private int previousCommand;

  /**
   * Dialog action that update dispatches on its next call, or -1 when none is queued. It is static
   * so that the static addFlag can queue tip dialogs.
   */
  private static int pendingAction;

  public MenuItem dialog;

  /**
   * Milliseconds of the dialog's open animation, clamped to 500; the dialog takes keys and paints
   * its content only at 500.
   */
  private int dialogProgress;

  /**
   * Makes paint draw the game scene even while a dialog is open; set by resume and updateSoftKeys.
   */
  private boolean needsRedraw;

  private boolean cheatsEnabled;

  /**
   * Whether MenuItem.recordBest reported an improved rating; a win then goes on to the star dialog
   * (action 8).
   */
  private boolean bestImproved;

  private boolean softKeysPending;

  /**
   * 0, 1 or 2. Only mode 0 uses per-level speeds and rating, and only mode 2 runs the countdown
   * clock and score list.
   */
  public static int gameMode;

  /**
   * Set to 1 by setTimeLimit; endRound copies it into scoreIndex, and update compares the two when
   * choosing what follows the stats dialog.
   */
  private int timeLimitEnabled;

  private int scoreIndex;

  /**
   * Round length in milliseconds for mode 2; onCombo extends it.
   */
  private int timeLimit;

  private int elapsedTime;

  private int scores[] = new int[4];

  /**
   * One bit per tip message already queued; addFlag sets a bit the first time and shows the
   * matching text.
   */
  private static int flagBits;

  private static String pendingMessage;

  /**
   * While a dialog is open, addFlag collects bits in deferredFlagValue, and update releases them
   * one per frame once no dialog is showing.
   */
  private static boolean hasDeferredFlag;

  private static int deferredFlagValue;

  private static boolean dialogOpen;

  /**
   * Cleared by reset and not read anywhere else in this class.
   */
  private static byte achievementFlags[] = new byte[13];

  private int winStreak;

  public int failCount;

  public int retryCount;

  private int stunCount;

  /**
   * One byte per level (24 levels), set when a round ends with a positive score in mode 1.
   */
  private static byte levelCleared[];

  /**
   * One byte per level, set on a win in mode 2.
   */
  private static byte levelStarred[];

  private byte historySize = 16;

  /**
   * Sixteen entries, filled with -1 by restart.
   */
  private short history[] = new short[historySize];

  private String messageText;

  private long messageStartTime;

  private int messageTimer;

  /**
   * Milliseconds toward the next toggle of the power-up hint blink (150 ms period).
   */
  private int blinkTimer;

  private boolean blinkOn;

  /**
   * Pop-up message position: horizontally centred, vertically at the height of the second HUD
   * sprite.
   */
  private boolean hintBlinkOn;

  private boolean messageActive;

  private int messageX;

  private int messageY;

  /**
   * Nine-slice dialog frame: frames 0 to 2 form the top row, 3 to 5 the middle and 6 to 8 the
   * bottom, with left, centre and right pieces in that order.
   */
  private Sprite2 frameSprite;

  public Actor levelMap;

  /**
   * One Painter per root limb of the level map, built in enterState step 5; most per-frame work
   * loops over all of them.
   */
  private Painter chains[];

  /**
   * Hides every chain in paint; removeShot and enterState set it back to false.
   */
  public static boolean chainsHidden;

  private EntityManager board;

  private Sprite2 hudSprites[];

  /**
   * Animation restarted on every fire press; paint shows it until it finishes or a second has
   * passed.
   */
  private Sprite2 flashSprite;

  /**
   * Drawn at gaugeX, gaugeY only while transitionTimer is positive, that is, after the move limit
   * has run out.
   */
  private Sprite2 gaugeSprite;

  public static int gaugeX;

  public static int gaugeY;

  private boolean flashPending;

  private int flashTimer;

  private Barrier boss;

  /**
   * Shot positions and velocities in fixed point with 12 fractional bits, for at most 15 shots;
   * entries 0 to shotCount-1 are live and removeShot keeps them packed.
   */
  private int shotX[];

  private int shotY[];

  private int shotVx[];

  private int shotVy[];

  /**
   * A stunned shot stops acting on chains, moves along the bounce path without bouncing and trails
   * particle type 4.
   */
  private boolean shotStunned[];

  private int shotCount;

  /**
   * Queue of seven ammo kinds. Slots below slotCount belong to shots in flight, slotCount is the
   * loaded shot and slotCount+1 is the next one. Non-negative values are ball colours; -1 wild, -2
   * bouncer, -3 laser, -4 recolour and -5 colour removal are handled apart.
   */
  private int slotTypes[];

  /**
   * Queue slot each shot was fired from; the three shots of a triple volley share one slot.
   */
  private int shotSlot[];

  /**
   * Number of queue slots held by shots still in flight, which is also the index of the loaded
   * slot.
   */
  private int slotCount;

  /**
   * Milliseconds until the next shot is allowed; each shot sets it to 400.
   */
  private int fireCooldown;

  private int readySpriteId;

  private int launcherSpriteId;

  private int timerSpriteId;

  public int aimSpriteId;

  private int stunSpriteId;

  private int laserSpriteId;

  private int laserShotSpriteId;

  /**
   * Level index 0 to 23; it indexes levelIds, LevelData.regions, Actor.spawnLimits and the
   * 24-entry progress arrays.
   */
  private int currentLevel;

  private int arrowLeftId;

  private int arrowCenterId;

  private int arrowRightId;

  private static int score;

  /**
   * Dialog fill colour taken from the level map, used only when frameSprite is null.
   */
  private int frameColor;

  private String levelName;

  private String hintText;

  /**
   * Icon sprite per power-up id. Ids 0 to 8 load in step 4 when enabled and unlocked; id 9 is the
   * wild-ball icon and loads as soon as the first threshold is reached.
   */
  private static final int powerUpIconIds[] = {
    196675, 196674, 196691, 196640, 196651, 196680, -1, 196645, 196690, 196672
  };

  /**
   * Id 6 is disabled, so its icon never loads and pickPowerUp never returns it.
   */
  private static final boolean powerUpEnabled[] = {
    true, true, true, true, true, true, false, true, true
  };

  private Sprite2 powerUpIcons[];

  /**
   * Lowest level index at which power-up i can appear; entry 0 also gates power-ups as a whole.
   */
  private static final int levelThresholds[] = {
    1, 3, 4, 7, 8, 10, 11, 14, 16
  };

  /**
   * Power-up chance in tenths of a percent for each chapter, chosen by level / templateCount.
   */
  private static final int spawnChances[] = {
    30, 45, 60, 60
  };

  /**
   * While positive, moveShots doubles each shot's step; update counts it down and resetState
   * clears it.
   */
  private int freezeTimer;

  /**
   * Remaining triple volleys; keyEvent decrements it on every shot, so it can go below zero, which
   * counts as none left.
   */
  private int tripleShots;

  /**
   * Set to 10 seconds when the first bouncer is fired; bouncer shots are dropped once it runs out.
   */
  private int bouncerTimer;

  /**
   * Laser duration in milliseconds; while it is positive every shot is a laser beam.
   */
  private int laserTimer;

  private Label textLabel;

  private Label font;

  /**
   * Power-up id whose icon blinks in the HUD while its effect lasts, or -1.
   */
  private int activePowerUp;

  private int moveCount;

  private int moveLimit;

  /**
   * -1 when idle. onMove sets it to 1 when moves run out, update then adds elapsed time while no
   * dialog is open, and past 3000 the round is lost.
   */
  public static int transitionTimer;

  public int killCount;

  private int bestCombo;

  private int shotsFired;

  private int totalTime;

  private int touchStartX;

  private int touchStartY;

  public static boolean suppressSound;

  private int baseSpeed;

  /**
   * Map resource id for each of the 24 levels, loaded in step 4.
   */
  private static int levelIds[] = {
    0x10001, 0x10002, 0x10003, 0x10004, 0x10005, 0x10006, 0x10007, 0x10008, 0x10009, 0x1000a, 
    0x1000b, 0x1000c, 0x1000d, 0x1000e, 0x1000f, 0x10010, 0x10011, 0x10012, 0x10013, 0x10014, 
    0x10015, 0x10016, 0x10017, 0x10018
  };

  private boolean newRecord;

  /**
   * Reused every paint to build the five-digit score.
   */
  private StringBuffer scoreBuffer = new StringBuffer();

  private int lastTouchX;

  private static int displayedScore;

  public static int highScore;

  private static boolean highScoreNotified;

  /**
   * The constructor allocates the shared per-level arrays and clears progress counters; the level
   * itself is built later through enterState.
   */
  public LevelScreen(Label messageFont, Label dialogFont)
  {
    textLabel = messageFont;
    font = dialogFont;
    levelCleared = new byte[24];
    levelStarred = new byte[24];
    reset();
  }

  /**
   * Mode 2 always plays level 6 and clears the score list; for other modes outside 0 to 2, only
   * gameMode changes.
   */
  public final void setMode(int mode, int level)
  {
    closeDialog();
    gameMode = mode;
    if (mode == 0)
    {
      setLevel(level);
      return;
    }
    if (gameMode == 1)
    {
      setLevel(level);
      return;
    }
    if (gameMode == 2)
    {
      setLevel(6);
      scoreIndex = 0;
      for (int k = 0; k < scores.length; k++)
        scores[k] = 0;

    }
  }

  public final void setTimeLimit(int seconds)
  {
    timeLimitEnabled = 1;
    timeLimit = seconds * 1000;
  }

  /**
   * Keeps LevelStore.current and the menu slot in step, because enterState reads the level back
   * from LevelStore.current.
   */
  public final void setLevel(int level)
  {
    currentLevel = level;
    LevelStore.current = currentLevel;
    MenuItem.setCurrentSlot(level);
  }

  public final int getLevel()
  {
    return currentLevel;
  }

  /**
   * Ends every timed power-up. Unfired queue slots from slotCount on that hold a special negative
   * kind get a real colour again, while slots of shots in flight keep their kind so those shots
   * finish as they started.
   */
  private void resetState()
  {
    transitionTimer = -1;
    freezeTimer = 0;
    tripleShots = 0;
    bouncerTimer = 0;
    if (slotTypes != null)
    {
      for (int i = slotCount; i < slotTypes.length; i++)
        if (slotTypes[i] < 0)
          slotTypes[i] = pickTarget();

    }
    laserTimer = 0;
    if (chains != null)
    {
      for (int j = 0; j < chains.length; j++)
        chains[j].resetEffects();

    }
  }

  /**
   * Builds the level one step per call. Callers must run the steps in order, since step 4 needs
   * the board from step 2, step 5 needs the map from step 4, and step 6 needs the chains from step
   * 5 for assignTargets. Steps also reset the transition and flash state each time.
   */
  public final void enterState(int step)
  {
    currentLevel = LevelStore.current;
    highScoreNotified = false;
    chainsHidden = false;
    newRecord = false;
    flashPending = false;
    transitionTimer = -1;
    if (step == 0)
    {
      dialog = null;
      if (gameMode == 0)
        baseSpeed = LevelData.baseSpeed + LevelData.levelSpeeds[currentLevel];
      else
        baseSpeed = LevelData.minSpeed;
      // The scaled speeds are computed again here, while laneVx and laneVy keep the values from
      // class initialisation.
      zeroSpeed = 0 * MathUtil.scale();
      speedUp = -300 * MathUtil.scale();
      speedSide = 60 * MathUtil.scale();
      speedUpAlt = -280 * MathUtil.scale();
      speedLaunch = -1000 * MathUtil.scale();
      // Marks a dialog as open so tip flags raised during loading are deferred and shown later by
      // update.
      dialogOpen = true;
      return;
    }
    if (step == 1)
      return;
    if (step == 2)
    {
      board = new EntityManager(this);
      frameSprite = new Sprite2(131534);
      return;
    }
    if (step == 3)
    {
      // Builds the particle sprite list: four fixed sheets, one extra on boss levels, then one
      // burst sheet per ball kind in use.
      EntityManager.resetTypeIds();
      int sheetIds[] = new int[4];
      int count = 0;
      sheetIds[count++] = 196646;
      sheetIds[count++] = 196635;
      sheetIds[count++] = 196661;
      sheetIds[count++] = 196669;
      int burstIds[] = {
        196657, 196650, 196630, 196656, 196686, 196662
      };
      // Makes room for the boss sheet added below.
      if (currentLevel % MenuItem.templateCount == 7)
        count++;
      // Difficulty grows from 20 at level 0 to 96 at level 23 (20 + 23*80/24 = 96), and that
      // percentage of the optional ball kinds is added to the base kinds.
      int difficulty = 20 + (currentLevel * 80) / 24;
      int extraKinds = ((Painter.ballSpriteIds.length - 1) - Painter.baseKinds) * difficulty / 100;
      int kindCount = Painter.baseKinds + extraKinds;
      int index = count + kindCount;
      int ids[] = null;
      if (index > 0)
      {
        ids = new int[index];
        index = 0;
      }
      if (ids != null)
      {
        for (int k = 0; k < sheetIds.length; k++)
        {
          ids[k] = sheetIds[k];
          index++;
        }

      }
      if (currentLevel % MenuItem.templateCount == 7)
        ids[index++] = 196639;
      // burstIds has six entries, so kindCount must not exceed six.
      for (int j = 0; j < kindCount; j++)
      {
        ids[index] = burstIds[j];
        index++;
      }

      if (ids != null)
        ParticleSystem.getInstance().loadSprites(ids);
    } else
    if (step == 4)
    {
      levelName = formatNumber(currentLevel + 1, 2);
      levelMap = new Actor(board, currentLevel);
      levelMap.load(levelIds[currentLevel]);
      frameColor = levelMap.getColor();
      powerUpIcons = new Sprite2[powerUpIconIds.length];
      // The loop stops one short of the last icon because id 9 is handled below with its own
      // threshold.
      for (int icon = 0; icon < powerUpIcons.length - 1; icon++)
        if (powerUpEnabled[icon] && currentLevel >= levelThresholds[icon])
          powerUpIcons[icon] = new Sprite2(powerUpIconIds[icon]);

      if (currentLevel >= levelThresholds[0])
        powerUpIcons[9] = new Sprite2(powerUpIconIds[9]);
    } else
    if (step == 5)
    {
      int activeCount = 0;
      // Only root limbs get a chain, so the array is sized by counting them first.
      for (int limbIndex = 0; limbIndex < levelMap.getLimbCount(); limbIndex++)
      {
        if (levelMap.getLimb(limbIndex).root)
          activeCount++;
      }

      chains = new Painter[activeCount];
      int levelType = currentLevel % MenuItem.templateCount;
      isSpecialA = levelType == 3;
      isSpecialB = levelType == 7;
      if (isSpecialB)
      {
        boss = new Barrier(this);
        // Queues the boss tip the first time a boss level is entered.
        if (!hasFlag(0x20000))
          addFlag(0x20000);
      }
      activeCount = 0;
      for (int limbIndex = 0; limbIndex < levelMap.getLimbCount(); limbIndex++)
      {
        // Campaign levels pass the map's spawn and move limits; -1 takes their place on special
        // levels and in the other modes, where only the move limit is kept.
        if (levelMap.getLimb(limbIndex).root)
          if (gameMode == 0)
            chains[activeCount++] = new Painter(limbIndex, baseSpeed, this, isSpecialA || isSpecialB ? -1 : levelMap.getSpawnLimit(), isSpecialA ? -1 : levelMap.getMoveLimit());
          else
            chains[activeCount++] = new Painter(limbIndex, baseSpeed, this, -1, levelMap.getMoveLimit());
      }

      if (isSpecialA)
      {
        // Special-A levels deactivate the map and start the hint at 20, the shot limit.
        levelMap.deactivate();
        setHintText(20);
      }
      if (gameMode == 2 && !hasFlag(0x40000))
        addFlag(0x40000);
      if (gameMode == 0 && !hasFlag(0x80000))
        addFlag(0x80000);
    } else
    if (step == 6)
    {
      launcherSpriteId = GameEngine.getInstance().createSprite(196681, levelMap.getHomeX(), levelMap.getHomeY());
      GameEngine.getInstance().setLayer(launcherSpriteId, 2);
      timerSpriteId = GameEngine.getInstance().createSprite(196717, levelMap.getHomeX(), levelMap.getHomeY());
      GameEngine.getInstance().setLayer(timerSpriteId, 2);
      if (currentLevel >= levelThresholds[3])
      {
        laserSpriteId = GameEngine.getInstance().createSprite(196689, levelMap.getHomeX(), levelMap.getHomeY());
        GameEngine.getInstance().setLayer(laserSpriteId, 2);
        laserShotSpriteId = GameEngine.getInstance().createSprite(196658, levelMap.getHomeX(), levelMap.getHomeY());
        GameEngine.getInstance().setLayer(laserShotSpriteId, 2);
      }
      aimSpriteId = GameEngine.getInstance().createSprite(196703, levelMap.getHomeX(), levelMap.getHomeY());
      GameEngine.getInstance().setLayer(aimSpriteId, 2);
      // The three arrow sprites sit on layer 8, above the level sprites on layer 2.
      arrowLeftId = GameEngine.getInstance().createSprite(196725, Screen.getWidth() >> 1, 0);
      arrowCenterId = GameEngine.getInstance().createSprite(-1, Screen.getWidth() >> 1, Screen.getHeight() - 10);
      arrowRightId = GameEngine.getInstance().createSprite(196733, Screen.getWidth() >> 1, Screen.getHeight() - 10);
      GameEngine.getInstance().setLayer(arrowLeftId, 8);
      GameEngine.getInstance().setLayer(arrowCenterId, 8);
      GameEngine.getInstance().setLayer(arrowRightId, 8);
      flashSprite = new Sprite2(196731);
      gaugeSprite = new Sprite2(196747);
      // The stun sprite is created only when the entity manager has one; otherwise stunSpriteId
      // keeps its earlier value.
      if (EntityManager.getStunSprite() != -1)
      {
        stunSpriteId = GameEngine.getInstance().createSprite(196637, 0, 0);
        GameEngine.getInstance().setLayer(stunSpriteId, 2);
      }
      // Room for 15 shots in flight and 7 queued ammo slots.
      shotX = new int[15];
      shotY = new int[15];
      shotCount = 0;
      slotTypes = new int[7];
      shotVx = new int[15];
      shotVy = new int[15];
      shotStunned = new boolean[15];
      shotSlot = new int[15];
      slotCount = 0;
      assignTargets();
      resetState();
      activePowerUp = -1;
    } else
    if (step == 7)
    {
      GameEngine engine = GameEngine.getInstance();
      readySpriteId = engine.createSprite(196653, 10, 10);
      engine.setLayer(readySpriteId, 2);
      // pairs of sprite id and number of instances to preload
      int preloads[] = {
        196654, 16, 196636, 8
      };
      // Creates each listed sprite the given number of times before finishLoading.
      for (int i = 0; i < preloads.length; i += 2)
      {
        for (int j = 0; j < preloads[i + 1]; j++)
          engine.setLayer(engine.createSprite(preloads[i], 0, 0), 2);

      }

      GameEngine.getInstance().finishLoading();
    } else
    if (step == 8)
    {
      // Mode 2 reserves a third HUD entry; only the first two are created here.
      hudSprites = new Sprite2[gameMode != 2 ? 2 : 3];
      hudSprites[0] = new Sprite2(-1);
      hudSprites[1] = new Sprite2(-1);
    }
  }

  /**
   * -1 leaves the hint unchanged; other values become two digits, so 5 is shown as "05".
   */
  private void setHintText(int value)
  {
    if (value == -1)
      return;
    hintText = formatNumber(value, 2);
  }

  /**
   * Takes a kind from the longest chain, the first one on ties because of the strict comparison,
   * so new ammo tends to match the biggest threat; returns 0 when every chain is empty.
   */
  private int pickTarget()
  {
    int longest = 0;
    int longestIndex = 0;
    for (int k = 0; k < chains.length; k++)
      if (longest < chains[k].size())
      {
        longest = chains[k].size();
        longestIndex = k;
      }

    if (longest > 0)
      return chains[longestIndex].pickKind();
    else
      return 0;
  }

  /**
   * Removes shot index shot by shifting later shots down. Its queue slot is freed only when no
   * other shot still uses it, so a triple volley frees its slot with the third removal. A freed
   * slot shifts the queue down, gets a new last entry from pickTarget, and higher slot indices
   * stored in shots are decremented.
   */
  private void removeShot(int shot)
  {
    int slot = shotSlot[shot];
    for (int k = shot + 1; k < shotCount; k++)
    {
      shotStunned[k - 1] = shotStunned[k];
      shotVx[k - 1] = shotVx[k];
      shotVy[k - 1] = shotVy[k];
      shotX[k - 1] = shotX[k];
      shotY[k - 1] = shotY[k];
      shotSlot[k - 1] = shotSlot[k];
    }

    shotCount--;
    boolean slotInUse = false;
    for (int k = 0; k < shotCount; k++)
      if (shotSlot[k] == slot)
      {
        slotInUse = true;
        break;
      }

    if (!slotInUse)
    {
      for (int i = slot + 1; i < slotTypes.length; i++)
        slotTypes[i - 1] = slotTypes[i];

      slotTypes[slotTypes.length - 1] = pickTarget();
      slotCount--;
      for (int k = 0; k < shotCount; k++)
        if (shotSlot[k] > slot)
          shotSlot[k]--;

    }
    if (shotCount < 0)
      shotCount = 0;
    chainsHidden = false;
  }

  // positions and speeds are fixed point with 12 fractional bits
  private void moveShots(int dt)
  {
    // Walks backward so that removeShot, which shifts later entries down, never makes the loop
    // skip a shot.
    for (int j = shotCount - 1; j >= 0; j--)
    {
      int prevX = shotX[j];
      int prevY = shotY[j];
      // Velocity times dt milliseconds, shifted right by 10, moves a shot by its velocity per 1024
      // ms.
      int dx = shotVx[j] * dt >> 10;
      int dy = shotVy[j] * dt >> 10;
      int shift = 0;
      if (freezeTimer > 0)
        shift = 1;
      shotX[j] += dx << shift;
      shotY[j] += dy << shift;
      int kind = slotTypes[shotSlot[j]];
      boolean wild = kind == -1;
      // Every negative kind except the laser is sized like kind 0; the laser uses its sprite width
      // in fixed point.
      int sizeKind = kind;
      if (kind < 0 && sizeKind != -3)
        sizeKind = 0;
      int size = sizeKind == -3 ? GameEngine.getInstance().getSprite(laserShotSpriteId).getWidth() << 12 : Painter.ballWidth(sizeKind);
      int countBefore = shotCount;
      // Board items may remove the shot through callbacks such as destroyShot or rotateLimb; the
      // count comparison below skips further handling of a shot that is gone.
      board.hitsItem(prevX, prevY, shotX[j], shotY[j], size, j);
      if (countBefore == shotCount)
      {
        // Stunned shots follow the bouncer branch whatever their kind.
        int effect = shotStunned[j] ? -2 : kind;
        switch (effect)
        {
        case -5: 
        case -4: 
          {
            // findHit returns -1248 when the segment hits no ball.
            int hitKind = -1248;
            int c = 0;
            while (c < chains.length)
            {
              if ((hitKind = chains[c].findHit(prevX, prevY, shotX[j], shotY[j], 0)) == -1248)
              {
                c++;
                continue;
              }
              // Recolour (-4) paints balls at the hit point with a kind drawn from the hit chain
              // and loads that kind as the next ammo; removal (-5) deletes the hit kind from every
              // chain.
              if (effect == -4)
              {
                int newKind = chains[c].pickKind();
                for (int n = 0; n < chains.length; n++)
                  chains[n].assignKind(shotX[j], shotY[j], newKind);

                slotTypes[slotCount + 1] = newKind;
              } else
              {
                for (int n = 0; n < chains.length; n++)
                  chains[n].removeKind(hitKind);

              }
              break;
            }
            // On a miss the shot flies on while within one ball width outside the screen and
            // leaves a trail particle; on a hit, or once off-screen, it is removed.
            if (hitKind == -1248 && shotY[j] >= -Painter.ballWidth(0) && shotX[j] >= -Painter.ballWidth(0) && shotY[j] <= (Screen.getHeight() << 12) + Painter.ballWidth(0) && shotX[j] <= (Screen.getWidth() << 12) + Painter.ballWidth(0))
            {
              ParticleSystem.getInstance().spawnTyped(shotX[j] >> 12, shotY[j] >> 12, 0, dt, 2);
              break;
            }
            removeShot(j);
            break;
          }

        case -3: 
          {
            // Laser beams vanish when the laser time ends, on a chain hit, or when they leave the
            // screen.
            if (laserTimer <= 0)
            {
              removeShot(j);
              break;
            }
            boolean hit = false;
            for (int c = 0; c < chains.length && !(hit = chains[c].hitLine(shotVx[j], shotVy[j], prevX, prevY, shotX[j], shotY[j], GameEngine.getInstance().getSprite(laserShotSpriteId).getWidth() << 12)); c++) { }
            if (!hit && shotY[j] >= -Painter.ballWidth(0) && shotX[j] >= -Painter.ballWidth(0) && shotY[j] <= (Screen.getHeight() << 12) + Painter.ballWidth(0) && shotX[j] <= (Screen.getWidth() << 12) + Painter.ballWidth(0))
              break;
            removeShot(j);
            break;
          }

        case -2: 
          {
            // A bouncer only survives while bouncerTimer runs; stunned shots stay until they leave
            // the screen.
            if (shotStunned[j])
              ParticleSystem.getInstance().spawnTyped(shotX[j] >> 12, shotY[j] >> 12, 0, dt, 4);
            else
            if (bouncerTimer <= 0)
            {
              removeShot(j);
              break;
            }
            int c = 0;
            // Tests each chain in turn; the first bounce result replaces the shot's velocity and
            // position, while off-screen shots are removed.
            do
            {
              if (c >= chains.length)
                break;
              int bounce[] = chains[c].hitPath(shotVx[j], shotVy[j], prevX, prevY, shotX[j], shotY[j], Painter.ballWidth(0), shotStunned[j]);
              if (shotY[j] < -Painter.ballWidth(0) || shotX[j] < -Painter.ballWidth(0) || shotY[j] > (Screen.getHeight() << 12) + Painter.ballWidth(0) || shotX[j] > (Screen.getWidth() << 12) + Painter.ballWidth(0))
              {
                removeShot(j);
                break;
              }
              if (bounce != null && !shotStunned[j])
              {
                shotVx[j] = bounce[0];
                shotVy[j] = bounce[1];
                shotX[j] = bounce[2];
                shotY[j] = bounce[3];
                break;
              }
              c++;
            } while (true);
            break;
          }

        case -1: 
          // A wild ball is tested as kind 0 but with the wild flag passed to probeLine.
          kind = 0;
        default:
          {
            boolean hit = false;
            for (int c = 0; c < chains.length && !(hit = chains[c].probeLine(prevX, prevY, shotX[j], shotY[j], kind, wild)); c++) { }
            if (!hit && shotY[j] >= -Painter.ballWidth(kind) && shotX[j] >= -Painter.ballWidth(kind) && shotY[j] <= (Screen.getHeight() << 12) + Painter.ballWidth(kind) && shotX[j] <= (Screen.getWidth() << 12) + Painter.ballWidth(kind))
              ParticleSystem.getInstance().spawnTyped(shotX[j] >> 12, shotY[j] >> 12, 0, dt, 2);
            else
              removeShot(j);
            break;
          }
        }
        // Only shots that are still alive are tested against the boss; a touch removes the shot.
        if (countBefore == shotCount && boss != null && boss.handleTouch(shotX[j], shotY[j]))
          removeShot(j);
      }
    }

  }

  /**
   * The first chain that accepts the insertion wins.
   */
  public final boolean insertIntoChain(int x, int y)
  {
    for (int k = 0; k < chains.length; k++)
      if (chains[k].tryInsert(x, y))
        return true;

    return false;
  }

  /**
   * The loaded and next slots are left alone because the player can already see them. Later slots
   * whose colour is on no chain any more are drawn again, and special negative kinds stay.
   */
  public final void refreshTargets()
  {
    for (int j = slotCount + 2; j < slotTypes.length; j++)
      if (slotTypes[j] >= 0)
      {
        boolean found = false;
        for (int k = 0; k < chains.length && !(found = chains[k].hasKind(slotTypes[j])); k++) { }
        if (!found)
          slotTypes[j] = pickTarget();
      }

  }

  public final void assignTargets()
  {
    for (int i = 0; i < slotTypes.length; i++)
      slotTypes[i] = pickTarget();

  }

  /**
   * Advances one frame by dt milliseconds. Returns 0 to continue, 1 when command 9 arrives, and 2,
   * 3 or 4 when a confirmed end-of-round dialog leaves the level; any queued dialog action takes
   * the whole frame.
   */
  public final int update(int dt)
  {
    // Each action opens one dialog; previousCommand records it so that confirming the dialog can
    // pick the next one.
    if (pendingAction != -1)
    {
      switch (pendingAction)
      {
      case 0:
        closeDialog();
        break;

      case 1:
        {
          String text;
          if (isSpecialA)
          {
            if (hasFlag(0x10000))
            {
              String args[] = {
                Integer.toString(20)
              };
              text = Screen.format(Screen.getText(204), args);
            } else
            {
              text = trimPrefix(Screen.getText(194), 2);
            }
            flagBits |= 0x10000;
          } else
          {
            String args[] = {
              levelName
            };
            text = Screen.format(Screen.getText(203), args);
          }
          showDialog(text, 0);
          break;
        }

      case 2:
        Screen.playSound();
        if (gameMode == 2)
        {
          if (newRecord)
            showDialog(Screen.getText(66), 0);
          else
            showDialog(Screen.getText(62), 0);
        } else
        {
          showDialog(Screen.getText(62), 0);
        }
        suppressSound = true;
        newRecord = false;
        break;

      case 3:
        Screen.playSound();
        showDialog(Screen.getText(206), 0);
        if (gameMode == 0)
        {
          int rating;
          // Normal levels rate the score against a goal. Example with spawn limit 40 and a chapter
          // average of 32: ratio 40*4096/32 = 5120, goal (4000*5120 >> 12) + 1 = 5001, and 2500
          // points rate 49. Special levels with a positive score always rate 100.
          if (!isSpecialA && !isSpecialB || score <= 0)
          {
            int sum = 0;
            int chapterStart = (currentLevel / MenuItem.templateCount) * MenuItem.templateCount;
            for (int i = 0; i < MenuItem.templateCount - 1; i++)
              sum += Actor.spawnLimits[chapterStart + i];

            int average = sum / (MenuItem.templateCount - 1);
            int ratio = (Actor.spawnLimits[currentLevel] << 12) / average;
            int base = Actor.spawnLimits[currentLevel] * 100;
            int goal = (base * ratio >> 12) + 1;
            int percent = score * 100 / goal;
            rating = score > goal ? 100 : percent;
          } else
          {
            rating = 100;
          }
          bestImproved = MenuItem.recordBest(currentLevel, rating);
          // Unlocks the next level slot if it is still at zero.
          if (currentLevel + 1 < 24 && MenuItem.dotverSlots[currentLevel + 1] == 0)
            MenuItem.unlockSlot(currentLevel + 1);
        }
        suppressSound = true;
        break;

      case 4:
        {
          String args[] = {
            Integer.toString(LevelData.roundDuration)
          };
          showDialog(Screen.format(Screen.getText(214), args), 0);
          break;
        }

      case 5:
        showDialog(Screen.getText(207), 0);
        break;

      case 6:
        {
          // Turns milliseconds into zero-padded mm:ss, so 75000 ms becomes "01:15"; totalTime is
          // overwritten with seconds.
          totalTime /= 1000;
          int minutes = totalTime / 60;
          int seconds = totalTime % 60;
          String text;
          if (minutes > 9)
            text = Integer.toString(minutes);
          else
            text = "0" + minutes;
          text = text + ":";
          if (seconds > 9)
            text = text + Integer.toString(seconds);
          else
            text = text + ("0" + seconds);
          if (gameMode == 2)
          {
            String args[] = {
              Screen.getText(198), Integer.toString(killCount), Screen.getText(199), Integer.toString(bestCombo), Screen.getText(200), Integer.toString(shotsFired), Screen.getText(202), text
            };
            text = Screen.format(Screen.getText(211), args);
          } else
          if (gameMode == 0)
          {
            String args[] = {
              Integer.toString(currentLevel + 1), Screen.getText(198), Integer.toString(killCount), Screen.getText(199), Integer.toString(bestCombo), Screen.getText(200), Integer.toString(shotsFired), Screen.getText(202), text
            };
            text = Screen.format(Screen.getText(212), args);
          }
          showDialog(text, 2);
          break;
        }

      case 7:
        {
          String args[] = {
            Integer.toString(score)
          };
          showDialog(Screen.format(Screen.getText(208), args), 0);
          break;
        }

      case 8:
        {
          String args[] = {
            " "
          };
          showDialog(Screen.format(Screen.getText(209), args), 0);
          suppressSound = false;
          break;
        }

      case 10:
        showDialog(Screen.getText(210), 0);
        break;

      case 11:
        showDialog(pendingMessage, 1);
        suppressSound = true;
        break;

      case 12:
        showDialog("", 4);
        break;

      default:
        break;
      }
      previousCommand = pendingAction;
      pendingAction = -1;
      clearPending();
      if (previousCommand == 0)
        updateSoftKeys();
      return 0;
    }
    // The gauge after the move limit runs only while no dialog is open; past three seconds the
    // round is lost.
    if (transitionTimer > 0 && dialog == null)
    {
      transitionTimer += dt;
      if (transitionTimer > 3000)
        endRound(false);
    }
    if (softKeysPending)
    {
      updateSoftKeys();
      softKeysPending = false;
    }
    if (pendingCommand != -1)
    {
      int command = pendingCommand;
      clearPending();
      if (command == 9)
        return 1;
    }
    // The fire cooldown runs under dialogs too, but the power-up timers pause.
    fireCooldown -= dt;
    if (dialog == null)
    {
      freezeTimer -= dt;
      bouncerTimer -= dt;
      laserTimer -= dt;
    }
    moveShots(dt);
    ParticleSystem.getInstance().update(dt);
    GameEngine.getInstance().update(dt);
    flashTimer += dt;
    flashSprite.update(dt);
    board.update(dt);
    if (transitionTimer > 0)
      gaugeSprite.update(dt);
    if (dialog == null)
    {
      totalTime += dt;
      if ((inputFlags & 0x10) != 0)
      {
        flashPending = true;
        flashTimer = 0;
        flashSprite.setFrame(0);
      }
      // Left rotation wins when both rotation bits are set.
      if ((inputFlags & 1) != 0)
        levelMap.unrotate(dt);
      else
      if ((inputFlags & 2) != 0)
        levelMap.rotate(dt);
      inputFlags = 0;
      for (int i = 0; i < chains.length; i++)
        chains[i].advance(dt);

      if (boss != null)
        boss.update(dt);
      if (messageActive)
        messageTimer += dt;
      blinkTimer += dt;
      // Each mode speeds every chain by a fixed step after its own interval, never beyond the
      // mode's maximum; mode 2 also ends the round as a new record when the clock runs out.
      if (gameMode == 2)
      {
        elapsedTime += dt;
        if (elapsedTime > timeLimit)
        {
          newRecord = true;
          endRound(true);
        }
        speedUpTimer += dt;
        if (speedUpTimer > LevelData.survivalSpeedUpTime)
        {
          speedUpTimer = 0;
          for (int i = 0; i < chains.length; i++)
          {
            int speed = chains[i].getSpeed() + LevelData.survivalSpeedStep;
            if (speed > LevelData.survivalMaxSpeed)
              speed = LevelData.survivalMaxSpeed;
            chains[i].setSpeed(speed);
          }

        }
      } else
      if (gameMode == 1)
      {
        speedUpTimer += dt;
        if (speedUpTimer > LevelData.arcadeSpeedUpTime)
        {
          speedUpTimer = 0;
          for (int i = 0; i < chains.length; i++)
          {
            int speed = chains[i].getSpeed() + LevelData.speedStep;
            if (speed > LevelData.maxSpeed)
              speed = LevelData.maxSpeed;
            chains[i].setSpeed(speed);
          }

        }
      } else
      if (gameMode == 0)
      {
        speedUpTimer += dt;
        if (speedUpTimer > LevelData.campaignSpeedUpTime)
        {
          speedUpTimer = 0;
          for (int i = 0; i < chains.length; i++)
          {
            int speed = chains[i].getSpeed() + LevelData.speedStep;
            if (speed > LevelData.maxSpeed)
              speed = LevelData.maxSpeed;
            chains[i].setSpeed(speed);
          }

        }
      }
      // Once all 20 special shots have been fired and none is in flight, a one-second cooldown
      // starts and the round is won when it ends.
      if (isSpecialA)
        if (cooldown > 0)
        {
          cooldown -= dt;
          if (cooldown <= 0)
            endRound(true);
        } else
        {
          specialTime += dt;
          if (specialShots >= 20 && shotCount == 0)
            cooldown = 1000;
        }
      if (hasDeferredFlag)
      {
        // x & -x isolates the lowest set bit, for example 0b1010 gives 0b0010, so deferred tips
        // come out one per frame, lowest first.
        int flag = deferredFlagValue & -deferredFlagValue;
        deferredFlagValue &= ~flag;
        hasDeferredFlag = deferredFlagValue != 0;
        addFlag(flag);
      }
    } else
    {
      // While a dialog is open the frame only animates the dialog; pressing fire completes the
      // opening at once.
      int oldProgress = dialogProgress;
      dialogProgress += dt;
      GameApp.skipNextTick = true;
      if ((inputFlags & 0x10) != 0)
        dialogProgress = 500;
      if (dialogProgress >= 500)
      {
        dialogProgress = 500;
        // Soft keys are set once, on the frame the dialog becomes fully open.
        if (oldProgress < 500)
          updateSoftKeys();
        int result[];
        // A first result entry of 0 means the dialog was confirmed; the branches below choose the
        // next dialog or the value returned to the caller, based on previousCommand.
        if ((result = dialog.update(dt)) != null && result[0] == 0)
        {
          if (previousCommand == 1 || previousCommand == 4)
          {
            Screen.resetKeys();
            pendingAction = 12;
          } else
          if (previousCommand == 11 || previousCommand == 12)
          {
            Screen.resetKeys();
            pendingAction = 0;
          } else
          if (previousCommand == 3)
          {
            Screen.resetKeys();
            pendingAction = 6;
          } else
          if (previousCommand == 2)
          {
            if (gameMode == 0)
            {
              Screen.resetKeys();
              pendingAction = 5;
            } else
            {
              Screen.resetKeys();
              pendingAction = 6;
            }
          } else
          if (previousCommand == 6)
          {
            if (gameMode == 1)
            {
              if (isSpecialA || isSpecialB)
                return 2;
              else
                return 4;
            }
            if (gameMode == 0)
            {
              if (bestImproved)
              {
                Screen.resetKeys();
                pendingAction = 8;
              } else
              {
                if (currentLevel != 23)
                  return 2;
                Screen.resetKeys();
                pendingAction = 10;
              }
            } else
            {
              if (isSpecialA || isSpecialB)
                return 2;
              if (scoreIndex == timeLimitEnabled)
              {
                Screen.resetKeys();
                pendingAction = 5;
              } else
              {
                restart();
              }
            }
          } else
          if (previousCommand == 8)
          {
            if (currentLevel != 23)
              return 2;
            Screen.resetKeys();
            pendingAction = 10;
          } else
          if (previousCommand == 10)
          {
            return 2;
          } else
          if (previousCommand == 7)
          {
            Screen.resetKeys();
            pendingAction = 0;
          } else
          if (previousCommand == 9)
          {
            return 2;
          } else
          if (previousCommand == 5)
          {
            // On the retry prompt any choice other than 2 returns 3; choice 2 restores the round
            // length and restarts in the same mode.
            if (result[1] != 2)
              return 3;
            highScoreNotified = false;
            timeLimit = LevelData.roundDuration * 1000;
            transitionTimer = -1;
            flashPending = false;
            setMode(gameMode, currentLevel);
            restart();
            chainsHidden = false;
          }
        }
      }
    }
    return 0;
  }

  public final void paint(Graphics g)
  {
    int screenW = Screen.getWidth();
    int screenH = Screen.getHeight();
    Batch batch = Screen.getBatch();
    // The background gradient uses the level's two region colours and is drawn every frame, dialog
    // or not.
    MenuItem.fillGradient(g, 0, 0, screenW, screenH, LevelData.regions[currentLevel][0], LevelData.regions[currentLevel][1], 2);
    if (needsRedraw || dialog == null)
    {
      // An exception while painting engine sprites, the flash or the gauge is caught, so the map,
      // chains and shots below still draw.
      try
      {
        GameEngine.getInstance().paint();
        if (flashPending)
        {
          if (flashTimer > 1000 || flashSprite.isFinished())
          {
            flashTimer = 0;
            flashPending = false;
          }
          flashSprite.draw(levelMap.getHomeX(), levelMap.getHomeY() - 3);
        }
        if (transitionTimer > 0)
          gaugeSprite.draw(gaugeX, gaugeY);
      }
      catch (Exception exception) { }
      levelMap.draw();
      ParticleSystem.getInstance().render();
      if (!chainsHidden)
      {
        for (int j = 0; j < chains.length; j++)
          chains[j].render();

      }
      if (boss != null)
        boss.render();
      if (laserTimer > 0)
      {
        for (int k = 0; k < shotCount; k++)
        {
          int x = shotX[k] >> 12;
          int y = shotY[k] >> 12;
          GameEngine.getInstance().getSprite(laserShotSpriteId).draw(x, y);
        }

        GameEngine.getInstance().getSprite(laserSpriteId).draw(levelMap.getHomeX(), levelMap.getHomeY());
      } else
      {
        Screen.getBatch();
        GameEngine.getInstance().getSprite(launcherSpriteId).setFrame(0);
        GameEngine.getInstance().getSprite(launcherSpriteId).draw(levelMap.getHomeX(), levelMap.getHomeY() - 3);
        GameEngine.getInstance().getSprite(timerSpriteId).draw(levelMap.getHomeX(), levelMap.getHomeY() - 3);
        GameEngine.getInstance().getSprite(timerSpriteId).draw(levelMap.getHomeX(), levelMap.getHomeY() - 3);
        if (fireCooldown <= 0)
        {
          // Shows the loaded ammo above the launcher in one or three lanes; each special kind uses
          // its power-up icon and laser ammo shows nothing.
          int lanes = tripleShots > 0 ? 3 : 1;
          GameEngine.getInstance().getSprite(readySpriteId).draw(levelMap.getHomeX(), levelMap.getHomeY() - 3);
          for (int lane = lanes - 1; lane >= 0; lane--)
          {
            int x = levelMap.getHomeX() + laneOffsets[lane];
            int y = levelMap.getHomeY() - (GameEngine.getInstance().getSprite(launcherSpriteId).getAnchorY() - 34);
            y -= 43;
            int kind;
            if ((kind = slotTypes[slotCount]) == -1)
              drawPowerUpIcon(9, x, y);
            else
            if (kind == -2)
              drawPowerUpIcon(7, x, y);
            else
            if (kind == -4)
              drawPowerUpIcon(5, x, y);
            else
            if (kind == -5)
              drawPowerUpIcon(2, x, y);
            else
            if (kind != -3)
              Painter.drawBall(kind, x, y);
          }

        }
        for (int k = shotCount - 1; k >= 0; k--)
        {
          int kind = slotTypes[shotSlot[k]];
          int x = shotX[k] >> 12;
          int y = shotY[k] >> 12;
          if (shotStunned[k])
          {
            GameEngine.getInstance().getSprite(stunSpriteId).draw(x, y);
          } else
          if (kind == -1)
            drawPowerUpIcon(9, x, y);
          else
          if (kind == -2)
            drawPowerUpIcon(7, x, y);
          else
          if (kind == -4)
            drawPowerUpIcon(5, x, y);
          else
          if (kind == -5)
            drawPowerUpIcon(2, x, y);
          else
          if (kind != -3)
            Painter.drawBall(kind, x, y);
        }

        // The launcher frame comes from queue slot 1: colour k uses frame k+1, and wild, bouncer,
        // recolour and removal use frames 16, 17, 13 and 8.
        int frame;
        if ((frame = slotTypes[1]) == -1)
          frame = 16;
        else
        if (frame == -2)
          frame = 17;
        else
        if (frame == -4)
          frame = 13;
        else
        if (frame == -5)
          frame = 8;
        else
          frame++;
        GameEngine.getInstance().getSprite(launcherSpriteId).setFrame(frame);
        GameEngine.getInstance().getSprite(launcherSpriteId).draw(levelMap.getHomeX(), levelMap.getHomeY() - 3);
      }
    }
    if (dialog != null)
    {
      // The dialog grows linearly from the centre, so at 250 ms a 200-pixel-wide dialog is drawn
      // 100 wide.
      int width = dialog.getWidth() * dialogProgress / 500;
      int height = dialog.getHeight() * dialogProgress / 500;
      int left = screenW - width >> 1;
      int top = screenH - height >> 1;
      Batch frameBatch = Screen.getBatch();
      GameApp.skipNextTick = true;
      boolean framed;
      if (frameSprite != null)
      {
        frameSprite.setFrame(6);
        int bottomHeight = frameSprite.getFrameHeight();
        frameSprite.setFrame(0);
        int topHeight = frameSprite.getFrameHeight();
        // The frame is drawn only once the box is at least two frame pieces wide and two top rows
        // tall; a smaller box draws no frame and no map.
        if (width >= frameSprite.getFrameWidth() << 1 && height >= topHeight << 1)
        {
          drawFrameRow(frameBatch, 0, left, top, width, frameSprite.getFrameHeight());
          int middleHeight = height - topHeight - bottomHeight;
          int middleTop = top + topHeight;
          frameSprite.setFrame(3);
          int rowHeight = frameSprite.getFrameHeight();
          for (int offset = 0; offset < middleHeight; offset += rowHeight)
            drawFrameRow(frameBatch, 3, left, middleTop + offset, width, offset + rowHeight > middleHeight ? middleHeight - offset : rowHeight);

          drawFrameRow(frameBatch, 6, left, top + (middleHeight + topHeight), width, bottomHeight);
          frameBatch.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
          framed = true;
        } else
        {
          framed = false;
        }
      } else
      {
        frameBatch.setColor(0);
        frameBatch.drawRect(left - 1, top - 1, width + 1, height + 1);
        frameBatch.setColor(frameColor);
        frameBatch.fillRect(left, top, width, height);
        framed = true;
      }
      // The overview dialog (action 12) draws the limbs' base points scaled into the frame with a
      // margin of one sixteenth of the screen width.
      if (framed && previousCommand == 12)
      {
        // overview map of the level inside the dialog frame
        int margin = Screen.getWidth() >> 4;
        if (width > margin << 1 && height > margin << 1)
        {
          int mapHeight = height - (margin << 1);
          int mapWidth = width - (margin << 1);
          int mapTop = top + margin;
          int mapLeft = left + margin;
          if (levelMap != null)
          {
            // Finds the bounding box of every limb point, starting from the extreme int values.
            int minX = 0x7fffffff;
            int minY = 0x7fffffff;
            int maxX = 0x80000000;
            int maxY = 0x80000000;
            for (int limbIndex = 0; limbIndex < levelMap.getLimbCount(); limbIndex++)
            {
              int xs[] = levelMap.getLimb(limbIndex).baseX;
              int ys[] = levelMap.getLimb(limbIndex).baseY;
              for (int i = 0; i < xs.length; i++)
              {
                if (minX > xs[i])
                  minX = xs[i];
                if (maxX < xs[i])
                  maxX = xs[i];
                if (minY > ys[i])
                  minY = ys[i];
                if (maxY < ys[i])
                  maxY = ys[i];
              }

            }

            int spanX = maxX - minX;
            int spanY = maxY - minY;
            // Uses the larger integer shrink factor so both axes fit, then centres the map along
            // the other axis.
            int scaleX = spanX / mapWidth;
            int scale = spanY / mapHeight;
            if (scaleX > scale)
            {
              scale = scaleX;
              mapTop += mapHeight - (spanY + 2048) / scale >> 1;
            } else
            {
              mapLeft += mapWidth - (spanX + 2048) / scale >> 1;
            }
            Screen.getBatch();
            int frame = 4;
            // Draws every 32nd point; the first dot uses frame 4 and the rest frame 6, which marks
            // where the first limb starts.
            for (int limbIndex = 0; limbIndex < levelMap.getLimbCount(); limbIndex++)
            {
              int xs[] = levelMap.getLimb(limbIndex).baseX;
              int ys[] = levelMap.getLimb(limbIndex).baseY;
              for (int i = 0; i < xs.length; i += 32)
              {
                int dotX = ((xs[i] - minX) + 2048) / scale + mapLeft;
                int dotY = ((ys[i] - minY) + 2048) / scale + mapTop;
                ParticleSystem.getInstance().showSprite(dotX, dotY, frame);
                frame = 6;
              }

            }

          }
        }
      }
      if (dialogProgress == 500)
      {
        dialog.paint(g, left, top);
        // The star dialog (action 8) draws five stars centred near the bottom edge.
        if (previousCommand != 9 && previousCommand == 8)
        {
          int starsX = 0;
          int starsY = top + height - (font.getHeight() >> 2);
          int starWidth = 0;
          if (MenuItem.starSprite != null)
          {
            starWidth = MenuItem.starSprite.getWidth();
            starsX = screenW - starWidth * 5 + (MenuItem.starSprite.getWidth() >> 1) >> 1;
          } else
          {
            starsY -= font.getHeight() >> 1;
          }
          MenuItem.drawStars(batch.getGraphics(), starsX, starsY - 10, starWidth, currentLevel);
        }
      }
    }
    if (messageActive)
    {
      // Anchor 17 is TOP|HCENTER. The message blinks every 250 ms and disappears two seconds after
      // showMessage, measured by wall clock.
      if (blinkOn)
        textLabel.drawString(g, messageText, messageX, messageY, 17);
      if (messageTimer > 250)
      {
        blinkOn = !blinkOn;
        messageTimer = 0;
      }
      if (System.currentTimeMillis() - messageStartTime > 2000L)
        messageActive = false;
    }
    if (gameMode == 2)
    {
      displayedScore = score;
      // The first time the score passes the high score in a round, the high-score dialog (action
      // 7) is queued once.
      if (displayedScore > highScore)
      {
        highScore = displayedScore;
        if (!highScoreNotified)
        {
          highScoreNotified = true;
          Screen.resetKeys();
          pendingAction = 7;
        }
      }
    }
    scoreBuffer.delete(0, scoreBuffer.length());
    scoreBuffer.append(formatNumber(score, 5));
    scoreBuffer.append("");
    font.stringWidth(hintText);
    int hudTextY = hudSprites[1].getHeight() - font.getHeight() >> 1;
    Graphics graphics = batch.getGraphics();
    int width = Screen.getWidth();
    int textWidth;
    // A bitmap font measures the score as the sum of glyph advances plus spacing, taking back one
    // spacing when spacing is negative.
    if (font.image != null)
    {
      int sum = 0;
      int length = scoreBuffer.length();
      while (--length >= 0)
      {
        int index = font.indexOf(scoreBuffer.charAt(length));
        sum += font.advances[index] + font.spacing;
      }
      if (font.spacing < 0)
        sum -= font.spacing;
      textWidth = sum;
    } else
    {
      textWidth = font.systemFont.stringWidth(scoreBuffer.toString()) + (font.outlined ? 2 : 0);
    }
    int textX = (width - textWidth) / 2;
    int textY = Screen.getHeight() - font.getHeight() - 3;
    if (font.image != null)
    {
      int baseY = textY + font.baseline;
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      int length = scoreBuffer.length();
      // Each glyph is drawn by clipping to its box and drawing the whole font image shifted so
      // only that glyph shows; the original clip is restored afterwards.
      for (int n = 0; n < length; n++)
      {
        char ch = scoreBuffer.charAt(n);
        int index = font.indexOf(ch);
        byte advance = font.advances[index];
        if (ch != ' ')
        {
          byte top = font.glyphOffsets[index];
          byte height = font.glyphHeights[index];
          byte srcX = font.glyphX[index];
          int clipRight = clipX + clipWidth;
          int clipBottom = clipY + clipHeight;
          int left = Math.max(clipX, textX);
          int upper = Math.max(clipY, baseY - top);
          graphics.setClip(left, upper, Math.max(left, Math.min(clipRight, textX + advance)) - left, Math.max(upper, Math.min(clipBottom, baseY - top + height)) - upper);
          graphics.drawImage(font.image, textX - srcX, baseY - font.glyphY[index] - top, 20);
        }
        textX += advance + font.spacing;
      }

      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    } else
    {
      graphics.setFont(font.systemFont);
      int color = graphics.getColor();
      // The outline is the text drawn at four one-pixel offsets in the outline colour, then the
      // text itself in the main colour; anchor 20 is TOP|LEFT.
      if (font.outlined)
      {
        textX++;
        textY++;
        graphics.setColor(font.outlineColor);
        graphics.drawString(scoreBuffer.toString(), textX, textY - 1, 20);
        graphics.drawString(scoreBuffer.toString(), textX - 1, textY, 20);
        graphics.drawString(scoreBuffer.toString(), textX + 1, textY, 20);
        graphics.drawString(scoreBuffer.toString(), textX, textY + 1, 20);
      }
      graphics.setColor(font.color);
      graphics.drawString(scoreBuffer.toString(), textX, textY, 20);
      graphics.setColor(color);
    }
    if (isSpecialA && dialog == null)
    {
      // Special-A levels show the remaining shots below the timer sprite.
      font.drawString(batch.getGraphics(), "" + (20 - specialShots), (Screen.getWidth() - font.stringWidth("" + (20 - specialShots)) >> 1) - 3, GameEngine.getInstance().getY(timerSpriteId) + GameEngine.getInstance().getSprite(timerSpriteId).getHeight() + 6, 20);
    }
    // The power-up icon blinks every 150 ms while its effect is still visible: a timer running, a
    // chain reversed or slowed, or special ammo loaded.
    if (activePowerUp != -1 && (tripleShots > 0 || freezeTimer > 0 || laserTimer > 0 || slotTypes[slotCount] == -2 && bouncerTimer > 0 || chains[0].isReversed() || chains[0].isSlowed() || slotTypes[slotCount] == -1 || 
slotTypes[slotCount] == -4 || slotTypes[slotCount] == -5))
    {
      if (blinkTimer > 150)
      {
        hintBlinkOn = !hintBlinkOn;
        blinkTimer = 0;
      }
      if (hintBlinkOn)
      {
        int iconX = (Screen.getWidth() - hudSprites[1].getWidth() - hudSprites[0].getWidth() >> 1) + hudSprites[0].getWidth();
        int iconY = hudTextY + (hudSprites[1].getHeight() >> 1);
        iconY = iconY - (powerUpIcons[activePowerUp].getFrameHeight() >> 1) < 0 ? 3 * powerUpIcons[activePowerUp].getFrameHeight() / 5 : iconY;
        drawPowerUpIcon(activePowerUp, iconX, iconY);
      }
    }
    if (gameMode == 2)
    {
      // Mode 2 shows the whole seconds left in the top-right corner.
      int timeWidth = font.stringWidth((timeLimit - elapsedTime) / 1000 + " s ");
      font.drawString(batch.getGraphics(), (timeLimit - elapsedTime) / 1000 + " s", Screen.getWidth() - timeWidth, 5, 20);
    }
  }

  /**
   * Icons not loaded for this level are null and are not drawn.
   */
  public final void drawPowerUpIcon(int icon, int x, int y)
  {
    Sprite2 sprite;
    if ((sprite = powerUpIcons[icon]) != null)
    {
      sprite.setFrame(0);
      sprite.draw(x, y);
    }
  }

  /**
   * Returns a power-up id or -1. The roll is per mille for the chapter; then the highest unlocked
   * index is found (level 5 gives thresholds 1, 3, 4, so index 2), and ids up to it are drawn at
   * random until a loaded icon comes up.
   */
  public final int pickPowerUp(int level)
  {
    int chance = spawnChances[level / MenuItem.templateCount];
    if (level >= levelThresholds[0] && MathUtil.random(1000) < chance)
    {
      int last;
      for (last = levelThresholds.length - 1; last >= 0 && level < levelThresholds[last]; last--) { }
      boolean available = false;
      for (int k = 0; k <= last; k++)
        if (powerUpIcons[k] != null)
          available = true;

      // Guards the retry loop below, which would never end if no icon in range was loaded.
      if (!available)
        return -1;
      int picked;
      do
        picked = MathUtil.random(last + 1);
      while (powerUpIcons[picked] == null);
      return picked;
    }
    return -1;
  }

  public static void addScore(int points)
  {
    score += points;
  }

  /**
   * Pads with zeros to digits characters. For 7 with two digits, limit is 100 and rest starts at
   * (100-7-1)/10 = 9, which is at least 7, so one zero is added: "07". For 123 with five digits,
   * rest runs 9987 and 998, giving "00123". Zero gets digits-1 zeros in front.
   */
  private static String formatNumber(int value, int digits)
  {
    String text = "";
    if (value > 0)
    {
      int limit = 10;
      for (int n = 1; n < digits; n++)
        limit *= 10;

      for (int rest = (limit - value - 1) / 10; rest >= value; rest /= 10)
        text = text + "0";

    } else
    {
      for (int n = 1; n < digits; n++)
        text = text + "0";

    }
    return text + Integer.toString(value);
  }

  /**
   * Each power-up first calls resetState so effects do not stack, applies its effect, shows its
   * message, and queues a tip the first time through its flag bit. Ids 6 and 9 do nothing.
   */
  public final void activatePowerUp(int powerUp, int ball[])
  {
    switch (powerUp)
    {
    case 0:
      {
        Screen.playSound();
        showMessageId(176);
        resetState();
        int first = slotCount;
        // Turns the loaded slot and the next two into wild balls, within the seven-slot queue.
        for (int k = first; k < first + 3 && k < slotTypes.length; k++)
          slotTypes[k] = -1;

        activePowerUp = powerUp;
        if (!hasFlag(2))
        {
          addFlag(2);
          return;
        }
        break;
      }

    case 1:
      {
        Screen.playSound();
        resetState();
        for (int j = 0; j < chains.length; j++)
          chains[j].activateReverse();

        showMessageId(171);
        activePowerUp = powerUp;
        if (!hasFlag(32))
        {
          addFlag(32);
          return;
        }
        break;
      }

    case 2:
      {
        Screen.playSound();
        resetState();
        slotTypes[slotCount] = -5;
        activePowerUp = powerUp;
        showMessageId(168);
        if (!hasFlag(8))
        {
          addFlag(8);
          return;
        }
        break;
      }

    case 3:
      {
        Screen.playSound();
        resetState();
        laserTimer = 5000;
        // Re-rolls special ammo from the loaded slot on, up to the first real colour, so the laser
        // fires clean shots.
        for (int j = slotCount; slotTypes[j] < 0; j++)
          slotTypes[j] = pickTarget();

        showMessageId(170);
        activePowerUp = powerUp;
        if (!hasFlag(1))
        {
          addFlag(1);
          return;
        }
        break;
      }

    case 4:
      {
        Screen.playSound();
        resetState();
        // Three triple volleys, each loaded with a wild ball.
        tripleShots = 3;
        int first = slotCount;
        for (int k = first; k < first + 3 && k < slotTypes.length; k++)
          slotTypes[k] = -1;

        showMessageId(169);
        activePowerUp = powerUp;
        if (!hasFlag(16))
        {
          addFlag(16);
          return;
        }
        break;
      }

    case 5:
      {
        Screen.playSound();
        resetState();
        slotTypes[slotCount] = -4;
        activePowerUp = powerUp;
        showMessageId(172);
        if (!hasFlag(64))
        {
          addFlag(64);
          return;
        }
        break;
      }

    case 6:
      return;

    case 7:
      {
        Screen.playSound();
        resetState();
        int first = slotCount;
        for (int k = 0; k < 3 && k + first < slotTypes.length; k++)
          slotTypes[first + k] = -2;

        showMessageId(175);
        activePowerUp = powerUp;
        if (!hasFlag(256))
        {
          addFlag(256);
          return;
        }
        break;
      }

    case 8:
      {
        Screen.playSound();
        resetState();
        for (int j = 0; j < chains.length; j++)
          chains[j].activateSlow();

        showMessageId(167);
        activePowerUp = powerUp;
        if (!hasFlag(4))
          addFlag(4);
        break;
      }

    case 9:
      return;

    default:
      break;
    }
  }

  /**
   * Also counted in stunCount; moveShots handles the shot like a non-bouncing bouncer from then
   * on.
   */
  public final void stunShot(int shot)
  {
    shotStunned[shot] = true;
    Screen.playSound();
    stunCount++;
  }

  public final void clearChainsAt(int x, int y)
  {
    for (int k = 0; k < chains.length; k++)
      chains[k].clearAt(x, y);

    Screen.playSound();
  }

  /**
   * Awards 500 points before removing the shot.
   */
  public final void destroyShot(int shot)
  {
    addScore(500);
    removeShot(shot);
  }

  /**
   * Does nothing, and leaves the shot, when any chain is running along one of this limb's child
   * paths. Otherwise it steps the selected child cyclically (with 3 children, 2 becomes 0), lets
   * every chain recount, and removes the shot.
   */
  public final void rotateLimb(int limbIndex, int shot)
  {
    Limb limb = levelMap.getLimb(limbIndex);
    boolean used = false;
    for (int k = 0; k < chains.length; k++)
      if (chains[k].usesChildPathOf(limb))
      {
        used = true;
        break;
      }

    if (used)
      return;
    int childCount = levelMap.getLimb(limbIndex).childCount;
    int selected = levelMap.getLimb(limbIndex).selected;
    selected++;
    levelMap.getLimb(limbIndex).select(selected % childCount);
    for (int k = 0; k < chains.length; k++)
      chains[k].recount();

    removeShot(shot);
    Screen.playSound();
  }

  /**
   * Builds a normal to the board segment from item to its linked item and flips it to face against
   * the shot's motion before reflecting the velocity.
   */
  public final void reflectShot(int item, int shot)
  {
    int x0 = board.getDrawX()[item];
    int y0 = board.getDrawY()[item];
    int x1 = board.getDrawX()[board.getLink(item)];
    long nx = board.getDrawY()[board.getLink(item)] - y0;
    long ny = -(x1 - x0);
    if (shotVx[shot] * nx + shotVy[shot] * ny > 0L)
    {
      nx = -nx;
      ny = -ny;
    }
    int reflected[] = MathUtil.reflect(shotVx[shot], shotVy[shot], nx, ny);
    shotVx[shot] = reflected[0];
    shotVy[shot] = reflected[1];
  }

  public final void placeShot(int x, int y, int shot)
  {
    shotX[shot] = x;
    // The 100 offset is in fixed-point units, a fraction of a pixel.
    shotY[shot] = y + 100;
  }

  private void showMessageId(int textId)
  {
    showMessage(Screen.getText(textId));
  }

  public final void showMessage(String text)
  {
    messageText = text;
    messageStartTime = System.currentTimeMillis();
    messageTimer = 0;
    blinkOn = true;
    messageActive = true;
    messageX = Screen.getWidth() >> 1;
    // The second assignment takes precedence, so the message sits at the second HUD sprite's
    // height.
    messageY = textLabel.getHeight();
    messageY = hudSprites[1].getHeight();
  }

  public final void onCombo(int combo)
  {
    bestCombo = bestCombo < combo ? combo : bestCombo;
    showMessage(Screen.getText(178) + combo);
    // Combos above 1 add time in mode 2, for example a combo of 3 adds 5000 ms; combos above 3
    // also start particle rain.
    if (combo > 1)
      timeLimit += (combo + 2) * 1000;
    Screen.playSound();
    if (combo > 3)
      ParticleSystem.getInstance().spawnRain(messageY);
  }

  /**
   * Styles 0, 3 and 4 use 80% of the screen width, 1 and 2 use 90%. Height is the content height
   * plus one frame row, kept between two frame rows and the screen minus two soft-key heights;
   * style 4 always uses that full height.
   */
  private void showDialog(String text, int style)
  {
    closeDialog();
    dialogOpen = true;
    dialogProgress = 0;
    dialog = new MenuItem();
    dialog.setLabelsInst(font, font, font, font);
    dialog.init(MenuItem.MULTI_LINE, 1, 3);
    dialog.setType(2);
    dialog.setItemSprite(0, 1, text, null, 0);
    // dialog width per style
    int widths[] = {
      (Screen.getWidth() << 3) / 10, Screen.getWidth() * 9 / 10, Screen.getWidth() * 9 / 10, (Screen.getWidth() << 3) / 10, (Screen.getWidth() << 3) / 10
    };
    int height = dialog.getMinHeight(widths[style], Screen.getHeight() - (Screen.getSoftKeyHeight() << 1));
    font.getHeight();
    int maxHeight = Screen.getHeight() - (Screen.getSoftKeyHeight() << 1);
    frameSprite.setFrame(0);
    int minHeight = frameSprite.getFrameHeight() << 1;
    if (style == 4)
      minHeight = Screen.getHeight() - (Screen.getSoftKeyHeight() << 1);
    else
      height += minHeight >> 1;
    int clamped = height > maxHeight ? maxHeight : height;
    int finalHeight = clamped < minHeight ? minHeight : clamped;
    dialog.layout(widths[style], finalHeight);
    GameApp.instance.requestRepaint();
  }

  private void closeDialog()
  {
    if (dialog != null)
    {
      dialog.dispose();
      dialog = null;
      dialogOpen = false;
    }
  }

  /**
   * Draws the left cap at x and the right cap at x+width, then tiles the centre piece, clipped
   * between the caps and to the row height so partial tiles are cut off.
   */
  private void drawFrameRow(Batch batch, int frame, int x, int y, int width, int height)
  {
    frameSprite.setFrame(frame);
    int leftWidth = frameSprite.getFrameWidth();
    int middleWidth = width - (frameSprite.getFrameWidth() << 1);
    batch.setClip(x, y, width, height);
    frameSprite.draw(x, y);
    frameSprite.setFrame(frame + 2);
    frameSprite.draw(x + width, y);
    int middleX = x + leftWidth;
    frameSprite.setFrame(frame + 1);
    int middleStep = frameSprite.getFrameWidth();
    batch.setClip(middleX, y, middleWidth, height);
    for (int offset = 0; offset < middleWidth; offset += middleStep)
      frameSprite.draw(middleX + offset, y);

  }

  /**
   * Type 0 is press, 1 release and 3 command. Mapped keys 50, 52, 53, 54 and 56 are the keypad
   * digits 2, 4, 5, 6 and 8, and they set or clear inputFlags bits.
   */
  public final void keyEvent(int key, int type)
  {
    if (dialog != null && dialogProgress == 500)
    {
      dialog.handleKey(key, type);
      // Inside a dialog only command key 9 is kept; update returns 1 for it.
      if (type == 3 && key == 9)
        pendingCommand = key;
      return;
    }
    if (type != 0 && type != 1)
    {
      if (type == 3)
        pendingCommand = key;
    } else
    {
      int flag = 0;
      switch (Screen.mapKey(key))
      {
      case 50:
        flag = 4;
        break;

      case 52:
        flag = 1;
        break;

      case 53:
        // Fire does not register while the move-limit gauge is running.
        if (transitionTimer <= 0)
          flag = 16;
        break;

      case 54:
        flag = 2;
        break;

      case 56:
        flag = 8;
        break;

      default:
        break;
      }
      if (type == 0)
        inputFlags |= flag;
      else
        inputFlags &= ~flag;
    }
    // Cheat keys: 1 wins the level, 3 raises the move limit, * adds 1000 points and # speeds up
    // the chains.
    if (cheatsEnabled && type == 0)
    {
      if (key == 49)
      {
        if (gameMode == 0)
        {
          if (score <= 0)
            score = Actor.spawnLimits[currentLevel] * 100 << 1;
          endRound(true);
        }
      } else
      if (key == 51)
      {
        setMoveLimit(200);
        levelMap.raiseMoveLimit();
      } else
      if (Screen.mapKey(key) == 42)
      {
        score += 1000;
      } else
      if (Screen.mapKey(key) == 35)
      {
        for (int i = 0; i < levelMap.getLimbCount(); i++)
        {
          baseSpeed += LevelData.speedStep;
          chains[i].setSpeed(baseSpeed);
        }

      }
    }
    // Keys 2 and 8 swap the loaded ammo with the next one.
    if (type == 0 && (Screen.mapKey(key) == 50 || Screen.mapKey(key) == 56))
    {
      int swap = slotTypes[slotCount];
      slotTypes[slotCount] = slotTypes[slotCount + 1];
      slotTypes[slotCount + 1] = swap;
      return;
    }
    if (type == 0 && Screen.mapKey(key) == 53 && transitionTimer < 0)
    {
      if (dialog == null && (!isSpecialA || 20 != specialShots))
      {
        // Firing waits until every chain is running and the 400 ms cooldown has passed.
        for (int j = 0; j < chains.length; j++)
          if (!chains[j].isRunning())
            return;

        if (fireCooldown <= 0)
        {
          shotsFired++;
          fireCooldown = 400;
          if (isSpecialA)
          {
            specialShots++;
            setHintText(20 - specialShots);
          }
          int count = tripleShots > 0 ? 3 : 1;
          tripleShots--;
          // Every shot of the volley takes the loaded slot, launching from the launcher's anchor
          // plus its lane offset, in fixed point.
          for (int k = 0; k < count; k++)
          {
            shotVx[shotCount + k] = laneVx[k];
            shotVy[shotCount + k] = laneVy[k];
            shotX[shotCount + k] = levelMap.getHomeX() + laneOffsets[k] << 12;
            shotY[shotCount + k] = levelMap.getHomeY() << 12;
            shotY[shotCount + k] -= GameEngine.getInstance().getSprite(launcherSpriteId).getAnchorY() << 12;
            shotStunned[shotCount + k] = false;
            shotSlot[shotCount + k] = slotCount;
          }

          if (slotTypes[slotCount] == -2 && bouncerTimer <= 0)
            bouncerTimer = 10000;
          // With the laser active, the volley becomes one laser shot fired straight up at launch
          // speed, and its slot turns into laser ammo.
          if (laserTimer > 0)
          {
            slotTypes[slotCount] = -3;
            shotVx[shotCount] = zeroSpeed;
            shotVy[shotCount] = speedLaunch;
            GameEngine.getInstance().restartSprite(laserSpriteId);
            count = 1;
          }
          shotCount += count;
          slotCount++;
        }
      }
    }
  }

  /**
   * Type 0 is touch down, 2 drag and 1 release. Each horizontal drag step sends key 52 when the
   * finger is right of the start point and key 54 when it is left of it.
   */
  public final void pointerEvent(int x, int y, int type)
  {
    if (dialog != null)
    {
      dialog.handlePointer(x, y, type);
      return;
    }
    if (type == 0)
    {
      touchStartX = x;
      touchStartY = y;
    }
    int dx = touchStartX - x;
    int dy = touchStartY - y;
    if (type == 2)
    {
      if (lastTouchX != x)
      {
        if (dx < 0)
          keyEvent(52, 0);
        if (dx > 0)
          keyEvent(54, 0);
      }
      lastTouchX = x;
      return;
    }
    if (type == 1)
    {
      inputFlags = 0;
      if (Math.abs(dx) < 50 * Screen.getWidth() >> 10 && Math.abs(dy) < 50 * Screen.getHeight() >> 10)
      {
        if (y > levelMap.getHomeY() - 30)
        {
          keyEvent(50, 0);
          return;
        }
        keyEvent(53, 0);
      }
    }
  }

  public final void enableCheats()
  {
    cheatsEnabled = true;
  }

  /**
   * Clears pending input and forces soft keys and the scene to be redrawn, for example after the
   * game was paused.
   */
  public final void resume()
  {
    clearPending();
    softKeysPending = true;
    needsRedraw = true;
    if (dialog != null)
      dialog.update(0);
    GameApp.instance.requestRepaint();
  }

  /**
   * Clears per-round state and queues the opening dialog: the timed intro (4) in mode 2, the level
   * intro (1) otherwise. Campaign chains restart 5 below the level speed.
   */
  public final void restart()
  {
    softKeysPending = true;
    Screen.resetKeys();
    pendingAction = gameMode == 2 ? 4 : 1;
    shotCount = 0;
    slotCount = 0;
    fireCooldown = 0;
    score = 0;
    elapsedTime = 0;
    specialShots = 0;
    specialTime = 0;
    speedUpTimer = 0;
    moveCount = 0;
    resetState();
    if (slotTypes != null)
    {
      for (int j = 0; j < slotTypes.length; j++)
        slotTypes[j] = 0;

    }
    killCount = 0;
    bestCombo = 0;
    shotsFired = 0;
    totalTime = 0;
    for (int k = 0; k < historySize; k++)
      history[k] = -1;

    ParticleSystem.getInstance().reset();
    while (shotCount > 0)
      removeShot(shotCount - 1);
    if (boss != null)
      boss.reset();
    if (board != null)
      board.reset();
    if (levelMap != null)
      levelMap.reset();
    if (chains != null)
    {
      for (int l = 0; l < chains.length; l++)
        if (chains[l] != null)
        {
          int speed;
          if (gameMode == 0)
            speed = LevelData.baseSpeed + LevelData.levelSpeeds[currentLevel] - 5;
          else
            speed = LevelData.minSpeed;
          chains[l].setSpeed(speed);
          chains[l].reset();
        }

    }
    setHintText(moveLimit);
  }

  public static int getGameMode()
  {
    return gameMode;
  }

  public final void setMoveLimit(int limit)
  {
    moveLimit = limit;
    setHintText(limit);
  }

  /**
   * When the moves run out, the gauge starts and the chains speed up and close; if every chain
   * holds two balls or fewer, the round is lost at once.
   */
  public final void onMove()
  {
    moveCount++;
    setHintText(moveLimit - moveCount);
    if (moveCount >= moveLimit)
    {
      transitionTimer = 1;
      for (int i = 0; i < chains.length; i++)
      {
        chains[i].setSpeed(LevelData.boostSpeed);
        chains[i].close();
      }

      int low = 0;
      for (int j = 0; j < chains.length; j++)
        if (chains[j].size() <= 2)
        {
          low++;
          if (low >= chains.length)
            endRound(false);
        }

    }
  }

  /**
   * Queues the result dialog: 3 for a win and 2 for a loss in modes 0 and 1, and always 2 in mode
   * 2. Mode 2 also stores the score at scoreIndex.
   */
  public final void endRound(boolean won)
  {
    transitionTimer = -1;
    if (!won)
    {
      winStreak = 0;
    } else
    {
      winStreak++;
      // Increments failCount on a campaign win on a non-special level with no moves used.
      if (moveCount == 0 && gameMode == 0 && !isSpecialA)
        failCount++;
    }
    if (gameMode == 0)
    {
      Screen.resetKeys();
      pendingAction = won ? 3 : 2;
    } else
    if (gameMode == 1)
    {
      if (score > 0)
        levelCleared[currentLevel] = 1;
      Screen.resetKeys();
      pendingAction = won ? 3 : 2;
    } else
    if (gameMode == 2)
    {
      if (won)
        levelStarred[currentLevel] = 1;
      scores[scoreIndex] = score;
      scoreIndex = timeLimitEnabled;
      Screen.resetKeys();
      pendingAction = 2;
    }
    if (chains != null)
    {
      for (int k = 0; k < chains.length; k++)
        chains[k].finish();

    }
  }

  private void clearPending()
  {
    pendingCommand = -1;
    inputFlags = 0;
  }

  /**
   * Action 0 means play without a dialog and shows command 9; action 5 offers two dialog keys;
   * other dialogs get key 1 once fully open, and command 9 before that.
   */
  private void updateSoftKeys()
  {
    Screen.resetKeys();
    switch (previousCommand)
    {
    case 0:
      Screen.addCommand(9, 0);
      break;

    case 1:
      if (dialogProgress == 500)
      {
        dialog.setKeyCode(1, 0);
        dialog.reset();
      }
      break;

    case 5:
      dialog.setKeyCode(2, 0);
      dialog.setKeyCode(7, 1);
      dialog.reset();
      break;

    case 12:
      if (dialogProgress == 500)
      {
        dialog.setKeyCode(1, 0);
        dialog.reset();
        break;
      }
      Screen.addCommand(9, 0);
      break;

    default:
      if (dialogProgress == 500)
      {
        dialog.setKeyCode(1, 0);
        dialog.reset();
        break;
      }
      Screen.addCommand(9, 0);
      break;
    }
    needsRedraw = true;
  }

  public final void release()
  {
    // The status number records how far the release got, so the log shows where an exception was
    // thrown.
    int status = 111;
    try
    {
      if (flashSprite != null)
      {
        flashSprite.release();
        flashSprite = null;
      }
      if (gaugeSprite != null)
      {
        gaugeSprite.release();
        gaugeSprite = null;
      }
      if (frameSprite != null)
      {
        frameSprite.release();
        frameSprite = null;
      }
      status = 222;
      if (levelMap != null)
      {
        levelMap.release();
        levelMap = null;
      }
      status = 333;
      if (chains != null)
      {
        for (int i = 0; i < chains.length; i++)
        {
          chains[i].release();
          chains[i] = null;
        }

      }
      status = 444;
      chains = null;
      if (board != null)
      {
        board.clear();
        board = null;
      }
      status = 5555;
      if (hudSprites != null)
      {
        for (int j = 0; j < hudSprites.length; j++)
        {
          if (hudSprites[j] != null)
            hudSprites[j].release();
          hudSprites[j] = null;
        }

      }
      hudSprites = null;
      status = 56676;
      if (boss != null)
      {
        status = 567;
        boss.release();
        boss = null;
        status = 5777;
      }
      status = 666;
      if (powerUpIcons != null)
      {
        for (int k = 0; k < powerUpIcons.length; k++)
          if (powerUpIcons[k] != null)
          {
            powerUpIcons[k].release();
            powerUpIcons[k] = null;
          }

        powerUpIcons = null;
        status = 777;
      }
      GameEngine.getInstance().release();
      ParticleSystem.getInstance().release();
      shotX = null;
      shotY = null;
      shotVx = null;
      shotVy = null;
      slotTypes = null;
      shotSlot = null;
    }
    catch (Exception exception)
    {
      System.out.println("Resoruce unavai status  " + status);
      exception.printStackTrace();
    }
  }

  public static boolean hasFlag(int flag)
  {
    if ((flagBits & flag) != 0)
      return true;
    return false;
  }

  /**
   * Tips raised while a dialog is open are saved and replayed by update. Otherwise the bit is set
   * and dialog action 11 is queued with the message for bit j (0x10000 is bit 16, for example).
   * Most texts lose their first two characters and text 196 its first four, while 179 and 197 stay
   * whole. A value with several bits set matches no entry and keeps the previous message.
   */
  public static void addFlag(int flag)
  {
    if (dialogOpen)
    {
      hasDeferredFlag = true;
      deferredFlagValue |= flag;
      return;
    }
    flagBits |= flag;
    pendingAction = 11;
    // text ids of the messages for each flag bit
    int textIds[] = {
      179, 180, 181, 182, 183, 184, 185, -2, 186, 187, 
      188, 189, 190, 191, 192, 193, 194, 195, 196, 197
    };
    for (int j = 0; j < textIds.length; j++)
      if (flag == 1 << j)
      {
        pendingMessage = Screen.getText(textIds[j]);
        if (textIds[j] != 197 && textIds[j] != 179)
        {
          if (textIds[j] == 196)
          {
            pendingMessage = trimPrefix(pendingMessage, 4);
            return;
          }
          pendingMessage = trimPrefix(pendingMessage, 2);
          return;
        }
        return;
      }

  }

  public static int getFlags()
  {
    return flagBits;
  }

  public static void setFlags(int flags)
  {
    flagBits = flags;
  }

  /**
   * Clears the streak and counters, the per-level progress arrays and the achievement bytes.
   */
  private void reset()
  {
    winStreak = 0;
    failCount = 0;
    retryCount = 0;
    stunCount = 0;
    System.out.println("Reset achive");
    for (int i = 0; i < levelCleared.length; i++)
      levelCleared[i] = 0;

    for (int j = 0; j < levelStarred.length; j++)
      levelStarred[j] = 0;

    for (int k = 0; k < 13; k++)
      achievementFlags[k] = 0;

  }

  public static byte[] getLevelCleared()
  {
    return levelCleared;
  }

  public static byte[] getLevelStarred()
  {
    return levelStarred;
  }

  public static int getHighScore()
  {
    return highScore;
  }

  /**
   * Reports the last dispatched action, not whether a dialog object exists: any action other than
   * 0 counts as shown.
   */
  public final boolean isDialogShown()
  {
    if (previousCommand != 0)
      return true;
    return false;
  }

  /**
   * Drops the first count characters; substring throws when the text is shorter than that.
   */
  private static String trimPrefix(String text, int count)
  {
    String trimmed = text.substring(count);
    System.out.println(text + "  New str  " + trimmed);
    return trimmed;
  }
}
