package sim;

import app.anim.FixedMath;
import app.anim.FrameSequencer;
import app.anim.SpriteAnim;

import java.io.DataInputStream;
import java.io.IOException;

public final class GameScreen extends ScrollableMenu implements Runnable {
	private static final byte[] FACE_BY_DIR = new byte[] {2, 2, 2, 0, 0, 2, 2, 1};

	private boolean subMenu;
	private FrameSequencer selectionAnim;
	private FrameSequencer highlightAnim;
	private int dialogId;
	private int dialogChoice;
	private int dialogResult;
	private HouseObject touchTarget;
	private int touchX;
	private int touchY;
	private boolean touching;
	private int touchHoldTime;
	private int screenState;
	private int stateTime;
	private int previousState;
	private int queuedState;
	private int queuedDelay;
	private int menuIndex;
	private byte menuType;
	private boolean menuLocked;
	private int menuScroll;
	private int menuTop;
	private int menuCount;
	private int menuWidth;
	private int menuHeight;
	private int loadSlot;
	private int loadingSimId;
	private byte pendingLoads;
	private byte[] loadSimIds;
	private boolean submenuOpen;
	private boolean popupOpen;
	private int popupType;
	private boolean confirmMode;
	private boolean gadgetsOpen;
	private int shopPhase;
	private int carePhase;
	private boolean keyLeft;
	private boolean keyRight;
	private boolean keyDown;
	private boolean keyUp;
	private int miniGameScore;
	private int miniGameLevel;
	private int miniGameBonus;
	private Sim soloSim;
	private boolean menuDirty;
	private boolean modalTitle;
	private int actionDelay;
	private int offerPhase;
	private boolean offerPending;
	private int endPhase;
	private int subState;
	private FrameSequencer[] pieceAnims;
	// Per piece: x, y and track info (-1 when the piece is gone).
	private int[][] pieces;
	private int gameProgress;
	private int gameLimit;
	private int selectedSlot;
	private boolean hasSelection;
	private boolean winPending;
	private boolean dreamCheckPending;
	private int pendingEventId;
	private SimAgent world;
	private House camera;
	private FrameSequencer targetAnim;
	private int cursorX;
	private int cursorY;
	private int targetPiece;
	private int wobbleAmount;
	private int wobblePeriod;
	private int wobbleTimeX;
	private int wobbleTimeY;
	private int wobbleX;
	private int wobbleY;
	private int menuAction;
	private int counterItem;
	private int counterValue;
	private int meterLevel;
	private int currentValue;
	private int startValue;
	private int targetValue;
	private int pressure;
	private FrameSequencer pumpAnim;
	private FrameSequencer gaugeAnim;
	private int changeRate;
	private FrameSequencer runAnim;
	private byte[][] routes;
	private byte[] routeBytes;
	private short[][] tracks;
	private int paddlePosition;
	private int trackCount;
	private int spawnsLeft;
	private int spawnTimer;
	FrameSequencer statusAnim;
	FrameSequencer iconAnim;
	FrameSequencer moodAnim;
	FrameSequencer thoughtAnim;
	private int[] tmpPos = new int[10];
	private int[] partIds = new int[48];
	private int[] partColors = new int[48];
	boolean toast = false;
	int scrollX = initialScrollX;
	int scrollY = initialScrollY;
	int selAccent = 70;
	int selCost = 170;
	int objWinY = 110;
	int frameCounter = 0;
	protected int drawY = 0;
	protected int footY = 0;
	protected boolean dragL = false;
	protected boolean dragR = false;
	protected boolean dragU = false;
	protected boolean dragD = false;

