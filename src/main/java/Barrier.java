/**
 * Runs a timed round inside a LevelScreen. After a 15000 ms wait, one of six animation sprites
 * slides down from above for 2000 ms. It then sways left and right, playing random animations,
 * while up to two balls fall from under it. update moves the balls, advances the phases and spawns
 * new balls. handleTouch costs a life for each touch in the top quarter of the screen. render
 * draws a lives gauge at the top right, the balls, the sprite and a touch mark. The six sprites
 * are static and shared by every instance, so reset loads them only when none are loaded and
 * release frees them for all instances.
 */
public final class Barrier {
    private Sprite2 bgSprite;
    private Sprite2 touchSprite;
    private int touchX;
    private int touchY;
    private int scrollX;
    private int[] ySpeeds;
    private int cooldown;
    private int currentIndex;
    private int targetIndex;
    private LevelScreen level;
    private int[] xPositions;
    private int[] yPositions;
    private int[] xSpeeds;
    private int activeCount;
    private int spawnTimer;
    private static Sprite2[] sprites;
    private int scrollDirection;
    private boolean finished;
    private int lives;
    private int maxLives;
    private int phase;
    private int phaseTimer;
    /**
     * 40 px per second in 20.12; update multiplies it by dt in ms and shifts by 10, which divides
     * by 1024 rather than 1000.
     */
    private static final int SCROLL_SPEED = 40 << 12;
    /**
     * Half the screen height in 20.12, read once when the class loads; phase 1 slides both the
     * sprite and the touch line down by this much over 2000 ms.
     */
    private static final int HALF_HEIGHT = Screen.getHeight() >> 1 << 12;

    public Barrier(LevelScreen gameState) {
        this.level = gameState;
        int levelNum = gameState.getLevel();
        // Integer division: tier is 0, and so are maxLives and the starting lives, while level + 1
        // is below MenuItem.templateCount; each further multiple adds 20 lives.
        int tier = (levelNum + 1) / MenuItem.templateCount;
        this.maxLives = tier * 20;
        this.reset();
    }

    public final void reset() {
        // The static set is loaded on the first reset after a release, and the level at that
        // moment picks which set; later resets keep it.
        if (sprites == null) {
            int[] ids;
            if (this.level.getLevel() <= 12) {
                ids = new int[]{196633, 196626, 196687, 196632, 196665, 196634};
            } else {
                ids = new int[]{196659, 196655, 196683, 196628, 196660, 196627};
            }

            sprites = new Sprite2[ids.length];

            for (int i = 0; i < sprites.length; ++i) {
                sprites[i] = new Sprite2(ids[i]);
            }
        }

        if (this.xPositions == null) {
            // Two slots per array, so at most two balls are in flight at once.
            this.xPositions = new int[2];
            this.yPositions = new int[2];
            this.xSpeeds = new int[2];
            this.ySpeeds = new int[2];
        }

        this.activeCount = 0;
        // update counts spawnTimer down only in phase 2, so the first ball comes 3333 ms after the
        // slide-in ends.
        this.spawnTimer = 3333;
        this.scrollX = 0;
        this.setCurrent(randomIndex());
        this.finished = false;
        this.lives = this.maxLives;
        this.scrollDirection = 1;
        this.phase = 0;
        this.phaseTimer = 0;
        if (this.bgSprite == null) {
            this.bgSprite = new Sprite2(196629);
        }

        if (this.touchSprite == null) {
            this.touchSprite = new Sprite2(196682);
        }

        // Puts the touch mark at its frame count, one past its last frame index; render draws it
        // only while it is not finished, and handleTouch restarts it at frame 0.
        this.touchSprite.setFrame(this.touchSprite.getFrameCount());
    }

    private void setCurrent(int index) {
        // targetIndex keeps this index after update sets currentIndex to -1, so render and the end
        // check still have a sprite between animations.
        this.currentIndex = index;
        this.targetIndex = this.currentIndex;
        sprites[this.currentIndex].setFrame(0);
    }

    private static int randomIndex() {
        return MathUtil.random(sprites.length - 1);
    }

