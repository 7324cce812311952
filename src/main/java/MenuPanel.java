/**
 * Runs a menu system defined by the rows of itemTable. By column, each row gives its menu id, the
 * index of its label in canvas.strings, the action code it returns, a child menu to open (0 for
 * none) and its starting flag bits. layout() must run first: it builds the flag, label and
 * wrapped-line arrays and enters menu 1. handleInput() moves the cursor, opens and closes child
 * menus through a five-slot stack, and runs the chosen action on the TileGame. paint() draws the
 * menu in a form picked by the selected row's flags.
 */
public final class MenuPanel {

    /**
     * Flag bits tested in this class: 1 disables a row (skipped by navigation and drawn grey), 2
     * hides it, 4 shows its wrapped text as a scrolling page, 8 and 0x10 append the suffix strings
     * 21 and 22, and 0x20 shows its text in the TileGame box. A menu can hold at most ten rows,
     * the size of visibleItems, and menu 1 already has ten.
     */
    static final int[][] itemTable = {
        { 1,  19, 10,  0, 64 },
        { 1,   1,  4,  0, 64 },
        { 1,  38, 11, 18, 64 },
        { 18, 14, 12,  0, 32 },
        { 1,   2,  5,  0, 64 },
        { 1,  20, 13, 14, 64 },
        { 14,  0,  1,  0, 68 },
        { 1,   3,  1,  3, 64 },
        { 3,   4,  2,  0,  8 },
        { 1,   6,  1,  4, 64 },
        { 1,  87, 17, 19, 64 },
        { 19, 88, 18,  0, 32 },
        { 4, 15,  1,  5, 64 },
        { 5, 16,  1,  0,  4 },
        { 4, 49,  1, 15, 64 },
        { 15, 50,  1,  0, 68 },
        { 4, 17,  1,  6, 64 },
        { 6, 18,  1,  0,  4 },
        { 4, 43,  1,  7, 64 },
        { 7, 44,  1,  0,  4 },
        { 4, 45,  1,  8, 64 },
        { 8, 46,  1,  0,  4 },
        { 4, 47,  1,  9, 64 },
        { 9, 48,  1,  0, 68 },
        { 1,  7,  1, 11, 64 },
        { 11,  8,  1,  0, 68 },
        { 1,  9,  1, 12, 64 },
        { 12, 58,  8,  0, 32 },
        { 2, 11,  6,  0, 64 },
        { 2,  3,  1,  3, 64 },
        { 2,  6,  1,  4, 64 },
        { 2, 12,  1, 13, 64 },
        { 13, 59,  7,  0, 32 },
        // last entry: its text is replaced in layout() and shown when a menu is requested
        { 0,   0,  1,  0, 64 }
    };

    /**
     * Set by layout() to itemTable.length; paint() uses itemCount - 1 to reach the final row.
     */
    int itemCount = 0;
    GameCanvas canvas;
    private TileGame game;
    /**
     * Id of the menu on screen; in menus 1 and 2 the -7 key does nothing and paint() shows a
     * single soft key.
     */
    byte menuId = 0;
    /**
     * Five-slot navigation stack filled from index 0 upward; an id of 0 marks a free slot.
     * stackCursors and stackScrolls hold the cursor and scrollOffset saved in the same slot.
     */
    int[] stackIds;
    int[] stackCursors;
    int[] stackScrolls;
    /**
     * itemTable indices of the current menu's rows, in table order; cursor indexes this array, not
     * the table.
     */
    int[] visibleItems;
    int visibleCount = 0;
    int cursor = 0;
    /**
     * Number of rows in the current menu with flag bit 2; paintList() skips those rows, so they
     * take no vertical space.
     */
    int selectableCount = 0;
    /**
     * Working copy of column 4 of itemTable, changed later by setFlag() and by the sound toggle.
     */
    int[] itemFlags;
    String[] itemLabels;
    /**
     * Wrapped text per row, filled only for bit-4 and bit-0x20 rows and the final row;
     * itemLineCounts holds their lengths, or 6 for an unlabeled bit-4 row.
     */
    String[][] itemLines;
    int[] itemLineCounts;
    /**
     * Pixel offset of the row list, adjusted by paintList() so the cursor row stays inside the
     * panel.
     */
    int scrollOffset = 0;
    /**
     * Scroll of a text page: moveUp() and moveDown() move targetScroll in line-height steps, and
     * paint() brings currentScroll toward it.
     */
    int currentScroll = 0;
    int targetScroll = 0;
    int marginLeft = 0;
    int marginRight = 0;
    int marginTop = 0;
    int marginBottom = 0;
    int panelX = 0;
    int panelY = 0;
    int panelWidth = 0;
    int panelHeight = 0;
    int listWidth = 0;
    int listHeight = 0;
    int rowHeight = 0;
    /**
     * Widths of the cursor box and of the two kinds of row background, set by layout() as
     * percentages of screen width.
     */
    int selectWidth = 0;
    int activeHighlightWidth = 0;
    int idleHighlightWidth = 0;