	/**
	 * drawY and footY hold the previous touch point. The drag flags name the scroll direction,
	 * which is opposite to the finger, so moving right sets dragL.
	 */
	private void dragTo(int x, int y) {
		int dx = x - drawY;
		int dy = y - footY;
		if (dx > 0) {
			dragL = true;
		}

		if (dx < 0) {
			dragR = true;
		}

		if (dy > 0) {
			dragU = true;
		}

		if (dy < 0) {
			dragD = true;
		}

		drawY = x;
		footY = y;
		touchHoldTime = 0;
		touchTarget = null;
		// Scroll moves in whole pixels, so any fraction in scrollX/scrollY is dropped: 10.5 px
		// dragged by 3 becomes 7.0.
		int newX = (scrollX >> 16) - dx;
		int newY = (scrollY >> 16) - dy;
		scrollX = newX << 16;
		scrollY = newY << 16;
	}

	private void updatePump(int delta) {
		Sim sim = getActiveSim();
		if (subState == 7) {
			if (!sim.isAnimDone()) {
				setSubState(1);
			}
		} else if (subState == 8) {
			if (!sim.isAnimDone()) {
				setSubState(hasSucceeded() ? 2 : 3);
			}
		} else {
			int move;
			if (keyLeft) {
				move = 0 - delta;
			} else {
				move = 0;
			}

			if (keyRight) {
				move += delta;
			}

			if (move != 0) {
				// The meter stays within 0..131072 (0 to 2.0 in 16.16).
				meterLevel = Math.max(Math.min(move * 131 + meterLevel, 131072), 0);
			}

			pumpAnim.update(delta);
			gaugeAnim.update(delta);
			if (pressure >= 65536) {
				if (!pumpAnim.isPlaying()) {
					setSubState(8);
					return;
				}
			} else {
				// Pressure rises by 262 per tick while pumping and falls by 131 otherwise,
				// whatever delta is. Dropping to -16384 fails.
				pressure = (isPumpPressed() ? 262 : -131) + pressure;
				if (pressure <= -16384) {
					screen.vibrate();
					setSubState(8);
					return;
				}

				// Capping just below 65536 keeps the next tick on this branch.
				if (pressure >= 65536) {
					pressure = 65535;
				}

				// Above half pressure (32768) the pump, and below it the basin, switch to their
				// high variants.
				int sequence = pressure > 32768 ? 625 : 624;
				pumpAnim.setSequence(sequence, 4);
			}

			if (pressure > -16384 && pressure < 65536) {
				boolean falling;
				if (targetValue < startValue) {
					falling = true;
				} else {
					falling = false;
				}

				// Direction is fixed by startValue versus targetValue. An overshoot snaps to
				// targetValue and calls onTargetReached.
				int step = falling ? -delta : delta;
				currentValue = step * changeRate + currentValue;
				if ((falling && currentValue < targetValue) || (!falling && currentValue > targetValue)) {
					currentValue = targetValue;
					onTargetReached();
				}
			}

			int basinState = pressure > 32768 ? 25 : 24;
			sim.setPosture(128);
			sim.setBasinState(basinState);
		}
	}

	private void initAssets() {
		loadSlot = 0;
		loadingSimId = 0;
		pendingLoads = 0;
		logMessage("initSimAssets");
		if (!isInMode2()) {
			if (loadSimIds == null) {
				loadSimIds = new byte[4];
			}

			// -1 marks an empty slot in loadSimIds, and checkAssets searches for it.
			AppEngine.fillBytes(loadSimIds, -1);
		}
	}

	private void loadSimData(int index) {
		DataInputStream is = new DataInputStream(screen.getResources().open(index));
		try {
			byte[][] routes = new byte[4][];
			int bytesRead = 0;
			for (int i = 0; i < 4; i++) {
				// Format: four routes, each a signed length byte followed by that many bytes, then
				// four type bytes. Each route therefore holds 0..127 bytes.
				byte len = is.readByte();
				bytesRead++;
				byte[] arr = new byte[len];
				for (int j = 0; j < len; j++) {
					arr[j] = is.readByte();
					bytesRead++;
				}

				routes[i] = arr;
			}

			this.routes = routes;
			if (routeBytes == null) {
				routeBytes = new byte[4];
			}

			// Once allocated, routeBytes is reused across loads.
			byte[] types = routeBytes;
			for (int i = 0; i < 4; i++) {
				types[i] = is.readByte();
				bytesRead++;
			}
		} catch (IOException e) {
			this.routes = null;
			routeBytes = null;
		}

	}

