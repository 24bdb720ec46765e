import java.io.DataInputStream;
import java.io.IOException;

/** A ball spawner: s8 column, s8 row. */
final class Spawner {
    byte[] position;

    Spawner(DataInputStream in) throws IOException {
        position = Stage.readPosition(in);
    }
}
