/*
 * Simulates one racer on the ground plane in 16.16 fixed point and keeps its scene node in step.
 * The racer holds one state id with a timed duration: advance(dt) runs that clock, drains or
 * refills the boost meter, swaps a played-out state for its follower, lands the blow of a move at
 * its middle and then moves the racer by its velocity and, while the owner is racing, by its speed
 * along the side the rival is on. updateEffects plays the racer on its own, picking moves now and
 * then once it is close. Blows go through strike to the rival's takeHit, which reports to the
 * owner screen and can knock the racer down. setCar must run first, since init and load read the
 * car record and the node comes from AppContext.carIndex.
 */
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.World;

/**
 * One racer: its scene node, the state it plays (an id with a duration), its place and heading on
 * the ground in 16.16 units, health and boost, the moves that the keys or its own play start, the
 * blows it lands on its rival, knock-downs and the statistics of the result table.
 */
public final class CarView {
    // states; a move m plays as state MOVE + m
    private static final int CRUISE = 0, GUARD = 1, BOOST = 2, SLOW = 3, FALL = 22, DOWN = 26;
    private static final int EXHAUSTED = 27, CHARGE_LEFT = 40, CHARGED_LEFT = 41, CHARGE = 42;
    private static final int CHARGED = 43, STAGGER = 48, JUMP = 53, BURST = 59, OPENING = 61;
    private static final int REFILL = 62, MOVE = 64;
    private static final int REACH = 196608;      // 3.0: a blow lands this close
    private static final int CLOSE = 163840;      // 2.5: the opponent drives no closer
    private static final int ARENA = 1048576;     // 16.0: the ground ends here

    /**
     * Must be set before a blow lands: takeHit calls it without a check and, on a knock-down,
     * casts it to RaceScreen.
     */
    public GameLoop owner;
    /**
     * Set from outside; facing, getSide, the own play and every blow measure against it, and with
     * no rival these stop or default to side +1.
     */
    public CarView rival;
    public AssetBank assets;
    public boolean stopped;
    public int state;
    public boolean finished;
    /**
     * The real boost meter; boost below is the shown value, which lag moves towards it in advance.
     */
    public int boostNow;
    public int boost;
    /**
     * Knock-downs so far; startCountdown waits longer and computeReach grows with each one.
     */
    public int deaths;
    /**
     * Set by steerLeft; in advance it moves the racer away from the rival at half speed.
     */
    public boolean brakeLatch;
    /**
     * Set by steerRight; moves the racer towards the rival at full speed and wins when both
     * latches are set.
     */
    public boolean steerLatch;
    public int scale = 1;
    public boolean facingLeft;
    /**
     * Counts every blow this racer has taken.
     */
    public int progress;
    public Group node;
    boolean opponent;

    private ObjectRecord car;
    private int slotId;
    private boolean active;
    private int x;
    private int y;
    private int vx;
    private int vy;
    /**
     * Heading as a 16.16 unit vector; the default (0, 1.0) faces +y, and applyOffset moves along
     * it.
     */
    private int centerX;
    private int centerY = 65536;
    private long elapsed;
    private long maxTime;
    private int flags;
    private int health;
    private int healthLag;
    private int healthMax = 100;
    private int boostMax = 50;
    private int speed;
    private int baseSpeed = 262144;
    private int moveTime = 1000;
    /**
     * Multiplier for the next blow that lands, set by tune and back to 1 once it has landed.
     */
    private int power = 1;
    private int thinkTime;
    /**
     * Rows 0 to 3 are the kinds from kindOf, row 4 bursts and row 5 jumps.
     */
    private final int[][] moves = new int[6][3]; // per kind: tried, landed, damage dealt
    private int damageTaken;
    private int lapDamage;
    private World view;

    public static boolean isActive(CarView car) {
        return car != null && car.active;
    }

    public final void setCar(int slotId, ObjectRecord car) {
        this.slotId = slotId;
        this.car = car;
        node = new Group();
        // The index fills the fresh group with the scene of this slot.
        AppContext.carIndex.instantiate(slotId, node);
        init();
    }

    // values from the car record, and a full match ahead
    public final void init() {
        healthMax = car.firstValue;
        boostMax = car.secondValue;
        scale = car.thirdValue;
        moveTime = car.fourthValue;
        // 13107 is about 0.2 in 16.16, so topSpeed 5 gives 196608 + 65535 = 262143, about 4.0
        // units a second.
        baseSpeed = (3 << 16) + car.topSpeed * 13107;
        resetRound();
    }

