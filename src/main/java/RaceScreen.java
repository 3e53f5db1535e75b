/*
 * Runs one two-racer match on an M3G world: update() loads it in stages, tick() advances a
 * numbered state machine, render() layers the 3D view, letterbox, HUD and overlays, and onInput()
 * maps keys per state. States change directly through setState, or later by storing pendingState
 * and calling startFade, after which tick enters that state once AppContext reports the
 * transition. focusRacer names the racer whose chase, replay and aim sequence runs, and target
 * names the racer the result centres on. setState zeroes stateTime, so every timed check counts
 * from the latest change, and update() must finish before tick() or render() act.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.World;

/**
 * The fields state, stateTime, tickCount, loaded, running, closed and loadProgress come from
 * GameLoop. state is the value switched on in tick, render and onInput, and stateTime is the
 * number of milliseconds spent in it, counted up by tick.
 */
public final class RaceScreen extends GameLoop
{
    /**
     * Shared output buffer for the getFrame calls in renderScene. It is static, so every
     * RaceScreen instance writes into the same two entries, and each call overwrites the previous
     * result.
     */
    private static int[] scratchPos = new int[2];

    /**
     * Counts renderClock calls. The clock digits are repainted once the count passes 3, or sooner
     * when a full HUD redraw is due, so without a redraw they change at most every fourth call.
     */
    private int frameCounter = 0;

    /**
     * Starts at -1. setState(20) reads it to choose the menu pair for leaving the screen. Values
     * 0, 1 and 5 each have their own branch, and any other value falls through to the
     * hasMoreRounds test.
     */
    private int selectedMode;

    /**
     * Zero-based round number. The HUD prints lapIndex + 1, updateLapEnd ends the match when it
     * equals raceState.count - 1, and renderResults derives the rounds not won as lapIndex + 1 -
     * playerWins. updateRetry and the state-9 input branch raise it, and reset() sets it back to
     * 0.
     */
    private byte lapIndex;

    /**
     * Race clock in milliseconds. setState(3) sets it to 60000 only when entered from state 21.
     * updateRacing and updateChase subtract each tick's dt, and renderClock shows it scaled by
     * three.
     */
    public long remainingTime;

    /**
     * Set after the low-time sound plays, so the sound plays once per entry into racing.
     * setState(3) clears it.
     */
    private boolean warned;

    /**
     * Rounds credited to the player. It rises in setState(8) when the player's scoreOf value is
     * lower, in updateBattle when the rival chosen as target is the player, and on an external
     * abort in tick. chooseResultMessage compares it with half the round count. As a byte it holds
     * at most 127.
     */
    public byte playerWins;

    /**
     * Number of finished replay passes in state 5. setState(4) and setState(5) reset it to 0, and
     * once it reaches 3 the replay is left.
     */
    private byte replayPass;

    /**
     * Milliseconds left between the result sound and entering state 15 in the opponent branch of
     * updateBattle. A value of zero or less means the countdown has not started, so the next
     * qualifying tick starts it at 1000.
     */
    private int cooldown;

    /**
     * Hit-marker sprite in the race world. showMarker places it, updateMarker animates it, and
     * setState hides it on every state change.
     */
    private Sprite3D marker;

    /**
     * Milliseconds left in the marker animation. showMarker starts it at 160, updateMarker counts
     * it down, and -1 means idle. setState and reset() put it back to -1.
     */
    private int markerTimer;

    /**
     * The four marker animation images, shown by updateMarker in index order as markerTimer falls.
     */
    private Image2D[] markerImages = new Image2D[4];

    /**
     * Separate world that holds only the two bar sprites. renderScene draws it over the race view
     * while a racer is disabled or the bars are bouncing.
     */
    private World barWorld;

    /**
     * Active camera of barWorld. renderScene draws the bars only when both this camera and
     * barWorld are non-null.
     */
    private Camera barCamera;

    /**
     * Top bar sprite. renderScene moves it up by shakeOffset, so a larger offset widens the gap
     * between the two bars.
     */
    private Sprite3D upperBar;

    /**
     * Bottom bar sprite, moved down by the same shakeOffset that moves the upper bar up.
     */
    private Sprite3D lowerBar;

    /**
     * The player's racer, created first in update(). Once loading links the racers, its rival
     * field points at opponent.
     */
    public CarView player;

    /**
     * The second racer, created from raceState after the player. Its rival field points back at
     * player after loading.
     */
    public CarView opponent;

    /**
     * Racer whose chase, replay and aim or countdown sequence is running. updateRacing sets it
     * when a racer becomes ready and checks the player first, so the player takes it when both are
     * ready in the same tick. It is null between sequences.
     */
    public CarView focusRacer;

    /**
     * Background of the race world. Several state changes clear its image with setImage(null), and
     * renderScene sets its colour to 0 with colour clearing off on each frame.
     */
    private Background background;

    /**
     * Race camera, shared with cameraAnim. renderScene adds it to world only for the render call
     * and removes it afterwards, so the world keeps no camera child between frames.
     */
    private Camera camera;

    /**
     * World built by raceState.buildWorld. Its first two children are taken as the start and
     * finish gates, and both racer nodes, the marker and the hazard sprite are added to it.
     */
    private World world;

    /**
     * Sprite that placeHazard puts at a random spot around the track.
     */
    private Sprite3D hazardSprite;

    /**
     * Milliseconds until the next hazard placement. placeHazard draws a new value from 0 to 599.
     */
    private int hazardTimer;

    /**
     * Upper bound passed to nextInt when placeHazard picks a distance. It stays -1 until loading
     * sets 100, and placeHazard does nothing while it is zero or less, because Random.nextInt
     * rejects a bound that is not positive.
     */
    private int spawnRange;

    /**
     * Child 1 of the built world. It is hidden and shown together with startGate around the intro
     * card, the aim view and the result scenes.
     */
    private Node finishGate;

    /**
     * Child 0 of the built world. Every use of it is guarded by a null check.
     */
    private Node startGate;

    /**
     * Drives the race camera in every state. snapTo places it at once, moveTo starts a timed move,
     * update(dt) advances it, and done reports that a move has finished.
     */
    private CameraAnimator cameraAnim;

    /**
     * Intro sub-phase used by updateIntro and renderLetterbox: 0 shows the player, 1 the black
     * card, 2 the opponent.
     */
    private int phase;

    /**
     * Milliseconds since the current intro phase began. renderLetterbox turns it into the slide
     * position of the racer name.
     */
    private long phaseTime;

    /**
     * 16.16 factor that turns phaseTime into the x position of the name label. setState(2) uses
     * 13107, and reset() restores 65536.
     */
    private int labelSpeed;

    /**
     * Milliseconds of camera shake left. shakeCamera sets 500, and tick counts it down by dt.
     */
    private int shakeTime;

    /**
     * Height of HUD sprite 20, clamped to 0 when getHeight returns a negative value. The
     * letterbox, the black strips and the panel offsets are all measured from it.
     */
    private int topBarHeight;

    /**
     * Height of sprite 33, clamped to 0 like topBarHeight. The 3D viewport and the black fill
     * areas stop this far above the bottom of the screen.
     */
    private int bottomBarHeight;

    /**
     * Counts render calls that reach the end without an exception or an exit request.
     */
    private int drawCount;

    /**
     * Racer the result scene in state 15 centres on. When it is null on entry, chooseResultMessage
     * picks it from deaths, wins and progress. updateAim, updateBattle and the abort path in tick
     * set it beforehand, which takes the other branch. Case 15 also uses it to decide which stats
     * change.
     */
    public CarView target;

    /**
     * True when state 15 began with target already chosen. render then draws the result panel
     * instead of the centred message, and a scoring win also counts a retry.
     */
    private boolean resultShown;

    /**
     * True while the charge keys (mask 0x1020) stay down after a move started in racing. onInput
     * clears it when they are released, and updateRacing clears it when the racer recoils.
     */
    private boolean inputHeld;

    /**
     * Milliseconds the charge keys have been held. After 600 ms, updateRacing switches the player
     * to a charge animation.
     */
    private long holdTime;

    /**
     * State entered by tick() once the startFade request is pending.
     */
    public int pendingState;

    /**
     * First argument that state 23 passes to setScreen when it leaves this screen.
     */
    private int menuFrom;

    /**
     * Second argument that state 23 passes to setScreen.
     */
    private int menuTo;

    /**
     * Set whenever this screen starts a fade of its own with last argument 65. While it is set,
     * onInput accepts input during the fade. tick clears it and forces a HUD redraw once the fade
     * no longer reports busy.
     */
    private boolean fadeIn;

    /**
     * Extra bar offset in 1/65536 units, added by renderScene. updateRacing adds bounceStep to it
     * on each bouncing tick and zeroes it otherwise.
     */
    private int shakeOffset;

    /**
     * Amount added to shakeOffset on each bouncing tick. buildBars sets it to 1.
     */
    private int bounceStep;

    /**
     * True while the bars animate after both racers recover. updateRacing clears it once
     * shakeOffset exceeds 5.
     */
    private boolean bouncing;

    // screen position of the aim marker, 24.8 fixed point
    private int aimX;

    /**
     * Screen y of the aim marker, in 24.8 fixed point like aimX, so aimY >> 8 is the pixel row.
     */
    private int aimY;

    /**
     * Held horizontal direction in the aim view: -1, 0 or 1. onInput sets it in state 6, and
     * setState(6) zeroes it.
     */
    private int aimDirX;

    /**
     * Held vertical direction in the aim view: -1, 0 or 1, set the same way as aimDirX.
     */
    private int aimDirY;

    /**
     * Step length per ms from player.computeReach. updateAim uses it both to push the marker
     * outward and to slow held keys to 50 - aimStep.
     */
    private int aimStep;

    /**
     * stateTime at which the last count in updateAim was due. The constructor and setState(6) set
     * it to -1.
     */
    private long lastCountTime;

    /**
     * Milliseconds the current countdown image has been shown in the opponent branch of
     * updateBattle, from 0 to just over 1000.
     */
    private int popupTimer;

    /**
     * Index of the current count. updateAim raises it from 0 to 10 in the player's aim view, and
     * updateBattle steps it through the ten countdown images. renderAim draws frame popupIndex - 1
     * once it is positive.
     */
    private int popupIndex;

    /**
     * Six values for the second leg of an applyCameraPath move. All start at -65536. They are
     * handed to cameraAnim.setPath, and updateCameraPath passes them to moveTo.
     */
    private int[] cameraKeyframes;

    /**
     * Duration of a queued second camera leg, or -1 when none is queued. updateCameraPath uses it
     * once and then clears it.
     */
    private long pendingDuration;

    /**
     * True while an applyCameraPath sequence plays. tick then runs only updateCameraPath and holds
     * stateTime still.
     */
    private boolean cameraPlaying;

    /**
     * Set when startCameraTransition runs, so the finish camera plays once. updateRacing clears it
     * when a racer that has not finished is disabled while the other has not finished either,
     * which lets a later finish play the transition again.
     */
    private boolean introDone;

    /**
     * Set when a finish transition starts. updateRacing clears it once neither racer is disabled,
     * and starts the bar bounce at that point if neither racer is ready.
     */
    private boolean awaitingSettle;

    /**
     * The ten countdown images, indexed by popupIndex in updateBattle.
     */
    private Image2D[] countdownImages;

    /**
     * Sprite that shows the current countdown image. updateBattle moves it along z from -10.
     */
    private Sprite3D countdownSprite;

    /**
     * Overlay world for the countdown. updateBattle enables it once the countdown begins, and
     * setState(6) disables it.
     */
    private World countdownWorld;

    /**
     * Camera of countdownWorld. renderScene resets it to the origin with a 45 degree, aspect 1
     * perspective on every state-6 frame.
     */
    private Camera countdownCamera;

    /**
     * Assets of the rival saved by prepareReplay. Its fastMode picks the marker height and the
     * idle state in updateReplayPass.
     */
    private AssetBank rivalAssets;

    /**
     * Rival x, y, phase and elapsed time taken by prepareReplay. rewindReplay puts the rival back
     * to these values before each pass.
     */
    private int rivalSavedX;

    private int rivalSavedY;

    private int rivalSavedState;

    private long rivalSavedTime;

    /**
     * Focus racer x, y and phase from prepareReplay, restored by rewindReplay and by the delayed
     * start in updateReplayPass.
     */
    private int focusSavedX;

    private int focusSavedY;

    private int focusSavedState;

    /**
     * Passed as the third argument when the focus racer is put back into its saved state.
     */
    private boolean focusFinished;

    /**
     * Focus racer elapsed time at the snapshot. It is compared with rivalSavedTime to decide which
     * racer starts the replay late.
     */
    private long focusTime;

    /**
     * Phase the replay drives the focus racer into. A pass ends once the racer reaches it and is
     * no longer busy.
     */
    private int replayTarget;

    /**
     * 0 when the focus racer starts the replay waiting in state 0, -1 when it starts directly in
     * its saved state.
     */
    private int replayStateKey;

    /**
     * Elapsed time the rival must reach before a waiting focus racer leaves state 0, or -1 when no
     * wait applies.
     */
    private long replayDelay;

    /**
     * Player position saved by rewindReplay just before a pass rewinds it. setState(6) restores
     * it.
     */
    private int playerRestX;

    private int playerRestY;

    /**
     * Opponent position saved and restored the same way as the player's.
     */
    private int opponentRestX;

    private int opponentRestY;

    /**
     * Forces the static HUD parts to repaint in renderStatusBars. State changes, fades and bar
     * motion set it, and each status bar draw clears it.
     */
    private boolean needsRedraw;

    private final int[] soundIds;

    /**
     * Selects the result text renderMessage lays out: 1 is a text id taken from messageId, 2 to 9
     * join a racer label with fixed texts.
     */
    private int messageKind;

    /**
     * Text id laid out when messageKind is 1. setState(18) picks it by race mode.
     */
    private int messageId;

    /**
     * soundIds holds the ten count sounds in play order. updateAim plays soundIds[popupIndex
     * - 1] and updateBattle plays soundIds[popupIndex]. spawnRange stays -1 until loading sets it.
     */
    public RaceScreen()
    {
        this.messageKind = 0;
        this.messageId = 0;
        // -1 takes none of the 0, 1 or 5 branches in setState(20).
        this.selectedMode = -1;
        this.spawnRange = -1;
        this.phase = 0;
        this.cameraAnim = new CameraAnimator();
        // 65536 is 1.0 in the 16.16 format that FixedMath.mulFixed works on.
        this.labelSpeed = 65536;
        // -1 here and in setState(6) means no count has started yet.
        this.lastCountTime = -1L;
        // No second camera leg is queued.
        this.pendingDuration = -1L;
        this.needsRedraw = true;
        this.resultShown = false;
        this.camera = new Camera();
        // The animator moves this same Camera object, so renderScene sees every camera update
        // without copying anything.
        this.cameraAnim.camera = this.camera;
        this.soundIds = new int[10];
        this.soundIds[0] = 1060;
        this.soundIds[1] = 1066;
        this.soundIds[2] = 1065;
        this.soundIds[3] = 1058;
        this.soundIds[4] = 1057;
        this.soundIds[5] = 1063;
        this.soundIds[6] = 1062;
        this.soundIds[7] = 1056;
        this.soundIds[8] = 1059;
        this.soundIds[9] = 1064;

        // The marker slots stay empty until update() loads the four images.
        for (int idx = 3; idx >= 0; --idx)
        {
            this.markerImages[idx] = null;
        }

        this.countdownImages = new Image2D[10];

        for (int idx = 9; idx >= 0; --idx)
        {
            this.countdownImages[idx] = null;
        }

        // Six values, in the same order as the six coordinates cameraAnim.moveTo takes.
        this.cameraKeyframes = new int[6];

        for (int idx = this.cameraKeyframes.length - 1; idx >= 0; --idx)
        {
            // -65536 is -1.0 in 16.16. applyCameraPath treats a negative first entry of a from
            // array as "no snap".
            this.cameraKeyframes[idx] = -65536;
        }
    }

