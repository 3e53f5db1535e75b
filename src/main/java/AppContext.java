import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.World;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas and hub: the frame loop, the input, the screens and the fades between them,
 * the text table and fonts, the sprites, sounds and the data kept in the record stores.
 */
public final class AppContext extends Canvas implements Runnable {
    // key bits of the held-key mask: 0-9 the digits, then these
    private static final int[] KEY_CODES = {Canvas.KEY_STAR, Canvas.KEY_POUND, -5, -1, -2, -3, -4, -6, -7, -8};
    /**
     * Sleep after each frame; with the frame's own work this gives at most about 25 frames a
     * second.
     */
    private static final int FRAME_TIME = 40;

    private static AppContext instance;

    public static boolean dirty;
    public static boolean abortRequested;
    public static SpriteBank sprites;
    public static SpriteBank icons;
    public static SoundPlayer sounds;
    public static AssetArchive resources;
    public static Random random = new Random();
    public static RecordLoader carRecords;
    public static SceneDataLoader carIndex;
    private static CarView leftCar;
    private static CarView rightCar;

    public boolean active;
    public boolean busy;
    public boolean exitRequested;
    public boolean hudVisible;
    public int titleMode = -1;
    public int leftSoftKey = -1;
    public int rightSoftKey = -1;
    public int lineCount;
    public RaceState raceState;
    public MenuScreen menu;
    public Settings settings;
    public Session session;
    public Stats stats;
    public BitmapFont font;
    public BitmapFont textFont;
    public BitmapFont digitFont;
    public BitmapFont smallFont;
    public BitmapFont bigFont;

    private final MIDlet midlet;
    private GameLoop screen;
    private int screenId;
    private int keys;
    private int taps; // keys pressed since the last frame, held or not
    private int action = -1;
    private String[] texts;
    private final char[][] lines = new char[248][85];
    private int laidOutId = -1;
    private int fadeColor;
    private int fadeSteps;
    private int fadeLevel;
    private int fadeDirection;
    private boolean pending;
    private int[] fadeRows;

    public AppContext(MIDlet midlet) {
        this.midlet = midlet;
        instance = this;
        setFullScreenMode(true);
        resources = new AssetArchive();
        texts = readTexts(1002);
        font = BitmapFont.load(resources, 50, 0);
        textFont = BitmapFont.load(resources, 51, 0);
        digitFont = BitmapFont.load(resources, 52, 0);
        smallFont = BitmapFont.load(resources, 53, 0);
        bigFont = BitmapFont.load(resources, 54, 0);
        settings = new Settings();
        session = new Session();
        stats = new Stats();
        sprites = new SpriteBank();
        icons = new SpriteBank();
        for (int id = 25; id <= 28; id++) {
            icons.load(resources, id);
        }
        sounds = new SoundPlayer(resources, settings.soundOn);
        carRecords = new RecordLoader();
        carIndex = new SceneDataLoader();
        try {
            carRecords.load(resources.openStream(1004));
            carIndex.load(resources.openStream(1005));
        } catch (IOException e) {
            // the jar always holds both
        }
        menu = new MenuScreen();
        menu.configure(0, null, midlet.getAppProperty("MIDlet-Version"), false);
    }

    public static AppContext get() {
        return instance;
    }

    public static void setDirty(boolean value) {
        dirty = value;
    }

    // starts the title screen and the frame loop
    public final void start() {
        setScreen(0, -1);
        new Thread(this).start();
    }

