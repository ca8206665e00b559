package sim;

import app.anim.FixedMath;
import app.anim.FrameSequencer;
import app.anim.SpriteAnim;
import com.ea.sdksdk.BaseSound;
import com.ea.sdksdk.EncodedString;
import com.ea.sdksdk.Graphics;
import com.gta.myworld.R;
import java.util.Stack;
import java.util.Vector;

public final class GameScreen extends ScrollableMenu implements Runnable {
	private static final byte[] rates = { 2, 2, 2, 0, 0, 2, 2, 1 };
	private boolean dirtyView;
	private boolean finished;
	private int introTimer;
	private FrameSequencer buttonHover;
	private int busyFlag;
	private int listOffset;
	private short selectedIndex2;
	private int focusIndex;
	private int state;
	private int cookTickCount;
	private int actionIndex;
	private int actionDelay;
	private int ackCount;
	private boolean busy;
	private int panelX;
	private int panelWidth2;
	private short actionCode;
	private int stage;
	private boolean hasPet;
	private boolean cancelled;
	private short selectedOption;
	private short[] bottomIconIds;
	private short[] commandArgs;
	private short[] slotLevels;
	private HouseObject hoverItem;
	private boolean hasOverlay;
	private short[] footerIconIds;
	private boolean inCooking;
	private short[] cleaningItems;
	private int messageCount;
	private int careLevel;
	private int bobberDepth;
	private HouseObject currentObject;
	private boolean hasCurrentObject;
	private HouseObject[] actorList;
	private Sim[] townList;
	private Sim ownerSim;
	private Stack history;
	private boolean canUndo;
	private boolean canRedo;
	private short[] keyBuffer;
	private boolean facingLocked;
	private Vector hitActors;
	private int cursorIndex2;
	private int selectedIngredient;
	private int cursorResult;
	private boolean ended;
	private int actionType;
	private int drawMode;
	private int boardTop;
	private int boardBottom;
	private int cellCount;
	private int highlightCell;
	private int focusCol;
	private int focusRow;
	private boolean allowPlace;
	private FrameSequencer[] dotSprites;
	private int hoverCell;
	private int pendingX;
	private int[] itemIds;
	private HouseObject[] items;
	private SimAgent world;
	private House camera;
	private int cursorRow;
	private int cursorCol;
	private int driftX;
	private int driftY;
	private int pickIndex;
	private int pickDelta;
	private int fishPhase;
	private int heat;
	private int columnCount;
	FrameSequencer iconA;
	FrameSequencer arrowUp;
	FrameSequencer arrowDown;
	FrameSequencer arrowLeft;
	FrameSequencer arrowRight;
	FrameSequencer iconF;
	FrameSequencer buttonA;
	FrameSequencer coinIcon;
	FrameSequencer arrowIcon;
	FrameSequencer badgeIcon;
	FrameSequencer bannerIcon;
	FrameSequencer buttonBack;
	boolean dirty2 = false;
	int fixedY = cameraY;
	int baseSpeed = 70;
	int maxDisplay = 170;
	int menuY = 110;
	int bottomEdge = 210;
	int counter = 0;
	protected int lastState2 = 0;
	protected int lastTarget = 0;
	protected boolean isDirty = false;
	protected boolean isLocked = false;
	protected boolean isHidden = false;
	protected boolean isActive = false;

	@Override
	public void onPause() {
		// Only states 5 and 16 switch to the menu on pause, and not while an overlay is open.
		if ((state == 5 || state == 16) && !hasOverlay) {
			enterMenu();
		}
	}

	public void clearSelected(int value) {
		// Clears the selection only if it is still the given index.
		if (selectedIndex2 == value) {
			selectedIndex2 = -1;
		}
	}

	public void selectBuilding(int col, int row) {
		SimAgent world = this.world;
		this.focusCol = col;
		this.focusRow = row;
		int slot = world.slotRank(col);
		screen.drawTextLine(slot, 1, innerWidth);
		slotValue(12);
	}

