// ScriptRunner: the node table and menu records of script resource 65536; DCColors drives it frame by frame.
// Layout: u8 nodeCount, then per node u8 kind, u8 backNode (0xFF none), i32 menuRecordOffset (-1 none); the menu records follow.
// Node 0 is the start. readImages reads u8 n then n x i32 image ids (n = 0: none, id -1: no image).
import java.util.Hashtable;
import javax.microedition.lcdui.Image;

public class ScriptRunner {
    static Hashtable cache;

    int mode, pc, pcEnd, codeLen, scriptLen;
    short[] menuIds;
    byte[] code, data, selections, back;
    int[] offsets;
    int entry, current = -1;
    MenuItem[] menus;
    short[][] softKeyTargets;
    MenuItem input;
    GameView view;
    boolean waiting, timing, closed;
    long startTime;

    public ScriptRunner(int resId, GameView view) {
        this.view = view;
        view.runner = this;
        data = Screen.loadBytes(resId);
        int n = data[0];
        code = new byte[n];
        back = new byte[n];
        offsets = new int[n];
        for (int i = 0; i < n; ++i) {
            code[i] = data[1 + i * 6];
            back[i] = data[2 + i * 6];
            offsets[i] = readInt(data, 3 + i * 6);
        }
        menus = new MenuItem[n];
        softKeyTargets = new short[n][];
        selections = new byte[n];
    }

    static int readInt(byte[] d, int off) {
        return (d[off] & 255) << 24 | (d[off + 1] & 255) << 16 | (d[off + 2] & 255) << 8 | d[off + 3] & 255;
    }

    static short toShort(byte b) {
        return b;
    }

    static int readImages(byte[] d, int off, int n, Image[][] outImgs, Sprite2[] outSpr) {
        int count = d[off++];
        Image[] imgs = null;
        if (count > 0) {
            imgs = new Image[n];
            for (int i = 0; i < count; ++i) {
                int id = readInt(d, off);
                off += 4;
                if (id != -1) {
                    Integer key = new Integer(id);
                    if ((imgs[i] = (Image) cache.get(key)) == null && (imgs[i] = Screen.loadImage(id)) != null) {
                        cache.put(key, imgs[i]);
                    }
                }
            }
        }
        outImgs[0] = imgs;
        outSpr[0] = null;
        return off;
    }

    // starts loading node `entry`: the view's load steps, one script step, then its menu
    void startLoading() {
        mode = 3;
        pc = 0;
        waiting = false;
        timing = false;
        codeLen = view.enter(entry);
        scriptLen = 1;
        menuIds = offsets[entry] < 0 ? new short[0] : new short[] {(short) entry};
        pcEnd = codeLen + scriptLen + menuIds.length;
    }

    void finishLoading() {
        current = entry;
        entry = -1;
        mode = 0;
        input = menus[current];
        if (input != null) {
            if (selections[current] > 0) {
                input.setSelected(selections[current]);
            }
            input.reset();
        }
    }

    // target node, -1 none, -3 the current node's back node
    void jump(int target) {
        if (target == -3) {
            target = back[current];
        }
        if (target >= 0) {
            entry = target;
        }
    }

    int progress() {
        if (mode == 0) {
            return -1;
        }
        int p = pcEnd == 0 ? 100 : Math.min(pc, pcEnd) * 100 / pcEnd;
        return waiting ? 50 + p / 2 : p / 2;
    }

    boolean inTransition() {
        return mode != 0 || entry != -1;
    }

    boolean isBusy() {
        return mode == 3;
    }
}
