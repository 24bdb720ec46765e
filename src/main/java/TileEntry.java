import java.io.DataInputStream;
import java.io.IOException;

/** A level cell: s8 column, s8 row, u8 mapIndex (its map, in LevelData.levelMaps), u8 n, n u8 enabled layers (n 0: all). */
class TileEntry {
    byte[] position;
    int mapIndex;
    int[] data;

    TileEntry(DataInputStream in) throws IOException {
        position = Stage.readPosition(in);
        mapIndex = in.readUnsignedByte();
        int n = in.readUnsignedByte();
        if (n > 0) {
            data = new int[n];
            for (int i = 0; i < n; i++) {
                data[i] = in.readUnsignedByte();
            }
        }
    }
}
