/*
 * Runs the menu system of a car racing game on a 128 by 128 MIDP canvas. init loads a packed text
 * table and registers screens by integer id in parallel arrays of 55 slots, so a menu entry is
 * simply the id of the screen it opens. keyPressed and keyReleased only record key state, update
 * turns that state into selection moves, purchases and screen changes once per frame, and paint
 * draws the current screen. Profile data is read from and written to SaveProfile.current, and
 * several confirmations in update are accepted only while rightIcons holds 2, a value paint
 * recomputes from that profile on each full repaint. Text is drawn from bitmap glyph sheets whose
 * cell layout comes from the text table and whose widths come from tables built in the
 * constructor.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance holds all menu state, and nearly every array is indexed by screen id. The arrays
 * that init allocates must exist before any register call, update or paint runs.
 */
public final class MenuScreen
{
    /**
     * Fills only the fixed tables. Per-screen arrays, texts and images stay null until init and
     * the first paint, so init must run before update or paint.
     */
    public MenuScreen() {
        // Key-repeat timing in milliseconds. The first repeat of a held key waits more than 250 ms
        // and each later repeat more than 50 ms; update does the timing.
        this.repeatDelays = (new int[] {250, 50});
        // One row per level, read as {kind, value}. Screens 40 to 42 treat a row as unlocking
        // option value of upgrade kind screenId - 40 once the level exceeds the row index. Screen
        // 38 shows a negative kind as unlocking car value. The new int[2] rows are {0, 0}. For
        // example, at level 2 rows 0 and 1 count, so row {0, 0} unlocks option 0 on screen 40.
        this.requirements = (new int[][] { { 1, 0 }, new int[2], { -1, 1 }, { 2, 0 }, { 1, 1 }, { -1, 2 }, { 0, 1 }, { 2, 1 }, { -1, 3 }, { 1, 2 }, { 0, 2 }, { 2, 2 }, new int[2] });
        // Race prizes by [class][race in class], where class = level / 3 and race = level % 3.
        // Level 4 pays prices[1][1] = 7000 on screen 47, and screen 46 sums the rows for levels
        // below 9.
        this.prices = new int[][] { { 1000, 2000, 5000 }, { 5000, 7000, 10000 }, { 10000, 12000, 15000 }, { 10000, 12000, 15000 } };
        // Car prices by car id 0 to 3. Screen 43 charges the full price, while screen 44 credits
        // the current car at its full price, so moving from car 0 to car 1 costs 9000 - 8000 =
        // 1000.
        this.costs = new int[] { 8000, 9000, 10000, 50000 };
        // Upgrade prices by [upgrade kind, which is screenId - 40][option]; for example, screen 41
        // option 1 costs 3000.
        this.upgradeCosts = new int[][] { { 1500, 4000, 4000 }, { 1000, 3000, 3000 }, { 2000, 5500, 5500 } };
        // Working copy of the settings toggles. Only entries 0 and 1 are read: they become
        // Config.soundEnabled and Config.vibrationEnabled when screen 4 is confirmed.
        this.settings = new int[5];
        this.typedText = "";
        // -1 means no car image is cached, which forces paint to load one.
        this.loadedCarId = -1;
        // Grid of the digit and symbol sheet. Row l, column k is the cell 7 px wide and 10 px tall
        // at (7k, 10l) in digitFont, and its width is charWidths[1][l][k].
        this.symbolChars = new char[][] { { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '!' }, { ':', ',', '\\', '/', '-', '?', '#', '.', '_', '$', '*' } };
        // Glyph widths: [0] is for the letter sheet (3 rows of 11 cells) and [1] for the symbol
        // sheet (2 rows of 11). Lookups use the row and column where the character matched, so the
        // letter grids read from the text table must fit within 3 by 11.
        this.charWidths = new int[][][] { { { 5, 5, 5, 5, 7, 5, 5, 7, 5, 6, 6 }, { 5, 6, 7, 5, 5, 5, 5, 5, 5, 5, 7 }, { 5, 6, 5, 7, 7, 6, 7, 5, 5, 7, 5 } }, { { 5, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5 }, { 3, 4, 5, 5, 4, 5, 7, 3, 5, 7, 7 } } };
    }
    