    /**
     * Restore the previously saved menu from the stack.
     */
    private boolean popState() {
        // Scans from the top slot down, so the most recent push is restored first; returns false
        // when every slot is empty, which the callers treat as nothing to go back to.
        for (int i = 4; i >= 0; i--) {
            if (stackIds[i] != 0) {
                // setMenu() puts the cursor on the first free row, so the saved cursor and scroll
                // must be written after it.
                setMenu((byte) stackIds[i]);
                cursor = stackCursors[i];
                stackCursors[i] = 0;
                stackIds[i] = 0;
                scrollOffset = stackScrolls[i];
                stackScrolls[i] = 0;
                // Any pop clears the new-high-score index, which ends the highlighted score line
                // in paintLines() and the alternate soft keys in paint().
                if (game.newHighScoreIndex != -1) {
                    game.newHighScoreIndex = -1;
                }
                return true;
            }
        }
        return false;
    }

    /** Save the current menu state onto the 5-deep stack before navigating to a child. */
    final void pushState(byte parentMenuId, byte targetMenuId) {
        // Uses the lowest free slot; when all five slots are taken, the call changes nothing and
        // the current menu stays on screen.
        for (int i = 0; i < 5; i++) {
            if (stackIds[i] != 0) {
                continue;
            }
            // When targetMenuId is not 1, the saved cursor moves to the current menu's row whose
            // action equals targetMenuId, if such a row exists. Every call in this class passes 1,
            // which keeps the cursor as it is.
            int saveCursor = cursor;
            if (targetMenuId != 1) {
                for (int j = 0; j < visibleCount; j++) {
                    int idx = visibleItems[j];
                    if (itemTable[idx][0] == menuId && itemTable[idx][2] == targetMenuId) {
                        saveCursor = j;
                        break;
                    }
                }
            }
            stackCursors[i] = saveCursor;
            stackIds[i] = menuId;
            stackScrolls[i] = scrollOffset;
            // The entered menu starts unscrolled; the previous offset waits in stackScrolls for
            // popState().
            scrollOffset = 0;
            currentScroll = 0;
            targetScroll = 0;
            // parentMenuId is the menu being entered; the menu that was showing has just been
            // saved in slot i.
            setMenu(parentMenuId);
            // If the new menu opens on a bit-0x20 row, the TileGame box is placed at 5% offsets
            // and sized to 90% by 80% of the screen, with its scroll reset. Example on a 240 by
            // 320 screen: box at 12,16, size 216 by 256, with text starting 25 pixels down.
            if ((itemFlags[(visibleItems[cursor])] & 0x20) != 0) {
                game.panelX = (GameCanvas.screenWidth * 5) / 100;
                game.panelY = (GameCanvas.screenHeight * 5) / 100;
                game.panelW = (GameCanvas.screenWidth * 90) / 100;
                game.panelH = (GameCanvas.screenHeight * 80) / 100;
                game.textY = (game.panelH * 10) / 100;
                game.scrollPos = 0;
                game.maxScroll = 0;
            }
            break;
        }
    }

    /** Initialize the menu panel, allocate data arrays, and set default margins. */
    public MenuPanel(GameCanvas canvas, TileGame game) {
        this.canvas = canvas;
        this.game = game;
        // A slot value of 0 means empty; the loop below sets the same zeros Java already gives a
        // new array.
        stackIds = new int[5];
        stackCursors = new int[5];
        stackScrolls = new int[5];
        for (int i = 0; i < 5; i++) {
            stackIds[i] = 0;
            stackCursors[i] = 0;
            stackScrolls[i] = 0;
        }
        // Ten entries is the largest menu that setMenu() can collect.
        visibleItems = new int[10];
        // The margins inset the text-page clip and line area inside the panel: 5 pixels at the
        // sides, 1 at the top and bottom.
        marginLeft = 5;
        marginRight = 5;
        marginTop = 1;
        marginBottom = 1;
    }