	private void loadNextSim() {
		for (int i = 0; i < 4; i++) {
			byte simId = loadSimIds[i];
			// Takes the first slot whose sim has no animation slot yet. Getting past the loop
			// means nothing was pending, which is treated as an error.
			if (simId == -1 || findSim(simId).getAnimSlot() != -1) {
				continue;
			}

			loadSlot = i;
			loadingSimId = simId;
			camera.applyPalette(simId, partIds, partColors);
			screen.resetAnim();
			return;
		}

		AppEngine.checkCondition(false, "shouldn't get to here");
	}

	private void updateRunning(int delta) {
		switch (subState) {
			case 1:
				{
					runAnim.update(delta);
					int bonus = world.needBonus(3) / 5;
					if (!runAnim.isPlaying()) {
						runAnim.setSequence(631, 20);
						onRunLoop();
					}

					tickMiniGame(delta, 1);
					if (runAnim.isLooping()) {
						// The paddle moves 98 per unit of delta and stays within 0..131072, and
						// moves only while runAnim loops.
						int position = ((keyDown ? 98 : 0) + (keyUp ? -98 : 0)) * delta + paddlePosition;
						if (position < 0) {
							position = 0;
						} else if (position > 131072) {
							position = 131072;
						}

						int width = SpriteAnim.getWidth(637, 0) / FACE_BY_DIR[0];
						paddlePosition = position;
					}

					boolean anyPlaying = false;
					for (int piece = 1; piece < 24; piece++) {
						FrameSequencer anim = pieceAnims[piece];
						if (anim.isPlaying()) {
							anyPlaying = true;
							int[] data = pieces[piece];
							int trackInfo = data[2];
							if (trackInfo != -1) {
								// trackInfo keeps the track index in the low 16 bits and a reverse
								// flag in bit 16. -1 marks a piece that is gone.
								boolean reversed = ((trackInfo & 0x10000) != 0);
								int track = trackInfo & 0xffff;
								short[] segment = tracks[track];
								int startX;
								int targetY;
								int endX;
								int startY;
								if (reversed) {
									startX = segment[2] << 16;
									startY = segment[3] << 16;
									endX = segment[0] << 16;
									targetY = segment[1] << 16;
								} else {
									startX = segment[0] << 16;
									startY = segment[1] << 16;
									endX = segment[2] << 16;
									targetY = segment[3] << 16;
								}

								// Starts as the turning column, ends as the piece's new x.
								int targetX = segment[4] << 16;
								int x = data[0];
								int y = data[1];
								int dirX;
								int dirY;
								// A piece runs horizontally until it sits exactly on the turning
								// column, then vertically toward the end row. For segment
								// {0,0,10,5,4} it goes right to x=4, down to y=5, then right to
								// x=10.
								if (x == targetX) {
									dirX = 0;
									dirY = FixedMath.sign(targetY - startY);
								} else {
									dirX = FixedMath.sign(endX - startX);
									dirY = 0;
								}

								// Speed is delta * 655 (about 0.01 in 16.16 per unit of delta),
								// scaled by 1 + bonus/2. A bonus of 65536 gives 1.5x.
								int speed = FixedMath.mul(delta * 655, (bonus >> 1) + 65536);
								int nextX = dirX * speed + x;
								int nextY = speed * dirY + y;
								// Overshooting the turning column snaps x onto it, so the vertical
								// leg starts on the exact column.
								if ((dirX > 0 && x < targetX && nextX > targetX) || (dirX < 0 && x > targetX && nextX < targetX)) {
									targetY = nextY;
								} else {
									// A piece reaching the far end ends the round as substate 3.
									if ((dirX > 0 && x < endX && nextX >= endX) || (dirX < 0 && x > endX && nextX <= endX)) {
										anim.setPlaying(false);
										screen.vibrate();
										setSubState(3);
										return;
									}

									// On reaching the end row, x is nudged one raw step past the
									// column. The x == targetX test then fails next tick and the
									// horizontal leg resumes.
									if ((dirY > 0 && y < targetY && nextY >= targetY) || (dirY < 0 && y > targetY && nextY <= targetY)) {
										targetX += FixedMath.sign(endX - startX);
									} else {
										targetY = nextY;
										targetX = nextX;
									}
								}

								for (int other = 1; other < 24; other++) {
									FrameSequencer otherAnim = pieceAnims[other];
									if (other != piece && otherAnim.isPlaying()) {
										int[] otherData = pieces[other];
										// Two live pieces on the same track closer than 3 units
										// (Manhattan) both drop out: this one plays 636 and the
										// other stops.
										if ((otherData[2] & 0xffff) == track
												&& Math.abs(otherData[0] - targetX) + Math.abs(otherData[1] - targetY) < 196608) {
											anim.setSequence(636, 16);
											data[2] = -1;
											otherAnim.setPlaying(false);
											otherData[2] = -1;
										}
									}
								}

								data[0] = targetX;
								data[1] = targetY;
							}
						}
					}

					if (spawnsLeft > 0) {
						spawnTimer -= delta;
						if (spawnTimer <= 0) {
							spawnPiece(screen.randomInRange(0, trackCount - 1), false);
							spawnsLeft--;
							gameProgress++;
							// The next spawn comes after 3000 plus up to 5000 * (1 - bonus/2). A
							// bonus of 0 gives 3000..8000 and a bonus of 65536 gives 3000..5500.
							spawnTimer = screen.randomInRange(0, ((65536 - (bonus >> 1)) * 5000) >> 16) + 3000;
						}
						// The round cannot finish while spawns remain, even if no piece is moving.
						break;
					}

					if (!anyPlaying) {
						setSubState(2);
					}
					break;
				}
			default:
				break;
		}
	}