    public final void run() {
        long last = System.currentTimeMillis();
        while (!exitRequested) {
            long now = System.currentTimeMillis();
            // The time step is capped at 100 ms, so a long stall moves nothing further than a
            // normal slow frame would.
            step(Math.min(now - last, 100L));
            last = now;
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(FRAME_TIME);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    // one frame: the input and the time go to the open menu, or else to the running screen
    final void step(long dt) {
        // Action and taps are copied and then cleared before dispatch. A key arriving while the
        // frame runs therefore counts in the next frame. A key pressed and released within one
        // frame still shows in held through taps.
        int input = action;
        int held = keys | taps;
        action = -1;
        taps = 0;
        if (menu.active) {
            menu.handleKey(held, input);
            menu.update(dt);
        } else if (screen != null && screen.running) {
            screen.onInput(held, input);
            screen.tick(dt);
        }
        // A fade-out counts up to fadeSteps and then holds with pending set until finishTransition
        // reverses it. A fade-in counts down, and busy clears when it reaches 0.
        if (fadeDirection > 0 && ++fadeLevel >= fadeSteps) {
            fadeLevel = fadeSteps;
            fadeDirection = 0;
            pending = true;
        } else if (fadeDirection < 0 && --fadeLevel <= 0) {
            fadeLevel = 0;
            fadeDirection = 0;
            busy = false;
        }
    }

    public final GameLoop getScreen() {
        return screen;
    }

    protected final void paint(Graphics g) {
        if (screen == null) {
            return;
        }
        // Until the screen runs, a bar shows loadProgress percent. For example, width 240 at 50
        // fills (240 - 84) * 50 / 100 = 78 pixels.
        if (!screen.running) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0x7CA6A8);
            g.drawRect(40, getHeight() / 2 - 6, getWidth() - 80, 12);
            g.fillRect(42, getHeight() / 2 - 4, (getWidth() - 84) * screen.loadProgress / 100, 9);
            return;
        }
        screen.render(g);
        if (menu.active) {
            menu.paint(g);
        }
    }

    protected final void keyPressed(int keyCode) {
        // Bits 0-9 are the digits, then star 10, pound 11, and so on up to -8 at 19. For example,
        // -6 maps to bit 17.
        int bit = bitOf(keyCode);
        if (bit >= 0) {
            keys |= 1 << bit;
            taps |= 1 << bit;
        }
        // The soft keys also set their bits, but their action is the code chosen by setSoftKeys;
        // -8 always sends 8.
        if (keyCode == -6) {
            action = leftSoftKey;
        } else if (keyCode == -7) {
            action = rightSoftKey;
        } else if (keyCode == -8) {
            action = 8;
        }
    }

    protected final void keyReleased(int keyCode) {
        int bit = bitOf(keyCode);
        if (bit >= 0) {
            keys &= ~(1 << bit);
        }
    }

    private static int bitOf(int keyCode) {
        if (keyCode >= '0' && keyCode <= '9') {
            return keyCode - '0';
        }
        for (int i = 0; i < KEY_CODES.length; i++) {
            if (KEY_CODES[i] == keyCode) {
                return 10 + i;
            }
        }
        return -1;
    }

    // a handled key acts once: its bits stay clear until it is pressed again
    public final void flushFlags(int keyMask) {
        keys &= ~keyMask;
        taps &= ~keyMask;
    }

    public final void clearKeys() {
        keys = 0;
        taps = 0;
    }

    public final void clearAction() {
        action = -1;
    }

    // after a key has acted: the action and the held keys, so that it acts once per press
    public final void clearInput() {
        clearAction();
        clearKeys();
    }

    // the action codes that the left and right soft keys send; -1 sends none
    public final void setSoftKeys(int left, int right) {
        leftSoftKey = left;
        rightSoftKey = right;
    }

    /**
     * A fade of the colour over the screen in the given number of frames. Mode 66 fades out and
     * holds until the screen has taken the pending switch, then clears; 65 is a flash that only
     * clears. busy stays true until the fade is gone.
     */
    public final void startFade(int color, int steps, int mode) {
        fadeColor = color;
        // Steps is at least 1, so the alpha division in drawOverlay never divides by zero.
        fadeSteps = Math.max(1, steps);
        busy = true;
        pending = false;
        if (mode == 66) {
            fadeLevel = 0;
            fadeDirection = 1;
        } else {
            // Any mode but 66 starts fully covered and fades in.
            fadeLevel = fadeSteps;
            fadeDirection = -1;
        }
    }

    public final boolean isTransitioning() {
        return pending;
    }

    public final void finishTransition() {
        pending = false;
        // Turns the held fade-out into a fade-in.
        fadeDirection = -1;
    }

    /**
     * Leaves the current screen for screen id: 1 is the race, 0 the title and car selection,
     * which starts in mode arg (or the mode it left, when arg is -1); the menu's targets 6 and 7
     * have no screen of their own and go to 0, on the title unless arg names a mode.
     */
    public final void setScreen(int id, int arg) {
        // Unsaved stats are written before the old screen's onLeave runs.
        if (stats.needsSave) {
            stats.save();
        }
        if (screen != null) {
            screen.onLeave();
        }
        if (id == 1) {
            screenId = 1;
            screen = new RaceScreen();
            screen.start(-1);
            return;
        }
        screenId = 0;
        // A target other than 0 or 1 with arg -1 opens title mode 0. Only id 0 with -1 keeps the
        // last mode, which is still -1 on the first start.
        if (id != 0 && arg == -1) {
            arg = 0;
        }
        if (arg != -1) {
            titleMode = arg;
        }
        screen = new TitleScreen();
        screen.start(titleMode);
    }

