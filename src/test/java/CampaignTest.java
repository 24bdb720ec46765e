import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import emu.MidletHarness;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 4 and 9: the campaign map built from stage map 1245559, walked, entered, saved and restored. */
public class CampaignTest {
    @BeforeClass
    public static void startEmulator() throws Exception {
        MidletHarness.startGame("DCColors.jad");
    }

    private static void load(GameState gs) {
        int n = gs.getDelay();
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
        assertEquals(LevelData.offsets[5], gs.getModeInfo()[2]);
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
}