    /** Handle menu input: navigation, item activation, and soft-key presses. */
    public final void handleInput() {
        // Actions 0 and 1 have no case in the dispatch below. Real codes come from column 2 of the
        // table, through activateCurrent() or the demo branch.
        byte action = 0;
        // The selected row's flags decide how keys behave, because bit-0x20 and bit-4 rows are
        // text pages rather than list rows.
        int flags = itemFlags[visibleItems[cursor]];
        switch (GameCanvas.lastKey) {
            case -1:
            case GameCanvas.KEY_NUM2:
                moveUp();
                break;

            case -4:
            case -3:
            case GameCanvas.KEY_NUM4:
            case GameCanvas.KEY_NUM6:
                // Left and right only set action 9 on a bit-0x20 page; elsewhere they are ignored.
                if ((flags & 0x20) != 0) {
                    action = 9;
                }
                break;

            case -8:
            case -7:
                // In menus 1 and 2 the -7 key is ignored, while -8 still goes on to the back logic
                // below.
                if ((menuId == 1 || menuId == 2) && GameCanvas.lastKey == -7) {
                    break;
                }
                if ((flags & 0x20) != 0) {
                    action = 0;
                    popState();
                    break;
                }
                // On a bit-4 page, going back only happens when game.rightSoftKey is not -1.
                if ((flags & 4) != 0) {
                    if (game.rightSoftKey != -1) {
                        popState();
                        break;
                    }
                    break;
                }
                // With an empty stack there is no parent to return to, so -8 opens menu 13 from
                // menu 2, or menu 12 from any other menu, and saves the current menu for the
                // return.
                if (!popMenuReset() && GameCanvas.lastKey == -8) {
                    if (menuId == 2) {
                        pushState((byte) 13, (byte) 1);
                    } else {
                        pushState((byte) 12, (byte) 1);
                    }
                }
                break;

            case -2:
            case GameCanvas.KEY_NUM8:
                moveDown();
                break;

            case -6:
            case -5:
            case GameCanvas.KEY_NUM5:
                if ((flags & 0x20) != 0) {
                    game.menuRequested = false;
                }
                {
                    int idx = visibleItems[cursor];
                    // In demo mode, a row whose child menu is 13 skips that menu and takes the
                    // action of the next table row, so that row must follow it in itemTable.
                    // Example: {2, 12, 1, 13, 64} is followed by {13, 59, 7, 0, 32}, so the action
                    // becomes 7 and menu 13 is never pushed.
                    if (game.demoMode && itemTable[idx][3] == 13) {
                        action = (byte) itemTable[idx + 1][2];
                    } else {
                        action = activateCurrent();
                    }
                }
                // Selecting on a bit-4 page while a new high score is marked returns to the
                // previous menu.
                if ((flags & 4) != 0 && game.newHighScoreIndex != -1) {
                    popState();
                }
                break;
        }

        // The key counts as consumed on every path, including keys that match no case.
        GameCanvas.keyPending = false;

        if (1 == action) {
            return;
        }
        switch (action) {
            case 2:
                // Sound toggle: the row's flags become 8 or 16 so that paintList() shows the
                // matching suffix, and the setting is saved through canvas.saveState(1). Playback
                // then starts track 8 or stops all sound.
                GameCanvas.soundFlag = !GameCanvas.soundFlag;
                itemFlags[(visibleItems[cursor])] = GameCanvas.soundFlag ? 8 : 16;
                canvas.saveState((byte) 1);
                if (!GameCanvas.soundFlag) {
                    game.sound.stopSound();
                    return;
                } else {
                    game.sound.playSound(8);
                    return;
                }

            case 4:
                // Automatic play: HUD and board images are loaded, state 2 is entered before
                // startAutoPlay(), and sound is stopped.
                game.syncFrame(false);
                game.state = 2;
                game.loadHudImages(false);
                game.loadBoardSprites(true);
                game.startAutoPlay();
                game.sound.stopSound();
                return;

            case 5:
                // Loads the saved state and rebuilds level game.level, with world images at index
                // level / 3; level 7, for example, uses index 2.
                game.syncFrame(false);
                canvas.loadState((byte) 2);
                game.loadHudImages(false);
                game.loadBoardSprites(true);
                game.state = 2;
                game.loadWorldImages(game.level / 3, true);
                game.loadLevel(game.level);
                return;

            case 6:
                // Returns to game.previousState. States 10, 6 and 9 are re-entered through
                // enterState(), and state 7 rebuilds its results first.
                game.syncFrame(false);
                game.loadHudImages(false);
                game.loadBoardSprites(true);
                game.loadWorldImages(game.world, true);
                if (game.previousState == 10
                        || game.previousState == 6
                        || game.previousState == 9) {
                    game.enterState(game.previousState);
                } else if (game.previousState == 7) {
                    game.setupResults();
                }
                game.state = game.previousState;
                game.sound.stopSound();
                return;

            case 7:
                // Back to the main menu. popMenuReset() pops only the top slot, setMenu(1) then
                // forces menu 1, and the menu-1 action-5 row gets bit 1 when game.level is 0.
                popMenuReset();
                setMenu((byte) 1);
                canvas.loadState((byte) 2);
                setFlag(1, 5, game.level == 0 ? 1 : 0);
                game.demoMode = false;
                return;

            case 8:
                canvas.finished = true;
                return;

            case 10:
                game.syncFrame(false);
                game.loadHudImages(false);
                game.loadBoardSprites(true);
                game.loadWorldImages(0, true);
                game.enterLevelSelect();
                return;

            case 11:
                // Resets only while the menu-1 action-5 row carries bit 1, which layout() and
                // action 7 set when game.level is 0; otherwise nothing happens.
                if ((getFlag(1, 5) & 1) != 0) {
                    game.resetGame();
                    return;
                }
                return;

            case 12:
                game.resetGame();
                return;

            case 14:
                // The score view is left before the high scores are cleared.
                popState();
                game.resetHighScores();
                return;

            case 16:
                popMenuReset();
                return;

            case 18:
                quit();
                return;
        }
    }

