/*
 * Decodes a binary scene asset into two tables: mesh parts, and an object list giving each object
 * a part index, an optional name and two values. Each mesh part holds per-object names, ids, two
 * values and optional key/value pair lists. Numbers are signed 16-bit little-endian values read
 * through one moving position, and strings are a 16-bit length followed by one byte per character.
 * After load, indexOf maps a name to an object index, which instantiate and the getters then use.
 */
import java.io.InputStream;

import javax.microedition.m3g.Node;

public final class SceneDataLoader {

    // mesh parts indexed by the per-object first value
    private MeshPart[] entries;

    // per-object triples: [meshPartIndex, firstValue, secondValue]
    private short[][] triples;

    /**
     * Object names, parallel to triples.
     */
    private String[] names;

    // read the binary scene-data asset
    public final void load(InputStream stream) {
        // Every exception is swallowed, so a truncated asset leaves only the fields assigned
        // before the failure, and triples and names can still be null.
        try {
            byte[] data = RecordLoader.readAll(stream);
            int pos = 0;

            // mesh-part count (16-bit LE), then each part
            short partCount = (short) (data[pos] & 0xFF | (data[pos + 1] & 0xFF) << 8);
            pos += 2;
            entries = new MeshPart[partCount];

            for (int p = 0; p < partCount; p++) {
                // Per-part object count; every per-object array of the part is sized from it.
                short count = (short) (data[pos] & 0xFF | (data[pos + 1] & 0xFF) << 8);
                entries[p] = new MeshPart(count);
                pos += 2;
                entries[p].names = new String[count];
                entries[p].ids = new short[count];
                entries[p].firstValues = new short[count];
                entries[p].secondValues = new short[count];
                entries[p].pairKeys = new short[count][];
                entries[p].pairValues = new short[count][];

                for (int o = 0; o < count; o++) {
                    // optional string: 16-bit length + chars
                    short len = (short) (data[pos] & 0xFF | (data[pos + 1] & 0xFF) << 8);
                    pos += 2;
                    // A zero or negative length reads no characters and leaves the name null.
                    if (len > 0) {
                        char[] str = new char[len];
                        int i = 0;
                        while (i < len) {
                            str[i++] = (char) (data[pos++] & 0xFF);
                        }
                        entries[p].names[o] = new String(str);
                    }

                    entries[p].ids[o] = (short) (data[pos] & 0xFF | (data[pos + 1] & 0xFF) << 8);
                    pos += 2;

                    entries[p].firstValues[o] = (short) (data[pos] & 0xFF | (data[pos + 1] & 0xFF) << 8);
                    pos += 2;

                    entries[p].secondValues[o] = (short) (data[pos] & 0xFF | (data[pos + 1] & 0xFF) << 8);
                    pos += 2;

                    // optional parallel arrays (count + short pairs)
                    short extra = (short) (data[pos] & 0xFF | (data[pos + 1] & 0xFF) << 8);
                    pos += 2;
                    // With no pairs, both pair arrays for this object stay null.
                    if (extra > 0) {
                        entries[p].pairKeys[o] = new short[extra];
                        entries[p].pairValues[o] = new short[extra];
                        for (int i = 0; i < extra; i++) {
                            entries[p].pairKeys[o][i] = (short) (data[pos] & 0xFF | (data[pos + 1] & 0xFF) << 8);
                            pos += 2;
                            entries[p].pairValues[o][i] = (short) (data[pos] & 0xFF | (data[pos + 1] & 0xFF) << 8);
                            pos += 2;
                        }
                    }
                }
            }

            // object count (16-bit LE), then each triple
            short objectCount = (short) (data[pos] & 0xFF | (data[pos + 1] & 0xFF) << 8);
            pos += 2;
            triples = new short[objectCount][3];
            names = new String[objectCount];

            for (int o = 0; o < objectCount; o++) {
                triples[o][0] = (short) (data[pos] & 0xFF | (data[pos + 1] & 0xFF) << 8);
                pos += 2;

                short len = (short) (data[pos] & 0xFF | (data[pos + 1] & 0xFF) << 8);
                pos += 2;
                // An object with no name keeps a null entry, which indexOf passes over.
                if (len > 0) {
                    char[] str = new char[len];
                    int i = 0;
                    while (i < len) {
                        str[i++] = (char) (data[pos++] & 0xFF);
                    }
                    names[o] = new String(str);
                }

                triples[o][1] = (short) (data[pos] & 0xFF | (data[pos + 1] & 0xFF) << 8);
                pos += 2;

                triples[o][2] = (short) (data[pos] & 0xFF | (data[pos + 1] & 0xFF) << 8);
                pos += 2;
            }
        } catch (Exception e) {
            // load errors are ignored
        }
    }

    /**
     * index picks an object, and that object's first triple value picks the mesh part; neither
     * index is range-checked.
     */
    public final MeshInstance instantiate(int index, Node parent) {
        short partIndex = triples[index][0];
        return new MeshInstance(entries[partIndex], parent);
    }

    /**
     * name must be non-null, since equals is called on it; when names repeat, the first matching
     * object wins.
     */
    public final int indexOf(String name) {
        for (int i = 0; i < names.length; i++) {
            if (name.equals(names[i])) {
                return i;
            }
        }
        return -1;
    }

    public final short getFirstValue(int index) {
        return triples[index][1];
    }

    public final short getSecondValue(int index) {
        return triples[index][2];
    }
}
