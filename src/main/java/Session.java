import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The car selection kept in the record store "session": the two chosen cars, the mode and the
 * flags that the title screen reads.
 */
public final class Session {
    /**
     * -1 means no car chosen; the title screen needs both at 0 or more before it builds a race
     * from them.
     */
    public int leftIndex = -1;
    public int rightIndex = -1;
    public int savedMode;
    public boolean hasCareerCar;
    public boolean practiceMode;
    public boolean raceRequested;

    public Session() {
        DataInputStream in = AppContext.readStore("session");
        if (in != null) {
            try {
                // Read in the same order save writes them; changing one order without the other
                // shifts every later field.
                leftIndex = in.readInt();
                rightIndex = in.readInt();
                savedMode = in.readInt();
                hasCareerCar = in.readBoolean();
                practiceMode = in.readBoolean();
                raceRequested = in.readBoolean();
            } catch (IOException e) {
                // a short record keeps the defaults
            }
        }
    }

    // the career car is the last of the car records
    public final ObjectRecord selectedCar() {
        return AppContext.carRecords.getLastEntry();
    }

    public final void save() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(leftIndex);
            out.writeInt(rightIndex);
            out.writeInt(savedMode);
            out.writeBoolean(hasCareerCar);
            out.writeBoolean(practiceMode);
            out.writeBoolean(raceRequested);
        } catch (IOException e) {
            return;
        }
        // Reached only when every write succeeded, so a failed write leaves the stored record as
        // it was.
        AppContext.writeStore("session", bytes.toByteArray());
    }
}
