import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Options kept in the record store "settings": sound on or off and the saved list cursor.
 */
public final class Settings {
    public boolean soundOn = true;
    public int cursor;

    public Settings() {
        DataInputStream in = AppContext.readStore("settings");
        if (in != null) {
            try {
                // Same order as save; with no store, sound stays on and the cursor stays at 0.
                soundOn = in.readBoolean();
                cursor = in.readInt();
            } catch (IOException e) {
                // a short record keeps the defaults
            }
        }
    }

    public final void save() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeBoolean(soundOn);
            out.writeInt(cursor);
        } catch (IOException e) {
            return;
        }
        // Written only when both values reached the buffer.
        AppContext.writeStore("settings", bytes.toByteArray());
    }
}
