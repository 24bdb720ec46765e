/**
 * Chain of balls moving along the level paths: spawning, collision,
 * matching, special moves and rendering.
 */
public final class Painter {
    /** Base number of ball kinds in play */
    public static int baseKinds = 2;
    
    /** Difficulty, countdown to the next kind roll, kinds in play, last rolled kind */
    private int    difficulty, rollCountdown, kindsInPlay, lastRoll;
    /** First path of the chain */
    private Limb    startLimb;
    /** Chain speed (12-bit fixed point) */
    private int    speed;
    /**
     * Screen that owns this chain: it supplies the level map, level number and mode switches, and
     * receives goal, score, combo, drop, hit and refresh calls.
     */
    private LevelScreen     owner;
    /** Number of used slots */
    private int    count;
    /** Number of slots on the main chain */
    private int    frontIndex;
    /**
     * Parallel per-slot arrays sized 256 in the constructor; index i in every array describes the
     * same ball, so insertAt, shiftDown, swapSlots and the compaction loops in advance and
     * tryExit must move all ten together. Slots below frontIndex form the main chain, slots from
     * frontIndex to count hold balls off the chain. counters holds the launch x in states 1 and 5,
     * a countdown in state 2 and the run length in state 4; launchYs holds the launch y; flags
     * is -1 for a plain ball and 9 for one that matches any kind.
     */
    private int[]  kinds, states, handles, counters, launchYs,
                   flags, gapMarks, combos;
    /** Screen X coordinates for rendering */
    private short[] xs;
    /** Screen Y coordinates for rendering */
    private short[] ys;
    /** Offset of each slot along its path (12-bit fixed point) */
    private int[]  offsets;
    /** Path of each slot */
    private byte[]    paths;
    /**
     * Scratch reference overwritten by every xAt, yAt, baseXAt, baseYAt and shiftOffset call, so it
     * is only meaningful right after one of them.
     */
    private Limb    currentLimb;
    /**
     * Path id where every new or released ball is placed by resetSlot.
     */
    private byte      startPath;
    /**
     * Engine ids looked up once in the constructor. exitKind keeps the kind of the ball that last
     * left the chain in tryExit and is set to -1 once exitSpriteA reports done; exitFlag and exitPath
     * keep its flag and path so render can place the exit effect.
     */
    private int    exitSpriteA, exitSpriteB, exitKind, exitFlag, exitPath,
                   puffSprite, tailSprite;
    /**
     * Set by resetSlot and cleared when reverse pushes the chain off the start; render uses it to
     * choose whether tailSprite follows the rearmost live ball or sits at the start of the default
     * path.
     */
    private boolean dirty;
    /**
     * lastPull is the distance the previous slot moved, read by relaxForward for the next one;
     * nextKind and nextFlag are the kind and flag prepared by prepareNext for the next spawn;
     * phase is 0 while running and 2 once spawning is closed; slowLeft and reverseLeft count down
     * by dt and count as active only while above zero.
     */
    private int    lastPull, nextKind, nextFlag, phase,
                   slowLeft, reverseLeft;

    /**
     * Two thirds of the screen width in 12-bit fixed point, used as the reach of assignKind; a
     * width of 240 gives 2 * 983040 / 3 = 655360, which is 160 pixels.
     */
    private static final int threshold =
        2 * (Screen.getWidth() << 12) / 3;
    /**
     * Half the width of frame 0 of pool[0], set in the constructor and passed to
     * MathUtil.withinRange so render skips balls outside that margin.
     */
    private static int cullMargin;
    /**
     * spawned counts spawned balls against spawnLimit (-1 means no limit); moveLimit is handed to
     * owner.setMoveLimit and -1 disables owner.onMove in tryExit; lastChosen is the kind last passed to
     * removeKind.
     */
    private int    spawned, spawnLimit, moveLimit, lastChosen;
    /**
     * Static, so shared by every instance; one Sprite2 per entry of ballSpriteIds, indexed by ball
     * kind. loadBallSprites fills only the first kindsInPlay entries and, with owner.isSpecialB, the last one, so
     * a kind must index a filled entry before widthAt or render touch it.
     */
    private static Sprite2[]   pool;
    /**
     * Resource ids handed to the Sprite2 constructor; the array length fixes the pool size and so
     * the largest possible number of kinds.
     */
    public static final int[] ballSpriteIds = {
        196641, 196648, 196638,
        196642, 196679, 196677,
        196625};

    /**
     * Order matters here: baseKinds must be set before kindsInPlay, kindsInPlay before loadBallSprites and
     * prepareNext, and the pool must exist before the width reads. prepareNext runs while the slot
     * arrays are still null, which works only because frontIndex is 0 and the flags[0] test is
     * never evaluated.
     */
    public Painter(int pathIndex, int initialSpeed, LevelScreen screen, int maxSpawns, int maxMoves) {
        if (LevelScreen.gameMode == 2) {
            baseKinds = 5;
        } else {
            baseKinds = 2;
        }
        // Difficulty from 20 to 100 as the level goes from 0 to 24; level 12 gives 20 + 960 / 24 =
        // 60.
        difficulty = 20 + screen.getLevel() * 80 / 24;

        // Extra kinds beyond baseKinds grow with difficulty: with seven codes, baseKinds 2 and
        // difficulty 60 this is 4 * 60 / 100 = 2, so kindsInPlay becomes 4; with baseKinds 5 the
        // factor is 1 and stays 0 below difficulty 100.
        kindsInPlay = (ballSpriteIds.length - 1 - baseKinds) * difficulty / 100;
        kindsInPlay = baseKinds + kindsInPlay;

        startPath = (byte) pathIndex;
        startLimb = screen.levelMap.getLimb(pathIndex);
        // Stored in 12-bit fixed point; getSpeed and setSpeed convert to and from whole
        // units.
        speed = initialSpeed << 12;
        owner = screen;
        spawnLimit = maxSpawns;
        moveLimit = maxMoves;
        owner.setMoveLimit(moveLimit);
        loadBallSprites();
        prepareNext();
        this.kinds = new int[256];
        this.states = new int[256];
        this.handles = new int[256];
        this.counters = new int[256];
        this.launchYs = new int[256];
        this.flags = new int[256];
        this.gapMarks = new int[256];
        this.combos = new int[256];
        this.offsets = new int[256];
        this.paths = new byte[256];
        this.xs = new short[256];
        this.ys = new short[256];
        pool[0].setFrame(0);
        cullMargin = pool[0].getWidth() >> 1;
        // Creates ten parked balls (offset -1); advance later releases them one at a time through
        // resetSlot when the start of the path is clear.
        refill();
        // Runs after refill, so it overwrites the path of the ten parked slots too, setting every
        // slot to the start path.
        for (int i = 0; i < paths.length; i++) {
            paths[i] = (byte) pathIndex;
        }
        currentLimb = owner.levelMap.getLimb(paths[0]);
        
        // The four ids are resolved here once and reused by render, resetSlot, tryExit and
        // advance.
        this.exitSpriteA = GameEngine.getInstance()
                .createSprite(196676);
        this.exitSpriteB = GameEngine.getInstance()
                .createSprite(196684);
        // Negative so render draws frame 0 and adds no hit until a ball has actually left the
        // chain.
        this.exitFlag = -1;
        this.puffSprite = GameEngine.getInstance()
                .createSprite(196692);
        this.tailSprite = GameEngine.getInstance()
                .createSprite(196667);
    }

    /** Restarts the chain */
    public final void reset() {
        // The old slots' sprites are parked, then count and frontIndex are zeroed before refill so
        // the ten new balls start from an empty chain.
        for (int i = 0; i < count; i++) {
            if (handles[i] != -1) {
                GameEngine.getInstance().setLayer(handles[i], 2);
            }
        }
        spawned = 0;
        count = 0;
        frontIndex = 0;
        refill();
        resetEffects();
        prepareNext();
        // Tells the screen to clear its own state as well, after the chain has been rebuilt.
        owner.assignTargets();
    }

