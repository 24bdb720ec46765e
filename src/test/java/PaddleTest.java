import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emu.MidletHarness;
import javax.microedition.lcdui.Font;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 5: a challenge level played through GameScreen.update with the GameState it reads. */
public class PaddleTest {
    @BeforeClass
    public static void startEmulator() throws Exception {
        MidletHarness.startGame("DCColors.jad");
        while (Screen.getCountdown() == null || Screen.getCountdown().currentMenu == null) {
            Thread.sleep(20);                             // the app rests at the trial prompt
        }
        Thread.sleep(300);
        GameApp.instance.pauseApp();                      // the frame loop stops, so each tick below is one
        GameApp.instance.resetTiming();                   // frame of 40 ms
    }

    private static GameScreen level(GameState gs) {
        gs.bonusMode = true;
        gs.loadBonusInfo();
        GameView view = new GameView(null, null, null);
        for (int k = 0; k < view.levelUnlocked.length; k++) {
            view.levelUnlocked[k] = true;                 // no hints in the way
        }
        Label label = new Label(null, null, Font.getDefaultFont(), 0xFFFFFF, 0);
        GameView.mode = 111;
        GameScreen s = new GameScreen(gs, view, label, label);
        int n = s.loadStepCount();
        for (int i = 0; i < n; i++) {
            s.load(i);
        }
        s.start(0);
        s.pressedKeys |= 0x10;                            // launch
        s.update(16);
        return s;
    }

    // runs ticks until the ball moves the way sign gives along axis (0 x, 1 y), for up to 12 s of play
    private static void play(GameScreen s, int axis, int sign) {
        for (int t = 0; t < 300; t++) {
            int v = axis == 0 ? s.ball.velocity.x : s.ball.velocity.y;
            if (v * sign > 0) {
                return;
            }
            s.update(16);
        }
    }

    @Test
    public void ballBreaksBrickStepAndScores() throws Exception {
        GameScreen s = level(new GameState(new GameView(null, null, null)));
        int[][] before = new int[s.tileMap.layerCount][];
        for (int l = 0; l < before.length; l++) {
            before[l] = (int[]) s.tileMap.cellStates[l].clone();
        }
        play(s, 1, 1);                                    // up until it comes back down
        int changed = 0;
        for (int l = 0; l < before.length; l++) {
            for (int k = 0; k < before[l].length; k++) {
                int now = s.tileMap.cellStates[l][k];
                if (now != before[l][k]) {
                    assertEquals("one step per hit", before[l][k] == 3 ? -1 : before[l][k] + 1, now);
                    changed++;
                }
            }
        }
        assertTrue("a brick was hit", changed > 0);
        assertEquals(changed * 100, s.levelScore);
    }

    @Test
    public void ballBouncesOffWallAndPaddle() throws Exception {
        GameScreen s = level(new GameState(new GameView(null, null, null)));
        int r = s.ball.radius;
        s.ball.set(s.levelWidth - (8 << 12), 200 << 12, 175 << 12, 0, r);
        play(s, 0, -1);
        assertTrue("back from the right wall", s.ball.velocity.x < 0 && s.ball.position.x + r <= s.levelWidth);
        int top = s.paddle.position.y - s.paddle.size.y / 2;
        s.ball.set(s.paddle.position.x + (10 << 12), top - (20 << 12), 0, 175 << 12, r);
        play(s, 1, -1);
        assertTrue("up off the paddle, turned aside to the side it landed on", s.ball.velocity.x > 0 && s.ball.position.y < top);
    }

    @Test
    public void losingTheLastLifeEndsTheGame() throws Exception {
        GameState gs = new GameState(new GameView(null, null, null));
        gs.bonusLives = 1;
        GameScreen s = level(gs);
        s.ball.set(s.ball.position.x, s.levelHeight + (40 << 12), 0, 175 << 12, s.ball.radius);
        for (int t = 0; t < 300 && !s.gameOver; t++) {
            s.update(16);
        }
        assertTrue(s.gameOver);
        assertEquals(0, gs.getLives());
        s.gameOverTime = 0;                               // the driver's count-down has run out
        assertEquals("back to the map node", 2, s.update(16));
    }
}
