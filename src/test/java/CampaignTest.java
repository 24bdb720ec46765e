import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import emu.MidletHarness;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import org.junit.BeforeClass;
import org.junit.Test;

/** The campaign map built from stage map 1245559, walked, entered, saved and restored; the challenge run. */
public class CampaignTest {
    @BeforeClass
    public static void startEmulator() throws Exception {
        MidletHarness.startGame("DCColors.jad");
    }

    private static void load(GameState gs) {
        int n = gs.loadStepCount();
        for (int i = 0; i < n; i++) {
            gs.advance(51, i);
        }
    }

    private static byte[] save(GameState gs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        gs.write(new DataOutputStream(out));
        return out.toByteArray();
    }

    @Test
    public void stageIsWalkedEnteredAndSaved() throws Exception {
        GameView view = new GameView(null, null, null);
        GameState gs = new GameState(view);
        load(gs);                       // the hub: its mode-7 level comes first
        assertEquals(7, gs.getModeInfo()[0]);
        gs.advanceStage();              // hub level won: stage 0 is built from its map
        load(gs);
        assertEquals(1, gs.cells[9][1][0]);
        gs.restart();
        gs.setKeyState('6', 0);         // one step right of the start cell
        assertEquals(0, gs.update(16));
        assertSame(gs.cells[9][2], gs.getModeInfo());
        gs.setKeyState('5', 0);         // enter it: the slide runs, then update reports the level
        assertEquals(0, gs.update(16));
        assertEquals(1, gs.update(500));
        assertEquals(LevelData.levelMaps[5], gs.getModeInfo()[2]);
        gs.advanceStage();              // level won: visited, and the new anchor
        assertEquals(1, gs.cells[9][2][1]);

        byte[] saved = save(gs);
        GameState restored = new GameState(view);
        restored.read(new DataInputStream(new ByteArrayInputStream(saved)));
        load(restored);
        assertEquals(1, restored.cells[9][2][1]);
        assertSame(restored.cells[9][2], restored.getModeInfo());
        assertArrayEquals(saved, save(restored));
    }

    /** From the trial prompt or the main menu, chooses a main menu entry; the app's view. */
    private static GameView choose(int entry) throws Exception {
        if (ShellMenuTest.runner() == null || ShellMenuTest.runner().current == GameView.NODE_TRIAL) {
            ShellMenuTest.at(GameView.NODE_TRIAL);
            ShellMenuTest.keys("FIRE");
        }
        ScriptRunner r = ShellMenuTest.at(GameView.NODE_MAIN_MENU);
        while (r.input.getSelected() != entry) {
            ShellMenuTest.keys(r.input.getSelected() < entry ? "DOWN" : "UP");
        }
        ShellMenuTest.keys("FIRE");
        for (int k = 0; k < r.view.hintsShown.length; k++) {
            r.view.hintsShown[k] = true;                  // no hints in the way
        }
        return r.view;
    }

    @Test
    public void challengeMovesOnWhenWonAndEndsWithItsLives() throws Exception {
        GameView view = choose(1);
        GameScreen s = ShellMenuTest.at(GameView.NODE_LEVEL).view.gameScreen;
        ShellMenuTest.keys("FIRE");                       // launch
        s.board.blocksLeft = 0;                           // every brick broken
        while (view.gameScreen == s) {
            ShellMenuTest.keys("FIRE");                   // through the results
        }
        ShellMenuTest.at(GameView.NODE_LEVEL);
        assertEquals("on to the next level", 1, view.gameState.bonusIndex);
        s = view.gameScreen;
        view.gameState.bonusLives = 1;
        for (int t = 0; t < 40 && ShellMenuTest.runner().current == GameView.NODE_LEVEL; t++) {
            ShellMenuTest.keys("FIRE");                   // launch, or through the game over
            s.ball.set(s.ball.position.x, s.levelHeight + (40 << 12), 0, 175 << 12, s.ball.radius);
        }
        ShellMenuTest.at(GameView.NODE_MAIN_MENU);        // the last life lost ends the run
        assertEquals(1, view.gameState.bonusIndex);
    }

    @Test
    public void campaignSavedOnTheMapComesBackWithContinue() throws Exception {
        GameView view = choose(0);
        ShellMenuTest.at(GameView.NODE_CAMPAIGN);
        ShellMenuTest.keys("FIRE");                       // new game: the hub level first
        GameScreen s = ShellMenuTest.at(GameView.NODE_LEVEL).view.gameScreen;
        ShellMenuTest.keys("FIRE");
        s.timeLeft = 0;                                   // its time is up: done
        while (ShellMenuTest.runner().current == GameView.NODE_LEVEL) {
            ShellMenuTest.keys("FIRE");                   // through the results
        }
        ShellMenuTest.at(GameView.NODE_MAP);
        assertFalse(view.gameState.inHub);
        ShellMenuTest.keys("SOFT2");                      // back to the main menu, saved
        ShellMenuTest.at(GameView.NODE_MAIN_MENU);
        assertNotNull(Screen.loadRecord("game"));
        view.gameState = null;                            // as on a new start: only the record store is left
        choose(0);
        ShellMenuTest.at(GameView.NODE_CAMPAIGN);
        ShellMenuTest.keys("DOWN", "FIRE");               // continue
        ShellMenuTest.at(GameView.NODE_MAP);
        Thread.sleep(1000);
        assertEquals("on the saved map, past the hub", GameView.NODE_MAP, ShellMenuTest.runner().current);
        assertFalse(view.gameState.inHub);
    }
}
