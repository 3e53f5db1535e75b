/*
 * Parses a binary record file into an array of ObjectRecord entries and hands them out by index.
 * The constructor fills four static six-entry id arrays with fixed consecutive runs; they are
 * static, so every new RecordLoader rewrites the same shared arrays. load reads the whole stream
 * with readAll, which SceneDataLoader also uses, then decodes records in sequence by a moving
 * position, and the getters work only after a load.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class RecordLoader {

    /**
     * Set only by load; the getters throw a NullPointerException if they are called before it.
     */
    private ObjectRecord[] entries;

    // fixed id groups, filled by the constructor
    public static short[] idsGroupA = new short[6];
    public static short[] idsGroupB = new short[6];
    public static short[] idsGroupC = new short[6];
    public static short[] idsGroupD = new short[6];

    public RecordLoader() {
        idsGroupA[0] = 1075; idsGroupA[1] = 1076; idsGroupA[2] = 1077;
        idsGroupA[3] = 1078; idsGroupA[4] = 1079; idsGroupA[5] = 1080;
        idsGroupB[0] = 1038; idsGroupB[1] = 1039; idsGroupB[2] = 1040;
        idsGroupB[3] = 1041; idsGroupB[4] = 1042; idsGroupB[5] = 1043;
        idsGroupC[0] = 1069; idsGroupC[1] = 1070; idsGroupC[2] = 1071;
        idsGroupC[3] = 1072; idsGroupC[4] = 1073; idsGroupC[5] = 1074;
        idsGroupD[0] = 1006; idsGroupD[1] = 1007; idsGroupD[2] = 1008;
        idsGroupD[3] = 1009; idsGroupD[4] = 1010; idsGroupD[5] = 1011;
    }

    // read the binary record file
    public final boolean load(InputStream stream) {
        try {
            // Only readAll can throw IOException, so a false return means nothing was parsed and
            // entries keeps its earlier value.
            byte[] data = readAll(stream);
            int pos = 0;

            // 16-bit LE record count
            short count = (short) (data[pos] & 0xFF | (data[pos + 1] & 0xFF) << 8);
            pos += 2;
            // The count is read as a signed 16-bit value, so the file can describe at most 32767
            // records.
            entries = new ObjectRecord[count];

            for (int i = 0; i < entries.length; i++) {
                entries[i] = new ObjectRecord();

                // brand (2-byte length + 1-byte chars)
                short brandLen = (short) (data[pos] & 0xFF | (data[pos + 1] & 0xFF) << 8);
                pos += 2;
                StringBuffer brand = new StringBuffer(brandLen);
                for (int j = 0; j < brandLen; j++) {
                    brand.append((char) (data[pos] & 0xFF));
                    pos++;
                }
                entries[i].setBrand(brand.toString());

                // model
                short modelLen = (short) (data[pos] & 0xFF | (data[pos + 1] & 0xFF) << 8);
                pos += 2;
                StringBuffer model = new StringBuffer(modelLen);
                for (int j = 0; j < modelLen; j++) {
                    model.append((char) (data[pos] & 0xFF));
                    pos++;
                }
                entries[i].setModel(model.toString());

                // fifteen 16-bit LE fields in fixed order; scaled ones are multiplied by 6554
                entries[i].firstValue   = (short) (data[pos] & 0xFF | (data[pos + 1] & 0xFF) << 8); pos += 2;
                entries[i].secondValue  = (short) (data[pos] & 0xFF | (data[pos + 1] & 0xFF) << 8); pos += 2;
                entries[i].thirdValue   = (short) (data[pos] & 0xFF | (data[pos + 1] & 0xFF) << 8); pos += 2;
                entries[i].fourthValue  = (short) (data[pos] & 0xFF | (data[pos + 1] & 0xFF) << 8); pos += 2;
                // The cast to short happens before the multiply, so the raw value is
                // sign-extended: bytes FF FF give -1 and store -6554.
                entries[i].firstScaled  = ((short) (data[pos] & 0xFF | (data[pos + 1] & 0xFF) << 8)) * 6554; pos += 2;
                entries[i].secondScaled = ((short) (data[pos] & 0xFF | (data[pos + 1] & 0xFF) << 8)) * 6554; pos += 2;
                entries[i].acceleration = (short) (data[pos] & 0xFF | (data[pos + 1] & 0xFF) << 8); pos += 2;
                entries[i].handling     = (short) (data[pos] & 0xFF | (data[pos + 1] & 0xFF) << 8); pos += 2;
                entries[i].topSpeed     = (short) (data[pos] & 0xFF | (data[pos + 1] & 0xFF) << 8); pos += 2;
                entries[i].weight       = (short) (data[pos] & 0xFF | (data[pos + 1] & 0xFF) << 8); pos += 2;
                entries[i].power        = (short) (data[pos] & 0xFF | (data[pos + 1] & 0xFF) << 8); pos += 2;
                entries[i].sixthStat    = (short) (data[pos] & 0xFF | (data[pos + 1] & 0xFF) << 8); pos += 2;
                entries[i].seventhStat  = (short) (data[pos] & 0xFF | (data[pos + 1] & 0xFF) << 8); pos += 2;
                entries[i].thirdScaled  = ((short) (data[pos] & 0xFF | (data[pos + 1] & 0xFF) << 8)) * 6554; pos += 2;
                entries[i].fourthScaled = ((short) (data[pos] & 0xFF | (data[pos + 1] & 0xFF) << 8)) * 6554; pos += 2;

                // four single-byte flags
                entries[i].firstFlag  = (byte) (data[pos] & 0xFF); pos++;
                entries[i].secondFlag = (byte) (data[pos] & 0xFF); pos++;
                entries[i].thirdFlag  = (byte) (data[pos] & 0xFF); pos++;
                entries[i].fourthFlag = (byte) (data[pos] & 0xFF); pos++;
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // the whole stream, however many reads it arrives in
    static byte[] readAll(InputStream stream) throws IOException {
        // Reads 4096-byte chunks until read reports -1, so the whole stream is consumed; it is not
        // closed here.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = stream.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    /**
     * Returns -1 for a file with zero records.
     */
    public final short getLastIndex() {
        return (short) (entries.length - 1);
    }

    /**
     * Returns what ObjectRecord.copy gives for the stored record, not the stored reference.
     */
    public final ObjectRecord getEntry(int index) {
        return entries[index].copy();
    }

    public final ObjectRecord getLastEntry() {
        return entries[entries.length - 1].copy();
    }
}
