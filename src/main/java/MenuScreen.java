/*
 * Runs a modal menu drawn over the current display, with a main list, a settings list, an options
 * list, a help list and several scrolling text screens. open saves AppContext's soft keys, line
 * count and a character buffer, and close puts them back. A per-screen table drives enterScreen
 * and goBack, handleKey sends input to selection, scrolling, toggles or a confirmation dialog, and
 * paint draws whichever screen menuState names. A confirmed dialog stores a pending target and
 * starts a fade; update then closes the menu and calls setScreen once it finds a transition under
 * way. setMode rebuilds the main list from the variant that configure last set, so configure
 * should run first.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreen {
    public boolean active = false;
    /**
     * Row of menuTable being shown (0 to 9); paint, handleKey and goBack all index the table with
     * it.
     */
    private int menuState;
    private int selectedIndex;
    private int[][] menuTable;
    private int[] mainItems;
    private int[] settingsItems;
    private int[] optionItems;
    private int[] helpItems;
    /**
     * Scroll position in 8.8 fixed point (pixels times 256), clamped by update to 0 through
     * (contentHeight - textHeight) << 8.
     */
    private int scrollOffset;
    /**
     * Set to -16, 0 or 16 by startScroll; update multiplies it by elapsed, and paintScrollBox uses
     * its sign to highlight the active arrow.
     */
    private int scrollSpeed;
    /**
     * Screen handed to AppContext.setScreen after the fade; -1 means nothing is pending, and paint
     * draws nothing while AppContext is busy and a target is pending.
     */
    private int pendingTarget;
    private int pendingSubTarget;
    private boolean showingDialog;
    private int dialogY;
    /**
     * Set only by setMode: 6, 7 or 0; it stays -1 until then, and then entry 1 of the main list
     * opens no dialog.
     */
    private int mode;
    private String versionLabel;
    /**
     * 0, 1 or 2 from configure; any non-zero value adds entry 6 (screen 2) to the main list, and
     * only 1 lets screen 2 submit textValue.
     */
    private int variant;
    private String textValue;
    private boolean compactLayout;
    /**
     * These three hold what open replaced and close restores; -1 means nothing is saved.
     */
    private int savedLeftKey;
    private int savedRightKey;
    private int savedLineCount;
    /**
     * Holds the display characters captured by open so close can put them back with
     * savedLineCount.
     */
    private char[][] backBuffer;
    /**
     * Text id shared by the dialog and the scrolling screens; showDialog and enterScreen overwrite
     * it.
     */
    private int titleId;

    public MenuScreen() {
        this.pendingTarget = -1;
        this.pendingSubTarget = -1;
        this.dialogY = -1;
        this.savedLeftKey = -1;
        this.savedRightKey = -1;
        this.savedLineCount = -1;
        this.titleId = -1;
        this.mode = -1;
        // Every field that needs a value other than Java's default is set before initTables, which
        // already reads variant through buildSettingsMenu.
        this.backBuffer = new char[248][85];
        this.variant = 0;
        this.textValue = null;
        initTables();
    }

    public final void configure(int kind, String text, String version, boolean compact) {
        compactLayout = compact;
        versionLabel = version;
        textValue = text;
        switch (kind) {
            case 1:
                // Kind 1 counts only with non-empty text: row 2 then gets soft keys 16 and 32 and
                // title 26, matching the 16 that handleKey submits and the 32 it treats as back on
                // screen 2.
                if (textValue != null && textValue.length() > 0) {
                    variant = 1;
                    menuTable[2][3] = 16;
                    menuTable[2][4] = 32;
                    menuTable[2][5] = 26;
                    break;
                }
                // an empty text falls through to variant 2
            case 2:
                variant = 2;
                menuTable[2][3] = -1;
                menuTable[2][4] = 8;
                menuTable[2][5] = 138;
                break;
            default:
                variant = 0;
                break;
        }
        // Replaced whatever kind is, leaving two entries: the sound toggle 14, and 8, which
        // toggleOption handles by saving and going back.
        settingsItems = new int[2];
        settingsItems[0] = 14;
        settingsItems[1] = 8;
        if (compactLayout) {
            settingsItems[1] = 8;
        }
    }//configure

    /**
     * Each row is one screen: column 0 is the screen goBack enters (-1 means none), columns 3 and
     * 4 go to setSoftKeys, and column 5 is a title text id when not negative.
     */
    private void initTables() {
        // Column 2 is the id passed to drawList, or to drawFrame on scrolling screens. For rows 1
        // to 8, column 1 equals the position, in the parent's list, of the entry that opens that
        // row; the build methods rewrite it for rows 1 to 4 when the main list changes.
        menuTable = new int[10][6];
        menuTable[0][0] = -1;
        menuTable[0][1] = -1;
        menuTable[0][2] = 117;
        menuTable[0][3] = 4;
        menuTable[0][4] = 8;
        menuTable[0][5] = -1;
        menuTable[1][0] = 0;
        menuTable[1][1] = 3;
        menuTable[1][2] = 3;
        menuTable[1][3] = 4;
        menuTable[1][4] = 8;
        menuTable[1][5] = -1;
        menuTable[3][0] = 0;
        menuTable[3][1] = 4;
        menuTable[3][2] = 4;
        menuTable[3][3] = 4;
        menuTable[3][4] = 8;
        menuTable[3][5] = -1;
        menuTable[4][0] = 0;
        menuTable[4][1] = 5;
        menuTable[4][2] = 5;
        menuTable[4][3] = -1;
        menuTable[4][4] = 8;
        menuTable[4][5] = 0;
        menuTable[2][0] = 0;
        menuTable[2][1] = 6;
        menuTable[2][2] = 6;
        menuTable[2][3] = 8;
        menuTable[2][4] = -1;
        menuTable[2][5] = 138;
        // Rows 5 to 8 are the scrolling screens opened by option ids 145 to 148, so their parent
        // is options (3) and column 1 is each one's position 0 to 3 in optionItems.
        menuTable[5][0] = 3;
        menuTable[5][1] = 0;
        menuTable[5][2] = 145;
        menuTable[5][3] = -1;
        menuTable[5][4] = 8;
        menuTable[5][5] = 149;
        menuTable[6][0] = 3;
        menuTable[6][1] = 1;
        menuTable[6][2] = 146;
        menuTable[6][3] = -1;
        menuTable[6][4] = 8;
        menuTable[6][5] = 150;
        menuTable[7][0] = 3;
        menuTable[7][1] = 2;
        menuTable[7][2] = 147;
        menuTable[7][3] = -1;
        menuTable[7][4] = 8;
        menuTable[7][5] = 151;
        menuTable[8][0] = 3;
        menuTable[8][1] = 3;
        menuTable[8][2] = 148;
        menuTable[8][3] = -1;
        menuTable[8][4] = 8;
        menuTable[8][5] = 152;
        menuTable[9][0] = 1;
        menuTable[9][1] = 2;
        menuTable[9][2] = 158;
        menuTable[9][3] = 4;
        menuTable[9][4] = 8;
        menuTable[9][5] = -1;
        // variant is still 0 here, so the first list has seven entries, none of them 6.
        buildSettingsMenu();
        settingsItems = new int[3];
        settingsItems[0] = 14;
        settingsItems[1] = 8;
        if (compactLayout) {
            settingsItems[1] = 8;
        }
        // Ids 145 to 148 open screens 5 to 8, 16 asks for a confirmation dialog and 8 goes back;
        // see activateOption.
        optionItems = new int[6];
        optionItems[0] = 145;
        optionItems[1] = 146;
        optionItems[2] = 147;
        optionItems[3] = 148;
        optionItems[4] = 16;
        optionItems[5] = 8;
        helpItems = new int[5];
        helpItems[0] = 153;
        helpItems[1] = 154;
        helpItems[2] = 155;
        helpItems[3] = 156;
        helpItems[4] = 157;
    }//initTables

    /**
     * Mode 6 drops entry 2 from the main list; every other value keeps it, and any value besides 6
     * and 7 becomes mode 0.
     */
    public final void setMode(int newMode) {
        switch (newMode) {
            case 6:
                mode = 6;
                buildMainMenu();
                return;
            case 7:
                mode = 7;
                buildSettingsMenu();
                return;
            default:
                mode = 0;
                buildSettingsMenu();
                return;
        }
    }//setMode

    private void buildMainMenu() {
        // Example: variant 0 gives six entries [9, 1, 3, 4, 5, 7]; a non-zero variant puts 6
        // before 7, giving seven.
        int count = 7;
        if (variant == 0) {
            count = 6;
        }

        mainItems = new int[count];
        mainItems[0] = 9;
        mainItems[1] = 1;
        mainItems[2] = 3;
        mainItems[3] = 4;
        mainItems[4] = 5;
        mainItems[5] = 7;
        if (variant != 0) {
            mainItems[5] = 6;
            mainItems[6] = 7;
        }
        // Keeps column 1 equal to each screen's position in the new list: entry 3 (screen 1) now
        // sits at index 2 because entry 2 is gone.
        menuTable[1][1] = 2;
        menuTable[3][1] = 3;
        menuTable[4][1] = 4;
        menuTable[2][1] = 5;
    }//buildMainMenu

    private void buildSettingsMenu() {
        int count = 8;
        if (variant == 0) {
            count = 7;
        }

        // Same as buildMainMenu but with entry 2 at index 2, so each later entry sits one position
        // further down, as the column 1 values below show.
        mainItems = new int[count];
        mainItems[0] = 9;
        mainItems[1] = 1;
        mainItems[2] = 2;
        mainItems[3] = 3;
        mainItems[4] = 4;
        mainItems[5] = 5;
        mainItems[6] = 7;
        if (variant != 0) {
            mainItems[6] = 6;
            mainItems[7] = 7;
        }
        menuTable[1][1] = 3;
        menuTable[3][1] = 4;
        menuTable[4][1] = 5;
        menuTable[2][1] = 6;
    }//buildSettingsMenu

    /**
     * A second open while active returns at once, so the first saved state is not overwritten with
     * the menu's own.
     */
    public final void open() {
        if (this.active) {
            return;
        }
        this.showingDialog = false;

        // Saved before enterScreen, which changes the soft keys.
        this.savedLeftKey = AppContext.get().leftSoftKey;
        this.savedRightKey = AppContext.get().rightSoftKey;
        this.savedLineCount = AppContext.get().lineCount;
        AppContext.get().captureBuffer(this.backBuffer);
        enterScreen(0);
        this.active = true;
    }//open

    public final void close() {
        AppContext.icons.reset();
        AppContext.get().setSoftKeys(this.savedLeftKey, this.savedRightKey);
        AppContext.get().restoreBuffer(this.backBuffer, this.savedLineCount);
        // Reset to 0, not -1 as in the constructor; open overwrites it before the next use.
        this.savedLineCount = 0;
        this.savedLeftKey = -1;
        this.savedRightKey = -1;
        this.active = false;
        AppContext.dirty = true;
    }//close

    /**
     * Exceptions are swallowed so a failing frame neither stops scrolling nor ends the menu.
     */
    public final void update(long elapsed) {
        try {
            if (AppContext.get().isTransitioning()) {
                AppContext.get().finishTransition();
                // Only a confirmed dialog sets a target, and close runs before setScreen so the
                // saved keys and buffer come back first; pendingTarget stays set until enterScreen
                // clears it on the next open.
                if (this.pendingTarget >= 0) {
                    close(); // close the menu screen
                    if (this.pendingSubTarget >= 0) {
                        AppContext.get().setScreen(this.pendingTarget, this.pendingSubTarget);
                    } else {
                        AppContext.get().setScreen(this.pendingTarget, -1);
                    }
                }
            }
            AppContext.icons.update(elapsed);
            // With speed 0 the offset is left alone.
            if (this.scrollSpeed == 0) {
                return;
            }
            // Content height in pixels at 20 pixels per line; 13 lines give 260, which exceeds the
            // 246 of a 270x320 box and allows scrolling.
            int contentHeight = AppContext.get().lineCount * 20;
            // The text height of paintScrollBox's box: screen 2's box is the display.
            int textHeight = (this.menuState == 2 ? AppContext.get().getHeight() : 320) - 30 - 44;
            // Content of 20 pixels per line shorter than the text height cannot scroll, so the
            // speed is cleared and the offset stays where it is.
            if (contentHeight >= textHeight) {
                // scroll offset is kept in 8.8 fixed point
                this.scrollOffset = (int) (this.scrollOffset + this.scrollSpeed * elapsed);
                if (this.scrollOffset < 0) {
                    this.scrollOffset = 0;
                }
                if (this.scrollOffset > (contentHeight - textHeight) << 8) {
                    this.scrollOffset = (contentHeight - textHeight) << 8;
                }
                return;
            }
            this.scrollSpeed = 0;
        } catch (Exception ex) {
        }
    }//update

    public final void paint(Graphics graphics) {
        if (AppContext.get().busy && this.pendingTarget >= 0) {
            return;
        }
        try {
            if (this.showingDialog) {
                // While a dialog is up, only the dialog is drawn, with no items, at dialogY and
                // using titleId as its text.
                AppContext.get().drawList(graphics, (char) 0, 240, this.dialogY, null, -1, this.titleId);
                return;
            }
            switch (this.menuState) {
                case 0:
                    paintMain(graphics);
                    break;
                case 1:
                    paintSettings(graphics);
                    break;
                case 2:
                    paintScrollBox(graphics, this.menuTable[this.menuState][2], AppContext.get().getWidth(), AppContext.get().getHeight());
                    break;
                case 3:
                    paintOptions(graphics);
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    // Screen 2 fills the display, while screens 4 to 8 use a fixed 270 by 320 box
                    // centred on it.
                    paintScrollBox(graphics, this.menuTable[this.menuState][2], 270, 320);
                    break;
                case 9:
                    paintHelp(graphics);
                    break;
            }
            AppContext.get().drawOverlay(graphics);

            // The version is only drawn on screen 4, two pixels from the left and 13 from the
            // bottom.
            if (this.versionLabel != null && this.menuState == 4) {
                AppContext.get().font.drawString(graphics, "v" + this.versionLabel,
                        2, AppContext.get().getHeight() - 13, 6);
            }
        } catch (Exception ex) {
        }
    }//paint

    private void paintOptions(Graphics graphics) {
        AppContext.get().drawList(graphics, (char) 3, 240, this.menuTable[this.menuState][2], this.optionItems, selectedIndex, -1);
    }

    private void paintHelp(Graphics graphics) {
        if (graphics == null) {
            return;
        }

        if (menuTable == null) {
            return;
        }

        if (helpItems == null) {
            return;
        }

        AppContext.get().drawList(graphics, (char) 3, 240,
                menuTable[menuState][2], helpItems, selectedIndex, -1);
    }

    private void paintMain(Graphics graphics) {
        if (graphics == null) {
            return;
        }

        if (menuTable == null) {
            return;
        }

        if (mainItems == null) {
            return;
        }

        AppContext.get().drawList(graphics, (char) 3, 240, menuTable[menuState][2], mainItems, selectedIndex, -1);
    }//paintMain

    private void paintSettings(Graphics graphics) {
        String description;
        // Builds one label per settings entry; only entry 14 gets ": " and text 17 or 18,
        // depending on whether sound is on.
        String[] labels = new String[this.settingsItems.length];
        for (int i = 0; i < this.settingsItems.length; i++) {
            description = "";
            if (this.settingsItems[i] == 14) {
                if (AppContext.get().settings.soundOn) {
                    description = description + AppContext.get().getText(17);
                } else {
                    description = description + AppContext.get().getText(18);
                }
            }
            if (description.length() <= 0) {
                labels[i] = AppContext.get().getText(this.settingsItems[i]);
            } else {
                labels[i] = AppContext.get().getText(this.settingsItems[i]) + ": " + description;
            }
        }
        AppContext.get().drawLabels(graphics, (char) 3, 240, 3, labels, this.selectedIndex, -1);
    }

    private void paintScrollBox(Graphics graphics, int iconId, int boxWidth, int boxHeight) {
        // The clip is saved so the text can be clipped to its area and the caller's clip restored.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int centerX = AppContext.get().getWidth() >> 1;
        int centerY = AppContext.get().getHeight() >> 1;
        // Box layout: a 3-pixel border and a 24-pixel header, then a 20-pixel arrow bar at top and
        // bottom with 2-pixel gaps, so for 320 high the text area is 320 - 30 - 44 = 246, the same
        // figure update uses.
        int boxX = centerX - (boxWidth >> 1);
        int boxY = centerY - (boxHeight >> 1);
        int innerWidth = boxWidth - 6;
        int innerHeight = boxHeight - 6 - 24;
        int innerY = boxY + 3 + 24;
        int innerX = boxX + 3;
        int textWidth = innerWidth - 4;
        int textHeight = innerHeight - 40 - 4;
        int textY = innerY + 2 + 20 + 2;
        int textX = innerX + 2;
        AppContext.get().drawFrame(graphics, (char) 3, boxX, boxY, boxWidth, boxHeight, iconId);
        graphics.setClip(textX, textY, textWidth, textHeight);
        // The text moves up by the whole-pixel part of scrollOffset and is clipped to the text
        // area.
        AppContext.get().drawWrappedText(graphics, this.titleId, AppContext.get().font, innerWidth - 12, 20, centerX, textY + 2 - (this.scrollOffset >> 8), 17);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        graphics.setColor(22937);
        graphics.drawRect(innerX, innerY, innerWidth, innerHeight);
        int contentHeight = 20 * AppContext.get().lineCount;
        // scroll arrows are only shown when the text does not fit
        if (contentHeight > textHeight) {
            // The bar whose direction is being scrolled, and has room left, gets its two colours
            // swapped; icon 27 marks scrolling up and icon 28 that there is more above.
            if (this.scrollSpeed < 0 && this.scrollOffset > 0) {
                graphics.setColor(8169128);
            }
            graphics.drawRect(innerX, innerY, innerWidth, 20);
            if (this.scrollSpeed < 0 && this.scrollOffset > 0) {
                graphics.setColor(22937);
            } else {
                graphics.setColor(8169128);
            }
            graphics.fillRect(innerX + 1, innerY + 1, innerWidth - 2, 18);
            if (this.scrollSpeed < 0 && this.scrollOffset > 0) {
                AppContext.icons.draw(graphics, 27, 0, centerX, innerY + 10);
            } else if (this.scrollOffset > 0) {
                AppContext.icons.draw(graphics, 28, 0, centerX, innerY + 10);
            }
            // The bottom bar works the same way against the maximum offset; icon 25 marks
            // scrolling down and icon 26 that there is more below. The return keeps icon 26 from
            // being drawn over icon 25.
            if (this.scrollSpeed > 0 && this.scrollOffset < (contentHeight - textHeight) << 8) {
                graphics.setColor(8169128);
            } else {
                graphics.setColor(22937);
            }
            graphics.drawRect(innerX, innerY + innerHeight - 20, innerWidth, 20);
            if (this.scrollSpeed > 0 && this.scrollOffset < (contentHeight - textHeight) << 8) {
                graphics.setColor(22937);
            } else {
                graphics.setColor(8169128);
            }
            graphics.fillRect(innerX + 2, innerY + innerHeight - 20 + 2, innerWidth - 4, 16);
            if (this.scrollSpeed > 0 && this.scrollOffset < (contentHeight - textHeight) << 8) {
                AppContext.icons.draw(graphics, 25, 0, centerX, innerY + innerHeight - 10);
                return;
            }
            if (this.scrollOffset < (contentHeight - textHeight) << 8) {
                AppContext.icons.draw(graphics, 26, 0, centerX, innerY + innerHeight - 10);
            }
        }
    }//paintScrollBox

    public final void handleKey(int flags, int action) {
        // While AppContext is busy, no key is handled.
        if (AppContext.get().busy) {
            return;
        }
        if (this.showingDialog) {
            handleDialogKey(flags, action);
            return;
        }
        switch (this.menuState) {
            case 0:
                if (action == 8) {
                    close();
                } else if (action == 4 || (flags & 4128) != 0) {
                    activateMainItem();
                } else {
                    moveSelection(flags, mainItems.length);
                }
                AppContext.get().clearInput();
                AppContext.get().repaint();
                break;
            case 1:
                if (action == 8) {
                    // Settings are saved before leaving screen 1.
                    AppContext.get().settings.save();
                    goBack();
                    break;
                } else if (action == 4 || (flags & 4128) != 0) {
                    toggleOption(flags, action);
                } else {
                    moveSelection(flags, settingsItems.length);
                }
                break;
            case 2:
                if (action == 1024 || action == 8 || action == 32) {
                    goBack();
                    break;
                } else if (this.variant == 1 && action == 16) {
                    // Only in variant 1 does action 16 hand textValue to AppContext; other keys
                    // scroll the text.
                    AppContext.get().submit(this.textValue);
                    break;
                } else {
                    startScroll(flags);
                }
                break;
            case 3:
                if (action == 8) {
                    goBack();
                    break;
                } else if (action == 4 || (flags & 4128) != 0) {
                    activateOption();
                } else {
                    moveSelection(flags, optionItems.length);
                }
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                // Flag bits 4096 or 32, or action 1024 or 8, go back to the parent row (4 goes to
                // 0, 5 to 8 go to 3); anything else sets or stops scrolling.
                if (!(((flags & 4096) > 0) || ((flags & 32) > 0) || action == 1024 || action == 8)) {
                    startScroll(flags);
                    break;
                }
                goBack();
                break;
            case 9:
                if (action == 8) {
                    goBack();
                } else if (action == 4 || (flags & 4128) != 0) {
                    // The help entry's index is passed on before going back to settings.
                    AppContext.get().select(selectedIndex);
                    goBack();
                } else {
                    moveSelection(flags, helpItems.length);
                }
                AppContext.get().clearInput();
                AppContext.get().repaint();
                break;
            default:
                break;
        }
        // Set after every handled key, including keys on screens with no case.
        AppContext.dirty = true;
    }//handleKey

    private void handleDialogKey(int flags, int action) {
        // Action 16 confirms. Only main entries 1, 2 and 7 and option 16 act on it; other entries
        // leave the dialog open.
        if (action == 16) {
            if (this.menuState == 0) {
                switch (this.mainItems[this.selectedIndex]) {
                    case 1:
                        this.showingDialog = false;
                        this.pendingTarget = 0;
                        // Sets the target for update, which closes the menu and calls setScreen(0,
                        // 7) when it next finds a transition under way.
                        this.pendingSubTarget = 7;

                        AppContext.get().startFade(0, 8, 66);
                        break;
                    case 2:
                        this.showingDialog = false;
                        this.pendingSubTarget = -1;
                        this.pendingTarget = 6;
                        AppContext.get().startFade(0, 8, 66);
                        break;
                    case 7:
                        this.showingDialog = false;
                        AppContext.get().quit();
                        break;
                }
            } else if (this.menuState == 3 && this.optionItems[this.selectedIndex] == 16) {
                this.showingDialog = false;
                this.pendingSubTarget = -1;
                this.pendingTarget = 7;
                AppContext.get().startFade(0, 8, 66);
            }
        } else if (action == 32 || action == 8) {
            this.showingDialog = false;
            AppContext.get().setSoftKeys(this.menuTable[this.menuState][3], this.menuTable[this.menuState][4]);
        }
        AppContext.get().clearInput();
        AppContext.get().repaint();
    }//handleDialogKey

    private void moveSelection(int flags, int count) {
        if ((flags & 8196) > 0) {
            // Wraps in both directions: with count 6, moving up from index 0 gives (0 + 5) % 6 =
            // 5, and moving down from 5 gives 0. 8196 is 8192 | 4 and 16640 is 16384 | 256.
            this.selectedIndex = (this.selectedIndex + count - 1) % count;
            AppContext.get().flushFlags(8196);
        } else if ((flags & 16640) > 0) {
            this.selectedIndex = (this.selectedIndex + 1) % count;
            AppContext.get().flushFlags(16640);
        }
    }//moveSelection

    private void startScroll(int flags) {
        // A key state with neither bit group sets the speed to 0, so scrolling lasts only while
        // one of those bits is present.
        if ((flags & 8196) > 0) {
            this.scrollSpeed = -16;
        } else if ((flags & 16640) > 0) {
            this.scrollSpeed = 16;
        } else {
            this.scrollSpeed = 0;
        }
    }//startScroll

    private void activateOption() {
        // Options 145 to 148 map in order to screens 5 to 8.
        switch (this.optionItems[this.selectedIndex]) {
            case 8:
                goBack();
                break;
            case 16:
                showDialog(100, 110);
                break;
            case 145:
                enterScreen(5);
                break;
            case 146:
                enterScreen(6);
                break;
            case 147:
                enterScreen(7);
                break;
            case 148:
                enterScreen(8);
                break;
        }
    }//activateOption

    private void activateMainItem() {
        switch (this.mainItems[this.selectedIndex]) {
            case 1:
                // The dialog text depends on mode: 27 for 0, 109 for 6, 111 for 7, and nothing
                // while mode is still -1.
                switch (this.mode) {
                    case 0:
                        showDialog(100, 27);
                        break;
                    case 6:
                        showDialog(100, 109);
                        break;
                    case 7:
                        showDialog(100, 111);
                        break;
                }
                break;
            case 2:
                // Ends with text 111 in mode 7 and 27 in any other mode.
                showDialog(100, 27);
                switch (this.mode) {
                    case 0:
                        showDialog(100, 27);
                        break;
                    case 7:
                        showDialog(100, 111);
                        break;
                }
                break;
            case 3:
                enterScreen(1);
                break;
            case 4:
                enterScreen(3);
                break;
            case 5:
                enterScreen(4);
                break;
            case 6:
                enterScreen(2);
                break;
            case 7:
                // Entry 7 asks for confirmation; confirming it makes handleDialogKey call quit.
                showDialog(100, 25);
                break;
            case 9:
                close();
                break;
            case 10:
                break;
        }
    }//activateMainItem

    private void toggleOption(int flags, int action) {
        // Uses the same bits 4096 and 32 and action 4 that handleKey checks before calling here.
        if ((flags & 4096) <= 0 && (flags & 32) <= 0 && action != 4) {
            return;
        }
        if (this.settingsItems[this.selectedIndex] == 14) {
            // Sound is switched in the settings and in the sound player together, and sound 1084
            // plays only when it has just been turned on.
            AppContext.get().settings.soundOn = !AppContext.get().settings.soundOn;
            AppContext.sounds.setSound(AppContext.get().settings.soundOn);
            if (AppContext.get().settings.soundOn) {
                AppContext.sounds.play(1084);
            }
        } else if (this.settingsItems[this.selectedIndex] == 158) {
            AppContext.get().settings.save();
            enterScreen(9);
            // Must follow enterScreen, which resets selectedIndex to 0, so the help list opens at
            // the saved cursor.
            this.selectedIndex = AppContext.get().settings.cursor;
        } else if (this.settingsItems[this.selectedIndex] == 8) {
            AppContext.get().settings.save();
            goBack();
        }
        // Flushed so the same select press does not act again on the next key event.
        AppContext.get().flushFlags(4128);
        AppContext.get().clearInput();
    }// toggleOption

    private void showDialog(int y, int id) {
        this.showingDialog = true;
        this.dialogY = y;
        this.titleId = id;
        // The dialog takes soft keys 16 and 32, the confirm and cancel actions that
        // handleDialogKey checks for.
        AppContext.get().setSoftKeys(16, 32);
        AppContext.get().layoutText(id, AppContext.get().font, 236);
    }//showDialog

    private void enterScreen(int screen) {
        // Every screen starts scrolled to the top with the first entry selected and no pending
        // target; open relies on this to clear the target that close leaves behind.
        AppContext.icons.reset();
        this.scrollOffset = 0;
        this.scrollSpeed = 0;
        this.pendingTarget = -1;
        this.pendingSubTarget = -1;
        this.selectedIndex = 0;
        this.menuState = screen;
        AppContext.get().setSoftKeys(this.menuTable[this.menuState][3], this.menuTable[this.menuState][4]);
        // Only rows with a title (2 and 4 to 8) set titleId and lay out its text; update and
        // paintScrollBox take the content height from AppContext's lineCount.
        if (this.menuTable[this.menuState][5] >= 0) {
            this.titleId = this.menuTable[this.menuState][5];
            AppContext.get().layoutText(this.menuTable[this.menuState][5], AppContext.get().font, 258);
        }
        AppContext.get().repaint();
        AppContext.get().clearInput();
    }//enterScreen

    private void goBack() {
        // Column 0 holds the parent; row 0 has -1, so going back from the main list does nothing.
        int parent = this.menuTable[this.menuState][0];
        if (parent >= 0) {
            enterScreen(parent);
        }
    }//goBack
}//MenuScreen