    /** Forward to the application instance. */
    private static void quit() {
        ThePooh._this.quit();
    }

    /** Compute panel dimensions and build item labels/line-wrapping for the current layout. */
    final void layout() {
        // All geometry is a percentage of the screen. Example on 240 by 320: panelX 12, panelWidth
        // 216, panelHeight 144, rowHeight 48 so three rows fit, and highlight widths 192.
        panelX = (GameCanvas.screenWidth * 5) / 100;
        // panelY follows the header image height plus logoSprite.originY minus 10, so headerImages
        // and logoSprite must be loaded before layout() runs.
        panelY = game.headerImages[0].getHeight() + game.logoSprite.originY - 10;
        panelHeight = (GameCanvas.screenHeight * 45) / 100;
        rowHeight = panelHeight / 3;
        panelWidth = (GameCanvas.screenWidth * 90) / 100;
        listWidth = panelWidth;
        listHeight = panelHeight;
        selectWidth = (GameCanvas.screenWidth * 90) / 100;
        activeHighlightWidth = (GameCanvas.screenWidth * 80) / 100;
        idleHighlightWidth = (GameCanvas.screenWidth * 80) / 100;
        int totalText = 0;
        int titleText = 0;
        int count = itemTable.length;
        if (0 != count) {
            itemFlags = new int[count];
            itemLabels = new String[count];
            itemLines = new String[count][];
            itemLineCounts = new int[count];
            int textCount = 0;
            for (int i = 0; i < count; i++) {
                int flags = itemTable[i][4];
                itemFlags[i] = flags;
                // A column-1 value of 0 leaves the row without a label.
                if (itemTable[i][1] > 0) {
                    String label = canvas.strings[itemTable[i][1]];
                    // String 8 has its '#' marker replaced by canvas.version, so that string must
                    // contain '#'.
                    if (itemTable[i][1] == 8) {
                        int markerIdx = label.indexOf("#");
                        label = label.substring(0, markerIdx)
                                + canvas.version
                                + label.substring(markerIdx + 1);
                    }
                    itemLabels[i] = label;
                } else {
                    itemLabels[i] = null;
                }
                // Bit-4 rows are wrapped to the inner list width, 216 - 5 - 5 = 206 pixels in the
                // example above. An unlabeled bit-4 row gets 6 lines, the space paintLines() uses
                // for the score table.
                if ((flags & 4) != 0 && itemLabels[i] != null) {
                    itemLines[i] = GameCanvas.wrapText(
                            itemLabels[i], game.textFont,
                            listWidth - marginRight - marginLeft);
                    itemLineCounts[i] = itemLines[i].length;
                } else if ((flags & 4) != 0 && itemLabels[i] == null) {
                    itemLineCounts[i] = 6;
                } else if ((flags & 0x20) != 0) {
                    itemLines[i] = GameCanvas.wrapText(
                            itemLabels[i], game.textFont,
                            (GameCanvas.screenWidth * 85) / 100);
                    itemLineCounts[i] = itemLines[i].length;
                } else {
                    itemLines[i] = null;
                    itemLineCounts[i] = 0;
                }
            }
            itemCount = count;
            // The final row's column-1 value is ignored here; its strings[86] label is wrapped at
            // 60% of screen width, 144 pixels on a 240-pixel screen.
            itemLabels[(count - 1)] = canvas.strings[86];
            itemLines[(count - 1)] = GameCanvas.wrapText(
                    itemLabels[(count - 1)], game.textFont,
                    (GameCanvas.screenWidth * 60) / 100);
            itemLineCounts[(count - 1)] = itemLines[(count - 1)].length;
        }
        // Flags that depend on settings are applied after the table copy above, which would
        // otherwise overwrite them. The sound row gets suffix bit 8 or 16, the menu-1 action-5 row
        // is disabled at level 0, and the menu-1 action-17 row is hidden unless
        // ThePooh._this.wapEnabled is set.
        setFlag(3, 2, GameCanvas.soundFlag ? 8 : 16);
        setFlag(1, 5, game.level == 0 ? 1 : 0);
        setFlag(1, 17, ThePooh._this.wapEnabled ? 0 : 2);
        setMenu((byte) 1);
    }

    /** Empty the entire menu navigation stack without restoring any state. */
    final void clearStack() {
        // Unlike popState(), this leaves menuId, cursor and scroll as they are.
        for (int i = 0; i < 5; i++) {
            stackIds[i] = 0;
            stackCursors[i] = 0;
            stackScrolls[i] = 0;
        }
    }

