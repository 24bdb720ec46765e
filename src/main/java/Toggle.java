import java.io.DataInputStream;
import java.io.IOException;

/** A switch that shows or hides a layer when hit: s8 column, s8 row, u8 layer index, u8 visible (0/1). */
final class Toggle {
    byte[] position;
    byte layer;
    boolean visible;

    Toggle(DataInputStream in) throws IOException {
        position = Stage.readPosition(in);
        layer = in.readByte();
        visible = in.readBoolean();
    }
}
