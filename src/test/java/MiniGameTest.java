import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import emu.MidletHarness;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Font;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 8: the mini game's chain rules, through LevelScreen, Painter and Actor on the real level files. */
public class MiniGameTest {
    @BeforeClass
    public static void startEmulator() throws Exception {
        MidletHarness.startGame("DCColors.jad");
        while (Screen.getCountdown() == null || Screen.getCountdown().currentMenu == null) {
            Thread.sleep(20);                             // loaded: the app rests at the trial prompt
        }
        GameApp.instance.pauseApp();
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static LevelScreen level(int n) {
        Label label = new Label(null, null, Font.getDefaultFont(), 0xFFFFFF, 0);
        LevelScreen ls = new LevelScreen(label, label);
        ls.setMode(0, n);
        for (int i = 0; i < 10; i++) {
            ls.enterState(i);
        }
        ls.restart();
        return ls;
    }

    @Test
    public void shotMatchingTwoNeighboursRemovesThemAndScores() throws Exception {
        LevelScreen ls = level(0);
        Painter chain = ((Painter[]) field(ls, "turrets"))[0];
        int[] offsets = (int[]) field(chain, "offsets");
        int first = 0;
        for (int t = 0; t < 3000; t++) {
            chain.advance(40);
            GameEngine.getInstance().update(40);
            int front = ((Integer) field(chain, "frontIndex")).intValue();
            for (first = 0; first < front && offsets[first] < 0; first++) { }
            if (front - first >= 5) {
                break;
            }
        }
        chain.close();                                    // no new balls from here on
        int front = ((Integer) field(chain, "frontIndex")).intValue();
        assertTrue(front - first >= 5);
        int[] kinds = (int[]) field(chain, "kinds");
        for (int i = first; i < front; i++) {
            kinds[i] = i == first + 1 || i == first + 2 ? 0 : 1;
        }
        int score = ((Integer) field(ls, "score")).intValue();
        byte[] levels = (byte[]) field(chain, "levels");
        Limb path = ls.levelMap.getLimb(levels[first + 2]);
        int x = path.drawX[offsets[first + 2] >> 12];
        int y = path.drawY[offsets[first + 2] >> 12];
        assertTrue(chain.probeLine(x, y - 4096, x, y, 0, false));   // a colour-0 ball fired at the pair
        for (int t = 0; t < 100; t++) {
            chain.advance(40);
            GameEngine.getInstance().update(40);
        }
        assertFalse(chain.hasLevel(0));
        assertTrue(((Integer) field(ls, "score")).intValue() > score);
    }

    @Test
    public void ballReachingTheHoleLosesTheLevel() throws Exception {
        LevelScreen ls = level(0);
        int result = 0;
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
        for (int t = 0; t < 500 && ((Integer) field(ls, "totalTime")).intValue() < 1000; t++) {
            update.invoke(view, 40);
            if (ls.isDialogShown()) {
                ls.keyEvent(1, 3);                        // OK on the intro, map and tip dialogs
            }
        }
        int start = ((Integer) field(ls.levelMap, "rotation")).intValue();
        key.invoke(view, -3, 0);                          // LEFT down
        update.invoke(view, 40);
        int once = start - ((Integer) field(ls.levelMap, "rotation")).intValue() & 511;
        for (int t = 0; t < 9; t++) {
            update.invoke(view, 40);
        }
        key.invoke(view, -3, 1);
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
            ls.keyEvent(ls.isDialogShown() ? 1 : '1', ls.isDialogShown() ? 3 : 0);   // OK, or the win key
        }
        assertEquals(GameView.NODE_MINI_SELECT, next);    // won, rated, back to the level select: saved
        MenuItem.dotverSlots[1] = 0;                      // a new launch starts from nothing but the record store
        MenuItem.dotVerBest[0] = 0;
        new GameView(null, label, label);
        assertEquals(1, MenuItem.dotverSlots[1]);         // level 2 unlocked
        assertEquals(100, MenuItem.dotVerBest[0]);        // level 1 rated 100 percent
    }
}
