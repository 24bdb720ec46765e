/*
 * Plays levels without the frame loop by building a GameScreen from a GameState and calling update
 * once per tick. startEmulator launches the app once, waits for the trial prompt, then pauses it
 * so that only these tests advance play. level switches the state to bonus mode and hands it to
 * start. start marks every hint shown, runs each load step in order, starts the game type and sets
 * one key bit for a single update to launch the ball. play then steps until the ball moves the
 * requested way. The tests check brick hits and score, bounces, game over and a won lanes level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emu.MidletHarness;
import java.lang.reflect.Field;
import javax.microedition.lcdui.Font;
import org.junit.BeforeClass;
import org.junit.Test;

/** A challenge level and a campaign lanes level played through GameScreen.update with the GameState it reads. */
public class PaddleTest {
    @BeforeClass
    public static void startEmulator() throws Exception {
        MidletHarness.startGame("DCColors.jad");
        // The countdown object and its currentMenu appear only once the trial prompt is up, so the
        // loop polls every 20 ms until both are set.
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
        return start(gs, 0);
    }

    private static GameScreen start(GameState gs, int gameType) {
        // The null arguments leave only the view's own state in use, and its hint flags are the
        // part the level reads here.
        GameView view = new GameView(null, null, null);
        for (int k = 0; k < view.hintsShown.length; k++) {
            view.hintsShown[k] = true;                    // no hints in the way
        }
        Label label = new Label(null, null, Font.getDefaultFont(), 0xFFFFFF, 0);
        // mode is static, so this value holds for every GameScreen built afterwards in this JVM.
        GameView.mode = 111;
        GameScreen s = new GameScreen(gs, view, label, label);
        // Every load step from 0 to n-1 runs before start is called.
        int n = s.loadStepCount();
        for (int i = 0; i < n; i++) {
            s.load(i);
        }
        s.start(gameType);
        // Bit 0x10 is ORed in, so other pressed bits are kept, and the following update launches
        // the ball.
        s.pressedKeys |= 0x10;                            // launch
        s.update(16);
        return s;
    }

    // runs ticks until the ball moves the way sign gives along axis (0 x, 1 y), for up to 12 s of play
    private static void play(GameScreen s, int axis, int sign) {
        for (int t = 0; t < 300; t++) {
            int v = axis == 0 ? s.ball.velocity.x : s.ball.velocity.y;
            // Zero velocity never counts as moving. For example, with sign -1 and v = -(175 << 12)
            // the product is positive, so play returns.
            if (v * sign > 0) {
                return;
            }
            s.update(16);
        }
    }

    @Test
    public void ballBreaksBrickStepAndScores() throws Exception {
        GameScreen s = level(new GameState(new GameView(null, null, null)));
        // Each layer is cloned so that the later comparison sees the cell states from before play.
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
                    // A hit advances a cell by one state, and state 3 turns into -1. For example,
                    // 1 becomes 2 and 3 becomes -1.
                    assertEquals("one step per hit", before[l][k] == 3 ? -1 : before[l][k] + 1, now);
                    changed++;
                }
            }
        }
        assertTrue("a brick was hit", changed > 0);
        // Each changed cell is worth 100 points, so two hits must give a levelScore of 200.
        assertEquals(changed * 100, s.levelScore);
    }

    @Test
    public void ballBouncesOffWallAndPaddle() throws Exception {
        GameScreen s = level(new GameState(new GameView(null, null, null)));
        int r = s.ball.radius;
        // Positions are fixed point with 12 fractional bits. The ball starts 8 units left of the
        // right edge at y 200, moving right at 175 per unit of time with no vertical speed.
        s.ball.set(s.levelWidth - (8 << 12), 200 << 12, 175 << 12, 0, r);
        play(s, 0, -1);
        assertTrue("back from the right wall", s.ball.velocity.x < 0 && s.ball.position.x + r <= s.levelWidth);
        int top = s.paddle.position.y - s.paddle.size.y / 2;
        // The ball sits 10 units right of the paddle's centre and 20 units above its top, falling
        // straight down. Landing right of centre must turn x positive.
        s.ball.set(s.paddle.position.x + (10 << 12), top - (20 << 12), 0, 175 << 12, r);
        play(s, 1, -1);
        assertTrue("up off the paddle, turned aside to the side it landed on", s.ball.velocity.x > 0 && s.ball.position.y < top);
    }

    @Test
    public void losingTheLastLifeEndsTheGame() throws Exception {
        GameState gs = new GameState(new GameView(null, null, null));
        gs.bonusLives = 1;
        GameScreen s = level(gs);
        // Placed 40 units below the level and falling, the ball is lost on the coming updates, and
        // with one life that ends the game.
        s.ball.set(s.ball.position.x, s.levelHeight + (40 << 12), 0, 175 << 12, s.ball.radius);
        for (int t = 0; t < 300 && !s.gameOver; t++) {
            s.update(16);
        }
        assertTrue(s.gameOver);
        assertEquals(0, gs.getLives());
        // With gameOverTime at zero, the next update returns 2 instead of staying on the game-over
        // screen.
        s.gameOverTime = 0;                               // the driver's count-down has run out
        assertEquals("back to the map node", 2, s.update(16));
    }

    @Test
    public void lanesLevelIsWonByBreakingItsFormation() throws Exception {
        GameState gs = new GameState(new GameView(null, null, null));
        for (int stage = 0; stage < 2; stage++) {         // the hub, then stage 0's map
            for (int i = 0, n = gs.loadStepCount(); i < n; i++) {
                // For the hub and then stage 0's map, every load step runs in order with the same
                // first argument.
                gs.advance(51, i);
            }
            if (stage == 0) {
                gs.advanceStage();
            }
        }
        String[] at = {"playerRow", "playerCol"};
        for (int k = 0; k < 2; k++) {                     // on the map's lanes cell
            Field f = GameState.class.getDeclaredField(at[k]);
            f.setAccessible(true);
            // playerRow and playerCol are private, so reflection puts the player on row 1, column
            // 5.
            f.setInt(gs, k == 0 ? 1 : 5);
        }
        // The test relies on this cell's mode info starting with 3 before it starts game type 1.
        assertEquals(3, gs.getModeInfo()[0]);
        GameScreen s = start(gs, 1);
        for (int t = 0; t < 3000 && !s.levelOver; t++) {
            Sprite core = s.laneBoard.bodies[0];
            if (s.ball.velocity.y >= 0) {                 // each time it comes back, sent up at the core from below
                // Whenever the ball is not rising, it is placed 40 units below the core's centre
                // (size.x >> 1 is half its width) and sent straight up.
                s.ball.set(core.position.x + (core.size.x >> 1), core.position.y + core.size.y + (40 << 12), 0, -(175 << 12), s.ball.radius);
            }
            s.update(16);
        }
        assertTrue("the core is broken and the level won", s.laneBoard.finished && s.levelOver);
    }
}
