/*
 * Starts the game in stages and then drives a script runner once loading is done. The first six
 * update() calls after setup each perform one loading step: sprites, labels, arrow frames, the
 * runner, the command table, then the pending Loader items. The built runner is then handed over
 * through pendingRunner to activeRunner. Later ticks either stream the runner's code, scripts and
 * menus in slices of at most 50 ms, or advance the current screen and turn input results into
 * jumps. render(), the key, pointer and lifecycle handlers, and setTextSet() all read the same
 * loading flags and active runner.
 */
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game entry point; all per-frame work arrives through update, render, handleKey, handlePointer
 * and onLifecycle.
 */
public class DCColors extends GameApp{
    /**
     * Shared with MenuItem and used as the soft-key font source, so it is static and assigned
     * during load step 1.
     */
    private static Label titleLabel;
    /**
     * Guards loadCommands so the command table is parsed once per text set; setTextSet clears it
     * to force a reparse.
     */
    private boolean commandsLoaded;
    /**
     * When false, the labels are built with no image and no text, leaving only their fonts and
     * colours.
     */
    public static boolean useImages = true;
    /**
     * Runner to switch to; update copies it into activeRunner at the start of a tick.
     */
    private ScriptRunner pendingRunner;
    private ScriptRunner activeRunner;
    /**
     * Runner built in load step 3; setTextSet always restarts this one, whichever runner is
     * active.
     */
    private ScriptRunner loaderRunner;
    private Label menuLabel;
    /**
     * Index of the next load step to run, counted from 0 up to loadSteps.
     */
    private int loadStep;
    private boolean resourcesLoaded;
    private boolean loading;
    private Label infoLabel;
    private int loadSteps;
    /**
     * While not -1, this is refreshed from the active runner's progress() at the end of each tick
     * and drawn as the second half of the progress bar.
     */
    private int progressValue;

