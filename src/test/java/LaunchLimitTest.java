/*
 * Writes a launch count equal to the limit from the JAD into a file-backed record store and starts
 * the emulator over it. It then checks three things: the expired screen ignores navigation keys, a
 * stored count of 127 still reads as expired and stays unchanged, and SOFT2 destroys the app.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emu.MidletHarness;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/** At the launch limit (record "pc", and at its top, 127) the game opens on the expired screen, whose only ways out are buy and exit. */
public class LaunchLimitTest {
    @Test
    public void overTheLimitOnlyBuyOrExit() throws Exception {
        // Stays 0 if the JAD has no such line.
        int limit = 0;
        BufferedReader in = new BufferedReader(new FileReader("DCColors.jad"));
        for (String s; (s = in.readLine()) != null; ) {
            if (s.startsWith("DCColors-12:")) {
                // The prefix "DCColors-12:" is 12 characters, so substring(12) keeps the value:
                // "DCColors-12: 5" gives 5.
                limit = Integer.parseInt(s.substring(12).trim());
            }
        }
        in.close();
        File home = new File("target/rms-home");
        File dir = new File(home, ".microemulator/suite-null");
        dir.mkdirs();
        RecordStoreImpl pc = new RecordStoreImpl(new MemoryRecordStoreManager(), "pc");
        pc.setOpen(true);
        // One byte holds the count; the cast keeps the limit's low 8 bits.
        pc.addRecord(new byte[] {(byte) limit}, 0, 1);
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "pc.rs")));
        pc.write(out);
        out.close();
        // Set before the start, so the emulator started with "--rms file" finds pc.rs under this
        // home.
        System.setProperty("user.home", home.getAbsolutePath());
        MidletHarness.start("--resizableDevice", "240", "320", "--rms", "file", "--appclassloader", "system", "DCColors", "--propertiesjad", "DCColors.jad");

        ShellMenuTest.at(GameView.NODE_TRIAL);
        // Moves and a digit that a menu would act on.
        ShellMenuTest.keys("UP", "DOWN", "LEFT", "RIGHT", "1");
        Thread.sleep(500);
        assertEquals("still the expired screen", 1, Screen.getCountdown().state);
        assertEquals(GameView.NODE_TRIAL, ShellMenuTest.runner().current);
        Screen.saveRecord("pc", new byte[] {127});        // the count at its top: the next launch is still expired
        // A fresh Countdown reads the stored count; state 1 is the expired screen.
        assertEquals(1, new Countdown().state);
        assertEquals("the count stays at its top", 127, Screen.loadRecord("pc")[0]);
        ShellMenuTest.keys("SOFT2");
        Thread.sleep(500);
        assertTrue("exited", GameApp.instance.destroyed);
    }
}
