/**
 * 16.16 fixed-point helpers.
 */
public final class FixedMath {

    /**
     * Multiplied in long so the product cannot overflow before the shift; 131072 (2.0) times 32768
     * (0.5) gives 65536 (1.0).
     */
    public static int mulFixed(int a, int b) {
        return (int) (((long) a * b) >> 16);
    }

    // the fraction of the way t lies from a to b
    public static float lerp(float a, float b, int t) {
        return (t - a) / (b - a);
    }

    // value's place between min and max as a 16.16 fraction, held to 0..65536
    public static int clamp(int min, int max, int value) {
        if (value <= min || max <= min) {
            return 0;
        }
        if (value >= max) {
            return 65536;
        }
        // Example: min 0, max 200 and value 50 give (50 << 16) / 200 = 16384, a quarter.
        return (int) (((long) (value - min) << 16) / (max - min));
    }
}
