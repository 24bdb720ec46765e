/**
 * Keeps up to 256 particles as 8-int records in one flat array, spawns them in fixed patterns,
 * advances them on each tick and draws them with sprites. Every spawn method goes through
 * addParticle, which writes into a ring buffer and overwrites the oldest record. update counts
 * each life down by the elapsed delta and moves positions held in 12-bit fixed point, and render
 * turns each remaining life into an animation frame. A record's sprite field is a logical slot
 * that spriteSlots maps to an index into sprites, so loadSprites must run before render draws
 * anything or showSprite is called.
 */
public final class ParticleSystem {
    private int[] particles;    // [x,y,vx,vy,type,life,sprite,flags]
    private int[] particleData; // 256*8
    private int spread;         // Set to 280
    private int gravity;        // Set to 4
    /**
     * Ring-buffer index of the next record to write, kept in 0..255.
     */
    private int nextSlot;
    private int[] spriteSlots;  // Sprite index of each logical slot
    private Sprite2[] sprites;
    private static final ParticleSystem instance = new ParticleSystem();
    
    private ParticleSystem() {
        this.particleData = new int[2048];
        this.spread = 280;
        this.gravity = 4;
        // particles aliases particleData, so reset and every later write go to the same 2048-int
        // buffer.
        this.particles = this.particleData;
        this.reset();
    }
    
    public static ParticleSystem getInstance() {
        return instance;
    }
    
    /**
     * Builds one Sprite2 per id, in the given order, and records for each id found in idSlots
     * which sprites index serves that logical slot. A slot whose id is absent keeps the default 0
     * and so draws sprites[0].
     */
    public final void loadSprites(int[] ids) {
        this.sprites = new Sprite2[ids.length];
        this.spriteSlots = new int[11];
        
        // Sprite ids and their slots
        int[] idSlots = {
            196646, 0, 196635, 1, 196661, 2, 196639, 3, 196669, 4,
            196657, 5, 196650, 6, 196630, 7, 196656, 8, 196686, 9,
            196662, 10
        };
        
        for (int i = 0; i < ids.length; i++) {
            this.sprites[i] = new Sprite2(ids[i]);
            
            // Map the id to its logical slot
            for (int j = 0; j < idSlots.length; j += 2) {
                if (ids[i] == idSlots[j]) {
                    this.spriteSlots[idSlots[j + 1]] = i;
                    break;
                }
            }
        }
    }
    
    /**
     * A record is live only while its life field (offset 5) is above zero, so zeroing that field
     * is enough to clear it; the other fields are left as they are.
     */
    public final void reset() {
        for (int i = 0; i < this.particles.length; i += 8) {
            this.particles[i + 5] = 0;
        }
        this.nextSlot = 0;
    }
    
    /**
     * After this, render does nothing until loadSprites is called again, and showSprite would fail
     * on the null arrays.
     */
    public final void release() {
        this.reset();
        if (this.sprites != null) {
            for (int i = 0; i < this.sprites.length; i++) {
                this.sprites[i].release();
                this.sprites[i] = null;
            }
        }
        this.sprites = null;
        this.spriteSlots = null;
    }
    
    // Overwrites the oldest slot (circular buffer of 256 particles)
    private void addParticle(int x, int y, int vx, int vy, int type, int life, int sprite, int extra) {
        // Once 256 records have been written, the next one replaces the oldest record, whether or
        // not that record is still alive.
        int offset = this.nextSlot;
        ++this.nextSlot;
        this.nextSlot %= 256;
        
        // Shifting left by 3 multiplies by 8, the number of ints in each record.
        offset <<= 3;
        this.particles[offset] = x;
        this.particles[offset + 1] = y;
        this.particles[offset + 2] = vx;
        this.particles[offset + 3] = vy;
        this.particles[offset + 4] = type;
        this.particles[offset + 5] = life;
        this.particles[offset + 6] = sprite;
        this.particles[offset + 7] = 0;
    }
    
    public final void spawnBurst(int x, int y) {
        // With spread 280, range is 560 and each velocity component is 280 minus random(560).
        int range = this.spread << 1;
        int i = 0;
        
        while (i < 16) {
            // Type 1 with life 1200 holds still and stays hidden until 600 ms have passed, because
            // update and render both act on type 1 only once life is at or below 600.
            this.addParticle(x << 12, y << 12, (range >> 1) - MathUtil.random(range), (range >> 1) - MathUtil.random(range), 1, 1200, 0, 0);
            i++;
        }
    }
    
    public final void spawnEffect(int x, int y, int type) {
        // Types above 10 fall through to sparks; for types 0 to 10 the type value itself becomes
        // the sprite slot.
        if (type > 10) {
            this.spawnSparks(x, y);
        } else {
            int range = this.spread << 1;
            int i = 0;
            
            while (i < 16) {
                this.addParticle(x << 12, y << 12, (range >> 1) - MathUtil.random(range), (range >> 1) - MathUtil.random(range), 1, 600, type, 0);
                i++;
            }
        }
    }
    
    public final void spawnSparks(int x, int y) {
        int i = 0;
        
        while (i < 16) {
            // Uses the plain spread rather than twice the spread, so each component is 140 minus
            // random(280).
            this.addParticle(x << 12, y << 12, (this.spread >> 1) - MathUtil.random(this.spread), (this.spread >> 1) - MathUtil.random(this.spread), 1, 600, 3, 0);
            i++;
        }
    }
    