    // the title is the root: every other screen and mode returns to it
    public final void popScreen() {
        setScreen(0, 0);
    }

    // the menu of the race, or of the title and car selection
    public final void openMenu() {
        if (!menu.active) {
            menu.setMode(screenId == 1 ? 6 : 7);
            menu.open();
        }
    }

    public final void quit() {
        exitRequested = true;
        // exitRequested ends the frame loop after the current frame, and isLoadAborted reports it
        // to loaders.
        midlet.notifyDestroyed();
    }

    public final boolean isLoadAborted() {
        return exitRequested;
    }

    // the HUD bars, the result panel and the backdrop, which no screen loads itself
    public final void loadHud() {
        sprites.load(resources, 33);
        sprites.load(resources, 39);
    }

    public final void loadCourse() {
        sprites.load(resources, 0);
    }

    // a career goes on to its next race; a plain race does not
    public final boolean hasMoreRounds() {
        return raceState != null && raceState.mode != 0;
    }

    public final void select(int index) {
        settings.cursor = index;
        settings.save();
    }

    // the text of the menu's link entry opens on the phone
    public final void submit(String text) {
        try {
            midlet.platformRequest(text);
        } catch (Exception e) {
            // a phone without a browser ignores it
        }
    }

    public static CarView acquireLeftCar() {
        if (leftCar == null) {
            leftCar = new CarView();
        }
        return leftCar;
    }

    public static CarView acquireRightCar() {
        if (rightCar == null) {
            rightCar = new CarView();
        }
        return rightCar;
    }

    public static Sprite3D createSprite(World world, Image2D image, boolean scaled, boolean depthTest, int blending) {
        CompositingMode mode = new CompositingMode();
        mode.setBlending(blending);
        mode.setDepthTestEnable(depthTest);
        Appearance appearance = new Appearance();
        appearance.setCompositingMode(mode);
        Sprite3D sprite = new Sprite3D(scaled, image, appearance);
        world.addChild(sprite);
        return sprite;
    }

    public static void setupWorld(World world, boolean colorClear, boolean depthClear) {
        Background background = new Background();
        background.setColorClearEnable(colorClear);
        background.setDepthClearEnable(depthClear);
        world.setBackground(background);
    }

    // the race camera looks at the middle of the two racers from behind, further as they part
    public static void setCameraFocus(boolean snap, CarView a, CarView b, CameraAnimator anim) {
        // Positions are 16.16. For racers 4.0 apart in x only, spread is 4.0, so the eye sits 7.0
        // up and 14.0 behind midY. It looks at height 1.0.
        int midX = (a.getX() + b.getX()) / 2;
        int midY = (a.getY() + b.getY()) / 2;
        int spread = Math.abs(a.getX() - b.getX()) + Math.abs(a.getY() - b.getY());
        int eyeY = (6 << 16) + spread / 4;
        int eyeZ = midY + (12 << 16) + spread / 2;
        if (snap) {
            anim.snapTo(midX, eyeY, eyeZ, midX, 65536, midY);
        } else {
            anim.moveTo(midX, eyeY, eyeZ, midX, 65536, midY, 300L, 300L);
        }
    }

    // a time below zero shows 0:00
    public static String formatTime(long millis) {
        // 75300 ms gives 75 s, shown as "1:15"; 65000 gives "1:05".
        long seconds = Math.max(0L, millis) / 1000L;
        long rest = seconds % 60L;
        return (seconds / 60L) + (rest < 10L ? ":0" : ":") + rest;
    }

    // ---- text ----

    private String[] readTexts(int id) {
        Vector list = new Vector();
        try {
            InputStreamReader in = new InputStreamReader(resources.openStream(id), "UTF-8");
            StringBuffer line = new StringBuffer();
            // Text ids count lines of the table from 0, and each '\n' ends one entry.
            for (int c = in.read(); c >= 0; c = in.read()) {
                if (c == '\n') {
                    list.addElement(line.toString());
                    line.setLength(0);
                } else {
                    line.append((char) c);
                }
            }
            in.close();
        } catch (IOException e) {
            // no table leaves every text empty
        }
        String[] result = new String[list.size()];
        list.copyInto(result);
        return result;
    }