	@Override
	public void onCommand(int x, int y, int value) {
		if (hasOverlay) {
			if (screen.getMenuType() != -1) {
				screen.pressDialog(x, y, value);
			} else {
				screen.updateSelectionMenu(footerIconIds, x, y, value);
			}
		} else if (!busy && facingLocked) {
			screen.updateSelectionMenu(keyBuffer, x, y, value);
		} else if (!busy && hasPet) {
			screen.updateSelectionMenu(bottomIconIds, x, y, value);
		} else if (!busy && inCooking) {
			screen.updateSelectionMenu(cleaningItems, x, y, value);
		} else if (!finished) {
			switch (state) {
			case 5:
				drawMenuArrowAt(x, y);
				break;
			case 7:
				switch (messageCount) {
				case 1:
				case 4:
				case 6:
				case 11:
					drawMenuArrowAt(x, y);
					break;
				case 2:
					checkTapEnd(value);
					break;
				default:
					break;
				}
				break;
			case 8:
				switch (careLevel) {
				case 6:
					if (checkTapEnd(value)) {
						applyViewport();
					}
					break;
				default:
					break;
				}
				lastState2 = x;
				break;
			case 16:
				lastState2 = x;
				lastTarget = y;
				switch (drawMode) {
				case 0:
					// Board cells use region ids 10 .. cellCount + 9, so region 12 selects cell 2.
					if (AppEngine.hitRegion >= 10
							&& AppEngine.hitRegion < cellCount + 10) {
						highlightCell = value - 10;
					}
					break;
				case 1:
					if (value == 7) {
						screen.pushDigit(16);
					}
					break;
				case 2:
					if (AppEngine.pointInRect(x, y, AppEngine.startX - 7,
							AppEngine.startY - 7, 15, 15)) {
						// Bar geometry: a step is the sprite width divided by rates[0], four steps
						// make one cell, and the bar is columnCount cells tall.
						int size1 = SpriteAnim.getWidth(637, 0);
						int size2 = size1 / rates[0];
						int size3 = size2 << 2;
						int size4 = columnCount * size3;
						// The shift binds looser than + and -, so the whole sum is halved, which
						// centres the bar between boardTop and boardBottom. With top 20, bottom
						// 300 and bar 200 this gives (20 + 300 - 200) / 2 = 60.
						int start1 = boardTop + boardBottom - size4 >> 1;
						int start2 = size3 + start1;
						int start3 = size2 * 11 + (panelX + (panelWidth2 >> 1) - (panelWidth2 >> 2));
						int start4 = FixedMath.mul(size4,
								FixedMath.div(heat, 131072))
								+ start1;
						int start5 = start3 - size1;
						int start6 = start4 - size1;
						int size5 = size1 << 1;
						int size6 = size1 << 1;
						// Only a tap strictly inside the bar moves heat. 0 is the bar's top edge
						// and 131072 its bottom edge. With a bar of 200 and a tap 50 px below
						// start1, heat = 50 * 131072 / 200 = 32768.
						if (y > start1 && y < start1 + size4) {
							heat = (y - start1) * 131072 / size4;
							advanceRoute();
						}
					}
					break;
				case 3: {
					int size1 = SpriteAnim.getWidth(610, 0);
					int size2 = size1 * 4;
					int size3 = size1 * 4;
					// Centres a 4x4-sprite grid horizontally in the panel and vertically between
					// boardTop and boardBottom.
					int left = panelX + (panelWidth2 >> 1) - (size2 >> 1);
					int top = boardTop + boardBottom - size3 >> 1;
					if (x > left && x < left + size2 && y > top && y < top + size3) {
						// The shift binds looser than the subtraction, so (x - left) is scaled by
						// 2^19 before dividing. A full grid width maps to 524288, so 30 px into a
						// 120 px grid gives 131072 before drift is taken off. Offsets must stay
						// under 4096 px or the shift overflows int.
						cursorRow = (x - left << 19) / size2 - driftX;
						cursorCol = (y - top << 19) / size3 - driftY;
					}
					break;
				}
				default:
					break;
				}
				break;
			case 17:
				if (checkTapEnd(value)) {
					updateScroll2(0);
				}
				break;
			default:
				break;
			}
		}
	}