    public final void update(int delta) {
        int i;
        if (!this.resourcesLoaded) {
            // The first call only sets the counters, so no resource loads on that tick; render
            // already shows an empty bar because loading is true.
            if (!this.loading) {
                this.loadSteps = 6;
                this.loadStep = 0;
                this.loading = true;
            } else if (this.loadStep < this.loadSteps) {
                // One step per call spreads the loading over several frames, so render can redraw
                // the bar between steps.
                switch (this.loadStep) {
                    case 0:
                        Loader.init();
                        System.out.println("Loading GFXXXXXXXXXXXXXXX");
                        // A failure building the rank sprite is swallowed, but an exception from
                        // the menu background sprite below is not caught here.
                        try {
                            Sprite2 rankSprite = new Sprite2(Loader.load(196755, true), false);
                            GameView.setRankSprite(rankSprite);
                        } catch (Exception e) {
                        }
                        Sprite2 menuSprite = new Sprite2(Loader.load(196715, false), false);
                        MenuItem.setBgSprite(menuSprite);
                        // Seven slot sprites are built from these ids in order, and one more
                        // sprite is passed separately to MenuItem.loadSprites.
                        int[] spriteIds = new int[]{196664, 196652, 196643, 196647, 196649, 196696, 196695};
                        Sprite2[] slotSprites = new Sprite2[spriteIds.length];

                        for (i = 0; i < spriteIds.length; ++i) {
                            slotSprites[i] = new Sprite2(spriteIds[i]);
                        }

                        MenuItem.loadSprites(slotSprites, new Sprite2(196644));
                        break;
                    case 1:
                        try {
                            Image titleImage = null;
                            Image menuImage = null;
                            Image infoImage = null;
                            // Standard MIDP constants: face 32 is proportional, style 0 plain,
                            // style 1 bold, size 8 small.
                            Font plainFont = Font.getFont(32, 0, 8);
                            Font boldFont = Font.getFont(32, 1, 8);
                            if (useImages) {
                                titleImage = Screen.loadImage(65565);
                                menuImage = Screen.loadImage(65561);
                                infoImage = Screen.loadImage(65563);
                            }

                            // Colours are packed RGB ints; 16777215 is 0xFFFFFF, white.
                            titleLabel = new Label(titleImage, useImages ? Screen.loadText(65566) : null, plainFont, 0, -1);
                            this.menuLabel = new Label(menuImage, useImages ? Screen.loadText(65562) : null, boldFont, 16777215, 0);
                            this.infoLabel = new Label(infoImage, useImages ? Screen.loadText(65564) : null, boldFont, 8025937, 0);
                            MenuItem.setLabels(this.menuLabel, titleLabel, this.menuLabel, this.infoLabel);
                            Screen.setSoftKeyFont(titleLabel);
                        } catch (IOException e) {
                        }
                        break;
                    case 2:
                        // Each arrow sprite is animated from three frames and each side sprite
                        // from two.
                        Frame[] upFrames = Loader.loadAll(new int[]{131078, 131080, 131079});
                        Frame[] downFrames = Loader.loadAll(new int[]{131081, 131083, 131082});
                        MenuItem.setArrows(new Sprite2(upFrames, true), new Sprite2(downFrames, true));
                        Frame[] leftFrames = Loader.loadAll(new int[]{131084, 131085});
                        Frame[] rightFrames = Loader.loadAll(new int[]{131086, 131087});
                        MenuItem.setSideSprites(new Sprite2(leftFrames, true), new Sprite2(rightFrames, true));
                        break;
                    case 3:
                        // The runner is only built here; it gets no ticks until every step has
                        // finished and it is handed over as pendingRunner.
                        this.loaderRunner = new ScriptRunner(65536, new GameView(this, titleLabel, this.menuLabel));
                        break;
                    case 4:
                        this.loadCommands();
                        break;
                    case 5:
                        // Loader.count() is re-read on each pass, and this case falls through into
                        // the empty default.
                        for (i = 0; i < Loader.count(); ++i) {
                            Loader.step();
                        }
                    default:
                        break;
                }

                // Counting past the last step makes the next call take the completion branch. With
                // 6 steps, calls 2 to 7 run steps 0 to 5 and call 8 finishes.
                ++this.loadStep;
            } else {
                // Loading ends here and the loader runner is queued; it becomes active at the
                // start of the next tick.
                this.resourcesLoaded = true;
                this.loading = false;
                this.pendingRunner = this.loaderRunner;
                this.resetTiming();
            }
        } else {
            if (this.pendingRunner != this.activeRunner) {
                this.activeRunner = this.pendingRunner;
            }

            if (this.activeRunner != null) {
                ScriptRunner runner = this.activeRunner;
                // The labelled block lets each phase end the runner's work for this tick with
                // "break step", while the progress refresh after the block still runs.
                step:
                {
                    // A non-zero mode means the runner is loading. skipNextTick is set on every
                    // such tick.
                    if (runner.mode != 0) {
                        GameApp.skipNextTick = true;
                        if (runner.mode == 3) {
                            // pc walks one combined range: the first codeLen indices load code,
                            // the next scriptLen load scripts, and the rest build menus. For
                            // example, with codeLen 4 and scriptLen 2, pc 0 to 3 load code, 4 and
                            // 5 load scripts 0 and 1, and 6 builds menuIds[0].
                            if (runner.pc < runner.pcEnd) {
                                // Works through the script for at most 50 ms per call
                                long startTime = System.currentTimeMillis();

                                int elapsed;
                                // The do-while always handles at least one index, even if that
                                // alone takes longer than 50 ms.
                                do {
                                    // In the waiting pass, pc only counts Loader.step() calls up
                                    // to the pending count set below.
                                    if (runner.waiting) {
                                        Loader.step();
                                    } else {
                                        int codeIndex = runner.pc;
                                        int scriptIndex;
                                        if (codeIndex < runner.codeLen) {
                                            runner.view.loadCode(runner.code[runner.entry], codeIndex);
                                        } else {
                                            scriptIndex = codeIndex - runner.codeLen;
                                            if (scriptIndex < runner.scriptLen) {
                                                runner.view.loadScript(runner.entry, scriptIndex);
                                            } else {
                                                // A menu record holds, in order, item count, layout,
                                                // align, style byte, an int text reference, header
                                                // images, header align, two soft-key pairs, then the
                                                // items.
                                                short menuId = runner.menuIds[scriptIndex - runner.scriptLen];
                                                if (ScriptRunner.cache == null) {
                                                    ScriptRunner.cache = new Hashtable();
                                                }

                                                byte[] data = runner.data;
                                                int offset = runner.offsets[menuId];
                                                byte itemCount = data[offset++];
                                                Vector targets = new Vector();
                                                // One-element arrays act as out-parameters:
                                                // readImages fills them and returns the offset just
                                                // past what it read.
                                                Image[][] imageOut = new Image[1][];
                                                Sprite2[] sprites = new Sprite2[1];
                                                byte layout = data[offset++];
                                                byte align = data[offset++];
                                                MenuItem menu = new MenuItem();
                                                runner.view.prepareMenu(menuId, menu, 0);
                                                runner.view.configureMenu(menuId, menu, layout, itemCount, align);
                                                GameView.setMenuStyle(menu, data[offset++]);
                                                int textRef = ScriptRunner.readInt(data, offset);
                                                offset += 4;
                                                String headerText = runner.view.getText(menuId, textRef, -1);
                                                offset = ScriptRunner.readImages(data, offset, 1, imageOut, sprites);
                                                Image[] headerImages = imageOut[0];
                                                Image headerImage = headerImages == null ? null : headerImages[0];
                                                Sprite2 headerSprite = sprites[0];
                                                byte headerAlign = data[offset++];
                                                // A header is set only when there is text, a sprite
                                                // or an image; a sprite wins over an image.
                                                if (headerText != null || headerSprite != null || headerImage != null) {
                                                    if (headerSprite != null) {
                                                        GameView.setHeader(menu, headerText, headerSprite, headerAlign);
                                                    } else {
                                                        GameView.setHeader(menu, headerText, headerImage, headerAlign);
                                                    }
                                                }

                                                byte cmd0 = data[offset++];
                                                // Masking makes the target 0 to 255, and 255 means
                                                // the soft key has no jump target. Otherwise the
                                                // command and target are stored as a pair.
                                                int target0 = data[offset++] & 255;
                                                if (target0 != 255) {
                                                    targets.addElement(new Integer(cmd0));
                                                    targets.addElement(new Integer(target0));
                                                }
                                                // The soft key is set on the menu whether or not it
                                                // has a target.
                                                GameView.setSoftKey(menu, cmd0, 0);

                                                byte cmd1 = data[offset++];
                                                int target1 = data[offset++] & 255;
                                                if (target1 != 255) {
                                                    targets.addElement(new Integer(cmd1));
                                                    targets.addElement(new Integer(target1));
                                                }
                                                GameView.setSoftKey(menu, cmd1, 1);

                                                // Kinds 0, 1 and 4 add items. Kinds 2 and 3 are
                                                // skipped by fixed byte counts around their images.
                                                // Any other kind consumes only its kind byte.
                                                for (int index = 0; index < itemCount; ++index) {
                                                    byte itemKind = data[offset++];
                                                    switch (itemKind) {
                                                        case 0:
                                                            textRef = ScriptRunner.readInt(data, offset);
                                                            offset += 4;
                                                            String itemText = runner.view.getText(menuId, textRef, index);
                                                            offset = ScriptRunner.readImages(data, offset, 3, imageOut, sprites);
                                                            Image[] itemImages = imageOut[0];
                                                            Sprite2 itemSprite = sprites[0];
                                                            short value = ScriptRunner.toShort(data[offset++]);
                                                            runner.view.addItem(menuId, menu, index, itemKind, itemText, itemSprite, itemImages, value);
                                                            break;
                                                        case 1:
                                                            textRef = ScriptRunner.readInt(data, offset);
                                                            offset += 4;
                                                            String prompt = runner.view.getText(menuId, textRef, index);
                                                            // The prompt reads four image slots, while the
                                                            // choice images use one slot per choice.
                                                            offset = ScriptRunner.readImages(data, offset, 4, imageOut, sprites);
                                                            Image[] promptImages = imageOut[0];
                                                            Sprite2 promptSprite = sprites[0];
                                                            byte choiceCount = data[offset++];
                                                            String[] choices = new String[choiceCount];

                                                            for (int ci = 0; ci < choiceCount; ++ci) {
                                                                textRef = ScriptRunner.readInt(data, offset);
                                                                offset += 4;
                                                                choices[ci] = runner.view.getText(menuId, textRef, index);
                                                            }

                                                            offset = ScriptRunner.readImages(data, offset, choiceCount, imageOut, sprites);
                                                            Image[] choiceImages = imageOut[0];
                                                            Sprite2 choiceSprite = sprites[0];
                                                            short def = ScriptRunner.toShort(data[offset++]);
                                                            runner.view.addChoiceItem(menuId, menu, index, prompt, promptSprite, promptImages, choices, choiceSprite, choiceImages, def);
                                                            break;
                                                        case 2:
                                                            // Skips a 4-byte int, four image slots and three
                                                            // trailing bytes without adding an item.
                                                            offset += 4;
                                                            offset = ScriptRunner.readImages(data, offset, 4, imageOut, sprites);
                                                            offset += 3;
                                                            break;
                                                        case 3:
                                                            // Skips nine bytes, three image slots and two
                                                            // trailing bytes without adding an item.
                                                            offset += 9;
                                                            offset = ScriptRunner.readImages(data, offset, 3, imageOut, sprites);
                                                            offset += 2;
                                                            break;
                                                        case 4:
                                                            textRef = ScriptRunner.readInt(data, offset);
                                                            offset += 4;
                                                            String labelText = runner.view.getText(menuId, textRef, index);
                                                            offset = ScriptRunner.readImages(data, offset, 1, imageOut, sprites);
                                                            Image[] labelImages = imageOut[0];
                                                            Sprite2 labelSprite = sprites[0];
                                                            // A label is added as item kind 1 with value -1.
                                                            runner.view.addItem(menuId, menu, index, 1, labelText, labelSprite, labelImages, -1);
                                                    }
                                                }

                                                // prepareMenu is called with 0 before configuring
                                                // and with 1 after all items are added, bracketing
                                                // the build.
                                                runner.view.prepareMenu(menuId, menu, 1);
                                                runner.view.finishMenu(menu);
                                                menu.setSelected(0);
                                                runner.menus[menuId] = menu;
                                                if (targets.size() > 0) {
                                                    // The table is flat pairs of command and target. For
                                                    // example, cmd 5 to 12 and cmd 7 to 3 give {5, 12,
                                                    // 7, 3}, which the soft-key lookup later reads two
                                                    // entries at a time.
                                                    short[] targetTable = new short[targets.size()];

                                                    for (int k = 0; k < targets.size(); ++k) {
                                                        targetTable[k] = (short) ((Integer) targets.elementAt(k)).intValue();
                                                    }

                                                    runner.softKeyTargets[menuId] = targetTable;
                                                }
                                            }
                                        }
                                    }
                                    // pc advances after every index, whether it loaded code, a
                                    // script or a menu, or only stepped the Loader.
                                    ++runner.pc;
                                    elapsed = (int)(System.currentTimeMillis() - startTime);
                                } while(runner.pc < runner.pcEnd && elapsed < 50);
                                break step;
                            }

                            int pending;
                            // Once the range is done, pending Loader items start a second pass
                            // over pc with waiting set; if waiting is already set, this is skipped
                            // and the timer below runs.
                            if (!runner.waiting && (pending = Loader.count()) > 0) {
                                runner.pc = 0;
                                runner.pcEnd = pending;
                                runner.waiting = true;
                                break step;
                            }

                            // Loading must then last at least 150 ms from the first tick that
                            // reaches here. For example, first seen at 1000 ms: at 1100 waited is
                            // 100 and nothing happens; at 1160 waited is 160, the timer clears and
                            // finishLoading runs.
                            long now = System.currentTimeMillis();
                            if (!runner.timing) {
                                runner.timing = true;
                                runner.startTime = now;
                            }

                            int waited = (int)(now - runner.startTime);
                            boolean elapsed150;
                            if (waited < 150) {
                                elapsed150 = false;
                            } else {
                                runner.timing = false;
                                elapsed150 = true;
                            }

                            if (elapsed150) {
                                runner.finishLoading();
                            }
                            break step;
                        }
                    } else if (runner.entry != -1) {
                        GameApp.skipNextTick = true;
                        runner.startLoading();
                        break step;
                    }

                    // The view's update result is passed straight to jump for the current screen.
                    runner.jump(runner.view.update(runner.current, delta));
                    if (runner.input != null) {
                        // A non-null result is a pair. Kind 1 jumps directly to result[1]; kind 0
                        // is a soft-key command looked up in the current menu's pair table.
                        int[] result = runner.input.update(delta);
                        // The input's selection is saved per screen as a byte on every tick.
                        runner.selections[runner.current] = (byte) runner.input.getSelected();
                        if (result != null) {
                            if (result[0] == 1) {
                                runner.jump(result[1]);
                            } else if (result[0] == 0) {
                                boolean matched = false;
                                short[] table;
                                if ((table = runner.softKeyTargets[runner.current]) != null) {
                                    int k = 0;

                                    // The scan goes on after a match, so every pair whose command
                                    // matches calls jump in table order.
                                    while (k < table.length) {
                                        short from = table[k++];
                                        short to = table[k++];
                                        if (from == result[1]) {
                                            runner.jump(to);
                                            matched = true;
                                        }
                                    }
                                }

                                // An unmatched command whose type, as set by loadCommands through
                                // Screen.setCommand, is 2 jumps to -3.
                                if (!matched) {
                                    int target = result[1];
                                    if (target != -1 && Screen.getCommandType(target) == 2) {
                                        runner.jump(-3);
                                    }
                                }
                            }
                        }
                    }
                }

                if (this.progressValue != -1) {
                    this.progressValue = this.activeRunner.progress();
                }
            }
        }
    }

