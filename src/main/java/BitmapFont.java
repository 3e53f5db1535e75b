/*
 * Draws text from one glyph-sheet Image and measures the same text so callers can align it. The
 * sheet is read either as a monospaced grid of equal cells or as a table of per-glyph x, y and
 * width entries. drawString and drawChars first shift x with alignStringX or alignCharsX, then
 * walk the characters and hand each one to drawCharAligned. That method clips to one glyph box and
 * calls drawChar, which blits the whole sheet offset so only that glyph shows; characters outside
 * the range go down the fallback chain for both drawing and width.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    private int kind;           // 0 = monospaced grid, 1 = variable-width table
    private Image image;
    public int cellHeight;      // glyph height (stored doubled)
    public int spacing;         // horizontal gap between glyphs
    public BitmapFont fallback; // used when a glyph is missing

    private int cellWidth;      // monospaced: glyph width (doubled)
    private int columns;        // monospaced: grid columns
    private boolean kerning;    // table: apply kerning rules
    /**
     * Values are in the sheet's own units and are multiplied by two wherever they are used,
     * matching the doubled cell sizes.
     */
    private int[][] glyphOffsets; // table: per-glyph {x, y, w}
    private char firstChar;     // first codepoint
    private int glyphRange;     // highest accepted glyph index

    /**
     * Builds a grid font; cellHeight and cellWidth are given in sheet units and doubled by the
     * constructor, and columns is the number of cells per sheet row used to turn a glyph index
     * into a cell.
     */
    public static final BitmapFont create(Image image, int cellHeight, int spacing,
                                          char firstChar, int glyphRange,
                                          int cellWidth, int columns) {
        return new BitmapFont(0, image, cellHeight, spacing, firstChar, glyphRange,
                                              cellWidth, columns, null, false);
    }

    /**
     * Builds a table font; glyphOffsets needs one {x, y, w} row for every glyph index from 0 to
     * glyphRange, since drawChar and charWidth index it without a check.
     */
    public static final BitmapFont createTable(Image image, int cellHeight, int spacing,
                                                char firstChar, int glyphRange,
                                                int[][] glyphOffsets, boolean kerning) {
        return new BitmapFont(1, image, cellHeight, spacing, firstChar, glyphRange,
                                              -1, -1, glyphOffsets, kerning);
    }

    private BitmapFont(int kind, Image image, int cellHeight, int spacing,
                       char firstChar, int glyphRange,
                       int cellWidth, int columns,
                       int[][] glyphOffsets, boolean kerning) {
        this.kind = kind;
        this.image = image;
        // Doubled once here; every later use of the height (clipping, vertical anchoring, grid
        // rows) relies on the doubled value.
        this.cellHeight = cellHeight * 2;
        this.spacing = spacing;
        if (this.kind == 0 || this.kind == 1) {
            this.firstChar = firstChar;
            this.glyphRange = glyphRange;
        }
        switch (this.kind) {
            // A grid font falls through, so it also stores the passed glyphOffsets and kerning,
            // which create sets to null and false.
            case 0:
                this.cellWidth = cellWidth * 2;
                this.columns = columns;
                // fall through
            case 1:
                this.glyphOffsets = glyphOffsets;
                this.kerning = kerning;
                break;
        }
    }

    /**
     * Returns before measuring when the text is empty. In table mode a character with no glyph
     * here or in any fallback has width 0, so it advances the cursor by spacing alone.
     */
    public final void drawString(Graphics graphics, String text, int x, int y, int anchor) {
        int length = text.length();
        if (length == 0) {
            return;
        }
        int cursorX = alignStringX(text, x, anchor);
        switch (kind) {
            case 0: {
                // Grid glyphs sit at fixed steps: with cellWidth 16 and spacing 2, glyph i starts
                // at cursorX + 18 * i.
                int step = cellWidth + spacing;
                for (int i = 0; i < length; i++) {
                    drawCharAligned(graphics, text.charAt(i), cursorX + i * step, y, anchor);
                }
                return;
            }
            case 1: {
                // kern holds the adjustment for the pair (previous, current); it shifts where the
                // glyph is drawn and is also added to the advance.
                int kern = 0;
                for (int i = 0; i < length; i++) {
                    char ch = text.charAt(i);
                    if (i > 0) {
                        // With kerning on, "AV" gives kerningAdjust('A', 'V') = -2, so V is drawn
                        // two pixels left of its plain position.
                        kern = kerning ? kerningAdjust(text.charAt(i - 1), ch) : 0;
                    }
                    drawCharAligned(graphics, ch, cursorX + kern, y, anchor);
                    cursorX += charWidth(ch) + kern + spacing;
                }
                return;
            }
        }
    }

    public final void drawChars(Graphics graphics, char[] chars, int offset, int count,
                                int x, int y, int anchor) {
        // available is count cut short at the first '\0' or at the array end, so a fixed buffer
        // can be drawn with a count larger than its text.
        int available = countAvailable(chars, offset, count);
        // Drawing starts at index 0 when offset is negative.
        int pos = offset >= 0 ? offset : 0;
        // Alignment measures the same clipped range that the loop draws, so right or centred text
        // lines up with what actually appears.
        int cursorX = alignCharsX(chars, pos, available, x, anchor);
        switch (kind) {
            case 0: {
                int step = cellWidth + spacing;
                for (int i = 0; i < available; i++, pos++) {
                    drawCharAligned(graphics, chars[pos], cursorX + i * step, y, anchor);
                }
                return;
            }
            case 1: {
                int kern = 0;
                for (int i = 0; i < available; i++, pos++) {
                    char ch = chars[pos];
                    if (i > 0) {
                        kern = kerning ? kerningAdjust(chars[pos - 1], ch) : 0;
                    }
                    drawCharAligned(graphics, ch, cursorX + kern, y, anchor);
                    cursorX += charWidth(ch) + kern + spacing;
                }
                return;
            }
        }
    }

    /**
     * Draws with no clipping of its own; drawCharAligned sets the clip first so only one glyph
     * shows. An out-of-range character draws nothing here and does not consult the fallback.
     */
    public final void drawChar(Graphics graphics, char c, int x, int y) {
        switch (kind) {
            case 0: {
                int index = glyphIndex(c);
                if (index < 0) {
                    return;
                }
                int col = index % columns, row = index / columns;
                // The whole sheet is drawn shifted so the wanted cell lands at x,y; with 16
                // columns, index 35 is col 3, row 2, so the sheet moves left 3 cells and up 2.
                graphics.drawImage(image, x - cellWidth * col, y - cellHeight * row, Graphics.TOP | Graphics.LEFT);
                return;
            }
            case 1: {
                int index = glyphIndex(c);
                if (index < 0) {
                    return;
                }
                // Table entries give the glyph's top-left corner in the sheet, doubled here, and
                // the sheet is shifted by that amount to put the glyph at x,y.
                graphics.drawImage(image, x - 2 * glyphOffsets[index][0], y - 2 * glyphOffsets[index][1], Graphics.TOP | Graphics.LEFT);
                return;
            }
        }
    }

    /**
     * Width is in the same doubled units as cellWidth; a missing glyph is looked up recursively
     * through the fallback chain and yields 0 when the chain ends.
     */
    public final int charWidth(char c) {
        if (hasGlyph(c)) {
            switch (kind) {
                case 0: {
                    return cellWidth;
                }
                case 1: {
                    return 2 * glyphOffsets[glyphIndex(c)][2];
                }
                default: {
                    return 0;
                }
            }
        }
        if (fallback != null) {
            return fallback.charWidth(c);
        }
        return 0;
    }

    private int glyphIndex(char c) {
        int i = c - firstChar;
        // map lowercase to uppercase when range allows
        if (c >= 'a' && c <= 'z'
                && firstChar <= 'A' && firstChar + glyphRange < 'z') {
            // With firstChar ' ' and glyphRange 63 the sheet covers codes 32 to 95; 'a' gives 65,
            // minus 32 is 33, which is the index of 'A'.
            i -= 32;
        }
        // glyphRange is inclusive: load passes the glyph count less one.
        return (i >= 0 && i <= glyphRange) ? i : -1;
    }

    private boolean hasGlyph(char c) {
        return glyphIndex(c) != -1;
    }

    /**
     * The result excludes trailing spacing: each glyph adds its width, kern and spacing, and one
     * spacing is taken off at the end.
     */
    public final int stringWidth(String text) {
        switch (kind) {
            case 0: {
                // Three characters with cellWidth 16 and spacing 2 give 3 * 18 - 2 = 52.
                return text.length() * (cellWidth + spacing) - spacing;
            }
            case 1: {
                int length = text.length(), width = 0;
                if (length == 0) {
                    return 0;
                }
                int kern = 0;
                for (int i = 0; i < length; i++) {
                    char ch = text.charAt(i);
                    if (i > 0) {
                        kern = kerning ? kerningAdjust(text.charAt(i - 1), ch) : 0;
                    }
                    width += charWidth(ch) + kern + spacing;
                }
                return width - spacing;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Measures the range exactly as given, without the '\0' cut of countAvailable; drawChars
     * passes it a count that is already clipped.
     */
    public final int charsWidth(char[] chars, int offset, int count) {
        switch (kind) {
            case 0: {
                return count * (cellWidth + spacing) - spacing;
            }
            case 1: {
                int width = 0;
                if (count == 0) {
                    return 0;
                }
                int kern = 0;
                for (int i = 0; i < count; i++, offset++) {
                    char ch = chars[offset];
                    if (i > 0) {
                        kern = kerning ? kerningAdjust(chars[offset - 1], ch) : 0;
                    }
                    width += charWidth(ch) + kern + spacing;
                }
                return width - spacing;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * The current clip is saved before it is narrowed to the glyph box and restored on both paths,
     * so consecutive glyphs do not clip each other away.
     */
    public final void drawCharAligned(Graphics graphics, char c, int x, int y, int anchor) {
        if (hasGlyph(c)) {
            // honor anchor: vertical center / bottom
            int cx = graphics.getClipX();
            int cy = graphics.getClipY();
            int cw = graphics.getClipWidth();
            int ch = graphics.getClipHeight();
            // With no vertical bit y is taken as the top. Horizontal alignment is done once for
            // the whole string by alignStringX or alignCharsX.
            if ((anchor & Graphics.VCENTER) != 0) {
                // cellHeight holds the doubled height, so shifting by half of it centres the glyph
                // on y.
                y -= cellHeight >> 1;       // vertical center
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                y -= cellHeight;            // bottom
            }
            // clipRect intersects with the existing clip, so a glyph wholly outside the visible
            // area leaves an empty clip and is skipped.
            graphics.clipRect(x, y, charWidth(c), cellHeight);
            if (graphics.getClipWidth() > 0 && graphics.getClipHeight() > 0) {
                drawChar(graphics, c, x, y);
                graphics.setClip(cx, cy, cw, ch);
                return;
            }
            graphics.setClip(cx, cy, cw, ch);
            return;
        }
        // A missing glyph is drawn by the fallback using its own cell height and anchor handling.
        if (fallback != null) {
            fallback.drawCharAligned(graphics, c, x, y, anchor);
        }
    }

    /**
     * Example: with a 10-char array, offset 2, count 20 and chars[5] == 0, the loop stops at n =
     * 3, count becomes 3, and 5 < 10 so 3 is returned.
     */
    public final int countAvailable(char[] chars, int offset, int count) {
        // stop at '\0' or end
        int n = 0;
        while (n < count && offset + n < chars.length && chars[offset + n] != 0) {
            n++;
        }
        if (n < count) {
            count = n;
        }
        return (offset + count < chars.length) ? count : chars.length - offset;
    }

    /**
     * RIGHT is tested before HCENTER, so an anchor with both bits is right-aligned. A width of 40
     * with HCENTER at x 100 starts the text at 80.
     */
    public final int alignStringX(String text, int x, int anchor) {
        // Centering shifts by half the measured width.
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(text);           // right
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(text) >> 1;      // h-center
        }
        return x;
    }

    /**
     * Same rule as alignStringX, measured over count characters starting at offset.
     */
    public final int alignCharsX(char[] chars, int offset, int count, int x, int anchor) {
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= charsWidth(chars, offset, count);
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= charsWidth(chars, offset, count) >> 1;
        }
        return x;
    }

    /**
     * Returns a negative pixel shift for a fixed list of letter pairs and 0 otherwise; 'A' then
     * 'T' gives -2, and 'T' then '.' gives -1. Each inner switch returns on every branch, so the
     * outer cases never fall into one another.
     */
    public final int kerningAdjust(char prev, char next) {
        // monospaced fonts get no kerning
        if (kind == 0) {
            return 0;
        }
        switch (prev) {
            case 'T':
            case 'V':
            case 'W':
            case 'Y':
            case 't':
            case 'v':
            case 'w':
            case 'y':
                switch (next) {
                    case ',':
                    case '.':
                    case 'A':
                    case 'J':
                    case 'a':
                    case 'j':
                        return -1;
                    default:
                        return 0;
                }
            case 'A':
            case 'L':
            case 'a':
            case 'l':
                switch (next) {
                    case 'T':
                    case 'V':
                    case 'Y':
                    case 't':
                    case 'v':
                    case 'y':
                        return -2;
                    case 'W':
                    case 'w':
                        return -1;
                    default:
                        return 0;
                }
        }
        return 0;
    }

    // load a font asset from the archive
    public static final BitmapFont load(AssetArchive archive, int fontId, int spacing) {
        // Kerning is off; loadKerned is the same except that the caller chooses kerning.
        return loadFull(archive, fontId, spacing, new int[]{0, 0, 0, 0}, false);
    }

    public static final BitmapFont loadKerned(AssetArchive archive, int fontId, int spacing, boolean kerning) {
        return loadFull(archive, fontId, spacing, new int[]{0, 0, 0, 0}, kerning);
    }

    /**
     * Header layout, with every 16-bit value little-endian: image id, type and cell height, then
     * one byte for the first character and a 16-bit glyph count. Type 0 continues with cell width
     * and columns; type 1 continues with glyphCount triples of x, y and width. Any IOException
     * gives null, and the stream is closed in every case.
     */
    public static final BitmapFont loadFull(AssetArchive archive, int fontId, int spacing,
                                             int[] extra, boolean kerning) {
        InputStream in = null;
        try {
            in = archive.openStream(fontId);
            int imageId = in.read() & 0xFF | (in.read() & 0xFF) << 8;
            int type = in.read() & 0xFF | (in.read() & 0xFF) << 8;
            int cellHeight = in.read() & 0xFF | (in.read() & 0xFF) << 8;
            Image image = archive.loadImage(imageId);
            // A type other than 0 or 1 returns null before the rest of the header is read.
            if (type != 0 && type != 1) {
                return null;
            }
            char firstChar = (char) (in.read() & 0xFF);
            int glyphCount = in.read() & 0xFF | (in.read() & 0xFF) << 8;
            BitmapFont font;
            switch (type) {
                case 0: {
                    int cellW = in.read() & 0xFF | (in.read() & 0xFF) << 8;
                    int cols = in.read() & 0xFF | (in.read() & 0xFF) << 8;
                    return create(image, cellHeight, spacing, firstChar, glyphCount - 1, cellW, cols);
                }
                case 1: {
                    // One row per glyph, read in x, y, w order to match how glyphOffsets is
                    // indexed.
                    int[][] offsets = new int[glyphCount][3];
                    for (int i = 0; i < glyphCount; i++) {
                        for (int j = 0; j < 3; j++) {
                            offsets[i][j] = in.read() & 0xFF | (in.read() & 0xFF) << 8;
                        }
                    }
                    font = createTable(image, cellHeight, spacing, firstChar, glyphCount - 1, offsets, kerning);
                    break;
                }
                default: {
                    return null;
                }
            }
            return font;
        } catch (IOException e) {
            return null;
        } finally {
            // Close failures are ignored, so they cannot replace the result already chosen.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
