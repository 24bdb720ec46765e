import static org.junit.Assert.assertTrue;

import emu.MidletHarness;
import java.awt.image.BufferedImage;
import org.junit.Test;

/** DCColors starts in MicroEmulator through the README's JAD and draws its loading bar. */
public class StartTest {
    @Test
    public void startDrawsTheLoadingBar() throws Exception {
        MidletHarness.startGame("DCColors.jad");
        Thread.sleep(1500);
        boolean bar = false;
        synchronized (MidletHarness.firstFrames) {
            for (int i = 0; i < MidletHarness.firstFrames.size() && !bar; i++) {
                BufferedImage f = MidletHarness.firstFrames.get(i);
                // white screen, grey track (0xAAAAAA) across the middle
                bar = (f.getRGB(5, 5) & 0xFFFFFF) == 0xFFFFFF && (f.getRGB(f.getWidth() / 2 + 20, f.getHeight() / 2) & 0xFFFFFF) == 0xAAAAAA;
            }
        }
        assertTrue("loading bar drawn", bar);
    }
}