    /**
     * Loads the race in stages. loadProgress rises as a progress value, and repaint() runs between
     * stages so the loading screen can show it. When isLoadAborted() reports true, the method
     * returns with running set but loaded still false, so tick() and render() stay idle.
     */
    public final void update()
    {
        AppContext app = AppContext.get();
        // Each loadProgress value is a rising percentage for the loading screen, and each
        // isLoadAborted check comes after a stage.
        this.loadProgress = 0;
        this.background = new Background();
        this.loadProgress = 5;
        app.repaint();
        // createPlayer receives this screen. init and then load build the racer before its node is
        // used.
        this.player = app.raceState.createPlayer(this);
        this.player.init();
        this.player.load();
        this.loadProgress = 10;
        if (app.isLoadAborted())
        {
            this.running = true;
            return;
        }

        app.repaint();
        // The player is activated now, while the opponent is deactivated after its own load.
        this.player.activate();
        // Both racers start stopped, and the intro entered through setState(2) decides when each is
        // shown.
        this.player.stopped = true;
        this.loadProgress = 15;
        // Same sequence as for the player, for the racer raceState supplies as the opponent.
        this.opponent = app.raceState.createOpponent(this);
        this.opponent.init();
        this.opponent.load();
        this.loadProgress = 16;
        if (app.isLoadAborted())
        {
            this.running = true;
            return;
        }

        app.repaint();
        this.opponent.deactivate();
        this.opponent.stopped = true;
        this.loadProgress = 20;
        // The start and finish gates are children 0 and 1 of the built world. setOrientation with
        // angle 0 clears any rotation.
        this.world = app.raceState.buildWorld();
        this.startGate = this.world.getChild(0);
        this.startGate.setOrientation(0.0F, 0.0F, 0.0F, 0.0F);
        this.finishGate = this.world.getChild(1);
        this.finishGate.setOrientation(0.0F, 0.0F, 0.0F, 0.0F);
        this.loadProgress = 25;
        if (app.isLoadAborted())
        {
            this.running = true;
            return;
        }

        app.repaint();
        // With 100, placeHazard picks a distance of nextInt(100) / 10 + 1, which is 1 to 10.
        this.spawnRange = 100;
        // Loads the sprite sets used later: 16 to 20 for the gauges and top bar, 24 for the result
        // panel, 34 to 37 for the aim and result overlays, 11 for the results header and 40 for
        // the intro card.
        AppContext.sprites.load(AppContext.resources, 24);
        AppContext.sprites.load(AppContext.resources, 34);
        AppContext.sprites.load(AppContext.resources, 35);
        AppContext.sprites.load(AppContext.resources, 36);
        AppContext.sprites.load(AppContext.resources, 37);
        AppContext.sprites.load(AppContext.resources, 20);
        AppContext.sprites.load(AppContext.resources, 16);
        AppContext.sprites.load(AppContext.resources, 17);
        AppContext.sprites.load(AppContext.resources, 18);
        AppContext.sprites.load(AppContext.resources, 19);
        AppContext.sprites.load(AppContext.resources, 11);
        AppContext.sprites.load(AppContext.resources, 40);
        this.loadProgress = 28;
        if (app.isLoadAborted())
        {
            this.running = true;
            return;
        }

        // getObjects(...)[0] takes the first loaded object of each resource entry and casts it to
        // an image.
        this.markerImages[0] = (Image2D) AppContext.resources.getObjects(1052)[0];
        this.markerImages[1] = (Image2D) AppContext.resources.getObjects(1053)[0];
        this.markerImages[2] = (Image2D) AppContext.resources.getObjects(1054)[0];
        this.markerImages[3] = (Image2D) AppContext.resources.getObjects(1055)[0];
        this.loadProgress = 40;
        if (app.isLoadAborted())
        {
            this.running = true;
            return;
        }

        app.repaint();
        // Each racer keeps the other as its rival. The replay, chase and result code reach the
        // second racer through this link, so it must be set before any of them runs.
        this.player.rival = this.opponent;
        this.opponent.rival = this.player;
        this.loadProgress = 45;
        Node playerNode = this.player.getNode();
        // Both nodes start at the origin until setPosition below moves the racers.
        playerNode.setTranslation(0.0F, 0.0F, 0.0F);
        Node opponentNode = this.opponent.getNode();
        opponentNode.setTranslation(0.0F, 0.0F, 0.0F);
        this.loadProgress = 55;
        if (app.isLoadAborted())
        {
            this.running = true;
            return;
        }

        app.repaint();
        // Initial camera placement. cameraAnim moves the camera from the first intro tick on.
        this.camera.setTranslation(0.0F, 10.0F, 20.0F);
        this.world.setBackground(this.background);
        this.loadProgress = 60;
        // Racer positions are 16.16 values, so -327680 and 327680 put the racers 5 units either
        // side of the centre.
        this.player.setTint(5898240);
        this.player.setPosition(-327680, 0);
        playerNode.setRenderingEnable(true);
        this.world.addChild(playerNode);
        this.opponent.setTint(-5898240);
        this.opponent.setPosition(327680, 0);
        opponentNode.setRenderingEnable(true);
        this.world.addChild(opponentNode);
        this.loadProgress = 65;
        if (app.isLoadAborted())
        {
            this.running = true;
            return;
        }

        app.repaint();
        // Removing and re-adding both gates puts them after the racer nodes in the world's child
        // list. The start gate is re-added only when it exists.
        this.world.removeChild(this.finishGate);
        this.world.removeChild(this.startGate);
        this.world.addChild(this.finishGate);
        // The null checks keep the start gate optional, while the finish gate is used without one.
        if (this.startGate != null)
        {
            this.world.addChild(this.startGate);
        }

        if (this.startGate != null)
        {
            this.startGate.setRenderingEnable(true);
        }

        this.finishGate.setRenderingEnable(true);
        // The marker and hazard sprites are created hidden; showMarker and placeHazard show them.
        this.marker = AppContext.createSprite(this.world, this.markerImages[0], false, true, CompositingMode.ALPHA_ADD);
        Image2D hazardImage = (Image2D) AppContext.resources.getObjects(1013)[0];
        this.hazardSprite = AppContext.createSprite(this.world, hazardImage, true, true, CompositingMode.ALPHA_ADD);
        this.marker.setRenderingEnable(false);
        this.hazardSprite.setRenderingEnable(false);
        this.loadProgress = 75;
        if (app.isLoadAborted())
        {
            this.running = true;
            return;
        }

        app.repaint();
        // buildBars creates the bar overlay, then loadHud and loadCourse load the remaining shared
        // parts.
        this.buildBars();
        AppContext.get().loadHud();
        this.loadProgress = 90;
        AppContext.get().loadCourse();
        if (app.isLoadAborted())
        {
            this.running = true;
            return;
        }

        app.repaint();
        // Ten countdown images for updateBattle, each read into the slot with the same index.
        int[] ids = new int[]{1016, 1017, 1018, 1019, 1020, 1021, 1022, 1023, 1024, 1025};

        for (int idx = 9; idx >= 0; --idx)
        {
            this.countdownImages[idx] = (Image2D) AppContext.resources.getObjects(ids[idx])[0];
        }

        this.loadProgress = 95;
        // The countdown overlay has its own world and camera, so its perspective does not depend
        // on the race camera.
        this.countdownWorld = new World();
        AppContext.setupWorld(this.countdownWorld, false, false);
        this.countdownCamera = new Camera();
        CompositingMode compositing = new CompositingMode();
        Appearance appearance = new Appearance();
        // MODULATE_X2 blending with depth test and depth writes off lets the countdown image draw
        // over the race view whatever the depth.
        compositing.setBlending(CompositingMode.MODULATE_X2);
        compositing.setDepthWriteEnable(false);
        compositing.setDepthTestEnable(false);
        appearance.setCompositingMode(compositing);
        this.countdownSprite = new Sprite3D(true, this.countdownImages[0], appearance);
        this.countdownSprite.setRenderingEnable(true);
        this.countdownWorld.addChild(this.countdownCamera);
        this.countdownWorld.setActiveCamera(this.countdownCamera);
        this.countdownWorld.addChild(this.countdownSprite);
        // Hidden until updateBattle shows it when the countdown begins.
        this.countdownWorld.setRenderingEnable(false);
        // A negative result from getHeight is treated as 0, so the viewport and strip arithmetic
        // never subtracts a negative height.
        this.topBarHeight = AppContext.sprites.getHeight(20, 0);
        if (this.topBarHeight < 0)
        {
            this.topBarHeight = 0;
        }

        this.bottomBarHeight = AppContext.sprites.getHeight(33, 0);
        if (this.bottomBarHeight < 0)
        {
            this.bottomBarHeight = 0;
        }

        // No scripted camera sequence runs yet, so tick will process states normally.
        this.cameraPlaying = false;
        this.loadProgress = 100;
        if (app.isLoadAborted())
        {
            this.running = true;
            return;
        }

        app.repaint();
        // Enters the intro state before loaded is set, so the first tick already runs the intro
        // camera.
        this.setState(2);
        this.running = true;
        this.loaded = true;
        this.closed = false;
        // Loading is complete, so the shared redraw flag is cleared.
        AppContext.setDirty(false);
    }

    public final void onEnter()
    {
        // The menu opens only when it is not already active. needsRedraw makes the next status bar
        // draw repaint the static HUD.
        if (!AppContext.get().menu.active)
        {
            AppContext.get().openMenu();
        }

        this.needsRedraw = true;
    }

    /**
     * Releases the racers, worlds and images. loaded goes false, so no later tick or render
     * reaches the nulled fields.
     */
    public final void onLeave()
    {
        this.loaded = false;
        if (this.player != null)
        {
            this.player.dispose();
        }

        if (this.opponent != null)
        {
            this.opponent.dispose();
        }

        // The marker and hazard sprites are detached from the race world before all references are
        // dropped. The bars and the countdown sprite are handled the same way below.
        if (this.world != null)
        {
            this.world.removeChild(this.marker);
            this.world.removeChild(this.hazardSprite);
        }

        this.world = null;
        this.player = null;
        this.opponent = null;
        this.focusRacer = null;
        this.target = null;
        this.camera = null;
        this.background = null;
        this.markerImages[0] = null;
        this.markerImages[1] = null;
        this.markerImages[2] = null;
        this.markerImages[3] = null;
        this.finishGate = null;
        this.startGate = null;
        this.hazardSprite = null;
        this.marker = null;
        if (this.barWorld != null)
        {
            this.barWorld.removeChild(this.upperBar);
            this.barWorld.removeChild(this.lowerBar);
        }

        this.barWorld = null;
        this.barCamera = null;
        this.upperBar = null;
        this.lowerBar = null;
        if (this.countdownWorld != null)
        {
            this.countdownWorld.removeChild(this.countdownSprite);
        }

        this.countdownImages[0] = null;
        this.countdownImages[1] = null;
        this.countdownImages[2] = null;
        this.countdownImages[3] = null;
        this.countdownImages[4] = null;
        this.countdownImages[5] = null;
        this.countdownImages[6] = null;
        this.countdownImages[7] = null;
        this.countdownImages[8] = null;
        this.countdownImages[9] = null;
        this.countdownImages = null;
        this.countdownSprite = null;
        this.countdownWorld = null;
        this.countdownCamera = null;
        // closed marks that teardown has finished, and setDirty(false) clears the shared redraw
        // flag.
        this.closed = true;
        AppContext.setDirty(false);
    }

    /**
     * Builds the bar overlay: a world with its own camera and two MODULATE sprites, stretched to
     * 2.0 by 0.7. The translations set here are only starting values, because renderScene moves
     * the bars to plus and minus 0.7 + shakeOffset / 65536 on every frame that draws them. With
     * bounceStep 1, each bouncing tick widens the gap by 1/65536 per bar.
     */
    private void buildBars()
    {
        this.barWorld = new World();
        AppContext.setupWorld(this.barWorld, false, false);
        this.barCamera = new Camera();
        this.barWorld.addChild(this.barCamera);
        this.barWorld.setActiveCamera(this.barCamera);
        Image2D upperImage = (Image2D) AppContext.resources.getObjects(1050)[0];
        this.upperBar = AppContext.createSprite(this.barWorld, upperImage, false, false, CompositingMode.MODULATE);
        Image2D lowerImage = (Image2D) AppContext.resources.getObjects(1051)[0];
        this.lowerBar = AppContext.createSprite(this.barWorld, lowerImage, false, false, CompositingMode.MODULATE);
        this.upperBar.setScale(2.0F, 0.7F, 1.0F);
        this.upperBar.setTranslation(0.0F, 0.42F, 0.0F);
        this.lowerBar.setScale(2.0F, 0.7F, 1.0F);
        this.lowerBar.setTranslation(0.0F, -0.892F, 0.0F);
        this.bounceStep = 1;
    }

    /**
     * Arms 500 ms of camera shake. tick applies the shake while shakeTime is positive and resets
     * the animator once it runs out.
     */
    public final void shakeCamera()
    {
        this.shakeTime = 500;
    }

    /**
     * Shows the marker at a 16.16 position with a small random jitter on x and y. nextInt(20) *
     * 1638 - 16384 ranges from -16384 to 14738, about -0.25 to +0.22 units. The sprite moves on
     * every call, but its animation restarts at 160 ms only when the previous one has run out, so
     * hits during a running animation keep the current frame sequence.
     */
    public final void showMarker(int x, int y, int z)
    {
        int jitterX = AppContext.random.nextInt(20) * 1638 - 16384;
        int jitterY = AppContext.random.nextInt(20) * 1638 - 16384;
        if (this.marker != null)
        {
            this.marker.setTranslation((x + jitterX) / 65536.0F, (y + jitterY) / 65536.0F, z / 65536.0F);
            this.marker.setScale(3.0F, 3.0F, 1.0F);
            this.marker.setRenderingEnable(true);
        }

        if (this.markerTimer <= 0)
        {
            if (this.marker != null)
            {
                this.marker.setImage(this.markerImages[0]);
            }

            this.markerTimer = 160;
        }
    }

    /**
     * Places the hazard sprite on one of four sides around the origin and shows it. lateral is
     * nextInt(300) / 10 - 15, so -15 to 14. dist is nextInt(spawnRange) / 10 + 1, so 1 to 10 when
     * spawnRange is 100. The method returns at once while the sprite is missing or spawnRange is
     * not positive.
     */
    public final void placeHazard()
    {
        if (this.hazardSprite == null || this.spawnRange <= 0)
        {
            return;
        }
        int lateral = AppContext.random.nextInt(300) / 10 - 15;
        int dist = AppContext.random.nextInt(this.spawnRange) / 10 + 1;
        // 4 / dist is integer division done before the float conversion. dist 1 gives scale 5,
        // dist 2 gives 3, dist 3 or 4 gives 2, and dist 5 or more gives 1.
        float scale = 4 / dist + 1;
        // Values 1, 2 and 3 put the sprite at x = 20, z = 20 or x = -20 and turn it 90, 180 or 270
        // degrees about y. 0 puts it at z = -20 at 0 degrees. The height is dist + 1 in every
        // case, and lateral fills the remaining axis.
        switch (AppContext.random.nextInt(4))
        {
            case 1:
                this.hazardSprite.setTranslation(20.0F, dist + 1, lateral);
                this.hazardSprite.setOrientation(90.0F, 0.0F, 1.0F, 0.0F);
                break;
            case 2:
                this.hazardSprite.setTranslation(lateral, dist + 1, 20.0F);
                this.hazardSprite.setOrientation(180.0F, 0.0F, 1.0F, 0.0F);
                break;
            case 3:
                this.hazardSprite.setTranslation(-20.0F, dist + 1, lateral);
                this.hazardSprite.setOrientation(270.0F, 0.0F, 1.0F, 0.0F);
                break;
            default:
                this.hazardSprite.setTranslation(lateral, dist + 1, -20.0F);
                this.hazardSprite.setOrientation(0.0F, 0.0F, 1.0F, 0.0F);
                break;
        }

        this.hazardSprite.setScale(scale, scale, 1.0F);
        // The next placement comes after 0 to 599 ms.
        this.hazardTimer = AppContext.random.nextInt(600);
        this.hazardSprite.setRenderingEnable(true);
    }

    /**
     * Counts hazardTimer down by dt and places a new hazard once it reaches zero or less. On every
     * other tick the sprite is hidden, so a hazard is visible on the tick it is placed and then
     * disappears until the next placement.
     */
    private void updateSpawnTimer(long dt)
    {
        this.hazardTimer = (int) (this.hazardTimer - dt);
        if (this.hazardTimer <= 0)
        {
            this.placeHazard();
            return;
        }

        if (this.hazardSprite != null)
        {
            this.hazardSprite.setRenderingEnable(false);
        }
    }

    /**
     * Steps the marker animation. dt is capped at 40 ms per call, so a long frame advances at most
     * one 40 ms frame and no image is skipped. markerTimer 120..159 shows image 0, 80..119 image
     * 1, 40..79 image 2 and 0..39 image 3. At 160, frame is 5 and the image set by showMarker stays.
     * Below zero, the timer parks at -1 and the marker hides.
     */
    private void updateMarker(long dt)
    {
        if (this.marker == null)
        {
            return;
        }

        if (this.markerTimer >= 0)
        {
            // Example: a dt of 100 lowers the timer by only 40, the same as a 40 ms frame.
            if (dt > 40L)
            {
                this.markerTimer -= 40;
            }
            else
            {
                this.markerTimer = (int) (this.markerTimer - dt);
            }

            if (this.markerTimer < 0)
            {
                this.markerTimer = -1;
                this.marker.setRenderingEnable(false);
            }
            else
            {
                // Example: markerTimer 100 gives frame 100 / 40 + 1 = 3 and image 4 - 3 = 1.
                int frame = this.markerTimer / 40 + 1;
                if (frame < 4)
                {
                    this.marker.setImage(this.markerImages[4 - frame]);
                }
            }
        }
        else
        {
            this.marker.setRenderingEnable(false);
        }
    }

