import java.io.DataInputStream;
import java.io.IOException;

/** A bonus level cell (never the start cell); the same record as TileEntry. */
final class BonusEntry extends TileEntry {
    BonusEntry(DataInputStream in) throws IOException {
        super(in);
    }
}