    /**
     * Parses the command table as fixed 11-byte records: command byte, int text id, sound flag
     * byte, int resource id, type byte. For example, a 22-byte table defines two commands. A
     * resource id of -1 loads nothing for that command, but the command is still registered.
     */
    private void loadCommands() {
        if (!this.commandsLoaded) {
            byte[] data;
            int totalLength = (data = Screen.loadBytes(1310757)).length;
            int offset = 0;

            while (offset < totalLength) {
                byte cmd = data[offset++];
                int textId = ScriptRunner.readInt(data, offset);
                offset += 4;
                boolean isSound = data[offset++] == 1;
                int resId = ScriptRunner.readInt(data, offset);
                offset += 4;
                byte type = data[offset++];
                if (resId != -1) {
                    if (isSound) {
                        Loader.loadSound(resId);
                    } else {
                        Screen.loadImage(resId);
                    }
                }

                Screen.setCommand(cmd, textId, type);
            }

            this.commandsLoaded = true;
        }
    }

    public final void render(Graphics g) {
        if (this.loading) {
            // Load steps fill the bar from 0 to 50 percent; step 3 of 6 draws 3 * 50 / 6 = 25.
            drawProgressBar(g, this.loadStep * 50 / this.loadSteps);
        } else {
            // Before the first update, loading is false and no runner is active yet, so nothing is
            // drawn.
            if (this.activeRunner != null) {
                if (this.progressValue != -1) {
                    // The runner's progress is halved and drawn after the 50 percent the load
                    // steps filled.
                    drawProgressBar(g, 50 + (this.progressValue >> 1));
                } else {
                    ScriptRunner runner = this.activeRunner;
                    // During a transition, the view draws it from progress() and the target entry
                    // instead of the current screen.
                    if (runner.inTransition()) {
                        runner.view.drawTransition(g, runner.progress(), runner.entry);
                    } else {
                        runner.view.draw(runner.current, g);
                        if (runner.input != null) {
                            runner.view.drawInput(runner.current, g, runner.input);
                        }
                    }
                }
            }

        }
    }

