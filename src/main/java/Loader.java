import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads sprite and animation resources (/res/<id>: u8 animCount, then per animation u8 frameCount,
 * u16 width, u16 height, u16 frameMs, i32 rgb) into Frame[]; keeps preloaded ones until they are used.
 */
public class Loader {
    private static Hashtable cache = new Hashtable();
    private static Vector queue = new Vector();

    public static void init() {
        cache = new Hashtable();
        queue = new Vector();
    }

    public static Frame[] load(int id) {
        return load(id, false);
    }

    /** keep: the result stays in the cache for later loads of the same id. Id -1 is a blank animation. */
    public static Frame[] load(int id, boolean keep) {
        Integer key = new Integer(id);
        Frame[] anims = (Frame[]) cache.get(key);
        if (anims != null) {
            return anims;
        }
        if (id == -1) {
            return new Frame[] { new Frame(1, 0, 0, 0, 0) };
        }
        try {
            DataInputStream in = Screen.openStream(id);
            anims = new Frame[in.readUnsignedByte()];
            for (int i = 0; i < anims.length; i++) {
                anims[i] = new Frame(in.readUnsignedByte(), in.readUnsignedShort(), in.readUnsignedShort(), in.readUnsignedShort(), in.readInt());
            }
            in.close();
        } catch (IOException e) {
            throw new RuntimeException("resource " + id + ": " + e);
        }
        if (keep) {
            cache.put(key, anims);
        }
        return anims;
    }

    /** One animation per id, in order. */
    public static Frame[] loadAll(int[] ids) {
        Frame[] all = new Frame[ids.length];
        for (int i = 0; i < ids.length; i++) {
            all[i] = load(ids[i])[0];
        }
        return all;
    }

    /** Queues a load, done by step(). */
    public static void preload(int id) {
        queue.addElement(new Integer(id));
    }

    public static int count() {
        return queue.size();
    }

    public static void step() {
        int id = ((Integer) queue.elementAt(0)).intValue();
        queue.removeElementAt(0);
        load(id, true);
    }

    /** There are no sounds: silence. */
    public static void loadSound(int id) {
    }
}