    /**
     * Snapshots both racers for the replay. The rivalSaved fields hold the rival of the chosen
     * racer and the focusSaved fields hold the chosen racer itself, whichever side usePlayer
     * picks. targetPhase is the phase the replay drives that racer into.
     */
    public final void prepareReplay(boolean usePlayer, int targetPhase)
    {
        CarView racer;
        if (usePlayer)
        {
            racer = this.player;
        }
        else
        {
            racer = this.opponent;
        }

        // The rival is read through racer.rival, so both racers must be linked, as update() does,
        // before this is called.
        CarView rival = racer.rival;
        this.rivalAssets = rival.assets;
        this.rivalSavedX = rival.getX();
        this.rivalSavedY = rival.getY();
        this.rivalSavedState = rival.getPhase();
        this.rivalSavedTime = rival.getElapsed();
        this.focusSavedX = racer.getX();
        this.focusSavedY = racer.getY();
        this.focusSavedState = racer.getPhase();
        this.focusFinished = racer.isFinished();
        this.focusTime = racer.getElapsed();
        this.replayTarget = targetPhase;
        // A racer that was behind in elapsed time and has not finished gets its replay start
        // delayed by the gap. replayDelay holds that gap and replayStateKey 0 is the state it
        // waits in. Otherwise both are -1 and rewindReplay applies the delay the other way.
        if (!this.focusFinished && this.focusTime < this.rivalSavedTime)
        {
            // Example: focusTime 1200 and rivalSavedTime 2000 give replayDelay 800, so the focus
            // racer waits until the rival has replayed 800 ms.
            this.replayDelay = this.rivalSavedTime - this.focusTime;
            this.replayStateKey = 0;
        }
        else
        {
            this.replayDelay = -1L;
            this.replayStateKey = -1;
        }
    }

    /**
     * Rewinds both racers to the prepareReplay snapshot before each replay pass. The current
     * positions are kept in the Rest fields first, so setState(6) can put the racers back when the
     * replay ends.
     */
    private void rewindReplay()
    {
        if (this.focusRacer == null)
        {
            return;
        }

        CarView rival = this.focusRacer.rival;
        // Both racers get animation 63 before their current positions are saved and the snapshot
        // positions restored.
        this.player.setAnim(63);
        this.opponent.setAnim(63);
        this.playerRestX = this.player.getX();
        this.playerRestY = this.player.getY();
        this.opponentRestX = this.opponent.getX();
        this.opponentRestY = this.opponent.getY();
        rival.setPosition(this.rivalSavedX, this.rivalSavedY);
        this.focusRacer.setPosition(this.focusSavedX, this.focusSavedY);
        // halt stops both racers before their states are set, so no motion from the live race
        // carries into the replay.
        rival.halt();
        this.focusRacer.halt();
        rival.setState(this.rivalSavedState, true, false);
        // A racer that was behind waits in state replayStateKey. updateReplayPass moves it to its
        // saved state once the rival's elapsed time reaches replayDelay.
        if (this.replayStateKey >= 0)
        {
            this.focusRacer.setState(this.replayStateKey, true, true);
        }
        else
        {
            this.focusRacer.setState(this.focusSavedState, true, this.focusFinished);
            // A racer that was ahead in elapsed time starts at once, but delayStart holds it back
            // by the gap. For example, focusTime 2500 and rivalSavedTime 2000 delay it by 500 ms.
            if (this.focusTime > this.rivalSavedTime)
            {
                this.focusRacer.delayStart(this.focusTime - this.rivalSavedTime);
            }
        }
    }

    /**
     * Advances one replay pass with the slowed dt from updateReplay and returns true when the pass
     * is complete. The rival moves first, so its elapsed time can trigger the focus racer's
     * switches within the same call. Without a focus racer the pass counts as done.
     */
    private boolean updateReplayPass(long dt)
    {
        if (this.focusRacer == null)
        {
            return true;
        }

        CarView rival = this.focusRacer.rival;
        rival.advance(dt);

        // Once the rival has replayed up to its saved time, or its flag 0 is set, the focus racer
        // is forced into replayTarget. A fade starts unless one is running, the rival is offset by
        // -131072 (-2.0), and the marker appears at the focus racer at a height that depends on
        // fastMode. The last condition makes this happen once per pass.
        if (this.rivalSavedTime >= 0L && (rival.getElapsed() >= this.rivalSavedTime || rival.checkFlag(0)) && this.focusRacer.getPhase() != this.replayTarget)
        {
            if (!AppContext.get().busy)
            {
                this.fadeIn = true;
                AppContext.get().startFade(16777215, 10, 65);
            }

            rival.applyOffset(-131072L);
            if (this.rivalAssets.fastMode)
            {
                this.showMarker(this.focusRacer.getX(), 425984, this.focusRacer.getY());
            }
            else
            {
                this.showMarker(this.focusRacer.getX(), 294912, this.focusRacer.getY());
            }

            this.focusRacer.setState(this.replayTarget, true, false);
        }
        else if (this.replayStateKey >= 0 && rival.getElapsed() >= this.replayDelay && this.focusRacer.getPhase() != this.focusSavedState && this.focusRacer.getPhase() != this.replayTarget)
        {
            // The waiting racer leaves state replayStateKey for its saved state once the rival's
            // elapsed time reaches replayDelay, unless it is already there or at replayTarget.
            this.focusRacer.setState(this.focusSavedState, true, this.focusFinished);
        }

        this.focusRacer.advance(dt);
        // A rival that is back in its saved phase and idle drops into its idle state: 0 in fast
        // mode, 2 otherwise.
        if (rival.getPhase() == this.rivalSavedState)
        {
            if (!rival.isBusy())
            {
                if (this.rivalAssets.fastMode)
                {
                    rival.setState(0, false, true);
                }
                else
                {
                    rival.setState(2, false, true);
                }
            }
        }
        else if (this.stateTime << 1 > this.focusRacer.getMaxTime())
        {
            // Reached once stateTime exceeds half of the focus racer's maxTime. stateTime is real
            // time here, not the quartered dt.
            this.focusRacer.rival.setState(48, false, false);
        }

        // The pass is done when the focus racer is idle in replayTarget.
        return !this.focusRacer.isBusy() && this.focusRacer.getPhase() == this.replayTarget;
    }

    /**
     * Starts the two-leg finish camera when a racer finishes during racing. pathA is all negative,
     * so applyCameraPath skips the snap and the 500 ms first leg starts from wherever the camera
     * is. The end point is offset from the centre of the player's frame: angle 37683 (about 0.575
     * in 16.16) scales the frame size plus both racers' speeds times the player's centre offset,
     * with x and z swapped. It looks at the finished racer, at a height chosen from the other
     * racer's fastMode. setDelay gets +10 or -10 by finisher, and the 1100 ms second leg comes
     * from cameraKeyframes.
     */
    private void startCameraTransition()
    {
        this.introDone = true;
        int[] pathA = new int[6];

        for (int idx = pathA.length - 1; idx >= 0; --idx)
        {
            pathA[idx] = -65536;
        }

        int[] path = new int[6];
        int angle = 37683;
        int[] pos = new int[2];
        this.player.getFrame(pos);
        int[] half = new int[2];
        this.player.getSize(half);
        int[] offset = new int[2];
        this.player.getCenter(offset);
        int baseX = pos[0] + (half[0] >> 1);
        int baseY = pos[1] + (half[1] >> 1);
        path[0] = baseX - FixedMath.mulFixed(angle, half[1] + FixedMath.mulFixed(this.player.getSpeed(), offset[1]) + FixedMath.mulFixed(this.opponent.getSpeed(), offset[1]));
        path[1] = 471859;
        path[2] = baseY + FixedMath.mulFixed(angle, half[0] + FixedMath.mulFixed(this.player.getSpeed(), offset[0]) + FixedMath.mulFixed(this.opponent.getSpeed(), offset[0]));
        if (this.player.finished)
        {
            path[3] = this.player.getX();
            if (this.opponent.assets.fastMode)
            {
                path[4] = 498074;
            }
            else
            {
                path[4] = 393216;
            }

            path[5] = this.player.getY();
            this.cameraAnim.setDelay(-655360, 500L);
        }
        else
        {
            path[3] = this.opponent.getX();
            if (this.player.assets.fastMode)
            {
                path[4] = 498074;
            }
            else
            {
                path[4] = 393216;
            }

            path[5] = this.opponent.getY();
            this.cameraAnim.setDelay(655360, 500L);
        }

        this.applyCameraPath(pathA, path, 500L, 1100L);
    }

    /**
     * Per-tick logic for the aim view used when the player is the focus racer in state 6. aimX and
     * aimY are 24.8 fixed point, so a speed of 50 per ms is 50/256 of a pixel per ms, about 195 px
     * per second.
     */
    private void updateAim(long dt)
    {
        // The first 1000 ms only set the baseline. After that, each further second raises
        // popupIndex and plays the next sound, up to ten. After the tenth, lastCountTime is set
        // 80001 ms back, which makes the timeout check below (more than 10000 ms) fire in the same
        // call, about 12 s in.
        if (this.stateTime < 1000L)
        {
            this.lastCountTime = this.stateTime;
            this.popupIndex = 0;
        }
        else if (this.stateTime > this.lastCountTime + 1000L)
        {
            if (this.popupIndex < 10)
            {
                ++this.popupIndex;
                this.lastCountTime += 1000L;
                AppContext.sounds.play(this.soundIds[this.popupIndex - 1]);
            }
            else
            {
                this.lastCountTime = this.stateTime - 80001L;
            }
        }

        // Inside a circle of radius rangeHalf, half the width of sprite 37, around the screen
        // centre, the marker is pulled toward the centre at 50 units of 1/256 px per ms on each
        // axis. It snaps onto the centre line when it would cross it. Example: a dt of 20 moves it
        // 1000 units, about 3.9 px per axis.
        int rangeHalf = AppContext.sprites.getWidth(37, 0) >> 1;
        int centerX = AppContext.get().getWidth() >> 1;
        int centerY = AppContext.get().getHeight() >> 1;
        int dx = centerX - (this.aimX >> 8);
        int dy = centerY - (this.aimY >> 8);
        int distSq = dx * dx + dy * dy;
        if (distSq < rangeHalf * rangeHalf)
        {
            if (this.aimX >> 8 > centerX)
            {
                this.aimX = (int) (this.aimX - 50L * dt);
                if (this.aimX >> 8 < centerX)
                {
                    this.aimX = centerX << 8;
                }
            }
            else if (this.aimX >> 8 < centerX)
            {
                this.aimX = (int) (this.aimX + 50L * dt);
                if (this.aimX >> 8 > centerX)
                {
                    this.aimX = centerX << 8;
                }
            }

            if (this.aimY >> 8 > centerY)
            {
                this.aimY = (int) (this.aimY - 50L * dt);
                if (this.aimY >> 8 < centerY)
                {
                    this.aimY = centerY << 8;
                }
            }
            else if (this.aimY >> 8 < centerY)
            {
                this.aimY = (int) (this.aimY + 50L * dt);
                if (this.aimY >> 8 > centerY)
                {
                    this.aimY = centerY << 8;
                }
            }
        }
        else
        {
            // Away from the centre, the step length aimStep goes on the larger axis and the other
            // axis is scaled by the dy/dx ratio, so the step runs along the line to the centre.
            // Subtracting it moves the marker outward. A held direction key instead moves that
            // axis at 50 - aimStep per ms.
            this.aimStep = this.player.computeReach(50, rangeHalf, distSq);
            int stepY;
            int stepX;
            if (Math.abs(dy) > Math.abs(dx))
            {
                stepY = this.aimStep;
                if (dy < 0)
                {
                    stepY = -stepY;
                }

                // Integer division keeps the step on the line to the centre. dx 30, dy -60 and
                // aimStep 40 give stepY -40 and stepX -40 * 30 / -60 = 20.
                stepX = stepY * dx / dy;
            }
            else
            {
                stepX = this.aimStep;
                if (dx < 0)
                {
                    stepX = -stepX;
                }

                stepY = stepX * dy / dx;
            }

            if (this.aimDirX != 0)
            {
                this.aimX = (int) (this.aimX + this.aimDirX * (50 - this.aimStep) * dt);
            }
            else
            {
                this.aimX = (int) (this.aimX - stepX * dt);
            }

            if (this.aimDirY != 0)
            {
                this.aimY = (int) (this.aimY + this.aimDirY * (50 - this.aimStep) * dt);
            }
            else
            {
                this.aimY = (int) (this.aimY - stepY * dt);
            }

            // Adds a random wobble of up to one pixel (±256 in 24.8) per tick on each axis while
            // the marker is outside the circle.
            this.aimX += AppContext.random.nextInt(512) - 256;
            this.aimY += AppContext.random.nextInt(512) - 256;
        }

        // Clamps the marker to the screen, keeping half of sprite 36's width from each edge and
        // staying above the sprite-33 strip at the bottom. marginX also serves as the margin at
        // the top.
        int marginX = AppContext.sprites.getWidth(36, 0) >> 1;
        int limitY = AppContext.get().getHeight() - AppContext.sprites.getHeight(33, 0);
        if (this.aimX >> 8 < marginX)
        {
            this.aimX = marginX << 8;
        }
        else if (this.aimX >> 8 > AppContext.get().getWidth() - marginX)
        {
            this.aimX = AppContext.get().getWidth() - marginX << 8;
        }

        if (this.aimY >> 8 < marginX)
        {
            this.aimY = marginX << 8;
        }
        else if (this.aimY >> 8 > limitY - marginX)
        {
            this.aimY = limitY - marginX << 8;
        }

        int offsetX = (this.aimX >> 8) - centerX;
        int offsetY = (this.aimY >> 8) - centerY;
        // Reaching exactly the centre pixel ends the aim view: the player stops steering with
        // animation 0, focusRacer clears and state 7 follows.
        if (offsetX * offsetX + offsetY * offsetY == 0)
        {
            this.player.stopSteering();
            this.player.setAnim(0);
            this.focusRacer = null;
            this.setState(7);
            return;
        }

        // When no count has advanced for more than 10000 ms, the opponent becomes target with
        // animation 30 and state 7 follows. The player first gets animation 27 when its stat
        // exceeds twice its health maximum or its scale is above 2.
        if (this.stateTime - this.lastCountTime > 10000L)
        {
            if (this.player.statOf(-1, 6) > this.player.healthMax() * 2 || this.player.scale > 2)
            {
                this.player.setAnim(27);
            }

            this.target = this.opponent;
            this.target.setAnim(30);
            this.target.brakeLatch = false;
            AppContext.sounds.play(1061);
            this.setState(7);
        }
    }

    /**
     * Runs instead of the state updates while cameraPlaying is set. When the first leg ends and a
     * second is queued, it starts that leg with pendingDuration for both durations and clears the
     * queue. When a leg ends with nothing queued, cameraPlaying clears, and tick resumes normal
     * updates on its next call.
     */
    private void updateCameraPath(long dt)
    {
        this.cameraAnim.update(dt);
        if (this.cameraAnim.done)
        {
            if (this.pendingDuration > 0L)
            {
                this.cameraAnim.setDelay(0, this.pendingDuration);
                this.cameraAnim.moveTo(this.cameraKeyframes[0], this.cameraKeyframes[1], this.cameraKeyframes[2], this.cameraKeyframes[3], this.cameraKeyframes[4], this.cameraKeyframes[5], this.pendingDuration, this.pendingDuration);
                this.pendingDuration = -1L;
                return;
            }

            this.cameraPlaying = false;
        }
    }

    /**
     * Intro sequence (state 2). Phase 0 shows the player until its camera move ends. Phase 1 is a
     * 1500 ms black card with sprite 40, drawn by render, with the racers and gates hidden. Phase
     * 2 shows the opponent, and when that camera move ends, setState(21) starts the race.
     */
    private void updateIntro(long dt)
    {
        if (this.player == null || this.opponent == null)
        {
            return;
        }
        // phaseTime keeps counting in every phase, and renderLetterbox uses it for the sliding
        // name.
        this.phaseTime += dt;
        switch (this.phase)
        {
            case 0:
                this.updateSpawnTimer(dt);
                this.player.advance(dt);
                if (this.cameraAnim.done)
                {
                    this.phase = 1;
                    this.phaseTime = 0L;
                    // Hiding both racers and gates while the fade runs leaves an empty scene
                    // behind the sprite-40 card that render draws in phase 1.
                    this.player.setActive(false);
                    this.opponent.setActive(false);
                    if (this.startGate != null)
                    {
                        this.startGate.setRenderingEnable(false);
                    }

                    this.finishGate.setRenderingEnable(false);
                    // Zeroing stateTime makes the 1500 ms check in phase 1 count from this moment.
                    this.stateTime = 0L;
                    this.fadeIn = true;
                    AppContext.get().startFade(16777215, 5, 65);
                }
                break;
            case 1:
                if (this.hazardSprite != null)
                {
                    this.hazardSprite.setRenderingEnable(false);
                }

                if (this.stateTime > 1500L)
                {
                    this.phase = 2;
                    this.phaseTime = 0L;
                    this.opponent.setActive(true);
                    if (this.startGate != null)
                    {
                        this.startGate.setRenderingEnable(true);
                    }

                    this.finishGate.setRenderingEnable(true);
                    // The camera jumps to a fixed start and then moves over the opponent's
                    // maxTime, mirroring the player's move set up in setState(2).
                    this.cameraAnim.snapTo(262144, 393216, -262144, 655360, 393216, -655360);
                    this.cameraAnim.moveTo(524288, 163840, 131072, 524288, 393216, -524288, this.opponent.getMaxTime(), this.opponent.getMaxTime());
                }
                break;
            case 2:
                this.updateSpawnTimer(dt);
                this.opponent.advance(dt);
                if (this.cameraAnim.done)
                {
                    // Both racers get animation 0 before the start state.
                    this.player.setAnim(0);
                    this.opponent.setAnim(0);
                    this.setState(21);
                }
                break;
            default:
                break;
        }

        // The animator advances in every phase, including the card phase.
        this.cameraAnim.update(dt);
    }

