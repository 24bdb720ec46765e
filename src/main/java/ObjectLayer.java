import java.io.DataInputStream;
import java.io.IOException;

/**
 * A layer of objects: u8 cols, rows, tileWidth, tileHeight (the grid of a stage map), u8 count, then
 * each object (LevelObject). A stage map's objects are map entries (its cells).
 */
final class ObjectLayer {
    int cols, rows, tileWidth, tileHeight;
    LevelObject[] objects;

    ObjectLayer(DataInputStream in, boolean entries) throws IOException {
        cols = in.readUnsignedByte();
        rows = in.readUnsignedByte();
        tileWidth = in.readUnsignedByte();
        tileHeight = in.readUnsignedByte();
        objects = new LevelObject[in.readUnsignedByte()];
        for (int k = 0; k < objects.length; k++) {
            objects[k] = new LevelObject(in, entries);
        }
    }
}