    /** Filter and switch to the specified menu, selecting the first non-header item. */
    final void setMenu(byte menuId) {
        // The local count shadows the field until collection ends. Rows are gathered in itemTable
        // order, so on-screen order follows the table.
        int visibleCount = 0;
        this.menuId = menuId;
        // itemFlags is allocated by layout(), so setMenu() needs layout() to have run first.
        for (int i = 0; i < itemFlags.length; i++) {
            if (itemTable[i][0] == menuId) {
                visibleItems[visibleCount++] = i;
            }
        }
        this.visibleCount = visibleCount;
        selectableCount = 0;
        for (int i = 0; i < visibleCount; i++) {
            int flags = itemFlags[visibleItems[i]];
            if ((flags & 2) != 0) {
                selectableCount++;
            }
        }
        // The cursor goes to the first row that is neither hidden nor disabled, and falls back to
        // 0 if no such row exists; menu 1 therefore starts on table row 0.
        for (int i = 0; i < visibleCount; i++) {
            int flags = itemFlags[visibleItems[i]];
            if ((flags & 2) == 0 && (flags & 1) == 0) {
                cursor = i;
                return;
            }
        }
        cursor = 0;
    }

    /** Return the flags of the item matching the given menu and action IDs. */
    private int getFlag(int menuId, int actionId) {
        // Only the first matching row counts; when no row matches, 0 is returned, which reads as
        // no bits set.
        for (int i = 0; i < itemFlags.length; i++) {
            if (itemTable[i][0] == menuId && itemTable[i][2] == actionId) {
                return itemFlags[i];
            }
        }
        return 0;
    }

    /** Update the flags of all items matching the given menu and action IDs. */
    final void setFlag(int menuId, int actionId, int flags) {
        // Every matching row is changed, and its whole flag word is replaced, so bits such as 64
        // are dropped.
        for (int i = 0; i < itemFlags.length; i++) {
            if (itemTable[i][0] == menuId && itemTable[i][2] == actionId) {
                itemFlags[i] = flags;
            }
        }
    }

    /** Return the label of the currently selected item at the top of the stack. */
    private String currentLabel() {
        // Returns the label of the row selected in the most recently saved menu, used as the title
        // of the open menu. Rows are counted in table order among those with the saved id, the
        // same order setMenu() used when the cursor was saved, and hidden rows count too. Returns
        // the empty string when no slot is filled.
        for (int i = 4; i >= 0; i--) {
            if (stackIds[i] != 0) {
                int targetCursor = stackCursors[i];
                int visitedCount = 0;
                for (int j = 0; j < itemLabels.length; j++) {
                    if (itemTable[j][0] == stackIds[i]) {
                        if (visitedCount == targetCursor) {
                            return itemLabels[j];
                        }
                        visitedCount++;
                    }
                }
            }
        }
        return "";
    }

