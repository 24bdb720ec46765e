/*
 * Loads an articulated figure from a resource stream and draws and rotates it. The figure is a set
 * of limbs built from cubic Bezier segments, resampled into points one pixel of arc length apart,
 * plus a layer of linked and spawned entries. load must run first: it reads the stream fields in a
 * fixed order, scales coordinates by MathUtil.scale() in 12-bit fixed point, and chains limbs
 * whose end and start points coincide. rotate and unrotate change a shared 512-step angle and
 * recompute every draw position from the base positions around the pivot. draw reads those draw
 * positions, and release drops the arrays.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Actor {
    private int limbCount;
    /**
     * Angle index, masked to 0..511 after each change, and used as the sine-table index in
     * rotatePoints.
     */
    private int rotation;
    /**
     * Same accumulated angle shifted into 12-bit fixed point and never masked.
     */
    private int rotationFixed;
    /**
     * Screen point the figure rotates around, read in load as a percentage of the screen size.
     */
    private int pivotX;
    private int pivotY;
    /**
     * Source-space origin: raw coordinates have it subtracted before the pivot is added, in
     * toWorldX/toWorldY.
     */
    private int refX;
    private int refY;
    private int homeX;
    private int homeY;
    private int color;
    private int spawnLimit;
    private int moveLimit;
    private int level;
    private int holeSprite;
    private EntityManager extraLayer;
    private EntityManager layer;
    private Limb[] limbs;
    /**
     * Scratch table of running lengths, indexed [sample][segment], filled by measureSegment and
     * read by computePositions; it exists only while load processes one limb.
     */
    private int[][] samples;
    private boolean active;
    /**
     * Indexed directly by level in load, so level must be a valid index into these 24 entries.
     */
    public static final int[] spawnLimits = new int[]{30, 80, 90, 60, 90, 75, 70, -1, 90, 95, 100, 60, 100, 65, 110, -1, 108, 120, 145, 60, 92, 125, 130, -1};

    public Actor(EntityManager layer, int level) {
        this.level = level;
        this.layer = layer;
        this.active = true;
        this.extraLayer = new EntityManager();
    }

    public final void deactivate() {
        this.active = false;
    }

    public final int getSpawnLimit() {
        return this.spawnLimit;
    }

    public final int getMoveLimit() {
        return this.moveLimit;
    }

    /**
     * load starts the move limit at 1; this lifts it to 200.
     */
    public final void raiseMoveLimit() {
        this.moveLimit = 200;
    }

    /**
     * Clears both entity managers and nulls each limb's arrays and the limb array itself. Limb
     * objects handed out by getLimb are emptied too.
     */
    public final void release() {
        this.extraLayer.clear();
        this.extraLayer = null;
        if (this.layer != null) {
            this.layer.clear();
            this.layer = null;
        }

        if (this.limbs != null) {
            for (int index = 0; index < this.limbs.length; ++index) {
                if (this.limbs[index] != null) {
                    Limb limb = this.limbs[index];
                    limb.xs = null;
                    limb.ys = null;
                    limb.segLengths = null;
                    limb.baseX = null;
                    limb.baseY = null;
                    limb.drawX = null;
                    limb.drawY = null;
                    limb.children = null;
                }
            }

            this.limbs = null;
        }

    }

    /**
     * Puts every limb back on child selection 0 and zeroes both angle fields. rotate(0) then
     * recomputes draw positions at angle 0, and it returns early if load never built limbs.
     */
    public final void reset() {
        if (this.limbs != null) {
            for (int index = 0; index < this.limbs.length; ++index) {
                this.limbs[index].select(0);
            }
        }

        this.rotationFixed = 0;
        this.rotation = 0;
        this.rotate(0);
    }

    /**
     * Maps a raw coordinate so refX lands on pivotX, e.g. pivotX 120, refX 10, raw 30 gives 140.
     */
    private int toWorldX(int x) {
        return this.pivotX + (x - this.refX);
    }

    private int toWorldY(int y) {
        return this.pivotY + (y - this.refY);
    }

    /**
     * The stream layout is consumed strictly in order: reference point, pivot percentages, color,
     * limbs, layer size, links, spawns. Any reordering desynchronises every later read.
     */
    public final void load(int resourceId) {
        MathUtil.initRandom(14, true);
        this.holeSprite = GameEngine.getInstance().createSprite(196688, 0, 0);
        System.out.println("ANIM pIOt...." + this.holeSprite);
        GameEngine.getInstance().setLayer(this.holeSprite, 2);

        try {
            DataInputStream stream = Screen.openStream(resourceId);
            int scale = MathUtil.scale();
            this.spawnLimit = spawnLimits[this.level];
            this.moveLimit = 1;
            // Multiplying by scale and shifting right by 12 treats scale as 12-bit fixed point:
            // scale 6144 turns 100 into 150.
            this.refX = stream.readShort() * scale >> 12;
            this.refY = stream.readShort() * scale >> 12;
            // A byte percentage of screen size: width 240 and byte 50 give 120.
            this.pivotX = Screen.getWidth() * stream.readByte() / 100;
            this.pivotY = Screen.getHeight() * stream.readByte() / 100;
            this.color = stream.readInt();
            if (this.level != 6 && this.level != 7 && this.level != -1) {
                this.homeX = this.pivotX;
            } else {
                this.homeX = this.pivotX;
            }

            this.homeY = this.pivotY;
            this.limbCount = stream.readByte();
            this.limbs = new Limb[this.limbCount];

            for (int limbIndex = 0; limbIndex < this.limbCount; ++limbIndex) {
                this.limbs[limbIndex] = new Limb(limbIndex, this);
                byte segments = stream.readByte();
                // Each segment owns four control points, so 3 segments occupy 12 entries in xs/ys.
                int pointTotal = segments << 2;
                int segmentIndex = 0;
                Limb limb = this.limbs[limbIndex];
                limb.segmentCount = segments;
                int size = limb.segmentCount << 2;
                limb.xs = new int[size];
                limb.ys = new int[size];
                limb.segLengths = new int[limb.segmentCount];

                // every segment stores its length followed by four control points
                for (int point = 0; point < pointTotal; ++point) {
                    if (point % 4 == 0) {
                        // This stored length is overwritten later by the measured length.
                        this.limbs[limbIndex].segLengths[segmentIndex] = stream.readShort();
                        ++segmentIndex;
                    }

                    // Each point is translated into world space first and then multiplied by the
                    // scale.
                    this.limbs[limbIndex].xs[point] = this.toWorldX(stream.readShort());
                    this.limbs[limbIndex].ys[point] = this.toWorldY(stream.readShort());
                    this.limbs[limbIndex].xs[point] = this.limbs[limbIndex].xs[point] * scale >> 12;
                    this.limbs[limbIndex].ys[point] = this.limbs[limbIndex].ys[point] * scale >> 12;
                }

                // 1024 rows cover the 1023 samples measureSegment takes per segment (t = 4, 8,
                // ..., 4092).
                this.samples = new int[1024][segments];
                int totalLength = 0;

                for (int segment = 0; segment < this.limbs[limbIndex].segmentCount; ++segment) {
                    this.limbs[limbIndex].segLengths[segment] = this.measureSegment(this.limbs[limbIndex], segment, 0, null);
                    totalLength += this.limbs[limbIndex].segLengths[segment];
                }

                // Clears the 12 fractional bits so only whole pixels of length count. Example:
                // 23168 becomes 20480, which is 5 pixels, so 6 points are allocated.
                int wholeLength = totalLength & ~0xfff;
                this.limbs[limbIndex].length = wholeLength;
                this.limbs[limbIndex].allocatePoints((wholeLength >> 12) + 1);
                // Must run before samples is discarded, since it reads the per-sample running
                // lengths.
                this.computePositions(this.limbs[limbIndex]);
                this.samples = null;
            }

            byte layerSize = stream.readByte();
            this.layer.allocate(layerSize);
            // Each link uses two layer entries. The entries left after subtracting two per link
            // are read as spawn records below. Example: size 10 and byte 6 give 3 links and 4
            // spawns.
            int linkCount = stream.readByte() >> 1;

            for (int link = 0; link < linkCount; ++link) {
                int startX = this.toWorldX(stream.readShort()) * scale >> 12;
                int startY = this.toWorldY(stream.readShort()) * scale >> 12;
                int endX = this.toWorldX(stream.readShort()) * scale >> 12;
                int endY = this.toWorldY(stream.readShort()) * scale >> 12;
                this.layer.connect(startX, startY, endX, endY, 262145, -1);
            }

            int spawnCount = this.layer.getCapacity() - (linkCount << 1);

            for (int spawn = 0; spawn < spawnCount; ++spawn) {
                int x = this.toWorldX(stream.readShort()) * scale >> 12;
                int y = this.toWorldY(stream.readShort()) * scale >> 12;
                byte kind = stream.readByte();
                this.layer.spawn(x, y, kind | 262144, -1);
            }

            // chain limbs whose end point meets another limb's start point
            for (int limbIndex = 0; limbIndex < this.limbCount; ++limbIndex) {
                // Start index of the last segment's four points; the end point is at +3. Example:
                // 3 segments give 8, so the end point is at 11.
                int last = this.limbs[limbIndex].segmentCount - 1 << 2;
                int endX = this.limbs[limbIndex].xs[last + 3];
                int endY = this.limbs[limbIndex].ys[last + 3];
                boolean attached = false;

                for (int other = 0; other < this.limbCount; ++other) {
                    if (other != limbIndex) {
                        int startX = this.limbs[other].xs[0];
                        int startY = this.limbs[other].ys[0];
                        // Only exact coordinate equality after scaling links two limbs. A limb may
                        // gain several children, and each child records one parent.
                        if (endX == startX && endY == startY) {
                            this.limbs[limbIndex].attachTo(other);
                            Limb child = this.limbs[other];
                            child.root = false;
                            child.parent = limbIndex;
                            attached = true;
                        }
                    }
                }

                if (attached) {
                    int worldX = this.toWorldX(endX);
                    int worldY = this.toWorldY(endY);
                    // -1 marks that no candidate has been seen yet. Squared distances are
                    // compared, so no square root is needed.
                    int bestDistance = -1;
                    int bestIndex = -1;

                    for (int entry = 0; entry < this.layer.getCapacity(); ++entry) {
                        if (this.layer.hasFlag(1048576, entry)) {
                            int dx = worldX - (this.layer.getBaseX()[entry] >> 12);
                            int dy = worldY - (this.layer.getBaseY()[entry] >> 12);
                            int distance = dx * dx + dy * dy;
                            if (distance < bestDistance || bestDistance == -1) {
                                bestDistance = distance;
                                bestIndex = entry;
                            }
                        }
                    }

                    // Tags the nearest flagged entry with the limb index in bits 8 and up. If no
                    // entry carries the flag, bestIndex is still -1 when passed.
                    this.layer.setFlag(limbIndex << 8, bestIndex);
                }
            }

            for (int limbIndex = 0; limbIndex < this.limbCount; ++limbIndex) {
                // Only leaf limbs get an end sprite, cloned from holeSprite; draw and playHole use
                // it.
                if (this.limbs[limbIndex].childCount == 0) {
                    this.limbs[limbIndex].spriteId = GameEngine.getInstance().spawnSprite(this.holeSprite, 0, 0);
                    GameEngine.getInstance().setLayer(this.limbs[limbIndex].spriteId, 2);
                    GameEngine.getInstance().restartSprite(this.limbs[limbIndex].spriteId);
                }
            }
            stream.close();
        } catch (IOException e) {
            return;
        }

    }

    public final int getColor() {
        return this.color;
    }

    public final int getHomeX() {
        return this.homeX;
    }

    public final int getHomeY() {
        return this.homeY;
    }

    public final int getLimbCount() {
        return this.limbCount;
    }

    public final Limb getLimb(int index) {
        return this.limbs[index];
    }

    public final void unrotate(int amount) {
        // Shifting left by 7 and right by 10 divides by 8 with flooring: amount 20 becomes 2 angle
        // steps.
        this.rotationFixed -= amount << 7 >> 10 << 12;
        this.rotation -= amount << 7 >> 10;
        this.rotation &= 511;

        for (int limbIndex = 0; limbIndex < this.limbCount; ++limbIndex) {
            this.rotatePoints(this.limbs[limbIndex], this.rotation);

            // A particle is emitted at every 128th point of each limb.
            for (int point = 0; point < this.limbs[limbIndex].pointCount; point += 128) {
                ParticleSystem.getInstance().spawnTyped(this.limbs[limbIndex].drawX[point] >> 12, this.limbs[limbIndex].drawY[point] >> 12, 0, amount, 3);
            }
        }

        this.rotatePoints(this.layer, this.rotation);
    }

    public final void rotate(int amount) {
        this.rotationFixed += amount << 7 >> 10 << 12;
        this.rotation += amount << 7 >> 10;
        this.rotation &= 511;
        // Guards calls made before load, such as reset.
        if (this.limbs == null) {
            return;
        }

        for (int limbIndex = 0; limbIndex < this.limbCount; ++limbIndex) {
            this.rotatePoints(this.limbs[limbIndex], this.rotation);

            for (int point = 0; point < this.limbs[limbIndex].pointCount; point += 128) {
                ParticleSystem.getInstance().spawnTyped(this.limbs[limbIndex].drawX[point] >> 12, this.limbs[limbIndex].drawY[point] >> 12, 0, amount, 3);
            }
        }

        this.rotatePoints(this.layer, this.rotation);
    }

    // rotates the source points around the pivot; the table holds 512 steps, a quarter turn ahead gives the cosine
    private void rotatePoints(PointArray points, int angle) {
        int sinIndex = angle & 511;
        int cosIndex = sinIndex + 128 & 511;

        for (int index = 0; index < points.getCapacity(); ++index) {
            // Base and pivot are both in 12-bit fixed point. long keeps the product with the table
            // value from overflowing, and >>14 removes the table's 14-bit scale. Positions are
            // always derived from base positions, so repeated rotations don't accumulate error.
            long dx = points.getBaseX()[index] - (this.pivotX << 12);
            long dy = points.getBaseY()[index] - (this.pivotY << 12);
            int rotatedX = (int) (dx * MathUtil.sinTable[cosIndex] - dy * MathUtil.sinTable[sinIndex] >> 14);
            int rotatedY = (int) (dx * MathUtil.sinTable[sinIndex] + dy * MathUtil.sinTable[cosIndex] >> 14);
            points.getDrawX()[index] = rotatedX + (this.pivotX << 12);
            points.getDrawY()[index] = rotatedY + (this.pivotY << 12);
        }

    }

    // places points at equal arc-length steps along the limb's curve
    private void computePositions(Limb limb) {
        int[] result = new int[2];
        limb.baseX[0] = limb.xs[0];
        limb.baseY[0] = limb.ys[0];

        for (int point = 1; point < limb.pointCount; ++point) {
            limb.baseX[point] = -1;
            limb.baseY[point] = -1;
        }

        // Point p targets an arc length of p pixels (p << 12 in fixed point).
        for (int point = 0; point < limb.baseX.length; ++point) {
            int target = point << 12;
            int startLength = 0;
            int segment = 0;
            // Picks the first segment whose cumulative length reaches the target. Example: lengths
            // 8192 and 8192 with target 12288 select segment 1, with startLength 8192.
            if (target >= limb.segLengths[0]) {
                int accumulated = 0;

                for (int candidate = 0; candidate < limb.segmentCount; ++candidate) {
                    if ((accumulated += limb.segLengths[candidate]) >= target) {
                        segment = candidate;
                        break;
                    }
                }
            }

            for (int previous = 0; previous < segment; ++previous) {
                startLength += limb.segLengths[previous];
            }

            search:
            while (segment < limb.segmentCount) {
                int base = segment << 2;
                int x0 = limb.xs[base];
                int y0 = limb.ys[base];
                int x1 = limb.xs[base + 1];
                int y1 = limb.ys[base + 1];
                int x2 = limb.xs[base + 2];
                int y2 = limb.ys[base + 2];
                int x3 = limb.xs[base + 3];
                int y3 = limb.ys[base + 3];
                int t = 4;
                int sampleIndex = 0;

                // Walks the running lengths until they reach the target and evaluates the curve at
                // that t, giving 1/1024 resolution in t. If nothing qualifies, result keeps the
                // previous point's values.
                while (t < 4096) {
                    if (this.samples[sampleIndex][segment] + startLength >= target) {
                        result[0] = bezier(x0, x1, x2, x3, t);
                        result[1] = bezier(y0, y1, y2, y3, t);
                        break search;
                    }

                    t += 4;
                    ++sampleIndex;
                }

                ++segment;
            }

            limb.baseX[point] = result[0];
            limb.baseY[point] = result[1];
            // Draw positions start equal to the base positions, i.e. unrotated.
            limb.drawX[point] = limb.baseX[point];
            limb.drawY[point] = limb.baseY[point];
        }

    }

    // approximates the segment's length and records the running length at each sample
    private int measureSegment(Limb limb, int segment, int reserved, int[] reservedBuffer) {
        // Sums the straight-line distances between 1024 curve evaluations from t = 0 to 4092. The
        // result is in 12-bit fixed point because bezier returns fixed-point coordinates.
        int base = segment << 2;
        int x0 = limb.xs[base];
        int y0 = limb.ys[base];
        int x1 = limb.xs[base + 1];
        int y1 = limb.ys[base + 1];
        int x2 = limb.xs[base + 2];
        int y2 = limb.ys[base + 2];
        int x3 = limb.xs[base + 3];
        int y3 = limb.ys[base + 3];
        int length = 0;
        int previousX = bezier(x0, x1, x2, x3, 0);
        int previousY = bezier(y0, y1, y2, y3, 0);
        int t = 4;
        int sampleIndex = 0;

        while (t < 4096) {
            int x = bezier(x0, x1, x2, x3, t);
            int y = bezier(y0, y1, y2, y3, t);
            length = (int) (length + MathUtil.distance(x - previousX, y - previousY));
            this.samples[sampleIndex][segment] = length;
            previousX = x;
            previousY = y;
            t += 4;
            ++sampleIndex;
        }

        return length;
    }

    // cubic Bezier with t in 12-bit fixed point
    private static int bezier(int p0, int p1, int p2, int p3, int t) {
        // The weights are products of three 12-bit factors (2^36 at most), so >>24 leaves the
        // coordinate in 12-bit fixed point: t = 0 returns p0 << 12. Squares fit in int because
        // both factors are at most 4096; cubes are computed in long.
        int inverse = 4096 - t;
        long inverseSquared = inverse * inverse;
        long inverseCubed = inverseSquared * inverse;
        long tSquared = t * t;
        long tCubed = tSquared * t;

        return (int) (inverseCubed * p0 + t * 3 * inverseSquared * p1 + 3L * tSquared * inverse * p2 + tCubed * p3 >> 24);
    }

    public final void draw() {
        Batch batch = Screen.getBatch();
        // Draws every step-th point: at scale 4096 that is every 24th point.
        int step = MathUtil.scale() * 24 >> 12;

        for (int limbIndex = 0; limbIndex < this.limbCount; ++limbIndex) {
            int count = this.limbs[limbIndex].pointCount;

            for (int point = 0; point < count; ++point) {
                int x = this.limbs[limbIndex].drawX[point] >> 12;
                int y = this.limbs[limbIndex].drawY[point] >> 12;
                if (point % step == 0 && MathUtil.withinRange(x, y, 2)) {
                    if (!this.limbs[limbIndex].root) {
                        int parent = this.limbs[limbIndex].parent;
                        // A point of a child limb that its parent has not selected shows a
                        // particle sprite instead of a square.
                        if (this.limbs[parent].selectedChild() != this.limbs[limbIndex].id) {
                            ParticleSystem.getInstance().showSprite(x, y, 3);
                            continue;
                        }
                    }

                    // Shade fades from white at the limb start toward black at its end: with count
                    // 100, point 50 gets 128.
                    int shade = 255 - point * 255 / count;
                    batch.setColor(shade << 16 | shade << 8 | shade);
                    batch.fillRect(x - 2, y - 2, 4, 4);
                }
            }

            if (this.active) {
                int endX = this.limbs[limbIndex].drawX[count - 1] >> 12;
                int endY = this.limbs[limbIndex].drawY[count - 1] >> 12;
                // Written for each limb in turn, so the last limb's end point is what remains.
                LevelScreen.gaugeX = endX;
                LevelScreen.gaugeY = endY;
                int height = GameEngine.getInstance().getSprite(this.holeSprite).getHeight();
                if (this.limbs[limbIndex].childCount == 0 && MathUtil.withinRange(endX, endY, height)) {
                    GameEngine.getInstance().getSprite(this.limbs[limbIndex].spriteId).draw(endX, endY);
                }
            }
        }

        this.layer.draw();
    }

    public final void playHole(int index) {
        GameEngine.getInstance().restartSprite(this.limbs[index].spriteId);
    }
}