    public final String getText(int id) {
        // An id outside the table draws as empty text.
        return id >= 0 && id < texts.length ? texts[id] : "";
    }

    /**
     * Lays text out in lines no wider than width, breaking at spaces where it can; the lines stay
     * in the line buffer, lineCount of them, for the draw calls.
     */
    public final void layoutChars(char[] text, int offset, int length, BitmapFont font, int width) {
        // laidOutId is cleared so the next drawWrappedText lays out again; layoutText sets it
        // afterwards.
        laidOutId = -1;
        lineCount = 0;
        int end = offset + length;
        int start = offset;
        // Layout stops at 248 lines, and any further text is not kept.
        while (start < end && lineCount < lines.length) {
            int stop = start;
            int space = -1;
            // A row holds at most 84 characters plus the 0 terminator in its 85 slots.
            while (stop < end && text[stop] != '\n' && stop - start < 84
                    && font.charsWidth(text, start, stop - start + 1) <= width) {
                if (text[stop] == ' ') {
                    space = stop;
                }
                stop++;
            }
            // An overflowing line breaks at its last space after the start. If not even one
            // character fits, one is taken anyway so the loop always advances.
            if (stop < end && text[stop] != '\n' && space > start) {
                stop = space;
            } else if (stop == start && text[stop] != '\n') {
                stop++;
            }
            char[] line = lines[lineCount++];
            System.arraycopy(text, start, line, 0, stop - start);
            line[stop - start] = 0;
            // The space or newline at a break is skipped, so the next line does not start with it.
            start = stop < end && (text[stop] == ' ' || text[stop] == '\n') ? stop + 1 : stop;
        }
    }

    public final void layoutText(int id, BitmapFont font, int width) {
        String text = getText(id);
        layoutChars(text.toCharArray(), 0, text.length(), font, width);
        laidOutId = id;
    }

    public final void captureBuffer(char[][] copy) {
        for (int i = 0; i < lineCount; i++) {
            System.arraycopy(lines[i], 0, copy[i], 0, lines[i].length);
        }
    }

    public final void restoreBuffer(char[][] copy, int lineCount) {
        // A negative count restores no lines. laidOutId is cleared because the buffer no longer
        // matches a text id.
        this.lineCount = Math.max(0, lineCount);
        laidOutId = -1;
        for (int i = 0; i < this.lineCount; i++) {
            System.arraycopy(copy[i], 0, lines[i], 0, lines[i].length);
        }
    }

