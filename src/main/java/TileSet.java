/** A tile set, /res/<id>: byte t is the cell value of tile number t ((kind << 4) | state, -1 empty). */
final class TileSet {
    byte[] values;

    TileSet(int id, Archive archive) {
        values = Screen.loadBytes(id);
    }
}