    public final void spawnRain(int y) {
        int i = 0;
        
        while (i < 16) {
            // The shift binds after the addition, so the stored y is (y + random(35)) << 12. These
            // particles have no velocity and only animate.
            this.addParticle(MathUtil.random(Screen.getWidth()) << 12, y + MathUtil.random(35) << 12, 0, 0, 5, 800, 4, 0);
            i++;
        }
    }
    
    public final void spawnTyped(int x, int y, int sprite, int amount, int type) {
        // For example, amount 300 gives 1 + 2 = 3 particles; speed is 280 >> 3 = 35.
        int count = 1 + (amount >> 7);
        int speed = this.spread >> 3;
        int particleType = 2;
        int life = 400;
        // Type 3 adds a single still particle. Types other than 2, 3 and 4 add nothing.
        if (type == 3) {
            this.addParticle(x << 12, y << 12, 0, 0, 3, 400, 1, 0);
        } else {
            if (type == 4) {
                sprite = 2;
                life = 150;
                particleType = 4;
            }
            
            if (type == 2 || type == 4) {
                for (int i = 0; i < count; i++) {
                    // The spawn point is jittered by random(17) in x and random(8) in y before it
                    // is converted to fixed point.
                    this.addParticle(x + MathUtil.random(this.spread >> 4) << 12, y + MathUtil.random(this.spread >> 5) << 12, speed - MathUtil.random(this.spread), speed - MathUtil.random(this.spread), particleType, life, sprite, 0);
                }
            }
        }
    }
    
    public final void update(int delta) {
        // Truncating the clock to int is fine here, since it is only used below as a phase that is
        // masked to 9 bits.
        int time = (int) System.currentTimeMillis();
        
        for (int i = 0; i < this.particles.length; i += 8) {
            if (this.particles[i + 5] > 0) {
                this.particles[i + 5] -= delta;
                switch (this.particles[i + 4]) {
                    case 1:
                        if (this.particles[i + 5] <= 600) {
                            this.particles[i] += delta * this.particles[i + 2];
                            this.particles[i + 1] += delta * this.particles[i + 3];
                            // Gravity is applied as (delta * gravity) >> 4; for example, delta 16
                            // with gravity 4 adds 4 to vy.
                            this.particles[i + 3] += delta * this.gravity >> 4;
                        }
                        break;
                    case 2:
                        // Adding delta back and subtracting 80 caps the life lost in one tick at
                        // 80; for example, delta 100 costs 80 rather than 100.
                        if (delta > 80) {
                            this.particles[i + 5] += delta;
                            this.particles[i + 5] -= 80;
                        }
                        int life = this.particles[i + 5];
                        // The sine index changes with both the remaining life and the clock, at
                        // one step per 4 ms. The & 511 keeps it inside the table, and the
                        // cosine-like x term is offset by a quarter turn (128). Shifting right by
                        // 15 scales the product back down.
                        this.particles[i] += delta * MathUtil.sinTable[life + (time >> 2) + 128 & 511] * this.particles[i + 2] >> 15;
                        this.particles[i + 1] += delta * MathUtil.sinTable[life + (time >> 2) & 511] * this.particles[i + 3] >> 15;
                        break;
                    case 3:
                    case 4:
                        if (delta > 80) {
                            this.particles[i + 5] += delta;
                            this.particles[i + 5] -= 80;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
    
    public final void render() {
        if (this.sprites != null) {
            int frame = -1;
            int px = 0;
            int py = 0;
            int reserved = 0;
            
            for (int life, i = 0; i < this.particles.length; i += 8) {
                if ((life = this.particles[i + 5]) > 0) {
                    // Dropping the 12 fraction bits gives whole screen pixels.
                    px = this.particles[i] >> 12;
                    py = this.particles[i + 1] >> 12;
                    switch (this.particles[i + 4]) {
                        case 0:
                            // The shift applies to (600 - life), so at life 300 the frame is 300 *
                            // 8 / 600 = 4.
                            frame = (600 - life << 3) / 600;
                            break;
                        case 1:
                            if (this.particles[i + 5] <= 600) {
                                frame = (600 - life << 3) / 600;
                                break;
                            }
                            // Type 1 particles that are still in their hidden first 600 ms are
                            // skipped entirely.
                            continue;
                        case 2:
                            // Frames 4 to 7; for example, life 100 gives 4 + 300 * 4 / 400 = 7.
                            frame = 4 + (400 - life << 2) / 400;
                            break;
                        case 3:
                            frame = (400 - life << 2) / 400;
                            break;
                        case 4:
                            frame = (150 - life) * 3 / 150;
                            break;
                        case 5:
                            // Frames 0 to 12 over 800 ms; for example, life 400 gives 6.
                            frame = (800 - life) * 13 / 800;
                            break;
                        default:
                            break;
                    }
                    
                    // Half the sprite's width is passed to MathUtil.withinRange before the frame
                    // is set and the sprite is drawn.
                    if (frame != -1 && MathUtil.withinRange(px, py, this.sprites[this.spriteSlots[this.particles[i + 6]]].getWidth() >> 1)) {
                        this.sprites[this.spriteSlots[this.particles[i + 6]]].setFrame(frame);
                        this.sprites[this.spriteSlots[this.particles[i + 6]]].draw(px, py);
                    }
                }
            }
        }
    }
    
    /**
     * Always draws the sprite mapped to logical slot 0, so it needs loadSprites to have run.
     */
    public final void showSprite(int x, int y, int frame) {
        sprites[spriteSlots[0]].setFrame(frame);
        sprites[spriteSlots[0]].draw(x, y);
    }
}