    /** Spawns 10 entries at the start */
    private void refill() {
        // Setting phase back to 0 re-enables spawning after close or finish.
        phase = 0;
        for (int i = 0; i < 10; i++) {
            // Each of the ten balls counts toward spawnLimit, so a spawnLimit of 30 leaves 20 for advance to
            // spawn.
            spawned++;
            spawn(nextKind, nextFlag);
            prepareNext();
            // spawn inserts at index 0 and pushes the earlier balls up, so marking only slot 0 as
            // parked each time leaves all ten parked.
            offsets[0] = -1;
        }
    }

    /** Half the width of the first ball sprite */
    public static int halfBallWidth() {
        // Recomputes the same value stored in cullMargin, reading pool[0], so the pool must already
        // be allocated.
        pool[0].setFrame(0);
        return pool[0].getWidth() >> 1;
    }

    public final void setSpeed(int units) {
        // Whole-unit speed converted to 12-bit fixed point; 3 becomes 12288.
        speed = units << 12;
    }

    public final int getSpeed() {
        return speed >> 12;
    }

    /** Deallocates all resources */
    public final void release() {
        xs = null;
        ys = null;
        kinds = null;
        states = null;
        handles = null;
        counters = null;
        launchYs = null;
        flags = null;
        gapMarks = null;
        combos = null;
        offsets = null;
        paths = null;
        if (pool != null) {
            for (int i = 0; i < pool.length; i++) {
                if (pool[i] != null) {
                    pool[i].release();
                    pool[i] = null;
                }
            }
            pool = null;
        }
    }

    /**
     * Glavni game loop tick
     * 
     * @param dt
     *            proteklo vrijeme
     */
    public final void advance(int dt) {
        // Timers only run while no dialog is open, which pauses slow and reverse during dialogs.
        if (owner.dialog == null) {
            slowLeft -= dt;
            reverseLeft -= dt;
        }

        // With no live ball on the main chain there is nothing to pull back, so reverse is
        // cancelled.
        if (firstActive() == frontIndex) {
            reverseLeft = 0;
        }

        // Reverse runs the chain backwards: slots are visited from the lead ball down to the
        // rearmost live one, and drift is speed * dt >> 10; speed 4096 and dt 50 give 200,
        // about 0.05 of a path point.
        if (reverseLeft > 0) {
            int first = firstActive();
            pullGaps(dt);
            int drift = (this.speed * dt) >> 10;
            for (int i = frontIndex - 1; i >= first; i--) {
                // Every ball except the lead one is, if it touches the ball ahead, pushed back out
                // of contact by relaxBackward and the ball ahead is checked for a match; otherwise
                // it simply drifts back.
                if (i != frontIndex - 1 && touchesNext(i)) {
                    relaxBackward(i, dt);
                    if (combos[i + 1] > 0 && !isRemoving(i + 1)) {
                        matchRun(i + 1);
                    }
                    gapMarks[i + 1] = 0;
                } else {
                    shiftOffset(i, -drift);
                }
                // A ball pushed below zero on the first path cannot wrap, so it and every ball
                // behind it are parked again with their sprites released, and the loop stops.
                if (offsets[i] < 0) {
                    for (int j = 0; j <= i; j++) {
                        offsets[j] = -1;
                        states[j] = 0;
                        if (handles[j] != -1) {
                            GameEngine.getInstance().setLayer(handles[j], 2);
                            handles[j] = -1;
                        }
                    }
                    // Parking the tail clears dirty so render places tailSprite at the start of the
                    // default path again.
                    dirty = false;
                    GameEngine.getInstance().getSprite(tailSprite).setReversed(true);
                    GameEngine.getInstance().restartSprite(tailSprite);
                    break;
                }
                updateSlot(i);
                countDown(i, dt);
            }
        } else {
            int first = firstActive();
            if (first != frontIndex) {
                // Normal forward push: f starts at the chain speed and is then scaled by mode,
                // level and run length.
                int f = speed;
                // In hard mode the push is eight times faster, except that it stops entirely (f =
                // 0) once the lead ball is at least 90% along its path and no slot has a pending
                // gap; a lead offset of 45 units on a 50-unit path gives 450 / 50 = 9.
                if (owner.isSpecialA) {
                    if (frontIndex != 0) {
                        if (10 * offsets[frontIndex - 1]
                                / owner.levelMap
                                        .getLimb(paths[frontIndex - 1]).length
                                >= 9) {
                            boolean busy = false;
                            for (int i = 0; i < frontIndex; i++) {
                                if (gapMarks[i] > 0) {
                                    busy = true;
                                    break;
                                }
                            }
                            if (!busy) {
                                f = 0;
                            } else {
                                f <<= 3;
                            }
                        } else {
                            f <<= 3;
                        }
                    } else {
                        f <<= 3;
                    }
                }
                // Level scaling: below templateCount the speed halves, below twice templateCount it is three
                // quarters, levels 34 to 38 take two thirds and 39 and up three quarters; f = 4096
                // becomes 2048, 3072, 2730 or 3072.
                if (owner.getLevel() < MenuItem.templateCount) {
                    f >>= 1;
                } else if (owner.getLevel() < MenuItem.templateCount << 1) {
                    f = (f * 3) >> 2;
                } else if (owner.getLevel() > 33
                        && owner.getLevel() < 39) {
                    f = (f << 1) / 3;
                } else if (owner.getLevel() >= 39) {
                    f = (f * 3) >> 2;
                }
                // Counts the balls from the rearmost live one up to the first slot still marked
                // with a gap (gapMarks > 0), including the first.
                int run = 1;
                for (int i = first + 1; i < frontIndex; i++) {
                    if (gapMarks[i] > 0) {
                        break;
                    }
                    run++;
                }
                int boosted = f;
                // Short runs are pushed faster: boosted = f + 2f * (32 - run) / 32, so run 8 gives
                // 2.5f. Once the spawn limit is reached, the bonus is capped at f + 2f * run / 32,
                // which for run 8 is 1.5f. Runs of 32 or more get no bonus.
                if (run < 32) {
                    boosted += (f << 1) * (32 - run) / 32;
                    if (spawned >= spawnLimit) {
                        int capped = f + ((f << 1) * run / 32);
                        if (capped < boosted) {
                            boosted = capped;
                        }
                    }
                }
                f = boosted;
                pullGaps(dt);
                // Distance for this tick in fixed point; slow halves it.
                int amount = f * dt >> 10;
                if (slowLeft > 0) {
                    amount >>= 1;
                }
                // Only the rearmost ball is pushed directly; the balls ahead are moved by
                // relaxForward pushing each one out of overlap with the ball behind it.
                shiftOffset(first, amount);
                // tryExit returns true when this ball has run off the last path; it has then
                // removed the slots from here to frontIndex, so the loop must not continue over
                // them.
                if (!tryExit(first)) {
                    updateSlot(first);
                    countDown(first, dt);
                    lastPull = amount;
                    for (int i = first + 1; i < frontIndex; i++) {
                        // relaxForward returns true when ball i had to move to clear ball i-1, which
                        // closes any gap there: the ball is checked for a match and its gap mark
                        // cleared.
                        if (relaxForward(i, dt)) {
                            if (combos[i] > 0 && !isRemoving(i)) {
                                matchRun(i);
                            }
                            gapMarks[i] = 0;
                        }
                        if (!tryExit(i)) {
                            updateSlot(i);
                            countDown(i, dt);
                        } else {
                            break;
                        }
                    }
                }
            }
            // Spawning is closed in phase 2. enterKind and enterFlag are the kind and flag of the ball
            // about to enter: the last parked slot if one exists, otherwise the prepared next
            // spawn.
            if (phase != 2) {
                int p = firstActive();
                int enterKind = (p > 0) ? kinds[p - 1] : nextKind;
                int enterFlag = (p > 0) ? flags[p - 1] : nextFlag;
                boolean blocked = false;
                // The start counts as blocked while the rearmost live ball still overlaps the
                // first point of startLimb, using the incoming ball's width as the radius.
                if (frontIndex != p) {
                    int ex = baseXAt(firstActive());
                    int ey = baseYAt(firstActive());
                    int ew = widthAt(firstActive());
                    int cx = startLimb.baseX[0];
                    int cy = startLimb.baseY[0];
                    pool[enterKind].setFrame(enterFlag == -1 ? 0 : 1);
                    int cs = pool[enterKind].getWidth();
                    // the tail still covers the start of the path
                    blocked = MathUtil.overlaps(ex, ey, ew, cx, cy, cs << 12);
                }
                // A parked ball is preferred; a new one is spawned only when none is parked and
                // the spawn limit allows it.
                if (!blocked) {
                    if (p > 0) {
                        resetSlot(p - 1);
                    } else if (spawnLimit == -1 || spawned < spawnLimit) {
                        spawned++;
                        spawn(nextKind, nextFlag);
                        prepareNext();
                    }
                }
            }
        }

        // Off-chain slots. For a ball still flying in (state 1 or 5), each following slot is
        // stepped forward 32 points (1 << 17) at a time while it overlaps its predecessor, then a
        // halving search backs it off to just clear contact, and the total move is finally capped
        // at 3 * speed * dt >> 10.
        for (int i = frontIndex; i < count; i++) {
            if (states[i] == 1 || states[i] == 5) {  
                for (int j = i + 1; j < count; j++) {  
                    int tgt = j, src = tgt - 1, step = 1 << 17, total = 0;  
                    boolean moved = true;
                    while (moved && touches(tgt, src)) {
                        moved = shiftOffset(tgt, step);
                        total += step;
                    }
                    if (total != 0) {  
                        int fine = step;  
                        while (fine > 1) {  
                            int half = fine >> 1;  
                            if (shiftOffset(tgt, -half) && touches(tgt, src)) {
                                shiftOffset(tgt, half);  
                                fine = half;
                            } else {
                                fine -= half;
                                total -= half;
                            }
                        }
                        int nudge = (3 * speed * dt) >> 10;
                        if (total > nudge) {  
                            shiftOffset(tgt, nudge - total);  
                        }
                    }
                    // A zero shift only tests whether slot j is past the end of a path with no
                    // successor; the push stops there.
                    if (!shiftOffset(j, 0)) {  
                        break;
                    }
                }
            }
            // An off-chain slot that has run off its last path is removed together with the
            // following slots found by scanning forward while the path stays the same; their
            // handles are released and the rest of the slots are shifted down by width.
            if (!shiftOffset(i, 0)) {
                int group;
                for (group = i;
                        group < count - 1
                                && paths[group + 1]
                                        == paths[i];
                        group++) {
                }
                for (int k = i; k <= group; k++) {
                    if (handles[k] != -1) {
                        GameEngine.getInstance()
                                .setLayer(
                                        handles[k],
                                        2);
                    }
                }
                int width = (group + 1) - i;
                for (int m = 0; m < width
                        || (i + m + width) < count;
                        m++) {
                    offsets[i + m] = offsets[i
                            + m + width];
                    paths[i + m] = paths[i
                            + m + width];
                    kinds[i + m] = kinds[i
                            + m + width];
                    states[i + m] = states[i
                            + m + width];
                    handles[i + m] = handles[i
                            + m + width];
                    counters[i + m] = counters[i
                            + m + width];
                    launchYs[i + m] = launchYs[i
                            + m
                            + width];
                    flags[i + m] = flags[i
                            + m + width];
                    gapMarks[i + m] = gapMarks[i
                            + m + width];
                    combos[i + m] = combos[i
                            + m + width];
                }
                // count drops by the removed width; frontIndex is unchanged because all these
                // slots are off the chain.
                count -= width;
                owner.refreshTargets();
            } else {
                updateSlot(i);
                countDown(i, dt);
            }
        }

        // The state machine runs from the top index down, so that retire's shiftDown only moves
        // slots that have already been handled in this pass.
        int first = firstActive();
        for (int i = count - 1; i >= first; i--) {
            boolean doneMove = false;
            switch (states[i]) {
            case 0:
                break;
            case 2:
                // A countdown slot finishes when its counter reaches zero; a flying, waiting or
                // scoring slot finishes when it has no handle or the engine reports its animation
                // done.
                doneMove = counters[i] <= 0;
                break;
            default:
                doneMove = handles[i] == -1
                        || GameEngine
                                .getInstance()
                                .isDone(
                                        handles[i]);
                break;
            }
            if (doneMove) {
                // Transitions: 2 goes to waiting (3), 3 and 4 retire, 5 returns to rest and 1
                // checks for a match where it landed.
                switch (states[i]) {
                case 2:
                    markWaiting(i);
                    break;
                case 3:
                    retire(i);
                    break;
                case 4:
                    int points;
                    // Score is 100 per ball beyond two, times the combo: a run of 5 with combos 3
                    // gives (5 - 2) * 100 * 3 = 900.
                    points = (counters[i] - 2) * 100;
                    if (combos[i] > 0) {
                        points *= combos[i];
                        owner.onCombo(combos[i]);
                        if (!LevelScreen
                                .hasFlag(32768)) {
                            LevelScreen.addFlag(32768);
                        }
                    }
                    LevelScreen.addScore(points);
                    retire(i);
                    break;
                case 5:
                    clearSlot(i);
                    break;
                case 1:
                    matchRun(i);
                    break;
                }
            }
        }
        // The exit effect ends once exitSpriteA is done; exitSpriteB is restarted at the same moment.
        if (exitKind != -1) {
            GameEngine eng = GameEngine
                    .getInstance();
            if (eng.isDone(exitSpriteA)) {
                exitKind = -1;
                eng.restartSprite(exitSpriteB);
            }
        }
        // The level counts as cleared only when the main chain is empty, spawning is still open
        // and the spawn limit has been reached.
        if (frontIndex == 0 && phase != 2 && spawnLimit != -1 && spawned >= spawnLimit) {
            owner.endRound(true);
        }
    }