    /**
     * State 21: waits until neither racer is busy, then setState(3) starts racing with a full 60000
     * ms clock.
     */
    private final void updateStart(long dt)
    {
        this.updateSpawnTimer(dt);
        this.player.advance(dt);
        this.opponent.advance(dt);
        if (!this.player.isBusy() && !this.opponent.isBusy())
        {
            this.setState(3);
        }
    }

    /**
     * Main racing tick for state 3. It handles held input, the marker and hazard, the knockout
     * checks, the ready checks, racer movement with finish handling, the bar animation, the camera
     * and finally the clock. Several steps return early, so a knockout or a racer becoming ready
     * skips movement and the clock for that tick. exitRequested is checked again between steps, so
     * a teardown requested mid-tick stops the rest.
     */
    private final void updateRacing(long dt)
    {
        if (this.state != 3)
        {
            return;
        }

        if (this.inputHeld)
        {
            this.holdTime += dt;
            // After 600 ms of holding, a player with positive boostNow who is not already held
            // switches to charge animation 40 from state 1 or 42 from state 0.
            if (this.holdTime > 600L && !this.player.isHeld() && this.player.boostNow > 0)
            {
                if (this.player.state == 1)
                {
                    this.player.setAnim(40);
                }
                else if (this.player.state == 0)
                {
                    this.player.setAnim(42);
                }
            }

            // A recoil cancels the hold and fires the release move: 7 from state 43, 9 otherwise,
            // as onInput does when a charged hold is released.
            if (this.player.isRecoiling())
            {
                this.inputHeld = false;
                if (this.player.state == 43)
                {
                    this.player.startMove((byte) 7, this.player.getSide(), true);
                }
                else
                {
                    this.player.startMove((byte) 9, this.player.getSide(), true);
                }
            }
        }

        if (AppContext.get().exitRequested)
        {
            return;
        }

        // The shared sprite animations advance here.
        AppContext.sprites.update(dt);
        this.updateMarker(dt);
        this.updateSpawnTimer(dt);
        if (AppContext.get().exitRequested)
        {
            return;
        }

        // Three deaths on either side end the round. focusRacer clears, and state 15 is requested
        // through a fade with target left as it is, so case 15 chooses the result when target is
        // null. The player is checked first.
        if (this.player != null && this.player.deaths >= 3)
        {
            this.focusRacer = null;
            this.pendingState = 15;
            if (!AppContext.get().busy)
            {
                AppContext.get().startFade(0, 8, 66);
            }

            return;
        }

        if (this.opponent != null && this.opponent.deaths >= 3)
        {
            this.focusRacer = null;
            this.pendingState = 15;
            if (!AppContext.get().busy)
            {
                AppContext.get().startFade(0, 8, 66);
            }

            return;
        }

        // A racer that reports ready starts the chase in state 4, with the player checked first.
        if (this.player != null && this.player.isReady())
        {
            this.focusRacer = this.player;
        }
        else if (this.opponent != null && this.opponent.isReady())
        {
            this.focusRacer = this.opponent;
        }

        if (this.focusRacer != null)
        {
            this.setState(4);
            return;
        }

        if (this.player != null)
        {
            this.player.advance(dt);
            // The first finish starts the finish camera once, with the bars reset and
            // awaitingSettle set. tick then runs only the camera until it completes.
            if (this.player.finished)
            {
                if (!this.introDone)
                {
                    this.bouncing = false;
                    this.awaitingSettle = true;
                    this.shakeOffset = 0;
                    this.startCameraTransition();
                    return;
                }
            }
            else if (this.player.isDisabled() && !this.opponent.finished && this.introDone)
            {
                // Re-arms the transition so a later finish plays it again.
                this.introDone = false;
            }

            Group playerNode = this.player.getNode();
            if (playerNode != null)
            {
                playerNode.setRenderingEnable(true);
            }
        }

        if (AppContext.get().exitRequested)
        {
            return;
        }

        if (this.opponent != null)
        {
            this.opponent.updateEffects(dt);
            this.opponent.advance(dt);
            if (this.opponent.finished)
            {
                if (!this.introDone)
                {
                    this.bouncing = false;
                    this.awaitingSettle = true;
                    this.shakeOffset = 0;
                    this.startCameraTransition();
                    return;
                }
            }
            else if (this.opponent.isDisabled() && !this.player.finished && this.introDone)
            {
                this.introDone = false;
            }

            Node opponentNode = this.opponent.getNode();
            if (opponentNode != null)
            {
                opponentNode.setRenderingEnable(true);
            }
        }

        if (AppContext.get().exitRequested)
        {
            return;
        }

        // Once both racers are back from being disabled, the HUD repaints, and the bars bounce
        // when neither racer is ready.
        if (this.awaitingSettle && !this.player.isDisabled() && !this.opponent.isDisabled())
        {
            this.needsRedraw = true;
            if (!this.player.isReady() && !this.opponent.isReady())
            {
                this.bouncing = true;
            }

            this.awaitingSettle = false;
        }

        if (AppContext.get().exitRequested)
        {
            return;
        }

        // With bounceStep 1 the offset runs 1, 2, ... 6, and the bounce stops on the tick it
        // reaches 6.
        if (this.bouncing)
        {
            this.needsRedraw = true;
            this.shakeOffset += this.bounceStep;
            if (this.shakeOffset > 5)
            {
                this.bouncing = false;
            }
        }
        else
        {
            this.shakeOffset = 0;
        }

        if (AppContext.get().exitRequested)
        {
            return;
        }

        // setCameraFocus(false, ...) points the animator at the two racers before it advances.
        AppContext.setCameraFocus(false, this.player, this.opponent, this.cameraAnim);
        this.cameraAnim.update(dt);
        if (AppContext.get().exitRequested)
        {
            return;
        }

        this.remainingTime -= dt;
        // seconds * 180 / 60 * 1000 is the displayed time in ms, three times the real seconds. The
        // warning fires when it is below 10000, which means below 4000 ms of real time: 3999 ms
        // gives 3 s and 9000, and the sound plays once.
        long seconds = this.remainingTime / 1000L;
        long scaled = seconds * 180L / 60L * 1000L;
        if (scaled < 10000L && this.remainingTime > 0L && !this.warned)
        {
            AppContext.sounds.play(1084);
            this.warned = true;
            // Returning here skips the timeout check for this tick only.
            return;
        }

        // Running out of time ends the round in state 8, unless either racer is in state 28. The
        // clock is clamped to 0 for display.
        if (this.remainingTime < 0L && this.player.state != 28 && this.opponent.state != 28)
        {
            this.player.setAnim(0);
            this.opponent.setAnim(0);
            this.remainingTime = 0L;
            this.setState(8);
        }
    }

    /**
     * State 4 tick. After the focus racer's maxTime, its rival is sent to state 48. Once the focus
     * racer is idle and 1500 ms more have passed, the replay is requested through a fade to state
     * 5. The camera runs at three quarters of dt, so a dt of 40 advances it 30 ms, and the race
     * clock keeps running.
     */
    private final void updateChase(long dt)
    {
        if (this.state != 4)
        {
            return;
        }

        this.updateMarker(dt);
        this.updateSpawnTimer(dt);
        this.remainingTime -= dt;
        if (!this.focusRacer.isBusy() && this.stateTime > this.focusRacer.getMaxTime() + 1500L && !AppContext.get().busy)
        {
            this.pendingState = 5;
            AppContext.get().startFade(0, 8, 66);
            return;
        }

        if (this.stateTime > this.focusRacer.getMaxTime())
        {
            this.focusRacer.rival.setState(48, false, false);
        }

        this.focusRacer.advance(dt);
        this.focusRacer.rival.advance(dt);
        this.cameraAnim.update(dt * 3L >> 2);
    }

    /**
     * State 5 tick. For the first 1000 ms nothing moves. After that, the marker, the hazard and
     * the replay pass run at a quarter of dt, at least 1 ms, while the camera runs at full dt.
     * Example: a dt of 40 gives 10, and a dt of 3 gives 0, which is raised to 1.
     */
    private final void updateReplay(long dt)
    {
        boolean passDone = false;
        if (this.stateTime > 1000L)
        {
            long slowDt = dt >> 2;
            if (slowDt < 1L)
            {
                slowDt = 1L;
            }

            this.updateMarker(slowDt);
            this.updateSpawnTimer(slowDt);
            passDone = this.updateReplayPass(slowDt);
            this.cameraAnim.update(dt);
        }

        // Each finished pass increments replayPass, which setState(4) and setState(5) reset to 0.
        // Passes one and two restart from the snapshot with a new camera angle. The third
        // completion requests state 6.
        if (passDone)
        {
            if (++this.replayPass < 3)
            {
                switch (this.replayPass)
                {
                    case 1:
                        // Passes 1 and 2 snap the camera beside the focus racer and move it over
                        // 7000 or 4000 ms, with 12000 ms as the second duration, before rewinding.
                        this.moveCameraTo(this.focusRacer, 655360, 0, 425984, this.focusRacer.getX(), 294912, this.focusRacer.getY());
                        this.moveCameraToTimed(this.focusRacer, 524288, -131072, 557056, this.focusRacer.getX(), 98304, this.focusRacer.getY(), 7000L, 12000L);
                        break;
                    case 2:
                        this.moveCameraTo(this.focusRacer, -524288, 131072, 622592, this.focusRacer.getX(), 294912, this.focusRacer.getY());
                        this.moveCameraToTimed(this.focusRacer, -262144, -655360, 229376, this.focusRacer.getX(), 98304, this.focusRacer.getY(), 4000L, 12000L);
                        break;
                    default:
                        this.moveCameraTo(this.focusRacer.rival, 262144, -131072, 622592, this.focusRacer.getX(), 294912, this.focusRacer.getY());
                        break;
                }

                this.rewindReplay();
                return;
            }

            // replayPass keeps rising past 3 on later finished ticks, so when a fade is already
            // running the request for state 6 is made on the first such tick with no fade.
            if (!AppContext.get().busy)
            {
                this.pendingState = 6;
                AppContext.get().startFade(0, 8, 66);
                return;
            }
        }
    }

    /**
     * State 6 tick. With no focus racer it returns to racing once no fade runs. When the player is
     * the focus racer, it runs the aim view. When the opponent is the focus racer, the sequence
     * either ends, moves to the result after 12000 ms, or plays the countdown images before that.
     */
    private final void updateBattle(long dt)
    {
        if (this.state != 6)
        {
            return;
        }

        this.updateSpawnTimer(dt);
        if (this.focusRacer == null)
        {
            this.target = null;
            if (!AppContext.get().busy)
            {
                this.setState(3);
            }

            return;
        }

        if (this.focusRacer == this.player)
        {
            // The player's racer advances sixteen times faster (a dt of 20 becomes 320), the
            // opponent at normal speed, while updateAim runs the aim view.
            this.player.advance(dt << 4);
            this.opponent.advance(dt);
            this.updateAim(dt);
            return;
        }

        if (this.focusRacer == this.opponent)
        {
            // An opponent focus that is no longer ready ends the sequence: focusRacer clears and
            // racing resumes through a fade to state 3. While a fade is running, nothing happens
            // on this tick.
            if (this.focusRacer != null && !this.focusRacer.isReady())
            {
                if (!AppContext.get().busy)
                {
                    this.focusRacer = null;
                    this.pendingState = 3;
                    AppContext.get().startFade(0, 8, 66);
                    return;
                }
            }
            else
            {
                if (this.focusRacer != null && this.focusRacer.isReady() && this.stateTime > 12000L)
                {
                    // First tick past 12000 ms: the result sound plays, target becomes the rival
                    // (which credits playerWins when it is the player), and cooldown starts at
                    // 1000. Later ticks count it down. On the tick it would reach zero, the player
                    // is activated, the target gets animation 30, and state 15 begins with target
                    // set.
                    if (this.cooldown <= 0)
                    {
                        AppContext.sounds.play(1061);
                        this.target = this.focusRacer.rival;
                        if (this.target == this.player)
                        {
                            ++this.playerWins;
                        }

                        this.cooldown = 1000;
                        return;
                    }

                    if (this.cooldown - dt <= 0L)
                    {
                        this.player.setActive(true);
                        if (this.target == null)
                        {
                            this.target = this.player;
                        }

                        this.target.setAnim(30);
                        this.target.brakeLatch = false;
                        this.cooldown = 0;
                        this.setState(15);
                        return;
                    }

                    this.cooldown = (int) (this.cooldown - dt);
                    return;
                }

                this.player.advance(dt);
                this.opponent.advance(dt);
                this.cameraAnim.setTime(this.stateTime);
                // From 1000 ms on, the opponent's countdown gets the time since then and the
                // countdown world is shown. Each image stays about 1000 ms: its sound plays on the
                // tick popupTimer crosses 500, and after 1000 the next image replaces it at z -10.
                // After the tenth image, popupIndex stays at 10 and nothing more changes.
                if (this.stateTime >= 1000L)
                {
                    this.opponent.startCountdown(this.stateTime - 1000L);
                    this.countdownWorld.setRenderingEnable(true);
                    if (this.popupTimer <= 1000)
                    {
                        if (this.popupTimer < 500 && this.popupTimer + dt >= 500L)
                        {
                            AppContext.sounds.play(this.soundIds[this.popupIndex]);
                        }

                        this.popupTimer = (int) (this.popupTimer + dt);
                        if (this.popupTimer > 1000)
                        {
                            if (++this.popupIndex >= 10)
                            {
                                return;
                            }

                            this.countdownSprite.setTranslation(0.0F, 0.0F, -10.0F);
                            this.popupTimer = 0;
                            this.countdownSprite.setImage(this.countdownImages[this.popupIndex]);
                            return;
                        }

                        // The sprite moves away from z -10 by eight times FixedMath.lerp(0, 800,
                        // popupTimer) as the image's time runs.
                        float offset = (float) (FixedMath.lerp(0.0F, 800.0F, this.popupTimer) * 8.0);
                        this.countdownSprite.setTranslation(0.0F, 0.0F, -10.0F + offset);
                    }
                }
            }
        }
    }

    /**
     * State 7 tick; it acts only when no fade is running. A ready player restores the background,
     * the gates and both racers, and enters state 15 directly. Otherwise racing resumes through a
     * fade to state 3.
     */
    private final void updateResultWait(long dt)
    {
        if (!AppContext.get().busy)
        {
            if (this.player.isReady())
            {
                this.background.setImage(null);
                this.finishGate.setRenderingEnable(true);
                if (this.startGate != null)
                {
                    this.startGate.setRenderingEnable(true);
                }

                this.player.setActive(true);
                this.opponent.setActive(true);
                this.setState(15);
                return;
            }

            this.pendingState = 3;
            AppContext.get().startFade(0, 8, 66);
        }
    }

    /**
     * State 8 tick. The racers keep moving for 2400 ms. After that, the last round goes to the
     * result in state 15, and any earlier round requests state 9 through a fade. Example: with
     * raceState.count 3, lapIndex 2 is the last round.
     */
    private final void updateLapEnd(long dt)
    {
        this.updateSpawnTimer(dt);
        this.player.advance(dt);
        this.opponent.advance(dt);
        if (this.stateTime > 2400L)
        {
            if (this.lapIndex == AppContext.get().raceState.count - 1)
            {
                this.setState(15);
                return;
            }

            if (!AppContext.get().busy)
            {
                this.pendingState = 9;
                AppContext.get().startFade(0, 8, 66);
            }
        }
    }

    /**
     * State 9: when the camera move from setState(9) ends, lapIndex advances and state 21 restarts
     * the racers.
     */
    private final void updateRetry(long dt)
    {
        this.updateSpawnTimer(dt);
        this.cameraAnim.update(dt);
        if (this.cameraAnim.done && !AppContext.get().busy)
        {
            // onInput in state 9 can also raise lapIndex and request state 21 when confirm is
            // pressed before this point.
            ++this.lapIndex;
            this.updateSpawnTimer(dt);
            this.player.advance(dt);
            this.pendingState = 21;
            AppContext.get().startFade(0, 8, 66);
            return;
        }

        this.updateSpawnTimer(dt);
        this.player.advance(dt);
    }

