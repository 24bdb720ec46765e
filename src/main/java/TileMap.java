/**
 * The bricks of a tile level as read from its map file: per loaded layer the anchor cells' positions
 * (in that layer's brick units), states and kinds, plus the level objects. All layers lie on one grid of
 * tiles (tileWidth x tileHeight as the last sized layer left them); a brick covers one tile in a normal or
 * decor layer (types 2, 3; brick size 0), 1x2 in a tall layer (1; size 1) and 2x2 in a double layer (0; size 2),
 * anchored at its top-left tile, which must lie on a multiple of its size. Objects are placed in tiles.
 */
public class TileMap {
    Archive archive;
    TileSet tileSet;
    Stage data;
    GameState gameState;
    boolean[] layerEnabled;
    int layerCount;
    /** [loaded layer] = {type, tileSetId}. */
    int[][] layerInfo;
    int[][][] cellPositions;
    int[][] cellStates;
    int[][] cellKinds;
    int targetCount;
    int blockCount;
    int tileWidth;
    int tileHeight;
    int pixelWidth;
    int pixelHeight;
    Spawner[] spawns;
    PullZone[] pulls;
    PushZone[] pushes;
    Marker[] markers;
    Toggle[] toggles;
    boolean[] toggleEnabled;
    int[] settings = new int[20];

    TileMap(GameState gameState) {
        this.gameState = gameState;
    }

    /** Keeps the non-empty cells (values (kind << 4) | state, -1 empty) of loaded layer idx: positions and kinds. */
    void loadCells(int idx, byte[] cells, int cols, int rows) {
        int count = 0;
        for (int k = 0; k < cells.length; k++) {
            if (cells[k] != -1) {
                count++;
            }
        }
        int size = brickSize(idx);
        cellPositions[idx] = new int[count][2];
        cellKinds[idx] = new int[count];
        int n = 0;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                int value = cells[row * cols + col];
                if (value != -1) {
                    cellPositions[idx][n][0] = size == 2 ? col >> 1 : col;
                    cellPositions[idx][n][1] = size == 0 ? row : row >> 1;
                    cellKinds[idx][n++] = value >> 4;
                }
            }
        }
    }

    /** The states of the same cells, counting the blocks (states 0 to 3 and 5) and the targets (6). */
    void loadStates(int idx, byte[] cells) {
        cellStates[idx] = new int[cellKinds[idx].length];
        int n = 0;
        for (int k = 0; k < cells.length; k++) {
            if (cells[k] != -1) {
                int state = cells[k] & 15;
                cellStates[idx][n++] = state;
                if (state == 6) {
                    targetCount++;
                } else if (state != 4) {
                    blockCount++;
                }
            }
        }
    }

    /** The brick size of loaded layer idx: 0 one tile (normal and decor layers), 1 tall, 2 double. */
    int brickSize(int idx) {
        return layerInfo[idx][0] >= 2 ? 0 : 2 - layerInfo[idx][0];
    }

    /** Pixel width of a brick of size 0, 1 or 2; size 0, one tile, is also the unit of object positions. */
    int cellWidth(int size) {
        int tile = sizedType() == 0 ? tileWidth >> 1 : tileWidth;
        return size == 2 ? tile << 1 : tile;
    }

    int cellHeight(int size) {
        int tile = sizedType() == 2 ? tileHeight : tileHeight >> 1;
        return size == 0 ? tile : tile << 1;
    }

    /** The type of the last loaded layer that set tileWidth and tileHeight (decor layers set none). */
    private int sizedType() {
        int type = 2;
        for (int k = 0; k < layerCount; k++) {
            if (layerInfo[k][0] != 3) {
                type = layerInfo[k][0];
            }
        }
        return type;
    }
}