    // the first n laid-out lines (all of them for -1), as a block placed by the anchor
    public final void drawFontLine(Graphics g, BitmapFont font, int n, int x, int y, int anchor) {
        // For 3 lines with BOTTOM at y 300 and cellHeight 14, each line is 16 high, so the block
        // starts at 252.
        int shown = n < 0 || n > lineCount ? lineCount : n;
        int height = font.cellHeight + 2;
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= shown * height;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= shown * height / 2;
        }
        // The vertical anchor has been applied to y here; each line is then drawn from its top.
        drawLines(g, font, shown, height, x, y, anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT));
    }

    private void drawLines(Graphics g, BitmapFont font, int shown, int lineHeight, int x, int y, int anchor) {
        for (int i = 0; i < shown; i++) {
            font.drawChars(g, lines[i], 0, lines[i].length, x, y + i * lineHeight, anchor | Graphics.TOP);
        }
    }

    public final void drawWrappedText(Graphics g, int textId, BitmapFont font, int width, int lineHeight, int x, int y, int anchor) {
        if (textId != laidOutId) {
            layoutText(textId, font, width);
        }
        drawLines(g, font, lineCount, lineHeight, x, y, anchor & ~Graphics.TOP);
    }

    public final void drawText(Graphics g, int textId, BitmapFont font, int x, int y, int anchor) {
        font.drawString(g, getText(textId), x, y, anchor);
    }

    public final void drawHighlight(Graphics g, int x, int y, int width, int d) {
        g.setColor(0x7CA6A8);
        g.fillRect(x, y, width, 28 + d);
    }

    /**
     * A framed box with a 3-pixel border and a 24-pixel header showing the title text; style 0 is
     * a dialog, the others menus and lists.
     */
    public final void drawFrame(Graphics g, char style, int x, int y, int width, int height, int titleId) {
        g.setColor(style == 0 ? 0xA30200 : 0x005999);
        g.fillRect(x, y, width, height);
        g.setColor(0);
        g.fillRect(x + 3, y + 27, width - 6, height - 30);
        if (titleId >= 0) {
            drawText(g, titleId, font, x + width / 2, y + 4, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public final void drawList(Graphics g, char style, int width, int titleId, int[] itemIds, int selected, int textId) {
        String[] labels = null;
        if (itemIds != null) {
            labels = new String[itemIds.length];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = getText(itemIds[i]);
            }
        }
        drawLabels(g, style, width, titleId, labels, selected, textId);
    }

    /**
     * A box centred on the screen: the title, then the laid-out text (a dialog, or when textId is
     * given) and the entries, the selected one highlighted.
     */
    public final void drawLabels(Graphics g, char style, int width, int titleId, String[] labels, int selected, int textId) {
        if (textId >= 0 && textId != laidOutId) {
            layoutText(textId, font, width - 4);
        }
        // Text lines show in a dialog with no entries, or when textId is given; entries without a
        // textId show none.
        int body = labels == null || textId >= 0 ? lineCount : 0;
        int rows = labels == null ? 0 : labels.length;
        // 27 for the header, 8 of padding, 20 per text line and 24 per entry. For example, 2 lines
        // and 3 entries give 147.
        int height = 27 + 8 + body * 20 + rows * 24;
        int x = (getWidth() - width) / 2;
        int y = (getHeight() - height) / 2;
        drawFrame(g, style, x, y, width, height, titleId);
        int top = y + 31;
        drawLines(g, font, body, 20, getWidth() / 2, top, Graphics.HCENTER);
        top += body * 20;
        for (int i = 0; i < rows; i++) {
            if (i == selected) {
                g.setColor(0x7CA6A8);
                g.fillRect(x + 6, top + i * 24, width - 12, 22);
            }
            font.drawString(g, labels[i], getWidth() / 2, top + i * 24 + 3, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Drawn last in a frame: the labels of the two soft keys and the fade.
     */
    public final void drawOverlay(Graphics g) {
        int bottom = getHeight() - 2;
        if (leftSoftKey >= 0) {
            drawText(g, labelOf(leftSoftKey), font, 2, bottom, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (rightSoftKey >= 0) {
            drawText(g, labelOf(rightSoftKey), font, getWidth() - 2, bottom, Graphics.BOTTOM | Graphics.RIGHT);
        }
        if (fadeLevel > 0) {
            int width = getWidth();
            // One 8-row buffer is reused and drawn in bands to bound memory. It is remade only
            // when the width changes.
            if (fadeRows == null || fadeRows.length != width * 8) {
                fadeRows = new int[width * 8];
            }
            // Alpha grows with the level; level 5 of 10 gives 127 in the top byte over the fade
            // colour.
            int color = (255 * fadeLevel / fadeSteps) << 24 | fadeColor & 0xFFFFFF;
            for (int i = 0; i < fadeRows.length; i++) {
                fadeRows[i] = color;
            }
            for (int y = 0; y < getHeight(); y += 8) {
                // The last band is cut to the rows left at the bottom.
                g.drawRGB(fadeRows, 0, width, 0, y, width, Math.min(8, getHeight() - y), true);
            }
        }
    }

    // the text of a soft-key action code
    private static int labelOf(int action) {
        // Maps an action code to its text id; any other code shows text 8.
        switch (action) {
            case 2:
                return 13;
            case 4:
                return 10;
            case 16:
                return 11;
            case 32:
                return 12;
            case 64:
                return 117;
            default:
                return 8;
        }
    }

    // ---- record stores ----

    // the first record of the store, or null when there is none
    static DataInputStream readStore(String name) {
        try {
            // The store is created when missing, and it is closed in finally even when reading
            // fails.
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                if (store.getNumRecords() > 0) {
                    // Record ids start at 1, so this is the first record added.
                    return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // nothing stored yet
        }
        return null;
    }

    static void writeStore(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                // Each store keeps one record, which is overwritten in place.
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // a full store keeps the old record
        }
    }
}
