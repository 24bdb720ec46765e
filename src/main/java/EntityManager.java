/**
 * Keeps a fixed-capacity ring of level items as parallel position arrays plus one packed flag word
 * per slot, and handles their spawning, drawing and shot collision. allocate must run before
 * spawn. spawn fills the next ring slot and lazily creates per-kind sprites in the static typeIds
 * table, which every instance shares; connect pairs two spawns into a link. Each frame, draw
 * renders every slot according to its flag bits, and update counts down cooldowns that restore
 * slots. hitsItem samples points along a shot path and calls hitAt, which applies a kind-specific
 * effect through the LevelScreen and stops at the first hit.
 */
public final class EntityManager
        implements PointArray {

    // Positions are kept in 20.12 fixed point.
    public static int bombSize = 200 * MathUtil.scale() >> 12 << 12;
    /**
     * Spawn positions. spawn starts drawX/drawY with the same values, and draw, hit tests and link
     * lengths read drawX/drawY. Within this class baseX/baseY is read only by applyEffect for the
     * 8388608 kind.
     */
    private int[] baseX;
    private int[] baseY;
    private int[] drawX;
    private int[] drawY;
    /**
     * One packed word per slot. The low 8 bits hold a sprite id or path frame, connect stores the
     * partner index above them, and higher single bits mark the kind (1048576 << kind) and
     * per-slot state such as 65536, which draw and hitAt test first.
     */
    private int[] flags;
    /**
     * Counters in the same units as dt. hitAt sets 6000 for a hit 4194304 slot, and update sets
     * 65536 again once it runs out, e.g. after 150 updates of dt 40.
     */
    private int[] cooldowns;
    private int capacity;
    /**
     * Ring cursor: spawn writes here and then advances modulo capacity, so after capacity spawns
     * it returns to 0 and reuses slots.
     */
    private int nextIndex;
    /**
     * Sprite ids per kind, static so all instances share them. resetTypeIds must run before
     * spawning, since spawn creates sprites only for entries equal to -1 and the array starts as
     * zeros. Indexes 5..8 hold extra animations created alongside kinds 0..3.
     */
    private static int[] typeIds = new int[9];
    private Sprite2 pathWalker;
    private LevelScreen screen;
    /**
     * Kept from update so draw can advance the path sprite by the same step.
     */
    private int lastDelta;

    public EntityManager() {
        this(null);
    }

    public EntityManager(LevelScreen levelScreen) {
        this.screen = levelScreen;
    }

    public final void reset() {
        // The product is shifted down and back up, which drops its fraction; e.g. 1230000 >> 12 is
        // 300, giving 300 << 12 = 1228800.
        EntityManager.bombSize = 200 * MathUtil.scale() >> 12 << 12;
        for (int i = 0; i < this.capacity; ++i) {
            // 32505856 is the union of the five bits 1048576 << kind for kinds 0..4. Slots with
            // none of them, and linked 2097152 slots, are left as they are; the rest get 65536
            // back and lose 33554432.
            if (!this.hasFlag(32505856, i) || this.hasFlag(2097152, i)) continue;
            this.setFlag(65536, i);
            this.clearFlag(33554432, i);
        }
    }

    public static int getStunSprite() {
        // Holds -1 after resetTypeIds until a kind 2 item has been spawned.
        return typeIds[2];
    }

    public static void resetTypeIds() {
        for (int i = 0; i < typeIds.length; ++i) {
            EntityManager.typeIds[i] = -1;
        }
    }

    public final void clear() {
        // With the arrays null, setFlag and hasFlag would fail until allocate runs; update checks
        // for null, and the capacity loops see 0.
        this.baseX = null;
        this.baseY = null;
        this.drawX = null;
        this.drawY = null;
        this.flags = null;
        this.cooldowns = null;
        this.capacity = 0;
        this.nextIndex = 0;
        if (this.pathWalker != null) {
            this.pathWalker.release();
        }
        this.pathWalker = null;
    }

    public final void update(int dt) {
        this.lastDelta = dt;
        if (this.cooldowns != null) {
            for (int i = 0; i < this.cooldowns.length; ++i) {
                // Only positive counters run. The slot is restored on the update where the value
                // reaches zero or below, and that update replays typeIds[8] forward, undoing the
                // reversed play started in hitAt.
                if (this.cooldowns[i] <= 0) continue;
                this.cooldowns[i] = this.cooldowns[i] - dt;
                if (this.cooldowns[i] > 0) continue;
                this.setFlag(65536, i);
                GameEngine.getInstance().getSprite(EntityManager.typeIds[8]).setReversed(false);
                GameEngine.getInstance().restartSprite(EntityManager.typeIds[8]);
            }
        }
    }

    public final void allocate(int size) {
        // clear releases the path sprite and drops the old arrays, so allocate discards every
        // existing slot. A size of 0 or less leaves the arrays null, and spawn then does nothing.
        this.clear();
        this.capacity = size;
        this.nextIndex = 0;
        if (this.capacity > 0) {
            this.baseX = new int[this.capacity];
            this.baseY = new int[this.capacity];
            this.drawX = new int[this.capacity];
            this.drawY = new int[this.capacity];
            this.flags = new int[this.capacity];
            this.cooldowns = new int[this.capacity];
        }
    }

    public final void connect(int x1, int y1, int x2, int y2, int baseFlags, int unused) {
        // Both indices are read from nextIndex just before each spawn, because spawn advances it
        // with wraparound.
        int startIdx = this.nextIndex;
        this.spawn(x1, y1, baseFlags, -1);
        int endIdx = this.nextIndex;
        this.spawn(x2, y2, baseFlags, -1);
        // Each end stores the index of the other end in bits 8..15
        this.setFlag(endIdx << 8, startIdx);
        this.setFlag(startIdx << 8, endIdx);
        // Only the start keeps 65536, so draw and hitAt handle each link once from that end and
        // reach the other end through getLink.
        this.clearFlag(65536, endIdx);
        if (!LevelScreen.hasFlag(2048)) {
            LevelScreen.addFlag(2048);
        }
    }

    public final int getLink(int i) {
        // The mask keeps 8 bits, so only indices 0..255 come back unchanged.
        return this.flags[i] >> 8 & 0xFF;
    }

    public final void spawn(int worldX, int worldY, int nodeType, int parent) {
        // With no arrays allocated, the call is ignored.
        if (this.capacity <= 0) {
            return;
        }
        this.baseX[this.nextIndex] = worldX << 12;
        this.baseY[this.nextIndex] = worldY << 12;
        this.drawX[this.nextIndex] = this.baseX[this.nextIndex];
        this.drawY[this.nextIndex] = this.baseY[this.nextIndex];
        // The low byte selects the kind, and its bit is 1048576 << kind; e.g. kind 2 sets 4194304
        // and kind 4 sets 16777216.
        int kind = nodeType & 255;
        this.setFlag(1048576 << kind, this.nextIndex);
        // 131072 items store the whole nodeType, low byte included, which draw uses as the path
        // sprite frame. 262144 items instead store the spawned sprite id in the low bits.
        if ((nodeType & 131072) != 0) {
            this.setFlag(nodeType, this.nextIndex);
        } else if ((nodeType & 262144) != 0) {
            // Each kind's sprites are created once and reused by later spawns of that kind.
            if (EntityManager.typeIds[kind] == -1) {
                if (kind == 0) {
                    EntityManager.typeIds[0] = GameEngine.getInstance().createSprite(196671);
                    EntityManager.typeIds[5] = GameEngine.getInstance().createSprite(196670);
                } else if (kind == 1) {
                    EntityManager.typeIds[1] = GameEngine.getInstance().createSprite(196663);
                    EntityManager.typeIds[7] = GameEngine.getInstance().createSprite(196631);
                } else if (kind == 2) {
                    EntityManager.typeIds[2] = GameEngine.getInstance().createSprite(196668);
                    EntityManager.typeIds[8] = GameEngine.getInstance().createSprite(196693);
                } else if (kind == 3) {
                    EntityManager.typeIds[3] = GameEngine.getInstance().createSprite(196678);
                    EntityManager.typeIds[6] = GameEngine.getInstance().createSprite(196673);
                } else if (kind == 4) {
                    EntityManager.typeIds[4] = GameEngine.getInstance().createSprite(196685);
                }
            }
            int sprite = GameEngine.getInstance().spawnSprite(EntityManager.typeIds[kind], worldX, worldY);
            GameEngine.getInstance().setLayer(sprite, 2);
            this.setFlag(sprite | 262144, this.nextIndex);
            // Each kind raises its LevelScreen flag only once. Kind 1 (2097152) has no flag here
            // and gets 2048 from connect instead.
            if (this.hasFlag(16777216, this.nextIndex) && !LevelScreen.hasFlag(1024)) {
                LevelScreen.addFlag(1024);
            }
            if (this.hasFlag(4194304, this.nextIndex) && !LevelScreen.hasFlag(512)) {
                LevelScreen.addFlag(512);
            }
            if (this.hasFlag(8388608, this.nextIndex) && !LevelScreen.hasFlag(8192)) {
                LevelScreen.addFlag(8192);
            }
            if (this.hasFlag(1048576, this.nextIndex) && !LevelScreen.hasFlag(4096)) {
                LevelScreen.addFlag(4096);
            }
        }
        this.setFlag(65536, this.nextIndex);
        ++this.nextIndex;
        this.nextIndex %= this.capacity;
    }

    public final int[] getDrawX() {
        // Returns the live array, so writes by the caller change what draw and hitAt use.
        return this.drawX;
    }

    public final int[] getDrawY() {
        return this.drawY;
    }

    public final int[] getBaseX() {
        return this.baseX;
    }

    public final int[] getBaseY() {
        return this.baseY;
    }

    public final int getCapacity() {
        return this.capacity;
    }

    public final void setFlag(int mask, int index) {
        // ORs only, so packed fields such as the link index depend on those bits being clear
        // beforehand.
        this.flags[index] |= mask;
    }

    private void clearFlag(int mask, int index) {
        this.flags[index] &= ~ mask;
    }

    public final boolean hasFlag(int mask, int index) {
        return (this.flags[index] & mask) != 0;
    }

    public final void draw() {
        for (int i = 0; i < this.capacity; ++i) {
            // Slots without 65536 are drawn only for the 4194304 kind, and only while the
            // typeIds[8] animation runs.
            if (!this.hasFlag(65536, i)) {
                if (!this.hasFlag(4194304, i) || GameEngine.getInstance().isDone(EntityManager.typeIds[8])) continue;
                int sx = this.drawX[i] >> 12;
                int sy = this.drawY[i] >> 12;
                GameEngine.getInstance().getSprite(EntityManager.typeIds[8]).draw(sx, sy);
                continue;
            }
            int px = this.drawX[i] >> 12;
            int py = this.drawY[i] >> 12;
            int type = this.flags[i] & 255;
            if (this.hasFlag(131072, i)) {
                this.pathWalker.setFrame(type);
                if (!MathUtil.withinRange(px, py, this.pathWalker.getWidth() << 1)) continue;
                this.pathWalker.update(this.lastDelta);
                this.pathWalker.draw(px, py);
                continue;
            }
            if (!this.hasFlag(262144, i)) continue;
            if (this.hasFlag(2097152, i)) {
                // Draw the link as a row of sprites between both ends
                int tx = this.drawX[this.getLink(i)] >> 12;
                int ty = this.drawY[this.getLink(i)] >> 12;
                int tdx = tx - px;
                int tdy = ty - py;
                // steps is at least 2, so steps - 1 never divides by zero and both ends get a
                // sprite. E.g. if the distance divided by the radius gives 5, steps is 7 and stepX
                // is tdx / 6.
                int steps = 2 + (int)MathUtil.distance(tdx, tdy) / (this.getRadius(i) >> 12);
                int stepX = tdx / (steps - 1);
                int stepY = tdy / (steps - 1);
                int sprite = this.flags[i] & 255;
                int step = 0;
                // After a hit, the typeIds[7] animation replaces the link sprite until it
                // finishes, and then the flag is dropped.
                if (this.hasFlag(33554432, i)) {
                    if (!GameEngine.getInstance().getSprite(EntityManager.typeIds[7]).isFinished()) {
                        sprite = EntityManager.typeIds[7];
                    } else {
                        this.clearFlag(33554432, i);
                    }
                }
                int tpx = px;
                int tpy = py;
                do {
                    if (MathUtil.inRect(tpx, tpy, GameEngine.getInstance().getSprite(sprite).getWidth(), GameEngine.getInstance().getSprite(sprite).getHeight())) {
                        GameEngine.getInstance().getSprite(sprite).draw(tpx, tpy);
                    }
                    tpx += stepX;
                    tpy += stepY;
                } while (++step < steps);
                continue;
            }
            if (!MathUtil.withinRange(px, py, GameEngine.getInstance().getSprite(type).getWidth() << 1)) continue;
            // 33554432 marks a hit animation. Kind 0 plays typeIds[5] and then drops the flag.
            // Kind 3 plays typeIds[6] and then clears 65536, so draw and hitAt stop handling the
            // slot. Other kinds draw nothing while the flag is set.
            if (this.hasFlag(33554432, i)) {
                if (this.hasFlag(1048576, i)) {
                    if (GameEngine.getInstance().getSprite(EntityManager.typeIds[5]).isFinished()) {
                        this.clearFlag(33554432, i);
                    }
                    GameEngine.getInstance().getSprite(EntityManager.typeIds[5]).draw(px, py);
                    continue;
                }
                if (!this.hasFlag(8388608, i)) continue;
                if (GameEngine.getInstance().getSprite(EntityManager.typeIds[6]).isFinished()) {
                    this.clearFlag(65536, i);
                }
                GameEngine.getInstance().getSprite(EntityManager.typeIds[6]).draw(px, py);
                continue;
            }
            // A 4194304 slot shows typeIds[8] while that animation runs, such as the forward
            // replay started by update.
            if (this.hasFlag(4194304, i) && !GameEngine.getInstance().isDone(EntityManager.typeIds[8])) {
                type = EntityManager.typeIds[8];
            }
            GameEngine.getInstance().getSprite(type).draw(px, py);
        }
    }

    public final boolean hitsItem(int sx, int sy, int tx, int ty, int size, int shot) {
        boolean blocked = false;
        long pathLen = MathUtil.distance(sx - tx, sy - ty);
        // The step is 4096 divided by the path length in whole units, so samples fall about one
        // unit apart. E.g. a length of 64 gives stepSize 64 and 64 samples, while a length below 1
        // gives a single sample at lt 0. Each Math.max guards against a zero divisor or a zero
        // step.
        long stepSize = Math.max(1, 4096 / Math.max(1, (int)pathLen >> 12));
        for (int lt = 0; lt < 4096; lt = (int)(lt + stepSize)) {
            int checkX = MathUtil.lerp(sx >> 12, tx >> 12, lt) << 12;
            int checkY = MathUtil.lerp(sy >> 12, ty >> 12, lt) << 12;
            // hitAt may apply effects and move the shot, so sampling stops at the first hit.
            if (this.hitAt(checkX, checkY, size, shot)) {
                blocked = true;
            }
            if (!blocked) continue;
            return true;
        }
        return false;
    }

    private int getRadius(int i) {
        int type = this.flags[i] & 255;
        // 262144 items report their sprite width shifted left by 12; other items use the path
        // sprite's width for their frame.
        if (this.hasFlag(262144, i)) {
            return GameEngine.getInstance().getSprite(type).getWidth() << 12;
        }
        this.pathWalker.setFrame(type);
        return this.pathWalker.getWidth();
    }

    private void applyEffect(int index, int shot) {
        // Kind bits are tested in a fixed order, and only the first match acts.
        if (this.hasFlag(4194304, index)) {
            this.screen.stunShot(shot);
            return;
        }
        if (this.hasFlag(8388608, index)) {
            this.screen.clearChainsAt(this.baseX[index], this.baseY[index]);
            GameEngine.getInstance().restartSprite(EntityManager.typeIds[6]);
            return;
        }
        if (this.hasFlag(1048576, index)) {
            this.screen.rotateLimb(this.getLink(index), shot);
            GameEngine.getInstance().restartSprite(EntityManager.typeIds[5]);
            // 33554432 starts the hit animation in draw and makes hitAt skip the slot until draw
            // clears the flag.
            this.setFlag(33554432, index);
            return;
        }
        if (this.hasFlag(2097152, index)) {
            this.screen.reflectShot(index, shot);
            this.setFlag(33554432, index);
            GameEngine.getInstance().restartSprite(EntityManager.typeIds[7]);
            return;
        }
        if (this.hasFlag(16777216, index)) {
            this.screen.destroyShot(shot);
            this.clearFlag(65536, index);
        }
    }

    private boolean hitAt(int x, int y, int size, int shot) {
        for (int i = 0; i < this.capacity; ++i) {
            // Skipping 33554432 slots means an item or link cannot be hit again while its hit
            // animation plays.
            if (!this.hasFlag(65536, i) || this.hasFlag(33554432, i)) continue;
            if (this.hasFlag(2097152, i)) {
                int tx1 = this.drawX[i];
                int ty1 = this.drawY[i];
                int tx2 = this.drawX[this.getLink(i)];
                int ty2 = this.drawY[this.getLink(i)];
                // The box spanning both ends, grown by size on every side, is a cheap test before
                // the distance to the line is computed.
                int half = size;
                int minX;
                int maxX;
                if (tx2 < tx1) {
                    minX = tx2 - half;
                    maxX = tx1 + half;
                }
                else {
                    maxX = tx2 + half;
                    minX = tx1 - half;
                }
                int minY;
                int maxY;
                if (ty2 < ty1) {
                    minY = ty2 - half;
                    maxY = ty1 + half;
                }
                else {
                    maxY = ty2 + half;
                    minY = ty1 - half;
                }
                boolean hit;
                if (MathUtil.segmentHit(minX, minY, maxX, maxY, x, y)) {
                    // Distance from the point to its projection on the link line
                    long dx = tx2 - tx1;
                    long dy = ty2 - ty1;
                    long len = MathUtil.distance(dx, dy);
                    // nx, ny form a direction scaled by 4096, so dist is the projection length in
                    // whole units and px, py is the foot of the perpendicular.
                    long nx = dx / ((int)len >> 12);
                    long ny = dy / ((int)len >> 12);
                    long dist = (int)((x - tx1 >> 12) * nx + (y - ty1 >> 12) * ny) >> 12;
                    long px = tx1 + nx * dist;
                    long py = ty1 + ny * dist;
                    long gap = (int)MathUtil.distance(px - x, py - y);
                    hit = gap <= size;
                }
                else {
                    hit = false;
                }
                if (!hit) continue;
                // The effect is applied first. The shot is then moved to the projection point,
                // pushed back along the offset by the item radius plus half the ball width, so it
                // lands beside the link on the side it came from.
                this.applyEffect(i, shot);
                int ax = this.drawX[i];
                int ay = this.drawY[i];
                int bx = this.drawX[this.getLink(i)];
                int by = this.drawY[this.getLink(i)];
                long lx = bx - ax;
                long ly = by - ay;
                long lineLen = MathUtil.distance(lx, ly);
                long ux = lx / ((int)lineLen >> 12);
                long uy = ly / ((int)lineLen >> 12);
                int dist2 = (int)((x - ax >> 12) * ux + (y - ay >> 12) * uy) >> 12;
                long ix = ax + ux * dist2;
                long iy = ay + uy * dist2;
                long ox = ix - x;
                long oy = iy - y;
                // The floor of 4096 keeps the divisor at 1 or more when the point lies on the
                // line.
                long offLen = Math.max(4096, MathUtil.distance(ox, oy));
                long onx = ox / ((int)offLen >> 12);
                long ony = oy / ((int)offLen >> 12);
                int oa = (this.getRadius(i) >> 12) + Painter.halfBallWidth();
                this.screen.placeShot((int)(ix - onx * oa), (int)(iy - ony * oa), shot);
                return true;
            }
            // 1073741824 stops an overlapping item from acting again; the bit is cleared on any
            // sample that does not overlap.
            if (MathUtil.overlaps(this.drawX[i], this.drawY[i], this.getRadius(i), x, y, size)) {
                if (!this.hasFlag(1073741824, i)) {
                    this.applyEffect(i, shot);
                    if (this.hasFlag(8388608, i)) {
                        this.setFlag(33554432, i);
                    } else if (this.hasFlag(4194304, i)) {
                        this.clearFlag(65536, i);
                        GameEngine.getInstance().getSprite(EntityManager.typeIds[8]).setReversed(true);
                        GameEngine.getInstance().restartSprite(EntityManager.typeIds[8]);
                        this.cooldowns[i] = 6000;
                    }
                    if (this.hasFlag(16777216, i)) {
                        this.screen.showMessage("500");
                    }
                    return true;
                }
                continue;
            }
            this.clearFlag(1073741824, i);
        }
        return false;
    }
}