    public final boolean isRunning() {
        return phase == 0;
    }

    public final void close() {
        phase = 2;
    }

    public final void finish() {
        while (count > 0) {
            // shiftDown decrements count on every call, and frontIndex while slot 0 is on the chain.
            shiftDown(0);
        }
        phase = 2;
    }

    /**
     * For each gap on the chain (gapMarks > 0) the ball after the gap and every following ball up
     * to the next gap are pulled backward, but only when the two balls facing each other across
     * the gap match, or one of them matches any kind; otherwise the combo on that ball is cleared.
     */
    private void pullGaps(int dt) {
        int first = firstActive();
        for (int i = first + 1; i < frontIndex; i++) {
            if (gapMarks[i] <= 0) {
                continue;
            }
            if (flags[i] != 9 && flags[i - 1] != 9
                    && kinds[i] != kinds[i - 1]) {
                combos[i] = 0;
                continue;
            }
            pullBack(i, dt);
            for (int j = i + 1; j < frontIndex && gapMarks[j] == 0; j++) {
                pullBack(j, dt);
            }
        }
    }

    private void pullBack(int idx, int dt) {
        // Backward pull rate is speed * dt >> 6, sixteen times the reverse drift; speed 4096 and
        // dt 50 give 3200.
        int amt = -((speed * dt) >> 6);
        shiftOffset(idx, amt);
        relaxForward(idx, dt);
    }

    private int firstActive() {
        // Parked slots always sit at the lowest indices with offset -1, so the first non-negative
        // offset marks the rearmost live ball; the result is frontIndex when every chain slot is
        // parked.
        int i = 0;
        while (i < frontIndex && offsets[i] < 0) {
            i++;
        }
        return i;
    }

