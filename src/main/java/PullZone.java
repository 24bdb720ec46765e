import java.io.DataInputStream;
import java.io.IOException;

/** A zone that pulls the ball: s8 column, s8 row, u8 radius in cells, s16 strength. */
class PullZone {
    byte[] position;
    int radius;
    short strength;

    PullZone(DataInputStream in) throws IOException {
        position = Stage.readPosition(in);
        radius = in.readUnsignedByte();
        strength = in.readShort();
    }
}
