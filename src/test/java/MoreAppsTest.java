/*
 * Drives the app from the trial prompt through the main menu into the more-apps pages, using
 * ShellMenuTest's key and node helpers. It turns to the second page and fires, checks the pending
 * URL, the opening dialog and a result code of 0, then closes back to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import emu.MidletHarness;
import org.junit.Test;

/** The "more apps" pages turn with left/right; command 34 requests the page's link, Close goes back. */
public class MoreAppsTest {
    @Test
    public void secondPageLinkThenBack() throws Exception {
        MidletHarness.startGame("DCColors.jad");
        ShellMenuTest.at(GameView.NODE_TRIAL);
        ShellMenuTest.keys("FIRE");
        ShellMenuTest.at(GameView.NODE_MAIN_MENU);
        // From the first main-menu entry, three DOWN presses land on the fourth entry.
        ShellMenuTest.keys("DOWN", "DOWN", "DOWN", "FIRE");
        ShellMenuTest.at(GameView.NODE_MORE_APPS);
        ShellMenuTest.keys("RIGHT", "FIRE");
        // The test gives the app 300 ms after FIRE before it reads the request fields.
        Thread.sleep(300);
        assertEquals(Screen.getText(75), MenuScreen.pendingUrl);
        assertSame("opening dialog", MenuScreen.openingDialog, MenuScreen.activeItem);
        assertEquals("the request went through", 0, MenuScreen.resultCode);
        ShellMenuTest.keys("FIRE", "SOFT2");
        ShellMenuTest.at(GameView.NODE_MAIN_MENU);
    }
}