    private boolean tryExit(int idx) {
        // A zero shift returns false only when the ball is past the end of a path with no
        // successor.
        if (shiftOffset(idx, 0)) {
            return false;
        }
        // The ball at idx and everything ahead of it on the chain leave together: their handles
        // are released and the first leaving ball is recorded for the exit effect.
        owner.levelMap.playHole(paths[idx]);
        for (int i = idx; i < frontIndex; i++) {
            if (handles[i] != -1) {
                GameEngine.getInstance().setLayer(handles[i], 2);
            }
        }
        exitKind = kinds[idx];
        exitFlag = flags[idx];
        exitPath = paths[idx];
        GameEngine.getInstance().restartSprite(exitSpriteA);
        // With idx 0 the whole chain has left, which ends the stage.
        if (idx <= 0) {
            LevelScreen.chainsHidden = true;
            owner.endRound(false);
        }
        boolean bossBall = kinds[idx] == 6;
        // Removes the leaving slots by copying the off-chain slots down over them; with idx 3 and
        // frontIndex 10, n is 7 and slot 10 moves to 3.
        int n = frontIndex - idx;
        for (int i = 0; i < n || frontIndex + i < count; i++) {
            offsets[idx + i] = offsets[frontIndex + i];
            paths[idx + i] = paths[frontIndex + i];
            kinds[idx + i] = kinds[frontIndex + i];
            states[idx + i] = states[frontIndex + i];
            handles[idx + i] = handles[frontIndex + i];
            counters[idx + i] = counters[frontIndex + i];
            launchYs[idx + i] = launchYs[frontIndex + i];
            flags[idx + i] = flags[frontIndex + i];
            gapMarks[idx + i] = gapMarks[frontIndex + i];
            combos[idx + i] = combos[frontIndex + i];
        }
        frontIndex -= n;
        count -= n;
        owner.refreshTargets();
        // Flag 16384 is set once, outside hard mode.
        if (!LevelScreen.hasFlag(16384) && !owner.isSpecialA) {
            LevelScreen.addFlag(16384);
        }
        // owner.onMove is skipped when no goal is set or the leaving ball is kind 6.
        if (moveLimit != -1 && !bossBall) {
            owner.onMove();
        }
        return true;
    }

    /**
     * Only the countdown state (2) consumes time.
     */
    private void countDown(int idx, int dt) { if (states[idx] == 2) counters[idx] -= dt; }

    /**
     * Keeps the slot's sprite on the ball's current screen position, including the interpolated
     * position while it flies in.
     */
    private void updateSlot(int idx) {
        if (handles[idx] != -1) {
            GameEngine.getInstance().moveSprite(handles[idx],
                xOf(idx), yOf(idx));
        }
    }

    /**
     * Pushes ball idx forward until it no longer overlaps ball idx-1, so it needs idx >= 1. First
     * it never lets the ball lag behind its predecessor on the same path, and moves it onto the
     * predecessor's path when it sits on the path just before. Then it steps 32 points at a time
     * while they overlap and refines with a halving search. Returns false when no move was needed.
     */
    private boolean relaxForward(int idx, int dt) {
        int prev = idx - 1;
        if (paths[idx] == paths[prev]) {
            if (offsets[idx] < offsets[prev]) {
                offsets[idx] = offsets[prev];
            }
        } else {
            if (paths[idx] == owner.levelMap.getLimb(paths[prev])
                    .parent) {
                paths[idx] = paths[prev];
                offsets[idx] = offsets[prev];
            }
        }
        int step = 1 << 17;
        int total = 0;
        boolean moved = true;
        while (moved && touches(idx, prev)) {
            moved = shiftOffset(idx, step);
            total += step;
        }
        if (total == 0) { return false; } else {
            while (step > 1) {  
                int half = step >> 1;  
                if (shiftOffset(idx, -half) && touches(idx, prev)) {
                    shiftOffset(idx, half);  
                    step = half;
                } else {
                    step -= half;
                    total -= half;
                }
            }
        }
        // A ball still flying in moves exactly half of the previous ball's pull; lastPull 800 with
        // a measured total of 2000 gives a shift of -1600, a net move of 400. Balls behind it that
        // now overlap are pushed back.
        if (states[idx] == 1 || states[idx] == 5) {
            int delta = (lastPull >> 1) - total;
            int modded = lastPull >> 1;
            boolean shifted = shiftOffset(idx, delta);
            total = modded;
            if (shifted) {
                int first = firstActive();
                for (int p = idx - 1; p >= first && touchesNext(p); p--) {
                    relaxBackward(p, dt);
                }
            }
        } else {
            // Any other ball moves at most 3 * speed * dt >> 8 per tick; speed 4096 and dt 50
            // give 2400.
            int maxPull = (3 * speed * dt) >> 8;
            if (total > maxPull) {
                shiftOffset(idx, maxPull - total);
                total = maxPull;
            }
        }
        // Stored so the next ball in the chain can take its share of this move.
        lastPull = total;
        return true;
    }

    /**
     * The reverse of relaxForward: pushes ball idx backward while it overlaps ball idx+1 and has not
     * gone below zero, refines forward by halving, then gives back any move above 3 * speed *
     * dt >> 10 so it recedes at that rate at most.
     */
    private void relaxBackward(int idx, int dt) {
        int next = idx + 1;
        int total = 0;
        boolean moved = false;
        int step = 1 << 17;
        while (offsets[idx] >= 0 && touches(idx, next)) {
            moved = true;
            shiftOffset(idx, -step);
            total += step;
        }
        if (!moved) { return; }
        step = 1 << 17;
        while (step > 1) {  
            int half = step >> 1;  
            shiftOffset(idx, half);  
            if (offsets[idx] < 0 || !touches(idx, next)) {
                total -= half;
                step -= half;
                continue;
            }
            shiftOffset(idx, -half);  
            step = half;
        }
        int nudge = (3 * speed * dt) >> 10;
        if (total > nudge) {
            shiftOffset(idx, total - nudge);  
        }
    }

    /**
     * Contact test between a ball and the one ahead of it, on the baseX/baseY tables with each ball's
     * width as radius.
     */
    private boolean touchesNext(int idx) {
        return MathUtil.overlaps(baseXAt(idx + 1), baseYAt(idx + 1), widthAt(idx + 1),
                baseXAt(idx), baseYAt(idx), widthAt(idx));
    }

    private boolean touches(int a, int b) {
        return MathUtil.overlaps(baseXAt(a), baseYAt(a), widthAt(a),
                baseXAt(b), baseYAt(b), widthAt(b));
    }

    /**
     * Tests against the drawX/drawY tables with the caller's radius; hitTestKind instead takes the
     * radius from the frame 0 width of pool[kind].
     */
    private boolean hitTest(int idx, int ox, int oy, int rad) {
        return MathUtil.overlaps(xAt(idx), yAt(idx), widthAt(idx), ox, oy, rad);
    }

    private boolean hitTestKind(int idx, int ox, int oy, int kind) {
        int x = xAt(idx);
        int y = yAt(idx);
        int w = widthAt(idx);
        pool[kind].setFrame(0);
        return MathUtil.overlaps(x, y, w, ox, oy,
                pool[kind].getWidth() << 12);
    }

    /**
     * State 3 keeps the ball in place until the new sprite's animation ends, after which advance
     * retires it.
     */
    private void markWaiting(int idx) {
        states[idx] = 3;
        handles[idx] = GameEngine.getInstance().createSprite(196654,
            xOf(idx), yOf(idx));
    }

