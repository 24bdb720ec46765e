import java.io.DataInputStream;
import java.io.IOException;

/**
 * A grid of cells: u8 tileSetId, columns, rows, tileWidth, tileHeight, then columns*rows u8 tile
 * numbers, row by row. Each tile number becomes its cell value in the TileSet: (kind << 4) | state, -1 empty.
 */
final class TileLayer {
    int tileSetId, columns, rows, tileWidth, tileHeight;
    byte[] cells;

    TileLayer(DataInputStream in, TileSet tileSet) throws IOException {
        tileSetId = in.readUnsignedByte();
        columns = in.readUnsignedByte();
        rows = in.readUnsignedByte();
        tileWidth = in.readUnsignedByte();
        tileHeight = in.readUnsignedByte();
        cells = new byte[columns * rows];
        in.readFully(cells);
        for (int i = 0; i < cells.length; i++) {
            cells[i] = tileSet.values[cells[i] & 0xFF];
        }
    }
}
