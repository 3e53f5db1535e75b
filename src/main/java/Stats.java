/*
 * Holds career counters and a six-by-three roster, loading them from the record store "stats" when
 * built and writing them back through save. The constructor's read order and save's write order
 * must match field for field, with the roster as 18 ints row by row. finishRound and saveRoster
 * store at once; reset only clears the counters and raises needsSave, leaving the roster as it is,
 * so a later save is what stores the cleared values.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Career statistics that the race result updates, kept in the record store "stats" together
 * with the last roster (six rows of three values).
 */
public final class Stats {
    public boolean lastRoundWon;
    public int roundWins;
    public int retries;
    public int rank;
    public int points;
    public boolean extraLife;
    public boolean shieldUsed;
    public boolean forfeit;
    public int lastScore;
    public int rounds;
    /**
     * needsSave is not part of the stored record; reset sets it and only a save that reaches
     * writeStore clears it.
     */
    public boolean needsSave;
    public int defeats;
    public int draws;
    public int level;
    public int[][] roster = new int[6][3];

    public Stats() {
        DataInputStream in = AppContext.readStore("stats");
        if (in != null) {
            try {
                lastRoundWon = in.readBoolean();
                roundWins = in.readInt();
                retries = in.readInt();
                rank = in.readInt();
                points = in.readInt();
                extraLife = in.readBoolean();
                shieldUsed = in.readBoolean();
                forfeit = in.readBoolean();
                lastScore = in.readInt();
                rounds = in.readInt();
                defeats = in.readInt();
                draws = in.readInt();
                level = in.readInt();
                // Index i is split into row i / 3 and column i % 3, so i = 7 fills roster[2][1].
                for (int i = 0; i < 18; i++) {
                    roster[i / 3][i % 3] = in.readInt();
                }
            } catch (IOException e) {
                // a short record keeps what was read
            }
        }
    }

    public final void addScore(int amount) {
        lastScore += amount;
    }

    public final void setLevel(int level) {
        this.level = level;
    }

    // a career round is over: its score starts again and the stats are stored now
    public final void finishRound() {
        lastScore = 0;
        save();
    }

    /**
     * The given array needs six rows of at least three values each; its values are copied in, and
     * the array itself is not kept.
     */
    public final void saveRoster(int[][] roster) {
        for (int i = 0; i < 6; i++) {
            System.arraycopy(roster[i], 0, this.roster[i], 0, 3);
        }
        save();
    }

    public final void reset() {
        lastRoundWon = false;
        roundWins = 0;
        retries = 0;
        rank = 0;
        points = 0;
        extraLife = false;
        shieldUsed = false;
        forfeit = false;
        lastScore = 0;
        rounds = 0;
        defeats = 0;
        draws = 0;
        level = 0;
        needsSave = true;
    }

    public final void save() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeBoolean(lastRoundWon);
            out.writeInt(roundWins);
            out.writeInt(retries);
            out.writeInt(rank);
            out.writeInt(points);
            out.writeBoolean(extraLife);
            out.writeBoolean(shieldUsed);
            out.writeBoolean(forfeit);
            out.writeInt(lastScore);
            out.writeInt(rounds);
            out.writeInt(defeats);
            out.writeInt(draws);
            out.writeInt(level);
            for (int i = 0; i < 18; i++) {
                out.writeInt(roster[i / 3][i % 3]);
            }
        } catch (IOException e) {
            // On a write failure nothing is stored and needsSave keeps its value.
            return;
        }
        AppContext.writeStore("stats", bytes.toByteArray());
        needsSave = false;
    }
}
