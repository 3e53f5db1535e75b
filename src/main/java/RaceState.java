import javax.microedition.m3g.Group;
import javax.microedition.m3g.World;

/**
 * The race to run: the two chosen cars and the rules (mode 0 is a plain race), and the maker of
 * the two racers and of the race world.
 */
public final class RaceState {
    public int mode;
    public int count;
    public int limit;
    public int increment;
    private final int leftSlotId;
    private final int rightSlotId;
    private final CarView leftView;
    private final CarView rightView;
    public final ObjectRecord leftCar;
    public final ObjectRecord rightCar;
    private final int stage;
    private final boolean scoring;
    private final int finalStage;

    /**
     * unused is taken and never stored.
     */
    public RaceState(int mode, int leftSlotId, CarView leftView, ObjectRecord leftCar,
                     int rightSlotId, CarView rightView, ObjectRecord rightCar,
                     int limit, int increment, int stage, boolean scoring, int finalStage,
                     int unused, int count) {
        this.mode = mode;
        this.leftSlotId = leftSlotId;
        this.leftView = leftView;
        this.leftCar = leftCar;
        this.rightSlotId = rightSlotId;
        this.rightView = rightView;
        this.rightCar = rightCar;
        this.limit = limit;
        this.increment = increment;
        this.stage = stage;
        this.scoring = scoring;
        this.finalStage = finalStage;
        this.count = count;
    }

    public final CarView createPlayer(GameLoop owner) {
        return create(leftView, leftSlotId, leftCar, owner, false);
    }

    public final CarView createOpponent(GameLoop owner) {
        return create(rightView, rightSlotId, rightCar, owner, true);
    }

    // the views that the selection screen built are taken over; a race started from the title
    // builds its own
    private static CarView create(CarView view, int slotId, ObjectRecord car, GameLoop owner, boolean opponent) {
        if (view == null) {
            view = new CarView();
            view.setCar(slotId, car);
        }
        // These are set even on a taken-over view, so the race loop replaces the selection screen
        // as its owner.
        view.owner = owner;
        view.opponent = opponent;
        return view;
    }

    // children 0 and 1 are the start and finish gates
    public final World buildWorld() {
        World world = new World();
        Group start = new Group();
        // The two gates stand 16 units apart along x, at -8 and 8.
        start.setTranslation(-8.0F, 0.0F, 0.0F);
        world.addChild(start);
        Group finish = new Group();
        finish.setTranslation(8.0F, 0.0F, 0.0F);
        world.addChild(finish);
        return world;
    }

    public final boolean isFinal() {
        // A race that is not scoring is never final, whatever its stage.
        return scoring && stage >= finalStage;
    }

    public final boolean isScoring() {
        return scoring;
    }
}
