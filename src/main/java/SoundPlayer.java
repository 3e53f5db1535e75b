import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's WAV sounds by resource id while sound is on.
 */
public final class SoundPlayer {
    private final AssetArchive archive;
    private boolean enabled;

    public SoundPlayer(AssetArchive archive, boolean enabled) {
        this.archive = archive;
        this.enabled = enabled;
    }

    public final void setSound(boolean enabled) {
        this.enabled = enabled;
    }

    public final void play(int id) {
        // Checked before the archive is opened, so with sound off nothing is read.
        if (!enabled) {
            return;
        }
        try {
            InputStream in = archive.openStream(id);
            // The content type is fixed, so every id played must name a WAV resource.
            Player player = Manager.createPlayer(in, "audio/x-wav");
            player.start();
        } catch (Exception e) {
            // a phone that cannot play the sound stays silent
        }
    }
}
