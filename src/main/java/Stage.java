import java.io.DataInputStream;
import java.io.IOException;

/**
 * A map file, /res/<id> (bank 0x13), big-endian: u8 layer count, the layers (see Layer), u8 mapIndex
 * (the stage's mode-7 level, an index into LevelData.levelMaps), then 20 s16 level settings.
 * A stage (world) map has one layer of type 5; a brick level map has tile layers and object layers.
 */
final class Stage {
    Layer[] layers;
    int mapIndex;
    int first, second, third, fourth, fifth, sixth, seventh, eighth, ninth, tenth, eleventh, twelfth,
            thirteenth, fourteenth, fifteenth, sixteenth, seventeenth, eighteenth, nineteenth, twentieth;

    Stage(int id, Archive archive, TileSet tileSet) {
        try {
            DataInputStream in = Screen.openStream(id);
            layers = new Layer[in.readUnsignedByte()];
            for (int k = 0; k < layers.length; k++) {
                layers[k] = new Layer(in, tileSet);
            }
            mapIndex = in.readUnsignedByte();
            first = in.readShort(); second = in.readShort(); third = in.readShort(); fourth = in.readShort();
            fifth = in.readShort(); sixth = in.readShort(); seventh = in.readShort(); eighth = in.readShort();
            ninth = in.readShort(); tenth = in.readShort(); eleventh = in.readShort(); twelfth = in.readShort();
            thirteenth = in.readShort(); fourteenth = in.readShort(); fifteenth = in.readShort();
            sixteenth = in.readShort(); seventeenth = in.readShort(); eighteenth = in.readShort();
            nineteenth = in.readShort(); twentieth = in.readShort();
            in.close();
        } catch (IOException e) {
            throw new RuntimeException("map " + id + ": " + e);
        }
    }

    static byte[] readPosition(DataInputStream in) throws IOException {
        byte[] position = new byte[2];
        in.readFully(position);
        return position;
    }
}