    /** Draw the menu panel, items, scrollbar, and soft-key labels. */
    public final void paint() {
        int flags;
        // Each frame starts by filling the whole screen with the background color.
        GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.graphics.setColor(6271837);
        GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Menu 1 calls drawHeader(true) with no title. Other menus call drawHeader(false) and,
        // outside bit-0x20 pages, add a title: strings[80] in menu 2, otherwise currentLabel().
        if (menuId == 1) {
            game.drawHeader(true);
        } else {
            game.drawHeader(false);
            if ((itemFlags[(visibleItems[cursor])] & 0x20) == 0) {
                GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                GameCanvas.graphics.setFont(game.largeFont);
                GameCanvas.graphics.setColor(2836558);
                int textX = GameCanvas.screenWidth >> 1;
                // Anchor 17 is Graphics.HCENTER | TOP, so the title is centered on screen and
                // vertically centered in the header image; the outline goes first and the fill
                // color on top.
                int textY = (game.headerImages[0].getHeight() - game.largeFont.getHeight()) >> 1;
                String label = (menuId == 2) ? canvas.strings[80] : currentLabel();
                TileGame.drawOutlinedText(label, textX, textY, 17);
                GameCanvas.graphics.setColor(16704576);
                GameCanvas.graphics.drawString(label, textX, textY, 17);
            }
        }
        // currentScroll moves toward targetScroll by 4 pixels per frame and clamps at the target.
        // Example: going from 0 to 30 it reads 4, 8, ..., 28, then 30.
        if (targetScroll > currentScroll) {
            currentScroll += 4;
            if (currentScroll > targetScroll) {
                currentScroll = targetScroll;
            }
        } else if (targetScroll < currentScroll) {
            currentScroll -= 4;
            if (currentScroll < targetScroll) {
                currentScroll = targetScroll;
            }
        }
        // The selected row's flags pick the body. Bit 4 draws a rounded panel with a clipped text
        // page, bit 0x20 hands the row's lines to TileGame's box, and any other row draws the
        // list.
        if (((flags = itemFlags[(visibleItems[cursor])]) & 4) != 0) {
            GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            GameCanvas.graphics.setColor(9785345);
            GameCanvas.graphics.fillRoundRect(panelX, panelY, listWidth, listHeight, 20, 20);
            GameCanvas.graphics.setColor(13596678);
            GameCanvas.graphics.drawRoundRect(panelX, panelY, listWidth, listHeight - 1, 20, 20);
            GameCanvas.graphics.setClip(panelX + marginLeft, panelY + marginTop, listWidth - marginLeft - marginRight, listHeight - marginTop - marginBottom);
            paintLines();
        } else if ((flags & 0x20) != 0) {
            int itemIndex = visibleItems[cursor];
            game.textLines = itemLines[itemIndex];
            // While game.menuRequested is set, the box shows the final itemTable row instead of
            // the selected one.
            if (game.menuRequested) {
                game.textLines = itemLines[(itemCount - 1)];
            }
            game.visibleLines = game.textLines.length;
            game.drawRoundBox(game.panelX, game.panelY, game.panelW, game.panelH);
            game.drawTextLines();
        } else {
            GameCanvas.graphics.setClip(panelX, panelY, panelWidth, panelHeight);
            paintList();
        }
        GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.graphics.setColor(16776960);
        GameCanvas.graphics.setFont(game.textFont);
        // Soft-key labels follow the same modes: bit-0x20 pages, score pages with or without a
        // new-high-score mark, menus 1 and 2 with one key, and other menus with two. A value of -1
        // leaves that side empty.
        if ((flags & 0x20) != 0) {
            game.drawSoftKeys(23, 24);
        } else if ((flags & 4) != 0 && game.newHighScoreIndex == -1) {
            game.drawSoftKeys(-1, 10);
        } else if ((flags & 4) != 0 && game.newHighScoreIndex != -1) {
            game.drawSoftKeys(61, -1);
        } else if (menuId == 1 || menuId == 2) {
            game.drawSoftKeys(13, -1);
        } else {
            game.drawSoftKeys(13, 10);
        }
    }

    /** Render the centered string lines of the current item with optional scroll indicators. */
    private void paintLines() {
        int drawY = 0;
        boolean showUp = false;
        boolean showDown = false;
        int itemIndex = visibleItems[cursor];
        // Menu 14 holds the high-score table; every other bit-4 page draws its wrapped lines
        // centered.
        if (itemTable[(visibleItems[cursor])][0] != 14) {
            GameCanvas.graphics.setColor(16707199);
            GameCanvas.graphics.setFont(game.textFont);
            drawY = -game.textFont.getHeight();
            for (int line = 0; line < itemLineCounts[itemIndex]; line++) {
                drawY += game.textFont.getHeight();
                int centerX = listWidth >> 1;
                int lineY = drawY + marginTop - currentScroll;
                if (lineY < marginTop) {
                    showUp = true;
                } else {
                    if (lineY + game.textFont.getHeight() > listHeight - marginBottom) {
                        showDown = true;
                        break;
                    }
                    GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    GameCanvas.graphics.drawString(itemLines[itemIndex][line], panelX + centerX, panelY + lineY, 17);
                }
            }
        } else {
            drawY = -game.textFont.getHeight();
            for (int line = 0; line < 6; line++) {
                drawY += game.textFont.getHeight();
                int lineY = drawY + marginTop - currentScroll;
                if (lineY < marginTop) {
                    showUp = true;
                } else {
                    if (lineY + game.textFont.getHeight() > listHeight - marginBottom) {
                        showDown = true;
                        break;
                    }
                    // Score lines use anchor 20 (Graphics.LEFT | TOP) and start at panelX plus a
                    // quarter of listWidth - marginRight, 52 pixels for 216 and 5, shifted 5
                    // pixels down.
                    int centerX = listWidth - marginRight >> 1;
                    GameCanvas.graphics.setFont(game.textFont);
                    if (game.newHighScoreIndex != line) {
                        GameCanvas.graphics.setColor(16707199);
                    } else {
                        GameCanvas.graphics.setColor(16711680);
                    }
                    if (line < 5) {
                        GameCanvas.graphics.drawString(" " + (line + 1) + ".  " + game.highScores[line], panelX + (centerX / 2), panelY + lineY + 5, 20);
                    }
                }
            }
        }
        // The scroll markers are logoSprite frame 1, centered above the panel, and frame 0,
        // centered below it.
        if (showUp) {
            GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            game.logoSprite.currentFrame = 1;
            game.logoSprite.draw(panelX + ((listWidth - game.logoSprite.originX) >> 1), panelY - (game.logoSprite.originY + marginTop) - 1);
        }
        if (showDown) {
            GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            game.logoSprite.currentFrame = 0;
            game.logoSprite.draw(panelX + ((listWidth - game.logoSprite.originX) >> 1), panelY + panelHeight + marginTop + 1);
        }
    }

