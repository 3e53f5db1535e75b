import javax.microedition.m3g.Camera;

/**
 * Moves a Camera between eye and target points given in 16.16 fixed point: a snap, or a timed
 * move whose eye takes durationA ms and whose target takes durationB ms. A sideways swing set by
 * setDelay bows the eye path out and back, and shake adds a passing offset.
 */
public final class CameraAnimator {
    public Camera camera;
    public boolean done = true;

    /**
     * Entries 0-2 are the eye's x, y, z; entries 3-5 the target's.
     */
    private final int[] from = new int[6];
    private final int[] to = new int[6];
    private final int[] now = new int[6];
    private final int[] shake = new int[6];
    private long durationA;
    private long durationB;
    private long time;
    private int swing;
    private long swingTime;

    public final void snapTo(int ex, int ey, int ez, int tx, int ty, int tz) {
        set(to, ex, ey, ez, tx, ty, tz);
        // from equals to, so later updates keep the camera still at the snapped point.
        System.arraycopy(to, 0, from, 0, 6);
        durationA = 0;
        durationB = 0;
        time = 0;
        done = true;
        apply();
    }

    public final void moveTo(int ex, int ey, int ez, int tx, int ty, int tz, long durationA, long durationB) {
        // The move starts from where the camera is now, so a new move during another continues
        // without a jump.
        System.arraycopy(now, 0, from, 0, 6);
        set(to, ex, ey, ez, tx, ty, tz);
        this.durationA = durationA;
        this.durationB = durationB;
        time = 0;
        done = false;
        apply();
    }

    public final void setDelay(int value, long duration) {
        swing = value;
        swingTime = duration;
    }

    // the second leg after the current move: the eye closes in halfway towards the target
    public final void setPath(int[] keyframes) {
        for (int i = 0; i < 3; i++) {
            // With eye z 20.0 and target z 4.0, the eye of the next leg sits at z 12.0.
            keyframes[i] = to[i] + (to[i + 3] - to[i]) / 2;
            keyframes[i + 3] = to[i + 3];
        }
    }

    public final void shake(int ex, int ey, int ez, int tx, int ty, int tz) {
        set(shake, ex, ey, ez, tx, ty, tz);
        apply();
    }

    public final void reset() {
        set(shake, 0, 0, 0, 0, 0, 0);
        apply();
    }

    public final void setTime(long time) {
        this.time = time;
        update(0);
    }

    public final void update(long dt) {
        time += dt;
        // done only when both the eye leg and the target leg have run out.
        done = time >= durationA && time >= durationB;
        apply();
    }

    private static void set(int[] v, int ex, int ey, int ez, int tx, int ty, int tz) {
        v[0] = ex;
        v[1] = ey;
        v[2] = ez;
        v[3] = tx;
        v[4] = ty;
        v[5] = tz;
    }

    // 16.16 share of a leg that has run for time ms of its duration
    private int share(long duration) {
        // 150 ms of a 300 ms leg gives 32768, which is one half.
        return time >= duration ? 65536 : (int) ((time << 16) / duration);
    }

    private void apply() {
        int a = share(durationA);
        int b = share(durationB);
        for (int i = 0; i < 6; i++) {
            now[i] = from[i] + FixedMath.mulFixed(to[i] - from[i], i < 3 ? a : b);
        }
        if (swing != 0 && time < swingTime) {
            // Reached only while time < swingTime, so swingTime is above 0 here.
            int s = (int) ((time << 16) / swingTime);
            // 4 s (1 - s) rises from 0 to 1 at the middle and back to 0
            now[0] += FixedMath.mulFixed(swing, FixedMath.mulFixed(4 * s, 65536 - s));
        }
        if (camera == null) {
            return;
        }
        float ex = (now[0] + shake[0]) / 65536.0F;
        float ey = (now[1] + shake[1]) / 65536.0F;
        float ez = (now[2] + shake[2]) / 65536.0F;
        float dx = (now[3] + shake[3]) / 65536.0F - ex;
        float dz = (now[5] + shake[5]) / 65536.0F - ez;
        camera.setTranslation(ex, ey, ez);
        // a camera looks down its -z axis, so the yaw turns -z towards the target
        camera.setOrientation((float) Math.toDegrees(Math.atan2(-dx, -dz)), 0.0F, 1.0F, 0.0F);
    }
}
