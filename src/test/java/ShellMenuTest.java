/*
 * Provides the navigation helpers that other tests reuse. runner reads DCColors's private
 * activeRunner by reflection. at polls it until the script rests on a node with no transition
 * running. keys sends named keys with fixed hold and gap times. The test here walks from the trial
 * prompt to the main menu, into help and back, then to exit, where SOFT2 must destroy the app.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import emu.MidletHarness;
import java.lang.reflect.Field;
import org.junit.Test;

/** The start reaches the main menu behind the trial reminder; an entry, back, and exit. */
public class ShellMenuTest {
    static ScriptRunner runner() throws Exception {
        Field f = DCColors.class.getDeclaredField("activeRunner");
        f.setAccessible(true);
        // The result is null until the app has a runner, and at treats null as not ready yet.
        return (ScriptRunner) f.get(GameApp.instance);
    }

    /** Waits until the script rests on node and its screen has settled. */
    static ScriptRunner at(int node) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        ScriptRunner r;
        while ((r = runner()) == null || r.current != node || r.inTransition()) {
            // The wait fails the test once 8 s have passed without the node being reached.
            assertTrue("node " + node + " reached", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // Waiting 800 ms after arrival lets the screen settle. The runner is returned so callers
        // can read its input or view.
        Thread.sleep(800);
        return r;
    }

    static void keys(String... k) throws Exception {
        for (int i = 0; i < k.length; i++) {
            // Each key is held 60 ms and then released, with 150 ms before the next one.
            MidletHarness.key(MidletHarness.keyCode(k[i]), 60);
            Thread.sleep(150);
        }
    }

    @Test
    public void startChooseBackAndExit() throws Exception {
        MidletHarness.startGame("DCColors.jad");
        at(GameView.NODE_TRIAL);
        Thread.sleep(300);
        assertNotNull("trial reminder shown", Screen.getCountdown().currentMenu);
        keys("FIRE");
        at(GameView.NODE_MAIN_MENU);
        keys("DOWN", "DOWN", "DOWN", "DOWN", "FIRE");
        at(GameView.NODE_HELP);
        keys("FIRE");
        // After help closes, the main menu keeps index 4, the entry reached by the four DOWN
        // presses.
        assertEquals("back on the chosen entry", 4, at(GameView.NODE_MAIN_MENU).input.getSelected());
        keys("DOWN", "DOWN", "FIRE");
        at(GameView.NODE_EXIT);
        keys("SOFT2");
        Thread.sleep(500);
        assertTrue("exited", GameApp.instance.destroyed);
    }
}
