import java.io.DataInputStream;
import java.io.IOException;

/** A checkpoint cell: s8 column, s8 row, u8 mapIndex, u8 itemId (reward 1..10, 0 none). */
final class ShiftEntry {
    byte[] position;
    int mapIndex;
    int itemId;

    ShiftEntry(DataInputStream in) throws IOException {
        position = Stage.readPosition(in);
        mapIndex = in.readUnsignedByte();
        itemId = in.readUnsignedByte();
    }
}