	private int checkAssets() {
		return AppEngine.indexOf(-1, loadSimIds);
	}

	private void updateSpawn(int delta) {
		switch (subState) {
			case 1:
				{
					tickMiniGame(delta, 2);
					targetAnim.update(delta);
					if (!targetAnim.isPlaying()) {
						targetAnim.setSequence(612, 20);
						rushSprite(targetPiece);
					}

					int moveX = ((keyRight ? 229 : 0) + (keyLeft ? -229 : 0)) * delta;
					int moveY = ((keyDown ? 229 : 0) + (keyUp ? -229 : 0)) * delta;
					// The cursor moves 229 per unit of delta and stays within 0..524288 (0 to
					// 8.0).
					cursorX = Math.max(0, Math.min(524288, moveX + cursorX));
					cursorY = Math.max(0, Math.min(524288, moveY + cursorY));
					wobbleTimeX += delta;
					wobbleTimeY += delta;
					// The two factors (about 0.03 and 0.025 of wobblePeriod) keep the x and y sway
					// out of phase.
					int periodX = FixedMath.mul(wobblePeriod, 1966);
					int periodY = FixedMath.mul(wobblePeriod, 1638);
					if (wobbleTimeX > periodX) {
						wobbleTimeX = 0;
					}

					// The sway eases from 0 up to wobbleAmount over the first half-period and back
					// down over the second. The subtraction below centres it on zero.
					if (wobbleTimeX > (periodX >> 1)) {
						int t = FixedMath.smoothstep((periodX >> 1), periodX, wobbleTimeX);
						wobbleX = wobbleAmount - FixedMath.mul(t, wobbleAmount);
					} else {
						wobbleX = FixedMath.mul(FixedMath.smoothstep(0, (periodX >> 1), wobbleTimeX), wobbleAmount);
					}

					wobbleX -= (wobbleAmount >> 1);
					if (wobbleTimeY > periodY) {
						wobbleTimeY = 0;
					}

					if (wobbleTimeY > (periodY >> 1)) {
						int t = FixedMath.smoothstep((periodY >> 1), periodY, wobbleTimeY);
						wobbleY = wobbleAmount - FixedMath.mul(t, wobbleAmount);
					} else {
						wobbleY = FixedMath.mul(FixedMath.smoothstep(0, (periodY >> 1), wobbleTimeY), wobbleAmount);
					}

					wobbleY -= (wobbleAmount >> 1);
					int tileWidth = SpriteAnim.getWidth(610, 0);
					// The shift applies to the sum, because + binds tighter than >>. A cursor at
					// 8.0 (524288) becomes 1.0, so the aim spans 0..4 tile widths.
					int gridX = cursorX + wobbleX >> 3;
					int gridY = cursorY + wobbleY >> 3;
					int aimX = FixedMath.mul(gridX, (tileWidth * 4));
					int aimY = FixedMath.mul(gridY, (tileWidth * 4));
					int bestDist = -1;
					int best = -1;
					boolean allCleared = true;
					for (int piece = 2; piece < 24; piece++) {
						int[] data = pieces[piece];
						if (data[2] != -1) {
							int dx = data[0] - aimX;
							int dy = data[1] - aimY;
							int dist = dx * dx + dy * dy;
							if (best != -1 && dist >= bestDist) {
								allCleared = false;
							} else {
								bestDist = dist;
								best = piece;
								allCleared = false;
							}
						}
					}

					// Only a piece within squared distance 900 (30 units) becomes the target.
					targetPiece = (bestDist > 900 ? -1 : best);
					if (targetPiece != -1) {
						screen.pushDigit(16);
						screen.pushNegativeDigits(16);
					}

					// allCleared stays true only when no piece from 2 to 23 is still live.
					if (allCleared) {
						setSubState(9);
						break;
					}

					gameProgress += delta;
					if (gameProgress > gameLimit) {
						screen.vibrate();
						setSubState(9);
					}
					break;
				}
			case 9:
				{
					tickMiniGame(delta, 2);
					pieceAnims[0].update(delta);
					// After 3200 of state time the round resolves: finishing within the limit
					// succeeds (2) and going over fails (3).
					if (stateTime > 3200) {
						if (gameProgress <= gameLimit) {
							setSubState(2);
							break;
						}

						setSubState(3);
					}
					break;
				}
			default:
				break;
		}
	}