    /**
     * State 15 tick. The result camera keeps moving, and once a target exists both racers advance
     * too. updateSpawnTimer runs a second time in that case, so the hazard timer falls by twice dt
     * per tick.
     */
    private final void updateIdleCamera(long dt)
    {
        this.updateSpawnTimer(dt);
        this.cameraAnim.update(dt);
        if (this.target != null)
        {
            this.updateSpawnTimer(dt);
            this.player.advance(dt);
            this.opponent.advance(dt);
        }
    }

    /**
     * State 18 tick. The player's animation and the camera run while the player is busy, and the
     * tick on which it becomes idle starts a fade. Later ticks skip everything while the player is
     * not busy.
     */
    private final void updatePause(long dt)
    {
        if (this.player.isBusy())
        {
            this.updateSpawnTimer(dt);
            this.cameraAnim.update(dt);
            this.player.advance(dt);
            if (!this.player.isBusy())
            {
                this.fadeIn = true;
                AppContext.get().startFade(16777215, 5, 65);
            }
        }
    }

    /**
     * Runs once per frame with dt in milliseconds. loaded is set true only at the end of update()
     * and false again in onLeave(), so nothing here runs before loading completes or after
     * teardown.
     */
    public final void tick(long dt)
    {
        if (!this.loaded)
        {
            return;
        }
        try
        {
            // An external abort settles the round at once. target and playerWins must be set
            // before setState(15), because case 15 with a null target would pick the winner through
            // chooseResultMessage instead. The flag is cleared afterwards, so this runs only once
            // per request.
            if (AppContext.abortRequested)
            {
                this.focusRacer = this.opponent;
                this.target = this.player;
                ++this.playerWins;
                this.player.setActive(true);
                this.target.setAnim(30);
                this.target.brakeLatch = false;
                this.setState(15);
                this.focusRacer = null;
                this.pendingState = 15;
                if (!AppContext.get().busy)
                {
                    AppContext.get().startFade(0, 8, 66);
                }

                AppContext.abortRequested = false;
                return;
            }

            // While a scripted camera transition plays, stateTime stays frozen and no per-state
            // update runs. updateCameraPath clears cameraPlaying when the last leg ends.
            if (this.cameraPlaying)
            {
                this.updateCameraPath(dt);
                return;
            }

            // stateTime grows only here, and only while no scripted camera plays.
            this.stateTime += dt;
            // shakeCamera arms 500 ms of shake. Each tick applies a random offset of up to half a unit
            // (±32768 in 16.16) on one shake axis, and the animator is reset once the time has run
            // out.
            if (this.shakeTime > 0)
            {
                int shake = AppContext.random.nextInt(65536) - 32768;
                if (this.shakeTime <= 0)
                {
                    shake = 0;
                }

                this.cameraAnim.shake(0, 0, 0, 0, shake, 0);
                this.shakeTime = (int) (this.shakeTime - dt);
            }
            else
            {
                this.cameraAnim.reset();
                this.shakeTime = 0;
            }

            // fadeIn ends when the fade no longer reports busy, which forces one more full HUD
            // redraw. A fade started elsewhere forces a redraw on every tick while it runs.
            if (this.fadeIn && !AppContext.get().busy)
            {
                this.fadeIn = false;
                this.needsRedraw = true;
            }
            else if (AppContext.get().busy)
            {
                this.needsRedraw = true;
            }

            // States requested by setting pendingState and calling startFade are entered here,
            // once AppContext reports the request as pending.
            if (AppContext.get().isTransitioning())
            {
                AppContext.get().finishTransition();
                this.setState(this.pendingState);
            }

            // state is the screen state set by setState. States without a case here, such as 16,
            // 24, 28 and 32, do nothing per tick and wait for input.
            switch (this.state)
            {
                case 2:
                    this.updateIntro(dt);
                    break;
                case 3:
                    this.updateRacing(dt);
                    break;
                case 4:
                    this.updateChase(dt);
                    break;
                case 5:
                    this.updateReplay(dt);
                    break;
                case 6:
                    this.updateBattle(dt);
                    break;
                case 7:
                    this.updateResultWait(dt);
                    break;
                case 8:
                    this.updateLapEnd(dt);
                    break;
                case 9:
                    this.updateRetry(dt);
                    break;
                case 15:
                    this.updateIdleCamera(dt);
                    break;
                case 18:
                    this.updatePause(dt);
                    break;
                case 21:
                    this.updateStart(dt);
                    break;
                default:
                    break;
            }
            return;
        }
        catch (Exception ex)
        {
            // Any exception ends the tick silently. Whatever state the tick reached is kept, and
            // the next tick starts from it.
            return;
        }
    }

    /**
     * Draws the race world, then the bar overlay, and in state 6 the countdown overlay, into one
     * bound Graphics3D target. In the race view the viewport starts 50 px below the top HUD and
     * ends 50 px above the bottom bar, with black strips filling both gaps. The aim and result
     * views use the full height from 0, with near and far planes 0.5 and 20 instead of 3 and 85.
     * Example: height 640, topBarHeight 40 and bottomBarHeight 30 give viewTop 90 and viewHeight
     * 640 - 90 - 30 - 50 = 470.
     */
    private final void renderScene(Graphics graphics)
    {
        Graphics3D g3d = Graphics3D.getInstance();
        int viewTop = this.topBarHeight + 50;
        if (this.player != null && this.player.isReady() && (this.state == 6 || this.tickCount == 6) || this.state == 7 || this.tickCount == 7)
        {
            viewTop = 0;
        }

        int width = AppContext.get().getWidth();
        int viewHeight = AppContext.get().getHeight() - viewTop - this.bottomBarHeight;
        if (viewTop != 0)
        {
            viewHeight -= 50;
            graphics.setColor(0);
            graphics.fillRect(0, this.topBarHeight, width, 50);
            graphics.fillRect(0, AppContext.get().getHeight() - this.bottomBarHeight - 50, width, 50);
        }

        // If the Graphics3D is still bound from an earlier call, bindTarget throws
        // IllegalStateException. Releasing and binding again recovers from that.
        try
        {
            g3d.bindTarget(graphics);
        }
        catch (IllegalStateException ex)
        {
            g3d.releaseTarget();
            g3d.bindTarget(graphics);
        }

        try
        {
            g3d.setViewport(0, viewTop, width, viewHeight);
            this.background.setColor(0);
            this.background.setColorClearEnable(false);
            if (this.player != null && this.player.isReady() && (this.state == 6 || this.tickCount == 6) || this.state == 7 || this.tickCount == 7)
            {
                this.camera.setPerspective(45.0F, (float) width / viewHeight, 0.5F, 20.0F);
            }
            else
            {
                this.camera.setPerspective(45.0F, (float) width / viewHeight, 3.0F, 85.0F);
            }

            this.player.getFrame(scratchPos);
            this.opponent.getFrame(scratchPos);
            // The camera is added for this render only and removed right after it.
            this.world.addChild(this.camera);
            this.world.setActiveCamera(this.camera);
            g3d.render(this.world);
            this.world.removeChild(this.camera);
            if (AppContext.get().exitRequested)
            {
                g3d.releaseTarget();
                return;
            }

            // The bars sit at ±(0.7 + shakeOffset / 65536) and are drawn only while a racer is
            // disabled or the bounce runs.
            if (this.barWorld != null && this.barCamera != null && (this.player.isDisabled() || this.opponent.isDisabled() || this.bouncing))
            {
                this.upperBar.setTranslation(0.0F, 0.7F + this.shakeOffset / 65536.0F, 0.0F);
                this.lowerBar.setTranslation(0.0F, -0.7F - this.shakeOffset / 65536.0F, 0.0F);
                g3d.render(this.barWorld);
            }

            if (AppContext.get().exitRequested)
            {
                g3d.releaseTarget();
                return;
            }

            // The countdown overlay is rendered on each state-6 frame, with its own camera reset
            // to the origin.
            if (this.state == 6)
            {
                this.countdownCamera.setTranslation(0.0F, 0.0F, 0.0F);
                this.countdownCamera.setPerspective(45.0F, 1.0F, 0.5F, 10.0F);
                g3d.render(this.countdownWorld);
            }
        }
        finally
        {
            // The finally block releases the target however the try block ends.
            g3d.releaseTarget();
        }
    }

