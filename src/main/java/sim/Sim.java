/*
 * Runs one household character as a state machine that tick advances every frame, with handlers
 * for idle, posture change, walking, timed interaction, waiting, conversing and hidden timed
 * waits. Actions come from SimAgent step tables: startInteraction starts step 0, startAction runs
 * each step kind, and every step ends in endStep, which either starts the next step or calls
 * finishAction to apply results, return to action 0 and start any pending request. cancelAction
 * sets flag 4 so finishAction skips rewards, and it may also show a message. The sim holds at most
 * one object reservation (occupiedObj, interestPointIndex). Pairing writes partnerId, the timers
 * and autonomy bit 0x20 directly on the partner Sim as well.
 */
package sim;

import app.anim.FixedMath;
import app.anim.FrameSequencer;
import app.anim.SpriteAnim;
import com.ea.sdksdk.Graphics;

public final class Sim extends HouseObject {
	// Object masks tried in turn when picking an autonomous action
	private static final int[] interruptMasks = { 4, 2, 8, 16, 64 };

	/**
	 * Selects the tick handler: 1 tickIdle, 2 tickPosture, 3 tickWalking, 4 tickInteraction, 5
	 * tickWaitForPartner, 6 tickWaitForSpot, 7 updateConversing, 8 updateTimeout (draw also skips
	 * the sim here), 9 destroys the sim.
	 */
	private int simState;
	/**
	 * Time in the current simState, reset by setSimState and capped in tick; the idle, wait and
	 * social checks compare it with thresholds such as 3000, 4000 and 30000.
	 */
	private int stateTime;
	/**
	 * Sprite bank selected while drawing this sim; -1 makes draw skip the sim.
	 */
	private int drawId;
	/**
	 * Picks the animation set passed to getZoneAnimSet; placeAt starts it at -1 so the first
	 * setZone always applies.
	 */
	private int zoneType;
	/**
	 * Posture the sim is in now; tickPosture calls setSimState(2) again and again until it equals
	 * postureTarget.
	 */
	private int postureType;
	private int postureTarget;
	/**
	 * Object the sim sits or lies on; the sim is registered for post-render on it while seated,
	 * and leaving posture 0 clears it.
	 */
	private HouseObject seat;
	private int actionId;
	/**
	 * Index into the current action's step list; endAction increments it, and the stand-up detours
	 * decrement it so the same step runs again.
	 */
	private int stepIndex;
	/**
	 * Kind of the running step; startAction, endAction and cancelAction all switch on it, and 0
	 * means idle.
	 */
	private int actionKind;
	private HouseObject target;
	/**
	 * Extra step arguments: walk or facing coordinates, but also the recipe for cooking, the item
	 * for planting and a trait id for overlays.
	 */
	private int destX;
	private int destY;
	/**
	 * Request saved while the sim was busy or by the barge-in check; -1 means none, and
	 * finishAction starts it once the sim is idle.
	 */
	private int pendingAction;
	private HouseObject pendingTarget;
	private int pendingArg1;
	private int pendingArg2;
	/**
	 * Resolved animation id last queued; setAppearance only queues a new animation when this
	 * changes, and 50 makes draw skip the body.
	 */
	private int currentAnim;
	/**
	 * Spot on occupiedObj that this sim holds, or -1 when it holds no reservation.
	 */
	private int interestPointIndex;
	/**
	 * Waypoint that tickWalking moves toward in a straight line.
	 */
	private int targetX;
	private int targetY;
	/**
	 * Route from findPath as flat x,y pairs, so waypoint i is at indices 2i and 2i+1.
	 */
	private int[] path;
	private int pathIndex;
	private boolean pathStarted;
	/**
	 * Target position when the route was planned; if the target moves, arrival plans a new route.
	 */
	private int goalX;
	private int goalY;
	/**
	 * Slot of the conversation partner, or -1; while set, partnerTimer counts up and ends the
	 * pairing after 20000.
	 */
	private int partnerId;
	private int partnerTimer;
	/**
	 * -1 when inactive; endConversation sets it to 0, tick counts it up and sets it back to -1
	 * after 20000, and autonomous socialising only starts while it is -1.
	 */
	private int inviteTimer;
	/**
	 * Autonomy bits: 0x20 paired, 0x200 knocked at the door, 0x101 leave (action 159); the rest
	 * are object masks tried by chooseAutonomousAction.
	 */
	private int autonomyFlags;
	private int idleTime;
	private HouseObject occupiedObj;
	/**
	 * Appearance used when entering state 4; -1 means take it from the action table.
	 */
	private int animId;
	/**
	 * When false, the interaction ends when the body sprite stops playing instead of on timeout.
	 */
	private boolean hasTimeout;
	/**
	 * Either a countdown decreased by elapsed or an absolute deadline on the agent clock, chosen
	 * by timeoutUsesClock.
	 */
	private int timeout;
	/**
	 * Sequence played on overlay sprite 2 during an interaction, or -1 to stop that sprite.
	 */
	private int animTarget;
	private boolean showProgress;
	private boolean timeoutUsesClock;
	private int iconId;

	public Sim(GameScreen screen) {
		super(screen);
	}

	@Override
	public final void placeAt(int type, int posX, int posY, int direction, int slot) {
		// Resets every per-sim field before choosing the zone and applying buffs, so a reused Sim
		// keeps nothing from its last placement.
		super.placeAt(type, posX, posY, direction, slot);

		simState = 0;
		stateTime = 0;
		postureType = 0;
		postureTarget = 0;
		seat = null;
		actionId = 0;
		stepIndex = 0;
		actionKind = 0;
		target = null;
		destX = 0;
		destY = 0;
		pendingAction = -1;
		pendingTarget = null;
		pendingArg1 = 0;
		pendingArg2 = 0;
		autonomyFlags = 0;
		idleTime = 0;
		occupiedObj = null;
		interestPointIndex = -1;
		targetX = getPosX();
		targetY = getPosY();
		path = null;
		pathIndex = 0;
		pathStarted = false;
		goalX = 0;
		goalY = 0;
		partnerId = -1;
		partnerTimer = 0;
		inviteTimer = -1;
		animId = -1;
		hasTimeout = true;
		timeout = 0;
		showProgress = false;
		iconId = -1;

		// Sprites 2 and 1 must exist before setSimState(4) and the buff effects use them.
		ensureSprite(2);
		ensureSprite(1);
		// -1 differs from every zone, so setZone always reapplies the animation.
		zoneType = -1;
		currentAnim = 0;

		SimAgent agent = getSimAgent();
		// In mode 2 the draw bank comes from the agent and zone 2 is used; otherwise persona slot
		// 0 picks zone 0 or 1, and drawId -1 hides the sim until setDrawId gives it a bank.
		if (world.isInMode2()) {
			drawId = agent.getSimFlagBits(slot);
			setZone(2);
		} else {
			if (agent.getPersonaSlot(slot, 0) == 0) {
				setZone(0);
			} else {
				setZone(1);
			}
			drawId = -1;
		}

		// Only slot 0 applies its six active buffs.
		if (slot == 0) {
			for (int i = 0; i < 6; i++) {
				int item = agent.getActiveBuff(i);
				if (item != -1) {
					applyBuff(item);
				}
			}
		}

		// Enters idle last, once the zone is set, so the idle appearance resolves against the
		// right animation set.
		setSimState(1);
	}

