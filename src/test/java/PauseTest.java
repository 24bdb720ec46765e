import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import emu.MidletHarness;
import org.junit.Test;

/** The host pauses and resumes the MIDlet during a level; it comes back behind its pause menu and plays on; the mini game's pause dialog outlasts a second host pause. */
public class PauseTest {
    @Test
    public void levelComesBackPausedAndPlaysOn() throws Exception {
        MidletHarness.startGame("DCColors.jad");
        ShellMenuTest.at(GameView.NODE_TRIAL);
        ShellMenuTest.keys("FIRE");
        ShellMenuTest.at(GameView.NODE_MAIN_MENU);
        ShellMenuTest.keys("DOWN", "FIRE");               // challenge
        GameView view = ShellMenuTest.at(GameView.NODE_LEVEL).view;
        for (int k = 0; k < view.hintsShown.length; k++) {
            view.hintsShown[k] = true;                    // no more hints
        }
        GameScreen s = view.gameScreen;
        ShellMenuTest.keys("FIRE", "FIRE");               // a hint shown already away, and launch
        GameApp.instance.pauseApp();
        Thread.sleep(500);
        int y = s.ball.position.y;
        Thread.sleep(500);
        assertEquals("nothing moves while the host holds the app", y, s.ball.position.y);
        GameApp.instance.startApp();
        Thread.sleep(500);
        assertTrue("back behind the pause menu", s.paused);
        y = s.ball.position.y;
        Thread.sleep(500);
        assertEquals("the paused level stands still", y, s.ball.position.y);
        ShellMenuTest.keys("FIRE");                       // continue
        assertFalse(s.paused);
        ShellMenuTest.keys("FIRE");                       // launch again if the ball was lost meanwhile
        y = s.ball.position.y;
        Thread.sleep(300);
        assertTrue("the level plays on", y != s.ball.position.y);

        GameApp.instance.pauseApp();                      // the pause menu's second entry leaves for the main menu
        Thread.sleep(200);
        GameApp.instance.startApp();
        Thread.sleep(500);
        ShellMenuTest.keys("DOWN", "FIRE");
        ShellMenuTest.at(GameView.NODE_MAIN_MENU);
        ShellMenuTest.keys("DOWN", "FIRE");               // from the challenge entry to the mini game: campaign, level 1
        ShellMenuTest.at(GameView.NODE_MINI_MODE);
        ShellMenuTest.keys("DOWN", "FIRE");
        ShellMenuTest.at(GameView.NODE_MINI_SELECT);
        ShellMenuTest.keys("FIRE");
        ShellMenuTest.at(GameView.NODE_MINI);
        java.lang.reflect.Field pause = GameView.class.getDeclaredField("miniPause");
        pause.setAccessible(true);
        for (int k = 0; k < 2; k++) {                     // a second host pause keeps the open pause dialog
            GameApp.instance.pauseApp();
            Thread.sleep(200);
            GameApp.instance.startApp();
            Thread.sleep(500);
            assertTrue("the mini game waits behind its pause dialog", pause.get(view) != null);
        }
    }
}