    /** Render the scrollable list of bordered menu items with selection highlights and sound indicators. */
    private void paintList() {
        int rowSpacing;
        int extra;
        // Each row advances by the larger of the font height and rowHeight.
        int textHeight = game.largeFont.getHeight();
        if (textHeight > rowHeight) {
            rowSpacing = textHeight;
        } else {
            rowSpacing = rowHeight;
        }
        // scrollLimit and scrollStart are the top and bottom of the cursor row in pixels. Hidden
        // rows take no space, so near the end of the list the hidden rows' height is subtracted.
        // Example: menu 1 with row 10 hidden has 10 rows and selectableCount 1; cursor 9 gives 9s
        // - s = 8s, the row's real position.
        int scrollLimit = cursor * rowSpacing;
        if (cursor + selectableCount + 1 >= visibleCount) {
            scrollLimit -= selectableCount * rowSpacing;
        }
        int scrollStart = scrollLimit + rowSpacing;
        int drawY = panelY;
        GameCanvas.graphics.setClip(panelX, panelY, panelWidth, panelHeight);
        // A list that fits is centered vertically with no markers; a longer list draws logoSprite
        // markers above and below the panel.
        if (visibleCount * rowSpacing <= panelHeight) {
            drawY += (panelHeight - visibleCount * rowSpacing) >> 1;
        } else {
            GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            game.logoSprite.currentFrame = 1;
            game.logoSprite.draw(panelX + ((panelWidth - game.logoSprite.originX) >> 1), panelY - (game.logoSprite.originY + marginTop) - 1);
            game.logoSprite.currentFrame = 0;
            game.logoSprite.draw(panelX + ((panelWidth - game.logoSprite.originX) >> 1), panelY + panelHeight + marginTop + 1);
        }
        // scrollOffset moves just far enough to bring the whole cursor row into view; otherwise it
        // keeps its previous value.
        if (scrollStart - scrollOffset > panelHeight) {
            scrollOffset = scrollStart - panelHeight;
        }
        if (scrollLimit - scrollOffset < 0) {
            scrollOffset = scrollLimit;
        }
        drawY -= scrollOffset;
        // rowOffset pushes the highlight down when the font is taller than rowHeight, and extra
        // pushes the text down when the font is shorter; each is half the difference. Example:
        // rowHeight 48 and font 16 give rowOffset 0 and extra 16.
        int rowContentHeight = textHeight - rowHeight;
        int rowOffset = ((0 > rowContentHeight ? 0 : rowContentHeight) >> 1);
        rowContentHeight = rowHeight - textHeight;
        extra = (0 > rowContentHeight ? 0 : rowContentHeight) >> 1;
        for (int i = 0; i < visibleCount; i++) {
            int flags = itemFlags[visibleItems[i]];
            String label = itemLabels[visibleItems[i]];
            if ((flags & 2) != 0) {
                continue;
            }
            int suffixWidth = 0;
            String suffix = "";
            // A row with both bit 8 and bit 0x10 shows the 0x10 suffix.
            if ((flags & 8) != 0) {
                suffix = canvas.strings[21];
                suffixWidth = game.largeFont.stringWidth(suffix);
            }
            if ((flags & 0x10) != 0) {
                suffix = canvas.strings[22];
                suffixWidth = game.largeFont.stringWidth(suffix);
            }
            int textWidth = game.largeFont.stringWidth(label);
            // Label and suffix are centered together as one string.
            int textX = panelX + ((panelWidth - textWidth - suffixWidth) >> 1);
            // Backgrounds are drawn only for rows wholly inside the panel, while text needs only
            // its top inside.
            if (drawY >= panelY && drawY + rowHeight - 3 < panelY + panelHeight) {
                // The cursor row gets a box of selectWidth at panelX; disabled rows and other rows
                // get centered boxes with their own widths and colors.
                if (i == cursor) {
                    GameCanvas.graphics.setClip(panelX, panelY, panelWidth, panelHeight);
                    GameCanvas.graphics.setColor(16095239);
                    GameCanvas.graphics.fillRoundRect(panelX, drawY + rowOffset + 1, selectWidth - 1, rowHeight - 2, 10, 10);
                    GameCanvas.graphics.setColor(11230996);
                    GameCanvas.graphics.drawRoundRect(panelX, drawY + rowOffset + 1, selectWidth - 1, rowHeight - 2, 10, 10);
                } else if ((flags & 1) != 0) {
                    GameCanvas.graphics.setClip(panelX, panelY, panelWidth, panelHeight);
                    int hiOff = (0 > panelWidth - activeHighlightWidth ? 0 : panelWidth - activeHighlightWidth) >> 1;
                    GameCanvas.graphics.setColor(7564123);
                    GameCanvas.graphics.fillRoundRect(panelX + hiOff, drawY + rowOffset + 1, activeHighlightWidth, rowHeight - 2, 10, 10);
                    GameCanvas.graphics.setColor(3160627);
                    GameCanvas.graphics.drawRoundRect(panelX + hiOff, drawY + rowOffset + 1, activeHighlightWidth, rowHeight - 2, 10, 10);
                } else {
                    GameCanvas.graphics.setClip(panelX, panelY, panelWidth, panelHeight);
                    int hiOff = (0 > panelWidth - idleHighlightWidth ? 0 : panelWidth - idleHighlightWidth) >> 1;
                    GameCanvas.graphics.setColor(9128208);
                    GameCanvas.graphics.fillRoundRect(panelX + hiOff, drawY + rowOffset + 1, idleHighlightWidth, rowHeight - 2, 10, 10);
                    GameCanvas.graphics.setColor(9392149);
                    GameCanvas.graphics.drawRoundRect(panelX + hiOff, drawY + rowOffset + 1, idleHighlightWidth, rowHeight - 2, 10, 10);
                }
            }
            if ((flags & 1) != 0) {
                GameCanvas.graphics.setColor(11579568);
            } else if (i == cursor) {
                GameCanvas.graphics.setColor(16379243);
            } else {
                GameCanvas.graphics.setColor(16492862);
            }
            if (drawY >= panelY && drawY < panelY + panelHeight) {
                GameCanvas.graphics.setClip(panelX, panelY, panelWidth, panelHeight);
                GameCanvas.graphics.setFont(game.largeFont);
                GameCanvas.graphics.drawString(label, textX, drawY + extra, 20);
                if (suffix != "") {
                    GameCanvas.graphics.drawString(suffix, textX + textWidth, drawY + extra, 20);
                }
            }
            drawY += rowSpacing;
        }
        GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Activate the currently selected menu item: push a sub-menu if needed and return the action code.
     */
    private byte activateCurrent() {
        // An empty menu returns 1, which no case in handleInput() handles.
        if (visibleCount > 0) {
            int idx = visibleItems[cursor];
            // A nonzero column 3 opens that child menu first, and the row's action is still
            // returned. Example: {1, 38, 11, 18, 64} pushes menu 18 and returns 11.
            if (0 != itemTable[idx][3]) {
                pushState((byte) itemTable[idx][3], (byte) 1);
            }
            return (byte) itemTable[idx][2];
        }
        return 1;
    }

    /**
     * Reset the scroll position and pop the menu state back to the parent.
     */
    private boolean popMenuReset() {
        // Only the target is cleared, so paint() brings currentScroll back to 0 over later frames.
        targetScroll = 0;
        return popState();
    }

    /** Move the cursor or scroll text down by one step, applying scroll bounds. */
    private boolean moveDown() {
        int flags;
        // On a bit-4 page the key scrolls text by one line, capped where the last line reaches the
        // bottom. Example: 10 lines of 16 pixels in a 144-pixel panel give 160 - 142 = 18, so
        // targetScroll goes 16, then 18.
        if (((flags = itemFlags[(visibleItems[cursor])]) & 4) != 0) {
            int lineH = game.textFont.getHeight();
            int scrollRange = itemLineCounts[(visibleItems[cursor])] * lineH - (panelHeight - marginTop - marginBottom);
            if (scrollRange > 0) {
                targetScroll += lineH;
                if (targetScroll > scrollRange) {
                    targetScroll = scrollRange;
                }
            }
            return true;
        }
        // Otherwise the cursor wraps forward past hidden and disabled rows. After visibleCount
        // tries with no match it is back where it started, and false is returned.
        for (int i = 0; i < visibleCount; i++) {
            cursor++;
            if (cursor >= visibleCount) {
                cursor = 0;
            }
            if ((((flags = itemFlags[(visibleItems[cursor])]) & 2) != 0)
                    || (flags & 1) != 0) {
                continue;
            }
            return true;
        }
        return false;
    }

    /** Move the cursor or scroll text up by one step, clamping to scroll bounds. */
    private boolean moveUp() {
        int flags;
        // Scrolling up stops at 0.
        if (((flags = itemFlags[(visibleItems[cursor])]) & 4) != 0) {
            targetScroll -= game.textFont.getHeight();
            if (targetScroll < 0) {
                targetScroll = 0;
            }
            return true;
        }
        // Wraps from the first row to the last, skipping rows the same way moveDown() does.
        for (int i = 0; i < visibleCount; i++) {
            if (cursor != 0) {
                cursor--;
            } else {
                cursor = visibleCount - 1;
            }
            if ((((flags = itemFlags[(visibleItems[cursor])]) & 2) != 0)
                    || (flags & 1) != 0) {
                continue;
            }
            return true;
        }
        return false;
    }
}