	private void finishLoad() {
		AppEngine engine = screen;
		SimAgent world = this.world;
		int slot = loadSlot;
		int simId = loadingSimId;
		// Sims whose attribute 0 is 0 load at 512, all others at 256.
		int quality = world.getSimAttribute(simId, 0) == 0 ? 512 : 256;
		AppEngine.syncFrame();
		// This is polled each frame until the load completes, after which the next pending sim is
		// chained.
		if (engine.pollAnimLoad(quality, partIds, partColors, slot)) {
			int spriteId = getSimSpriteId(simId);
			SpriteAnim.loadImageWithPoints(engine.getResources(), spriteId, partIds, partColors, slot);
			findSim(simId).setAnimSlot(slot);
			loadingSimId = -1;
			loadSlot = slot + 1;
			pendingLoads--;
			// Sim 0 also loads its frames synchronously, at 4096 or 8192.
			if (simId == 0) {
				loadFirstSimAnims();
			}

			logMessage("finished loading sim");
			if (pendingLoads > 0) {
				logMessage("loading next sim");
				loadNextSim();
			}
		}
	}

	private void rushSprite(int sel) {
		if (sel != -1) {
			int[] data = pieces[sel];
			// Each finished target loop advances the piece's stage. Past the last frame of 613 the
			// piece plays 614 and is removed.
			int stage = data[2] + 1;
			if (stage >= SpriteAnim.getFrameCount(613)) {
				pieceAnims[sel].setSequence(614, 16);
				stage = -1;
			}

			data[2] = stage;
		}
	}