    public final void load() {
        // Only builds the node when there is none, as after dispose; setCar must have run once so
        // that car is set.
        if (node == null) {
            setCar(slotId, car);
        }
        assets = new AssetBank();
        assets.fastMode = car.firstFlag != 0;
    }

    // shown or hidden after loading; only the intro and the result put a racer on show
    public final void activate() {
        node.setRenderingEnable(true);
    }

    public final void deactivate() {
        node.setRenderingEnable(false);
    }

    public final void setActive(boolean active) {
        this.active = active;
        if (node != null) {
            node.setRenderingEnable(active);
        }
    }

    public final void dispose() {
        // The parent is taken to be a Group.
        if (node != null && node.getParent() != null) {
            ((Group) node.getParent()).removeChild(node);
        }
        node = null;
        view = null;
    }

    public final Group getNode() {
        return node;
    }

    // draws the car alone, over what the target already shows
    public final void render(Graphics3D g3d, Camera camera) {
        if (view == null) {
            view = new World();
            Background background = new Background();
            background.setColorClearEnable(false);
            background.setDepthClearEnable(false);
            view.setBackground(background);
        }
        // The node and camera join the private world only for this render; the finally removes
        // them even when rendering throws, so that an M3G node, which can have only one parent,
        // can be added again next time.
        view.addChild(node);
        view.addChild(camera);
        view.setActiveCamera(camera);
        try {
            g3d.render(view);
        } finally {
            view.removeChild(camera);
            view.removeChild(node);
        }
    }

    public final void setAnim(int anim) {
        setState(anim, true, false);
    }

    /**
     * Enters a state; restart plays it from its start, played enters it as already played out.
     * Getting up from a knock-down brings full health back.
     */
    public final void setState(int st, boolean restart, boolean played) {
        // state still holds the old id here, so health is refilled only when leaving a knock-down
        // for CRUISE, GUARD, BOOST or SLOW.
        if (isReady() && st <= SLOW) {
            health = healthMax;
        }
        // Re-entering the same state without restart keeps elapsed and flags, so a blow already
        // struck is not struck again.
        if (restart || st != state) {
            elapsed = 0;
            flags = 0;
        }
        state = st;
        maxTime = durationOf(st);
        // With baseSpeed 262144 (4.0) a boost gives 524288 and a slow 131072; every other state
        // drives at base speed.
        speed = st == BOOST ? baseSpeed * 2 : st == SLOW ? baseSpeed / 2 : baseSpeed;
        if (played) {
            elapsed = maxTime;
        }
        finished = played;
    }

    /**
     * A duration of 0 leaves the state untimed: advance never switches it. States below MOVE that
     * are not listed are untimed, moves not listed take half of moveTime, so with moveTime 1000
     * state MOVE + 12 lasts 750 ms and MOVE + 5 lasts 500 ms.
     */
    private int durationOf(int st) {
        switch (st) {
            case 4:
            case 46:
            case 30:
            case EXHAUSTED:
            case 49:
            case 52:
            case OPENING:
            case REFILL:
                return 1000;
            case FALL:
            case 51:
            case 31:
                return 2000;
            case CHARGE_LEFT:
            case CHARGE:
                return 800;
            case CHARGED_LEFT:
            case CHARGED:
                return 1500;
            case STAGGER:
                return 600;
            case JUMP:
                return 700;
            case BURST:
            case MOVE + 7:
            case MOVE + 9:
                return moveTime;
            case MOVE:
            case MOVE + 1:
                return 300;
            case MOVE + 12:
            case MOVE + 13:
                return moveTime * 3 / 4;
            default:
                return st > MOVE ? moveTime / 2 : 0;
        }
    }

    // the state a played-out one gives way to; -1 holds it
    private int nextOf(int st) {
        // A held state is marked finished by advance instead; for the charged states this is what
        // isRecoiling reads.
        switch (st) {
            case 4:
            case 46:
                return GUARD;
            case CHARGE_LEFT:
                return CHARGED_LEFT;
            case CHARGE:
                return CHARGED;
            case STAGGER:
            case JUMP:
            case BURST:
            case OPENING:
            case REFILL:
                return CRUISE;
            default:
                return st >= MOVE ? CRUISE : -1;
        }
    }

    public final int getPhase() {
        return state;
    }

    public final boolean isBusy() {
        // Also true while elapsed is negative after delayStart.
        return elapsed < maxTime;
    }

    public final boolean isFinished() {
        return finished;
    }

    // flag 0: the blow of the current move has come
    public final boolean checkFlag(int flag) {
        return (flags & 1 << flag) != 0;
    }

    public final long getElapsed() {
        return elapsed;
    }

