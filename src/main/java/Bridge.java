import java.io.DataInputStream;
import java.io.IOException;

/** A timed level cell whose win climbs to its end: s8 column, s8 row, s8 end column, s8 end row (same column, above), u8 mapIndex. */
final class Bridge {
    byte[] position;
    byte[] end;
    int mapIndex;

    Bridge(DataInputStream in) throws IOException {
        position = Stage.readPosition(in);
        end = Stage.readPosition(in);
        mapIndex = in.readUnsignedByte();
    }
}
