/*
 * Runs the car selection front end: an intro prompt, a two-car picker with rotating 3D models and
 * stat panels, a names screen, a two-entry submenu and an icon list. update builds the car list
 * and loads assets once, and sets loaded only if no abort check fires on the way. tick then
 * animates the models and starts the race, render paints the current mode, and onInput moves
 * between modes through setState. Leaving for another screen is queued in pendingState,
 * pendingAction and pendingArg, a fade is started, and tick applies the queued state once the
 * context reports a transition.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Node;

/**
 * The title and car selection. Its state is the mode: 0 and 16 are the intro, 7 steps the left
 * car, 9 the right car, 10 shows both names, 12 is a two-entry submenu, 17 is an icon list. tick
 * and render do nothing until update has set loaded, and onLeave clears it.
 */
public final class TitleScreen extends GameLoop
{
	/**
	 * Set to 19 through 23 by the constructor.
	 */
	private int [] iconIds = new int[5];
	/**
	 * Parallel to slotIds and filled by update. When the session has a career car, it takes the
	 * last entry.
	 */
	private ObjectRecord [] cars = null;
	/**
	 * Null until tick acquires the shared left car view. Stepping the left choice nulls it again,
	 * so the model reloads and paintRace draws text 24 in its place meanwhile.
	 */
	private CarView leftSlot = null;
	private CarView rightSlot = null;

	/**
	 * Set only when setState(9) is called from mode 7, and cleared by setState(7). While it is set
	 * outside mode 7, the left model turns outwards.
	 */
	private boolean leftChosen = false;
	private boolean rightChosen = false;
	/**
	 * Set when the right car is confirmed. tick builds the race one stateTime span later.
	 * setState(9) clears it only on entry from mode 7.
	 */
	private boolean raceStarting = false;
	/**
	 * Each entry is the position of the car's model in carIndex, as found by update. leftIndex and
	 * rightIndex index this array and cars together.
	 */
	private int [] slotIds = null;
	/**
	 * Counts down by dt in updateSlot. When it drops below zero, an idle animation may start and
	 * it is reset to 2000.
	 */
	private int idleTimer = 0;
	/**
	 * Set to 10 after each step through the list and lowered by one per tick. No model is acquired
	 * until it falls below 1, so holding a key does not load every car passed over.
	 */
	private int inputDelay = 0;
	// model yaw angles in 16.16 fixed-point degrees
	private int leftAngle = (27 << 16);
	private int rightAngle = -(27 << 16);
	/**
	 * Toggles between 0 and 1 in mode 12; 1 confirms a return to returnState.
	 */
	private int subMenuIndex = 0;
	/**
	 * Mode that was active when setState(12) was called, restored when the submenu closes.
	 */
	private int returnState = 0;
	private int leftIndex = 0;
	private int rightIndex = 0;
	/**
	 * Copied from the session here and written back unchanged when a race starts.
	 */
	private int savedMode = 0;
	private Background background = null;
    private Camera camera = null;
	/**
	 * Created at the end of update around camera. The paint methods snap it to fixed poses before
	 * each model is drawn.
	 */
	private CameraAnimator sceneRig = null;
	/**
	 * Set by a step key and cleared at the end of paintRace.
	 */
	private boolean leftArrowPressed = false;
	private boolean rightArrowPressed = false;
	/**
	 * The queued transition: tick passes pendingState to setState, and setState(15) forwards
	 * pendingAction and pendingArg to setScreen.
	 */
	private int pendingState = -1;
	private int pendingAction = -1;
	private int pendingArg = -1;
	/**
	 * Text ids for the rows of the mode 17 list; iconCount bounds selectedIcon.
	 */
	private static final int [] hudIconIds = {153, 154, 155, 156, 157};
	public static final int iconCount = hudIconIds.length;
	private int selectedIcon = 0;
	
	/**
	 * Restores the mode and the last chosen indices from the context and session. A titleMode of
	 * -1 keeps the intro, mode 0. A negative index means no car is chosen yet, and setState(7)
	 * later picks a default for it.
	 */
	public TitleScreen()
	{
		state = 0;
		
		// Resumes the mode stored in titleMode. This screen sets it to 7 when a race starts from
		// mode 9, and to the current mode when leaving mode 0.
		if(AppContext.get().titleMode != -1)
		{
			state = AppContext.get().titleMode;
		}
		
		iconIds[0] = 19;
		iconIds[1] = 20;
		iconIds[2] = 21;
		iconIds[3] = 22;
		iconIds[4] = 23;
		
		// These may be -1 before any race; setState(7) and setState(9) replace negative values.
		leftIndex = AppContext.get().session.leftIndex;
		rightIndex = AppContext.get().session.rightIndex;
		savedMode = AppContext.get().session.savedMode;
	}