    /**
     * Reads /images/texts.bin into textTable as [group][string]. The format is one unsigned byte
     * for the group count, then per group a string count, then per string a length byte and that
     * many bytes, decoded with the platform default charset. Lengths are single bytes, so no
     * string exceeds 255 bytes. Afterwards it points the named arrays used by paint and update at
     * fixed groups.
     */
    public final void loadTexts() {
        // Class.getResourceAsStream is called on String's class with an absolute path, so the file
        // is looked up from the classpath root.
        final DataInputStream dataInputStream = new DataInputStream("/images/texts.bin".getClass().getResourceAsStream("/images/texts.bin"));
        int n = 0;
        try {
            // If this read fails, the count stays 0 and the table is empty, so the fixed-index
            // reads below then throw.
            n = (dataInputStream.readByte() & 0xFF);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        this.textTable = new String[n][];
        try {
            for (int i = 0; i < n; ++i) {
                int n2 = 0;
                try {
                    n2 = (dataInputStream.readByte() & 0xFF);
                }
                catch (IOException ex2) {
                    ex2.printStackTrace();
                }
                this.textTable[i] = new String[n2];
                for (int j = 0; j < n2; ++j) {
                    int n3 = 0;
                    try {
                        n3 = (dataInputStream.readByte() & 0xFF) << 0;
                    }
                    catch (IOException ex3) {
                        ex3.printStackTrace();
                    }
                    final byte[] array = new byte[n3];
                    for (int k = 0; k < n3; ++k) {
                        // A failure here is caught only by the outer handler. That handler skips
                        // every remaining group and leaves those entries null.
                        array[k] = dataInputStream.readByte();
                    }
                    this.textTable[i][j] = new String(array);
                }
            }
            dataInputStream.close();
        }
        catch (IOException ex4) {
            ex4.printStackTrace();
        }
        // Group indices are fixed: 0 gives classNames, 1 gives descriptions, 21 to 26 the six help
        // pages, 3 the option texts shared by both settings rows, 13 the keyboard, and 27 and 28
        // the letter grids.
        this.classNames = this.textTable[0];
        this.descriptions = this.textTable[1];
        this.helpLines = new String[][] { this.textTable[21], this.textTable[22], this.textTable[23], this.textTable[24], this.textTable[25], this.textTable[26] };
        this.settingOptions = new String[][] { this.textTable[3], this.textTable[3] };
        // Each keyboard string becomes a row of one-character strings. Every row array gets the
        // length of the first string, so keyboardRows[r].length is the same for all rows.
        this.keyboardRows = new String[this.textTable[13].length][this.textTable[13][0].length()];
        for (int l = 0; l < this.textTable[13].length; ++l) {
            for (int n4 = 0; n4 < this.textTable[13][l].length(); ++n4) {
                this.keyboardRows[l][n4] = String.valueOf(this.textTable[13][l].charAt(n4));
            }
        }
        // Two parallel grids from groups 27 and 28, both sized by group 27. A character matching
        // cell [j][k] of either grid is drawn from letter-sheet cell (j, k) with width
        // charWidths[0][j][k].
        this.cyrillicChars = new char[2][this.textTable[27].length][this.textTable[27][0].length()];
        for (int n5 = 0; n5 < 2; ++n5) {
            for (int n6 = 0; n6 < this.textTable[27 + n5].length; ++n6) {
                for (int n7 = 0; n7 < this.textTable[27 + n5][n6].length(); ++n7) {
                    this.cyrillicChars[n5][n6][n7] = this.textTable[27 + n5][n6].charAt(n7);
                }
            }
        }
    }
    
    /**
     * Loads the texts, then registers every screen. Nested register calls run innermost first and
     * each returns its id, so child screens exist before a parent stores their ids as items. The
     * three flags start true so the first frame draws everything.
     */
    public final void init() {
        this.loadTexts();
        this.needsRedraw = true;
        this.needsPaint = true;
        this.stateChanged = true;
        // The per-screen arrays have 55 slots, so every id passed to the register methods must be
        // below 55.
        this.labels = new String[55];
        this.screenIds = new int[55];
        this.returnScreen = new int[55];
        this.itemIds = new int[55][];
        this.selectedIndex = new int[55];
        this.selectedOption = new int[55];
        this.optionCounts = new int[55];
        this.leftIcons = new int[55];
        this.rightIcons = new int[55];
        // Screens 1 and 2 have no content of their own; update recognises them by id when they are
        // chosen from screen 27 or 26.
        this.registerScreen(this.textTable[14][0], 1);
        this.registerScreen(this.textTable[14][1], 2);
        // Screen 3 lists profile slots 31 to 35. Their labels stay null here and are filled with
        // profile names when screen 3 is opened.
        this.registerMenuScreen(this.textTable[14][2], new int[] { this.registerScreen(null, 31), this.registerScreen(null, 32), this.registerScreen(null, 33), this.registerScreen(null, 34), this.registerScreen(null, 35) }, 1, 4, 3);
        // Screen 4 is the settings list: row i shows settingOptions[i] and edits settings[i].
        this.registerMenuScreen(this.textTable[14][3], new int[] { this.registerScreen(this.textTable[14][5], 13), this.registerScreen(this.textTable[14][6], 15) }, 1, 2, 4);
        // Screen 6 shows one centred line from group 15. Its left key ends the application, and
        // its right key or fire goes back.
        this.registerIconScreen(this.textTable[14][4], 7, 8, 6);
        // Screen 27 is the main menu. Its items 1 to 4 and 49 are registered on other lines, which
        // is why plain ids appear here instead of register calls.
        this.registerMenuScreen(null, new int[] { 1, 2, 3, 4, 49 }, 9, 2, 27);
        // Screen 23 lists overwrite slots 8 to 12, which are labelled with profile names when all
        // five profile slots are full.
        this.registerMenuScreen(null, new int[] { this.registerScreen(null, 8), this.registerScreen(null, 9), this.registerScreen(null, 10), this.registerScreen(null, 11), this.registerScreen(null, 12) }, 1, 6, 23);
        // Screen 7 is name entry. Its icons are stored before registerScreen runs, which is what
        // lets registerScreen copy them into defaultLeftIcon and defaultRightIcon.
        this.registerIconScreen(null, 1, 3, 7);
        // Screen 18 picks a car for a quick race. Screen 19 picks one of four options, and that
        // choice sets the level to 9 + option before the race.
        this.registerIconScreen(null, 1, 2, 18);
        this.registerIconScreen(null, 1, 2, 19);
        this.registerIconScreen(null, 1, 5, 20);
        // Screen 36 is replaced by 27 at the end of update, and screen 25 starts a race (see the
        // end of update).
        this.registerScreen(null, 36);
        this.registerScreen(null, 25);
        // Screen 28 offers items 29 and 30 with no left soft key; paint draws its label above the
        // first stripe.
        this.registerMenuScreen(this.textTable[14][7], new int[] { this.registerScreen(this.textTable[14][8], 29), this.registerScreen(this.textTable[14][9], 30) }, 0, 2, 28);
        this.screenId = 27;
        // Screen 39 chooses among the three upgrade screens 40 to 42 with left and right rather
        // than up and down.
        this.registerMenuScreen(this.textTable[14][10], new int[] { this.registerIconScreen(this.textTable[14][11], 1, 2, 40), this.registerIconScreen(this.textTable[14][12], 1, 2, 41), this.registerIconScreen(this.textTable[14][13], 1, 2, 42) }, 1, 2, 39);
        // Screen 43 buys a profile's first car, and screen 44 trades the current car for another.
        this.registerIconScreen(null, 0, 2, 43);
        this.registerIconScreen(this.textTable[14][14], 1, 2, 44);
        // Screen 26 is the in-game menu: 47, then submenu 45 (holding 39 and 44), then 46 for
        // statistics.
        this.registerMenuScreen(null, new int[] { 47, this.registerMenuScreen(this.textTable[14][15], new int[] { 39, 44 }, 1, 2, 45), this.registerIconScreen(this.textTable[14][16], 1, 0, 46) }, 1, 2, 26);
        this.registerIconScreen(this.textTable[14][17], 1, 5, 47);
        this.registerIconScreen(null, 1, 0, 48);
        // Help pages 49 to 54 form a chain. Each page has one item, the next page, and the last
        // page leads back to 27, so fire steps through them in order.
        this.registerMenuScreen(this.textTable[14][18], new int[] { this.registerMenuScreen(null, new int[] { this.registerMenuScreen(null, new int[] { this.registerMenuScreen(null, new int[] { this.registerMenuScreen(null, new int[] { this.registerMenuScreen(null, new int[] { 27 }, 1, 10, 54) }, 1, 10, 53) }, 1, 10, 52) }, 1, 10, 51) }, 1, 10, 50) }, 1, 10, 49);
    }
    
    /**
     * Resets the screen's selection and option count, stores its label, and returns the id so
     * calls can be nested inside item lists. Registering 7 snapshots its current icons as the
     * defaults, and registering 18 drops the cached car image so the next paint reloads it.
     */
    public final int registerScreen(final String s, final int screenId) {
        this.selectedIndex[screenId] = 0;
        this.selectedOption[screenId] = 0;
        this.optionCounts[screenId] = 0;
        this.screenIds[screenId] = screenId;
        this.labels[screenId] = s;
        if (screenId == 7) {
            this.defaultLeftIcon = this.leftIcons[screenId];
            this.defaultRightIcon = this.rightIcons[screenId];
        }
        else if (screenId == 18) {
            this.loadedCarId = -1;
            this.carImage = null;
        }
        return screenId;
    }
    
    /**
     * Stores the left and right soft-key icons before the base registration. Icons are 1-based
     * indexes into iconNames, and 0 means no key label.
     */
    public final int registerIconScreen(final String s, final int n, final int n2, final int n3) {
        this.leftIcons[n3] = n;
        this.rightIcons[n3] = n2;
        this.registerScreen(s, n3);
        return n3;
    }
    
    /**
     * Stores the array itself as the item list. update treats each element as the id of the screen
     * that entry opens.
     */
    public final int registerMenuScreen(final String s, final int[] array, final int n, final int n2, final int n3) {
        this.itemIds[n3] = array;
        this.registerIconScreen(s, n, n2, n3);
        return n3;
    }
    
    /**
     * Pixel width as drawTextAnchored would lay it out. Each known glyph adds width - 1 and each
     * space adds 5; characters in neither font add nothing. Null gives 0. For example "10" is
     * (4-1) + (5-1) = 7.
     */
    public final int textWidth(final String s) {
        if (s == null) {
            return 0;
        }
        int n = 0;
        this.charBuffer = s.toCharArray();
        for (int i = 0; i < this.charBuffer.length; ++i) {
            // Matching does not stop at the first hit, so a character found in several cells adds
            // each matching width. drawTextAnchored draws each match the same way.
            if (this.charBuffer[i] != ' ') {
                for (int j = 0; j < this.cyrillicChars[0].length; ++j) {
                    for (int k = 0; k < this.cyrillicChars[0][j].length; ++k) {
                        if (this.charBuffer[i] == this.cyrillicChars[0][j][k] || this.charBuffer[i] == this.cyrillicChars[1][j][k]) {
                            n += this.charWidths[0][j][k] - 1;
                        }
                    }
                }
                for (int l = 0; l < this.symbolChars.length; ++l) {
                    for (int n2 = 0; n2 < this.symbolChars[l].length; ++n2) {
                        if (this.charBuffer[i] == this.symbolChars[l][n2]) {
                            n += this.charWidths[1][l][n2] - 1;
                        }
                    }
                }
            }
            else {
                n += this.charWidths[0][0][0];
            }
        }
        return n;
    }
    
    /**
     * Draws at the given point: anchor 20 sets none of the bits drawTextAnchored tests, so x and y
     * are used unchanged.
     */
    public final void drawText(final String s, final int n, final int n2, final int n3, final Graphics graphics) {
        this.drawTextAnchored(s, n, n2, n3, graphics, 20);
    }
    
    /**
     * Draws s glyph by glyph from font n, which is the index into alphabetFont and digitFont; 1 is
     * used for highlighted text. Anchor bit 1 subtracts half of textWidth from x, bit 0x20
     * subtracts the full width, bit 2 raises y by 5 and bit 8 raises it by 10. For example, "10"
     * centred at x 64 has width 7 and starts at 61. s must not be null here, unlike in textWidth.
     */
    public final void drawTextAnchored(final String s, final int n, int n2, int n3, final Graphics graphics, final int n4) {
        if ((n4 & 0x1) != 0x0) {
            n2 -= this.textWidth(s) / 2;
        }
        if ((n4 & 0x20) != 0x0) {
            n2 -= this.textWidth(s);
        }
        if ((n4 & 0x2) != 0x0) {
            n3 -= 5;
        }
        if ((n4 & 0x8) != 0x0) {
            n3 -= 10;
        }
        int n5 = 0;
        // charBuffer is a shared field that textWidth refills. The width therefore has to be taken
        // above, before this copy, and never inside the loop.
        this.charBuffer = s.toCharArray();
        for (int i = 0; i < this.charBuffer.length; ++i) {
            if (this.charBuffer[i] != ' ') {
                for (int j = 0; j < this.cyrillicChars[0].length; ++j) {
                    for (int k = 0; k < this.cyrillicChars[0][j].length; ++k) {
                        if (this.charBuffer[i] == this.cyrillicChars[0][j][k] || this.charBuffer[i] == this.cyrillicChars[1][j][k]) {
                            // Clips to one glyph cell, then draws the whole sheet shifted so that
                            // cell (j, k) lands at the pen position, with 7 px per column and 10
                            // px per row.
                            graphics.setClip(n2 + n5, n3 + 0, this.charWidths[0][j][k], 10);
                            graphics.drawImage(this.alphabetFont[n], n2 + n5 + -(7 * k), n3 + 0 + -(10 * j), 20);
                            // Advances one pixel less than the glyph width so neighbouring glyphs
                            // share a column; textWidth uses the same rule.
                            n5 += this.charWidths[0][j][k] - 1;
                        }
                    }
                }
                for (int l = 0; l < this.symbolChars.length; ++l) {
                    for (int n6 = 0; n6 < this.symbolChars[l].length; ++n6) {
                        if (this.charBuffer[i] == this.symbolChars[l][n6]) {
                            graphics.setClip(n2 + n5, n3 + 0, this.charWidths[1][l][n6], 10);
                            graphics.drawImage(this.digitFont[n], n2 + n5 + -(7 * n6), n3 + 0 + -(10 * l), 20);
                            n5 += this.charWidths[1][l][n6] - 1;
                        }
                    }
                }
            }
            else {
                n5 += this.charWidths[0][0][0];
            }
        }
        // Restores the full-screen clip that the following drawing code assumes.
        graphics.setClip(0, 0, 128, 128);
    }
    
    /**
     * Draws the current screen. The first call loads images and derives sizes. When needsPaint is
     * set, it redraws the background and recomputes the soft-key icons that update checks before
     * accepting purchases. The per-screen content below is drawn on every call, and needsPaint is
     * cleared at the end.
     */
    public final void paint(final Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
        // Resources load once, and background doubles as the loaded flag. background is assigned
        // first, so a failure on a later image still leaves it set and loading is not retried; the
        // failure is reported through App.instance.loadFailed.
        if (this.background == null) {
            try {
                this.iconNames = this.textTable[30];
                this.background = Image.createImage("/images/podlogka.png");
                this.nameplate = Image.createImage("/images/podlogka-imya.png");
                this.stripe = Image.createImage("/images/polosa.png");
                this.digitFont = new Image[] { Image.createImage("/images/cifri.png"), Image.createImage("/images/cifri-red.png") };
                this.alphabetFont = new Image[] { Image.createImage("/images/alfavit.png"), Image.createImage("/images/alfavit-red.png") };
                this.arrowImages = new Image[] { Image.createImage("/images/strelki/big-aktiv.png"), Image.createImage("/images/strelki/big-neaktiv.png"), Image.createImage("/images/strelki/decl-aktiv.png"), Image.createImage("/images/strelki/decl-neaktiv.png") };
                this.barLabels = this.textTable[31];
                this.scaleBar = Image.createImage("/images/shkala.png");
                this.arrowSizes = new int[this.arrowImages.length][];
                for (int i = 0; i < this.arrowImages.length; ++i) {
                    this.arrowSizes[i] = new int[] { this.arrowImages[i].getWidth(), this.arrowImages[i].getHeight() };
                }
                this.alphabetSizes = new int[this.alphabetFont.length][];
                for (int j = 0; j < this.alphabetFont.length; ++j) {
                    this.alphabetSizes[j] = new int[] { this.alphabetFont[j].getWidth(), this.alphabetFont[j].getHeight() };
                }
                final int[] backgroundSize = { this.background.getWidth(), this.background.getHeight() };
                // panelSizes holds [0] the nameplate width, [1] the content panel height
                // (nameplate height + 30) and [2] the nameplate height. The panel starts at y 57,
                // and most layouts below centre within it.
                this.panelSizes = new int[] { this.nameplate.getWidth(), this.nameplate.getHeight(), this.nameplate.getHeight() };
                this.panelSizes[1] += 30;
                // Gives App the panel's lower edge, 8 px above its end.
                App.instance.menuBottomY = 57 + this.panelSizes[1] - 8;
                this.stripeSize = new int[] { this.stripe.getWidth(), this.stripe.getHeight() };
                final int[] digitSize = { this.digitFont[0].getWidth(), this.digitFont[0].getHeight() };
                this.iconSizes = new int[this.iconNames.length][];
                for (int k = 0; k < this.iconNames.length; ++k) {
                    // Soft-key label sizes need textWidth, which needs the glyph grids from
                    // loadTexts, so init must have run first.
                    this.iconSizes[k] = new int[] { this.textWidth(this.iconNames[k]), 8 };
                }
                this.scaleSize = new int[] { this.scaleBar.getWidth(), this.scaleBar.getHeight() };
                this.textSizes = new int[this.barLabels.length][];
                for (int l = 0; l < this.barLabels.length; ++l) {
                    this.textSizes[l] = new int[] { this.textWidth(this.barLabels[l]), 8 };
                }
            }
            catch (Exception ex) {
                App.instance.loadFailed = true;
                System.err.println("kartinki1");
            }
            System.gc();
        }
        if (this.needsPaint) {
            if (this.background != null) {
                graphics.drawImage(this.background, 0, 0, 20);
            }
            // Name entry: while text is typed, the left key deletes (icon 6) and the right key
            // confirms. With no text, the left key shows the registered default and the right key
            // is hidden.
            if (this.screenId == 7) {
                if (this.typedText.length() > 0) {
                    this.leftIcons[this.screenId] = 6;
                    this.rightIcons[this.screenId] = this.defaultRightIcon;
                }
                else {
                    this.leftIcons[this.screenId] = this.defaultLeftIcon;
                    this.rightIcons[this.screenId] = 0;
                }
            }
            if (this.screenId == 39) {
                // The right key is offered only while the selected kind's upgrade level is below
                // descriptions.length.
                if (SaveProfile.current.upgrades[this.selectedOption[this.screenId]] >= this.descriptions.length) {
                    this.rightIcons[this.screenId] = 0;
                }
                else {
                    this.rightIcons[this.screenId] = 2;
                }
            }
            else if (this.screenId == 40 || this.screenId == 41 || this.screenId == 42) {
                // Upgrade screens 40 to 42 edit upgrade kind screenId - 40.
                boolean requirementMet = false;
                // Below level 9, option 2 falls back to 1. From level 9 on, the option is fixed at
                // 2 and the arrows further down are not drawn.
                if (SaveProfile.current.level < 9 && this.selectedOption[this.screenId] == 2) {
                    this.selectedOption[this.screenId] = 1;
                }
                if (SaveProfile.current.level >= 9) {
                    this.selectedOption[this.screenId] = 2;
                }
                // An option is unlocked when any requirements row below the current level names
                // this kind and option.
                for (int n = 0; n < SaveProfile.current.level; ++n) {
                    if (this.requirements[n][0] == this.screenId - 39 - 1 && this.requirements[n][1] == this.selectedOption[this.screenId]) {
                        requirementMet = true;
                    }
                }
                // Buying needs an option above the one owned, enough money and the unlock. For
                // example, at level 2 with upgrade -1 and 2000 money, screen 40 option 0 (1500) is
                // enabled.
                if (SaveProfile.current.upgrades[this.screenId - 39 - 1] < this.selectedOption[this.screenId] && this.upgradeCosts[this.screenId - 39 - 1][this.selectedOption[this.screenId]] <= SaveProfile.current.money && requirementMet) {
                    this.rightIcons[this.screenId] = 2;
                }
                else {
                    this.rightIcons[this.screenId] = 0;
                }
            }
            else if (this.screenId == 18) {
                // Quick race offers car n once the best profile level reaches 3n. For example,
                // highestLevel 7 gives 7 / 3 = 2, which enables cars 0 to 2.
                if (this.selectedOption[this.screenId] > this.highestLevel / 3) {
                    this.rightIcons[this.screenId] = 0;
                }
                else {
                    this.rightIcons[this.screenId] = 2;
                }
            }
            else if (this.screenId == 19) {
                // Option 3 needs some profile at level 12 or higher.
                if (this.selectedOption[this.screenId] == 3 && this.highestLevel < 12) {
                    this.rightIcons[this.screenId] = 0;
                }
                else {
                    this.rightIcons[this.screenId] = 2;
                }
            }
            else if (this.screenId == 43) {
                // Only car 0 can be bought on screen 43.
                if (this.selectedOption[this.screenId] != 0) {
                    this.rightIcons[this.screenId] = 0;
                }
                else {
                    this.rightIcons[this.screenId] = 2;
                }
            }
            else if (this.screenId == 44) {
                // A trade is offered only for the car of the current class (level / 3), when it is
                // not already owned and is affordable once the old car's price is credited. For
                // example, level 3 with car 0 and 2000 money allows car 1, since 9000 <= 8000 +
                // 2000.
                if (this.selectedOption[this.screenId] == SaveProfile.current.level / 3 && this.costs[this.selectedOption[this.screenId]] <= this.costs[SaveProfile.current.carId] + SaveProfile.current.money && SaveProfile.current.carId != this.selectedOption[this.screenId]) {
                    this.rightIcons[this.screenId] = 2;
                }
                else {
                    this.rightIcons[this.screenId] = 0;
                }
            }
            if (this.screenId == 38) {
                // After the last level, the right key shows icon 9 instead of 2.
                if (SaveProfile.current.level - 1 == 12) {
                    this.rightIcons[this.screenId] = 9;
                }
                else {
                    this.rightIcons[this.screenId] = 2;
                }
            }
            // Soft-key labels sit on the bottom row at y 128 - (4 + 8) - 1 = 115. The left label
            // starts at x 10, and the right one ends 10 px from the right edge.
            if (this.leftIcons[this.screenId] != 0 && this.iconNames[this.leftIcons[this.screenId] - 1] != null) {
                this.drawText(this.iconNames[this.leftIcons[this.screenId] - 1], 0, 10, 128 - (4 + this.iconSizes[this.leftIcons[this.screenId] - 1][1]) - 1, graphics);
            }
            if (this.rightIcons[this.screenId] != 0 && this.iconNames[this.rightIcons[this.screenId] - 1] != null) {
                this.drawText(this.iconNames[this.rightIcons[this.screenId] - 1], 0, 128 - (10 + this.iconSizes[this.rightIcons[this.screenId] - 1][0]), 128 - (4 + this.iconSizes[this.rightIcons[this.screenId] - 1][1]) - 1, graphics);
            }
        }
        // List screens draw one stripe per item
        if (this.screenId == 27 || this.screenId == 26 || this.screenId == 4 || this.screenId == 3 || this.screenId == 23 || this.screenId == 28 || this.screenId == 45) {
            int n2 = 0;
            if (this.itemIds[this.screenId] != null) {
                for (int j2 = 0; j2 < this.itemIds[this.screenId].length; ++j2) {
                    // Stripes are stacked from y 60 with 2 px gaps between them.
                    int n3 = 60 + (2 + this.stripeSize[1]) * j2;
                    if (this.screenId == 38 || this.screenId == 28) {
                        // For screen 28, the screen's own label goes on the first row and every
                        // item is shifted two rows down.
                        if (j2 == 0) {
                            this.drawTextAnchored(this.labels[this.screenId], 0, 9 + this.stripeSize[0] / 2, n3, graphics, 1);
                        }
                        n3 += (2 + this.stripeSize[1]) * 2;
                    }
                    graphics.drawImage(this.stripe, 9, n3, 20);
                    n3 -= 2;
                    if (this.screenId == 27 || this.screenId == 26 || this.screenId == 38 || this.screenId == 28 || this.screenId == 45) {
                        // Centres the label on the stripe: half the stripe width minus half the
                        // label width.
                        n2 = this.stripeSize[0] / 2 - this.textWidth(this.labels[this.itemIds[this.screenId][j2]]) / 2;
                    }
                    if (this.screenId == 4) {
                        n2 = 5;
                    }
                    // Profile lists number non-empty slots as "1.", "2." and so on at x 14 in font
                    // 1, then indent the name by 12 px.
                    if (this.screenId == 3 || this.screenId == 23) {
                        n2 = 5;
                        if (this.labels[this.itemIds[this.screenId][j2]].compareTo("") != 0) {
                            this.drawText(String.valueOf(Integer.toString(j2 + 1)) + ".", 1, 14, n3, graphics);
                        }
                        n2 += 7;
                    }
                    // The selected row is drawn in font 1.
                    if (j2 == this.selectedIndex[this.screenId]) {
                        this.drawText(this.labels[this.itemIds[this.screenId][j2]], 1, 9 + n2, n3, graphics);
                    }
                    else {
                        this.drawText(this.labels[this.itemIds[this.screenId][j2]], 0, 9 + n2, n3, graphics);
                    }
                    if (this.screenId == 4) {
                        // Settings row: the option text is centred at x 93, and the arrow image is
                        // clipped to its left half at x 74 and its right half at x 113. A value of
                        // 0 uses image 3 on the left and image 2 on the right, and a value of 1
                        // swaps them, so image 2 marks the direction that would change the value.
                        this.drawTextAnchored(this.settingOptions[j2][this.settings[j2]], 0, 93, n3, graphics, 1);
                        graphics.setClip(9, n3, this.stripeSize[0], this.stripeSize[1]);
                        graphics.clipRect(74 - this.arrowSizes[2][0] / 2, n3 + 1, this.arrowSizes[2][0] / 2, this.arrowSizes[2][1]);
                        graphics.drawImage(this.arrowImages[3 - this.settings[j2]], 74 - this.arrowSizes[2][0] / 2, n3 + 1, 20);
                        graphics.setClip(9, n3, this.stripeSize[0], this.stripeSize[1]);
                        graphics.clipRect(113, n3 + 1, this.arrowSizes[2][0] / 2, this.arrowSizes[2][1]);
                        graphics.drawImage(this.arrowImages[2 + this.settings[j2]], 113 - this.arrowSizes[2][0] / 2, n3 + 1, 20);
                        graphics.setClip(0, 0, 128, 128);
                    }
                    if (this.screenId == 3 || this.screenId == 23) {
                        this.drawTextAnchored("", 0, 93, n3, graphics, 1);
                    }
                }
            }
        }
        else if (this.screenId >= 49 && this.screenId <= 54) {
            // Help pages centre their lines vertically in the panel, 8 px per line.
            final int n4 = 57 + this.panelSizes[1] / 2 - this.helpLines[this.screenId - 49].length * 8 / 2;
            for (int j3 = 0; j3 < this.helpLines[this.screenId - 49].length; ++j3) {
                this.drawTextAnchored(this.helpLines[this.screenId - 49][j3], 0, 64, n4 + 8 * j3, graphics, 1);
            }
        }
        else if (this.screenId == 6) {
            this.drawTextAnchored(this.textTable[15][0], 0, 64, 57 + this.panelSizes[1] / 2 - 4, graphics, 1);
        }
        else if (this.screenId == 7) {
            if (this.nameplate != null) {
                graphics.drawImage(this.nameplate, 9, 57, 20);
            }
            // Typed text is shown with a trailing "_" cursor, centred over the nameplate.
            this.drawTextAnchored(String.valueOf(this.typedText) + "_", 0, 64, 57 + this.panelSizes[2] / 2 - 5, graphics, 1);
            // Keyboard rows are centred in the panel space below the nameplate, 8 px per row.
            int n5 = 57 + this.panelSizes[2] + (this.panelSizes[1] - this.panelSizes[2] - this.keyboardRows.length * 8) / 2;
            for (int j4 = 0; j4 < this.keyboardRows.length; ++j4) {
                // Each key takes 8 px, starting at 64 - (columns + 1) * 7 / 2 - 3; with 11 columns
                // that is 64 - 42 - 3 = 19. Each glyph is then centred within 7 px.
                int n6 = 64 - (this.keyboardRows[j4].length + 1) * 7 / 2 - 3;
                for (int n7 = 0; n7 < this.keyboardRows[j4].length; ++n7) {
                    String s;
                    // The last key of the last row is shown as "_"
                    if (j4 == this.keyboardRows.length - 1 && n7 == this.keyboardRows[j4].length - 1) {
                        s = "_";
                    }
                    else {
                        s = this.keyboardRows[j4][n7];
                    }
                    if (j4 == this.selectedIndex[this.screenId] && n7 == this.selectedOption[this.screenId]) {
                        this.drawText(s, 1, n6 + (7 - this.textWidth(s)) / 2, n5, graphics);
                    }
                    else {
                        this.drawText(s, 0, n6 + (7 - this.textWidth(s)) / 2, n5, graphics);
                    }
                    n6 += 8;
                }
                n5 += 8;
            }
        }
        else if (this.screenId == 18 || this.screenId == 43 || this.screenId == 44) {
            if (this.nameplate != null) {
                graphics.drawImage(this.nameplate, 9, 57, 20);
            }
            // The car image is cached by id and reloaded only when the selection differs from
            // loadedCarId.
            if (this.carImage == null || this.loadedCarId != this.selectedOption[this.screenId]) {
                this.loadedCarId = this.selectedOption[this.screenId];
                try {
                    this.carImage = Image.createImage("/images/data/image/cars/player/car" + this.selectedOption[this.screenId] + ".png");
                    this.carSize = new int[] { this.carImage.getWidth(), this.carImage.getHeight() };
                }
                catch (Exception ex2) {
                    System.err.println("kartinki1");
                }
                System.gc();
            }
            if (this.carImage != null) {
                graphics.drawImage(this.carImage, 64 - this.carSize[0] / 2, 57 + this.panelSizes[2] / 2 - this.carSize[1] / 2, 20);
            }
            int n8 = 57 + this.panelSizes[2] + (this.panelSizes[1] - this.panelSizes[2] - (this.textTable[4 + this.selectedOption[this.screenId] + 1].length - 1) * 8) / 2;
            if (this.screenId == 18) {
                for (int j5 = 0; j5 < this.textTable[4 + this.selectedOption[this.screenId] + 1].length; ++j5) {
                    if (j5 != 1) {
                        // Each line is the label at the same index in group 4 followed by the
                        // car's value.
                        this.drawTextAnchored(String.valueOf(this.textTable[4][j5]) + this.textTable[4 + this.selectedOption[this.screenId] + 1][j5], 0, 64, n8, graphics, 1);
                        n8 += 8;
                    }
                }
            }
            else if (this.screenId == 43) {
                this.drawTextAnchored(this.textTable[4 + this.selectedOption[this.screenId] + 1][0], 0, 64, n8, graphics, 1);
                n8 += 8;
                // Shows the car's price from costs and the profile's current money.
                this.drawTextAnchored(String.valueOf(this.textTable[16][0]) + String.valueOf(this.costs[this.selectedOption[this.screenId]]) + " $", 0, 64, n8, graphics, 1);
                n8 += 8;
                this.drawTextAnchored(String.valueOf(this.textTable[16][2]) + String.valueOf(SaveProfile.current.money) + " $", 0, 64, n8, graphics, 1);
            }
            else if (this.screenId == 44) {
                this.drawTextAnchored(this.textTable[4 + this.selectedOption[this.screenId] + 1][0], 0, 64, n8, graphics, 1);
                n8 += 8;
                this.drawTextAnchored(String.valueOf(this.textTable[16][0]) + String.valueOf(this.costs[this.selectedOption[this.screenId]]) + " $", 0, 64, n8, graphics, 1);
                n8 += 8;
                this.drawTextAnchored(String.valueOf(this.textTable[16][2]) + String.valueOf(SaveProfile.current.money) + " $", 0, 64, n8, graphics, 1);
            }
            // Left and right arrows come from the two halves of arrow image 0 or 1. Image 0 is
            // used while more options exist in that direction (option above 0, or below 3), and
            // image 1 at the ends.
            graphics.setClip(15, 57 + this.panelSizes[2] / 2 - this.arrowSizes[0][1] / 2, this.arrowSizes[0][0] / 2, this.arrowSizes[0][1]);
            graphics.drawImage(this.arrowImages[(this.selectedOption[this.screenId] > 0) ? 0 : 1], 15, 57 + this.panelSizes[2] / 2 - this.arrowSizes[0][1] / 2, 20);
            graphics.setClip(9 + this.panelSizes[0] - 6 - this.arrowSizes[0][0] / 2, 57 + this.panelSizes[2] / 2 - this.arrowSizes[0][1] / 2, this.arrowSizes[0][0] / 2, this.arrowSizes[0][1]);
            graphics.drawImage(this.arrowImages[(this.selectedOption[this.screenId] < 3) ? 0 : 1], 9 + this.panelSizes[0] - 6 - this.arrowSizes[0][0], 57 + this.panelSizes[2] / 2 - this.arrowSizes[0][1] / 2, 20);
            graphics.setClip(0, 0, 128, 128);
        }
        else if (this.screenId == 19) {
            // Text group 9 + option gives a title centred in the nameplate area and a second line
            // below it.
            this.drawTextAnchored(this.textTable[9 + this.selectedOption[this.screenId]][0], 0, 64, 57 + this.panelSizes[2] / 2 - 4, graphics, 1);
            final int n9 = 57 + this.panelSizes[2] + (this.panelSizes[1] - this.panelSizes[2] - 32) / 2;
            this.drawTextAnchored(this.textTable[9 + this.selectedOption[this.screenId]][1], 0, 64, n9 + 8, graphics, 1);
            graphics.setClip(15, 57 + this.panelSizes[2] / 2 - this.arrowSizes[0][1] / 2, this.arrowSizes[0][0] / 2, this.arrowSizes[0][1]);
            graphics.drawImage(this.arrowImages[(this.selectedOption[this.screenId] > 0) ? 0 : 1], 15, 57 + this.panelSizes[2] / 2 - this.arrowSizes[0][1] / 2, 20);
            graphics.setClip(9 + this.panelSizes[0] - 6 - this.arrowSizes[0][0] / 2, 57 + this.panelSizes[2] / 2 - this.arrowSizes[0][1] / 2, this.arrowSizes[0][0] / 2, this.arrowSizes[0][1]);
            graphics.drawImage(this.arrowImages[(this.selectedOption[this.screenId] < 3) ? 0 : 1], 9 + this.panelSizes[0] - 6 - this.arrowSizes[0][0], 57 + this.panelSizes[2] / 2 - this.arrowSizes[0][1] / 2, 20);
            graphics.setClip(0, 0, 128, 128);
        }
        else if (this.screenId == 39 || this.screenId == 40 || this.screenId == 41 || this.screenId == 42) {
            // Two-column layout: name and description in the left column, money and price in the
            // right. Both columns are centred in quarters of the panel width left over after the
            // arrows.
            if (this.screenId != 39) {
                this.drawTextAnchored(this.labels[this.screenId], 0, 9 + 3 * this.arrowSizes[0][0] / 4 + (this.panelSizes[0] - 3 * this.arrowSizes[0][0] / 2) / 4, 57, graphics, 1);
            }
            else {
                // On screen 39, the name comes from the upgrade screen currently selected.
                this.drawTextAnchored(this.labels[this.itemIds[this.screenId][this.selectedOption[this.screenId]]], 0, 9 + 3 * this.arrowSizes[0][0] / 4 + (this.panelSizes[0] - 3 * this.arrowSizes[0][0] / 2) / 4, 57, graphics, 1);
            }
            this.drawTextAnchored(String.valueOf(this.textTable[18][0]) + String.valueOf(SaveProfile.current.money) + "$", 0, 9 + this.panelSizes[0] / 2 + (this.panelSizes[0] - 3 * this.arrowSizes[0][0] / 2) / 4, 57, graphics, 1);
            if (this.screenId != 39) {
                this.drawTextAnchored(this.descriptions[this.selectedOption[this.screenId]], 0, 9 + 3 * this.arrowSizes[0][0] / 4 + (this.panelSizes[0] - 3 * this.arrowSizes[0][0] / 2) / 4, 67, graphics, 1);
                this.drawTextAnchored(String.valueOf(this.textTable[18][1]) + this.upgradeCosts[this.screenId - 39 - 1][this.selectedOption[this.screenId]] + "$", 0, 9 + this.panelSizes[0] / 2 + (this.panelSizes[0] - 3 * this.arrowSizes[0][0] / 2) / 4, 67, graphics, 1);
            }
            // Arrows are drawn only while the option can still change: always on screen 39, and on
            // 40 to 42 only below level 9.
            if (SaveProfile.current.level < 9 || this.screenId == 39) {
                graphics.setClip(10, 67 - this.arrowSizes[0][1] / 2, this.arrowSizes[0][0] / 2, this.arrowSizes[0][1]);
                graphics.drawImage(this.arrowImages[(this.selectedOption[this.screenId] > 0) ? 0 : 1], 10, 67 - this.arrowSizes[0][1] / 2, 20);
                graphics.setClip(9 + this.panelSizes[0] - 1 - this.arrowSizes[0][0] / 2, 67 - this.arrowSizes[0][1] / 2, this.arrowSizes[0][0] / 2, this.arrowSizes[0][1]);
                if (this.screenId == 39) {
                    graphics.drawImage(this.arrowImages[(this.selectedOption[this.screenId] < SaveProfile.current.upgrades.length - 1) ? 0 : 1], 9 + this.panelSizes[0] - 1 - this.arrowSizes[0][0], 67 - this.arrowSizes[0][1] / 2, 20);
                }
                else {
                    graphics.drawImage(this.arrowImages[(this.selectedOption[this.screenId] < this.descriptions.length - 2) ? 0 : 1], 9 + this.panelSizes[0] - 1 - this.arrowSizes[0][0], 67 - this.arrowSizes[0][1] / 2, 20);
                }
                graphics.setClip(0, 0, 128, 128);
            }
            // Three bars, one per upgrade kind, start at y 77 and are spaced (panel height - 20) /
            // 3 + 1 px apart.
            int n11 = 77;
            final int n12 = (this.panelSizes[1] - 20) / 3 + 1;
            for (int j6 = 0; j6 < 3; ++j6) {
                graphics.setClip(0, 0, 128, 128);
                if (this.barLabels[j6] != null) {
                    this.drawText(this.barLabels[j6], 0, 9 + this.panelSizes[0] / 2 + (this.panelSizes[0] / 2 - this.scaleSize[0]) / 2 - 7, n11 - 1, graphics);
                }
                if (this.scaleBar != null) {
                    graphics.drawImage(this.scaleBar, 9 + this.panelSizes[0] / 2 + (this.panelSizes[0] / 2 - this.scaleSize[0]) / 2 - 7, n11 + 8, 20);
                    graphics.setColor(16777215);
                    // White covers the unfilled right part of the bar. The filled share is
                    // (upgrade + 2) / 3, so -1 shows a third, 0 two thirds and 1 the whole bar;
                    // with a 30 px bar, level 0 leaves 10 px covered.
                    graphics.fillRect(9 + this.panelSizes[0] / 2 + (this.panelSizes[0] / 2 - this.scaleSize[0]) / 2 + this.scaleSize[0] * (SaveProfile.current.upgrades[j6] + 2) / 3 - 1 - 7, n11 + 8, this.scaleSize[0] - this.scaleSize[0] * (SaveProfile.current.upgrades[j6] + 2) / 3, this.scaleSize[1]);
                }
                n11 += n12;
            }
            graphics.setClip(0, 0, 128, 128);
            // Shows the profile's current car in the left half of the panel, reusing the same
            // cache as the car screens.
            if (this.carImage == null || this.loadedCarId != SaveProfile.current.carId) {
                this.loadedCarId = SaveProfile.current.carId;
                try {
                    this.carImage = Image.createImage("/images/data/image/cars/player/car" + SaveProfile.current.carId + ".png");
                    this.carSize = new int[] { this.carImage.getWidth(), this.carImage.getHeight() };
                }
                catch (Exception ex3) {
                    System.err.println("kartinki1");
                }
                System.gc();
            }
            // The vertical space left below y 77 after the car's height; half of it centres the
            // car.
            final int n13 = this.panelSizes[1] - 20 - this.carSize[1];
            if (this.carImage != null) {
                graphics.drawImage(this.carImage, 9 + (this.panelSizes[0] / 2 - this.carSize[0]) / 2, 77 + n13 / 2, 20);
            }
        }
        else if (this.screenId == 39 || this.screenId == 40 || this.screenId == 41 || this.screenId == 42) {
            int rowY = 57;
            if (this.screenId != 39) {
                this.drawTextAnchored(this.labels[this.screenId], 0, 64, 57, graphics, 1);
            }
            else {
                this.drawTextAnchored(this.labels[this.itemIds[this.screenId][this.selectedOption[this.screenId]]], 0, 64, 57 + 5, graphics, 1);
            }
            rowY += 10;
            if (this.screenId != 39) {
                this.drawTextAnchored(this.descriptions[this.selectedOption[this.screenId]], 0, 64, 67, graphics, 1);
                rowY += 10;
            }
            if (SaveProfile.current.level < 9 || this.screenId == 39) {
                graphics.setClip(15, rowY - this.arrowSizes[0][1] / 2, this.arrowSizes[0][0] / 2, this.arrowSizes[0][1]);
                graphics.drawImage(this.arrowImages[(this.selectedOption[this.screenId] > 0) ? 0 : 1], 15, rowY - this.arrowSizes[0][1] / 2, 20);
                graphics.setClip(9 + this.panelSizes[0] - 6 - this.arrowSizes[0][0] / 2, rowY - this.arrowSizes[0][1] / 2, this.arrowSizes[0][0] / 2, this.arrowSizes[0][1]);
                if (this.screenId == 39) {
                    graphics.drawImage(this.arrowImages[(this.selectedOption[this.screenId] < SaveProfile.current.upgrades.length - 1) ? 0 : 1], 9 + this.panelSizes[0] - 6 - this.arrowSizes[0][0], rowY - this.arrowSizes[0][1] / 2, 20);
                }
                else {
                    graphics.drawImage(this.arrowImages[(this.selectedOption[this.screenId] < this.descriptions.length - 2) ? 0 : 1], 9 + this.panelSizes[0] - 6 - this.arrowSizes[0][0], rowY - this.arrowSizes[0][1] / 2, 20);
                }
            }
            graphics.setClip(0, 0, 128, 128);
            if (this.screenId == 39) {
                rowY += 10;
            }
            else {
                this.drawTextAnchored(String.valueOf(this.textTable[18][1]) + this.upgradeCosts[this.screenId - 39 - 1][this.selectedOption[this.screenId]] + " $", 0, 64, rowY, graphics, 1);
            }
            rowY += 10;
            int barY = rowY;
            final int barGap = (this.panelSizes[1] - (rowY - 57) - 10) / 6;
            for (int n18 = 0; n18 < 3; ++n18) {
                graphics.setClip(0, 0, 128, 128);
                if (this.barImages[n18] != null) {
                    graphics.drawImage(this.barImages[n18], 9 + this.panelSizes[0] / 2 + (this.panelSizes[0] / 2 - this.scaleSize[0]) / 2, barY, 20);
                }
                final int n19 = barY + barGap;
                if (this.scaleBar != null) {
                    graphics.drawImage(this.scaleBar, 9 + this.panelSizes[0] / 2 + (this.panelSizes[0] / 2 - this.scaleSize[0]) / 2, n19, 20);
                    graphics.setColor(16777215);
                    graphics.fillRect(9 + this.panelSizes[0] / 2 + (this.panelSizes[0] / 2 - this.scaleSize[0]) / 2 + this.scaleSize[0] * (SaveProfile.current.upgrades[n18] + 2) / 3 - 1, n19, this.scaleSize[0] - this.scaleSize[0] * (SaveProfile.current.upgrades[n18] + 2) / 3, this.scaleSize[1]);
                }
                barY = n19 + (barGap + 2);
            }
            graphics.setClip(0, 0, 128, 128);
            if (this.carImage == null || this.loadedCarId != SaveProfile.current.carId) {
                this.loadedCarId = SaveProfile.current.carId;
                try {
                    this.carImage = Image.createImage("/images/data/image/cars/player/car" + SaveProfile.current.carId + ".png");
                    this.carSize = new int[] { this.carImage.getWidth(), this.carImage.getHeight() };
                }
                catch (Exception ex4) {
                    System.err.println("kartinki1");
                }
                System.gc();
            }
            final int n20 = this.panelSizes[1] - (rowY - 57) - 10 - this.carSize[1];
            if (this.carImage != null) {
                graphics.drawImage(this.carImage, 9 + n20 / 2, rowY + n20 / 2, 20);
            }
            this.drawTextAnchored(String.valueOf(this.textTable[18][0]) + String.valueOf(SaveProfile.current.money) + " $", 0, 64, rowY + this.carSize[1] + n20, graphics, 1);
        }
        else if (this.screenId == 38) {
            // Level-up message: the heading starts 25 px above the panel centre, and lines are 10
            // px apart.
            int n14 = 57 + this.panelSizes[1] / 2 - 25;
            this.drawTextAnchored(this.textTable[19][0], 0, 64, n14, graphics, 1);
            n14 += 10;
            // Up to level 12, it describes what requirements[level - 1] unlocks.
            if (SaveProfile.current.level - 1 < 12) {
                this.drawTextAnchored(this.textTable[19][1], 0, 64, n14, graphics, 1);
                n14 += 10;
                // A kind of 0, 1 or 2 names an upgrade. It is followed by the option number (value
                // + 1) before level 9, or by a fixed line from level 9 on, plus one extra line for
                // the twelfth row.
                if (this.requirements[SaveProfile.current.level - 1][0] >= 0) {
                    if (this.requirements[SaveProfile.current.level - 1][0] == 0) {
                        this.drawTextAnchored(this.textTable[19][2], 0, 64, n14, graphics, 1);
                    }
                    else if (this.requirements[SaveProfile.current.level - 1][0] == 1) {
                        this.drawTextAnchored(this.textTable[19][3], 0, 64, n14, graphics, 1);
                    }
                    else if (this.requirements[SaveProfile.current.level - 1][0] == 2) {
                        this.drawTextAnchored(this.textTable[19][4], 0, 64, n14, graphics, 1);
                    }
                    n14 += 10;
                    if (SaveProfile.current.level < 9) {
                        this.drawTextAnchored(String.valueOf(this.requirements[SaveProfile.current.level - 1][1] + 1) + this.textTable[19][5], 0, 64, n14, graphics, 1);
                    }
                    else {
                        this.drawTextAnchored(this.textTable[19][6], 0, 64, n14, graphics, 1);
                    }
                    if (SaveProfile.current.level - 1 == 11) {
                        n14 += 10;
                        this.drawTextAnchored(this.textTable[19][7], 0, 64, n14, graphics, 1);
                    }
                }
                else {
                    // A negative kind unlocks a car, and value picks that car's text group, 5 +
                    // value.
                    this.drawTextAnchored(this.textTable[19][8], 0, 64, n14, graphics, 1);
                    n14 += 10;
                    this.drawTextAnchored(this.textTable[5 + this.requirements[SaveProfile.current.level - 1][1]][0], 0, 64, n14, graphics, 1);
                }
            }
            else if (SaveProfile.current.level - 1 == 12) {
                this.drawTextAnchored(this.textTable[19][9], 0, 64, n14, graphics, 1);
                n14 += 10;
                this.drawTextAnchored(this.textTable[19][10], 0, 64, n14, graphics, 1);
                n14 += 10;
                this.drawTextAnchored(this.textTable[19][11], 0, 64, n14, graphics, 1);
            }
        }
        else if (this.screenId == 46) {
            this.drawTextAnchored(this.labels[this.screenId], 0, 64, 57, graphics, 1);
            // Anchor 16 sets none of the tested bits, so these labels are left-aligned at x 14.
            this.drawTextAnchored(this.textTable[20][0], 0, 14, 77, graphics, 16);
            // Values are centred in the space to the right of label 2's width, which is used as
            // the label column width for all three rows.
            this.drawTextAnchored(String.valueOf(SaveProfile.current.racesPlayed), 0, 14 + this.textWidth(this.textTable[20][2]) + (this.panelSizes[0] - this.textWidth(this.textTable[20][2]) - 5) / 2, 77, graphics, 1);
            this.drawTextAnchored(this.textTable[20][1], 0, 14, 87, graphics, 16);
            this.drawTextAnchored(String.valueOf(SaveProfile.current.level), 0, 14 + this.textWidth(this.textTable[20][2]) + (this.panelSizes[0] - this.textWidth(this.textTable[20][2]) - 5) / 2, 87, graphics, 1);
            this.drawTextAnchored(this.textTable[20][2], 0, 14, 97, graphics, 16);
            int totalPrize = 0;
            // Totals prize money over the completed levels below 9; at level 4 this is 1000 + 2000
            // + 5000 + 5000 = 13000.
            for (int level = 0; level < SaveProfile.current.level; ++level) {
                if (level < 9) {
                    totalPrize += this.prices[level / 3][level % 3];
                }
            }
            this.drawTextAnchored(String.valueOf(totalPrize), 0, 14 + this.textWidth(this.textTable[20][2]) + (this.panelSizes[0] - this.textWidth(this.textTable[20][2]) - 5) / 2, 97, graphics, 1);
        }
        else if (this.screenId == 47) {
            // The race index within the class, or 3 from level 12 on; it selects text group 9 +
            // index.
            int textX = 0;
            if (SaveProfile.current.level >= 12) {
                textX = 3;
            }
            else {
                textX = SaveProfile.current.level % 3;
            }
            int n21 = 57 + (this.panelSizes[1] - 40) / 2;
            this.drawTextAnchored(this.textTable[9 + textX][0], 0, 64, n21, graphics, 1);
            n21 += 8;
            this.drawTextAnchored(this.textTable[9 + textX][1], 0, 64, n21, graphics, 1);
            n21 += 12;
            // Below level 12, it also shows the class name and the prize; for example, level 4
            // gives class 1 and 7000.
            if (SaveProfile.current.level < 12) {
                this.drawTextAnchored(this.classNames[SaveProfile.current.level / 3], 0, 64, n21, graphics, 1);
                n21 += 12;
                this.drawTextAnchored(String.valueOf(this.textTable[17][0]) + String.valueOf(this.prices[SaveProfile.current.level / 3][textX]) + " $", 0, 64, n21, graphics, 1);
            }
            else {
                this.drawTextAnchored(this.classNames[3], 0, 64, n21, graphics, 1);
            }
        }
        else if (this.screenId == 48) {
            // Draws the lines of group 2 centred in the panel, then one extra line naming the car
            // the current class needs (class 3 from level 12 on).
            final int n22 = 57 + this.panelSizes[1] / 2 - this.textTable[2].length * 8 / 2;
            for (int j7 = 0; j7 < this.textTable[2].length + 1; ++j7) {
                if (j7 < this.textTable[2].length) {
                    this.drawTextAnchored(this.textTable[2][j7], 0, 64, n22 + 8 * j7, graphics, 1);
                }
                else {
                    this.drawTextAnchored(this.textTable[5 + ((SaveProfile.current.level >= 12) ? 3 : (SaveProfile.current.level / 3))][0], 0, 64, n22 + 8 * j7, graphics, 1);
                }
            }
        }
        // Cleared after drawing; keyPressed and update set it again when something changes.
        this.needsPaint = false;
    }
    
    /**
     * Clears held flags and repeat counters, so an action that was handled once waits for a fresh
     * press.
     */
    public final void resetKeys() {
        this.leftHeld = false;
        this.rightHeld = false;
        this.upHeld = false;
        this.downHeld = false;
        this.fireHeld = false;
        this.backHeld = false;
        this.menuHeld = false;
        this.leftRepeat = 0;
        this.rightRepeat = 0;
        this.upRepeat = 0;
        this.downRepeat = 0;
        this.fireRepeat = 0;
        this.backRepeat = 0;
        this.menuRepeat = 0;
    }
    
    /**
     * Processes input once per frame. keyPressed sets a direction's counter to 1; update acts at
     * once and increments it, acts again after more than 250 ms at count 2, then every 50 ms after
     * that. A direction counts while it is held and its opposite is not, or while its counter is
     * still 1, so a tap released before the frame still registers. The soft keys and fire act once
     * and then clear all key state.
     */
    public final void update() {
        this.currentTime = System.currentTimeMillis();
        if ((this.upHeld && !this.downHeld) || (this.upRepeat == 1 && this.downRepeat == 0)) {
            if (this.upRepeat == 1) {
                this.upRepeatTime = this.currentTime;
            }
            if ((this.repeatDelays[0] < this.currentTime - this.upRepeatTime && this.upRepeat == 2) || (this.repeatDelays[1] < this.currentTime - this.upRepeatTime && this.upRepeat > 2) || this.upRepeat == 1) {
                // On the keyboard, moving up keeps the column and is refused when that column lies
                // outside the row above.
                if (this.screenId == 7) {
                    if (this.selectedIndex[this.screenId] - 1 >= 0 && this.selectedOption[this.screenId] < this.keyboardRows[this.selectedIndex[this.screenId] - 1].length) {
                        --this.selectedIndex[this.screenId];
                    }
                }
                else if (this.selectedIndex[this.screenId] - 1 >= 0) {
                    --this.selectedIndex[this.screenId];
                    this.needsRedraw = true;
                }
                // Set whether or not the selection moved, so the end of update requests a repaint.
                this.stateChanged = true;
                ++this.upRepeat;
                this.upRepeatTime = this.currentTime;
            }
        }
        if ((this.downHeld && !this.upHeld) || (this.downRepeat == 1 && this.upRepeat == 0)) {
            if (this.downRepeat == 1) {
                this.downRepeatTime = this.currentTime;
            }
            if ((this.repeatDelays[0] < this.currentTime - this.downRepeatTime && this.downRepeat == 2) || (this.repeatDelays[1] < this.currentTime - this.downRepeatTime && this.downRepeat > 2) || this.downRepeat == 1) {
                if (this.screenId == 3 || this.screenId == 23) {
                    // Profile lists stop at the number of existing profiles.
                    if (this.selectedIndex[this.screenId] + 1 < SaveProfile.profileCount) {
                        ++this.selectedIndex[this.screenId];
                    }
                }
                else if (this.screenId == 7) {
                    if (this.selectedIndex[this.screenId] + 1 < this.keyboardRows.length && this.selectedOption[this.screenId] < this.keyboardRows[this.selectedIndex[this.screenId] + 1].length) {
                        ++this.selectedIndex[this.screenId];
                    }
                }
                else if (this.itemIds[this.screenId] != null && this.selectedIndex[this.screenId] + 1 < this.itemIds[this.screenId].length) {
                    ++this.selectedIndex[this.screenId];
                    this.needsRedraw = true;
                }
                this.stateChanged = true;
                ++this.downRepeat;
                this.downRepeatTime = this.currentTime;
            }
        }
        if ((this.leftHeld && !this.rightHeld) || (this.leftRepeat == 1 && this.rightRepeat == 0)) {
            if (this.leftRepeat == 1) {
                this.leftRepeatTime = this.currentTime;
            }
            if ((this.repeatDelays[0] < this.currentTime - this.leftRepeatTime && this.leftRepeat == 2) || (this.repeatDelays[1] < this.currentTime - this.leftRepeatTime && this.leftRepeat > 2) || this.leftRepeat == 1) {
                // Settings set the value to 0 at most once per press. resetKeys clears the hold,
                // and the counter ends at 0 after the increment below, so holding the key does not
                // repeat.
                if (this.screenId == 4) {
                    if (this.settings[this.selectedIndex[this.screenId]] == 1) {
                        this.settings[this.selectedIndex[this.screenId]] = 0;
                        this.needsRedraw = true;
                    }
                    this.resetKeys();
                    this.leftRepeat = -1;
                }
                else if (this.screenId == 19) {
                    if (this.selectedOption[this.screenId] - 1 >= 0) {
                        --this.selectedOption[this.screenId];
                    }
                }
                else if (this.screenId == 39) {
                    if (this.selectedOption[this.screenId] - 1 >= 0) {
                        --this.selectedOption[this.screenId];
                    }
                }
                else if (this.screenId == 40 || this.screenId == 41 || this.screenId == 42) {
                    if (this.selectedOption[this.screenId] - 1 >= 0) {
                        --this.selectedOption[this.screenId];
                    }
                }
                else if (this.selectedOption[this.screenId] - 1 >= 0) {
                    --this.selectedOption[this.screenId];
                    this.needsRedraw = true;
                }
                this.stateChanged = true;
                ++this.leftRepeat;
                this.leftRepeatTime = this.currentTime;
            }
        }
        if ((this.rightHeld && !this.leftHeld) || (this.rightRepeat == 1 && this.leftRepeat == 0)) {
            if (this.rightRepeat == 1) {
                this.rightRepeatTime = this.currentTime;
            }
            if ((this.repeatDelays[0] < this.currentTime - this.rightRepeatTime && this.rightRepeat == 2) || (this.repeatDelays[1] < this.currentTime - this.rightRepeatTime && this.rightRepeat > 2) || this.rightRepeat == 1) {
                if (this.screenId == 4) {
                    if (this.settings[this.selectedIndex[this.screenId]] == 0) {
                        this.settings[this.selectedIndex[this.screenId]] = 1;
                        this.needsRedraw = true;
                    }
                    this.resetKeys();
                    this.rightRepeat = -1;
                }
                else if (this.screenId == 7) {
                    if (this.selectedOption[this.screenId] + 1 < this.keyboardRows[this.selectedIndex[this.screenId]].length) {
                        ++this.selectedOption[this.screenId];
                    }
                }
                else if (this.screenId == 18 || this.screenId == 43 || this.screenId == 44) {
                    if (this.selectedOption[this.screenId] + 1 < 4) {
                        ++this.selectedOption[this.screenId];
                    }
                }
                else if (this.screenId == 19) {
                    if (this.selectedOption[this.screenId] + 1 < 4) {
                        ++this.selectedOption[this.screenId];
                    }
                }
                else if (this.screenId == 39) {
                    if (this.selectedOption[this.screenId] + 1 < SaveProfile.current.upgrades.length) {
                        ++this.selectedOption[this.screenId];
                    }
                }
                else if (this.screenId != 40 && this.screenId != 41 && this.screenId != 42) {
                    // Other screens move right only within optionCounts, which registerScreen sets
                    // to 0.
                    if (this.selectedOption[this.screenId] + 1 < this.optionCounts[this.screenId]) {
                        ++this.selectedOption[this.screenId];
                        this.needsRedraw = true;
                    }
                }
                else if (this.selectedOption[this.screenId] + 1 < this.descriptions.length) {
                    ++this.selectedOption[this.screenId];
                }
                this.stateChanged = true;
                ++this.rightRepeat;
                this.rightRepeatTime = this.currentTime;
            }
        }
        // Left soft key (code -6) backs out of the current screen.
        if (this.menuHeld || this.menuRepeat == 1) {
            if (this.screenId == 4) {
                // Leaving the settings screen discards edits by reloading the stored values.
                this.settings = new int[] { SaveProfile.settings[0], SaveProfile.settings[1] };
                this.screenId = this.returnScreen[this.screenId];
            }
            else if (this.screenId == 6 || this.screenId == 27) {
                // On the main menu and on screen 6, the left key ends the application.
                MainClass.instance.destroyApp(true);
                MainClass.instance.notifyDestroyed();
            }
            else if (this.screenId == 7) {
                // With text typed, the left soft key deletes the last character
                if (this.leftIcons[this.screenId] == 6) {
                    // paint sets icon 6 only while the text is non-empty, so there is always a
                    // character to drop.
                    this.typedText = this.typedText.substring(0, this.typedText.length() - 1);
                }
                else {
                    this.screenId = this.returnScreen[this.screenId];
                }
            }
            else if (this.returnScreen[this.screenId] != 0) {
                this.screenId = this.returnScreen[this.screenId];
                this.stateChanged = true;
            }
            this.stateChanged = true;
            this.resetKeys();
        }
        // Right soft key (code -7) and fire confirm. Screens 27 and 26 dispatch on the selected
        // entry's id further down; every other screen is handled here case by case.
        if (this.backHeld || this.backRepeat == 1 || this.fireHeld || this.fireRepeat == 1) {
            if (this.screenId != 27 && this.screenId != 26) {
                if (this.screenId == 6) {
                    this.screenId = this.returnScreen[this.screenId];
                    this.stateChanged = true;
                }
                else if (this.screenId == 3) {
                    // Loading a profile goes to the game menu (whose back leads to 27) when it has
                    // a car, or to screen 43 to buy a first car when carId is negative.
                    SaveProfile.currentIndex = this.selectedIndex[this.screenId];
                    SaveProfile.current = SaveProfile.profiles[this.selectedIndex[this.screenId]];
                    if (SaveProfile.current.carId >= 0) {
                        this.returnScreen[26] = 27;
                        this.screenId = 26;
                    }
                    else {
                        this.screenId = 43;
                    }
                }
                else if (this.screenId == 23) {
                    // Overwriting a slot keeps its index and opens name entry; confirming there
                    // replaces that slot.
                    SaveProfile.currentIndex = this.selectedIndex[this.screenId];
                    this.returnScreen[7] = this.screenId;
                    this.screenId = 7;
                }
                else if (this.screenId == 6) {
                    this.screenId = this.returnScreen[this.screenId];
                }
                else if (this.screenId == 4) {
                    // Copies the settings into SaveProfile and the Config flags, saves, and
                    // restarts music track 0.
                    SaveProfile.settings = new int[] { this.settings[0], this.settings[1] };
                    if (SaveProfile.settings[0] == 0) {
                        Config.soundEnabled = false;
                    }
                    else {
                        Config.soundEnabled = true;
                    }
                    if (SaveProfile.settings[1] == 0) {
                        Config.vibrationEnabled = false;
                    }
                    else {
                        Config.vibrationEnabled = true;
                    }
                    SaveProfile.save();
                    App.instance.musicPlayer.play("/images/data/" + Config.musicFiles[0] + ".mid");
                    this.screenId = this.returnScreen[this.screenId];
                }
                else if (this.screenId == 7) {
                    // Fire types the selected key while fewer than 6 characters exist. The right
                    // soft key confirms only when its icon is shown, which means the text is not
                    // empty.
                    if (!this.backHeld && this.backRepeat != 1) {
                        if ((this.fireHeld || this.fireRepeat == 1) && this.typedText.length() < 6) {
                            this.typedText = String.valueOf(this.typedText) + this.keyboardRows[this.selectedIndex[this.screenId]][this.selectedOption[this.screenId]];
                        }
                    }
                    else if (this.rightIcons[this.screenId] != 0) {
                        // Coming from the main menu appends a new profile; otherwise the slot at
                        // currentIndex chosen on screen 23 is replaced. Either way, the new
                        // profile continues to screen 43 to get its first car.
                        if (this.screenIds[this.returnScreen[this.screenId]] == 27) {
                            final SaveProfile[] profiles = SaveProfile.profiles;
                            final int index = SaveProfile.profileCount++;
                            (SaveProfile.current = profiles[index] = new SaveProfile()).name = this.typedText;
                            SaveProfile.currentIndex = SaveProfile.profileCount;
                        }
                        else {
                            final SaveProfile[] profiles2 = SaveProfile.profiles;
                            final int currentIndex = SaveProfile.currentIndex;
                            SaveProfile.current = profiles2[currentIndex] = new SaveProfile();
                            SaveProfile.current.name = this.typedText;
                        }
                        this.typedText = "";
                        this.screenId = 43;
                        this.selectedOption[this.screenId] = 0;
                    }
                }
                else if (this.screenId == 18 && this.rightIcons[this.screenId] == 2) {
                    // Quick race: cars 0 to 2 race with no upgrades, and car 3 with all three
                    // upgrades at 2. The choice then continues on screen 19.
                    SaveProfile.current.carId = this.selectedOption[this.screenId];
                    if (SaveProfile.current.carId < 3) {
                        SaveProfile.quickRaceProfile.upgrades[0] = 0;
                        SaveProfile.quickRaceProfile.upgrades[1] = 0;
                        SaveProfile.quickRaceProfile.upgrades[2] = 0;
                    }
                    else {
                        SaveProfile.quickRaceProfile.upgrades[0] = 2;
                        SaveProfile.quickRaceProfile.upgrades[1] = 2;
                        SaveProfile.quickRaceProfile.upgrades[2] = 2;
                    }
                    this.returnScreen[19] = this.screenId;
                    this.screenId = 19;
                    this.selectedOption[this.screenId] = 0;
                }
                else if (this.screenId == 43 && this.rightIcons[this.screenId] == 2) {
                    // Pays for the first car and saves before entering the game menu.
                    SaveProfile.current.carId = this.selectedOption[this.screenId];
                    SaveProfile.current.money -= this.costs[SaveProfile.current.carId];
                    SaveProfile.save();
                    this.returnScreen[26] = 27;
                    this.screenId = 26;
                }
                else if (this.screenId == 44 && this.rightIcons[this.screenId] == 2) {
                    // Credits the old car's price and charges the new one. Switching to car 3 sets
                    // all upgrades to -1.
                    SaveProfile.current.money += this.costs[SaveProfile.current.carId] - this.costs[this.selectedOption[this.screenId]];
                    SaveProfile.current.carId = this.selectedOption[this.screenId];
                    if (SaveProfile.current.carId == 3) {
                        final SaveProfile profile = SaveProfile.current;
                        SaveProfile.current.upgrades[2] = (profile.upgrades[1] = (profile.upgrades[0] = -1));
                    }
                    SaveProfile.save();
                    this.returnScreen[45] = 26;
                    this.screenId = 45;
                }
                else if (this.screenId == 19 && this.rightIcons[this.screenId] == 2) {
                    // The quick race level is 9 + option; screen 25 then starts the race.
                    SaveProfile.current.level = 9 + this.selectedOption[this.screenId];
                    this.screenId = 25;
                }
                else if (this.screenId == 47) {
                    // A race needs the car of the current class (car 3 from level 12 on).
                    // Otherwise screen 48 names the car needed and leads back to 26.
                    if (SaveProfile.current.level / 3 == SaveProfile.current.carId || (SaveProfile.current.level >= 12 && SaveProfile.current.carId == 3)) {
                        this.screenId = 25;
                    }
                    else {
                        this.screenId = 48;
                        this.returnScreen[this.screenId] = 26;
                    }
                }
                else if (this.screenId == 20) {
                    this.screenId = 25;
                }
                else if (this.screenId == 28) {
                    // Saves first. Item 29 then starts a race returning to 26, and item 30 goes to
                    // the game menu with 18's back target set to 26.
                    SaveProfile.save();
                    if (this.screenIds[this.itemIds[this.screenId][this.selectedIndex[this.screenId]]] == 29) {
                        this.returnScreen[25] = 26;
                        this.screenId = 25;
                        this.returnScreen[26] = 27;
                    }
                    else if (this.screenIds[this.itemIds[this.screenId][this.selectedIndex[this.screenId]]] == 30) {
                        this.returnScreen[18] = 26;
                        this.screenId = 26;
                        this.returnScreen[26] = 27;
                    }
                }
                else if (this.screenId == 38) {
                    // Continues to the game menu unless the last level is done, in which case it
                    // returns to the main menu.
                    SaveProfile.save();
                    if (SaveProfile.current.level - 1 < 12) {
                        this.returnScreen[26] = 27;
                        this.screenId = 26;
                    }
                    else {
                        this.screenId = 27;
                    }
                }
                else if (this.screenId == 39 && this.rightIcons[this.screenId] == 2) {
                    // Opens the selected upgrade screen with the next option preselected, clamped
                    // to the last description.
                    this.returnScreen[this.itemIds[this.screenId][this.selectedOption[this.screenId]]] = this.screenId;
                    this.screenId = this.itemIds[this.screenId][this.selectedOption[this.screenId]];
                    this.selectedOption[this.screenId] = SaveProfile.current.upgrades[this.screenId - 39 - 1] + 1;
                    if (this.selectedOption[this.screenId] == this.descriptions.length) {
                        this.selectedOption[this.screenId] = this.descriptions.length - 1;
                    }
                }
                else if (this.screenId == 45) {
                    // The car trade screen starts at the current car; other entries open normally.
                    if (this.screenIds[this.itemIds[this.screenId][this.selectedIndex[this.screenId]]] == 44) {
                        this.returnScreen[44] = 45;
                        this.screenId = 44;
                        this.selectedOption[this.screenId] = SaveProfile.current.carId;
                    }
                    else if (this.itemIds[this.screenId] != null) {
                        this.returnScreen[this.itemIds[this.screenId][this.selectedIndex[this.screenId]]] = this.screenId;
                        this.screenId = this.itemIds[this.screenId][this.selectedIndex[this.screenId]];
                        this.stateChanged = true;
                    }
                }
                else if ((this.screenId == 40 || this.screenId == 41 || this.screenId == 42) && this.rightIcons[this.screenId] == 2) {
                    // Records the upgrade, pays for it, saves and goes back.
                    SaveProfile.current.upgrades[this.screenId - 39 - 1] = this.selectedOption[this.screenId];
                    SaveProfile.current.money -= this.upgradeCosts[this.screenId - 39 - 1][this.selectedOption[this.screenId]];
                    SaveProfile.save();
                    this.screenId = this.returnScreen[this.screenId];
                }
                else if (this.itemIds[this.screenId] != null) {
                    // Default navigation: opens the selected item and remembers this screen as its
                    // return target.
                    this.returnScreen[this.itemIds[this.screenId][this.selectedIndex[this.screenId]]] = this.screenId;
                    this.screenId = this.itemIds[this.screenId][this.selectedIndex[this.screenId]];
                    this.stateChanged = true;
                }
            }
            else if (this.screenIds[this.itemIds[this.screenId][this.selectedIndex[this.screenId]]] == 1) {
                this.returnScreen[18] = 27;
                this.screenId = 18;
                SaveProfile.currentIndex = -1;
                SaveProfile.current = SaveProfile.quickRaceProfile;
                this.highestLevel = 0;
                for (int i = 0; i < SaveProfile.profileCount; ++i) {
                    if (SaveProfile.profiles[i].level > this.highestLevel) {
                        this.highestLevel = SaveProfile.profiles[i].level;
                    }
                }
                if (SaveProfile.current.carId == -1) {
                    SaveProfile.current.carId = 0;
                }
                this.selectedOption[this.screenId] = SaveProfile.current.carId;
            }
            else if (this.screenIds[this.itemIds[this.screenId][this.selectedIndex[this.screenId]]] == 2) {
                // With all profile slots taken, pick one to overwrite
                if (SaveProfile.profileCount == 5) {
                    // Labels 8 to 12 receive the profile names for the overwrite list.
                    for (int i = 0; i < 5; ++i) {
                        if (i < SaveProfile.profileCount) {
                            this.labels[8 + i] = SaveProfile.profiles[i].name;
                        }
                        else {
                            this.labels[8 + i] = "";
                        }
                    }
                    this.returnScreen[23] = this.screenId;
                    this.screenId = 23;
                }
                else {
                    this.returnScreen[7] = this.screenId;
                    this.screenId = 7;
                }
            }
            else if (this.screenIds[this.itemIds[this.screenId][this.selectedIndex[this.screenId]]] == 3) {
                // Loading needs at least one profile. Labels 31 to 35 show the names, with empty
                // strings for unused slots.
                if (SaveProfile.profileCount > 0) {
                    for (int i = 0; i < 5; ++i) {
                        if (i < SaveProfile.profileCount) {
                            this.labels[31 + i] = SaveProfile.profiles[i].name;
                        }
                        else {
                            this.labels[31 + i] = "";
                        }
                    }
                    this.returnScreen[this.itemIds[this.screenId][this.selectedIndex[this.screenId]]] = this.screenId;
                    this.screenId = this.itemIds[this.screenId][this.selectedIndex[this.screenId]];
                    this.stateChanged = true;
                }
            }
            else if (this.screenIds[this.itemIds[this.screenId][this.selectedIndex[this.screenId]]] == 29) {
                this.returnScreen[25] = 26;
                this.screenId = 25;
            }
            else if (this.screenIds[this.itemIds[this.screenId][this.selectedIndex[this.screenId]]] == 4) {
                // The settings screen edits a copy of the stored values and returns to 27.
                this.settings[0] = SaveProfile.settings[0];
                this.settings[1] = SaveProfile.settings[1];
                this.returnScreen[4] = 27;
                this.screenId = 4;
            }
            else if (this.screenIds[this.itemIds[this.screenId][this.selectedIndex[this.screenId]]] == 30) {
                this.returnScreen[18] = 26;
                this.screenId = 18;
            }
            else if (this.itemIds[this.screenId] != null) {
                this.returnScreen[this.itemIds[this.screenId][this.selectedIndex[this.screenId]]] = this.screenId;
                this.screenId = this.itemIds[this.screenId][this.selectedIndex[this.screenId]];
                this.stateChanged = true;
            }
            // After any confirm, requests a repaint and drops key state, so the next action needs
            // a new press.
            this.stateChanged = true;
            this.needsRedraw = true;
            this.resetKeys();
        }
        // Screen 36 is replaced by 27 within the same update.
        if (this.screenId == 36) {
            this.screenId = 27;
        }
        // Screen 25 starts a race and returns to the main game menu
        if (this.screenId == 25) {
            // Races on the quick-race profile (index -1) are not counted.
            if (SaveProfile.currentIndex != -1) {
                final SaveProfile profile = SaveProfile.current;
                ++profile.racesPlayed;
            }
            SaveProfile.save();
            // Raises Config.raceRequested and sets the menu to resume on 26. The cleared flags
            // skip drawing the menu this frame.
            Config.raceRequested = true;
            System.gc();
            this.screenId = 26;
            this.needsPaint = (this.needsRedraw = (this.stateChanged = false));
        }
        // A state change earlier in this call turns into a full repaint request.
        if (this.stateChanged) {
            this.needsPaint = true;
            this.stateChanged = false;
        }
    }
    
    /**
     * Records a press for update to act on. A direction's counter is set to 1 only when its held
     * flag is false, and pressing a direction zeroes the opposite counter, so a pending tap the
     * other way is dropped. Digit codes 49 to 57 are keys 1 to 9: 2, 4, 6 and 8 move, 5 is fire,
     * and 1, 3, 7 and 9 set two directions for diagonal moves. Any other key goes through
     * App.instance.getGameAction.
     */
    public final void keyPressed(final int n) {
        this.needsPaint = (this.needsRedraw = (this.stateChanged = true));
        // Input is ignored on the transient screens 36 and 25, although the repaint flags are
        // still set.
        if (this.screenId == 36) {
            return;
        }
        if (this.screenId == 25) {
            return;
        }
        // Soft keys: -6 drives the back branch in update, and -7 drives the confirm branch
        // together with fire.
        if (n == -6) {
            if (!this.menuHeld) {
                this.menuRepeat = 1;
            }
            this.menuHeld = true;
            return;
        }
        if (n == -7) {
            if (!this.backHeld) {
                this.backRepeat = 1;
            }
            this.backHeld = true;
            return;
        }
        if (n == 49) {
            if (!this.leftHeld) {
                this.leftRepeat = 1;
            }
            this.leftHeld = true;
            this.rightRepeat = 0;
            if (!this.upHeld) {
                this.upRepeat = 1;
            }
            this.upHeld = true;
            this.downRepeat = 0;
            return;
        }
        if (n == 50) {
            if (!this.upHeld) {
                this.upRepeat = 1;
            }
            this.upHeld = true;
            this.downRepeat = 0;
            return;
        }
        if (n == 51) {
            if (!this.rightHeld) {
                this.rightRepeat = 1;
            }
            this.rightHeld = true;
            this.leftRepeat = 0;
            if (!this.upHeld) {
                this.upRepeat = 1;
            }
            this.upHeld = true;
            this.downRepeat = 0;
            return;
        }
        if (n == 52) {
            if (!this.leftHeld) {
                this.leftRepeat = 1;
            }
            this.leftHeld = true;
            this.rightRepeat = 0;
            return;
        }
        if (n == 54) {
            if (!this.rightHeld) {
                this.rightRepeat = 1;
            }
            this.rightHeld = true;
            this.leftRepeat = 0;
            return;
        }
        if (n == 55) {
            if (!this.leftHeld) {
                this.leftRepeat = 1;
            }
            this.leftHeld = true;
            this.rightRepeat = 0;
            if (!this.downHeld) {
                this.downRepeat = 1;
            }
            this.downHeld = true;
            this.upRepeat = 0;
            return;
        }
        if (n == 56) {
            if (!this.downHeld) {
                this.downRepeat = 1;
            }
            this.downHeld = true;
            this.upRepeat = 0;
            return;
        }
        if (n == 57) {
            if (!this.rightHeld) {
                this.rightRepeat = 1;
            }
            this.rightHeld = true;
            this.leftRepeat = 0;
            if (!this.downHeld) {
                this.downRepeat = 1;
            }
            this.downHeld = true;
            this.upRepeat = 0;
            return;
        }
        if (n == 53) {
            if (!this.fireHeld) {
                this.fireRepeat = 1;
            }
            this.fireHeld = true;
            return;
        }
        final int gameAction;
        // Game actions 1, 6, 2, 5 and 8 are the MIDP Canvas values for UP, DOWN, LEFT, RIGHT and
        // FIRE.
        if ((gameAction = App.instance.getGameAction(n)) == 1) {
            if (!this.upHeld) {
                this.upRepeat = 1;
            }
            this.upHeld = true;
            this.downRepeat = 0;
            return;
        }
        if (gameAction == 6) {
            if (!this.downHeld) {
                this.downRepeat = 1;
            }
            this.downHeld = true;
            this.upRepeat = 0;
            return;
        }
        if (gameAction == 2) {
            if (!this.leftHeld) {
                this.leftRepeat = 1;
            }
            this.leftHeld = true;
            this.rightRepeat = 0;
            return;
        }
        if (gameAction == 5) {
            if (!this.rightHeld) {
                this.rightRepeat = 1;
            }
            this.rightHeld = true;
            this.leftRepeat = 0;
            return;
        }
        if (gameAction == 8) {
            if (!this.fireHeld) {
                this.fireRepeat = 1;
            }
            this.fireHeld = true;
        }
    }
    
    /**
     * Clears held flags only. Repeat counters are left as they are, so a press whose counter is
     * still 1 is acted on by the next update even after release. Diagonal digit keys clear both of
     * their directions.
     */
    public final void keyReleased(final int n) {
        if (n == -6) {
            this.menuHeld = false;
        }
        if (n == -7) {
            this.backHeld = false;
            return;
        }
        if (n == 49) {
            this.leftHeld = false;
            this.upHeld = false;
            return;
        }
        if (n == 50) {
            this.upHeld = false;
            return;
        }
        if (n == 51) {
            this.rightHeld = false;
            this.upHeld = false;
            return;
        }
        if (n == 52) {
            this.leftHeld = false;
            return;
        }
        if (n == 54) {
            this.rightHeld = false;
            return;
        }
        if (n == 55) {
            this.leftHeld = false;
            this.downHeld = false;
            return;
        }
        if (n == 56) {
            this.downHeld = false;
            return;
        }
        if (n == 57) {
            this.rightHeld = false;
            this.downHeld = false;
            return;
        }
        if (n == 53) {
            this.fireHeld = false;
            return;
        }
        final int gameAction;
        if ((gameAction = App.instance.getGameAction(n)) == 1) {
            this.upHeld = false;
            return;
        }
        if (gameAction == 6) {
            this.downHeld = false;
            return;
        }
        if (gameAction == 2) {
            this.leftHeld = false;
            return;
        }
        if (gameAction == 5) {
            this.rightHeld = false;
            return;
        }
        if (gameAction == 8) {
            this.fireHeld = false;
        }
    }
    
    /**
     * Help pages for screens 49 to 54, indexed by screenId - 49.
     */
    public String[][] helpLines;
    public String[][] settingOptions;
    public int[] settings;
    public String[] barLabels;
    /**
     * Keyboard cells as one-character strings, indexed [row][column] by selectedIndex and
     * selectedOption on screen 7.
     */
    public String[][] keyboardRows;
    /**
     * Name being entered on screen 7, at most 6 characters, cleared once confirmed.
     */
    public String typedText;
    /**
     * Icons registered for screen 7, which paint restores while the typed text is empty.
     */
    public int defaultLeftIcon;
    public int defaultRightIcon;
    /**
     * Id of the car whose image is in carImage; the car screens and the upgrade screens share this
     * cache.
     */
    public int loadedCarId;
    /**
     * Arrow images: 0 and 1 are the large pair, 2 and 3 the small pair. Each is drawn clipped to
     * its left half for a left arrow and its right half for a right arrow.
     */
    public Image[] arrowImages;
    /**
     * Letter glyph sheets, indexed by the font argument of drawText, as is digitFont.
     */
    public Image[] alphabetFont;
    public Image background;
    public Image nameplate;
    public Image stripe;
    public Image[] digitFont;
    public Image carImage;
    public Image[] barImages;
    public Image scaleBar;
    public int[][] arrowSizes;
    public int[][] alphabetSizes;
    public int[] panelSizes;
    public int[] stripeSize;
    /**
     * [icon][width, height] of each soft-key label, with the height fixed at 8.
     */
    public int[][] iconSizes;
    public int[] carSize;
    public int[][] textSizes;
    public int[] scaleSize;
    /**
     * Best level over all profiles, computed when quick race is opened.
     */
    public int highestLevel;
    public char[][][] cyrillicChars;
    public char[][] symbolChars;
    public int[][][] charWidths;
    /**
     * Display text per screen id. A menu row shows the label of the child id it opens.
     */
    public String[] labels;
    /**
     * registerScreen stores each id at its own index; update compares these values when deciding
     * what a selected item is.
     */
    public int[] screenIds;
    /**
     * Screen to go back to, set when a screen is entered; 0 means none.
     */
    public int[] returnScreen;
    /**
     * Child screen ids for menu screens, null for all other screens.
     */
    public int[][] itemIds;
    /**
     * Vertical selection per screen (list row or keyboard row). It is kept when the screen is
     * left, so a menu reopens where it was.
     */
    public int[] selectedIndex;
    /**
     * Horizontal selection per screen: the car, option or keyboard column.
     */
    public int[] selectedOption;
    public int[] optionCounts;
    /**
     * Soft-key icons as 1-based indexes into iconNames, 0 for none. A right icon of 2 is what
     * update checks before accepting purchases and choices.
     */
    public int[] leftIcons;
    public int[] rightIcons;
    /**
     * Scratch copy of the string being measured or drawn, overwritten by every textWidth and
     * drawTextAnchored call.
     */
    public char[] charBuffer;
    /**
     * All texts as [group][string], read from texts.bin; paint and update pick groups by fixed
     * index.
     */
    public String[][] textTable;
    public int[][] requirements;
    public int[][] prices;
    public int[] costs;
    public int[][] upgradeCosts;
    public String[] classNames;
    public String[] descriptions;
    public String[] iconNames;
    public boolean needsRedraw;
    /**
     * Requests that the next paint redraw the background and soft keys.
     */
    public boolean needsPaint;
    /**
     * Set by update when something changes, and turned into needsPaint at the end of update.
     */
    public boolean stateChanged;
    public boolean leftHeld;
    public boolean rightHeld;
    public boolean upHeld;
    public boolean downHeld;
    public boolean fireHeld;
    public boolean backHeld;
    public boolean menuHeld;
    /**
     * Repeat counters: 0 idle, 1 pressed and not yet handled, 2 handled once and waiting the
     * initial delay, above 2 repeating.
     */
    public int leftRepeat;
    public int rightRepeat;
    public int upRepeat;
    public int downRepeat;
    public int fireRepeat;
    public int backRepeat;
    public int menuRepeat;
    public int[] repeatDelays;
    /**
     * Time of the last action per direction, compared with currentTime in update.
     */
    public long leftRepeatTime;
    public long rightRepeatTime;
    public long upRepeatTime;
    public long downRepeatTime;
    public long currentTime;
    /**
     * Id of the screen that paint draws and update handles.
     */
    public int screenId;
}
