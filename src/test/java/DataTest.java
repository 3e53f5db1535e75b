/*
 * JUnit checks of the font, car record and scene data loaders, run against AppContext.resources
 * after Phone.boot and against hand-built data. They cover glyph measuring with and without
 * kerning, parsing the car records and scene parts under ids 1004 and 1005, that record entries
 * come back as copies, and that both loaders parse streams whose bulk reads return at most 50
 * bytes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class DataTest {

    @Test
    public void gridFontsMeasureInDoubledCellsWithSpacingBetweenGlyphs() throws Exception {
        Phone.boot();
        BitmapFont font = BitmapFont.load(AppContext.resources, 50, 2);
        assertEquals(16, font.cellHeight);
        assertEquals(10, font.charWidth('A'));
        // Three glyphs of width 10 plus a spacing of 2 between each neighbouring pair: 30 + 4 =
        // 34.
        assertEquals(3 * 10 + 2 * 2, font.stringWidth("ABC"));
        assertEquals(font.stringWidth("AB"), font.charsWidth("AB".toCharArray(), 0, 2));
        assertEquals(0, font.kerningAdjust('A', 'V'));
        assertEquals(0, font.charWidth('\u0100'));
        assertEquals("one past the last of the 95 glyphs is none", 0, font.charWidth((char) (' ' + 95)));
        assertNull("an unknown font type loads nothing", BitmapFont.load(AppContext.resources, 1004, 0));
    }

    @Test
    public void tableFontsKernLetterPairs() {
        int[][] glyphs = new int[96][];
        for (int i = 0; i < glyphs.length; i++) {
            glyphs[i] = new int[] {i * 4, 0, 4};
        }
        BitmapFont font = BitmapFont.createTable(null, 7, 1, ' ', 95, glyphs, true);
        // Two glyphs measuring 8 each and one spacing of 1 between them, less 2 for the kerned A-V
        // pair, make 15; the plain font below gives 17 without that adjustment.
        assertEquals(8 + 8 + 1 - 2, font.stringWidth("AV"));
        assertEquals(-1, font.kerningAdjust('T', 'a'));
        assertEquals(-1, font.kerningAdjust('L', 'W'));
        assertEquals(0, font.kerningAdjust('V', 'V'));
        BitmapFont plain = BitmapFont.createTable(null, 7, 1, ' ', 95, glyphs, false);
        assertEquals(17, plain.stringWidth("AV"));
        assertEquals(0, plain.stringWidth(""));
    }

    @Test
    public void theShippedCarRecordsAndSceneDataParse() throws Exception {
        Phone.boot();
        RecordLoader records = new RecordLoader();
        records.load(AppContext.resources.openStream(1004));
        SceneDataLoader scene = new SceneDataLoader();
        scene.load(AppContext.resources.openStream(1005));
        assertEquals(9, records.getLastIndex());
        ObjectRecord first = records.getEntry(0);
        assertEquals("Arrow", first.getBrand());
        assertEquals("R1", first.getModel());
        assertEquals(100, first.firstValue);
        assertEquals(12 * 6554, first.firstScaled);
        assertEquals(6, first.acceleration);
        assertEquals(7, first.handling);
        assertEquals(6, first.topSpeed);
        assertEquals(5, first.weight);
        assertEquals(6, first.power);
        assertEquals(1, first.firstFlag);
        first.acceleration = 99;
        assertEquals("entries are handed out as copies", 6, records.getEntry(0).acceleration);
        assertEquals("Ridge", records.getLastEntry().getModel());
        for (int i = 0; i <= records.getLastIndex(); i++) {
            // Each car's model names the scene part at the same index, so records and parts line
            // up from 0 to 9, and index 10 holds the extra part checked below.
            assertEquals(i, scene.indexOf(records.getEntry(i).getModel()));
        }
        assertEquals(10, scene.indexOf("Career Guy"));
        assertEquals(-1, scene.indexOf("Nobody"));
        javax.microedition.m3g.Group parent = new javax.microedition.m3g.Group();
        scene.instantiate(1, parent);
        // instantiate adds one MeshInstance root as the parent's child 0, with one child group per
        // object, so child 1 exists only when part 1 has two or more objects.
        assertNotNull("car 1's part holds two objects", ((javax.microedition.m3g.Group) parent.getChild(0)).getChild(1));
    }

    // a stream that hands over at most 50 bytes a read
    private static InputStream inPieces(int id) throws IOException {
        return new FilterInputStream(AppContext.resources.openStream(id)) {
            public int read(byte[] b, int off, int len) throws IOException {
                // Only the bulk read is capped; single-byte reads pass through unchanged.
                return super.read(b, off, Math.min(len, 50));
            }
        };
    }

    @Test
    public void dataThatArrivesInPiecesParsesWholeAndUnnamedObjectsArePassedOver() throws Exception {
        Phone.boot();
        RecordLoader records = new RecordLoader();
        records.load(inPieces(1004));
        assertEquals("Ridge", records.getLastEntry().getModel());
        SceneDataLoader scene = new SceneDataLoader();
        scene.load(inPieces(1005));
        assertEquals(9, scene.indexOf("Ridge"));
        // no parts, then two objects: the first unnamed, the second named A
        scene.load(new ByteArrayInputStream(new byte[] {0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 1, 0, 'A', 0, 0, 0, 0}));
        // The unnamed first object still takes index 0, so A is found at 1.
        assertEquals(1, scene.indexOf("A"));
    }
}