	/**
	 * Loads everything the modes draw, raising loadProgress and repainting between stages. On each
	 * abort it returns with running set and loaded still false, so tick, render and onInput all do
	 * nothing.
	 */
	public final void update()
	{
		loadProgress = 0;
		AppContext.get().repaint();
		AppContext.sprites.load(AppContext.resources, 13);
		AppContext.sprites.load(AppContext.resources, 15);
		AppContext.sprites.load(AppContext.resources, 12);
		AppContext.sprites.load(AppContext.resources, 14);
		AppContext.sprites.load(AppContext.resources, 38);
		AppContext.sprites.load(AppContext.resources, 40);
		camera = new Camera();
		background = new Background();
		background.setColorClearEnable(true);
		loadProgress = 10;

		if (AppContext.get().isLoadAborted())
		{
			running = true;
			return;
		}
		AppContext.get().repaint();
		int carCount = 0;

		// The first pass only counts the records whose model is in carIndex, because the arrays
		// must be sized before the second pass fills them.
		for (int idx = 0; idx <= AppContext.carRecords.getLastIndex(); idx++)
		{
			ObjectRecord car = AppContext.carRecords.getEntry(idx);
			
			if (AppContext.carIndex.indexOf(car.getModel()) >= 0)
			{
				carCount++;
			}
		}
		loadProgress = 20;
		AppContext.get().repaint();

		// Reserves one extra slot for the career car. For example, 8 matching records plus a
		// career car give 9 slots, where the matches take 0 to 7 and the career car takes 8.
		if (AppContext.get().session.hasCareerCar)
		{
			carCount++;
		}
		cars = new ObjectRecord[carCount];
		slotIds = new int[carCount];
		loadProgress = 35;

		if (AppContext.get().isLoadAborted())
		{
			running = true;
			return;
		}
		AppContext.get().repaint();
		int slot = 0;

		// The second pass applies the same match test as the first, so slot ends equal to the
		// counted matches and never overruns.
		for (int idx = 0; idx <= AppContext.carRecords.getLastIndex(); idx++)
		{		
			ObjectRecord currentCar = AppContext.carRecords.getEntry(idx);
			int slotId = AppContext.carIndex.indexOf(currentCar.getModel());

			if (slotId >= 0)
			{
				cars[slot] = currentCar;
				slotIds[slot] = slotId;
				slot++;
			}
		}
		loadProgress = 55;

		if (AppContext.get().isLoadAborted())
		{
			running = true;
			return;
		}

		AppContext.get().repaint();
		// The career car always takes slot carCount - 1, which the counting step reserved.
		if (AppContext.get().session.hasCareerCar)
		{
			slotIds[carCount - 1] = AppContext.carIndex.indexOf("Career Guy");
			cars[carCount - 1] = AppContext.get().session.selectedCar();
		}

		// Preloads the shared car views with the last raced pair, so the left and right models are
		// ready before tick first acquires them.
		if (!AppContext.get().session.practiceMode && AppContext.get().session.leftIndex >= 0 && AppContext.get().session.rightIndex >= 0)
		{
			AppContext.acquireLeftCar().owner = this;
			AppContext.acquireLeftCar().setCar(slotIds[AppContext.get().session.leftIndex], cars[AppContext.get().session.leftIndex]);
			loadProgress = 65;

			if (AppContext.get().isLoadAborted())
			{
				running = true;
				return;
			}

			AppContext.get().repaint();
			AppContext.acquireRightCar().owner = this;
			AppContext.acquireRightCar().setCar(slotIds[AppContext.get().session.rightIndex], cars[AppContext.get().session.rightIndex]);
		}
		AppContext.get().loadHud();
		loadProgress = 80;
		AppContext.get().loadCourse();

		if (AppContext.get().isLoadAborted())
		{
			running = true;
			return;
		}

		// The rig is created last, after every abort check, so loaded is never set without it and
		// the paint methods can use it freely.
		sceneRig = new CameraAnimator();
		sceneRig.camera = camera;
		loadProgress = 100;
		loaded = true;
		closed = false;
		AppContext.setDirty(false);
	}

	public final void onEnter()
	{
	}

	/**
	 * Drops the arrays and 3D objects and marks the screen closed. update must run again before
	 * tick, render or onInput do anything.
	 */
	public final void onLeave()
	{
		loaded = false;
		slotIds = null;
		cars = null;
		background = null;
		camera = null;
		sceneRig = null;
		leftSlot = null;
		rightSlot = null;
		closed = true;
		AppContext.setDirty(false);
	}