    public final void handleKey(int key, int type) {
        if (!this.loading) {
            if (this.activeRunner != null) {
                ScriptRunner runner;
                // Keys are ignored while the runner is busy; otherwise the input widget gets the
                // key before the view.
                if (!(runner = this.activeRunner).isBusy()) {
                    if (runner.input != null) {
                        runner.input.handleKey(key, type);
                    }

                    if (runner.view != null) {
                        runner.view.keyEvent(runner.current, key, type);
                    }
                }
            }

        }
    }

    public final void handlePointer(int x, int y, int type) {
        if (!this.loading) {
            if (this.activeRunner != null) {
                ScriptRunner runner;
                // Pointer events follow the same rule as keys: dropped while busy, given to the
                // input first and then to the view.
                if (!(runner = this.activeRunner).isBusy()) {
                    if (runner.input != null) {
                        runner.input.handlePointer(x, y, type);
                    }

                    if (runner.view != null) {
                        runner.view.pointerEvent(runner.current, x, y, type);
                    }
                }
            }

        }
    }

    public final void onLifecycle(int state) {
        if (!this.loading) {
            if (this.activeRunner != null) {
                // State 1 resumes the view unless a transition is running; state 5 tells the view
                // play time is over. Other states are ignored.
                if (state == 1) {
                    ScriptRunner runner;
                    if (!(runner = this.activeRunner).inTransition()) {
                        runner.view.onResume();
                    }
                } else if (state == 5) {
                    this.activeRunner.view.onPlayTimeOver();
                }

            }
        }
    }