	public void setTarget(HouseObject target) {
		SimAgent world = this.world;
		// The cleaning menu is left first so it cannot keep capturing input once the pet menu
		// opens.
		if (inCooking) {
			leaveCleaning();
		}
		clearDirection();
		short[] bottomIconIds = this.bottomIconIds;
		short[] commandArgs = this.commandArgs;
		world.clearTarget(-1);
		hasPet = true;
		cancelled = false;
		selectedOption = -1;
		hoverItem = target;
		// In state 7 both menus are built from the target's render flags alone. Otherwise the
		// target is looked up in items.
		if (state == 7) {
			target.collectRenderFlags(bottomIconIds);
			bottomIconIds[4] = actionCode;
			AppEngine.copyMenu(commandArgs, bottomIconIds);
		} else {
			int idx = AppEngine.indexOf(hoverItem, items);
			if (idx == -1 || itemIds[idx] == 2) {
				world.fillTargetRow(hoverItem, bottomIconIds, commandArgs);
			} else {
				int spriteId;
				// Objects with flag 16384 take their header sprite from the world by slot, others
				// from their own variant.
				if (hoverItem.hasFlag(16384)) {
					spriteId = world.lookupSpriteId(hoverItem.getSlot());
				} else {
					spriteId = hoverItem.getSpriteVariant();
				}
				AppEngine.initMenuNoSelect(bottomIconIds, spriteId);
				AppEngine.initMenuNoSelect(commandArgs, spriteId);
				AppEngine.appendMenuItem(bottomIconIds, 113);
				AppEngine.appendMenuItem(commandArgs, -3);
			}
			// slotLevels takes a copy of commandArgs before applyStep can change either menu.
			AppEngine.copyMenu(slotLevels, commandArgs);
			if (bottomIconIds[0] > actionCode) {
				world.applyStep(bottomIconIds, commandArgs, slotLevels);
			}
			// Index 4 is overwritten with actionCode after the menus are built or adjusted.
			bottomIconIds[4] = actionCode;
		}
		applyViewport();
	}

	public void drawCursor(Graphics g, int x, int y, int w, int h) {
		drawButton(g, x + w - 20, y + h - 1, getSelectedSlotId(), true, 1);
	}

	public HouseObject findObjectByType(int type) {
		HouseObject[] objs = getObjects();
		// Scanning from a random start and wrapping with the modulo spreads picks among equal
		// matches. Returns null when nothing matches.
		int start = screen.randomInRange(0, objs.length - 1);
		HouseObject obj;

		for (int k = 0; k < objs.length; k++) {
			obj = objs[(start + k) % objs.length];
			if (obj.getType() == type) {
				return obj;
			}
		}

		obj = null;
		return obj;
	}

	@Override
	public void onResume() {
	}

	public void onTap(int x, int y) {
		if (isPressed(x, y, 4128, 524)) {
			slotValue(5);
		} else if (isPressed(x, y, 0, 256)) {
			world.resetTarget(-1, 0);
			allowPlace = true;
			applyViewport();
			setTitle(706, 363);
		}
	}