	/**
	 * Advances one frame. It acquires models once the input delay has passed, applies a finished
	 * fade, turns the models, and in mode 9 starts the race. Any exception ends the frame
	 * silently.
	 */
	public final void tick(long dt)
	{
		if (!loaded)
		{
			return;
		}
		try
		{

		if (inputDelay < 1)
		{
			// A slot is acquired only when it is null. Both are acquired on the same tick once
			// inputDelay is below 1, and stepping nulls one so the next eligible tick reloads it.
			if (leftIndex >= 0 && (state == 7 || state == 9) && leftSlot == null)
			{
				AppContext.acquireLeftCar().owner = this;
				AppContext.acquireLeftCar().setCar(slotIds[leftIndex], cars[leftIndex]);
				leftSlot = AppContext.acquireLeftCar();
				leftSlot.setActive(true);
				leftSlot.setAnim(1);
			}

			if (rightIndex >= 0 && (state == 7 || state == 9) && rightSlot == null)
			{
				AppContext.acquireRightCar().owner = this;
				AppContext.acquireRightCar().setCar(slotIds[rightIndex], cars[rightIndex]);
				rightSlot = AppContext.acquireRightCar();
				rightSlot.setActive(true);
				rightSlot.setAnim(1);
			}
			
		}
		else
		{
			inputDelay--;
		}
		
		stateTime += dt;
		AppContext.sprites.update(dt);

		// The fade started alongside the queued transition ends here. For pendingState 15,
		// setState sends the command and leaves the mode unchanged.
		if (AppContext.get().isTransitioning())
		{
			AppContext.get().finishTransition();
			setState(pendingState);
		}

		int mode = state;
		if (mode == 7 || mode == 9)
		{
			// slotState 1 lets the car play idle animations, 2 holds it on animation 0, and 0
			// leaves its animation alone. updateSlot advances the model in every case.
			int slotState = 0;
			// The left car, once chosen, turns towards 75 degrees outside mode 7, and back to 27
			// degrees in mode 7. The clamp after each step stops a large dt from overshooting.
			if (leftChosen && mode != 7)
			{
				slotState = 2;
				if (leftAngle < (75 << 16))
				{
					leftAngle += FixedMath.mulFixed((int) (dt << 16), 13107);
				}
				if (leftAngle > (75 << 16))
				{
					leftAngle = (75 << 16);
				}
			}
			else if (mode == 7)
			{
				slotState = 1;
				if (leftAngle > (27 << 16))
				{
					leftAngle -= FixedMath.mulFixed((int) (dt << 16), 13107);
				}
				if (leftAngle < (27 << 16))
				{
					leftAngle = (27 << 16);
				}
			}
			updateSlot (dt, leftIndex, leftSlot, (char)slotState);
			slotState = 0;
			// The right car, once chosen, turns towards -75 degrees and eases back to -27
			// otherwise, with the same clamping.
			if (rightChosen)
			{
				slotState = 2;
				if (rightAngle > -(75 << 16))
				{
					rightAngle -= FixedMath.mulFixed((int) (dt << 16), 13107);
				}
				if (rightAngle < -(75 << 16))
				{
					rightAngle = -(75 << 16);
				}
			}
			else
			{
				if (mode == 9)
				{
					slotState = 1;
				}
				if (rightAngle < -(27 << 16))
				{
					rightAngle += FixedMath.mulFixed((int) (dt << 16), 13107);
				}
				if (rightAngle > -(27 << 16))
				{
					rightAngle = -(27 << 16);
				}
			}
			updateSlot (dt, rightIndex, rightSlot, (char)slotState);
			// Confirming the right car sets raceStarting and zeroes stateTime. The race is only
			// built once stateTime passes 1000 and the canvas is not busy, and the right car keeps
			// turning for that span.
			if (mode == 9 && raceStarting)
			{
				if (stateTime > 1000 && !AppContext.get().busy)
				{
					AppContext.get().hudVisible = false;
					// The race gets the shared car views already loaded here, whereas the mode 0
					// shortcut passes null views.
					AppContext.get().raceState = new RaceState(0, slotIds[leftIndex], leftSlot, cars[leftIndex],
							slotIds[rightIndex], rightSlot, cars[rightIndex],
							0, 0, 0, false, 0, 0, 6);
					AppContext.get().session.savedMode = savedMode;
					AppContext.get().session.leftIndex = leftIndex;
					AppContext.get().session.rightIndex = rightIndex;
					AppContext.get().session.save();
					// The queued command is 1 with no argument. titleMode 7 brings this screen
					// back into the picker the next time it is built.
					pendingArg = -1;
					pendingAction = 1;
					pendingState = 15;
					AppContext.get().startFade(0, 8, 66);
					AppContext.get().titleMode = 7;
				}
			}
		}
		}
		catch(Exception e){}
	}

	/**
	 * Draws the icon list. Rows are 32 pixels apart from y 84, and the highlight sits 4 pixels
	 * above the chosen row: selectedIcon 2 gives 84 + 64 - 4 = 144.
	 */
	private void paintSelectMenu(Graphics g)
	{
		AppContext.sprites.draw(g, 0, 0, 0, 0);
		AppContext.get().drawText(g, 158, AppContext.get().bigFont, 14, 7, 20);
		AppContext.get().drawHighlight(g, 32, 84 + 32 * selectedIcon - 4, 180, 0);
		for (int index = 0; index < iconCount; index++)
		{
			AppContext.get().drawText(g, hudIconIds[index], AppContext.get().bigFont, 40, 84 + 32 * index, 20);
		}
	}

	/**
	 * Mode 16 shows a text list over the intro sprite instead of the blinking prompt.
	 */
	private void paintIntro(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, AppContext.get().getWidth(), AppContext.get().getHeight());
		AppContext.sprites.draw(g, 38, 0, 0, 0);

