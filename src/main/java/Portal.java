import java.io.DataInputStream;
import java.io.IOException;

/** The exit cell to the lanes level: s8 column, s8 row, u8 lane count. */
final class Portal {
    byte[] position;
    int laneCount;

    Portal(DataInputStream in) throws IOException {
        position = Stage.readPosition(in);
        laneCount = in.readUnsignedByte();
    }
}