	private void loadFirstSimAnims() {
		camera.applyPalette(0, partIds, partColors);
		int size = world.getSimAttribute(0, 0) == 0 ? 4096 : 8192;
		screen.loadAnimFramesSync(size, partIds, partColors, 0);
	}

	private void setMenuAction(int action) {
		menuAction = action;
		switch (action) {
			case 0:
				openSelectedMenu();
				break;
			case 1:
				setScreenState(5);
				break;
			default:
				break;
		}

		updatePrompts();
	}

	private int getInputFlags() {
		int flags = 0;
		if (keyLeft) {
			flags |= 2;
		}

		if (keyRight) {
			flags |= 4;
		}

		if (keyUp) {
			flags |= 8;
		}

		if (keyDown) {
			flags |= 16;
		}

		// Drag flags share the key bits (2 left, 4 right, 8 up, 16 down), so callers cannot tell a
		// drag from a key.
		if (dragL) {
			flags |= 2;
		}

		if (dragR) {
			flags |= 4;
		}

		if (dragU) {
			flags |= 8;
		}

		if (dragD) {
			flags |= 16;
		}

		return flags;
	}

	private void updateScroll2(int delta) {
		SimAgent world = this.world;
		House camera = this.camera;
		int item = camera.getCostForShopType(counterItem, getSelectedIndex());
		int money = world.moneyAmount();
		int buyPrice = camera.getFrameCount(item);
		int sellPrice = camera.getSpriteOffset(item);
		// A purchase is capped by free capacity, by what the money covers and by capacity. A price
		// of 0 or less allows none and avoids dividing by zero. With capacity 10, 4 owned, money
		// 50 and price 20 the cap is 2.
		int maxAmount = buyPrice <= 0 ? 0 : Math.min(Math.min(camera.getSpriteLayer(item) - world.needLevel(item), money / buyPrice), camera.getSpriteLayer(item));
		// When the item has a sell price, the value can go down to minus the amount owned.
		counterValue = FixedMath.clamp(delta, sellPrice <= 0 ? 0 : -world.needLevel(item), maxAmount);
		updatePrompts();
	}

