/*
 * Copies the project JAD to target/playtime.jad with property DCColors-11 set to 2, and starts the
 * app with the copy. After the trial prompt is passed to the main menu, the shortened play time
 * must bring the script back to the trial node with the countdown in state 1. FIRE there must
 * destroy the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emu.MidletHarness;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import org.junit.Test;

/** When the play time (property 11) runs out, the menu gives way to the expired screen; buy ends the game. */
public class PlayTimeTest {
    @Test
    public void playTimeExpires() throws Exception {
        File jad = new File("target/playtime.jad");
        jad.getParentFile().mkdirs();
        BufferedReader in = new BufferedReader(new FileReader("DCColors.jad"));
        FileWriter out = new FileWriter(jad);
        for (String s; (s = in.readLine()) != null; ) {
            // Only the line that starts with "DCColors-11:" is replaced; every other line is
            // copied unchanged and ended with "\n".
            out.write((s.startsWith("DCColors-11:") ? "DCColors-11: 2" : s) + "\n");
        }
        in.close();
        out.close();
        MidletHarness.startGame(jad.getPath());
        ShellMenuTest.at(GameView.NODE_TRIAL);
        ShellMenuTest.keys("FIRE");
        ShellMenuTest.at(GameView.NODE_MAIN_MENU);
        // 2.5 s is the wait the test allows for the shortened play time to run out while the main
        // menu is showing.
        Thread.sleep(2500);
        ShellMenuTest.at(GameView.NODE_TRIAL);
        assertEquals("expired screen", 1, Screen.getCountdown().state);
        ShellMenuTest.keys("FIRE");
        Thread.sleep(500);
        assertTrue("buy link taken, game ended", GameApp.instance.destroyed);
    }
}