		if (state == 16)
		{
			AppContext.get().drawList(g, (char) 2, 132, 140, new int[] {70}, -1, -1);
			return;
		}
		// The prompt shows for the first 450 of every 1000 units of stateTime, which makes it
		// blink.
		if (stateTime % 1000L < 450L)
		{
			AppContext.get().drawText(g, 139, AppContext.get().bigFont, 176, 405, 3);
		}
	}

	/**
	 * Draws the two models in 3D, then the 2D panels, title and arrows on top. Each panel is 144
	 * by 124. The left one sits at x 16 and the right one at the screen width minus 160, both at y
	 * 232, and the active side gets the lighter border.
	 */
	private void paintRace(Graphics g)
	{
		if (g == null)
		{
			return;
		}
		AppContext.sprites.draw(g, 0, 0, 0, 0);
		Graphics3D g3d = Graphics3D.getInstance();
		try
		{
			// If a target is still bound, IllegalStateException is
			// raised, so the old target is released and binding is retried without hints.
			g3d.bindTarget(g, true, Graphics3D.OVERWRITE);
		}
		catch (IllegalStateException ise)
		{
			g3d.releaseTarget();
			g3d.bindTarget(g);
		}
		catch (IllegalArgumentException iae)
		{
			g3d.bindTarget(g);
		}
		g3d.setViewport(0, 0, AppContext.get().getWidth(), AppContext.get().getHeight());
		// Color clearing is off, so clearing the background resets only depth and the sprite drawn
		// just before stays behind the models.
		background.setImage(null);
		background.setColorClearEnable(false);
		background.setDepthClearEnable(true);
		sceneRig.snapTo(131072, 262144, 655360, 131072, 372736, 0);
		background.setColorClearEnable(false);
		camera.setPerspective(40.0F, (float) AppContext.get().getWidth() / AppContext.get().getHeight(), 6.0F, 85.0F);
		g3d.clear(background);

		if (leftIndex >= 0 && leftSlot != null)
		{
			Node leftNode = leftSlot.node;
			if (leftNode != null)
			{
				// Dividing by 65536 turns the 16.16 angle into float degrees: 27 << 16 becomes
				// 27.0.
				leftNode.setOrientation(leftAngle / 65536.0F, 0.0F, 1.0F, 0.0F);
				leftNode.setTranslation(0.0F, 0.0F, 0.0F);
			}
			leftSlot.render(g3d, camera);
		}
		sceneRig.snapTo(-131072, 262144, 655360, -131072, 372736, 0);

		if (rightIndex >= 0 && rightSlot != null)
		{
			Node rightNode = rightSlot.node;
			if (rightNode != null)
			{
				rightNode.setOrientation(rightAngle / 65536.0F, 0.0F, 1.0F, 0.0F);
				rightNode.setTranslation(0.0F, 0.0F, 0.0F);
			}
			rightSlot.render(g3d, camera);
		}
		g3d.releaseTarget();
		AppContext.sprites.draw(g, 40, 0, AppContext.get().getWidth() >> 1, AppContext.get().getHeight() >> 2);
		int panelX = 16;
		int panelY = 232;

		if (leftIndex >= 0)
		{
			if (state == 7)
			{
				g.setColor(0x7CA6A8);
				g.fillRect(panelX - 4, panelY - 4, 144 + 8, 124 + 8);
				g.setColor(0x708A8C);
				g.fillRect(panelX - 2, panelY - 2, 144 + 4, 124 + 4);
			}
			else
			{
				g.setColor(0x1E4866);
				g.fillRect(panelX - 4, panelY - 4, 144 + 8, 124 + 8);
			}
			g.setColor(0);
			g.fillRect(panelX, panelY, 144, 124);
			g.setColor(0xA30200);
			g.fillRect(panelX, panelY, 144, 40);
			g.setColor(0x490400);
			g.fillRect(panelX + 2, panelY + 2, 140, 36);
			
			int infoX = 20;
			// The brand goes at the top of the red header and the model one font cell plus 4
			// pixels below it.
			int infoY = panelY + 4;
			
			AppContext.get().smallFont.drawString(g, cars[leftIndex].getBrand(), infoX, infoY, 20);
			infoY += 4 + AppContext.get().smallFont.cellHeight;
			AppContext.get().smallFont.drawString(g, cars[leftIndex].getModel(), infoX, infoY, 20);
			// The five stat rows start 44 pixels below the panel top, 16 apart, so they fall at y
			// 276, 292, 308, 324 and 340. Labels sit at the left, and values sit at panelX + 140
			// with anchor 24, which is TOP|RIGHT in Graphics terms.
			int performanceYOffset = panelY + 44;
			AppContext.get().drawText(g, 19, AppContext.get().smallFont, infoX, performanceYOffset, 20);
			AppContext.get().smallFont.drawString(g, Integer.toString(cars[leftIndex].acceleration), panelX + 144 - 4, performanceYOffset, 24);
			AppContext.get().drawText(g, 20, AppContext.get().smallFont, infoX, performanceYOffset += 16, 20);
			AppContext.get().smallFont.drawString(g, Integer.toString(cars[leftIndex].handling), panelX + 144 - 4, performanceYOffset, 24);
			AppContext.get().drawText(g, 21, AppContext.get().smallFont, infoX, performanceYOffset += 16, 20);
			AppContext.get().smallFont.drawString(g, Integer.toString(cars[leftIndex].topSpeed), panelX + 144 - 4, performanceYOffset, 24);
			AppContext.get().drawText(g, 22, AppContext.get().smallFont, infoX, performanceYOffset += 16, 20);
			AppContext.get().smallFont.drawString(g, Integer.toString(cars[leftIndex].weight), panelX + 144 - 4, performanceYOffset, 24);
			AppContext.get().drawText(g, 23, AppContext.get().smallFont, infoX, performanceYOffset += 16, 20);
			AppContext.get().smallFont.drawString(g, Integer.toString(cars[leftIndex].power), panelX + 144 - 4, performanceYOffset, 24);

			if (leftSlot == null)
			{
				AppContext.get().drawText(g, 24, AppContext.get().bigFont, 10, 116, 20);
			}
		}
		// From here panelX holds the right panel's x, and the arrow placement at the end of this
		// method relies on that.
		panelX = AppContext.get().getWidth() - 16 - 144;

		if (rightIndex >= 0)
		{
			if (state == 9)
			{
				g.setColor(0x7CA6A8);
				g.fillRect(panelX - 4, panelY - 4, 144 + 8, 124 + 8);
				g.setColor(0x708A8C);
				g.fillRect(panelX - 2, panelY - 2, 144 + 4, 124 + 4);
			}
			else
			{
				g.setColor(0x1E4866);
				g.fillRect(panelX - 4, panelY - 4, 144 + 8, 124 + 8);
			}
			g.setColor(0);
			g.fillRect(panelX, panelY, 144, 124);
			g.setColor(0xA30200);
			g.fillRect(panelX, panelY, 144, 40);
			g.setColor(0x490400);
			g.fillRect(panelX + 2, panelY + 2, 140, 36);

			int infoX = panelX + 4;
			int infoY = panelY + 4;

			AppContext.get().smallFont.drawString(g, cars[rightIndex].getBrand(), infoX, infoY, 20);
			infoY += 4 + AppContext.get().smallFont.cellHeight;
			AppContext.get().smallFont.drawString(g, cars[rightIndex].getModel(), infoX, infoY, 20);
			int performanceYOffset = panelY + 44;

			AppContext.get().drawText(g, 19, AppContext.get().smallFont, infoX, performanceYOffset, 20);
			AppContext.get().smallFont.drawString(g, Integer.toString(cars[rightIndex].acceleration), panelX + 144 - 4, performanceYOffset, 24);
			AppContext.get().drawText(g, 20, AppContext.get().smallFont, infoX, performanceYOffset += 16, 20);
			AppContext.get().smallFont.drawString(g, Integer.toString(cars[rightIndex].handling), panelX + 144 - 4, performanceYOffset, 24);
			AppContext.get().drawText(g, 21, AppContext.get().smallFont, infoX, performanceYOffset += 16, 20);
			AppContext.get().smallFont.drawString(g, Integer.toString(cars[rightIndex].topSpeed), panelX + 144 - 4, performanceYOffset, 24);
			AppContext.get().drawText(g, 22, AppContext.get().smallFont, infoX, performanceYOffset += 16, 20);
			AppContext.get().smallFont.drawString(g, Integer.toString(cars[rightIndex].weight), panelX + 144 - 4, performanceYOffset, 24);
			AppContext.get().drawText(g, 23, AppContext.get().smallFont, infoX, performanceYOffset += 16, 20);
			AppContext.get().smallFont.drawString(g, Integer.toString(cars[rightIndex].power), panelX + 144 - 4, performanceYOffset, 24);
			
			if (rightSlot == null)
			{
				AppContext.get().drawText(g, 24, AppContext.get().bigFont, AppContext.get().getWidth() - 10, 116, 24);
			}
		}
		
		if (state == 7)
		{
			AppContext.get().drawText(g, 122, AppContext.get().bigFont, 14, 7, 20);
		}
		else if (state == 9)
		{
			AppContext.get().drawText(g, 123, AppContext.get().bigFont, 14, 7, 20);
		}
		// In mode 7 the arrows sit at the left panel; otherwise panelX holds the right panel's x
		// at this point. The pressed flags are cleared after drawing, so a highlighted arrow shows
		// for one frame per key press.
		AppContext.sprites.draw(g, leftArrowPressed ? 12 : 13, 0, (state == 7 ? 16 : panelX) - 2, 294);
		AppContext.sprites.draw(g, rightArrowPressed ? 14 : 15, 0, (state == 7 ? 16 : panelX) + 144 + 2, 294);
		leftArrowPressed = false;
		rightArrowPressed = false;
	}

	/**
	 * Shows both chosen cars side on, each turned 90 degrees towards the centre and shifted half a
	 * unit apart, with both names centred above.
	 */
	private void paintNames(Graphics g)
	{
		Graphics3D g3d = Graphics3D.getInstance();
		g3d.bindTarget(g);
		g3d.setViewport(0, 0, AppContext.get().getWidth(), AppContext.get().getHeight());
		camera.setPerspective(40.0F, (float) AppContext.get().getWidth() / AppContext.get().getHeight(), 6.0F, 85.0F);
		sceneRig.snapTo(131072, 327680, 655360, 131072, 425984, 0);


		if (leftIndex >= 0 && leftSlot != null)
		{
			// setState(0, true, false) is applied on every paint, so the models hold that state
			// here.
			leftSlot.setState(0, true, false);
			Node n = leftSlot.node;
			n.setOrientation(90, 0.0F, 1.0F, 0.0F);
			n.setTranslation(-0.5F, 0.0F, 0.0F);
			leftSlot.render(g3d, camera);
		}
		sceneRig.snapTo(-131072, 327680, 655360, -131072, 425984, 0);

		if (rightIndex >= 0 && rightSlot != null)
		{
			rightSlot.setState(0, true, false);
			background.setImage(null);

			Node n = rightSlot.node;
			n.setOrientation(-90, 0.0F, 1.0F, 0.0F);
			n.setTranslation(0.5F, 0.0F, 0.0F);
			rightSlot.render(g3d, camera);
		}
		g3d.releaseTarget();
		int centerX = AppContext.get().getWidth() >> 1;

		// cars is read at both indices without a bounds check. setState(7) and setState(9) make
		// them non-negative before this mode can be reached.
		String leftName = cars[leftIndex].getBrand() + " " + cars[leftIndex].getModel();
		String rightName = cars[rightIndex].getBrand() + " " + cars[rightIndex].getModel();
		AppContext.get().drawText(g, 125, AppContext.get().smallFont, centerX, 7, 17);
		AppContext.get().bigFont.drawString(g, leftName, centerX, 23, 17);
		AppContext.get().drawText(g, 126, AppContext.get().smallFont, centerX, 38, 17);
		AppContext.get().bigFont.drawString(g, rightName, centerX, 47, 17);
	}

	/**
	 * Drives one car's animation for a frame. Slots with a negative index or no view are skipped
	 * entirely.
	 */
	private void updateSlot(long dt, int index, CarView car, char slotState)
	{
		if (index >= 0 && car != null)
		{
			if (slotState == 1)
			{
				if (car != null && idleTimer < 0 && car.state == 1)
				{
					// pick runs from 0 to 3. Only 0 to 2 pick an animation; 3 plays nothing but
					// still restarts the wait.
					int pick = AppContext.random.nextInt(4) % 4;
					short[] animations = { 4, 4, 46 };

					if (pick >= 0 && pick < 3)
					{
						car.setAnim(animations[pick]);
					}
					// idleTimer is shared by both slots and only counts down while a slot is
					// updated in state 1.
					idleTimer = 2000;
				}
				else
				{
					// The timer only runs down while the car is idle in state 1. When it goes
					// below zero on a frame where car.state is 1, the branch above fires and
					// resets it.
					idleTimer = (int)(idleTimer - dt);
				}
			}
			else if (slotState == 2 && car != null)
			{
				// A chosen car is forced back to animation 0 if it is in any other state.
				if (car.state != 0)
				{
					car.setAnim(0);
				}
			}
			car.advance(dt);
		}
	}

	/**
	 * Dispatches on the mode. Modes 12 and others without a case draw only the overlay, and mode 0
	 * draws no overlay. Exceptions from painting are swallowed.
	 */
	public final void render(Graphics g)
	{
		if (!loaded)
		{
			return;
		}
		try
		{
			switch (state)
			{
			case 0:
			case 16:
				paintIntro(g);
				break;
			case 7:
			case 9:
				paintRace(g);
				break;
			case 10:
				paintNames(g);
				break;
			case 17:
				paintSelectMenu(g);
				break;
			}

			if (state != 0)
			{
				AppContext.get().drawOverlay(g);
			}
		}
		catch (Exception e)
		{
		}
	}

	public final void onInput(int keys, int action)
	{
		// update leaves loaded true and closed false, and onLeave reverses both, so input is only
		// handled between the two.
		if (loaded && !closed)
		{
			if (AppContext.get().busy)
			{
				return;
			}

			// Action 64 with either key of this mask leaves the screen from any mode, flushing the
			// same bits.
			if (action == 64 && (keys & (262144 | 131072)) != 0)
			{
				AppContext.get().flushFlags(393216);
				AppContext.get().popScreen();
				return;
			}
			switch (state)
			{
			case 0:
			// The confirm test used in several modes: either of two key bits, or action 4.
			if ((keys & 4096) > 0 || (keys & 32) > 0 || action == 4)
			{
				// Three outcomes. A requested race queues command 7, practice mode queues command
				// 6, and otherwise a saved pair queues a race directly (command 1) or, with no
				// pair, goes to picker mode 7. Each branch records the current mode in titleMode
				// before its fade starts.
				if (AppContext.get().session.raceRequested)
				{
					AppContext.get().titleMode = state;
					pendingArg = -1;
					pendingAction = 7;
					pendingState = 15;
					AppContext.get().startFade(0, 8, 66);
					AppContext.get().session.raceRequested = false;
				}
				else if (AppContext.get().session.practiceMode)
				{
					AppContext.get().titleMode = state;
					pendingArg = -1;
					pendingAction = 6;
					pendingState = 15;
					AppContext.get().startFade(0, 8, 66);
				}
				else
				{
					if (AppContext.get().session.leftIndex >= 0 &&
							AppContext.get().session.rightIndex >= 0)
					{
						AppContext.get().hudVisible = false;
						AppContext.setDirty(false);
						// The car views are null here, unlike the race built in tick, because no
						// model has been acquired in mode 0.
						AppContext.get().raceState = new RaceState(0,
								slotIds[AppContext.get().session.leftIndex], null,
								cars[AppContext.get().session.leftIndex],
								slotIds[AppContext.get().session.rightIndex], null,
								cars[AppContext.get().session.rightIndex],
								0, 0, 0, false, 0, 0, 6);
						pendingArg = -1;
						pendingAction = 1;
						pendingState = 15;
					}
					else
					{
						pendingArg = -1;
						pendingAction = -1;
						pendingState = 7;
					}
					AppContext.get().titleMode = state;

					AppContext.get().startFade(0, 8, 66);
				}
				AppContext.get().flushFlags(4128);
				AppContext.get().repaint();
				return;
			}
			else if ((keys & 524288) != 0)
			{
				AppContext.get().openMenu();
				AppContext.get().flushFlags(524288);
				AppContext.get().repaint();
			}
			break;
			// Confirm on entry 0 opens the menu. Back, or confirm on entry 1, returns to
			// returnState. Any of four navigation bits flips the entry.
			case 12:
			if (action == 4 || (keys & 4096) > 0 || (keys & 32) > 0)
			{
				if (subMenuIndex == 0)
				{
					AppContext.get().repaint();
					AppContext.get().clearInput();
					AppContext.get().openMenu();
					return;
				}
			}
			if (action == 8 || subMenuIndex == 1 && ((keys & 4096) > 0 || (keys & 32) > 0 || action == 4))
			{
				setState(returnState);
				AppContext.get().repaint();
				AppContext.get().clearInput();
				return;
			}
			if ((keys & 8192) > 0 || (keys & 4) > 0 || (keys & 16384) > 0 || (keys & 256) > 0)
			{
				subMenuIndex = (subMenuIndex + 1) % 2;
				AppContext.get().clearInput();
			}
			break;
			case 7:
			case 9:
			boolean stepped = false;
			// A step moves the active side's index with wraparound and skips the other side's
			// index. For example, with 5 cars, rightIndex 0 and leftIndex 1, a left step gives 0,
			// which equals rightIndex, so it becomes -1 and wraps to 4.
			if ((keys & 32784) > 0)
			{
				if (state == 7)
				{
					leftSlot = null;
					AppContext.setDirty(false);
					leftIndex--;
					if (leftIndex < 0)
					{
						leftIndex = slotIds.length - 1;
					}
					if (leftIndex == rightIndex)
					{
						leftIndex--;
					}
					if (leftIndex < 0)
					{
						leftIndex = slotIds.length - 1;
					}
				}
				else if (state == 9 && !rightChosen)
				{
					rightSlot = null;
					AppContext.setDirty(false);
					rightIndex--;
					if (rightIndex < 0)
					{
						rightIndex = slotIds.length - 1;
					}
					if (rightIndex == leftIndex)
					{
						rightIndex--;
					}
					if (rightIndex < 0)
					{
						rightIndex = slotIds.length - 1;
					}
				}
				stepped = true;

				leftArrowPressed = true;
				AppContext.get().flushFlags(32784);
			}
			else if ((keys & 65600) > 0)
			{
				if (state == 7)
				{
					leftSlot = null;
					AppContext.setDirty(false);
					leftIndex++;
					if (leftIndex >= slotIds.length)
					{
						leftIndex = 0;
					}
					if (leftIndex == rightIndex)
					{
						leftIndex++;
					}
					if (leftIndex >= slotIds.length)
					{
						leftIndex = 0;
					}
				}
				else if (state == 9 && !rightChosen)
				{
					rightSlot = null;
					AppContext.setDirty(false);
					rightIndex++;
					if (rightIndex >= slotIds.length)
					{
						rightIndex = 0;
					}
					if (rightIndex == leftIndex)
					{
						rightIndex++;
					}
					if (rightIndex >= slotIds.length)
					{
						rightIndex = 0;
					}
				}
				stepped = true;

				rightArrowPressed = true;
				AppContext.get().flushFlags(65600);
			}
			else if ((keys & 4096) > 0 || (keys & 32) > 0 || action == 4)
			{
				// Confirming requires a loaded model. In mode 7 it moves to mode 9, and in mode 9
				// it starts the one-second race countdown in tick.
				if (state == 7 && leftIndex >= 0 && leftSlot != null)
				{

					setState(9);
				}
				else if (state == 9 && rightIndex >= 0 && rightSlot != null)
				{
					raceStarting = true;
					stateTime = 0L;
					rightChosen = true;
				}
				AppContext.get().repaint();
			}
			else if (action == 8)
			{
				if (state == 7)
				{
					AppContext.get().popScreen();
				}
				else if (state == 9)
				{
					// Backing out of mode 9 clears the right choice. Because the previous state is
					// 9, setState(7) keeps the current angles and race state.
					rightChosen = false;
					setState(7);
				}
				AppContext.get().repaint();
			}
			// Only a step sets the input delay, which holds off model loading for 10 ticks.
			if (stepped)
			{
				inputDelay = 10;
				return;
			}
			break;
			case 16:
			if ((keys & 4096) > 0 || (keys & 32) > 0 || action == 1024 || action == 8)
			{
				setState(0);
				AppContext.get().flushFlags(4128);
				AppContext.get().repaint();
				return;
			}
			break;
			case 17:
			if ((keys & 8196) != 0)
			{
				// Adding iconCount - 1 before the modulo moves up without going negative: 0
				// becomes (0 + 4) % 5 = 4.
				selectedIcon = (selectedIcon + iconCount - 1) % iconCount;
				AppContext.get().flushFlags(8196);
			}
			if ((keys & 16640) != 0)
			{
				// Moving down wraps from the last entry back to 0.
				selectedIcon = ++selectedIcon % iconCount;
				AppContext.get().flushFlags(16640);
			}
			if ((keys & 4096) != 0 || action == 4)
			{
				// The chosen entry is passed to the context, and the screen returns to the intro.
				AppContext.get().select(selectedIcon);
				setState(0);
				return;
			}
			break;
			case 1:
			case 2:
			case 3:
			case 10:
			case 11:
			case 13:
			case 14:
			case 15:
			default:
			break;
			}
		}
	}
	
	/**
	 * Runs the entry actions for the next mode, then records it and resets stateTime, input and
	 * the dirty flag. Mode 15 is the exception: it only sends the queued command.
	 */
	public final void setState(int next)
	{
		AppContext.sprites.reset();
		switch (next)
		{
		case 0:
			AppContext.get().setSoftKeys(-1, -1);
			break;
		case 7:
			// Coming back from mode 9 keeps the race state and model angles. Any other entry
			// resets both angles to their resting 27 degrees.
			if(state != 9) {
				AppContext.get().raceState = null;
				AppContext.setDirty(false);
				leftAngle = (27 << 16);
				rightAngle = -(27 << 16);
			}
			leftChosen = false;
			idleTimer = 2000;
			// Cars 6 and 7, taken round the list so that they are valid and apart with fewer
			// cars, since the paint code reads cars and slotIds at them directly.
			if (leftIndex < 0)
			{
				// For example, with 5 cars, 6 % 5 and 7 % 5 give leftIndex 1 and rightIndex 2.
				leftIndex = 6 % cars.length;
			}
			if (rightIndex < 0)
			{
				rightIndex = 7 % cars.length;
			}
			AppContext.get().session.practiceMode = false;
			AppContext.get().session.save();
			AppContext.get().setSoftKeys(4, 64);
			break;
		case 9:
			// Only a step forward from mode 7 chooses the left car and clears a pending race start.
			if(state == 7) {
				leftChosen = true;
				raceStarting = false;
			}
			idleTimer = 2000;
			if (rightIndex < 0)
			{
				rightIndex = 0;
			}
			AppContext.get().setSoftKeys(4, 64);
			break;
		case 12:
			// Recorded before state changes so that the submenu can restore it on back.
			returnState = state;
			subMenuIndex = 0;
			AppContext.get().setSoftKeys(4, 8);
			AppContext.get().layoutText(25, AppContext.get().smallFont, 116);
			break;
		case 15:
			// Returns without touching state or stateTime, so the current mode keeps running
			// after the queued command is sent.
			if (pendingArg != -1)
			{
				// Both branches send pendingAction; they differ only in whether pendingArg or -1
				// goes with it.
				AppContext.get().setScreen(pendingAction, pendingArg);
			}
			else
			{
				AppContext.get().setScreen(pendingAction, -1);
			}
			pendingArg = -1;
			return;
		case 16:
			AppContext.get().layoutText(141, AppContext.get().smallFont, 126);
			AppContext.get().setSoftKeys(1024, -1);
			break;
		case 17:
			selectedIcon = 0;
			AppContext.get().setSoftKeys(4, -1);
			break;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 8:
		case 10:
		case 11:
		case 13:
		case 14:
		default:
			break;
		}
		// stateTime restarts at zero on every real mode change, which also restarts the intro
		// blink and the race countdown.
		state = next;
		stateTime = 0L;
		AppContext.get().clearInput();
		AppContext.get().repaint();
		AppContext.setDirty(false);
	}	
}