	@Override
	public void onSelect(int x, int y, int value) {
		if (hasOverlay) {
			screen.releaseSelectionMenu(footerIconIds, x, y, value);
		} else if (!busy && facingLocked) {
			screen.releaseSelectionMenu(keyBuffer, x, y, value);
		} else if (!busy && hasPet) {
			screen.releaseSelectionMenu(bottomIconIds, x, y, value);
		} else if (!busy && inCooking) {
			screen.releaseSelectionMenu(cleaningItems, x, y, value);
		} else if (!finished) {
			switch (state) {
			case 5:
				onSelectCore(x, y, true);
				break;
			case 7:
				switch (messageCount) {
				case 1:
				case 4:
				case 6:
				case 11:
					onSelectCore(x, y, true);
					break;
				case 2:
					// The action fires only if the release lands in the same region as the press.
					// Dragging off the region cancels it.
					if (AppEngine.hitRegion != -1 && AppEngine.regionAt(x, y) == AppEngine.hitRegion) {
						screen.pushDigit(16);
						screen.pushNegativeDigits(16);
					}
					break;
				default:
					break;
				}
				break;
			case 10:
				if (AppEngine.hitRegion != -1
						&& AppEngine.regionAt(x, y) == AppEngine.hitRegion) {
					screen.pushDigit(16);
					screen.pushNegativeDigits(16);
				}
				break;
			case 16:
				switch (drawMode) {
				case 0:
					if (AppEngine.hitRegion >= 10
							&& AppEngine.hitRegion < cellCount + 10
							&& AppEngine.regionAt(x, y) == AppEngine.hitRegion) {
						screen.pushDigit(16);
						screen.pushNegativeDigits(16);
					}
					break;
				default:
					break;
				}
				break;
			case 19:
				switch (actionType) {
				case 3:
					setMode2(4);
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		}
		// These flags are reset after every release, whichever branch handled it.
		isDirty = false;
		isLocked = false;
		isHidden = false;
		isActive = false;
	}

	public void startObjectAction(HouseObject obj) {
		int type = obj.getType();
		if (type == 114 && !screen.isGameWon()) {
			showTextPair(785, 784);
		} else {
			pickIndex = type;
			pickDelta = 0;
			slotValue(17);
			setMenuAction(0);
		}
	}

	public void drawHighlight(Graphics g, int x, int y, int w, int h) {
		drawButton(g, x + w - 20, y + h - 1, 0, true, 0);
	}

	public int drawBuildingInfo(Graphics g, int x, int y, int w, int h) {
		// The height 49 is returned even when g is null, so a call without Graphics can measure
		// the row.
		if (g != null) {
			House camera = this.camera;
			AppEngine engine = screen;
			int cell = hoverCell;
			// Text starts after a 3 px margin, a 36 px icon and two 3 px gaps.
			int x1 = x + 3 + 36 + 3 + 3;
			int y1 = y + 24;
			int x2 = x + w - 3;

			SpriteAnim.drawAt(g, camera.getShadowIndex(cell), 0, x + 3 + 18, y + 24);
			EncodedString text1 = engine.getSound2();
			// The count prefix is drawn only for quantities other than 1.
			if (pendingX != 1) {
				engine.appendNumber(pendingX);
				engine.appendStringSlot(718);
			}
			engine.appendStringSlot(camera.getObjectGroup(cell));
			screen.drawStringAt(text1, 1, x1, y1, 6);
			EncodedString text2 = engine.getSound2();
			engine.appendNumber(world.needLevel(cell));
			engine.appendStringSlot(27);
			engine.appendNumber(camera.getSpriteLayer(cell));
			engine.drawStringAt(text2, 1, x2, y1, 10);
		}
		return 49;
	}

	public HouseObject findObjectByTag(int tag) {
		HouseObject[] objs = getObjects();
		int start = screen.randomInRange(0, objs.length - 1);
		HouseObject obj;

		for (int k = 0; k < objs.length; k++) {
			obj = objs[(start + k) % objs.length];
			if (obj.getCategory() == tag) {
				return obj;
			}
		}

		obj = null;
		return obj;
	}

	@Override
	public void onBack() {
		AppEngine.logDebug("SceneGame.ending");
		// Grids are cleared first, then the scene sound slot is played, then the current sound is
		// stopped.
		camera.clearGrids();
		AppEngine.logDebug("SceneGame.end: unloaded SimWorld");
		int id = screen.getPendingScene() == 2 ?  0x780673f8 & ~0x8 :  2013688824;
		screen.playSoundSlot(id, -1);
		AppEngine.logDebug("SceneGame.end: unloaded images");
		screen.getSound().stopCurrent();
		AppEngine.logDebug("SceneGame.ended");
	}

	public void showMessage(int i, int i1) {
		showMessageId(541, world.getStatus(i));
		getTown().queueInteraction(9, null, 0, 0);
		if (i1 != -1) {
			dotSprites[i1].setSequence(598, 16);
		}
	}

	@Override
	public void onChange(int x, int y, int value) {
		if (hasOverlay) {
			if (screen.getMenuType() == 4) {
				handleKey2();
			} else if (screen.getMenuType() != -1) {
				screen.drawMenuArrow(x, y, value);
			} else {
				screen.scrollMenu(footerIconIds, x, y, value);
			}
		} else if (!busy && facingLocked) {
			screen.scrollMenu(keyBuffer, x, y, value);
		} else if (!busy && hasPet) {
			screen.scrollMenu(bottomIconIds, x, y, value);
		} else if (!busy && inCooking) {
			screen.scrollMenu(cleaningItems, x, y, value);
		} else if (finished) {
			handleKey2();
		} else {
			switch (state) {
			case 5:
				handleQueueMode(x, y);
				if (counter != 0) {
				}
				break;
			case 7:
				switch (messageCount) {
				case 1:
				case 4:
				case 6:
				case 11:
					handleQueueMode(x, y);
					if (counter != 0) {
					}
					break;
				case 2:
					confirmSelection();
					break;
				default:
					break;
				}
				break;
			case 8: {
				switch (careLevel) {
				case 0:
				case 3:
				case 4:
				case 5:
				case 6:
				case 9:
				case 10:
					confirmSelection();
					break;
				default:
					break;
				}
				// lastState2 is the anchor set by the press in onCommand. It moves only after a
				// step passes 15 px, so slow drags add up until they cross the threshold. Each
				// crossing pushes one code, 4 for leftward and 8 for rightward.
				int dragDelta = x - lastState2;
				if (Math.abs(dragDelta) > 15) {
					if (dragDelta < 0) {
						screen.pushDigit(4);
						screen.pushNegativeDigits(4);
					}
					if (dragDelta > 0) {
						screen.pushDigit(8);
						screen.pushNegativeDigits(8);
					}
					lastState2 = x;
				}
				break;
			}
			case 16: {
				int dragDelta = x - lastState2;
				int dragDelta2 = y - lastTarget;
				// The anchor moves on every change, so each delta covers only the last move, not
				// the whole drag.
				lastState2 = x;
				lastTarget = y;
				switch (drawMode) {
				case 1:
					int fish = fishPhase;
					// A drag across the full screen width moves fishPhase by 131072. On a 240 px
					// screen a 60 px drag adds 32768. The result is then clamped to 0..131072.
					fishPhase = dragDelta * 131072 / screen.getWidth2() + fish;
					fishPhase = Math.max(Math.min(fishPhase, 131072), 0);
					break;
				default:
					break;
				}
				break;
			}
			case 17:
				if (confirmSelection()) {
					updateScroll2(0);
				}
				break;
			default:
				break;
			}
		}
	}

	public HouseObject findSelectableObject(int mask) {
		House camera = this.camera;
		HouseObject[] objs = getObjects();
		int start = screen.randomInRange(0, objs.length - 1);
		HouseObject obj;

		for (int k = 0; k < objs.length; k++) {
			obj = objs[(start + k) % objs.length];
			// An object qualifies only if its type flags share a bit with mask, it has capacity,
			// and neither bit of state 768 is set.
			if ((camera.getObjectFlags(obj.getType()) & mask) != 0 && obj.hasCapacity() && !obj.hasStateFlag(768)) {
				return obj;
			}
		}

		obj = null;
		return obj;
	}

	public void playWalkingSound() {
		// dirtyView is set only after a sound has played. With sound disabled the next call tries
		// again.
		if (!dirtyView) {
			BaseSound sound = screen.getSound();
			if (sound.isEnabled()) {
				// Mode 0 applies only to this one clip. Mode 1 is restored right after.
				sound.setPlaybackMode(0);
				sound.play(R.raw.walking, 1);
				sound.setPlaybackMode(1);
				dirtyView = true;
			}
		}
	}

	public void onMenuAction(int action, int value) {
		SimAgent world = this.world;
		if (action == 137) {
			if (findTownByTag(value) != null) {
				showTextPair(762, 309);
			} else if (findFreeSpot() != -1 && world.isSlotAvailable(value)) {
				HouseObject obj = findObjectByType(4);
				// The new Sim spawns at a type 4 object's position and facing, so one must exist.
				AppEngine.checkCondition(obj != null, "no town object!");
				((Sim) createActor(1, obj.getPosX(), obj.getPosY(),
						obj.getDirection(), value)).setBathState(32);
				showTextPair(763, 309);
			} else {
				showTextPair(764, 309);
			}
		} else if (action == 136) {
			if (findTownByTag(value) != null) {
				showTextPair(762, 308);
			} else if ((world.getSlotFlags(world.getSlotIndex(value)) & 16) != 0) {
				world.adjustMood(4, 983040);
			}
		}
	}

	public Sim findTownByTag(int tag) {
		Sim[] towns = getTowns();
		int length = towns.length;
		Sim town;
		int k = 0;

		for (k = 0; k < length; k++) {
			town = towns[k];
			if (town.getSlot() == tag) {
				return town;
			}
		}

		town = null;
		return town;
	}

	public void resetTown() {
		ownerSim.interactWith(6, (HouseObject) null);
		enterTown();
	}

	public void checkWinCondition(int start, int end) {
		SimAgent world = this.world;
		if (!getTown().isBlocked() && world.countSlots(0) != -1) {
			// Each step reads slot start + 1, so the last pair read is (end - 1, end). The first
			// matching pair ends the scan.
			for (; start < end; start++) {
				int flagsA = world.readSlot(0, start);
				int flagsB = world.readSlot(0, start + 1);
				if ((flagsA & 2) != 0 && (flagsB & 4) != 0) {
					world.tickCounter();
					clearFocus();
					// Checked after tickCounter, so the message reflects the count after this
					// tick.
					if (world.countSlots(0) == -1) {
						drawTextPair(643, 642, 2);
					} else {
						drawTextPair(641, 640, 2);
					}
					return;
				}
			}
		}
	}

	public void showPauseMenu() {
		screen.setSceneId(0);
		queueTouch(2, 97);
	}

	public void showHint(int id) {
		showMessageId(540, world.getStatus(id));
	}

	public void beginDrag(int cursor, int ingredient) {
		cursorIndex2 = cursor;
		selectedIngredient = ingredient;
		slotValue(18);
		setCookingPhase(2);
	}

	public void showOptions() {
		queueTouch(2, 99);
	}

	public void showEventFor(int i) {
		dotSprites[i].setSequence(597, 16);
	}

	/**
	 * Only records the result. Unlike beginDrag, the scene and cooking phase are left as they are.
	 */
	public void finishDrag(int cursor, int ingredient) {
		ended = true;
		cursorIndex2 = cursor;
		selectedIngredient = ingredient;
	}

	public void showQuit() {
		queueTouch(2, 98);
	}

	public void showEventFor2(int i) {
		showMessageId(world.lookupSpriteId(i), 537);
	}

	public int getScore() {
		return introTimer;
	}

	/**
	 * Unlike beginDrag, no ingredient is chosen, so the ingredient and the result both start at
	 * -1.
	 */
	public void beginPan(int cursor) {
		cursorIndex2 = cursor;
		selectedIngredient = -1;
		cursorResult = -1;
		slotValue(18);
		setCookingPhase(0);
	}

	public void updateTownState(int i) {
		SimAgent world = this.world;
		// Compares the need score before and after sessionMinutes. The side effects below run only
		// if the score changed.
		int r = world.needScore(i);
		world.sessionMinutes(i);
		int r1 = world.needScore(i);
		int i1 = 757;
		if (r != r1) {
			i1 = r1 == 5 ? 759 : 758;
			switch (i) {
			case 0:
				world.beginNeed(7);
				if (r1 == 5) {
					world.beginNeed(73);
				}
				break;
			case 1:
				world.beginNeed(9);
				if (r1 == 5) {
					world.beginNeed(74);
				}
				break;
			case 2:
				world.beginNeed(8);
				if (r1 == 5) {
					world.beginNeed(71);
				}
				break;
			case 3:
				world.beginNeed(10);
				if (r1 == 5) {
					world.beginNeed(72);
				}
				break;
			}
		}

		// The bonus is only for just reaching 5. Otherwise a text is shown unless the score was
		// already 5 before.
		if (r != r1 && r1 == 5) {
			screen.setStringSlot(-11, 793, world.moodPriority(i));
			applyBonus(4, -11, i);
		} else if (r != 5) {
			showTextPair(i1, world.moodPriority(i));
		}
	}

	public boolean isBusy2() {
		return busyFlag != 0;
	}

	public void enterTown() {
		checkAssets2();
		listOffset = ownerSim.registerSimSpot();
		setMode(1);
	}

	public void enterMenu3() {
		checkAssets2();
		setMode(2);
	}

	public boolean hasSelection() {
		return selectedIndex2 != -1;
	}

	public void clearCurrent() {
		currentObject = null;
		hasCurrentObject = false;
	}

	public HouseObject getCurrent() {
		return currentObject;
	}

	/**
	 * Callers share the returned array, and it is reused while the stack size is unchanged. It is
	 * a copy of the stack, so pushing or popping only takes effect at the next rebuild.
	 */
	public HouseObject[] getObjects() {
		// rebuild the cached array only after the stack changed
		if (canUndo) {
			canUndo = false;
			if (actorList == null || actorList.length != history.size()) {
				actorList = null;
				actorList = new HouseObject[history.size()];
			}
			history.copyInto(actorList);
		}
		return actorList;
	}

	/**
	 * Two passes: count the objects with flag 16384, then fill an array of exactly that size.
	 * Every object with that flag must be a Sim, or the cast fails.
	 */
	public Sim[] getTowns() {
		int i = 0;
		if (canRedo) {
			canRedo = false;
			// Refreshes the object cache first, so the town list is built from current objects.
			HouseObject[] objs = getObjects();
			int count = 0;
			int k = 0;

			for (k = 0; k < objs.length; k++) {
				if (objs[k].hasFlag(16384)) {
					count++;
				}
			}

			Sim[] towns = townList;
			if (towns == null || towns.length != count) {
				townList = null;
				towns = new Sim[count];
				townList = towns;
			}

			for (k = 0; k < objs.length; k++) {
				if (objs[k].hasFlag(16384)) {
					towns[i] = (Sim) objs[k];
					i++;
				}
			}
		}
		return townList;
	}

	public Sim getTown() {
		return ownerSim;
	}

	public void updateObjects() {
		HouseObject[] objs = getObjects();
		// Iterates the cached copy rather than the stack, so destroying an object cannot shift the
		// loop.
		for (int i = 0; i < objs.length; i++) {
			HouseObject obj = objs[i];
			if (obj.hasFlag(4)) {
				obj.destroy();
			}
		}
	}

	public void updateFlags() {
		clearDirection();
		short[] keyBuffer = this.keyBuffer;
		AppEngine.initMenu(keyBuffer, 35, screen.getHeaderValue());
		for (int i = 0; i < hitActors.size(); i++) {
			AppEngine.appendMenuItem(keyBuffer, ((HouseObject) hitActors
					.elementAt(i)).getMenuEntry());
		}
		HouseObject.resetSlotCounter();
		// Setting facingLocked gives keyBuffer priority over the pet and cooking menus in the
		// input handlers.
		facingLocked = true;
	}

	public HouseObject getTarget() {
		return hoverItem;
	}
}