    /**
     * Letterbox drawn in states 2, 9 and 18 in place of the HUD: bars of height topBarHeight at
     * the top and bottom, with thin lines in a second colour on their inner edges. During the
     * intro the current racer's name slides in. In phase 0 it moves from the left edge by
     * labelSpeed times phaseTime and stops 5 px from the right; in phase 2 it moves in from the
     * right and stops at 5. Example: 13107, about 0.2, times 1000 ms gives about 200 px.
     */
    private final void renderLetterbox(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, AppContext.get().getWidth(), this.topBarHeight);
        graphics.fillRect(0, AppContext.get().getHeight() - this.topBarHeight - 3, AppContext.get().getWidth(), this.topBarHeight);
        graphics.setColor(16777215);
        graphics.fillRect(0, this.topBarHeight - 1, AppContext.get().getWidth(), 3);
        graphics.fillRect(0, AppContext.get().getHeight() - this.topBarHeight - 3, AppContext.get().getWidth(), 2);
        if (this.state == 2)
        {
            int labelX;
            if (this.phase == 0)
            {
                labelX = FixedMath.mulFixed(this.labelSpeed, (int) this.phaseTime);
                if (labelX > AppContext.get().getWidth() - 5)
                {
                    labelX = AppContext.get().getWidth() - 5;
                }

                AppContext.get().textFont.drawString(graphics, this.player.getName(), labelX, 150, 24);
                return;
            }

            if (this.phase == 2)
            {
                labelX = AppContext.get().getWidth() - FixedMath.mulFixed(this.labelSpeed, (int) this.phaseTime);
                if (labelX < 5)
                {
                    labelX = 5;
                }

                AppContext.get().textFont.drawString(graphics, this.opponent.getName(), labelX, 150, 20);
            }
        }
    }

    /**
     * Only lays out the result text, through layoutText or layoutChars; the caller draws it
     * afterwards with drawFontLine. Kind 2 puts the opponent's label first around texts 119 and
     * 120, and kind 3 the player's. Kinds 4, 6 and 8 join the player's label with text 121, and
     * kinds 5, 7 and 9 the opponent's. Any other kind lays out nothing.
     */
    private final void renderMessage()
    {
        String message;
        switch (this.messageKind)
        {
            case 1:
                AppContext.get().layoutText(this.messageId, AppContext.get().textFont, AppContext.get().getWidth());
                break;
            case 2:
                message = this.opponent.getLabel() + AppContext.get().getText(119) + this.player.getLabel() + AppContext.get().getText(120);
                AppContext.get().layoutChars(message.toCharArray(), 0, message.length(), AppContext.get().textFont, AppContext.get().getWidth() - 40);
                break;
            case 3:
                message = this.player.getLabel() + AppContext.get().getText(119) + this.opponent.getLabel() + AppContext.get().getText(120);
                AppContext.get().layoutChars(message.toCharArray(), 0, message.length(), AppContext.get().textFont, AppContext.get().getWidth() - 40);
                break;
            case 4:
                message = this.player.getLabel() + AppContext.get().getText(121);
                AppContext.get().layoutChars(message.toCharArray(), 0, message.length(), AppContext.get().textFont, AppContext.get().getWidth() - 40);
                break;
            case 5:
                message = this.opponent.getLabel() + AppContext.get().getText(121);
                AppContext.get().layoutChars(message.toCharArray(), 0, message.length(), AppContext.get().textFont, AppContext.get().getWidth() - 40);
                break;
            case 6:
                message = this.player.getLabel() + AppContext.get().getText(121);
                AppContext.get().layoutChars(message.toCharArray(), 0, message.length(), AppContext.get().textFont, AppContext.get().getWidth() - 40);
                break;
            case 7:
                message = this.opponent.getLabel() + AppContext.get().getText(121);
                AppContext.get().layoutChars(message.toCharArray(), 0, message.length(), AppContext.get().textFont, AppContext.get().getWidth() - 40);
                break;
            case 8:
                message = this.player.getLabel() + AppContext.get().getText(121);
                AppContext.get().layoutChars(message.toCharArray(), 0, message.length(), AppContext.get().textFont, AppContext.get().getWidth() - 40);
                break;
            case 9:
                message = this.opponent.getLabel() + AppContext.get().getText(121);
                AppContext.get().layoutChars(message.toCharArray(), 0, message.length(), AppContext.get().textFont, AppContext.get().getWidth() - 40);
                break;
            default:
                break;
        }
    }

    /**
     * Bottom caption for state 18. Text 72 is placed with an x kept at or right of the screen
     * centre, and the current message line with an x kept at or left of it. Both x values come
     * from stateTime bounded by the player's maxTime. renderMessage lays out the text just before
     * drawFontLine draws it.
     */
    private final void renderBottomBar(Graphics graphics)
    {
        int progress = FixedMath.clamp(0, (int) this.player.getMaxTime(), (int) this.stateTime);
        int halfWidth = AppContext.get().getWidth() >> 1;
        int iconX = halfWidth + FixedMath.mulFixed(65536 - progress, halfWidth + 1000);
        if (iconX < AppContext.get().getWidth() >> 1)
        {
            iconX = AppContext.get().getWidth() >> 1;
        }

        AppContext.get().drawText(graphics, 72, AppContext.get().textFont, iconX, 20, 17);
        int textX = FixedMath.mulFixed(progress, halfWidth + 2000) - 2000;
        if (textX > AppContext.get().getWidth() >> 1)
        {
            textX = AppContext.get().getWidth() >> 1;
        }

        this.renderMessage();
        AppContext.get().drawFontLine(graphics, AppContext.get().textFont, -1, textX, AppContext.get().getHeight() - this.topBarHeight - 2, 33);
    }

    /**
     * Draws one frame in layers. First come black fills for the intro card, the aim view and the
     * result wait, then the 3D scene, then either the letterbox or the HUD. After that come the
     * overlay for the state (results, bottom caption, aim view, or the state-7 sprites in its
     * first 800 ms), the title for states 24, 28 and 32, and finally drawOverlay. Each layer
     * checks exitRequested first, and any exception drops the rest of the frame.
     */
    public final void render(Graphics graphics)
    {
        if (!this.loaded)
        {
            return;
        }

        try
        {
            if (this.state == 2 && this.phase == 1)
            {
                graphics.setColor(0);
                graphics.fillRect(0, this.topBarHeight + 1, AppContext.get().getWidth(), AppContext.get().getHeight() - this.topBarHeight - this.bottomBarHeight - 2);
                AppContext.sprites.draw(graphics, 40, 0, AppContext.get().getWidth() >> 1, AppContext.get().getHeight() >> 1);
            }
            else if (this.state == 6 && this.focusRacer == this.player || this.state == 7)
            {
                graphics.setColor(0);
                graphics.fillRect(0, this.topBarHeight + 1, AppContext.get().getWidth(), AppContext.get().getHeight() - this.topBarHeight - this.bottomBarHeight - 2);
            }

            if (AppContext.get().exitRequested)
            {
                return;
            }

            this.renderScene(graphics);
            if (AppContext.get().exitRequested)
            {
                return;
            }

            if (this.state != 2 && this.tickCount != 2 && this.state != 9 && this.tickCount != 9 && this.state != 18 && this.tickCount != 18)
            {
                // In the result state, the sprite-24 panel and a black area appear when the result
                // was preset. Otherwise the centred message is laid out and drawn unless the menu
                // is open. The status bars follow in both cases.
                if (this.state == 15)
                {
                    if (this.resultShown)
                    {
                        int width = AppContext.get().getWidth();
                        int height = AppContext.get().getHeight();
                        AppContext.sprites.draw(graphics, 24, 0, 0, this.topBarHeight);
                        int panelTop = this.topBarHeight + AppContext.sprites.getHeight(24, 0);
                        int panelBottom = height - AppContext.sprites.getHeight(39, 0);
                        graphics.setColor(0);
                        graphics.fillRect(0, panelTop, width, panelBottom - panelTop);
                    }
                    else if (!AppContext.get().menu.active)
                    {
                        this.renderMessage();
                        AppContext.get().drawFontLine(graphics, AppContext.get().textFont, 12, AppContext.get().getWidth() >> 1, AppContext.get().getHeight() >> 1, 3);
                    }

                    this.renderStatusBars(graphics);
                }
                else if (!CarView.isActive(this.player) && this.state != 7 || this.state == 28)
                {
                    // Outside the result state, the HUD bars are drawn while the player is not
                    // active, except in state 7, and always in state 28.
                    this.renderStatusBars(graphics);
                }
            }
            else
            {
                this.renderLetterbox(graphics);
            }

            if (AppContext.get().exitRequested)
            {
                return;
            }

            if (this.state != 7 && this.tickCount != 7)
            {
                if (this.state != 6 && this.tickCount != 6)
                {
                    if (this.state == 16)
                    {
                        this.renderResults(graphics);
                    }
                    else if (this.state == 18 && !AppContext.get().menu.active)
                    {
                        this.renderBottomBar(graphics);
                    }
                }
                else if (this.focusRacer == this.player)
                {
                    this.renderAim(graphics);
                }
            }
            else if (this.stateTime < 800L)
            {
                // During the first 800 ms of state 7, a ready player gets frame 9 of sprite 34 and
                // sprite 37 at the centre. Otherwise the sprite-35 animation started by
                // setState(7) is drawn.
                if (this.player.isReady())
                {
                    AppContext.sprites.draw(graphics, 34, 9, AppContext.get().getWidth() >> 1, AppContext.get().getHeight() >> 1);
                    AppContext.sprites.draw(graphics, 37, 0, AppContext.get().getWidth() >> 1, AppContext.get().getHeight() >> 1);
                }
                else
                {
                    AppContext.sprites.drawAnimation(graphics, 35, AppContext.get().getWidth() >> 1, AppContext.get().getHeight() >> 1);
                }
            }

            if (AppContext.get().exitRequested)
            {
                return;
            }

            if (this.state == 28)
            {
                this.renderTitle(graphics, 134);
            }
            else if (this.state == 24)
            {
                this.renderTitle(graphics, 100);
            }
            else if (this.state == 32)
            {
                this.renderTitle(graphics, 100);
            }

            AppContext.get().drawOverlay(graphics);
            ++this.drawCount;
            return;
        }
        catch (Exception ex)
        {
            return;
        }
    }

    /**
     * Maps key bits and actions per state. Input is ignored during a fade unless the fade is this
     * screen's own (fadeIn). A key value of exactly 524288, or action 64, opens the menu at the
     * end, after the state handling.
     */
    public final void onInput(int keys, int action)
    {
        if (AppContext.get().busy && !this.fadeIn)
        {
            return;
        }

        boolean menuRequested = keys == 524288;
        if (action == 64)
        {
            menuRequested = true;
            AppContext.get().clearKeys();
        }
        else if (this.state == 2)
        {
            // Either bit of 0x1020 skips the intro straight to state 21.
            if ((keys & 0x1000) > 0 || (keys & 0x20) > 0)
            {
                this.player.setAnim(0);
                this.opponent.setAnim(0);
                this.setState(21);
                AppContext.get().flushFlags(4128);
            }
        }
        else if (this.state == 3 && this.player != null && !this.player.isLocked() && this.player.state != 53 && this.player.state != 59 && this.player.state != 60)
        {
            // Releasing both charge bits finishes a held move when the player reports held. While
            // charging it releases move 7 from state 43 or 9 otherwise; without a charge, state 42
            // releases 6 and any other state 8.
            if (this.inputHeld)
            {
                if ((keys & 0x1020) == 0)
                {
                    this.inputHeld = false;
                    if (this.player.isHeld())
                    {
                        if (this.player.isCharging())
                        {
                            if (this.player.state == 43)
                            {
                                this.player.startMove((byte) 7, this.player.getSide(), true);
                            }
                            else
                            {
                                this.player.startMove((byte) 9, this.player.getSide(), true);
                            }
                        }
                        else if (this.player.state == 42)
                        {
                            this.player.startMove((byte) 6, this.player.getSide(), true);
                        }
                        else
                        {
                            this.player.startMove((byte) 8, this.player.getSide(), true);
                        }
                    }
                }
            }
            else if (this.player.state == 1 || this.player.state == 0)
            {
                // A new press is accepted only in player states 0 and 1. The charge bits start
                // move 1 or 0 and begin the hold. The other bits are tested in a fixed order, so
                // only the first matching one acts in a call.
                if ((keys & 0x1020) != 0)
                {
                    // tune(3) runs when the opponent is in state 61 at the moment of the press.
                    if (this.opponent.state == 61)
                    {
                        this.player.tune(3);
                    }

                    if (this.player.state == 1)
                    {
                        this.player.startMove((byte) 1, this.player.getSide(), true);
                    }
                    else if (this.player.state == 0)
                    {
                        this.player.startMove((byte) 0, this.player.getSide(), true);
                    }

                    this.inputHeld = true;
                    this.holdTime = 0L;
                    AppContext.get().flushFlags(3723);
                }
                else if ((keys & 2) != 0)
                {
                    // Move keys in priority order: bits 2, 0x80, 8 and 0x200 start moves 7, 9, 6
                    // and 8. Bit 0x800 sets animation 62, 0x400 starts move 13 or 12 depending on
                    // the opponent's canBoost, and bit 1 jumps. The two direction groups steer
                    // without flushing any flags.
                    this.player.startMove((byte) 7, this.player.getSide(), true);
                    AppContext.get().flushFlags(3723);
                }
                else if ((keys & 0x80) != 0)
                {
                    this.player.startMove((byte) 9, this.player.getSide(), true);
                    AppContext.get().flushFlags(3723);
                }
                else if ((keys & 8) != 0)
                {
                    this.player.startMove((byte) 6, this.player.getSide(), true);
                    AppContext.get().flushFlags(3723);
                }
                else if ((keys & 0x200) != 0)
                {
                    this.player.startMove((byte) 8, this.player.getSide(), true);
                    AppContext.get().flushFlags(3723);
                }
                else if ((keys & 0x800) != 0)
                {
                    this.player.setAnim(62);
                    AppContext.get().flushFlags(3723);
                }
                else if ((keys & 0x400) != 0)
                {
                    if (this.opponent.canBoost())
                    {
                        this.player.startMove((byte) 13, this.player.getSide(), true);
                    }
                    else
                    {
                        this.player.startMove((byte) 12, this.player.getSide(), true);
                    }

                    AppContext.get().flushFlags(3723);
                }
                else if ((keys & 1) != 0)
                {
                    this.player.jump();
                    AppContext.get().flushFlags(3723);
                }
                else if ((keys & 0x8010) != 0)
                {
                    this.player.steerLeft();
                }
                else if ((keys & 0x10040) != 0)
                {
                    this.player.steerRight();
                }
            }

            if (AppContext.get().exitRequested)
            {
                return;
            }

            // Boost and slow groups. When canBoost or canSlow reports true, the player only gets
            // animation 59 in the matching states; otherwise startBoost or startSlow runs.
            if ((keys & 0x2004) != 0)
            {
                if (this.player.canBoost())
                {
                    if (this.player.state == 0 || this.player.state == 2)
                    {
                        this.player.setAnim(59);
                    }
                }
                else
                {
                    this.player.startBoost();
                }

                AppContext.get().flushFlags(8196);
            }
            else if ((keys & 0x4100) != 0)
            {
                if (this.player.canSlow())
                {
                    if (this.player.state == 1 || this.player.state == 3)
                    {
                        this.player.setAnim(59);
                    }
                }
                else
                {
                    this.player.startSlow();
                }

                AppContext.get().flushFlags(16640);
            }

            if (AppContext.get().exitRequested)
            {
                return;
            }

            // Releasing a direction group clears steerLatch or brakeLatch on the player.
            if (this.player != null && (keys & 0x10040) == 0)
            {
                this.player.steerLatch = false;
            }

            if (this.player != null && (keys & 0x8010) == 0)
            {
                this.player.brakeLatch = false;
            }
        }
        else if (this.state == 5)
        {
            // In the replay, confirm or action 2 skips to state 6 through a fade.
            if (((keys & 0x1020) != 0 || action == 2) && !AppContext.get().busy)
            {
                this.pendingState = 6;
                AppContext.get().startFade(0, 8, 66);
                return;
            }
        }
        else if (this.state == 6)
        {
            // State 6 aim view: the key masks give aimDirX and aimDirY values of -1, 0 or 1, which
            // updateAim turns into marker movement.
            if ((keys & 0x8092) != 0)
            {
                this.aimDirX = -1;
            }
            else if ((keys & 0x10248) != 0)
            {
                this.aimDirX = 1;
            }
            else
            {
                this.aimDirX = 0;
            }

            if ((keys & 0x200e) != 0)
            {
                this.aimDirY = -1;
            }
            else if ((keys & 0x4380) != 0)
            {
                this.aimDirY = 1;
            }
            else
            {
                this.aimDirY = 0;
            }
        }
        else if (this.state != 15 && this.state != 18)
        {
            // State 16 accepts confirm only after 1000 ms. It then goes to state 20 when
            // hasMoreRounds reports true, and to state 28 otherwise.
            if (this.state == 16)
            {
                if (((keys & 0x1020) != 0 || action == 2) && this.stateTime > 1000L)
                {
                    if (AppContext.get().hasMoreRounds())
                    {
                        this.setState(20);
                    }
                    else
                    {
                        this.setState(28);
                    }
                }
            }
            else if (this.state == 28)
            {
                // In state 28, action 16 restarts the match with reset(), and action 32 goes to
                // state 20.
                if (action == 16)
                {
                    AppContext.get().flushFlags(4128);
                    AppContext.get().clearKeys();
                    this.reset();
                }
                else if (action == 32)
                {
                    AppContext.get().flushFlags(4128);
                    AppContext.get().clearKeys();
                    this.menuFrom = 0;
                    this.menuTo = 0;
                    this.setState(20);
                }
            }
            else if (this.state == 9 && ((keys & 0x1020) != 0 || action == 2) && !AppContext.get().busy)
            {
                ++this.lapIndex;
                this.pendingState = 21;
                AppContext.get().startFade(0, 8, 66);
            }
        }
        else if (((keys & 0x1020) != 0 || action == 2) && !AppContext.get().busy)
        {
            // In states 15 and 18, confirm moves on: a final race won by the player in state 15
            // goes to state 18, and anything else goes to the results in state 16.
            if (this.state == 15 && AppContext.get().raceState.isFinal() && this.target == this.player)
            {
                this.pendingState = 18;
            }
            else
            {
                this.pendingState = 16;
            }

            AppContext.get().startFade(0, 8, 66);
        }

        if (AppContext.get().exitRequested)
        {
            return;
        }

        if (menuRequested)
        {
            AppContext.get().openMenu();
        }
    }

    /**
     * Switches the screen state. Shared preparation runs first: HUD redraw, sprite reset, world
     * shown, marker hidden. Most cases end by storing next in state and zeroing stateTime.
     * Cases 20 and 23 return early, so state never takes those values.
     */
    public final void setState(int next)
    {
        // This test uses the outgoing state, so leaving racing clears any pending charge hold.
        if (this.state == 3)
        {
            this.inputHeld = false;
            this.holdTime = 0L;
        }

        this.needsRedraw = true;
        // Common preparation for every target state, including 20 and 23, which return before
        // state changes. It also makes the world renderable again after state 16 hid it.
        AppContext.sprites.reset();
        this.world.setRenderingEnable(true);
        this.markerTimer = -1;
        if (this.marker != null)
        {
            this.marker.setRenderingEnable(false);
        }

        switch (next)
        {
            case 2:
            {
                // Intro: the player is shown at (-8, -8) and the opponent hidden at (8, -8) in
                // 16.16, both with animation 31.
                AppContext.get().setSoftKeys(-1, 64);
                Node playerNode;
                if (this.player != null && (playerNode = this.player.getNode()) != null)
                {
                    this.player.setAnim(31);
                    playerNode.setRenderingEnable(true);
                    this.player.setTint(2949120);
                    this.player.setPosition(-524288, -524288);
                }

                Node opponentNode;
                if (this.opponent != null && (opponentNode = this.opponent.getNode()) != null)
                {
                    this.opponent.setAnim(31);
                    opponentNode.setRenderingEnable(false);
                    this.opponent.setTint(-2949120);
                    this.opponent.setPosition(524288, -524288);
                }

                this.phase = 0;
                this.phaseTime = 0L;
                this.labelSpeed = 13107;
                // snapTo places the camera, then moveTo moves it over the player's maxTime.
                // labelSpeed 13107 (about 0.2 in 16.16) scales how the intro name label slides.
                this.cameraAnim.snapTo(-262144, 393216, -262144, -655360, 393216, -655360);
                this.cameraAnim.moveTo(-524288, 163840, 131072, -524288, 393216, -524288, this.player.getMaxTime(), this.player.getMaxTime());
                break;
            }
            case 3:
                this.bouncing = false;
                this.shakeOffset = 0;
                this.warned = false;
                this.inputHeld = false;
                this.holdTime = 0L;
                AppContext.get().setSoftKeys(-1, 64);
                // Tested before state is overwritten. Only a start from state 21 refills the
                // clock to 60000 ms and prepares both racers. Returning from state 6 or 7 keeps
                // the time and restores positions instead.
                if (this.state == 21)
                {
                    this.remainingTime = 60000L;
                    this.player.prepareRace();
                    this.opponent.prepareRace();
                    this.player.clearState();
                    this.opponent.clearState();
                }

                if (this.state == 6 || this.state == 7)
                {
                    this.background.setImage(null);
                    this.finishGate.setRenderingEnable(true);
                    if (this.startGate != null)
                    {
                        this.startGate.setRenderingEnable(true);
                    }

                    this.resetRacerPositions();
                    this.player.setAnim(0);
                    this.opponent.setAnim(0);
                }

                this.inputHeld = false;
                this.holdTime = 0L;
                this.state = next;
                break;
            case 4:
                // Chase entry: a fade of its own starts, the rival is offset by -2.0, and a camera
                // move runs for maxTime + 1500 ms with maxTime / 2 as the second duration.
                this.fadeIn = true;
                AppContext.get().startFade(16777215, 5, 65);
                if (this.focusRacer != null)
                {
                    this.focusRacer.rival.applyOffset(-131072L);
                    int[] pos = new int[2];
                    this.focusRacer.getCenter(pos);
                    // facingLeft picks the camera side, +5.0 or -5.0 as angle. For a trailing
                    // racer the camera looks 2.5 times its centre offset ahead of it at lateral 0;
                    // otherwise it looks half the offset behind at lateral 2.0. Example: a centre
                    // offset x of 65536 gives 65536 * 5 >> 1 = 163840 ahead, or 32768 behind.
                    if (this.focusRacer.facingLeft)
                    {
                        if (this.focusRacer.isTrailing())
                        {
                            this.moveCameraToTimed(this.focusRacer, 327680, 0, 360448, this.focusRacer.getX() + (pos[0] * 5 >> 1), 65536, this.focusRacer.getY() + (pos[1] * 5 >> 1), this.focusRacer.getMaxTime() + 1500L, this.focusRacer.getMaxTime() >> 1);
                        }
                        else
                        {
                            this.moveCameraToTimed(this.focusRacer, 327680, 131072, 360448, this.focusRacer.getX() - (pos[0] >> 1), 65536, this.focusRacer.getY() - (pos[1] >> 1), this.focusRacer.getMaxTime() + 1500L, this.focusRacer.getMaxTime() >> 1);
                        }
                    }
                    else if (this.focusRacer.isTrailing())
                    {
                        this.moveCameraToTimed(this.focusRacer, -327680, 0, 360448, this.focusRacer.getX() + (pos[0] * 5 >> 1), 65536, this.focusRacer.getY() + (pos[1] * 5 >> 1), this.focusRacer.getMaxTime() + 1500L, this.focusRacer.getMaxTime() >> 1);
                    }
                    else
                    {
                        this.moveCameraToTimed(this.focusRacer, -327680, 131072, 360448, this.focusRacer.getX() - (pos[0] >> 1), 65536, this.focusRacer.getY() - (pos[1] >> 1), this.focusRacer.getMaxTime() + 1500L, this.focusRacer.getMaxTime() >> 1);
                    }

                    this.focusRacer.rival.setAnim(52);
                    this.replayPass = 0;
                }

                AppContext.get().setSoftKeys(-1, 64);
                this.awaitingSettle = false;
                break;
            case 5:
                AppContext.get().setSoftKeys(-1, 64);
                // Replay entry: the racers are rewound to the snapshot, and the camera snaps near
                // the rival and then moves over 8000 and 12000 ms.
                this.replayPass = 0;
                this.rewindReplay();
                this.moveCameraTo(this.focusRacer.rival, 262144, -131072, 622592, this.focusRacer.getX(), 294912, this.focusRacer.getY());
                this.moveCameraToTimed(this.focusRacer.rival, 262144, -65536, 720896, this.focusRacer.getX(), 163840, this.focusRacer.getY(), 8000L, 12000L);
                break;
            // Restores the positions saved by rewindReplay before the replay.
            case 6:
                AppContext.get().setSoftKeys(-1, 64);
                // The positions saved by rewindReplay are restored first, so the later return to
                // racing resumes from where the chase began.
                this.player.setPosition(this.playerRestX, this.playerRestY);
                this.opponent.setPosition(this.opponentRestX, this.opponentRestY);
                if (this.focusRacer != null)
                {
                    this.focusRacer.setAnim(26);
                    this.focusRacer.rival.setAnim(0);
                    this.focusRacer.rival.brakeLatch = false;
                    if (this.focusRacer == this.player)
                    {
                        // Player-focused aim view: on each axis the marker starts at a random
                        // point within halfSize * scale of the screen centre, pushed out of a
                        // central band by halfSize. Example: width 360, halfSize 30 and scale 1
                        // give nextInt(60) + 150, that is 150 to 209. Values 151 to 180 move to
                        // 121 to 150, and 181 to 209 move to 211 to 239. The result is then
                        // shifted into 24.8.
                        int halfSize = AppContext.sprites.getWidth(37, 0) >> 1;
                        this.aimDirX = 0;
                        this.aimX = AppContext.random.nextInt(halfSize * this.player.scale * 2);
                        this.aimX += (AppContext.get().getWidth() >> 1) - halfSize * this.player.scale;
                        if (this.aimX > (AppContext.get().getWidth() >> 1) - halfSize && this.aimX <= AppContext.get().getWidth() >> 1)
                        {
                            this.aimX -= halfSize;
                        }
                        else if (this.aimX < (AppContext.get().getWidth() >> 1) + halfSize && this.aimX >= AppContext.get().getWidth() >> 1)
                        {
                            this.aimX += halfSize;
                        }

                        this.aimX <<= 8;
                        this.aimDirY = 0;
                        this.aimY = AppContext.random.nextInt(halfSize * this.player.scale * 2);
                        this.aimY += (AppContext.get().getHeight() >> 1) - halfSize * this.player.scale;
                        if (this.aimY > (AppContext.get().getHeight() >> 1) - halfSize && this.aimY <= AppContext.get().getHeight() >> 1)
                        {
                            this.aimY -= halfSize;
                        }
                        else if (this.aimY < (AppContext.get().getHeight() >> 1) + halfSize && this.aimY >= AppContext.get().getHeight() >> 1)
                        {
                            this.aimY += halfSize;
                        }

                        this.aimY <<= 8;
                        this.aimStep = 0;
                        this.lastCountTime = -1L;
                        // Racers and gates are hidden for the aim view, which render fills black
                        // around the aim sprites.
                        Group playerGroup = this.player.getNode();
                        if (playerGroup != null)
                        {
                            playerGroup.setRenderingEnable(false);
                        }

                        Group opponentGroup = this.opponent.getNode();
                        if (opponentGroup != null)
                        {
                            opponentGroup.setRenderingEnable(false);
                        }

                        this.finishGate.setRenderingEnable(false);
                        if (this.startGate != null)
                        {
                            this.startGate.setRenderingEnable(false);
                        }

                        this.cameraAnim.snapTo(163840, 65536, 49152, -65536, 393216, -212992);
                        // popupIndex stays -1 until the first tick of updateAim resets it to
                        // 0.
                        this.popupIndex = -1;
                        this.countdownWorld.setRenderingEnable(false);
                        break;
                    }

                    // Opponent focus: the countdown restarts at image 0 with its world hidden
                    // until updateBattle shows it at 1000 ms, and the camera moves over 5000 ms.
                    Group playerGroup = this.player.getNode();
                    if (playerGroup != null)
                    {
                        playerGroup.setRenderingEnable(false);
                    }

                    this.popupIndex = 0;
                    this.popupTimer = 0;
                    this.countdownSprite.setImage(this.countdownImages[0]);
                    this.countdownSprite.setScale(1.0F, 1.0F, 1.0F);
                    this.countdownWorld.setRenderingEnable(false);
                    int[] pos = new int[2];
                    this.focusRacer.rival.getCenter(pos);
                    this.focusRacer.setAnim(26);
                    this.moveCameraTo(this.focusRacer, -458752, 262144, 372736, this.focusRacer.getX(), 98304, this.focusRacer.getY());
                    this.moveCameraToTimed(this.focusRacer, -294912, 720896, 360448, this.focusRacer.getX(), 245760, this.focusRacer.getY(), 5000L, 5000L);
                }
                break;
            case 7:
                AppContext.get().setSoftKeys(-1, 64);
                // Starts the sprite-35 animation that render draws in the first 800 ms of state 7
                // when the player is not ready.
                AppContext.sprites.play(35, true, false);
                break;
            case 8:
                // The player is credited with the round when its scoreOf value is lower than the
                // opponent's.
                if (this.player.scoreOf(-1, 6) < this.opponent.scoreOf(-1, 6))
                {
                    ++this.playerWins;
                }
                AppContext.sounds.play(1001);
                this.bouncing = false;
                this.player.setAnim(49);
                this.opponent.setAnim(49);
                AppContext.get().setSoftKeys(-1, 64);
                break;
            case 9:
                // Retry scene: the opponent is hidden, the player is given a velocity, and the
                // camera moves over 4000 ms.
                this.opponent.getNode().setRenderingEnable(false);
                this.player.setVelocity(655360, -655360);
                this.cameraAnim.snapTo(-131072, 131072, -589824, 655360, 393216, -655360);
                this.cameraAnim.moveTo(196608, 294912, -458752, 655360, 327680, -655360, 4000L, 4000L);
                AppContext.get().setSoftKeys(-1, 64);
                break;
            case 15:
                this.marker.setRenderingEnable(false);
                this.resultShown = false;
                AppContext.get().setSoftKeys(2, 64);
                // The result setup runs while holding this object's monitor.
                synchronized (this)
                {
                    // No preset target: chooseResultMessage sets target and messageKind, the
                    // racers move to fixed spots with the target at the origin, and the camera
                    // circles it over maxTime + 1200 ms.
                    if (this.target == null)
                    {
                        this.chooseResultMessage();
                        this.resultShown = false;
                        this.player.setPosition(-655360, 655360);
                        this.player.setTint(8847360);
                        this.opponent.setPosition(655360, -655360);
                        this.opponent.setTint(-2949120);
                        this.target.setPosition(0, 0);
                        this.target.setTint(0);
                        this.target.setAnim(30);
                        this.moveCameraTo(this.target, -65536, 655360, 229376, this.target.getX(), 458752, this.target.getY());
                        this.moveCameraToTimed(this.target, 65536, 655360, 229376, this.target.getX(), 458752, this.target.getY(), this.target.getMaxTime() + 1200L, this.target.getMaxTime() + 1200L);
                    }
                    else
                    {
                        // Preset target from the battle or abort path: a fade starts and the
                        // camera frames the target, looking at its rival.
                        this.resultShown = true;
                        this.fadeIn = true;
                        AppContext.get().startFade(16777215, 5, 65);
                        // A rival in state 26 first moves both racers to fixed spots, and the
                        // camera move then lasts maxTime + 1200 ms both ways. Otherwise the first
                        // duration is seven eighths of maxTime.
                        if (this.target.rival.state == 26)
                        {
                            this.target.setPosition(0, 0);
                            this.target.setTint(2949120);
                            this.target.rival.setPosition(524288, -524288);
                            this.target.rival.setTint(-2949120);
                        }

                        this.moveCameraTo(this.target, 524288, -65536, 589824, this.target.rival.getX(), 98304, this.target.rival.getY());
                        if (this.target.rival.state == 26)
                        {
                            this.moveCameraToTimed(this.target, 196608, 655360, 262144, this.target.getX(), 393216, this.target.getY(), this.target.getMaxTime() + 1200L, this.target.getMaxTime() + 1200L);
                        }
                        else
                        {
                            this.moveCameraToTimed(this.target, 65536, 458752, 229376, this.target.getX(), 458752, this.target.getY(), this.target.getMaxTime() * 7L >> 3, this.target.getMaxTime() + 1200L);
                        }
                    }
                }

                // Scoring races update the shared stats. A player win adds to roundWins and points
                // and caps rank at raceState.limit. A loss raises rank unless forfeit is set, and
                // counts a round. needsSave is set either way.
                if (AppContext.get().raceState.isScoring())
                {
                    if (this.target == this.player)
                    {
                        AppContext.get().stats.lastRoundWon = true;
                        ++AppContext.get().stats.roundWins;
                        if (this.resultShown)
                        {
                            ++AppContext.get().stats.retries;
                        }

                        if (AppContext.get().stats.rank > AppContext.get().raceState.limit)
                        {
                            AppContext.get().stats.rank = AppContext.get().raceState.limit;
                        }

                        AppContext.get().stats.points += AppContext.get().raceState.increment;
                        AppContext.get().stats.addScore(AppContext.get().raceState.increment);
                        // In the final race, a win sets extraLife and rank 999 in mode 1,
                        // shieldUsed plus finishRound in mode 2, and forfeit plus finishRound in
                        // mode 4. A mode-4 win before the final sets the level from
                        // stats.lastScore.
                        if (AppContext.get().raceState.isFinal())
                        {
                            if (AppContext.get().raceState.mode == 1)
                            {
                                AppContext.get().stats.extraLife = true;
                                AppContext.get().stats.rank = 999;
                            }
                            else if (AppContext.get().raceState.mode == 2)
                            {
                                AppContext.get().stats.shieldUsed = true;
                                AppContext.get().stats.finishRound();
                            }
                            else if (AppContext.get().raceState.mode == 4)
                            {
                                AppContext.get().stats.forfeit = true;
                                AppContext.get().stats.finishRound();
                            }
                        }
                        else if (AppContext.get().raceState.mode == 4)
                        {
                            AppContext.get().stats.setLevel(AppContext.get().stats.lastScore);
                        }
                    }
                    else
                    {
                        // A mode-4 loss clears shieldUsed, sets rank 2 and finishes the round. A
                        // final-race loss uses up extraLife in mode 1 (rank 2) or shieldUsed in
                        // mode 2 (rank 4) when the flag is set.
                        if (!AppContext.get().stats.forfeit)
                        {
                            ++AppContext.get().stats.rank;
                        }

                        AppContext.get().stats.lastRoundWon = false;
                        ++AppContext.get().stats.rounds;
                        if (AppContext.get().raceState.mode == 4)
                        {
                            AppContext.get().stats.shieldUsed = false;
                            AppContext.get().stats.rank = 2;
                            AppContext.get().stats.finishRound();
                        }
                        else if (AppContext.get().raceState.isFinal())
                        {
                            if (AppContext.get().raceState.mode == 1)
                            {
                                if (AppContext.get().stats.extraLife)
                                {
                                    AppContext.get().stats.extraLife = false;
                                    AppContext.get().stats.rank = 2;
                                }
                            }
                            else if (AppContext.get().raceState.mode == 2 && AppContext.get().stats.shieldUsed)
                            {
                                AppContext.get().stats.shieldUsed = false;
                                AppContext.get().stats.rank = 4;
                            }
                        }
                    }

                    AppContext.get().stats.needsSave = true;
                }
                break;
            case 16:
                // Results: the race world is hidden, so only the 2D results panel shows.
                this.world.setRenderingEnable(false);
                AppContext.get().setSoftKeys(2, 64);
                break;
            case 18:
            {
                AppContext.get().setSoftKeys(2, 64);
                this.opponent.getNode().setRenderingEnable(false);
                this.player.setAnim(51);
                this.player.setPosition(0, 0);
                this.player.setTint(0);
                // Text 143 by default, 142 in mode 1 and 144 in mode 4, laid out as messageKind 1
                // when renderBottomBar calls renderMessage.
                int textId = 143;
                if (AppContext.get().raceState.mode == 1)
                {
                    textId = 142;
                }
                else if (AppContext.get().raceState.mode == 4)
                {
                    textId = 144;
                }
                this.messageKind = 1;
                this.messageId = textId;
                this.moveCameraTo(this.player, 196608, 262144, 393216, this.player.getX(), 458752, this.player.getY());
                this.moveCameraToTimed(this.player, -196608, 524288, 458752, this.player.getX(), 393216, this.player.getY(), 3000L, 3000L);
                break;
            }
            // Picks the menu to return to and keeps it in menuFrom and menuTo for state 23. It
            // then requests 23 through startFade without changing state. Two of the
            // branches save the roster, reset the stats and clear the mode first.
            case 20:
                if (this.selectedMode == 0)
                {
                    this.menuTo = 7;
                    this.menuFrom = 0;
                }
                else if (this.selectedMode == 1)
                {
                    int[][] roster = new int[6][3];
                    this.player.fillStats(roster);
                    AppContext.get().stats.saveRoster(roster);
                    AppContext.get().stats.reset();
                    AppContext.get().raceState.mode = 0;
                    this.menuTo = -1;
                    this.menuFrom = 6;
                }
                else if (this.selectedMode == 5)
                {
                    this.menuTo = -1;
                    this.menuFrom = 7;
                }
                else if (AppContext.get().hasMoreRounds())
                {
                    int[][] roster = new int[6][3];
                    this.player.fillStats(roster);
                    AppContext.get().stats.saveRoster(roster);
                    AppContext.get().stats.reset();
                    AppContext.get().raceState.mode = 0;
                    this.menuTo = 7;
                    this.menuFrom = 6;
                }
                else
                {
                    AppContext.get().stats.reset();
                    this.menuTo = 7;
                    this.menuFrom = 0;
                }

                AppContext.get().setSoftKeys(-1, -1);
                this.pendingState = 23;
                AppContext.get().startFade(0, 8, 66);
                return;
            case 21:
                // Round restart: positions, retries and gates are reset before the start sound.
                this.awaitingSettle = false;
                this.background.setImage(null);
                this.resetRacerPositions();
                this.player.prepareRetry();
                this.player.finishRetry();
                this.opponent.prepareRetry();
                this.opponent.finishRetry();
                if (this.startGate != null)
                {
                    this.startGate.setRenderingEnable(true);
                }

                this.finishGate.setRenderingEnable(true);
                AppContext.sounds.play(1001);
                AppContext.get().setSoftKeys(-1, 64);
                break;
            case 23:
                // Leaves this screen through setScreen. state and stateTime keep their old values.
                if (this.menuTo != -1)
                {
                    AppContext.get().setScreen(this.menuFrom, this.menuTo);
                    return;
                }

                AppContext.get().setScreen(this.menuFrom, -1);
                return;
            case 24:
                // States 24, 28 and 32 lay out text 25, 28 or 27 in 242 px, and render then draws
                // title 100 or 134 for them.
                AppContext.get().setSoftKeys(16, 32);
                AppContext.get().layoutText(25, AppContext.get().font, 242);
                break;
            case 28:
                AppContext.get().setSoftKeys(16, 32);
                AppContext.get().layoutText(28, AppContext.get().font, 242);
                break;
            case 32:
                AppContext.get().setSoftKeys(16, 32);
                AppContext.get().layoutText(27, AppContext.get().font, 242);
                break;
            default:
                break;
        }

        // Common tail: the new state starts with stateTime 0 and with keys and action cleared, so
        // input held across the change does not act in the new state.
        this.state = next;
        this.stateTime = 0L;
        AppContext.get().clearAction();
        AppContext.get().clearKeys();
        AppContext.setDirty(false);
    }

    /**
     * Chooses target and messageKind when state 15 starts without a target. The checks run in
     * order: player knockout, opponent knockout, then playerWins against raceState.count >> 1.
     * Example with count 3: the half is 1, so 2 wins give kind 4, 1 win goes to the tie rules, and
     * 0 gives kind 5. In a tie, the racer with lower progress becomes target; with equal progress,
     * the opponent becomes target when the player's stat is higher. Scoring races count defeats
     * and draws here.
     */
    private void chooseResultMessage()
    {
        if (this.player.deaths >= 3)
        {
            this.player.setPosition(655360, -655360);
            this.player.setTint(-2949120);
            this.player.setAnim(49);
            this.messageKind = 2;
            this.opponent.setPosition(0, 0);
            this.opponent.setCamOffset(0, 65536);
            this.target = this.opponent;
        }
        else if (this.opponent.deaths >= 3)
        {
            this.opponent.setPosition(-655360, 655360);
            this.opponent.setTint(8847360);
            this.opponent.setAnim(49);
            this.messageKind = 3;
            this.player.setPosition(0, 0);
            this.player.setCamOffset(0, 65536);
            this.target = this.player;
            if (AppContext.get().raceState.isScoring())
            {
                ++AppContext.get().stats.defeats;
            }
        }
        else if (this.playerWins > AppContext.get().raceState.count >> 1)
        {
            this.target = this.player;
            this.messageKind = 4;
            this.focusRacer = null;
            if (AppContext.get().raceState.isScoring())
            {
                ++AppContext.get().stats.draws;
            }
        }
        else if (this.playerWins >= AppContext.get().raceState.count >> 1)
        {
            if (this.player.progress < this.opponent.progress)
            {
                this.target = this.player;
                this.messageKind = 6;
                this.focusRacer = null;
                if (AppContext.get().raceState.isScoring())
                {
                    ++AppContext.get().stats.draws;
                }
            }
            else if (this.player.progress > this.opponent.progress)
            {
                this.target = this.opponent;
                this.messageKind = 7;
                this.focusRacer = null;
            }
            else if (this.player.statOf(-1, 6) > this.opponent.statOf(-1, 6))
            {
                this.target = this.opponent;
                this.messageKind = 9;
                this.focusRacer = null;
            }
            else
            {
                this.target = this.player;
                this.messageKind = 8;
                this.focusRacer = null;
                if (AppContext.get().raceState.isScoring())
                {
                    ++AppContext.get().stats.draws;
                }
            }
        }
        else
        {
            this.target = this.opponent;
            this.messageKind = 5;
            this.focusRacer = null;
        }
    }

    /**
     * Aim view overlay: fills the whole screen with the current colour, draws sprite 36 at the
     * marker's pixel position and sprite 37 at the centre, and from the first count on draws frame
     * popupIndex - 1 of sprite 34.
     */
    private void renderAim(Graphics graphics)
    {
        graphics.fillRect(0, 0, AppContext.get().getWidth(), AppContext.get().getHeight());
        AppContext.sprites.draw(graphics, 36, 0, this.aimX >> 8, this.aimY >> 8);
        AppContext.sprites.draw(graphics, 37, 0, AppContext.get().getWidth() >> 1, AppContext.get().getHeight() >> 1);
        if (this.popupIndex > 0)
        {
            AppContext.sprites.draw(graphics, 34, this.popupIndex - 1, AppContext.get().getWidth() >> 1, AppContext.get().getHeight() >> 1);
        }
    }

    /**
     * The clip is saved because renderClock narrows it, and it is restored at the end. The top
     * sprite, the bottom strip, the names and the round number are repainted only when needsRedraw
     * or AppContext.dirty is set; the gauges and the clock are drawn on every call.
     */
    private void renderStatusBars(Graphics graphics)
    {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        if (this.needsRedraw || AppContext.dirty)
        {
            AppContext.sprites.draw(graphics, 20, 0, 0, 0);
            graphics.setColor(0);
            graphics.fillRect(0, AppContext.get().getHeight() - this.bottomBarHeight, AppContext.get().getWidth(), this.bottomBarHeight);
            this.renderRacerNames(graphics);
            this.renderLapCount(graphics);
        }

        this.renderPlayerHealth(graphics);
        this.renderPlayerBoost(graphics);
        this.renderOpponentHealth(graphics);
        this.renderOpponentBoost(graphics);
        this.renderClock(graphics);
        this.needsRedraw = false;
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private void renderRacerNames(Graphics graphics)
    {
        // The player's label sits 2 px from the left edge and the opponent's 2 px from the right,
        // both at y 25.
        int rightX = AppContext.get().getWidth() - 2;
        if (this.player != null)
        {
            AppContext.get().font.drawString(graphics, this.player.getLabel(), 2, 25, 6);
        }

        if (this.opponent != null)
        {
            AppContext.get().font.drawString(graphics, this.opponent.getLabel(), rightX, 25, 10);
        }
    }

    /**
     * Draws a 139 px gauge growing from the left: the current health first, then the gap back to
     * the previous value in a second colour, then black for the rest. Example: health 50, previous
     * 80 and max 100 give 69 px, then 111 - 69 = 42 px, then 28 px of black.
     */
    private void renderPlayerHealth(Graphics graphics)
    {
        int health = this.player.healthNow();
        int previous = this.player.healthPrev();
        int max = this.player.healthMax();
        if (health < 0)
        {
            health = 0;
        }
        int healthWidth = health * 139 / max;
        graphics.setColor(2772479);
        graphics.fillRect(0, 10, healthWidth, 6);
        if (healthWidth < 139)
        {
            int previousWidth = previous * 139 / max;
            graphics.setColor(1452165);
            graphics.fillRect(healthWidth, 10, previousWidth - healthWidth, 6);
            if (previousWidth < 139)
            {
                graphics.setColor(0);
                graphics.fillRect(previousWidth, 10, 139 - previousWidth, 6);
            }
        }

        AppContext.sprites.draw(graphics, 16, 0, 0, 0);
    }

    /**
     * Same layout as the health gauge, at y 34, for boost. While isBoosting, the current part
     * switches colour every 250 ms, taken from stateTime % 500.
     */
    private void renderPlayerBoost(Graphics graphics)
    {
        int boostNow = this.player.boostNow;
        int boost = this.player.boost;
        int max = this.player.boostMax();
        if (boostNow < 0)
        {
            boostNow = 0;
        }

        int nowWidth = boostNow * 139 / max;
        if (this.player.isBoosting() && this.stateTime % 500L > 250L)
        {
            graphics.setColor(16773824);
        }
        else
        {
            graphics.setColor(16305701);
        }

        graphics.fillRect(0, 34, nowWidth, 6);
        if (nowWidth < 139)
        {
            int boostWidth = boost * 139 / max;
            graphics.setColor(8810012);
            graphics.fillRect(nowWidth, 34, boostWidth - nowWidth, 6);
            if (boostWidth < 139)
            {
                graphics.setColor(0);
                graphics.fillRect(boostWidth, 34, 139 - boostWidth, 6);
            }
        }

        AppContext.sprites.draw(graphics, 17, 0, 0, 0);
    }

    /**
     * Mirror of the player's health gauge, growing from the right edge, so each segment's x is the
     * screen width minus its end.
     */
    private void renderOpponentHealth(Graphics graphics)
    {
        int health = this.opponent.healthNow();
        int previous = this.opponent.healthPrev();
        int max = this.opponent.healthMax();
        if (health < 0)
        {
            health = 0;
        }

        int healthWidth = health * 139 / max;
        graphics.setColor(16651264);
        graphics.fillRect(AppContext.get().getWidth() - healthWidth, 10, healthWidth, 6);
        if (healthWidth < 139)
        {
            int previousWidth = previous * 139 / max;
            graphics.setColor(9246477);
            graphics.fillRect(AppContext.get().getWidth() - previousWidth, 10, previousWidth - healthWidth, 6);
            if (previousWidth < 139)
            {
                graphics.setColor(0);
                graphics.fillRect(AppContext.get().getWidth() - 139, 10, 139 - previousWidth, 6);
            }
        }

        AppContext.sprites.draw(graphics, 18, 0, 0, 0);
    }

    /**
     * Mirror of renderPlayerBoost, growing from the right edge at y 34.
     */
    private void renderOpponentBoost(Graphics graphics)
    {
        int boostNow = this.opponent.boostNow;
        int boost = this.opponent.boost;
        int max = this.opponent.boostMax();
        if (boostNow < 0)
        {
            boostNow = 0;
        }

        int nowWidth = boostNow * 139 / max;
        if (this.opponent.isBoosting() && this.stateTime % 500L > 250L)
        {
            graphics.setColor(16773824);
        }
        else
        {
            graphics.setColor(16305701);
        }

        graphics.fillRect(AppContext.get().getWidth() - nowWidth, 34, nowWidth, 6);
        if (nowWidth < 139)
        {
            int boostWidth = boost * 139 / max;
            graphics.setColor(8810012);
            graphics.fillRect(AppContext.get().getWidth() - boostWidth, 34, boostWidth - nowWidth, 6);
            if (boostWidth < 139)
            {
                graphics.setColor(0);
                graphics.fillRect(AppContext.get().getWidth() - 139, 34, 139 - boostWidth, 6);
            }
        }

        AppContext.sprites.draw(graphics, 19, 0, 0, 0);
    }

    /**
     * Repaints only the 30 by 10 clock area: the clip is narrowed, the top sprite is redrawn under
     * it, and the time is drawn. The shown time is three times the real one: 45500 ms gives (45 *
     * 3 + 500 * 180 / 60000) * 1000 = (135 + 1) * 1000 = 136000.
     */
    private void renderClock(Graphics graphics)
    {
        ++this.frameCounter;
        if (this.frameCounter > 3 || this.needsRedraw || AppContext.dirty)
        {
            this.frameCounter = 0;
            graphics.setClip(153, 26, 30, 10);
            AppContext.sprites.draw(graphics, 20, 0, 0, 0);
            long seconds = this.remainingTime / 1000L;
            long millis = this.remainingTime % 1000L;
            String clock = AppContext.formatTime((seconds * 180L / 60L + millis * 180L / 60000L) * 1000L);
            AppContext.get().digitFont.drawString(graphics, clock, 153, 26, 20);
        }
    }

    private void renderLapCount(Graphics graphics)
    {
        // Prints the one-based round number.
        AppContext.get().font.drawString(graphics, Integer.toString(this.lapIndex + 1), 191, 31, 3);
    }

    /**
     * Draws the results panel for state 16 at fixed coordinates. The loop paints 8 px rows in two
     * alternating colours: lineY moves by 8 inside the body and by 8 again in the update, so each
     * pass covers 16 px, and the pass starting at 324 is the last of 14. Six stat rows follow at
     * 18 px spacing from 142. Then come progress, wins and lapIndex + 1 - playerWins, and in
     * scoring races a box with roundWins and rounds.
     */
    private void renderResults(Graphics graphics)
    {
        AppContext.sprites.draw(graphics, 0, 0, 0, 0);
        graphics.setColor(0);
        graphics.fillRect(4, 106, 344, 252);
        graphics.setColor(8169128);
        graphics.fillRect(16, 100, 330, 256);
        graphics.setClip(20, 116, 322, 224);

        for (int lineY = 116; lineY - 116 < 224; lineY += 8)
        {
            graphics.setColor(2957336);
            graphics.fillRect(20, lineY, 322, 8);
            lineY += 8;
            graphics.setColor(0);
            graphics.fillRect(20, lineY, 322, 8);
        }

        graphics.setColor(7375500);
        graphics.fillRect(21, 117, 320, 20);
        graphics.setClip(0, 0, AppContext.get().getWidth(), AppContext.get().getHeight());
        AppContext.sprites.draw(graphics, 11, 0, 4, 99 - AppContext.sprites.getHeight(11, 0));
        int[] labelIds = new int[]{49, 50, 51, 52, 53, 54};
        AppContext.get().drawText(graphics, 112, AppContext.get().font, 266, 78, 17);
        int column3 = AppContext.get().getWidth() - 36;
        int column2 = column3 - 56;
        int column1 = column2 - 56;
        AppContext.get().drawText(graphics, 35, AppContext.get().font, column1, 120, 17);
        AppContext.get().drawText(graphics, 36, AppContext.get().font, column2, 120, 17);
        AppContext.get().drawText(graphics, 34, AppContext.get().font, column3, 120, 17);

        for (int row = 5; row >= 0; --row)
        {
            int rowY = 142 + row * 18;
            AppContext.get().drawText(graphics, labelIds[row], AppContext.get().font, 30, rowY, 20);
            // Values are capped at 9999 to fit the column, and the third column adds text 39 after
            // the stat.
            int first = this.player.statOf(row, 0);
            if (first > 9999)
            {
                first = 9999;
            }

            AppContext.get().font.drawString(graphics, Integer.toString(first), column1, rowY, 17);
            int second = this.player.statOf(row, 1);
            if (second > 9999)
            {
                second = 9999;
            }

            AppContext.get().font.drawString(graphics, Integer.toString(second), column2, rowY, 17);
            AppContext.get().font.drawString(graphics, this.player.statOf(row, 4) + AppContext.get().getText(39), column3, rowY, 17);
        }

        graphics.setColor(8169128);
        graphics.fillRect(18, 251, 324, 4);
        AppContext.get().drawText(graphics, 40, AppContext.get().font, 30, 263, 20);
        AppContext.get().font.drawString(graphics, Integer.toString(this.opponent.progress), column3, 263, 24);
        AppContext.get().drawText(graphics, 41, AppContext.get().font, 30, 281, 20);
        AppContext.get().font.drawString(graphics, Integer.toString(this.playerWins), column3, 281, 24);
        AppContext.get().drawText(graphics, 42, AppContext.get().font, 30, 299, 20);
        AppContext.get().font.drawString(graphics, Integer.toString(this.lapIndex + 1 - this.playerWins), column3, 299, 24);
        if (AppContext.get().raceState.isScoring())
        {
            graphics.setColor(0);
            graphics.fillRect(18, 340, 324, 24);
            graphics.setColor(8169128);
            graphics.drawRect(16, 340, 328, 24);
            graphics.drawRect(14, 338, 332, 28);
            AppContext.get().drawText(graphics, 43, AppContext.get().font, 113, 346, 24);
            AppContext.get().drawText(graphics, 44, AppContext.get().font, 317, 346, 24);
            AppContext.get().font.drawString(graphics, Integer.toString(AppContext.get().stats.roundWins), 115, 346, 20);
            AppContext.get().font.drawString(graphics, Integer.toString(AppContext.get().stats.rounds), 319, 346, 20);
        }
    }

    /**
     * Draws the title text only while the menu is closed.
     */
    private void renderTitle(Graphics graphics, int titleId)
    {
        if (!AppContext.get().menu.active)
        {
            AppContext.get().drawLabels(graphics, '\0', 256, titleId, null, -1, -1);
        }
    }

    /**
     * Snaps the camera to a point beside the racer, looking at tx, ty, tz. With the racer's centre
     * vector (cx, cz) from getCenter, the position is the racer plus angle * (-cz, cx) plus
     * lateral * (cx, cz), at the given height. angle therefore moves the camera across the centre
     * vector and lateral along it. Example: a racer at the origin with centre (65536, 0), angle
     * 65536 and lateral 0 gives x 0 and z 65536.
     */
    private void moveCameraTo(CarView racer, int angle, int lateral, int height, int tx, int ty, int tz)
    {
        int racerX = racer.getX();
        int racerY = racer.getY();
        int[] pos = new int[2];
        racer.getCenter(pos);

        int[] path = new int[3];
        path[0] = racerX - FixedMath.mulFixed(angle, pos[1]) + FixedMath.mulFixed(lateral, pos[0]);
        path[1] = height;
        path[2] = racerY + FixedMath.mulFixed(angle, pos[0]) + FixedMath.mulFixed(lateral, pos[1]);
        this.cameraAnim.snapTo(path[0], path[1], path[2], tx, ty, tz);
    }

    /**
     * Computes the same position as moveCameraTo but starts a timed moveTo from the current
     * camera, with durations durationA and durationB, instead of snapping. Callers pair the two
     * methods to set both ends of a move.
     */
    private void moveCameraToTimed(CarView racer, int angle, int lateral, int height, int tx, int ty, int tz, long durationA, long durationB)
    {
        int racerX = racer.getX();
        int racerY = racer.getY();
        int[] pos = new int[2];
        racer.getCenter(pos);

        int[] path = new int[3];
        path[0] = racerX - FixedMath.mulFixed(angle, pos[1]) + FixedMath.mulFixed(lateral, pos[0]);
        path[1] = height;
        path[2] = racerY + FixedMath.mulFixed(angle, pos[0]) + FixedMath.mulFixed(lateral, pos[1]);
        this.cameraAnim.moveTo(path[0], path[1], path[2], tx, ty, tz, durationA, durationB);
    }

    /**
     * A first entry below zero in from skips the snap, so the move starts from the current camera.
     * A positive durationB queues a second leg from cameraKeyframes, which updateCameraPath starts
     * after the first.
     */
    private void applyCameraPath(int[] from, int[] to, long durationA, long durationB)
    {
        if (from.length != 6 && to.length != 6)
        {
            return;
        }

        if (from[0] >= 0)
        {
            this.cameraAnim.snapTo(from[0], from[1], from[2], from[3], from[4], from[5]);
        }

        this.cameraAnim.moveTo(to[0], to[1], to[2], to[3], to[4], to[5], durationA, durationA);
        if (durationB > 0L)
        {
            this.cameraAnim.setPath(this.cameraKeyframes);
            this.pendingDuration = durationB;
        }

        this.cameraPlaying = true;
    }

    /**
     * Restarts the whole match: laps, wins, clock, marker and intro state are cleared, then
     * setState(2) replays the intro.
     */
    private void reset()
    {
        this.player.resetRound();
        this.opponent.resetRound();
        this.target = null;
        this.lapIndex = 0;
        this.remainingTime = 0L;
        this.playerWins = 0;
        this.marker.setRenderingEnable(false);
        this.markerTimer = -1;
        this.focusRacer = null;
        this.phase = 0;
        this.phaseTime = 0L;
        this.labelSpeed = 65536;
        this.shakeTime = 0;
        this.tickCount = -1;
        this.inputHeld = false;
        this.holdTime = 0L;
        this.setState(2);
    }

    /**
     * Places the racers at -8 and +8 on x with their race tints, shows both nodes, and calls
     * setCameraFocus with true to refocus the camera on the two racers.
     */
    private void resetRacerPositions()
    {
        this.player.setPosition(-524288, 0);
        this.player.setTint(5898240);
        Node playerNode = this.player.getNode();
        if (playerNode != null)
        {
            playerNode.setRenderingEnable(true);
        }

        this.opponent.setPosition(524288, 0);
        this.opponent.setTint(-5898240);
        Node opponentNode = this.opponent.getNode();
        if (opponentNode != null)
        {
            opponentNode.setRenderingEnable(true);
        }

        AppContext.setCameraFocus(true, this.player, this.opponent, this.cameraAnim);
    }
}
