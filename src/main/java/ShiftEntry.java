import java.io.DataInputStream;
import java.io.IOException;

/** A checkpoint cell: s8 column, s8 row, u8 colorIndex, u8 itemId (reward 1..10, 0 none). */
final class ShiftEntry {
    byte[] position;
    int colorIndex;
    int itemId;

    ShiftEntry(DataInputStream in) throws IOException {
        position = Stage.readPosition(in);
        colorIndex = in.readUnsignedByte();
        itemId = in.readUnsignedByte();
    }
}
