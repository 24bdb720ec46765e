import java.io.DataInputStream;
import java.io.IOException;

/**
 * One layer of a map file: u8 type, then its content. Types 0 (double-size cells), 1 (tall cells),
 * 2 (normal cells) and 3 (decor) hold a TileLayer; 4 holds level objects and 5 map entries (ObjectLayer).
 */
final class Layer {
    int type;
    Object content;

    Layer(DataInputStream in, TileSet tileSet) throws IOException {
        type = in.readUnsignedByte();
        if (type < 4) {
            content = new TileLayer(in, tileSet);
        } else {
            content = new ObjectLayer(in, type == 5);
        }
    }
}
