import java.io.DataInputStream;
import java.io.IOException;

/**
 * One object: u8 type, then its data. Level objects: 0 Spawner, 1 PullZone, 2 PushZone, 3 Marker, 4 Toggle.
 * Map entries: 0 TileEntry, 1 BonusEntry, 2 ShiftEntry, 3 Portal, 4 Bridge.
 */
final class LevelObject {
    int type;
    Object data;

    LevelObject(DataInputStream in, boolean entry) throws IOException {
        type = in.readUnsignedByte();
        if (entry) {
            switch (type) {
                case 0: data = new TileEntry(in); break;
                case 1: data = new BonusEntry(in); break;
                case 2: data = new ShiftEntry(in); break;
                case 3: data = new Portal(in); break;
                default: data = new Bridge(in);
            }
        } else {
            switch (type) {
                case 0: data = new Spawner(in); break;
                case 1: data = new PullZone(in); break;
                case 2: data = new PushZone(in); break;
                case 3: data = new Marker(); break;
                default: data = new Toggle(in);
            }
        }
    }
}