    public final long getMaxTime() {
        return maxTime;
    }

    public final void halt() {
        vx = 0;
        vy = 0;
    }

    public final void delayStart(long delay) {
        // Pushes the start of the current state back by delay ms, keeping it busy that much
        // longer.
        elapsed = -delay;
    }

    // moves the racer along its heading; a negative offset pushes it back
    public final void applyOffset(long offset) {
        // offset is a 16.16 distance along the heading; at heading 90 (centerX 1.0, centerY 0) an
        // offset of 65536 moves x by 1.0.
        setPosition(x + FixedMath.mulFixed(centerX, (int) offset), y + FixedMath.mulFixed(centerY, (int) offset));
    }

    private boolean racing() {
        return owner != null && owner.state == 3;
    }

    public final void advance(long dt) {
        elapsed += dt;
        healthLag = lag(healthLag, health, healthMax, dt);
        boost = lag(boost, boostNow, boostMax, dt);
        if (state == BOOST) {
            boostNow -= (int) (dt * boostMax / 3000);
            if (boostNow <= 0) {
                boostNow = 0;
                setState(CRUISE, true, false);
            }
        } else if (state == REFILL) {
            boostNow = Math.min(boostMax, boostNow + (int) (dt * boostMax / 2000));
        }
        // The follower is entered with restart, which clears flag 0 for the next move.
        if (maxTime > 0 && elapsed >= maxTime) {
            int next = nextOf(state);
            if (next >= 0) {
                setState(next, true, false);
            } else {
                finished = true;
            }
        }
        // Checked after any switch, once per state thanks to flag 0; a 300 ms move strikes when
        // elapsed reaches 150.
        if (!checkFlag(0) && (state >= MOVE || state == BURST) && elapsed >= maxTime / 2) {
            flags |= 1;
            strike();
        }
        // A stopped racer keeps its clocks and meters running but does not move.
        if (stopped) {
            return;
        }
        // Velocity is in 16.16 units per second and dt in ms.
        int stepX = (int) (vx * dt / 1000);
        int stepY = (int) (vy * dt / 1000);
        if (racing() && !isLocked()) {
            // At speed 262144 and a 40 ms frame the step is 10485, about 0.16 units.
            int step = (int) (speed * dt / 1000);
            if (steerLatch) {
                stepX += step * getSide();
            } else if (brakeLatch) {
                stepX -= step * getSide() / 2;
            }
        }
        setPosition(x + stepX, y + stepY);
    }

    // a shown value that follows the real one down at half the bar a second
    private static int lag(int shown, int real, int max, long dt) {
        // A rise shows at once; a fall moves down by dt * max / 2000 + 1, never below the real
        // value, so with max 100 and dt 40 it drops 3 a call.
        if (shown <= real) {
            return real;
        }
        return Math.max(real, shown - (int) (dt * max / 2000) - 1);
    }

    // the racer's own play: it closes in, then picks a move now and then
    public final void updateEffects(long dt) {
        // Only plays from CRUISE, GUARD, BOOST or SLOW, and not while locked.
        if (rival == null || isLocked() || state > SLOW) {
            return;
        }
        int dx = rival.x - x;
        // Farther than CLOSE on x it only drives towards the rival, with y unchanged.
        if (Math.abs(dx) > CLOSE) {
            setPosition(x + (int) (speed * dt / 1000) * getSide(), y);
            return;
        }
        thinkTime -= dt;
        // It does not start a move on a rival who is down.
        if (thinkTime > 0 || rival.isReady()) {
            return;
        }
        // Next decision in 500 to 1399 ms.
        thinkTime = 500 + AppContext.random.nextInt(900);
        // Picks 0 to 3 give move 0 or 1 from the low bit of the state, 4 and 5 move 6, 6 move 7
        // when there is boost, or else falls through to move 12 like 7, 8 an opening and 9 a jump.
        int pick = AppContext.random.nextInt(10);
        if (pick < 4) {
            startMove((byte) (state & 1), getSide(), true);
        } else if (pick < 6) {
            startMove((byte) 6, getSide(), true);
        } else if (pick < 7 && boostNow > 0) {
            startMove((byte) 7, getSide(), true);
        } else if (pick < 8) {
            startMove((byte) 12, getSide(), true);
        } else if (pick < 9) {
            setAnim(OPENING);
        } else {
            jump();
        }
    }

