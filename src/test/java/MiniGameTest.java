/*
 * Starts the game, waits until it has loaded, and pauses it, so the tests drive LevelScreen,
 * Painter, EntityManager and GameView themselves through reflection on private fields and methods.
 * Helpers build a level by entering its ten load states, grow a chain until enough balls are live,
 * and load the mini game into a view as its script node does. Tests set ball kinds, states, paths
 * and offsets by hand, fire shots or press keys, step time in 40 ms updates, and check removals,
 * scores, path changes, losing, turning and saved progress.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import emu.MidletHarness;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Font;
import org.junit.BeforeClass;
import org.junit.Test;

/** The mini game's chain rules, through LevelScreen, Painter and Actor on the real level files. */
public class MiniGameTest {
    @BeforeClass
    public static void startEmulator() throws Exception {
        MidletHarness.startGame("DCColors.jad");
        while (Screen.getCountdown() == null || Screen.getCountdown().currentMenu == null) {
            Thread.sleep(20);                             // loaded: the app rests at the trial prompt
        }
        // Paused so that the tests below step time themselves.
        GameApp.instance.pauseApp();
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField finds only fields declared on the object's own class, not inherited
        // ones; setAccessible opens private ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static LevelScreen level(int n) {
        Label label = new Label(null, null, Font.getDefaultFont(), 0xFFFFFF, 0);
        LevelScreen ls = new LevelScreen(label, label);
        ls.setMode(0, n);
        // The load states are entered in order, 0 to 9, before restart puts the level at its
        // start.
        for (int i = 0; i < 10; i++) {
            ls.enterState(i);
        }
        ls.restart();
        return ls;
    }

    private static int intField(Object o, String name) throws Exception {
        // Reflection boxes an int field as Integer.
        return ((Integer) field(o, name)).intValue();
    }

    private static Object call(Object o, String name, int arg) throws Exception {
        // Only a method declared on the object's own class with one int parameter is found.
        Method m = o.getClass().getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        return m.invoke(o, arg);
    }

    /** Runs the first chain until n live balls are on it, closes spawning and gives the rearmost one. */
    private static int grow(Painter chain, int n) throws Exception {
        // Offsets are fixed point with 12 fraction bits: offset >> 12 indexes a path's draw
        // arrays, and a negative offset is a ball not yet on its path.
        int[] offsets = (int[]) field(chain, "offsets");
        int first = 0;
        for (int t = 0; t < 3000; t++) {
            chain.advance(40);
            GameEngine.getInstance().update(40);
            int front = intField(chain, "frontIndex");
            // first becomes the lowest index below frontIndex whose offset is not negative, so the
            // live balls are first to front - 1; with front 7 and offsets[0] and offsets[1]
            // negative, first is 2 and five are live.
            for (first = 0; first < front && offsets[first] < 0; first++) { }
            if (front - first >= n) {
                break;
            }
        }
        chain.close();                                    // no new balls from here on
        // Fails if 3000 steps of 40 ms never brought n balls onto the chain.
        assertTrue(intField(chain, "frontIndex") - first >= n);
        return first;
    }

    @Test
    public void shotMatchingTwoNeighboursRemovesThemAndScores() throws Exception {
        LevelScreen ls = level(0);
        Painter chain = ((Painter[]) field(ls, "chains"))[0];
        int[] offsets = (int[]) field(chain, "offsets");
        int first = grow(chain, 5);
        int front = intField(chain, "frontIndex");
        int[] kinds = (int[]) field(chain, "kinds");
        for (int i = first; i < front; i++) {
            // The two colour-0 balls first + 1 and first + 2 sit between colour-1 balls, so only
            // the shot can make them a run of three.
            kinds[i] = i == first + 1 || i == first + 2 ? 0 : 1;
        }
        int score = ((Integer) field(ls, "score")).intValue();
        byte[] paths = (byte[]) field(chain, "paths");
        Limb path = ls.levelMap.getLimb(paths[first + 2]);
        // The fired ball's target is ball first + 2's drawn point on its path.
        int x = path.drawX[offsets[first + 2] >> 12];
        int y = path.drawY[offsets[first + 2] >> 12];
        assertTrue(chain.probeLine(x, y - 4096, x, y, 0, false));   // a colour-0 ball fired at the pair
        // 100 steps of 40 ms give the removal four seconds of game time.
        for (int t = 0; t < 100; t++) {
            chain.advance(40);
            GameEngine.getInstance().update(40);
        }
        assertFalse(chain.hasKind(0));
        assertTrue(((Integer) field(ls, "score")).intValue() > score);
    }