    public final void release() {
        for (int i = 0; i < sprites.length; ++i) {
            sprites[i].release();
            sprites[i] = null;
        }

        sprites = null;
        this.xSpeeds = null;
        this.ySpeeds = null;
        this.xPositions = null;
        this.yPositions = null;
        if (this.bgSprite != null) {
            this.bgSprite.release();
            this.bgSprite = null;
        }

        if (this.touchSprite != null) {
            this.touchSprite.release();
            this.touchSprite = null;
        }
    }

    public final void render() {
        Batch batch = Screen.getBatch();
        int x = Screen.getWidth() - (this.bgSprite.getWidth() >> 1) - 2;
        int y = (this.bgSprite.getHeight() >> 1) + 2;
        int gaugeHeight;
        // With lives left, animation 1 is drawn clipped to its bottom gaugeHeight rows. For
        // example, 10 of 40 lives with a 43 px sprite gives 10 * 40 / 40 + 3 = 13 rows.
        if (this.lives > 0) {
            this.bgSprite.setAnimation(1, -1, true);
            gaugeHeight = this.lives * (this.bgSprite.getHeight() - 3) / this.maxLives;
            if (this.lives > 0) {
                gaugeHeight += 3;
            }

            // The sprite is centred on y, so its bottom edge is y + height/2 and the clip starts
            // gaugeHeight rows above that; the full-screen clip is restored right after.
            batch.setClip(0, y + this.bgSprite.getHeight() - gaugeHeight - (this.bgSprite.getHeight() >> 1), Screen.getWidth(), gaugeHeight);
            this.bgSprite.draw(x, y);
            batch.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
        }

        this.bgSprite.setAnimation(0, -1, true);
        this.bgSprite.draw(x, y);

        for (gaugeHeight = 0; gaugeHeight < this.activeCount; ++gaugeHeight) {
            Painter.drawBall(6, this.xPositions[gaugeHeight] >> 12, this.yPositions[gaugeHeight] >> 12);
        }

        if (this.phase != 0) {
            if (this.lives > 0 || this.currentIndex != -1) {
                int phaseOffsetY = 0;
                if (this.phase == 1) {
                    // The sprite slides in from above: the offset is minus half the screen height
                    // at phaseTimer 0, a quarter at 1000 ms, and 0 at 2000 ms.
                    phaseOffsetY = 0 - (HALF_HEIGHT >> 12) + (HALF_HEIGHT >> 12) * this.phaseTimer / 2000;
                }

                // Placed at the screen centre plus the sway offset; targetIndex is used because
                // currentIndex is -1 during the cooldown.
                sprites[this.targetIndex].draw((this.scrollX >> 12) + (Screen.getWidth() >> 1), phaseOffsetY);
            }

            if (!this.touchSprite.isFinished()) {
                this.touchSprite.draw(this.touchX, this.touchY);
            }

        }
    }