    // the opponent on the count gets up later with every knock-down
    public final void startCountdown(long t) {
        // With 2 knock-downs the racer gets up once t reaches 8000.
        if (isReady() && t >= deaths * 4000L) {
            setAnim(CRUISE);
        }
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final void setPosition(int x, int y) {
        // Both axes are kept within the ground, ±16.0.
        this.x = Math.max(-ARENA, Math.min(ARENA, x));
        this.y = Math.max(-ARENA, Math.min(ARENA, y));
        if (node != null) {
            node.setTranslation(this.x / 65536.0F, 0.0F, this.y / 65536.0F);
        }
        if (rival != null) {
            // Every move re-aims the facing at the rival.
            facingLeft = rival.x < this.x;
        }
    }

    // the heading in 16.16 degrees; 0 faces +y, 90 faces +x
    public final void setTint(int value) {
        // Rotates the node about the y axis and sets the heading vector used by applyOffset.
        double angle = Math.toRadians(value / 65536.0);
        centerX = (int) (Math.sin(angle) * 65536);
        centerY = (int) (Math.cos(angle) * 65536);
        if (node != null) {
            node.setOrientation(value / 65536.0F, 0.0F, 1.0F, 0.0F);
        }
    }

    public final void setVelocity(int vx, int vy) {
        this.vx = vx;
        this.vy = vy;
    }

    /**
     * Sets the heading vector directly, with no normalising.
     */
    public final void setCamOffset(int a, int b) {
        centerX = a;
        centerY = b;
    }

    public final void getFrame(int[] out) {
        // The lower corner of a square of half-side scale around the racer; with scale 1 it is x -
        // 1.0, and getSize gives a side of 2.0.
        out[0] = x - (scale << 16);
        out[1] = y - (scale << 16);
    }

    public final void getSize(int[] out) {
        out[0] = scale << 17;
        out[1] = scale << 17;
    }

    public final void getCenter(int[] out) {
        out[0] = centerX;
        out[1] = centerY;
    }

    public final int getSpeed() {
        return speed;
    }

    // how fast the aim marker drifts out: harder with every knock-down, strongest at the ring
    public final int computeReach(int speed, int range, int distSq) {
        // Worked in long, since the product of four values overflows an int; with no knock-downs
        // the reach is 0, and a distance of 0 counts as 1.
        int reach = (int) ((long) speed * deaths * range * range / (3L * Math.max(1, distSq)));
        return Math.min(reach, speed - 10);
    }

    public final boolean isTrailing() {
        return rival != null && health < rival.health;
    }

    public final int getSide() {
        // +1 also when there is no rival or both stand at the same x.
        return rival != null && rival.x < x ? -1 : 1;
    }

    public final void startMove(byte move, int side, boolean counted) {
        // Only counted moves add to the tried column of their kind.
        if (counted) {
            moves[kindOf(move)][0]++;
        }
        facingLeft = side < 0;
        setState(MOVE + move, true, false);
    }

    /**
     * Moves 0 and 1 are kind 0, 6 and 8 kind 1, 7 and 9 kind 2, every other move kind 3.
     */
    private static int kindOf(int move) {
        switch (move) {
            case 0:
            case 1:
                return 0;
            case 6:
            case 8:
                return 1;
            case 7:
            case 9:
                return 2;
            default:
                return 3;
        }
    }

    // the blow of the current move, at the middle of it; only a race deals damage
    private void strike() {
        // A burst is not started through startMove, so its try is counted here.
        int kind = state == BURST ? 4 : kindOf(state - MOVE);
        if (kind == 4) {
            moves[4][0]++;
        }
        // The reach check is a square: each axis alone must be within REACH.
        if (!racing() || rival == null || rival.isReady() || rival.state == JUMP
                || Math.abs(rival.x - x) > REACH || Math.abs(rival.y - y) > REACH) {
            return;
        }
        int[] base = {4, 8, 14, 10, 20};
        // Kind 2 with car power 5 and power 1 deals 14 * 5 / 5 * 1 = 14, and with power 3 it deals
        // 42; car power 2 gives 14 * 2 / 5 = 5, and the result is never below 1.
        int damage = Math.max(1, base[kind] * car.power / 5 * power);
        power = 1;
        // Kind 2 costs a quarter of the meter and a burst empties it.
        if (kind == 2) {
            boostNow = Math.max(0, boostNow - boostMax / 4);
        } else if (kind == 4) {
            boostNow = 0;
        }
        moves[kind][1]++;
        moves[kind][2] += damage;
        rival.takeHit(damage, kind >= 2);
    }

    private void takeHit(int damage, boolean hard) {
        health -= damage;
        damageTaken += damage;
        lapDamage += damage;
        progress++;
        owner.showMarker(x, 294912, y);
        if (hard) {
            owner.shakeCamera();
        }
        // A racer with health left only staggers.
        if (health > 0) {
            setAnim(STAGGER);
            return;
        }
        // Clamped at 0 so the bars never show a negative value.
        health = 0;
        deaths++;
        // the replay starts from this moment: the rival's blow and this racer before the fall
        ((RaceScreen) owner).prepareReplay(!opponent, FALL);
        setAnim(FALL);
    }

    public final void tune(int value) {
        power = value;
    }

    public final void jump() {
        setAnim(JUMP);
        moves[5][0]++;
    }

    public final void steerLeft() {
        brakeLatch = true;
    }

    public final void steerRight() {
        steerLatch = true;
    }

    public final void stopSteering() {
        brakeLatch = false;
        steerLatch = false;
    }

    // at top speed the boost key bursts instead
    public final boolean canBoost() {
        // speed is only set in setState, so this holds while boosting.
        return speed >= baseSpeed * 2;
    }

    public final void startBoost() {
        // An empty meter does not start a boost.
        if (boostNow > 0) {
            setAnim(BOOST);
        }
    }

    // at the lowest speed the slow key bursts instead
    public final boolean canSlow() {
        return speed <= baseSpeed / 2;
    }

    public final void startSlow() {
        setAnim(SLOW);
    }

    public final boolean isHeld() {
        // The four charge states, 40 to 43.
        return state >= CHARGE_LEFT && state <= CHARGED;
    }

    public final boolean isCharging() {
        return state == CHARGED_LEFT || state == CHARGED;
    }

    // a charge held too long springs back
    public final boolean isRecoiling() {
        // A charged state has no follower, so advance marks it finished once its time runs out.
        return isCharging() && finished;
    }

    public final boolean isLocked() {
        // Locked while down, or in any state past SLOW other than a charge that is still playing
        // or holds at its end.
        return isReady() || state > SLOW && !isHeld() && (isBusy() || nextOf(state) < 0);
    }

    // down after a knock-down
    public final boolean isReady() {
        return state == FALL || state == DOWN || state == EXHAUSTED;
    }

    public final boolean isDisabled() {
        return state == STAGGER;
    }

    public final boolean isBoosting() {
        return state == BOOST;
    }

    public final void prepareRace() {
        stopped = false;
        halt();
    }

    public final void clearState() {
        setState(CRUISE, true, false);
        stopSteering();
        lapDamage = 0;
    }

    public final void prepareRetry() {
        // Only clears the flag, leaving the node's rendering as it is.
        active = false;
        halt();
        setState(CRUISE, true, false);
    }

    public final void finishRetry() {
        // The shown values are set equal to the real ones so the bars do not fall from old values.
        health = healthMax;
        healthLag = health;
        boostNow = boostMax;
        boost = boostNow;
        lapDamage = 0;
    }

    public final void resetRound() {
        finishRetry();
        prepareRetry();
        deaths = 0;
        progress = 0;
        damageTaken = 0;
        for (int i = 0; i < 6; i++) {
            moves[i][0] = 0;
            moves[i][1] = 0;
            moves[i][2] = 0;
        }
    }

    public final int healthNow() {
        return health;
    }

    public final int healthPrev() {
        return healthLag;
    }

    public final int healthMax() {
        return healthMax;
    }

    public final int boostMax() {
        return boostMax;
    }

    /**
     * Row is a kind of move (-1 all of them); columns 0 tried, 1 landed, 2 damage dealt, 4 landed
     * in percent of tried, 6 damage taken in the match.
     */
    public final int statOf(int row, int column) {
        // Column 6 ignores the row, and column 4 uses integer percent: 3 landed of 8 tried gives
        // 37.
        if (column == 6) {
            return damageTaken;
        }
        if (column == 4) {
            int tried = statOf(row, 0);
            return tried == 0 ? 0 : statOf(row, 1) * 100 / tried;
        }
        if (row >= 0) {
            return moves[row][column];
        }
        int sum = 0;
        for (int i = 0; i < 6; i++) {
            sum += moves[i][column];
        }
        return sum;
    }

    // as statOf, with damage taken counted in the current lap only
    public final int scoreOf(int row, int column) {
        // Same as statOf except that damage taken counts the current lap only.
        return column == 6 ? lapDamage : statOf(row, column);
    }

    public final void fillStats(int[][] roster) {
        for (int i = 0; i < 6; i++) {
            // roster needs six rows of at least three entries each.
            System.arraycopy(moves[i], 0, roster[i], 0, 3);
        }
    }

    public final String getName() {
        return car.getBrand() + " " + car.getModel();
    }

    public final String getLabel() {
        return car.getModel();
    }
}