    /**
     * Finds the run of same-kind balls around idx and starts removing it when it has at least
     * three. A ball matching any kind takes its kind from the first ordinary ball ahead when that
     * ball and the one after it agree, otherwise from the nearest ordinary ball behind, or 0 when
     * there is none.
     */
    private void matchRun(int idx) {
        int kind = kinds[idx];
        int rKind = kind;
        int left;
        int right;
        if (idx < frontIndex) {
            int first = firstActive();
            // p is the lowest index the leftward scan may reach.
            int p = first > 0 ? first - 1 : first;
            if (flags[idx] == 9) {
                int i;
                for (i = idx + 1; i < frontIndex && flags[i] == 9; i++) {
                }
                if (i < frontIndex - 1 && kinds[i] == kinds[i + 1]) {
                    rKind = kinds[i];
                } else {
                    for (i = idx - 1; i >= p && flags[i] == 9; i--) {
                    }
                    if (i < p) {
                        rKind = 0;
                    } else {
                        rKind = kinds[i];
                    }
                }
            }
            for (left = idx; left > p && sameKind(left - 1, rKind); left--) {
            }
            for (right = idx; right < frontIndex - 1
                    && sameKind(right + 1, rKind); right++) {
            }
        } else {
            // Off the chain, the scan is limited to slots on the same path as idx, and the kind is
            // resolved only for a slot whose flag is 9.
            if (flags[idx] == 9) {
                int i;
                for (i = idx + 1; i < count && paths[i] == paths[idx] && flags[i] == 9; i++) {
                }
                if (i < count - 1
                        && paths[i] == paths[idx] && paths[i] == paths[i + 1]
                        && kinds[i] == kinds[i + 1]) {
                    rKind = kinds[i];
                } else {
                    for (i = idx - 1; i >= frontIndex && paths[i] == paths[idx]
                            && flags[i] == 9; i--) {
                    }
                    if (i >= frontIndex && paths[i] == paths[idx]) {
                        rKind = kinds[i];
                    } else {
                        rKind = 0;
                    }
                }
            }
            for (left = idx; left > frontIndex && paths[left - 1]
                    == paths[idx] && sameKind(left - 1, rKind); left--) {
            }
            for (right = idx; right < count - 1
                    && paths[right + 1] == paths[idx]
                    && sameKind(right + 1, rKind); right++) {
            }
        }
        int run = (right - left) + 1;
        // The ball at idx scores (state 4, with the run length) while the others count down 100
        // per index of distance, so they burst outward in order; for left 4, idx 6, right 8 the
        // countdowns are 200, 100, 100 and 200. Balls matching any kind take the resolved kind.
        if (run >= 3) {
            for (int i = left; i <= right; i++) {
                if (i == idx) {
                    states[i] = 4;
                    counters[i] = run;
                    handles[i] = GameEngine.getInstance().createSprite(196654,
                            xOf(i), yOf(i));
                } else {
                    states[i] = 2;
                    counters[i] = Math.abs(idx - i) * 100;
                    combos[i] = combos[idx];
                }
                gapMarks[i] = 0;
                if (flags[i] == 9) {
                    kinds[i] = rKind;
                }
            }
        } else if (states[idx] == 1) {
            combos[idx] = 0;
            clearSlot(idx);
        } else {
            combos[idx] = 0;
        }
    }

    /**
     * A slot flagged 9 matches any kind.
     */
    private boolean sameKind(int idx, int kind) {
        return kinds[idx] == kind || flags[idx] == 9;
    }

    private void clearSlot(int idx) {
        states[idx] = 0;
        handles[idx] = -1;
    }

    /**
     * Removes the ball with effects and a drop, then marks the ball now at idx as sitting behind a
     * gap.
     */
    private void retire(int idx) {
        int ex = xOf(idx);
        int ey = yOf(idx);
        if (flags[idx] != -1) {
            ParticleSystem.getInstance().spawnBurst(ex, ey);
        }
        ParticleSystem.getInstance().spawnEffect(ex, ey, 5 + kinds[idx]);
        int combo = combos[idx];
        int origCombo = combo;
        int flag = flags[idx];
        int type = kinds[idx];
        shiftDown(idx);
        owner.activatePowerUp(flag, new int[] { ex, ey, type });
        owner.refreshTargets();
        owner.killCount++;
        owner.retryCount++;
        // The gap mark (gapMarks 2) lets pullGaps pull the front part back; the combo on that
        // ball goes 0 to 2, then 3, 4 and so on.
        if (idx < frontIndex && idx > 0) {
            if (!isRemoving(idx)) {
                gapMarks[idx] = 2;
                combo = combo == 0 ? 2 : combo + 1;
            }
            combos[idx] = combo;
        }
        // If the ball that was just behind the gap has the same kind, it starts removing too, its
        // sprite is fast-forwarded to 100 before its end, and 100 times the earlier combo (or 100
        // with no combo) is added.
        if (idx > firstActive()) {
            idx--;
            if (type == kinds[idx] && !isRemoving(idx)) {
                markWaiting(idx);
                Sprite2 sprite = GameEngine.getInstance()
                        .getSprite(handles[idx]);
                sprite.setTime(sprite.getDuration() - 100);
                combos[idx] = origCombo;
                int points = origCombo > 0 ? origCombo * 100 : 100;
                LevelScreen.addScore(points);
            }
        }
    }

    /**
     * States 2, 3 and 4 mean removal is already under way; isActive is the exact negation.
     */
    private boolean isRemoving(int idx) {
        return states[idx] == 3 || states[idx] == 4
                || states[idx] == 2;
    }

    /**
     * Closes the gap at idx by copying every later slot down one place; frontIndex drops too when
     * idx is on the main chain.
     */
    private void shiftDown(int idx) {
        for (int i = idx + 1; i < count; i++) {
            offsets[i - 1] = offsets[i];
            paths[i - 1] = paths[i];
            kinds[i - 1] = kinds[i];
            states[i - 1] = states[i];
            handles[i - 1] = handles[i];
            counters[i - 1] = counters[i];
            launchYs[i - 1] = launchYs[i];
            flags[i - 1] = flags[i];
            gapMarks[i - 1] = gapMarks[i];
            combos[i - 1] = combos[i];
        }
        count--;
        if (idx < frontIndex) frontIndex--;
    }