	// Postures: 0 standing, 2 seated on a chair, 4 in bed
	public final void setSimState(int newState) {
		// Exit work runs first: leaving a posture change while standing drops the seat's
		// post-render, and leaving walking in mode 2 restores zone 2 after a doorway switch to
		// zone 3 and clears the world's pending sim.
		GameScreen world = this.world;

		switch (simState) {
		case 2: {
			if (seat != null && postureType == 0) {
				seat.removePostRender(this);
				seat = null;
			}
			break;
		}
		case 3: {
			if (newState != 3 && world.isInMode2()) {
				setZone(2);
				if (world.getCurrent() == this) {
					world.setPending(null);
				}
			}
			break;
		}
		default:
			break;
		}

		// Flag 128 is set on every state change; the posture change and some interaction
		// appearances clear it again.
		addStateFlag(128);

		int oldState = simState;

		simState = newState;
		stateTime = 0;

		switch (newState) {
		case 1: {
			// The idle appearance follows posture; for example postureType 4 gives 15, 1 and 2
			// both give 19, and standing gives 0.
			setAppearance(postureType == 4 ? 15
				: postureType == 5 ? 54
				: postureType == 1 ? 19
				: postureType == 2 ? 19
				: postureType == 3 ? 28
				: postureType == 6 ? 43
				: postureType == 7 ? 36
				: 0);
			break;
		}
		// Each call performs one posture step from postureType toward postureTarget: standing can
		// go straight to any target, and the other postures go back to standing or from 1 to 4 or
		// 5. From bed (4) to standing, the first call gives posture 1 and the next gives 0.
		case 2: {
			int posture = postureType;
			int appearance;
			HouseObject chair = target;

			switch (postureType) {
			// The default case has no break, so after the check it continues into the standing
			// case.
			default:
				AppEngine.checkCondition(false, "invalid current posture");
			case 0: {
				if (postureTarget == 7) {
					seat = chair;
					chair.enableOverlay();
					appearance = 34;
					posture = 7;
				} else if (postureTarget == 3) {
					appearance = 27;
					posture = 3;
				} else if (postureTarget != 1 && postureTarget != 4 && postureTarget != 5) {
					if (postureTarget == 6) {
						appearance = 44;
						posture = 6;
					} else {
						AppEngine.checkCondition(chair != null, "sitting without a chair");

						chair.addPostRender(this);
						seat = chair;

						// The sim first moves one unit of 524288 along its own facing, before it
						// takes the chair's direction.
						int dx;
						int dy;
						switch (getDirection()) {
						default:
							AppEngine.checkCondition(false, "invalid sim facing");
						case 0:
							dx = 524288;
							dy = 0;
							break;
						case 1:
							dy = 524288;
							dx = 0;
							break;
						case 2:
							dx = -524288;
							dy = 0;
							break;
						case 3:
							dy = -524288;
							dx = 0;
							break;
						}

						int dir = chair.getDirection();
						setDirection(dir);

						int posOffsetX;
						int posOffsetY;
						// The chair's facing adds 131072 along that axis and gives an offset of
						// 196608 pointing away. Sim facing 0 on a chair facing 0: dx = 524288 +
						// 131072 = 655360, posOffsetX = -196608.
						switch (dir) {
						default:
							AppEngine.checkCondition(false, "invalid chair facing");
						case 0:
							dx += 131072;
							posOffsetX = -196608;
							posOffsetY = 0;
							break;
						case 1:
							posOffsetX = 0;
							posOffsetY = -196608;
							dy += 131072;
							break;
						case 2:
							dx -= 131072;
							posOffsetX = 196608;
							posOffsetY = 0;
							break;
						case 3:
							posOffsetX = 0;
							posOffsetY = 196608;
							dy -= 131072;
							break;
						}

						// A placeable chair is moved by the offset and marked with flag 131072 so
						// tickPosture can move it back. Otherwise the sim takes the offset: in the
						// example dx becomes 655360 + 196608 = 851968.
						if (chair.isPlaceable()) {
							chair.setPosition(posOffsetX + chair.getPosX(), posOffsetY + chair.getPosY());
							chair.addStateFlag(131072);
						} else {
							dx -= posOffsetX;
							dy -= posOffsetY;
						}

						setPosition(dx + getPosX(), dy + getPosY());

						appearance = 20;
						posture = 2;
					}
				} else {
					seat = chair;
					chair.addPostRender(this);
					appearance = 20;
					posture = 1;
				}
				break;
			}
			case 1: {
				if (postureTarget == 0) {
					appearance = 18;
					posture = 0;
				} else if (postureTarget == 4) {
					appearance = 17;
					posture = 4;
				} else if (postureTarget == 5) {
					appearance = 53;
					posture = 5;
				} else {
					// No step exists from 1 to any other target; -1 trips the appearance check
					// below.
					appearance = -1;
				}
				break;
			}
			case 2: {
				appearance = 18;
				posture = 0;
				break;
			}
			case 3: {
				appearance = 30;
				posture = 0;
				break;
			}
			case 4: {
				appearance = 16;
				posture = 1;
				break;
			}
			case 5: {
				appearance = 55;
				posture = 1;
				break;
			}
			case 6: {
				appearance = 42;
				posture = 0;
				break;
			}
			case 7: {
				// Seat was set when entering posture 7 from standing, which enabled its overlay.
				seat.disableOverlay();
				appearance = 35;
				posture = 0;
				break;
			}
			}

			// Each step must change posture, so a transition to the same posture fails here.
			AppEngine.checkCondition(posture != postureType, "invalid posture change");
			AppEngine.checkCondition(appearance != -1, "invalid posture transition appearance type");

			postureType = posture;
			clearStateFlag(128);
			setAppearance(appearance);
			break;
		}
		case 3: {
			AppEngine.checkCondition(postureType == 0, "not standing but trying to walk!");

			setAppearance(1);

			// The primary sim in mode 2 becomes the world's pending sim only on entering walking
			// from another state and only when not locked; the walking sound plays each time.
			if (getSlot() == 0 && world.isInMode2()) {
				if (!isLocked() && oldState != 3) {
					world.setPending(this);
				}

				world.playWalkingSound();
			}
			break;
		}
		case 4: {
			SimAgent agent = getSimAgent();

			// Overlay sprite 2 plays animTarget over the body; talk steps (kind 5) also choose the
			// topic icon that draw shows at the overlay's fire point.
			if (animTarget != -1) {
				getSprite(2).setSequence(animTarget, 20);
				if (actionKind == 5) {
					iconId = agent.pickTalkTopic(actionId);
				}
			} else {
				getSprite(2).setPlaying(false);
			}

			if (animId == -1) {
				animId = agent.getActionAppearance(actionId);
			}

			Sim other = getTargetSim();
			// For actions 82, 83 and 93 the partner's appearance is set here too; for 82 and 83
			// allowsInterrupt chooses between two paired appearances.
			if (actionId == 82 || actionId == 83) {
				if (agent.allowsInterrupt(getSlot(), other.getSlot(), actionId)) {
					other.clearStateFlag(128);
					other.setAppearance(38);
					animId = 41;
				} else {
					other.clearStateFlag(128);
					other.setAppearance(40);
					animId = 39;
				}
			} else if (actionId == 93) {
				other.clearStateFlag(128);
				other.setAppearance(32);
			} else if (actionId == 84) {
				int otherSlot = other.getSlot();
				if (agent.allowsInterrupt(getSlot(), otherSlot, actionId)) {
					world.startActionMode(3, -1, otherSlot);
				}
			}

			// Without a timeout the step ends when the body animation stops, so flag 128 is
			// cleared first.
			if (!hasTimeout) {
				clearStateFlag(128);
			}

			setAppearance(animId);
			break;
		}
		case 5:
		case 6: {
			setAppearance(0);
			break;
		}
		case 7: {
			// Turns to the target; the appearance is 0 when the partner is doing action 82 or 83,
			// otherwise 7.
			alignTo(target);

			setAppearance(getTargetSim() != null && (getTargetSim().getActionId() == 82
				|| getTargetSim().getActionId() == 83) ? 0 : 7);
			break;
		}
		case 9: {
			destroy();
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Buffs 4, 5 and 7 set flag 4096 (slower walking in tickWalking), buff 6 sets 2048 (faster
	 * walking), and buff 9 sets 1024 plus an effect animation outside mode 2; other values do
	 * nothing.
	 */
	public final void applyBuff(int buff) {
		switch (buff) {
		case 4:
		case 5:
		case 7: {
			addStateFlag(4096);
			break;
		}
		case 6: {
			addStateFlag(2048);
			break;
		}
		case 9: {
			addStateFlag(1024);
			if (!world.isInMode2()) {
				setEffectAnim(43);
				playSpriteAt(40, 20);
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Mirrors applyBuff, clearing the same flag and, for buff 9, the effect.
	 */
	public final void removeBuff(int buff) {
		switch (buff) {
		case 4:
		case 5:
		case 7: {
			clearStateFlag(4096);
			break;
		}
		case 6: {
			clearStateFlag(2048);
			break;
		}
		case 9: {
			clearStateFlag(1024);
			if (!world.isInMode2()) {
				setEffectAnim(-1);
				clearFirstSprite();
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Only a real change of zone requeues the animation: currentAnim is forced to -1 so
	 * setAppearance's equality test cannot skip it.
	 */
	private final void setZone(int newZone) {
		if (zoneType != newZone) {
			zoneType = newZone;

			int oldAnim = currentAnim;
			// -1 forces setAppearance to resolve the animation again for the new zone.
			currentAnim = -1;
			setAppearance(oldAnim);
		}
	}

	public final void setAppearance(int appearance) {
		int newAnimId;
		// Facings 0 and 1 share one variant and facings 2 and 3 the other, so resolveChatId gets
		// the facing group as well as the appearance.
		boolean face = (getDirection() == 0 || getDirection() == 1);
		newAnimId = getTerrain().resolveChatId(appearance, face);
		if (currentAnim != newAnimId) {
			currentAnim = newAnimId;
			setQueuedAnim(getTerrain().getZoneAnimSet(zoneType, newAnimId, false));
		}
	}

	/**
	 * Checks run in order and the first one that starts an action returns, so buff 10 wins over
	 * mood, mood over the seated object tagged 22, and that over the desk.
	 */
	private final void tickIdle(int elapsed) {
		updateSpriteTick(elapsed);
		idleTime += elapsed;

		if (getType() == 0) {
			// Only type 0 sims react to buff 10 and to mood; the mood thresholds are 75 << 16
			// above and -50 << 16 below, checked only while standing after 3500.
			if (stateTime > 3000 && getSimAgent().indexOfBuff(10) != -1) {
				interactWith(3, null);
				return;
			}

			if (stateTime > 3500 && postureType == 0) {
				int moodValue = getSimAgent().getMoodValue();

				if (moodValue > 4915200) {
					interactWith(5, null);
					return;
				}
				if (moodValue < -3276800) {
					interactWith(6, null);
					return;
				}
			}
		}

		// While in posture 1 on a category 9 seat, an object tagged 22 with flag 64 starts action
		// 15 or 16 after 1000, depending on its flag 32768.
		if (postureType == 1 && seat.getCategory() == 9) {
			HouseObject tv = world.findObjectByTag(22);
			if (tv != null && tv.hasStateFlag(64) && stateTime > 1000) {
				if (getSlot() == 0) {
					getSimAgent().fulfillDream(36);
				}

				interactWith(tv.hasStateFlag(32768) ? 15 : 16, null);
				return;
			}
		}

		if (postureType == 0 && stateTime > 5000) {
			HouseObject desk = world.findObjectByTag(18);

			if (desk != null && desk.hasStateFlag(64)) {
				House terrain = getTerrain();

				int deskTx = terrain.toGridColumn(desk.getPosX());
				int deskTy = terrain.toGridRow(desk.getPosY());
				int curTx = terrain.toGridColumn(getPosX());
				int curTy = terrain.toGridRow(getPosY());

				// Manhattan distance in tiles; a sim at tile (3, 4) with the desk at (6, 8) gets 3
				// + 4 = 7 and starts action 17.
				int dist = Math.abs(curTx - deskTx) + Math.abs(curTy - deskTy);
				if (dist < 8) {
					interactWith(17, null);
					return;
				}
			}
		}

		// idleTime resets only when autonomy actually runs, so a sim that holds a reservation
		// keeps counting until it is unoccupied.
		if (idleTime > 2500 && isUnoccupied()) {
			idleTime = 0;
			chooseAutonomousAction();
		}
	}

	/**
	 * Waits until the base sprite finishes the posture animation, then either ends the step or
	 * starts the next posture step.
	 */
	private final void tickPosture(int elapsed) {
		updateSpriteTick(elapsed);

		if (isBaseSpritePlaying()) {
			return;
		}

		// Move sim out of chair after sitting
		if (postureType == 0 && seat != null && seat.getCategory() == 6) {
			int dx;
			int dy;
			switch (getDirection()) {
			default:
				AppEngine.checkCondition(false, "invalid facing, getting off chair");
			case 0:
				dx = 1;
				dy = 0;
				break;
			case 1:
				dy = 1;
				dx = 0;
				break;
			case 2:
				dy = 0;
				dx = -1;
				break;
			case 3:
				dy = -1;
				dx = 0;
				break;
			}

			HouseObject chair = seat;
			int stepBack;

			// When the chair was pushed on sitting it is pushed back 196608 along the facing and
			// the sim steps back 131072; otherwise the sim steps back 131072 + 196608 = 327680.
			if (chair.hasStateFlag(131072)) {
				chair.clearStateFlag(131072);
				chair.setPosition(chair.getPosX() + dx * 196608, chair.getPosY() + 196608 * dy);
				stepBack = 131072;
			} else {
				stepBack = 131072 + 196608;
			}

			House terrain = getTerrain();

			// The two exits lie 524288 to either side of the sim, across its facing, and stepBack
			// behind it. Facing 0 (dx 1, dy 0): first exit (x - stepBack, y + 524288), second (x -
			// stepBack, y - 524288).
			int x1 = getPosX() + 524288 * dy + -stepBack * dx;
			int y1 = getPosY() + 524288 * dx + -stepBack * dy;

			boolean firstOpen = terrain.isGridOpen(x1, y1);

			int x2 = getPosX() + dy * -524288 + -stepBack * dx;
			int y2 = dy * -stepBack + (dx * -524288 + getPosY());
			boolean secondOpen = terrain.isGridOpen(x2, y2);

			boolean secondTaken = world.hasObjectAt(0, x2, y2);

			// The first side exit is taken when it is open and the second side is either closed or
			// has a sim standing on it. In every other case the second side is used unchecked.
			if (firstOpen && (secondTaken || !secondOpen)) {
				setPosition(x1, y1);
			} else {
				setPosition(x2, y2);
			}
		}

		// Any remaining difference starts another posture step, for example bed to standing runs 4
		// to 1 and then 1 to 0.
		if (postureType == postureTarget) {
			endStep();
		} else {
			setSimState(2);
		}
	}

	private void startAction(int kind) {
		GameScreen world = this.world;
		SimAgent agent = getSimAgent();

		actionKind = kind;

		int action = actionId;
		HouseObject obj = target;
		Sim partner = getTargetSim();
		int x = destX;
		int y = destY;
		boolean primary = (getSlot() == 0);
		boolean changed = false;

		// The primary sim tells the agent which sim it is talking to before any step runs.
		if (primary && partner != null) {
			agent.setTalkSim(partner.getSlot());
		}

		switch (kind) {
		case 0: {
			// From postures 6 and 7 the sim must stand first: stepIndex is decremented and kind 30
			// runs, and when it ends endAction increments the index back, so this kind 0 step runs
			// again while standing.
			if (postureType != 7 && postureType != 6) {
				setSimState(1);
			} else {
				stepIndex--;
				startAction(30);
			}
			break;
		}
		case 1: {
			walkTo(obj, x, y);
			break;
		}
		case 2:
		case 3: {
			if (obj != null) {
				alignTo(obj);
			} else {
				faceTowardDelta(x - getPosX(), y - getPosY());
			}

			// Kind 3 turns to face away; (direction + 2) & 3 maps 3 to 1 and 1 to 3.
			if (kind == 3) {
				setDirection((getDirection() + 2) & 3);
			}

			endStep();
			break;
		}
		case 4: {
			setDirection(obj.getDirection());
			endStep();
			break;
		}
		case 5:
		case 6:
		case 7: {
			startTimedOverlay(action, kind);
			// changed marks kinds whose start may notify other sims through action flag 0x100000
			// below.
			changed = true;
			break;
		}
		case 8: {
			setSimState(5);
			break;
		}
		case 9: {
			setSimState(6);
			break;
		}
		case 10: {
			getTargetSim().interrupt();
			endStep();
			break;
		}
		case 11: {
			setSimState(7);
			break;
		}
		case 12: {
			AppEngine.checkCondition(primary, "NPC cooking!");
			// The craft check uses destX as the recipe; on failure the step cancels, and
			// cancelAction shows message 779 with that recipe's name.
			if (agent.tryCraft(x)) {
				world.startMinigame(0, obj);
				AppEngine.checkCondition(obj.getCategory() == 19, "cooking at non-stove!");
				obj.startCooking();
				setInteraction(4, 1000, -1, false, false);
			} else {
				cancelAction(false);
			}
			break;
		}
		case 13: {
			AppEngine.checkCondition(primary, "NPC fishing!");
			if (agent.hasItemZero()) {
				world.startMinigame(1, obj);
				int dir, offset;
				// Both branches use offset 20; only the facing depends on whether the object is
				// type 5. endAction puts the offset back to 0.
				if (obj.getType() == 5) {
					dir = 0;
					offset = 20;
				} else {
					dir = 1;
					offset = 20;
				}
				setDirection(dir);
				setOffset(offset);
				setInteraction(24, 1000, -1, false, false);
			} else {
				cancelAction(false);
			}
			break;
		}
		case 14: {
			AppEngine.checkCondition(primary, "NPC repairing!");
			if (agent.hasItemOne()) {
				world.startMinigame(2, obj);
				setInteraction(4, 1000, -1, false, false);
			} else {
				cancelAction(false);
			}
			break;
		}
		case 15: {
			AppEngine.checkCondition(primary, "NPC cleaning!");
			if (agent.hasItemTwo()) {
				world.startMinigame(3, obj);
				setInteraction(4, 1000, -1, false, false);
			} else {
				cancelAction(false);
			}
			break;
		}
		case 16: {
			int duration = 5000;
			// The need offset is set while the step runs and reset to 0 by endAction; action 126
			// uses the recipe's hunger value, the rest 458752.
			if (primary) {
				agent.setNeedOffset(0, (action == 126
					? getTerrain().getRecipeHunger(x)
					: 458752));
			}

			if (obj.getCategory() == 13) {
				obj.enableDisplay();
				duration = 3500;
			}

			// Seated postures 1 and 2 use appearance 60, otherwise 4; a category 13 object
			// shortens the duration from 5000 to 3500.
			setInteraction((postureType == 2 || postureType == 1)
				? 60
				: 4, duration, -1, false, false);
			changed = true;
			break;
		}
		case 17: {
			// Category 17 runs a hidden 5000 timed wait (state 8, not drawn), category 3 an 8000
			// interaction with the sim drawn after the object, category 2 a 1500 one.
			int category = obj.getCategory();
			if (category == 17) {
				if (primary) {
					agent.setNeedOffset(3, 655360);
				}

				obj.turnOn();
				scheduleTimeout(5000, false);
				changed = true;
			} else if (category == 3) {
				obj.requestUse();
				obj.addPostRender(this);
				setInteraction(4, 8000, -1, false, false);
				changed = true;
			} else if (category == 2) {
				if (primary && !hasStateFlag(1024)) {
					agent.setNeedOffset(3, 655360);
				}

				obj.setReady();
				setInteraction(4, 1500, -1, false, false);
			} else {
				AppEngine.checkCondition(false, "what are we washing at?!");
			}
			break;
		}
		case 18: {
			if (primary) {
				agent.setNeedOffset(2, 3276800);
			}

			setInteraction(action == 119 ? 28 : 29, 2000, -1, false, false);
			break;
		}
		case 19:
		case 20: {
			startSleep(kind);
			changed = true;
			break;
		}
		case 21: {
			obj.switchOn();
			endStep();
			changed = true;
			break;
		}
		case 22: {
			obj.switchOff();
			endStep();
			changed = true;
			break;
		}
		case 23: {
			if (primary) {
				agent.fulfillDream(36);
			}

			HouseObject found = world.findObjectByTag(9);
			if (found != null) {
				// Starts a whole new interaction, which replaces the current action and its step
				// list.
				startInteraction(144, found, 0, 0);
			} else {
				startInteraction(106, obj, 0, 0);
			}
			changed = true;
			break;
		}
		case 24: {
			HouseObject found = world.findSelectableObject(128);
			if (found != null) {
				// Replaces the step's target with the selectable object for mask 128, so later
				// steps act on it; if none is found, cancelAction shows 315 or 301.
				this.target = found;
				endStep();
			} else {
				cancelAction(false);
			}
			break;
		}
		case 25: {
			if (primary) {
				agent.setNeedOffset(5, 196608);
			}

			setInteraction(58, 10000, -1, false, false);
			break;
		}
		case 26: {
			if (primary) {
				// The primary sim goes into the hidden state 8 while the world runs a transition;
				// any other sim is destroyed through state 9, with a message first only when
				// exactly two sims exist and the agent is not sleeping.
				setSimState(8);
				world.startTransition();
			} else {
				if (world.getSims().length == 2 && !agent.isSleeping()) {
					world.showMessageBox(767, agent.getSimNameId(getSlot()));
				}

				setSimState(9);
			}
			break;
		}
		case 27: {
			world.onMenuAction(actionId, x);
			endStep();
			break;
		}
		case 28: {
			AppEngine.checkCondition(primary, "NPC looking for work!");
			int slot = agent.jobIndexFor(obj);
			world.choosePlot(slot, agent.getLastJobRank(slot), true);
			endStep();
			break;
		}
		case 29: {
			world.showMessageBox(766, 765);
			endStep();
			break;
		}
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38: {
			// Kinds 30 to 38 map to postures in startPosture.
			startPosture(kind);
			break;
		}
		case 39: {
			// Kinds 39 to 41 apply only to the primary sim; for others the step just ends.
			if (primary) {
				payForItem();
			} else {
				endStep();
			}
			break;
		}
		case 40: {
			if (primary) {
				checkFreeSeat();
			} else {
				endStep();
			}
			break;
		}
		case 41: {
			if (primary) {
				considerPlay();
			} else {
				endStep();
			}
			break;
		}
		case 42: {
			world.startObjectAction(obj);
			endStep();
			break;
		}
		case 43: {
			world.startBattle();
			endStep();
			break;
		}
		case 44: {
			world.tryStartBuild();
			endStep();
			break;
		}
		case 45: {
			plantSeedItem();
			break;
		}
		case 46: {
			consumeTwoItems();
			break;
		}
		case 47: {
			obj.growPlant();
			endStep();
			break;
		}
		case 48: {
			obj.harvestPlant();
			endStep();
			break;
		}
		case 49: {
			AppEngine.checkCondition(obj.getCategory() == 7, "drinking at non-coffee machine");
			obj.startUse();
			setInteraction(0, 60000, -1, false, false);
			changed = true;
			break;
		}
		case 50: {
			if (primary) {
				agent.setNeedOffset(2, -327680);
				agent.setNeedOffset(1, 655360);
			}

			setInteraction(4, 2000, -1, false, false);
			break;
		}
		case 51: {
			// The target becomes the attached part, then kind 31 picks how to sit on it.
			alignTo(this.target = obj.getAttachedPart());
			startAction(31);
			break;
		}
		case 52: {
			if (primary) {
				agent.setNeedOffset(5, 393216);
			}

			// The target becomes the owner, which endAction switches off again for kind 52.
			target = target.getAttachedOwner();
			target.switchOn();
			setInteraction(60, 15000, -1, false, false);
			break;
		}
		default:
			break;
		}

		if (primary && changed && (agent.getActionFlags(action) & 0x100000) != 0) {
			world.notifySims(22, this, target);
		}

		// interrupt sets flag 2 and startInteraction clears it (262146 covers bits 2 and 262144),
		// so a flag set while this step started cancels the action right away.
		if (hasStateFlag(2)) {
			cancelAction(true);
		}
	}

	/**
	 * A negative timeout turns hasTimeout off, so the interaction then ends when the body sprite
	 * stops; the values must be stored before setSimState(4) reads them.
	 */
	private void setInteraction(int anim, int timeout, int animTarget, boolean withProgress, boolean usesClock) {
		animId = anim;
		hasTimeout = (timeout >= 0);
		this.timeout = timeout;
		this.animTarget = animTarget;
		this.showProgress = withProgress;
		this.timeoutUsesClock = usesClock;
		setSimState(4);
	}

	private void startSleep(int kind) {
		SimAgent agent = getSimAgent();
		int currentSimTime = agent.clock();
		int simTime = agent.getWakeTime(getSlot());

		if (kind == 19) {
			// Kind 19 caps the wake time at two hours of clock units from now (clock 500, wake 800
			// gives 620); kind 20 keeps 800.
			simTime = Math.min(simTime, currentSimTime + 2 * 60);
		}
		int offset = simTime - currentSimTime;

		if (getSlot() == 0) {
			agent.setSleeping(true);
			agent.setNeedOffset(1, 65536);
		}

		clearFirstSprite();
		// endAction clears this effect anim, after which triggerFollowUp restores the flag-1024
		// one.
		setEffectAnim(getDirection() == 0 ? 36 : 35);
		// offset + currentSimTime equals simTime, an absolute clock deadline, because usesClock is
		// true.
		setInteraction(15, offset + currentSimTime, -1, false, true);
	}

	private final void walkTo(HouseObject obj, int x, int y) {
		House terrain = getTerrain();

		boolean occupied = false;
		if (obj != null) {
			// occupied is true when the spot cannot be reserved; the walk still goes to the
			// nearest spot and decides what to do on arrival.
			occupied = !reserveSlot(obj);
			int spot = interestPointIndex;
			if (spot == -1) {
				spot = obj.findNearestSpot(getPosX(), getPosY(), false, null);
				AppEngine.checkCondition(spot != -1, "getClosestInterestPoint(false), returned -1");
			}

			int[] coords = tmpCoords;
			obj.computeSpotPosition(coords, spot);

			x = coords[0];
			y = coords[1];

			// The target's position is kept so tickWalking can tell when the target has moved.
			goalX = obj.getPosX();
			goalY = obj.getPosY();
		}

		int targetGridX = terrain.toGridColumn(x);
		int targetGridY = terrain.toGridRow(y);

		// Converting to a grid cell and back snaps the destination to that tile's world point.
		int newX = terrain.toWorldX(targetGridX);
		int newY = terrain.toWorldY(targetGridY);

		// A sim that is not standing walks only when already on the destination tile; otherwise it
		// stands up first through the same decrement-and-retry used by kind 0.
		if (newX == getPosX() && newY == getPosY() || postureType == 0) {
			boolean walkNow = true;
			// Barge-in check: for the primary sim on a non-zero style outside relation flag 1,
			// moving from a tile without bit 0x10 into one with it saves the request as pending,
			// sets flag 16 and runs action 153 on the door first. finishAction then sets flag 32,
			// which skips this check on the next walk.
			if (world.isModeZero() && terrain.getStyleId() != 0 && getSlot() == 0 && actionId != 153
				&& !hasStateFlag(32) && !getSimAgent().hasRelationFlag(0, 1)) {
				traceEvent("barging in check...");
				int playerGridX = terrain.toGridColumn(getPosX());
				int playerGridY = terrain.toGridRow(getPosY());
				int gridX = terrain.toGridColumn(newX);
				int gridY = terrain.toGridRow(newY);
				if ((terrain.getTileFlags(playerGridX, playerGridY) & 0x10) == 0
					&& (terrain.getTileFlags(gridX, gridY) & 0x10) != 0) {
					traceEvent("barge-in override");
					walkNow = false;
					pendingAction = actionId;
					pendingTarget = target;
					pendingArg1 = destX;
					pendingArg2 = destY;
					addStateFlag(16);
					interactWith(153, world.findObjectByTag(10));
				}
			}

			if (walkNow) {
				clearStateFlag(32);

				// Mode 2 uses path mode 2 or 4 by isSocialAllowed; otherwise mode 8, plus 1 with
				// other sims' tiles marked to avoid when there is more than one sim.
				int pfmode = 0;
				if (world.isInMode2()) {
					pfmode = isSocialAllowed() ? 2 : 4;
				} else {
					Sim[] sims = world.getSims();
					if (sims.length > 1) {
						pfmode |= 1;
						terrain.clearAvoidTiles();
						for (int i = 0; i < sims.length; i++) {
							Sim other = sims[i];
							if (other == this) {
								continue;
							}
							terrain.addAvoidTile(terrain.toGridColumn(other.getPosX()),
								terrain.toGridRow(other.getPosY()));
						}
					}
					pfmode |= 8;
				}

				int startX = getPosX();
				int startY = getPosY();

				int[] route = terrain.findPath(startX, startY, newX, newY, pfmode);

				// A route of length 2 holds a single point; if that point is here and the spot is
				// taken, kind 9 waits in state 6 for it.
				if (occupied && route.length == 2) {
					traceEvent("target busy, already there");
					startAction(9);
				} else if (route.length >= 2) {
					traceEvent("starting to walk");
					path = route;
					pathIndex = 0;
					pathStarted = false;
					targetX = route[(pathIndex << 1) + 0];
					targetY = route[(pathIndex << 1) + 1];
					setSimState(3);
				} else {
					// With no usable route the sim walks straight when within 524288 Manhattan
					// distance, ends the step at distance 0, and cancels beyond that (kind 1 shows
					// message 278).
					int dist = Math.abs(startX - newX) + Math.abs(startY - newY);
					if (dist <= 524288) {
						if (dist == 0) {
							traceEvent("already there");
							endStep();
						} else {
							traceEvent("very close");
							path = route;
							pathIndex = 0;
							pathStarted = false;
							targetX = newX;
							targetY = newY;

							setSimState(3);
						}
					} else {
						traceEvent("too far/invalid path");
						cancelAction(false);
					}
				}
			}
		} else {
			traceEvent("not standing, so getting up");
			stepIndex--;
			startAction(30);
		}
	}

	/**
	 * Moves along one axis at a time: x first, and y only once x matches the waypoint, so each leg
	 * stays axis-aligned.
	 */
	private final void tickWalking(int elapsed) {
		House terrain = getTerrain();

		int startX = getPosX();
		int startY = getPosY();
		int x = targetX;
		int y = targetY;

		updateHitBox();

		int startTx = terrain.toGridColumn(startX);
		int startTy = terrain.toGridRow(startY);
		int startTileFlags = terrain.getTileFlags(startTx, startTy);

		int dx = FixedMath.sign(x - startX);
		int dy = (dx == 0) ? FixedMath.sign(y - startY) : 0;

		int walkVel;
		int runVel;

		// Flag 2048 gives the fastest speeds and 4096 the slowest; mode 2 uses the walk speed,
		// everything else the run speed.
		if (hasStateFlag(2048)) {
			runVel = 2621;
			walkVel = 1310;
		} else if (hasStateFlag(4096)) {
			runVel = 1638;
			walkVel = 786;
		} else {
			runVel = 2048;
			walkVel = 1024;
		}

		if (world.isInMode2()) {
			if (isSocialAllowed()) {
				// Walking through a doorway
				int doorTx = terrain.toGridColumn(startX);
				int doorTy = terrain.toGridRow(startY);

				// A doorway tile only counts if the neighbouring tile also has bit 0x20; the tile
				// ahead is used once the sim is past the tile's point, otherwise the tile behind.
				boolean inDoorway = (terrain.getTileFlags(doorTx, doorTy) & 0x20) != 0;
				if (inDoorway) {
					int neighbourFlags;
					if (dy == 0) {
						int doorWorldX = terrain.toWorldX(doorTx);
						if (dx < 0 && startX <= doorWorldX || dx > 0 && startX >= doorWorldX) {
							neighbourFlags = terrain.getTileFlags(doorTx + dx, doorTy);
						} else {
							neighbourFlags = terrain.getTileFlags(doorTx - dx, doorTy);
						}
					} else {
						int doorWorldY = terrain.toWorldY(doorTy);
						if (dy < 0 && startY <= doorWorldY || dy > 0 && startY >= doorWorldY) {
							neighbourFlags = terrain.getTileFlags(doorTx, doorTy + dy);
						} else {
							neighbourFlags = terrain.getTileFlags(doorTx, doorTy - dy);
						}
					}

					inDoorway = (neighbourFlags & 0x20) != 0;
				}

				// In a doorway the sim moves at 2048 and uses zone 3; setSimState restores zone 2
				// when walking stops.
				if (inDoorway) {
					walkVel = 2048;
					setZone(3);
				} else {
					setZone(2);
				}
			}
		} else {
			walkVel = runVel;
		}

		// Distance is speed times elapsed: walkVel 1024 and elapsed 32 give 32768.
		int moveDist = walkVel * elapsed;
		int newX = startX + dx * moveDist;
		int newY = startY + moveDist * dy;

		// Adjust move to stay on the path
		if (dx > 0 && newX > x || dx < 0 && newX < x) {
			newX = x;
		}
		if (dy > 0 && newY > y || dy < 0 && newY < y) {
			newY = y;
		}

		faceTowardDelta(dx, dy);
		setPosition(newX, newY);

		if (!world.isInMode2()) {
			int tx = terrain.toGridColumn(newX);
			int ty = terrain.toGridRow(newY);
			int endTileFlags = terrain.getTileFlags(tx, ty);

			// Outside mode 2, stepping from a tile without bit 0x20 onto one with it sends event
			// 150 to the door tagged 10 unless the door has flag 64.
			if ((startTileFlags & 0x20) == 0 && (endTileFlags & 0x20) != 0) {
				traceEvent("opening door");

				HouseObject door = world.findObjectByTag(10);
				if (door != null && !door.hasStateFlag(64)) {
					door.handleEvent(150, this);
				}
			}
		}

		updateSpriteTick(elapsed);

		// Determine destination reached
		if (newX == x && newY == y) {
			// At a waypoint, a sim other than type 0 that holds a reservation cancels; a target
			// that moved triggers a new route from scratch.
			if (!isUnoccupied() && getType() != 0) {
				traceEvent("stopping for occupied flag");
				cancelAction(true);
			} else if (target != null && (target.getPosX() != goalX || target.getPosY() != goalY)) {
				traceEvent("chasing moved destination");
				walkTo(target, 0, 0);
			} else {
				boolean notReserved = !reserveSlot(target);
				// The last-point limit is 2 when the spot is not reserved (or pathStarted is set)
				// and 1 otherwise.
				boolean inPath = (!pathStarted && !notReserved) ? false : true;

				int[] points = path;
				// pathRemain counts points from pathIndex on, for example 6 points at index 2 give
				// 4.
				int pathRemain = (points != null) ? (points.length >> 1) - pathIndex : -1;
				if (pathRemain > (inPath ? 2 : 1)) {
					// With a target, the route is planned again when pathRemain is a multiple of 4
					// or below 4; the reservation is dropped and taken again first so the nearest
					// spot is chosen from the current position.
					if (target != null && ((pathRemain & 3) == 0 || pathRemain < 4)) {
						if (!notReserved) {
							traceEvent("regetting occupied flag");

							reserveSlot(null);
							reserveSlot(target);
						}

						traceEvent("reevaluate path");
						walkTo(target, 0, 0);
					} else {
						traceEvent("next path point");
						pathIndex++;
						targetX = points[(pathIndex << 1) + 0];
						targetY = points[(pathIndex << 1) + 1];
					}
				} else {
					// At the last point the sim waits for a spot (kind 9) if it still has none,
					// otherwise the walk step ends.
					path = null;
					if (notReserved) {
						traceEvent("start get occupied");
						startAction(9);
					} else {
						traceEvent("finished");
						endStep();
					}
				}
			}
		}
	}

	private final void traceEvent(String message) {
	}

	private final void logNote(String message) {
	}

	private void drawAnimation(Graphics g, int anim, int frame, int x, int y) {
		// Zone 0 draws with variant 488, the others with 381; the skin index is persona slot 2
		// plus 1.
		int variant = zoneType == 0 ? 488 : 381;
		int skin = getSimAgent().getPersonaSlot(getSlot(), 2) + 1;
		boolean primary = getSlot() == 0;
		int[] coords;
		// Only the primary sim passes tmpCoords, and when the frame is drawn the selector is drawn
		// at the point written back into it.
		if (primary) {
			coords = tmpCoords;
		} else {
			coords = null;
		}
		boolean drawn = SpriteAnim.drawAnimFrame(g, anim, frame, x, y, variant, skin, coords);
		if (primary && drawn) {
			world.drawSelector(g, coords[0], coords[1]);
		}
	}

	private final void tickInteraction(int elapsed) {
		int oldFrame = getSprite(0).getFrame();

		updateSpriteTick(elapsed);

		int newFrame = getSprite(0).getFrame();

		boolean finished;
		FrameSequencer simAnim = getSprite(0);
		// These frame triggers run only when the frame changes, so each fires once per visit to
		// that frame.
		if (oldFrame != newFrame) {
			if (actionId == 147 && newFrame == 2) {
				target.attachTo(this);
			}

			if (actionId == 93 && newFrame == 2) {
				if (getSlot() == 0 || getTargetSim() != null && getTargetSim().getSlot() == 0) {
					engine.vibrate();
				}
			}

			// Action 83 with anim 41 starts action mode 2 on frame 2 for facings 0 and 1, on frame
			// 3 for the others.
			int useAnimFrame = (getDirection() != 0 && getDirection() != 1 ? 3 : 2);
			if (actionId == 83) {
				if (currentAnim == 41 && newFrame == useAnimFrame) {
					world.startActionMode(2, 789, getTarget().getSlot());
				}
			}

			if (actionId == 4) {
				// Action 4 queues 803 on frame 15 with a 5 percent chance.
				if (newFrame == 15 && engine.getRandomPercent() < 5) {
					world.queueAction(803);
				}
			}
		}

		getSprite(2).update(elapsed);

		if (hasTimeout) {
			if (timeoutUsesClock) {
				finished = timeout <= getSimAgent().clock();
			} else {
				// The countdown pauses while the world is in select mode; a clock deadline keeps
				// running.
				if (!world.isInSelectMode()) {
					timeout -= elapsed;
				}
				finished = timeout <= 0;
			}
		} else {
			finished = !simAnim.isPlaying();
		}

		// A kind 49 step ends as soon as its target is occupied, before the timeout is checked.
		if (actionKind == 49 && getTarget().isOccupied()) {
			endStep();
			return;
		}

		// End of cycle
		if (finished) {
			// The interaction values are reset before endStep so the next step starts from
			// defaults.
			animId = -1;
			timeout = -1;
			hasTimeout = true;
			endStep();
		} else {
			SimAgent agent = getSimAgent();

			// Going to sleep
			if (getSlot() == 0 && actionKind == 20 && stateTime > 4000) {
				// After 4000 in a kind 20 sleep, the primary sim starts a world transition while
				// more than 60 clock units remain and it holds no reservation.
				if (timeoutUsesClock && timeout - agent.clock() > 60 && isUnoccupied()) {
					if (!world.isInTransition()) {
						world.startTransition();
					}
				}
			}

			if (actionKind == 17) {
				// Once a category 3 target is running, the sim switches to appearance 50 once (so
				// the body is drawn by drawSecondary at the target's base offset) and the primary
				// sets need 3.
				if (target.getCategory() == 3 && currentAnim != 50 && target.isRunning()) {
					if (getSlot() == 0) {
						agent.setNeedOffset(3, 655360);
					}
					setAppearance(50);
				}
			}
		}
	}

	private final void tickWaitForPartner(int elapsed) {
		updateSpriteTick(elapsed);

		Sim other = getTargetSim();
		// Except for action 94 the partner must stay within 524288 Manhattan distance or the
		// action cancels.
		if (actionId != 94) {
			int dx = other.getPosX() - getPosX();
			int dy = other.getPosY() - getPosY();

			if (Math.abs(dx) + Math.abs(dy) > 524288) {
				cancelAction(false);
				return;
			}
		}

		// After 4000 the wait cancels; as soon as the partner is idle it is started on action 2
		// aimed back at this sim, and this step ends.
		if (stateTime > 4000) {
			cancelAction(false);
		} else if (other.isIdleState()) {
			other.interactWith(2, this);
			endStep();
		}
	}

	private final void tickWaitForSpot(int elapsed) {
		updateSpriteTick(elapsed);

		// Retries the reservation every tick for up to 4000, and walks again (kind 1) once it
		// succeeds.
		if (stateTime > 4000) {
			cancelAction(false);
		} else if (reserveSlot(target)) {
			startAction(1);
		}
	}

	private final void updateConversing(int elapsed) {
		updateSpriteTick(elapsed);

		Sim other = getTargetSim();
		// The conversation step lasts while the partner is busy; an idle or missing partner ends
		// it.
		if (other != null && !other.isIdleState()) {
			if (other != null && other.hasStateFlag(1024)) {
				SimAgent agent = getSimAgent();

				// With trait 12 the sim only counts the partner's flag 1024 once, using flag
				// 262144; otherwise it breaks off and starts action 14 toward the partner, passing
				// 34 when trait 13 is present.
				if (agent.traitIndexOf(getSlot(), 12) != -1) {
					if (!hasStateFlag(262144)) {
						agent.incrementTraitCounter(getSlot(), 12);
						addStateFlag(262144);
					}
				} else {
					other.interrupt();
					endConversation();

					int arg1;
					if (agent.traitIndexOf(getSlot(), 13) != -1) {
						agent.incrementTraitCounter(getSlot(), 13);
						agent.addRelationScores(getSlot(), -1, -1);
						arg1 = 34;
					} else {
						arg1 = 0;
					}

					startInteraction(14, other, arg1, 0);
				}
			}
		} else {
			endStep();
		}
	}

	private final void updateTimeout(int elapsed) {
		// Action 159 never ends here, and a countdown already at 0 or below never ends the step
		// either.
		if (actionId == 159) {
			return;
		}

		if (timeoutUsesClock) {
			if (timeout <= getSimAgent().clock()) {
				endStep();
			}
		} else {
			if (timeout > 0) {
				timeout -= elapsed;
				if (timeout <= 0) {
					endStep();
				}
			}
		}
	}

	private void considerPlay() {
		SimAgent agent = getSimAgent();

		// Needs buff 12 or 11; the choice between actions 14 and 7 is an even random split.
		if (agent.indexOfBuff(12) == -1 && agent.indexOfBuff(11) == -1) {
			endStep();
		} else {
			int actionId;
			if (engine.getRandomPercent() < 50) {
				actionId = 14;
			} else {
				actionId = 7;
			}
			interactWith(actionId, target);
		}
	}

	private void payForItem() {
		SimAgent agent = getSimAgent();
		// On success the price is shown at the sim's world cell; on failure cancelAction shows
		// message 299.
		int price = agent.getActionPrice(actionId);
		if (agent.getMoney() >= price) {
			agent.addMoney(-price);
			world.setCellValue(getPosX(), getPosY(), price);
			endStep();
		} else {
			cancelAction(false);
		}
	}

	private void checkFreeSeat() {
		SimAgent agent = getSimAgent();

		boolean cancel;
		// With more than one sim the step always passes; a lone sim passes only with job 4 or
		// while the agent sleeps, otherwise message 323.
		if (world.getSims().length > 1) {
			cancel = false;
		} else {
			cancel = (agent.jobOf(0) != 4 && !agent.isSleeping());
		}

		if (cancel) {
			cancelAction(false);
		} else {
			endStep();
		}
	}

	private void consumeTwoItems() {
		SimAgent agent = getSimAgent();
		// Needs at least one each of items 3 and 4 and takes one of item 4 before burning the
		// target; otherwise message 288.
		boolean bothPresent = agent.itemCount(3) > 0 && agent.itemCount(4) > 0;
		if (bothPresent == true) {
			agent.addItemCount(4, -1);
			target.triggerBurn();
			endStep();
		} else {
			cancelAction(false);
		}
	}

	private void plantSeedItem() {
		SimAgent agent = getSimAgent();
		// destX carries the item id; with none in stock cancelAction shows message 285.
		int item = destX;

		boolean hasItem = agent.itemCount(item) > 0;

		if (hasItem == true) {
			agent.addItemCount(item, -1);
			target.plantSeed(item);
			endStep();
		} else {
			cancelAction(false);
		}
	}

	private void startTimedOverlay(int action, int kind) {
		SimAgent agent = getSimAgent();

		if (action == 152) {
			// Action 152 ends at once if the door already has flag 64.
			HouseObject door = world.findObjectByTag(10);
			if (door != null && door.hasStateFlag(64)) {
				endStep();
				return;
			}
		}

		int overlayAnim;
		if (kind == 5) {
			// Talk overlays use 674 for facings 3 and 0 and 675 for the others, and play a random
			// voice clip from the range chosen by persona slot 0.
			overlayAnim = (getDirection() != 3 && getDirection() != 0) ? 675 : 674;

			int rMin;
			int rMax;
			if (agent.getPersonaSlot(getSlot(), 0) == 1) {
				rMin = com.gta.myworld.R.raw.female_0;
				rMax = com.gta.myworld.R.raw.female_2;
			} else {
				rMin = com.gta.myworld.R.raw.male_0;
				rMax = com.gta.myworld.R.raw.male_2;
			}

			AppEngine app = AppEngine.getInstance();
			app.getSound().play(app.randomInRange(rMin, rMax), 1);
		} else {
			overlayAnim = -1;
		}

		boolean withProgress;
		// A non-zero destX, except for actions 136, 137 and 111, shows that trait's icon with
		// progress motion instead.
		if (action != 136 && action != 137 && action != 111 && destX != 0) {
			overlayAnim = SimAgent.traitIconFor(destX);
			withProgress = true;
		} else {
			withProgress = false;
		}

		// Action 17 lasts 5000 and other kinds 2000, while kind 7 has no timeout and ends when the
		// body animation stops. endAction resets the need offsets set below.
		setInteraction(-1, action == 17 ? 5000 : kind == 7 ? -1 : 2000, overlayAnim, withProgress, false);

		if (getSlot() == 0) {
			if (action == 148) {
				agent.setNeedOffset(3, -1310720);
			} else if (action == 15 || action == 16) {
				agent.setNeedOffset(5, 196608);
			} else if (action == 17) {
				agent.setNeedOffset(5, 196608);
			}
		}
	}

	private void startPosture(int kind) {
		int posture;

		// Kind 31 chooses a chair for a category 6 target (kind 33, posture 2); otherwise it turns
		// around and uses kind 32 (posture 1).
		if (kind == 31) {
			AppEngine.checkCondition(target != null, "can't auto-sit without a chair");
			if (target.getCategory() == 6) {
				kind = 33;
			} else {
				setDirection((getDirection() + 2) & 3);
				kind = 32;
			}
		}

		if (kind == 30) {
			posture = 0;
		} else if (kind == 32) {
			posture = 1;
		} else if (kind == 33) {
			posture = 2;
		} else if (kind == 34) {
			posture = 3;
		} else if (kind == 37) {
			posture = 6;
		} else if (kind == 35) {
			posture = 4;
		} else if (kind == 36) {
			posture = 5;
		} else {
			// Kind 38, and any kind not listed, maps to posture 7.
			posture = 7;
		}

		if (postureType == posture) {
			endStep();
		} else {
			postureTarget = posture;
			setSimState(2);
		}
	}

	/**
	 * State 8 is not drawn, so the sim is hidden until updateTimeout ends the step.
	 */
	private void scheduleTimeout(int value, boolean usesClock) {
		timeout = value;
		timeoutUsesClock = usesClock;
		setSimState(8);
	}

	private final void resetInteraction() {
		animId = -1;
		hasTimeout = false;
		this.timeout = -1;
		animTarget = -1;
		showProgress = false;
		timeoutUsesClock = true;
	}

	private void triggerFollowUp() {
		if (hasStateFlag(1024)) {
			applyBuff(9);
		}
	}

	/**
	 * Undoes what the step's kind set up (need offsets, object use, overlays), then, unless
	 * skipRest is set, runs the next step or calls finishAction. With three steps, stepIndex 1
	 * goes to 2, and at 2 the action finishes.
	 */
	private final void endAction(boolean skipRest) {
		SimAgent agent = getSimAgent();
		int styleId = getTerrain().getStyleId();
		int stepCount = agent.getStepCount(actionId);
		boolean primary = (getSlot() == 0);

		HouseObject obj = target;

		switch (actionKind) {
		case 5:
		case 6:
		case 7: {
			resetInteraction();

			if (primary) {
				if (actionId == 148) {
					agent.setNeedOffset(3, 0);
				} else if (actionId == 15 || actionId == 16 || actionId == 17) {
					agent.setNeedOffset(5, 0);
				}
			}
			break;
		}
		case 12: {
			AppEngine.checkCondition(obj.getCategory() == 19, "cooking at non-stove!");
			obj.stopCooking();
			break;
		}
		case 13: {
			setOffset(0);
			break;
		}
		case 16: {
			if (primary) {
				agent.setNeedOffset(0, 0);
			}

			if (obj != null && obj.getCategory() == 13) {
				obj.clearDisplay();
			}
			break;
		}
		case 17: {
			if (primary) {
				agent.setNeedOffset(3, 0);
			}
			if (obj != null) {
				int category = obj.getCategory();
				if (category == 17) {
					obj.endCycle();

					if (primary && styleId != 0) {
						agent.fulfillDream(39);
						agent.setFlagForRoom(styleId, 8);
					}
				} else if (category == 2) {
					obj.turnOff();
				} else if (category == 3) {
					obj.requestStop();
					obj.removePostRender(this);
				}
			}
			break;
		}
		case 18: {
			if (primary) {
				agent.setNeedOffset(2, 0);
				if (styleId != 0) {
					agent.fulfillDream(40);
					agent.setFlagForRoom(styleId, 4);
				}
			}
			break;
		}
		case 19:
		case 20: {
			if (primary) {
				agent.setNeedOffset(1, 0);
				agent.setSleeping(false);

				if (actionKind == 20 && styleId != 0) {
					agent.fulfillDream(38);
					agent.setFlagForRoom(styleId, obj.getLayerFlag());
				}
			}

			// Clears the sleep effect, which also removes the buff 9 effect.
			setEffectAnim(-1);

			// Must follow setEffectAnim(-1), which also removed the effect set by applyBuff(9).
			triggerFollowUp();
			break;
		}
		case 25: {
			if (primary) {
				agent.setNeedOffset(5, 0);
			}
			break;
		}
		case 49: {
			if (obj != null) {
				obj.stopUse();
			}
			break;
		}
		case 50: {
			if (primary) {
				agent.setNeedOffset(2, 0);
				agent.setNeedOffset(1, 0);
			}
			break;
		}
		case 52: {
			if (primary) {
				agent.setNeedOffset(5, 0);
			}
			obj.switchOff();
			break;
		}
		default:
			break;
		}

		if (!skipRest) {
			// getStepCount 0 or 1 goes straight to finishAction.
			if (stepIndex < stepCount - 1) {
				stepIndex++;
				int step = agent.getStep(actionId, stepIndex);
				startAction(step);
			} else {
				finishAction();
			}
		}
	}

	/**
	 * Picks which sims this one may socialise with: not itself, the world's target, or the primary
	 * when the world has a target; not asleep, paired with someone else or marked flag 8. A sim
	 * with flag 1024 is allowed only if this sim has trait 12.
	 */
	private final boolean isInteractable(Sim other) {
		if (other != this && other != null) {
			HouseObject current = world.getTarget();
			if (other == current) {
				return false;
			} else if (other.getSlot() == 0 && current != null) {
				return false;
			} else if (other.isAsleep()) {
				return false;
			} else if (other.partnerId != -1 && other.partnerId != getSlot()) {
				return false;
			} else if (other.hasStateFlag(8)) {
				return false;
			}

			return !other.hasStateFlag(1024) || getSimAgent().traitIndexOf(getSlot(), 12) != -1;
		}

		return false;
	}

	public final void startInteraction(int action, HouseObject obj, int x, int y) {
		SimAgent agent = getSimAgent();

		// The old step is ended without advancing, which undoes its side effects before the new
		// action replaces it.
		if (actionKind != 0) {
			endAction(true);
		}

		clearStateFlag(262146);
		// Action 119 in zone 0 becomes 120 half the time.
		if (action == 119 && zoneType == 0 && engine.getRandomPercent() < 50) {
			action = 120;
		}

		actionId = action;
		this.target = obj;
		destX = x;
		destY = y;

		// A null object releases any reservation only for action 106; other actions with no object
		// keep it.
		if (obj != null || action == 106) {
			reserveSlot(obj);
		}

		Sim partner = getTargetSim();
		// Action flag 1 marks paired actions, which link both sims through pairWith.
		if (partner != null && (agent.getActionFlags(action) & 1) != 0) {
			pairWith(partner);
		}

		int firstStep = agent.getStep(action, 0);
		stepIndex = 0;
		startAction(firstStep);
	}

	public final void interactWith(int action, HouseObject obj) {
		startInteraction(action, obj, 0, 0);
	}

	public final boolean isReplaceable() {
		// Idle sims and those walking or waiting (kinds 1, 8, 9) are replaced at once; others keep
		// their action and store this request, overwriting any earlier pending one.
		return isIdleState() || actionKind == 8
			|| actionKind == 9
			|| actionKind == 1;
	}

	public final void queueInteraction(int action, HouseObject obj, int x, int y) {
		if (isReplaceable()) {
			startInteraction(action, obj, x, y);
		} else {
			pendingAction = action;
			pendingTarget = obj;
			pendingArg1 = x;
			pendingArg2 = y;
		}
	}

	public final void interrupt() {
		logNote("interrupt");

		// A paired action (flag 1) without flag 0x80000 interrupts the partner as well.
		final int flags = getSimAgent().getActionFlags(actionId);

		if ((flags & 1) != 0
			&& (flags & 0x80000) == 0
			&& getTargetSim() != null) {
			getTargetSim().interrupt();
		}

		addStateFlag(2);
		// Flag 2 plus cancelAction(true) ends the action without showing a message.
		cancelAction(true);
	}

	private final void chooseAutonomousAction() {
		AppEngine engine = this.engine;
		int flags = autonomyFlags;

		// Either leave bit sends the sim to a type 4 object with action 159.
		if ((flags & 0x101) != 0) {
			interactWith(159, world.findObjectByType(4));
		} else if (world.getTarget() != this && (getType() != 0 || world.getTarget() == null)) {
			// Socialising needs bit 0x20 and no invite cooldown; the primary also needs help on
			// and an overloaded world, and other sims need bit 4 clear.
			if (inviteTimer == -1
				&& (autonomyFlags & 0x20) != 0
				&& (getSlot() != 0 || engine.isHelpOn() && world.isOverloaded())
				&& (getSlot() == 0 || (autonomyFlags & 4) == 0)
				&& handleSocialCheck()) {
				// a social action was started
			} else if ((flags & 0x5E) != 0) {
				// Starts at a random mask, or at mask 4 when its bit is set, and tries each mask
				// once, wrapping around.
				int idx = engine.randomInRange(0, interruptMasks.length - 1);
				if ((flags & 4) != 0) {
					idx = AppEngine.indexOf(4, interruptMasks);
				}

				for (int i = 0; i < interruptMasks.length; i++) {
					int mask = interruptMasks[idx];
					if ((flags & mask) != 0) {
						HouseObject obj = world.findSelectableObject(mask);
						if (obj != null) {
							House terrain = getTerrain();
							int type = obj.getType();
							short[] spriteDef = terrain.getObjectActions(type);
							// The object's first listed action starts, and its autonomy bits are
							// removed so it is not picked again.
							interactWith(spriteDef[0], obj);

							int category = terrain.getAutonomyMask(type);
							autonomyFlags = ~category & autonomyFlags;
							return;
						}
					}

					idx++;
					idx %= interruptMasks.length;
				}
			}
		}
	}

	/**
	 * Returns true when it started something or is still waiting on a door knock, which stops
	 * chooseAutonomousAction from trying objects.
	 */
	private final boolean handleSocialCheck() {
		AppEngine engine = this.engine;
		SimAgent agent = getSimAgent();
		Sim partner = null;

		if (partnerId != -1) {
			partner = world.findSimByTag(partnerId);
			if (!isInteractable(partner)) {
				partner = null;
			}
		}

		int slot = getSlot();

		// A visitor here (home style differs, relation flag 1 unset, and either not the primary or
		// help on) knocks on the door first and sets 0x200. Once knocked, another sim sets the
		// leave bit 0x100 after 30000, while the primary just clears 0x200.
		if (agent.getSimHomeStyle(slot) != getTerrain().getStyleId()
			&& !agent.hasRelationFlag(slot, 1)
			&& (slot != 0 || engine.isHelpOn())) {
			if ((autonomyFlags & 0x200) != 0) {
				if (slot != 0) {
					if (stateTime > 30000) {
						world.traceEvent("leaving...");
						autonomyFlags |= 0x100;
					}
				} else {
					autonomyFlags &= ~0x200;
				}
				return true;
			}

			HouseObject door = world.findObjectByTag(10);
			if (door != null) {
				interactWith(152, door);
				world.traceEvent("knocking on door");
				autonomyFlags |= 0x200;
				return true;
			}
		} else {
			autonomyFlags &= ~0x200;
		}

		// Without a usable partner, the sims are scanned once from a random start, wrapping, and
		// the first interactable one is used.
		if (partner == null) {
			Sim[] sims = world.getSims();
			int simCount = sims.length;

			int r = engine.randomInRange(0, simCount - 1);
			for (int i = 0; i < simCount; i++) {
				Sim candidate = sims[r];
				++r;

				r %= sims.length;
				if (isInteractable(candidate)) {
					partner = candidate;
					break;
				}
			}
		}

		if (partner != null) {
			int r = engine.getRandomPercent();

			// getRandomPercent below 30 picks 63, below 70 picks 90, otherwise 76.
			int actionId = (r < 30 ? 63 : ((r < 70) ? 90 : 76));
			interactWith(actionId, partner);
			return true;
		}

		return false;
	}

	private final boolean isSocialAllowed() {
		SimAgent agent = getSimAgent();
		// A job whose rank day mask has bit 1 allows it; otherwise non-type-0 sims and sims
		// without item 35 need room flag 1.
		int bedSlot = agent.jobOf(getSlot());
		if (bedSlot != -1) {
			int bedValue = agent.getRankDayMask(bedSlot, agent.rankOf(getSlot()));
			if ((bedValue & 1) != 0) {
				return true;
			}
		}

		if (getType() != 0 || agent.itemCount(35) == 0) {
			return agent.hasRoomFlag(getSlot(), 1);
		}

		return true;
	}

	/**
	 * Reads the action's results before interactWith(0) resets the sim to idle, then applies them.
	 * Flag 4 from cancelAction suppresses them, and flag 8 is cleared with it.
	 */
	private final void finishAction() {
		boolean hadFlag4 = hasStateFlag(4);
		SimAgent agent = getSimAgent();
		clearStateFlag(12);

		int actionNow = actionId;
		HouseObject obj = target;
		Sim partner = getTargetSim();
		boolean primary = (getSlot() == 0);

		interactWith(0, null);

		int actionFlags = agent.getActionFlags(actionNow);
		// Completed paired actions release both reservations and let the partner respond through
		// handleEvent, ending the pairing when that returns true.
		if (!hadFlag4 && partner != null && (actionFlags & 1) != 0) {
			reserveSlot(null);
			partner.reserveSlot(null);

			if (partner.handleEvent(actionNow, this)) {
				endConversation();
			}

			if (primary) {
				final int slot = partner.getSlot();

				if (actionNow == 93) {
					agent.fulfillDream(19);
					agent.setRelationFlag(slot, 32);
					agent.setRelationFlag(slot, 2048);
				} else if (actionNow == 105) {
					agent.setRelationFlag(slot, 256);
				}
			}
		} else if (!hadFlag4) {
			switch (actionNow) {
			case 4: {
				if (primary) {
					agent.addToNeed(3, -6553600);
				}

				// Action 4 creates actor 9 here unless a type 1 object is already on this spot,
				// and adds it to the house only when the style id is 0.
				if (!world.hasObjectAt(1, getPosX(), getPosY())) {
					int tileIndex;
					if (getTerrain().getStyleId() == 0) {
						tileIndex = getTerrain().addHouseObject(9, getPosX(), getPosY(), getDirection());
					} else {
						tileIndex = -1;
					}

					world.createActor(9, getPosX(), getPosY(), getDirection(), tileIndex);
				}
				break;
			}
			case 107: {
				world.showQuit();
				break;
			}
			case 111:
			case 113: {
				world.gainSkill(4);
				break;
			}
			case 121:
			case 122: {
				autonomyFlags &= ~4;
				break;
			}
			case 143: {
				world.showQuitConfirm();
				break;
			}
			case 147: {
				if (primary) {
					agent.fulfillDream(37);
					agent.setFlagForRoom(getTerrain().getStyleId(), 16);
					agent.setFlagForRoom(getTerrain().getStyleId(), 4096);
				}
				break;
			}
			case 152: {
				if (!primary) {
					this.stateTime = 0;
					world.showVisitor(getSlot());
				}
				break;
			}
			case 155:
			case 156:
			case 160: {
				world.onActorTapped(obj);
				break;
			}
			case 158: {
				agent.fulfillDream(21);
				agent.addToNeed(0, 2621440);
				break;
			}
			default:
				break;
			}
		}

		// For the barge-in action 153, success sets flag 32 so the saved walk skips the check,
		// while a cancel also drops the saved request.
		if (actionNow == 153) {
			clearStateFlag(16);

			if (hadFlag4) {
				pendingAction = -1;
				pendingTarget = null;
			} else {
				addStateFlag(32);
			}
		}

		if (obj != null && partner == null && !hadFlag4) {
			obj.handleEvent(actionNow, this);
			if (primary) {
				agent.markObjectUnlocked(obj.getType());
			}
		}

		// A request queued while busy, or saved by the barge-in check, starts once the sim is
		// idle. It is taken off before it starts, as the barge-in check may save it again.
		if (pendingAction != -1 && isIdleState()) {
			// pendingArg1 and pendingArg2 are not cleared, since the next save overwrites them.
			int nextAction = pendingAction;
			HouseObject nextTarget = pendingTarget;
			pendingAction = -1;
			pendingTarget = null;
			startInteraction(nextAction, nextTarget, pendingArg1, pendingArg2);
		}
	}

	/**
	 * Sets flag 4 so finishAction skips rewards. Some kinds stop nothing further; some finish at
	 * once; kinds 17 to 20 and 52 end the step normally. Kinds with a message id show it (not when
	 * removeCurrent is set, and only for the primary) and then finish.
	 */
	private final void cancelAction(boolean removeCurrent) {
		addStateFlag(4);
		// The second message argument defaults to 273; cooking passes the recipe's name id
		// instead.
		int soundId = 273;
		int worldAction;

		switch (actionKind) {
		case 0:
		case 2:
		case 3:
		case 4:
		case 10:
		case 26:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 42:
			worldAction = -1;
			break;
		case 1: {
			worldAction = 278;
			break;
		}
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 11:
		case 16:
		case 21:
		case 22:
		case 23:
		case 25:
		case 28:
		case 49:
		case 50: {
			endAction(true);

			finishAction();

			worldAction = -1;
			break;
		}
		case 12: {
			soundId = getTerrain().getRecipeNameId(destX);
			worldAction = 779;
			break;
		}
		case 13: {
			worldAction = 336;
			break;
		}
		case 14: {
			worldAction = 283;
			break;
		}
		case 15: {
			worldAction = 281;
			break;
		}
		case 17:
		case 18:
		case 19:
		case 20:
		case 52: {
			endStep();
			worldAction = -1;
			break;
		}
		case 24: {
			worldAction = 315;
			if (actionId != 146) {
				worldAction = 301;
			}
			break;
		}
		case 39: {
			worldAction = 299;
			break;
		}
		case 40: {
			worldAction = 323;
			break;
		}
		case 45: {
			worldAction = 285;
			break;
		}
		case 46: {
			worldAction = 288;
			break;
		}
		default:
			worldAction = -1;
			break;
		}

		if (worldAction != -1) {
			if (!removeCurrent && getSlot() == 0) {
				world.showMessageBox(worldAction, soundId);
			}
			finishAction();
		}
	}

	public final boolean isAsleep() {
		// Counts as asleep only in action 121 or 122 while lying in posture 4.
		return (actionId == 122 || actionId == 121) && postureType == 4;
	}

	/**
	 * Links both sims: partner slots, bit 0x20, and invite cooldowns switched off.
	 */
	public void pairWith(Sim other) {
		partnerId = other.getSlot();
		inviteTimer = -1;
		addAutonomyFlags(32);

		other.partnerId = getSlot();
		other.inviteTimer = -1;
		other.addAutonomyFlags(32);
	}

	/**
	 * Holds at most one reservation. The same object returns true unchanged, while any other
	 * request releases the old one first, so a failure leaves the sim holding none. null only
	 * releases. Category 10 takes spot 0 or 1 by whether the sim stands on a tile with bit 0x10;
	 * others take the nearest free spot.
	 */
	public final boolean reserveSlot(HouseObject obj) {
		AppEngine.checkCondition(obj != this, "attempting to get occupied flag on self");

		if (obj == occupiedObj) {
			return true;
		}

		if (occupiedObj != null) {
			occupiedObj.releaseOccupancy(interestPointIndex);
			occupiedObj = null;
			interestPointIndex = -1;
		}

		if (obj == null) {
			return true;
		}

		if (!obj.hasCapacity()) {
			return false;
		}

		int newIndex;
		if (obj.getCategory() == 10) {
			House terrain = getTerrain();
			int x = terrain.toGridColumn(getPosX());
			int y = terrain.toGridRow(getPosY());
			int flags = terrain.getTileFlags(x, y);

			newIndex = (flags & 0x10) != 0 ? 0 : 1;
		} else {
			newIndex = obj.findNearestSpot(getPosX(), getPosY(), true, this);
		}

		if (newIndex == -1) {
			return false;
		}
		if (!obj.tryOccupy(newIndex, this)) {
			return false;
		}

		occupiedObj = obj;
		interestPointIndex = newIndex;

		return true;
	}

	/**
	 * Clears the pairing on both sims; inviteTimer 0 starts the 20000 cooldown in tick.
	 */
	private final void endConversation() {
		Sim other = world.findSimByTag(partnerId);
		if (other != null) {
			other.autonomyFlags &= ~0x20;
			other.partnerId = -1;
			other.partnerTimer = 0;
			other.inviteTimer = 0;
		}

		autonomyFlags &= ~0x20;
		partnerId = -1;
		partnerTimer = 0;
		inviteTimer = 0;
	}

	public final void addAutonomyFlags(int bits) {
		autonomyFlags |= bits;
	}

	public final void setDrawId(int id) {
		drawId = id;
	}

	/**
	 * performInteraction writes flags to tmpCoords[0] and the result action to [1]; bit 0x4000
	 * aims the result at the partner, otherwise at other. Flag 8 then keeps isInteractable from
	 * choosing this sim.
	 */
	public final boolean interactWithRomance(int interaction, Sim other, HouseObject partner) {
		SimAgent agent = getSimAgent();
		if (isAsleep()) {
			return false;
		}

		if (interaction == 25) {
			AppEngine.checkCondition(partner instanceof Sim, "wtf: romancing a non-sim!");

			// Interaction 25 also requires the agent's cost type for this slot to equal the
			// partner's slot.
			if (agent.getCostType(getSlot()) != partner.getSlot()) {
				return false;
			}
		}

		int[] events = tmpCoords;
		agent.performInteraction(events, other.getSlot(), getSlot(), interaction);

		int resultAction = events[1];
		if (resultAction != -1) {
			final boolean accepted = ((events[0] & 0x4000) != 0);
			final HouseObject proposed = accepted ? partner : other;

			// interrupt runs first, so the queued request usually starts at once instead of
			// waiting as pending.
			interrupt();

			queueInteraction(resultAction, proposed, 0, 0);
			if (interaction == 25) {
				if (other.getSlot() == 0) {
					agent.fulfillDream(51);
				}
			}
			addStateFlag(8);
			return true;
		} else {
			return false;
		}
	}

	public final boolean isAway() {
		return actionKind == 26;
	}

	public final void clearFlags() {
		autonomyFlags = 0;
	}

	public final int getTimeout() {
		return timeout;
	}

	@Override
	public final boolean isIdleState() {
		// Idle means the action's flag 2 is set, which holds for the action 0 that finishAction
		// restores.
		return (getSimAgent().getActionFlags(actionId) & 2) != 0;
	}

	public final Sim getTargetSim() {
		return target instanceof Sim ? (Sim) target : null;
	}

	public final HouseObject getTarget() {
		return target;
	}

	public final int getActionKind() {
		return actionKind;
	}

	@Override
	public final int getLabelId() {
		return getSimAgent().getSimNameId(getSlot());
	}

	public final int getDrawId() {
		return drawId;
	}

	public final int getActionId() {
		return actionId;
	}

	public final void endStep() {
		endAction(false);
	}

	/**
	 * A paired sim drops its conversation when its partner is the primary sim or the primary's
	 * current target.
	 */
	public final void handleInteractionTarget(HouseObject obj) {
		if (obj == this) {
			return;
		}

		if ((autonomyFlags & 0x20) != 0) {
			Sim current = world.getPlayerSim().getTargetSim();

			if (partnerId == 0 || (current != null && partnerId == current.getSlot())) {
				world.traceEvent("abort talking");
				endConversation();
			}
		}
	}

	@Override
	public final boolean handleEvent(int action, Sim other) {
		SimAgent agent = getSimAgent();
		int otherSlot = other.getSlot();
		int slot = getSlot();
		// tmpCoords is shared scratch space, so the three results are copied out before
		// startInteraction can write it again.
		int[] events = tmpCoords;
		agent.performInteraction(events, otherSlot, slot, action);
		int flags = events[0];
		int response = events[1];
		int effect = events[2];

		if ((flags & 0x40) != 0) {
			world.notifySims(25, other, this);
		}

		// Actions 103 and 98 send this sim back to idle and set the leave bit 0x100; others start
		// the response, aimed at other when it is paired (flag 1) or 106, with the flags passed as
		// destX.
		if (action != 103 && action != 98) {
			if (response != -1) {
				Sim responseTarget = (agent.getActionFlags(response) & 1) == 0 && response != 106 ? null : other;
				if (otherSlot == 0 && response == 13) {
					agent.fulfillDream(15);
					agent.setRelationFlag(slot, 8192);
				}

				startInteraction(response, responseTarget, flags, 0);
				if (effect != -1) {
					world.setObjectTarget(getPosX(), getPosY(), effect, 0);
				}
			}
		} else {
			interactWith(0, null);
			addAutonomyFlags(256);
		}

		// Flag 0x20 tells finishAction to end the conversation.
		return (flags & 0x20) != 0;
	}

	@Override
	public final void draw(Graphics g) {
		// Hidden in state 8 or with no bank; with appearance 50 only the progress icon is drawn
		// here.
		if (simState != 8 && drawId != -1) {
			House terrain = getTerrain();
			int centerX = terrain.getCenterX();
			int centerY = terrain.getCenterY();
			int px = centerX + terrain.isoToPixelX(getPosX(), getPosY());
			int py = centerY + terrain.isoToPixelY(getPosX(), getPosY());

			if (currentAnim != 50) {
				if (!world.isInMode2() && !world.isActionActive() && (postureTarget == 0 || postureTarget == 6)) {
					SpriteAnim.drawFrame(g, 33, 0, px, py);
				}

				// The bank is set only for this sim's frames and reset to 0 afterwards.
				SpriteAnim.setBank(drawId);
				FrameSequencer body = getSprite(0);
				if (!world.isInMode2()) {
					drawAnimation(g, body.getSequence(), body.getFrame(), px, py);
				} else {
					body.paint(g, px, py);
					if (getSlot() == 0) {
						world.drawSelector(g, px, py - 16);
					}
				}

				// A partner that is not seated is drawn through its secondary animation right
				// after this sim.
				if (getTargetSim() != null && getTargetSim().getSeat() == null) {
					getTargetSim().drawSecondary(g);
				}
				SpriteAnim.setBank(0);
			}

			// Progress icon above the sim's head
			FrameSequencer overlay = getSprite(2);
			if (timeout > 0 && overlay.isPlaying()) {
				int[] coords = tmpCoords;
				// Without progress the term is 65536 * 10 >> 16 = 10, placing the icon at py - 60;
				// with progress, smoothstep over 1000..2000 of timeout scales that 10.
				int iconY = ((showProgress ? FixedMath.smoothstep(1000, 2000, timeout) : 65536) * 10 >> 16) + py - 60 - 10;
				SpriteAnim.drawAnim(g, overlay, px, iconY);
				if (actionKind == 5) {
					overlay.getFirePoint(coords, 0);
					SpriteAnim.drawFrame(g, iconId, 0, coords[0] + px, coords[1] + iconY);
				}
			}
		}
	}

	/**
	 * Draws the secondary animation for the current appearance and facing; animation set 0 and id
	 * 195 draw nothing, and appearance 50 is drawn at the target's base offset.
	 */
	public final void drawSecondary(Graphics pg) {
		House terrain = getTerrain();
		int animId = terrain.getZoneAnimSet(zoneType, currentAnim, true);

		if (animId != 0) {
			int id = terrain.getDirectionalAnim(animId, getDirection());

			if (id != 195) {
				int px, py;
				int centerX = terrain.getCenterX();
				int centerY = terrain.getCenterY();
				if (currentAnim == 50) {
					int[] coords = tmpCoords;

					target.computeBaseOffset(coords);

					px = centerX + coords[0];
					py = centerY + coords[1];
				} else {
					px = centerX + terrain.isoToPixelX(getPosX(), getPosY());
					py = centerY + terrain.isoToPixelY(getPosX(), getPosY());
				}

				int frameIndex = getSprite(0).getFrame();

				SpriteAnim.setBank(drawId);
				drawAnimation(pg, id, frameIndex, px, py);
				SpriteAnim.setBank(0);
			}
		}
	}

	@Override
	public final void tick(int elapsed) {
		// The cap keeps stateTime from growing without limit in long states.
		if (stateTime < 3000000) {
			stateTime += elapsed;
		}

		// A pairing times out after 20000; without one, an active cooldown returns to -1 after
		// 20000.
		if (partnerId != -1) {
			partnerTimer += elapsed;
			if (partnerTimer > 20000) {
				world.traceEvent("conversation timed out");
				endConversation();
			}
		} else if (inviteTimer >= 0) {
			inviteTimer += elapsed;
			if (inviteTimer > 20000) {
				inviteTimer = -1;
			}
		}

		switch (simState) {
		case 1: {
			tickIdle(elapsed);
			break;
		}
		case 2: {
			tickPosture(elapsed);
			break;
		}
		case 3: {
			tickWalking(elapsed);
			break;
		}
		case 4: {
			tickInteraction(elapsed);
			break;
		}
		case 5: {
			tickWaitForPartner(elapsed);
			break;
		}
		case 6: {
			tickWaitForSpot(elapsed);
			break;
		}
		case 7: {
			updateConversing(elapsed);
			break;
		}
		case 8: {
			updateTimeout(elapsed);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Puts the sim straight into bed without walking: reserves the bed, moves to its spot, and
	 * sets postureType and postureTarget both to 4 so no posture step runs; action 122 then
	 * follows. (direction + 2) % 4 turns it around as & 3 does elsewhere.
	 */
	public void sleepOn(HouseObject obj) {
		AppEngine.checkCondition(obj != null, "can't sleep on null");
		AppEngine.checkCondition(reserveSlot(obj), "couldn't get occupied flag for bed");

		int[] coords = tmpCoords;
		obj.computeSpotPosition(coords, interestPointIndex);

		setPosition(coords[0], coords[1]);
		alignTo(obj);
		setDirection((getDirection() + 2) % 4);

		postureType = 4;
		postureTarget = 4;

		seat = obj;
		obj.addPostRender(this);

		if (getSlot() == 0) {
			world.commitSelection(obj);
		}

		interactWith(122, obj);
	}

	public HouseObject getSeat() {
		return seat;
	}
}