	// Picks the soft key prompts for the current overlay or screen state.
	private void updatePrompts() {
		int leftPrompt;
		int rightPrompt;
		// Order matters: a popup wins, then submenu and confirm mode (unless menuLocked), then
		// subMenu, then gadgets, and finally the screen state.
		if (popupOpen) {
			if (popupType != 1 && popupType != 2 && popupType != 3 && popupType != 4) {
				leftPrompt = 4;
				rightPrompt = 16;
			} else {
				leftPrompt = 512;
				rightPrompt = 256;
			}
		} else if (!menuLocked && submenuOpen) {
			leftPrompt = 4;
			rightPrompt = 16;
		} else if (!menuLocked && confirmMode) {
			leftPrompt = 4;
			rightPrompt = 16;
		} else if (subMenu) {
			leftPrompt = 0;
			rightPrompt = 8;
		} else if (gadgetsOpen) {
			leftPrompt = 4;
			rightPrompt = 16;
		} else {
			switch (screenState) {
				case 3:
					leftPrompt = 512;
					rightPrompt = 256;
					break;
				case 5:
					leftPrompt = 1;
					rightPrompt = 1024;
					break;
				case 6:
					leftPrompt = 0;
					rightPrompt = 0;
					break;
				case 7:
					switch (shopPhase) {
						case 1:
							leftPrompt = 4;
							rightPrompt = 16;
							break;
						case 2:
							leftPrompt = 4;
							rightPrompt = 16;
							break;
						case 3:
						case 7:
						case 8:
							leftPrompt = 0;
							rightPrompt = 8;
							break;
						case 4:
						case 11:
							leftPrompt = 4;
							rightPrompt = 2048;
							break;
						case 5:
						case 9:
							leftPrompt = 512;
							rightPrompt = 256;
							break;
						case 6:
							leftPrompt = 0;
							rightPrompt = 0;
							break;
						case 10:
							if (camera.getTotalCost() <= world.moneyAmount()) {
								leftPrompt = 512;
								rightPrompt = 256;
							} else {
								leftPrompt = 0;
								rightPrompt = 8;
							}
							break;
						default:
							leftPrompt = 0;
							rightPrompt = 0;
							break;
					}
					break;
				case 8:
					switch (carePhase) {
						case 0:
							leftPrompt = 4;
							rightPrompt = world.strangerCount() > 0 ? 16 : 0;
							break;
						case 1:
						case 2:
						case 4:
						case 5:
						case 9:
						case 10:
							leftPrompt = 4;
							rightPrompt = 0;
							break;
						case 3:
							if (world.pendingDreamId() != -1 && world.isSimReady()) {
								leftPrompt = 0;
								rightPrompt = 8;
							} else {
								leftPrompt = 0;
								rightPrompt = 0;
							}
							break;
						case 6:
							{
								int petIndex = petIndexForSlot();
								if (petIndex != -1 && (camera.getItemFlags(petIndex) & 0x800) != 0) {
									leftPrompt = 4;
									rightPrompt = 16;
								} else {
									leftPrompt = 4;
									rightPrompt = 0;
								}
								break;
							}
						default:
							leftPrompt = 0;
							rightPrompt = 0;
							break;
					}
					break;
				case 9:
					leftPrompt = 0;
					rightPrompt = 8;
					break;
				case 10:
					if (selectedSlot != -1) {
						leftPrompt = 512;
						rightPrompt = 256;
					} else {
						leftPrompt = 0;
						rightPrompt = 8;
					}
					break;
				case 11:
					leftPrompt = 0;
					rightPrompt = 8;
					break;
				case 12:
					leftPrompt = 0;
					rightPrompt = 8;
					break;
				case 13:
					if (hasSelection) {
						leftPrompt = 0;
						rightPrompt = 8;
					} else {
						leftPrompt = 512;
						rightPrompt = 256;
					}
					break;
				case 14:
					leftPrompt = 128;
					rightPrompt = 8;
					break;
				case 15:
					leftPrompt = 0;
					rightPrompt = 8;
					break;
				case 16:
					leftPrompt = 1;
					rightPrompt = 64;
					break;
				case 17:
					if (menuAction == 0 && counterValue > 0) {
						leftPrompt = 0;
						rightPrompt = 4096;
					} else if (menuAction == 0 && counterValue < 0) {
						leftPrompt = 0;
						rightPrompt = 8192;
					} else {
						leftPrompt = 0;
						rightPrompt = 0;
					}
					break;
				case 18:
					switch (offerPhase) {
						case 0:
							leftPrompt = 512;
							rightPrompt = 256;
							break;
						case 1:
							leftPrompt = 0;
							rightPrompt = 8;
							break;
						case 2:
						case 3:
							leftPrompt = 0;
							rightPrompt = 8;
							break;
						default:
							leftPrompt = 0;
							rightPrompt = 0;
							break;
					}
					break;
				case 19:
					switch (endPhase) {
						case 3:
							leftPrompt = 0;
							rightPrompt = 8;
							break;
						default:
							leftPrompt = 0;
							rightPrompt = 0;
							break;
					}
					break;
				default:
					leftPrompt = 0;
					rightPrompt = 0;
					break;
			}
		}

		AppEngine engine = screen;
		engine.clearPromptFlags();
		engine.resetFlags();
		engine.setPromptIndex(leftPrompt, rightPrompt);
	}

	private void loadSlots() {
		if (modalTitle) {
			cancelVerticalOffset();
		}

		if (submenuOpen) {
			resetSelection2();
		}

		if (confirmMode) {
			leaveCleaning();
		}

		if (gadgetsOpen) {
			leaveRepair();
		}
	}