    @Test
    public void stunnedShotLeavesATrailAndScoresTheRunItHits() throws Exception {
        ParticleSystem particles = ParticleSystem.getInstance();
        // Reset first so the spawned particle is the first record read below.
        particles.reset();
        particles.spawnTyped(10, 10, 0, 40, 4);           // the trail of a stunned shot
        int[] p = (int[]) field(particles, "particles");
        assertEquals(4, p[4]);
        assertTrue(p[5] > 0);

        LevelScreen ls = level(0);
        Painter chain = ((Painter[]) field(ls, "chains"))[0];
        int first = grow(chain, 9);
        int[] kinds = (int[]) field(chain, "kinds");
        for (int i = first; i < intField(chain, "frontIndex"); i++) {
            // Index i - first 4 to 6 gets kind 0, the rest alternate by parity: 0 1 0 1 0 0 0 1 0,
            // so the run of three is fenced by kind-1 balls at 3 and 7.
            kinds[i] = i >= first + 4 && i <= first + 6 ? 0 : (i - first) % 2;   // one run of three
        }
        byte[] paths = (byte[]) field(chain, "paths");
        int[] offsets = (int[]) field(chain, "offsets");
        Limb path = ls.levelMap.getLimb(paths[first + 4]);
        int x = path.drawX[offsets[first + 4] >> 12];
        int y = path.drawY[offsets[first + 4] >> 12];
        int score = intField(ls, "score");
        assertTrue(chain.hitPath(0, 4096, x, y - 4096, x, y, 4096, true) != null);
        for (int t = 0; t < 100; t++) {
            chain.advance(40);
            GameEngine.getInstance().update(40);
        }
        assertEquals("the hit run scores 100 beside the 100 of a removal", score + 200, intField(ls, "score"));
    }

    @Test
    public void chainOfBossBallsOffersOnlyKindsInPlay() throws Exception {
        Painter chain = ((Painter[]) field(level(0), "chains"))[0];
        grow(chain, 1);
        java.util.Arrays.fill((int[]) field(chain, "kinds"), 6);   // only balls the boss dropped
        // Fifty picks, each checked through ballWidth, so a pick of a kind that was never loaded
        // has many chances to show.
        for (int i = 0; i < 50; i++) {
            Painter.ballWidth(chain.pickKind());            // the width of a kind that was never loaded fails
        }
    }

    @Test
    public void levelWithAnInactivePathFirstGetsAChainPerActivePath() throws Exception {
        Label label = new Label(null, null, Font.getDefaultFont(), 0xFFFFFF, 0);
        LevelScreen ls = new LevelScreen(label, label);
        ls.setMode(0, 2);
        for (int i = 0; i < 10; i++) {
            ls.enterState(i);
            // Cleared right after state 4, before the later states make the chains, so only path 1
            // gets one.
            if (i == 4) {
                ls.levelMap.getLimb(0).root = false;      // path 0 is fed by another, path 1 starts a chain
            }
        }
        Painter[] chains = (Painter[]) field(ls, "chains");
        assertEquals(1, chains.length);
        // startPath is a byte field, boxed as Byte.
        assertEquals(1, ((Byte) field(chains[0], "startPath")).intValue());
    }

    @Test
    public void ballsOffTheChainKeepTheirKindsCountAndNeighbours() throws Exception {
        LevelScreen ls = level(2);
        Painter chain = ((Painter[]) field(ls, "chains"))[0];
        int first = grow(chain, 5);
        int front = intField(chain, "frontIndex");
        // Before the change every ball up to frontIndex is counted.
        assertEquals(front, intField(chain, "count"));
        int[] kinds = (int[]) field(chain, "kinds");
        int[] states = (int[]) field(chain, "states");
        int[] handles = (int[]) field(chain, "handles");
        Field frontIndex = Painter.class.getDeclaredField("frontIndex");
        frontIndex.setAccessible(true);
        frontIndex.setInt(chain, front - 3);              // the three leading balls are off the chain
        kinds[front - 3] = 0;
        kinds[front - 2] = 0;
        kinds[front - 1] = 1;
        call(chain, "matchRun", front - 1);              // a plain ball of another kind lands behind them
        // Two kind-0 balls followed by a kind-1 ball make no run, so none of the three is marked.
        assertEquals(0, states[front - 3] + states[front - 2] + states[front - 1]);

        states[front - 1] = 3;
        handles[front - 1] = -1;
        // Removing an off-chain ball lowers count by one but leaves frontIndex where it was.
        call(chain, "retire", front - 1);                 // an off-chain ball is removed
        assertEquals(front - 3, intField(chain, "frontIndex"));
        assertEquals(front - 1, intField(chain, "count"));

        int[] offsets = (int[]) field(chain, "offsets");
        byte[] paths = (byte[]) field(chain, "paths");
        // An offset equal to the path's length puts the ball at its path's end.
        offsets[front - 3] = ls.levelMap.getLimb(paths[front - 3]).length;   // at the hole
        paths[front - 2] = 1;                            // the next one is on the other path
        offsets[front - 2] = 0;
        // After one step the count falls by one more, and ball front - 3 is now on path 1.
        chain.advance(40);
        assertEquals(front - 2, intField(chain, "count"));
        assertEquals(1, paths[front - 3]);
    }