    /**
     * Only plain balls (flag -1) from the rearmost live one upward are considered.
     */
    public final boolean hasKind(int kind) {
        boolean found = false;
        int first = firstActive();
        for (int i = first; i < count; i++) {
            if (flags[i] != -1) {
                continue;
            }
            if (kind == kinds[i]) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Puts the slot at offset 0 of the default path at rest with no handle. When puffSprite and
     * tailSprite are different ids, it restarts puffSprite while under the spawn limit, sets dirty and
     * restarts tailSprite playing forwards.
     */
    private void resetSlot(int idx) {
        offsets[idx] = 0;
        paths[idx] = startPath;
        states[idx] = 0;
        if (puffSprite != tailSprite) {
            if (spawned < spawnLimit) {
                GameEngine.getInstance().restartSprite(puffSprite);
            }
            dirty = true;
            GameEngine.getInstance().getSprite(tailSprite)
                    .setReversed(false);
            GameEngine.getInstance().restartSprite(tailSprite);
        }
        handles[idx] = -1;
    }

    /**
     * The kind changes only when the countdown runs out, so several spawns in a row share a kind.
     * The new countdown is a random value below 7 - 6 * difficulty / 100 (difficulty 60 gives 7 -
     * 3 = 4), and the new kind is rerolled until it differs from the last whenever more than one
     * kind is allowed.
     */
    private void prepareNext() {
        rollCountdown--;
        if (rollCountdown < 0) {
            rollCountdown = 7 - 6 * difficulty / 100;
            rollCountdown = MathUtil.random(rollCountdown);
            int n = lastRoll;
            while (kindsInPlay > 1 && n == lastRoll) {
                n = MathUtil.random(kindsInPlay);
            }
            lastRoll = n;
        }
        nextKind = lastRoll;
        // No flag is chosen while slot 0 on the chain already carries one; hard mode also rules
        // out flags 1 and 8.
        if (frontIndex > 0 && flags[0] != -1) { nextFlag = -1; } else {
            nextFlag = owner.pickPowerUp(owner.getLevel());
            if (owner.isSpecialA && (nextFlag == 1 || nextFlag == 8)) {
                nextFlag = -1;
            }
        }
    }

    /**
     * New balls always enter at index 0, the back of the main chain.
     */
    private void spawn(int primary, int type) {
        insertAt(0, true);
        kinds[0] = primary;
        resetSlot(0);
        flags[0] = type;
        gapMarks[0] = 0;
        combos[0] = 0;
    }

    /**
     * Opens a gap at idx by moving every slot from idx up one place; frontIndex grows only when
     * the slot joins the main chain.
     */
    private void insertAt(int idx, boolean inChain) {
        for (int i = count - 1; i >= idx; i--) {
            offsets[i + 1] = offsets[i];
            paths[i + 1] = paths[i];
            kinds[i + 1] = kinds[i];
            states[i + 1] = states[i];
            handles[i + 1] = handles[i];
            counters[i + 1] = counters[i];
            launchYs[i + 1] = launchYs[i];
            flags[i + 1] = flags[i];
            gapMarks[i + 1] = gapMarks[i];
            combos[i + 1] = combos[i];
        }
        count++;
        if (inChain) {
            ++frontIndex;
        }
    }

    public final void render() {
        GameEngine eng = GameEngine.getInstance();
        // While either exit animation runs, the leaving ball is drawn at the last point of its
        // path (length >> 12 is the index of that point), using pool[0] for a ball that matches
        // any kind.
        if (exitKind != -1) {
            if (!eng.isDone(exitSpriteA) || !eng.isDone(exitSpriteB)) {
                Limb ref = owner.levelMap
                        .getLimb(exitPath);
                int rx = ref.drawX[ref.length >> 12] >> 12;
                int ry = ref.drawY[ref.length >> 12] >> 12;
                int p = exitKind;
                if (exitFlag == 9) {
                    p = 0;
                }
                pool[p].setFrame(exitFlag == -1 ? 0 : 1);
                pool[p].draw(rx, ry);
                if (exitFlag != -1) { owner.drawPowerUpIcon(exitFlag, rx, ry); }
                if (!eng.isDone(exitSpriteA)) {
                    eng.getSprite(exitSpriteA).draw(
                        rx, ry);
                } else if (!eng.isDone(exitSpriteB)) {
                    eng.getSprite(exitSpriteB).draw(
                        rx, ry);
                }
            }
        }

        Batch g = Screen.getBatch();
        
        // Finds the live ball nearest the level centre among those above it and within half a ball
        // width horizontally; aimTopY keeps its y and stays 0 when none is found.
        int nearest = Integer.MAX_VALUE;
        int halfWidth = pool[0].getWidth() >> 1;
        short aimTopY = 0;

        for (int i = 0; i < count; i++) {
            if (!isLive(i)) {
                continue;
            }
            xs[i] = (short) xOf(i);
            ys[i] = (short) yOf(i);

            if (ys[i] >= owner.levelMap.getHomeY()) {
                continue;
            }

            int dx = Math.abs(xs[i]
                    - owner.levelMap.getHomeX());
            if (dx >= halfWidth) {
                continue;
            }

            int dy = Math.abs(ys[i]
                    - owner.levelMap.getHomeY());
            int dist = dx * dx + dy * dy;
            if (dist < nearest) {
                nearest = dist;
                aimTopY = ys[i];
            }
        }

        pool[0].setFrame(0);
        
        // Positions the cursor sprite at every step from the centre up to that ball, inside a clip
        // column one sprite wide, then restores the full-screen clip.
        if (aimTopY > 0) {
            int scx = owner.levelMap.getHomeX();
            int scy = owner.levelMap.getHomeY();
            int step = GameEngine.getInstance()
                    .getSprite(owner.aimSpriteId).getStep(); 
            int sprSize = GameEngine.getInstance()
                    .getSprite(owner.aimSpriteId)
                    .getHeight();

            g.setClip(
                scx - (sprSize >> 1),
                aimTopY,
                sprSize,
                scy - aimTopY
            );

            int drawY = scy;
            while (drawY >= aimTopY) {
                GameEngine.getInstance()
                        .getSprite(owner.aimSpriteId)
                        .draw(scx, drawY);
                drawY -= step;
            }

            g.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
        }

        // Uses the xs and ys computed in the first loop; a ball matching any kind is drawn with
        // pool[0], and frame 1 marks a flagged ball.
        for (int i = 0; i < count; i++) {
            if (!isLive(i)) {
                continue;
            }

            short drawX = xs[i];
            short drawY = ys[i];

            if (!MathUtil.withinRange(drawX, drawY,
                    cullMargin)) {
                continue;
            }

            int kind = kinds[i];
            if (flags[i] == 9) {
                kind = 0;
            }

            pool[kind].setFrame(flags[i] == -1 ? 0 : 1);
            pool[kind].draw(drawX, drawY);

            if (flags[i] != -1) {
                owner.drawPowerUpIcon(flags[i], drawX, drawY);
            }
        }
        
        // tailSprite follows the rearmost live ball once the chain has moved in (dirty), and
        // otherwise sits at the start of the default path.
        if (frontIndex > 0) {
            if (!eng.isDone(tailSprite)) {
                int last = firstActive();
                if (last < frontIndex) {
                    if (dirty) {
                        int vx = xOf(last);
                        int vy = yOf(last);
                        eng.getSprite(tailSprite).draw(
                            vx, vy);
                    } else {
                        Limb ref = owner.levelMap
                                .getLimb(startPath);
                        int rx = ref.drawX[0] >> 12;
                        int ry = ref.drawY[0] >> 12;
                        eng.getSprite(tailSprite).draw(
                            rx, ry);
                    }
                }
            }
        }
        
        if (!eng.isDone(puffSprite)) {
            Limb ref = owner.levelMap
                    .getLimb(startPath);
            int rx = ref.drawX[0] >> 12;
            int ry = ref.drawY[0] >> 12;
            eng.getSprite(puffSprite).draw(
                rx, ry);
        }
    }

    /**
     * Parked slots have offset -1 and are neither drawn nor moved.
     */
    private boolean isLive(int idx) {
        return offsets[idx] >= 0;
    }

    /**
     * A flying ball is interpolated from its launch point toward its place on the path by the
     * sprite's elapsed time over its duration; from 100 to 200 (fixed point) at 250 of 500 gives
     * 150. The result is in whole pixels.
     */
    private int xOf(int idx) {
        int x;
        switch (states[idx]) {
        case 1:
        case 5:
            Sprite2 launch = GameEngine.getInstance()
                    .getSprite(handles[idx]);
            int pos = launch.getElapsed();
            int max = launch.getDuration();
            x = counters[idx]
                    + ((xAt(idx) - counters[idx]) * pos) / max;
            break;
        default:
            x = xAt(idx);
            break;
        }
        return x >> 12;
    }

    private int yOf(int idx) {
        int y;
        switch (states[idx]) {
        case 1:
        case 5:
            Sprite2 launch = GameEngine.getInstance()
                    .getSprite(handles[idx]);
            int pos = launch.getElapsed();
            int max = launch.getDuration();
            y = launchYs[idx]
                    + ((yAt(idx) - launchYs[idx]) * pos) / max;
            break;
        default:
            y = yAt(idx);
            break;
        }
        return y >> 12;
    }

    /**
     * Samples the segment from source to target at half the width of kind shotKind and inserts a
     * ball of that kind at the first live ball touched; a width of 16 gives a step of 8, so a
     * distance of 80 is tested at 11 points, starting at the source.
     */
    public final boolean probeLine(int sx, int sy, int tx, int ty,
                                   int shotKind, boolean wild) {
        long dist = MathUtil.distance(tx - sx, ty - sy);
        if (dist == 0) {
            return false;
        }
        long step = ballWidth(shotKind) / 2;
        for (int i = (int) (dist / step); i >= 0; i--) {
            int px = (int) (
                tx + ((sx - tx) * i * step / dist));
            int py = (int) (
                ty + ((sy - ty) * i * step / dist));
            if (probeStep(px, py, wild, shotKind)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A hit on the main chain inserts the new ball just ahead of the hit ball; off the chain it
     * goes before it. The new slot copies the hit ball's path and offset, flies in from (px, py)
     * and is flagged 9 when wild is set, otherwise -1.
     */
    private boolean probeStep(int px, int py, boolean wild,
                               int shotKind) {
        for (int i = firstActive(); i < count; i++) {
            if (!isActive(i) || !hitTestKind(i, px, py,
                    shotKind)) {
                continue;
            }
            int insertAt = i;
            int sourceOffset = offsets[i];
            byte sourcePath = paths[i];
            boolean onChain = insertAt < frontIndex;
            if (onChain) {
                insertAt++;
            }
            insertAt(insertAt, onChain);
            offsets[insertAt] = sourceOffset;
            paths[insertAt] = sourcePath;
            kinds[insertAt] = shotKind;
            states[insertAt] = 1;
            handles[insertAt] = GameEngine.getInstance()
                    .createSprite(196636,
                            px, py);
            counters[insertAt] = px;
            launchYs[insertAt] = py;
            gapMarks[insertAt] = 0;
            combos[insertAt] = 0;
            if (wild) {
                flags[insertAt] = 9;
            } else {
                flags[insertAt] = -1;
            }
            return true;
        }
        return false;
    }

    /**
     * Works like probeStep but inserts kind 6 in state 5, testing with the width of the last pool
     * entry.
     */
    public final boolean tryInsert(int px, int py) {
        int last = pool.length - 1;
        int rad = pool[last].getWidth() << 12;
        for (int i = firstActive(); i < count; i++) {
            if (!isActive(i) || !hitTest(i, px, py, rad)) {
                continue;
            }
            int sourceOffset = offsets[i];
            byte sourcePath = paths[i];
            int insertAt = i;
            boolean onChain = insertAt < frontIndex;
            if (onChain) {
                insertAt++;
            }
            insertAt(insertAt, onChain);
            offsets[insertAt] = sourceOffset;
            paths[insertAt] = sourcePath;
            kinds[insertAt] = 6;
            states[insertAt] = 5;
            handles[insertAt] = GameEngine.getInstance()
                    .createSprite(196636,
                            px, py);
            counters[insertAt] = px;
            launchYs[insertAt] = py;
            gapMarks[insertAt] = 0;
            combos[insertAt] = 0;
            flags[insertAt] = -1;
            return true;
        }
        return false;
    }

    /**
     * Walks the segment the same way as probeLine with the width of pool[0] and returns the kind
     * of the first active ball touched, or -1248 when nothing is touched or the segment has zero
     * length.
     */
    public final int findHit(int sx, int sy, int tx, int ty, int unused) {
        long dist = MathUtil.distance(tx - sx, ty - sy);
        if (dist == 0) {
            return -1248;
        }
        long step = ballWidth(0) / 2;
        for (int i = (int) (dist / step); i >= 0; i--) {
            int x = (int) (
                tx + ((sx - tx) * i * step / dist));
            int y = (int) (
                ty + ((sy - ty) * i * step / dist));
            for (int j = firstActive(); j < count; j++) {
                if (isActive(j)
                        && hitTestKind(j, x, y, 0)) {
                    return kinds[j];
                }
            }
        }
        return -1248;
    }

    /**
     * On the first touch the incoming velocity (oldX, oldY) is reflected about the line from the
     * contact point to the ball centre, b = v - 2n(v·n)/|n|²; v = (10, 0) with n = (-5, 0) gives
     * (-10, 0). The touched ball and its neighbours, those still active, are set to waiting, and
     * with stunned they are first checked for matches. Returns {bx, by, x, y}, or null.
     */
    public final int[] hitPath(int oldX, int oldY, int curX, int curY,
                               int destX, int destY, int rad, boolean stunned) {
        long dist = MathUtil.distance(destX - curX, destY - curY);
        if (dist == 0) {
            return null;
        }
        long step = rad / 2;
        int[] out = null;
        for (int i = (int) (dist / step); i >= 0; i--) {
            int x = (int) (
                destX + ((curX - destX) * i * step / dist));
            int y = (int) (
                destY + ((curY - destY) * i * step / dist));
            for (int j = firstActive(); j < count; j++) {
                if (!isActive(j) || !hitTest(j, x, y, rad)) {
                    continue;
                }
                long normalX = xAt(j) - x;
                long normalY = yAt(j) - y;
                long normalLength = MathUtil.distance(normalX, normalY);
                // reflect the velocity about the collision normal
                long proj = (oldX * normalX + oldY * normalY) / normalLength;
                int bx = (int) (oldX - 2L * normalX * proj / normalLength);
                int by = (int) (oldY - 2L * normalY * proj / normalLength);
                int first = firstActive();
                if (stunned) {
                    if (j > first && isActive(j - 1)) {
                        matchRun(j - 1);
                    }
                    if (isActive(j)) {
                        matchRun(j);
                    }
                    if (j < count - 1 && isActive(j + 1)) {
                        matchRun(j + 1);
                    }
                }
                if (j > first && isActive(j - 1)) {
                    markWaiting(j - 1);
                }
                if (isActive(j)) {
                    markWaiting(j);
                }
                if (j < count - 1 && isActive(j + 1)) {
                    markWaiting(j + 1);
                }
                out = new int[] { bx, by, x, y };
                break;
            }
            if (out != null) {
                return out;
            }
        }
        return null;
    }

    /**
     * Same walk as hitPath but only sets the first touched ball to waiting, with no bounce.
     */
    public final boolean hitLine(int oldX, int oldY, int curX, int curY,
                                 int destX, int destY, int rad) {
        long dist = MathUtil.distance(destX - curX, destY - curY);
        if (dist == 0) {
            return false;
        }
        long step = rad / 2;
        for (int i = (int) (dist / step); i >= 0; i--) {
            int nx = (int) (
                destX + ((curX - destX) * i * step / dist));
            int ny = (int) (
                destY + ((curY - destY) * i * step / dist));
            if (hitLineStep(nx, ny, rad)) {
                return true;
            }
        }
        return false;
    }

    private boolean hitLineStep(int x, int y, int rad) {
        for (int i = firstActive(); i < count; i++) {
            if (isActive(i) && hitTest(i, x, y, rad)) {
                markWaiting(i);
                return true;
            }
        }
        return false;
    }

    private boolean isActive(int idx) {
        int state = states[idx];
        return !(state == 3 || state == 4 || state == 2);
    }

    /**
     * Linear interpolation between two path points: the high bits of the offset are the point
     * index and the low 12 bits the fraction. Offset (5 << 12) + 2048 between drawX[5] = 100 and
     * drawX[6] = 140 gives 100 + 40 * 2048 >> 12 = 120.
     */
    private int xAt(int idx) {
        currentLimb = owner.levelMap.getLimb(paths[idx]);
        int base = currentLimb.drawX[offsets[idx] >> 12];
        int frac = offsets[idx] & 0xFFF;
        return base + ((currentLimb.drawX[(offsets[idx] >> 12)
                + 1] - base) * frac >> 12);
    }

    private int yAt(int idx) {
        currentLimb = owner.levelMap.getLimb(paths[idx]);
        int base = currentLimb.drawY[offsets[idx] >> 12];
        int frac = offsets[idx] & 0xFFF;
        return base + ((currentLimb.drawY[(offsets[idx] >> 12)
                + 1] - base) * frac >> 12);
    }

    private int baseXAt(int idx) {
        currentLimb = owner.levelMap.getLimb(paths[idx]);
        int base = currentLimb.baseX[offsets[idx] >> 12];
        int frac = offsets[idx] & 0xFFF;
        return base + ((currentLimb.baseX[(offsets[idx] >> 12)
                + 1] - base) * frac >> 12);
    }

    private int baseYAt(int idx) {
        currentLimb = owner.levelMap.getLimb(paths[idx]);
        int base = currentLimb.baseY[offsets[idx] >> 12];
        int frac = offsets[idx] & 0xFFF;
        return base + ((currentLimb.baseY[(offsets[idx] >> 12)
                + 1] - base) * frac >> 12);
    }

    /**
     * Only entries below kindsInPlay, plus the last one when owner.isSpecialB is set, are loaded; the others
     * stay null.
     */
    private void loadBallSprites() {
        pool = new Sprite2[ballSpriteIds.length];
        for (int i = 0; i < kindsInPlay; i++) {
            pool[i] = new Sprite2(ballSpriteIds[i]);
        }
        if (owner.isSpecialB) {
            pool[pool.length - 1] = new Sprite2(
                    ballSpriteIds[pool.length - 1]);
        }
    }

    /**
     * The ball's width in fixed point serves as its collision radius; frame 1 is used for flagged
     * balls.
     */
    private int widthAt(int idx) {
        pool[kinds[idx]]
                .setFrame(flags[idx] == -1 ? 0 : 1);
        return pool[kinds[idx]].getWidth() << 12;
    }

    /**
     * Picks a kind from one of the first ten slots, parked ones included, retrying up to ten times
     * to avoid kind 6; it falls back to a random kind in play (below kindsInPlay) when the chain is
     * empty or only kind 6 was drawn.
     */
    public final int pickKind() {
        if (count == 0) {
            return MathUtil.random(kindsInPlay);
        }
        int maxIdx = count > 10 ? 10 : count;
        int idx = MathUtil.random(maxIdx);
        int tries = 10;
        while (tries > 0 && kinds[idx] == 6) {
            idx = MathUtil.random(maxIdx);
            tries--;
        }
        if (kinds[idx] == 6) {
            return MathUtil.random(kindsInPlay);
        }
        return kinds[idx];
    }

    public static int ballWidth(int kind) {
        pool[kind].setFrame(0);
        return (pool[kind].getWidth() << 12);
    }

    public final void activateSlow() {
        // Counts down by dt in advance; while positive the forward push is halved.
        slowLeft = 10000;
    }

    public final boolean isSlowed() {
        return slowLeft > 0;
    }

    public final boolean isReversed() {
        return reverseLeft > 0;
    }

    public final void activateReverse() {
        // Counts down by dt in advance; while positive the chain runs backwards.
        reverseLeft = 6666;
    }

    /**
     * Every live ball within threshold of the point takes the new kind.
     */
    public final void assignKind(int x, int y, int kind) {
        for (int i = firstActive(); i < count; i++) {
            if (MathUtil.overlaps(x, y, threshold, xAt(i),
                    yAt(i), widthAt(i))) {
                kinds[i] = kind;
            }
        }
    }

    public final void removeKind(int kind) {
        lastChosen = kind;
        int score = 0;
        int first = firstActive();
        // Runs downward so retire's shiftDown does not skip the next candidate; each removed ball
        // is worth 100.
        for (int i = count - 1; i >= first; i--) {
            if (kinds[i] != lastChosen) {
                continue;
            }
            retire(i);
            score += 100;
        }
        LevelScreen.addScore(score);
    }

    public final void clearAt(int tx, int ty) {
        int score = 0;
        int first = firstActive();
        // Uses the baseX/baseY position and EntityManager.bombSize; score is added only when something was
        // removed.
        for (int i = count - 1; i >= first; i--) {
            if (MathUtil.overlaps(tx, ty, EntityManager.bombSize,
                    baseXAt(i), baseYAt(i), widthAt(i))) {
                retire(i);
                score += 100;
            }
        }
        if (score > 0) {
            LevelScreen.addScore(score);
        }
    }

    public final void resetEffects() {
        reverseLeft = 0;
        slowLeft = 0;
    }

    /**
     * Moves a ball along its path and carries it onto the next path when it passes the end, or
     * onto the previous path when it drops below zero, unless it is on the first path. Returns
     * false, leaving the offset past the end, only when the path has no successor. Length 50 << 12
     * with offset 49 << 12 plus 3 << 12 leaves 2 << 12 on the next path.
     */
    private boolean shiftOffset(int idx, int delta) {
        currentLimb = owner.levelMap.getLimb(paths[idx]);
        offsets[idx] += delta;
        if (offsets[idx] >= currentLimb.length) {
            if (currentLimb.childCount != 0) {
                offsets[idx] -= currentLimb.length;
                paths[idx] = (byte) currentLimb.selectedChild();
            } else {
                return false;
            }
        } else if (offsets[idx] < 0 && !currentLimb.root) {
            paths[idx] = (byte) currentLimb.parent;
            offsets[idx] += owner.levelMap.getLimb(paths[idx]).length;
        }
        return true;
    }

    /**
     * Rebuilds the slot order after paths change. It lists the paths reachable from startLimb,
     * counts the slots on them as the main chain, swaps those slots to the low indices, sorts both
     * parts by path position and resets frontIndex.
     */
    public final void recount() {
        Limb cur = startLimb;
        int n = startLimb.chainLength(startLimb);
        int chain = 0;
        int[] ids = new int[n];
        for (int i = 0; i < n; i++) {
            ids[i] = cur.id;
            if (cur.selectedChild() != -1) {
                cur = owner.levelMap.getLimb(cur.selectedChild());
            }
        }
        for (int i = 0; i < count; i++) {
            boolean seen = false;
            for (int m = 0; m < n; m++) {
                if (paths[i] == ids[m]) {
                    seen = true;
                    break;
                }
            }
            if (seen) {
                chain++;
            }
        }
        for (int i = 0; i < chain; i++) {
            boolean seen = false;
            for (int m = 0; m < n; m++) {
                if (paths[i] == ids[m]) {
                    seen = true;
                }
            }
            if (seen) {
                continue;
            }
            for (int m = chain; m < count; m++) {
                boolean inScan = false;
                for (int j = 0; j < n; j++) {
                    if (paths[m] == ids[j]) {
                        inScan = true;
                        break;
                    }
                }
                if (inScan) {
                    swapSlots(i, m);
                    break;
                }
            }
        }
        for (int i = chain - 1; i >= 0; i--) {
            for (int m = 0; m < i; m++) {
                if (isOrderedBefore(i, m)) {
                    swapSlots(i, m);
                }
            }
        }
        frontIndex = chain;
        for (int i = count - 1; i >= chain; i--) {
            for (int m = chain; m < i; m++) {
                if (isOrderedBefore(i, m)) {
                    swapSlots(i, m);
                }
            }
        }
    }

    /**
     * Same path compares offsets; on adjacent paths the one on the earlier path comes first;
     * unrelated paths report false, so they keep their relative order.
     */
    private boolean isOrderedBefore(int a, int b) {
        if (paths[a] == paths[b]) {
            return offsets[a] < offsets[b];
        }
        if (owner.levelMap.getLimb(paths[a]).parent == paths[b]) {
            return false;
        }
        if (owner.levelMap.getLimb(paths[b]).parent == paths[a]) {
            return true;
        }
        return false;
    }

    /**
     * All ten per-slot arrays are swapped; xs and ys are left alone because render recomputes them
     * before use.
     */
    private void swapSlots(int a, int b) {
        int offset = offsets[a];
        offsets[a] = offsets[b];
        offsets[b] = offset;
        byte path = paths[a];
        paths[a] = paths[b];
        paths[b] = path;
        int kind = kinds[a];
        kinds[a] = kinds[b];
        kinds[b] = kind;
        int state = states[a];
        states[a] = states[b];
        states[b] = state;
        int handle = handles[a];
        handles[a] = handles[b];
        handles[b] = handle;
        int counter = counters[a];
        counters[a] = counters[b];
        counters[b] = counter;
        int launchY = launchYs[a];
        launchYs[a] = launchYs[b];
        launchYs[b] = launchY;
        int flag = flags[a];
        flags[a] = flags[b];
        flags[b] = flag;
        int gapMark = gapMarks[a];
        gapMarks[a] = gapMarks[b];
        gapMarks[b] = gapMark;
        int combo = combos[a];
        combos[a] = combos[b];
        combos[b] = combo;
    }

    public final int size() {
        return count;
    }

    /**
     * True when any slot from the rearmost live ball upward is on one of the paths listed in
     * li.children.
     */
    public final boolean usesChildPathOf(Limb li) {
        for (int i = firstActive(); i < count; i++) {
            for (int j = 0; j < li.childCount; j++) {
                if (paths[i] == li.children[j]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Places frame 0 of a pool entry at a screen position; static, so it works on the shared pool.
     */
    public static void drawBall(int kind, int x, int y) {
        pool[kind].setFrame(0);
        pool[kind].draw(x, y);
    }
}