	private void refreshLayout() {
		subMenu = false;
		updatePrompts();
	}

	private boolean isBusy() {
		// Only state 5 with no popup, confirm mode or sub menu counts as idle.
		if (!popupOpen && !confirmMode && !subMenu && (screenState == 5)) {
			return false;
		}
		return true;
	}

	private boolean handleCommands() {
		SimAgent world = this.world;
		boolean handled;
		// One pending event is handled per call, in this priority order. One-shot flags are
		// cleared as they are consumed.
		if (offerPending) {
			offerPending = false;
			setScreenState(18);
			setCookingPhase(3);
			handled = true;
		} else if (pendingEventId != -1) {
			setScreenState(15);
			handled = true;
		} else if (world.hasPendingEvent()) {
			startAction(8, -1, -1);
			handled = true;
		} else if (winPending) {
			winPending = false;
			screen.markGameWon();
			startAnim(786, 747);
			handled = true;
		} else if (world.moodChanged()) {
			startAnim(787, 788);
			handled = true;
		} else {
			int questEvent = world.nextQuestEvent();
			if (questEvent != -1) {
				startAnim(questEvent, 771);
				handled = true;
			} else {
				// The dream check flag is used up even when no dream is pending.
				if (dreamCheckPending) {
					dreamCheckPending = false;
					if (world.pendingDreamId() != -1) {
						startRepair();
						return true;
					}
				}
				handled = false;
			}
		}
		return handled;
	}

	private void handlePhase() {
		switch (dialogId) {
			case 6:
				// Other sims with a talk flag are reset, and the rest get interaction 0 with no
				// object.
				if (isModeZero() && camera.getStyleId() == 0) {
					pickTarget(soloSim);
					actionDelay = 120;
					world.markTalkDone();
					Sim[] sims = getSims();
					for (int i = 0; i < sims.length; i++) {
						Sim sim = sims[i];
						if (sim != soloSim) {
							if (world.getTalkFlag(sim.getId()) != 0) {
								sim.reset();
							} else {
								sim.interactWith(0, (HouseObject) null);
							}
						}
					}
					break;
				}

				screen.setSceneId(0);
				queueState(2, 96);
				break;
			case 121:
				// Sleeps until 15 before the active sim's wake time.
				world.sleepUntil(getActiveSim().getWakeTime() - 15);
				break;
			case 139:
				{
					HouseObject[] objects = getObjects();
					for (int i = 0; i < objects.length; i++) {
						objects[i].reset();
					}

					camera.setStyle(0);
					break;
				}
			case 159:
				// Ending work requires soloSim to be working.
				AppEngine.checkCondition(soloSim.isWorking(), "sim not working!");
				world.knockOffWork();
				finishWork();
				soloSim.stopWorking();
				break;
			default:
				break;
		}
	}

	private void handleCancel() {
		switch (dialogId) {
			default:
				world.markTalkDone();
				break;
			case 139:
				startAction(5, -1, -1);
				break;
			case 159:
				showTutorial();
				break;
		}
	}

	private void clearDirection() {
		keyLeft = false;
		keyRight = false;
		keyDown = false;
		keyUp = false;
		screen.resetFlags();
		screen.clearPromptFlags();
	}

	private void handleTouch() {
		refreshSelection();

		HouseObject target = touchTarget;
		// A tap on an object other than soloSim selects it. A tap on an open grid cell queues
		// action 106 at that cell.
		if (target != null && touching) {
			if (target != soloSim) {
				setTarget(target);
			}
		} else if (touching) {
			House camera = this.camera;
			int gridX = camera.screenToGridX(touchX, touchY);
			int gridY = camera.screenToGridY(touchX, touchY);
			if (this.camera.isGridOpen(gridX, gridY)) {
				queueAction(106, null, gridX, gridY);
			}
		}
	}
}