    @Test
    public void shotStandingStillOrStartingOnALinkWallIsHandled() throws Exception {
        LevelScreen ls = level(9);                        // a level with a link wall
        EntityManager items = (EntityManager) field(ls, "board");
        // A shot that does not move, at the origin, hits nothing.
        assertFalse(items.hitsItem(0, 0, 0, 0, 4096, 0));
        int x = items.getDrawX()[0];
        int y = items.getDrawY()[0];
        // A shot that starts on the first item's own drawn point counts as a hit.
        assertTrue(items.hitsItem(x, y, x, y - 4096, 4096, 0));
    }

    @Test
    public void ballReachingTheHoleLosesTheLevel() throws Exception {
        LevelScreen ls = level(0);
        int result = 0;
        // At most 6000 steps of 40 ms, 240 seconds of game time, ending at the first nonzero
        // result.
        for (int t = 0; t < 6000 && result == 0; t++) {
            result = ls.update(40);
            if (ls.isDialogShown()) {
                ls.keyEvent(1, 3);                        // OK on intro, map, tips and the lost dialog
                ls.keyEvent(7, 3);                        // "No" on "Try again?"
            }
        }
        assertEquals(3, result);                          // lost, retry declined
    }

    private static Method method(String name, Class... types) throws Exception {
        // Looks up a GameView method by its name and parameter types and opens it if private.
        Method m = GameView.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m;
    }

    /** A view that has loaded the mini game's campaign level 1 the way the script's node does. */
    private static GameView miniView() throws Exception {
        Label label = new Label(null, null, Font.getDefaultFont(), 0xFFFFFF, 0);
        GameView view = new GameView(null, label, label);
        GameView.mode = 112;                              // the mini game node, campaign, level 1
        MenuItem.setCurrentSlot(0);
        // miniSteps gives the number of load steps; each is run through loadCode with code 4, as
        // the node runs them.
        for (int i = 0, n = ((Integer) method("miniSteps").invoke(view)).intValue(); i < n; i++) {
            view.loadCode((byte) 4, i);
        }
        return view;
    }

    @Test
    public void heldKeyKeepsTurningTheLevel() throws Exception {
        GameView view = miniView();
        LevelScreen ls = view.gameScreen.miniGame;
        Method update = method("updateMini", int.class);
        Method key = method("keyMini", int.class, int.class);
        // Runs until the level has counted 1000 ms, at most 500 updates, so the intro dialogs are
        // gone before the key test.
        for (int t = 0; t < 500 && ((Integer) field(ls, "totalTime")).intValue() < 1000; t++) {
            update.invoke(view, 40);
            if (ls.isDialogShown()) {
                ls.keyEvent(1, 3);                        // OK on the intro, map and tip dialogs
            }
        }
        int start = ((Integer) field(ls.levelMap, "rotation")).intValue();
        key.invoke(view, -3, 0);                          // LEFT down
        update.invoke(view, 40);
        // The subtraction binds before the mask, so the turn is taken modulo 512: start 5 and
        // rotation 510 give -505 & 511 = 7.
        int once = start - ((Integer) field(ls.levelMap, "rotation")).intValue() & 511;
        for (int t = 0; t < 9; t++) {
            update.invoke(view, 40);
        }
        key.invoke(view, -3, 1);
        // This update comes after key up and must add no turn: one update after the press plus
        // nine more make the ten.
        update.invoke(view, 40);
        assertTrue(once > 0);
        assertEquals("ten frames held turn it ten times as far", 10 * once, start - ((Integer) field(ls.levelMap, "rotation")).intValue() & 511);
    }

    @Test
    public void wonLevelIsKeptAcrossLaunches() throws Exception {
        Label label = new Label(null, null, Font.getDefaultFont(), 0xFFFFFF, 0);
        GameView view = miniView();
        Method update = method("updateMini", int.class);
        LevelScreen ls = view.gameScreen.miniGame;
        ls.enableCheats();
        int next = -1;
        for (int t = 0; t < 3000 && next == -1; t++) {
            next = ((Integer) update.invoke(view, 40)).intValue();
            // With cheats on, '1' is the win key; on a dialog, OK is sent instead.
            ls.keyEvent(ls.isDialogShown() ? 1 : '1', ls.isDialogShown() ? 3 : 0);   // OK, or the win key
        }
        assertEquals(GameView.NODE_MINI_SELECT, next);    // won, rated, back to the level select: saved
        MenuItem.dotverSlots[1] = 0;                      // a new launch starts from nothing but the record store
        MenuItem.dotVerBest[0] = 0;
        // A new view reloads the slots and best ratings from the record store.
        new GameView(null, label, label);
        assertEquals(1, MenuItem.dotverSlots[1]);         // level 2 unlocked
        assertEquals(100, MenuItem.dotVerBest[0]);        // level 1 rated 100 percent
    }
}