    /**
     * Changing the text set invalidates menus built from the old texts. When loading is done, the
     * loader runner is closed and keeps its current screen as the entry if none is set.
     */
    public final void setTextSet(int set) {
        if (this.resourcesLoaded) {
            ScriptRunner runner = this.loaderRunner;
            runner.closed = true;
            if (runner.entry == -1) {
                runner.entry = runner.current;
            }

            // A runner already loading is restarted in mode 1.
            if (runner.mode != 0) {
                runner.mode = 1;
                runner.startLoading();
            }
        }

        // Runs even before loading has finished, switching the texts and reparsing the command
        // table for the new set.
        Screen.setTextSet(set);
        this.commandsLoaded = false;
        this.loadCommands();
    }

    /**
     * Clears the screen to white and draws a centred bar: a 0xAAAAAA track with a black fill. On
     * 240 by 320, barW = 151, barH = max(8, 5) = 8, barX = 44 and barY = 156; 50 percent fills 75
     * pixels.
     */
    private static void drawProgressBar(Graphics g, int percent) {
        int screenW = Screen.getWidth();
        int screenH = Screen.getHeight();
        g.setColor(16777215);
        g.fillRect(0, 0, screenW, screenH);
        int barW = screenW * 17 / 27;
        int barH = Math.max(screenH / 37, 5);
        // Subtraction binds tighter than the shift, so this is (screenW - barW) / 2.
        int barX = screenW - barW >> 1;
        int barY = screenH - barH >> 1;
        int progressW = barW * percent / 100;
        g.setColor(11184810);
        g.fillRect(barX, barY, barW, barH);
        g.setColor(0);
        g.fillRect(barX, barY, progressW, barH);
    }
}