    public final void update(int dt) {
        int i;
        // Walks backwards so that shifting later entries down cannot skip the one moved into slot
        // i.
        for (i = this.activeCount - 1; i >= 0; --i) {
            this.xPositions[i] += this.xSpeeds[i] * dt >> 10;
            this.yPositions[i] += this.ySpeeds[i] * dt >> 10;
            // A ball stays while insertIntoChain returns false and it is at most 100 px below the
            // screen bottom; otherwise it is removed.
            if (!this.level.insertIntoChain(this.xPositions[i], this.yPositions[i]) && this.yPositions[i] >> 12 <= Screen.getHeight() + 100) {
                continue;
            }

            // Remove this entry by shifting the later ones down
            for (int j = i + 1; j < this.activeCount; ++j) {
                this.xPositions[j - 1] = this.xPositions[j];
                this.yPositions[j - 1] = this.yPositions[j];
                this.xSpeeds[j - 1] = this.xSpeeds[j];
                this.ySpeeds[j - 1] = this.ySpeeds[j];
            }

            --this.activeCount;
        }

        this.touchSprite.update(dt);
        if (this.phase == 0) {
            this.phaseTimer += dt;
            if (this.phaseTimer >= 15000) {
                this.phase = 1;
                this.phaseTimer = 0;
            }
        } else if (this.phase == 1) {
            this.phaseTimer += dt;
            if (this.phaseTimer >= 2000) {
                this.phase = 2;
            }
        } else if (this.phase == 3) {
            this.phaseTimer += dt;
            if (this.phaseTimer >= 1000) {
                // Phase 3 is entered only from the lives-out branch below, and it ends the round
                // once 1000 ms have passed.
                this.level.endRound(true);
            }

        } else {
            if (this.lives > 0 || this.currentIndex != -1) {
                if (this.currentIndex == -1) {
                    this.cooldown -= dt;
                    if (this.cooldown < 0) {
                        this.setCurrent(randomIndex());
                    }
                } else {
                    sprites[this.currentIndex].update(dt);
                    if (sprites[this.currentIndex].isFinished()) {
                        this.currentIndex = -1;
                        // After an animation ends, 1000 ms pass before a new random one starts.
                        this.cooldown = 1000;
                    }
                }

                if (this.scrollDirection == 0) {
                    this.scrollX -= SCROLL_SPEED * dt >> 10;
                    // Unary minus binds first, so the bound is minus width/8 in 20.12: on a 240 px
                    // screen the sway turns 30 px either side of centre.
                    if (this.scrollX < -Screen.getWidth() << 12 >> 3) {
                        this.scrollDirection = 1;
                    }
                } else {
                    this.scrollX += SCROLL_SPEED * dt >> 10;
                    if (this.scrollX > Screen.getWidth() << 12 >> 3) {
                        this.scrollDirection = 0;
                    }
                }
            }

            if (this.lives > 0) {
                this.spawnTimer -= dt;
                if (this.spawnTimer > 0) {
                    return;
                }

                // The next ball is due 1666 ms plus a random part later; the timer resets even
                // when both slots are full and no ball is added.
                this.spawnTimer = 1666 + MathUtil.random(1666);
                if (this.activeCount != 2) {
                    int n = this.activeCount;
                    this.xPositions[n] = this.scrollX + (Screen.getWidth() >> 1 << 12);
                    this.yPositions[n] = 50 << 12;
                    // The subtraction and addition bind before the shift, so each random speed in
                    // px per second becomes 20.12; the y speed gets 100 added to its random part.
                    this.xSpeeds[n] = MathUtil.random(201) - 100 << 12;
                    this.ySpeeds[n] = MathUtil.random(201) + 100 << 12;
                    ++this.activeCount;
                }
            } else if (sprites[this.targetIndex].isFinished() && !this.finished) {
                this.finished = true;

                for (i = 0; i < 10; ++i) {
                    ParticleSystem.getInstance().spawnSparks(MathUtil.random(Screen.getWidth()), MathUtil.random(Screen.getHeight()) >> 1);
                }

                this.phase = 3;
                this.phaseTimer = 0;
            }

        }
    }

    public final boolean handleTouch(int x, int y) {
        if (this.phase == 0) {
            return false;
        } else if (this.lives <= 0) {
            return false;
        } else {
            int topY;
            if (this.phase == 1) {
                // In phase 1 the touch line is the quarter-height line raised by half a screen at
                // first, reaching it at 2000 ms to match the slide; a touch above the line shows
                // the mark but costs no life.
                topY = (Screen.getHeight() >> 2 << 12) - HALF_HEIGHT + HALF_HEIGHT * this.phaseTimer / 2000;
                if (y < topY) {
                    this.touchSprite.setFrame(0);
                    this.touchX = x >> 12;
                    this.touchY = y >> 12;
                    return true;
                } else {
                    return false;
                }
            } else if (y < Screen.getHeight() >> 2 << 12) {
                // A touch in the top quarter plays sprite 5 and costs one life; in phase 3 lives
                // are already out, so the check above returns false.
                this.setCurrent(5);
                this.touchSprite.setFrame(0);
                this.touchX = x >> 12;
                this.touchY = y >> 12;
                --this.lives;
                return true;
            } else {
                return false;
            }
        }
    }
}
