/**
 * A racer's asset bundle; fastMode marks the tall car body that the race camera looks higher at.
 */
public final class AssetBank {
    /**
     * Set from the car record's first flag in CarView.load.
     */
    public boolean fastMode;
}
