package sim;

import app.anim.FixedMath;
import app.anim.FrameSequencer;
import app.anim.SpriteAnim;
import com.ea.sdksdk.EncodedString;
import com.ea.sdksdk.Graphics;
import java.util.Stack;
import java.util.Vector;

public final class GameScreen extends ScrollableMenu implements Runnable {

	private LayoutInfo camera;
	private short[] bottomIconIds;
	private short[] headerIconIds;
	private short[] footerIconIds;
	private short[] cleaningItems;
	private short[] statusData;
	private int currentId;
	private short hoverIndex;
	private short selectedIndex2;
	private int[] itemIds;
	private int itemCount2;
	private HouseObject[] items;
	private int[] itemX;
	private int[] itemY;
	private int panelY;
	private int careLevel;
	private int actionDelay;
	private int panelX;
	private int panelWidth2;
	private int panelHeight;
	private int bottomEdge;
	private boolean busy;
	private boolean canAct;
	private int focusTimer;
	private HouseObject focusActor;
	private int actionType;
	private boolean facingLocked;
	private int state;
	private int animFrame;
	private int cameraY;
	private int scrollX;
	private int scrollY;
	private byte mode;
	private int actionIndex;
	private boolean confirmOpen;
	private int bottomBarHeight;
	private boolean finished;
	private Vector hitActors;
	private int mealTimer;
	private boolean actionTaken;
	private boolean canUndo;
	private Stack history;
	private HouseGraph world;
	private HouseObject hoverItem;
	private boolean viewDirty;
	private int letterboxTimer;
	private int tickerTimer;
	private int tickerScroll;
	private int overlayMode;
	private boolean showSideIcons;
	private boolean historyChanged;
	private boolean simQueued;
	private int cursorMode;
	private int meterValue;

    private boolean hasOverlay;
    private boolean hasPet;
    private FrameSequencer actionButton;
    private FrameSequencer[] dotSprites;
    private FrameSequencer bannerIcon;
    
	FrameSequencer titleIcon;
	FrameSequencer arrowUp;
	FrameSequencer arrowDown;
	FrameSequencer arrowLeft;
	FrameSequencer arrowRight;
	FrameSequencer frameIcon;
	FrameSequencer buttonA;
	FrameSequencer coinIcon;
	FrameSequencer arrowIcon;
	FrameSequencer badgeIcon;
	FrameSequencer buttonBack;
	FrameSequencer infoSprite;

	private int[] tmpPos = new int[10];
	long lastActivityTime = 0L;
	int bonusCount = 0;
	boolean initialized = false;
	int initialCameraY = cameraY;
	private int hitIndex = 0;
	int boxLeft = 70;
	int boxRight = 170;
	int boxTop = 110;
	int boxBottom = 210;
	int offsetY = 0;
	protected int offsetZ = 0;
	
    private void drawQueue(Graphics g1) {
    	camera.render(g1);

		long currentTime = System.currentTimeMillis();

		// bonusCount 1 means the selection has timed out and is hidden; the next input shows it
		// again and restarts the three seconds.
		if ( (getInputFlags() != 0) && bonusCount == 1)
		{
			bonusCount = 0;
			lastActivityTime = currentTime;
		}
		// the selection stays visible for three seconds after the last input
		if (bonusCount == 0) {
			if (currentTime - lastActivityTime < 3000) {
				camera.drawSelection(g1);
			} else {
				bonusCount = 1;
			}
		}

		if (!confirmOpen) {
			drawMenuLayout(g1);
		}

		if (isBusy2()) {
			drawBorders(g1);
		}
		// Only one branch runs: overlay first, then pet, then facing lock, then finished, then the
		// default view. The pet and facing-lock branches are skipped while busy.
		if (hasOverlay) {
			drawFocus(g1);
			drawItems(g1);
			drawHeader(g1);
			drawSlider(g1);
			drawControls(g1);
		} else if (!busy && hasPet) {
			drawItems(g1);
			drawHeader(g1);
			drawSlider(g1);
			drawBottomIcons(g1);
		} else if (!busy && facingLocked) {
			drawItems(g1);
			drawHeader(g1);
			drawSlider(g1);
			drawList(g1);
		} else if (finished) {
			drawItems(g1);
			drawHeader(g1);
			drawSlider(g1);
			screen.drawBackdrop(g1);
			drawPanelOverlay(g1);
		} else {
			if (state != 16) {
				drawFocus(g1);
			}
			drawItems(g1);
			drawHeader(g1);
			drawSlider(g1);
			if (!busy && showSideIcons) {
				drawSideIcons(g1);
			}
		}
    } // drawQueue
    
    /**
     * Top panel: queued item slots, clock, day and the state button.
     */
    private void drawMenuLayout(Graphics g1) {
    	GameEngine GE = screen;
    	HouseGraph GW = world;
    	int[] pos = tmpPos;
    	int baseX = panelX + panelWidth2;
    	int baseY = panelY;
    	if (state == 7) {
    		int frameWidth = SpriteAnim.getWidth(603, 0);
    		int frameHeight = SpriteAnim.getHeight(603, 0);
    		drawSlotsScaled(g1, 3, GE.getWidth2() - (frameWidth + 9), frameHeight + 3 - 1, 114);
    	} else {
    		int width4 = SpriteAnim.getWidth(4, 0);
    		int width5 = SpriteAnim.getWidth(5, 0);
    		int slotX = panelX + 5 + (width5 >> 1);
    		int slotY = baseY + 3 + (width5 >> 1);
    		int count = itemCount2;
    		int[] ids = itemIds;
    		HouseObject[] obj = items;
    		for (int index = 0; index < count; index++) {
    			int itemId = ids[index];
    			HouseObject item = obj[index];
    			int slotFrame;
    			int slotWidth;

    			// The first slot uses the frame 4 background, and every later slot uses frame 5;
    			// the next slot starts slotWidth + 2 px further right.
    			if (index == 0) {
    				slotFrame = 4;
    				slotWidth = width4;
    			} else {
    				slotFrame = 5;
    				slotWidth = width5;
    			}

    			int iconFrame;

    			if (itemId == 106) {
    				iconFrame = 3;
    			} else if (item != null) {
    				// An unoccupied Sim shows frame 6 rather than its type's icon; a slot with no
    				// object shows frame 195.
    				if (item.hasFlag(16384) && !isOccupied()) {
    					iconFrame = 6;
    				} else {
    					iconFrame = camera.getObjectHeight(item.getType());
    				}
    			} else {
    				iconFrame = 195;
    			}

    			SpriteAnim.drawFrame(g1, slotFrame, 0, slotX, slotY);
    			SpriteAnim.drawFrame(g1, iconFrame, 0, slotX, slotY);
    			slotX += slotWidth + 2;
    		}

    	}
    	int minutes = GW.currentMinutes();
    	EncodedString encodedString = GE.nextBuffer();
    	GE.appendTime(minutes);

    	SpriteAnim.drawFrame(g1, 603, 0, baseX, baseY);

    	SpriteAnim.getFirePoint(pos, 603, 0, 0);

    	int timeX = baseX + pos[0];
    	int timeY = baseY + pos[1];

    	SpriteAnim.getFirePoint(pos, 603, 0, 1);

    	int dayX = baseX + pos[0];
    	int dayY = baseY + pos[1];
    	GE.drawStringAt(encodedString, 1, timeX + 1, timeY + 1, 24);
    	GE.drawSoftKeyEntry(HouseGraph.DAY_TEXT_IDS[GW.currentDayStart()], 1, dayX + 1, dayY + 1, 20);

    	EncodedString EncodedString1 = GE.nextBuffer();
    	GE.appendSigned(mealTimer);

    	// The meal timer sits 15 px below the clock and, unlike it, without the 1 px offset.
    	GE.drawStringAt(EncodedString1, 1, timeX, timeY + 15, 24);

    	int buttonFrameId;
    	int buttonFramePos;
    	// The occupied test takes precedence over the dirty test. Each button state sits at its
    	// own fire point of frame 603.
    	if (isOccupied2()) {
    		buttonFramePos = 2;
    		buttonFrameId = 686;
		} else if (GW.isDirty()) {
    		buttonFrameId = 684;
    		buttonFramePos = 4;
		} else {
    		buttonFrameId = 685;
    		buttonFramePos = 3;
		}

    	actionButton.setSequence(buttonFrameId, 4);
		SpriteAnim.getFirePoint(pos, 603, 0, buttonFramePos);
		SpriteAnim.drawAt(g1, actionButton, pos[0] + baseX, pos[1] + baseY);
    }
    
    /**
     * Tiles a frame over the given area, clipped to it.
     */
    private void drawSlots(Graphics g1, int x, int y, int width, int height, int frameId) {
    	// These four values are passed back to clipRect at the end to restore the clip the caller
    	// had.
    	int oldX = g1.getHeight();
    	int oldY = g1.getDepth();
    	int oldW = g1.getWidth();
    	int oldH = g1.getColor();
    	g1.clipRect(x, y, width, height);
    	int widthA = SpriteAnim.getWidth(frameId, 0);
    	int heightA = SpriteAnim.getHeight(frameId, 0);
    	// The loops advance by the frame size, so frame width and height must be positive. The
    	// last row and column are cut off by the clip.
    	for (int k = 0; k < height; k += heightA) {
    		for (int l = 0; l < width; l += widthA) {
    			SpriteAnim.drawFrame(g1, frameId, 0, x + l, y + k);
    		}

    	}

    	g1.clipRect(oldX, oldY, oldW, oldH);
    }

    private void pushHistory(HouseObject obj) {
    	obj.setQueued(true);
    	history.addElement(obj);
    	historyChanged = true;
    	// Flag 16384 marks a Sim; drawItems casts hoverItem to Sim on this same test.
    	if (obj.hasFlag(16384)) {
    		simQueued = true;
    	}
    }

    /**
     * Bottom bar: gradient background, ticker, indicator dots and status icons.
     */
    private void drawHeader(Graphics g1) {
    	if (confirmOpen) {
    		drawStatusBar(g1);
    	}
    	GameEngine engine = screen;
    	HouseGraph graph = world;
    	int[] pos = tmpPos;
    	int originX = engine.getOffsetX();
    	int barBottom = engine.getHeight2() - 0;
    	if (state != 16 && state != 7 && findTargetId() == -1 && !confirmOpen) {
    		drawHint(g1);
    	}
    	int width = engine.getWidth2();
    	g1.setColor(0xFF000000);
    	g1.drawSegment(0, barBottom - 31, width, barBottom - 31);
    	g1.drawPolygon(0, barBottom - 30, width, 1, 0, new int[] { -12432021, -8089914, -12432021 });
    	g1.setColor(-4334601);
    	g1.drawSegment(0, barBottom - 30, width, barBottom - 30);
    	g1.drawPolygon(0, barBottom - 29, width, 29, 0, new int[] { -10843467, -5376001, -10843467 });
    	if (selectedIndex2 != -1) {
    		drawFooter(g1);
    	}
    	// tmpPos is shared scratch, and drawFooter above has just overwritten it, so it is
    	// refilled before use.
    	SpriteAnim.getBoundingRect(pos, 595, 0, 0);
    	int dotX = pos[0] + originX;
    	int dotY = pos[1] + barBottom;
    	for (int index = 0; index < 4; index++) {
    		int x = index * 16 + dotX;
    		FrameSequencer dot = dotSprites[index];
    		if (dot.isVisible()) {
    			SpriteAnim.drawAt(g1, dot, x, dotY);
    		}
    	}
    	SpriteAnim.getBoundingRect(pos, 595, 0, 1);
    	int minX = pos[0] + originX - 8;
    	int iconY = pos[1] + barBottom + (pos[3] >> 1);
    	int iconX = pos[2] + minX;
    	int statusCount = graph.getStatusCount();
    	// icons are laid out right to left: low values first, then high values
    	for (int index = 0; index < statusCount && iconX > minX; index++) {
    		// 2293760 is 35 << 16, so a status shows its low icon only while below 35; values from
    		// 35 up to 65 draw no icon at all.
    		if (graph.getStatusValue(index) < 2293760) {
    			SpriteAnim.drawFrame(g1, graph.getLowStatusIcon(index), 0, iconX, iconY);
    			iconX -= 16;
    		}
    	}
    	for (int index = 0; index < statusCount && iconX > minX; index++) {
    		// 4259840 is 65 << 16. High icons continue leftward from where the low ones stopped,
    		// and both loops end once the next slot would reach minX.
    		if (graph.getStatusValue(index) > 4259840) {
    			SpriteAnim.drawFrame(g1, graph.getHighStatusIcon(index), 0, iconX, iconY);
    			iconX -= 16;
    		}
    	}
    }

    private void removeQueuedAction(HouseObject obj) {
    	updateQueueState();
    	if (itemCount2 > 0) {
    		int index;
    		if (obj != null) {
    			index = GameEngine.indexOf(obj, items);
    		} else {
    			index = 0;
    		}
    		// The head of the queue (also chosen when obj is null) is the running action. It is
    		// not removed here but handed to interrupt(). An object not found in items gives a
    		// negative index and nothing changes.
    		if (index == 0) {
    			getTown().interrupt();
    		} else if (index > 0) {
    			itemCount2--;
    			for (; index < itemCount2; index++) {
    				itemIds[index] = itemIds[index + 1];
    				items[index] = items[index + 1];
    				itemX[index] = itemX[index + 1];
    				itemY[index] = itemY[index + 1];
    			}
    			// The vacated last slot is cleared so items holds no reference past itemCount2.
    			items[itemCount2] = null;
    		}
    	}
    }

    /**
     * bottom horizontal 
     */
    private void drawSlider(Graphics g1) {
    	GameEngine me = screen;
		int centerX = me.getWidth2() >> 1;
        int centerY = me.getHeight2() - 0;
		SpriteAnim.drawFrame(g1, 594, 0, centerX, centerY);
		
    	int negative = meterValue < 0 ? 1 : 0;
    	// fill width is a percentage of the bar frame width
    	int fillWidth = Math.abs(meterValue >> 16) * SpriteAnim.getWidth(592, 0) / 100;

        int oldX = g1.getHeight();
        int oldY = g1.getDepth();
        int oldW = g1.getWidth();
        int oldH = g1.getColor();
        
        // negative values fill to the left of the center, positive ones to the right
    	g1.clipRect(centerX + (negative != 0 ? -(fillWidth) : 0), oldY, fillWidth, oldH); 
    	SpriteAnim.drawFrame(g1, negative != 0 ? 593 : 592, 0, centerX, centerY);

    	g1.clipRect(oldX, oldY, oldW, oldH); // reset

		drawSliderHandle(g1, centerX, centerY);
    }
    
    /**
     * Black bars at the top and bottom of the panel, growing with the timer.
     */
    private void drawBorders(Graphics g1) {
    	if (canAct) {
    		// The timer is clamped to 1000, where each bar covers half the panel plus one pixel
    		// and the two meet. Example: panelHeight 200, timer 500 gives 500 * 200 / 1000 >> 1 =
    		// 50, plus 1 = 51; a bar is never less than 1 px.
    		int barHeight = (Math.min(letterboxTimer, 1000) * panelHeight / 1000 >> 1) + 1;
	        g1.setColor(0xFF000000);
	        g1.drawLine(panelX, panelY, panelWidth2, barHeight);
	        g1.drawLine(panelX, panelY + panelHeight - barHeight, panelWidth2, barHeight);
    	}
    } // drawBorders
    
    /**
     * Ticker line above the bottom bar.
     */
    private void drawFooter(Graphics g1) {
        GameEngine screen = this.screen;

        int rowHeight = SpriteAnim.getHeight(683, 0);
        int top = screen.getHeight2() - 0 - bottomBarHeight - rowHeight;
        int pos[] = tmpPos;
        SpriteAnim.getFirePoint(pos, 683, 0, 0);
        int x = pos[0] + 0;
        int y = top + pos[1];
        SpriteAnim.setPaletteColor(g1, 63);
        g1.drawRect(0, top, screen.getWidth2(), rowHeight);
        g1.drawPolygon(0, top, screen.getWidth2(), rowHeight, 0, new int[] { -10843467, -5376001 });
        
        // blinks until the timer reaches 1000
		if (tickerTimer < 1000 && (tickerTimer & 0x1ff) > 0xff) {
			// Within each 512-count cycle the text is hidden for counts 256 to 511. The row
			// background is already drawn, so only the text blinks.
			return;
		}
		int gridID = selectedIndex2;
        // tickerScroll is 16.16; only its integer part moves the text.
        int x1 = x - (tickerScroll >> 16);

        screen.drawSoftKeyEntry(gridID, 1, x1, y, 20);
        if (hoverIndex != -1)
        {
			gridID = hoverIndex;
            x1 += screen.getTextWidthById(selectedIndex2, 1) + 5;
            screen.drawSoftKeyEntry(gridID, 1, x1, y, 20);
        }
		
    }
    
    /**
     * Cursor while confirming, otherwise the label above the focused object.
     */
    private void drawFocus(Graphics g1) {
        if (bottomEdge != 6 && cursorMode != 1)
        {
            GameEngine d = this.screen;
            LayoutInfo layout = this.camera;
            int focusX = scrollX;
            int focusY = scrollY;
            // While confirming with a focused actor, the cursor follows animFrame/cameraY instead
            // of the scroll position; both are 16.16 and relative to the layout centre.
            if (confirmOpen && focusActor != null) {
            	focusX = animFrame;
            	focusY = cameraY;
            }
            int cursorX = (focusX >> 16) + layout.getCenterX();
            int cursorY = layout.getCenterY() + (focusY >> 16);

            if (confirmOpen) {
            	drawCursor(g1, cursorX, cursorY);
            } else if (canUndo && focusActor != null && focusTimer < 1000) {
            	int textId = focusActor.getGrowthTime();
            	// Text id 24 draws no label, as for the cost line in drawItems.
            	if (textId != 24)
            	{
            		int textWidth = d.getTextWidthById(textId, 1);
            		int textHeight = d.getTextWidth(1) - 2;
            		int boxWidth = textWidth + 3 + 3;
            		int boxHeight = textHeight + 2 + 2;
            		// The box is padded 3 px on each side and 2 px above and below. Its right edge
            		// sits 30 px right of the cursor, and its left edge is clamped to 0.
            		int boxX = Math.max(0, cursorX + 30 - boxWidth);
            		cursorY -= 15;
            		int boxY = cursorY - boxHeight;
            		SpriteAnim.setPaletteColor(g1, 0x3f);
            		g1.drawRect(boxX, boxY, boxWidth, boxHeight);
            		g1.drawPolygon(boxX + 1, boxY + 1, boxWidth - 1, boxHeight - 1, 0, new int[] { -10843467, -5376001 });

            		d.drawSoftKeyEntry(textId, 1, (boxX + 3) + (textWidth >> 1), (boxY + 2), 17);
            	}
            }
        }
    }
    
    private void drawList(Graphics g1) {
    	int screenPos[] = new int[2];
    	((HouseObject) hitActors.elementAt(hitIndex)).computeScreenPos(screenPos);
		int x = (screenPos[0] >> 16) + getCatalog().getCenterX();
    	int y = (screenPos[1] >> 16) + getCatalog().getCenterY() - 20;

		bannerIcon.paint(g1, x, y);
		drawRow(g1, headerIconIds, 4);
    }
    
    private void drawBottomIcons(Graphics g1) {
    	int isSim = hoverItem != null && hoverItem.hasFlag(16384) ? 1 : 0;
    	// A Sim gets two icon columns and any other object four.
    	int columns = isSim != 0 ? 2 : 4;
    	drawRow(g1, bottomIconIds, columns);
    }
    
    /**
     * Care rows and action label for the current target.
     */
    private void drawItems(Graphics g1) {
        int itemIcon;
        int index;
        byte showLabel;
        int costId;
		int targetId;
        HouseGraph gamewindow = this.world;
        targetId = findTargetId();

    	// The label shows unless a pet is selected and the screen is idle. A pending action forces
    	// it on and replaces the target.
    	if (!hasPet || busy)
    	{
    		showLabel = 1;
    	} else
    	{
    		showLabel = 0;
    	}
    	if (!busy && hasPet)
    	{
            if (hoverItem != null && hoverItem.hasFlag(16384))
           	{
    			targetId = ((Sim) hoverItem).getSlot();
           	}
        } else if (gamewindow.hasPendingAction())
        {
        	targetId = gamewindow.getPendingAction();
        	showLabel = 1;
        }

		if (targetId != -1) {
    		GameEngine d2 = screen;
    		int pos[] = tmpPos;
    		gamewindow.fillItemIcons(targetId, pos);

    		// fillItemIcons leaves icon/value pairs in pos[0..3]; an icon of -1 means no row.
    		// Counting the header row, one to three rows of 33 px are stacked upward from the
    		// bottom bar.
    		int yOffsetCount = 1 + ((pos[0] != -1) ? 1 : 0) + ((pos[2] != -1) ? 1 : 0);
    		int leftX = panelX + 10;
    		int rowWidth = d2.getWidth2() >> 1;
    		int rowHeight = SpriteAnim.getHeight(683, 0);

    		int topY = (this.screen.getHeight2() - 0) - bottomBarHeight - yOffsetCount * 33;
    		// The ticker row is drawn only when selectedIndex2 is set, so the rows move up only in
    		// that case.
    		if (selectedIndex2 != -1)
    			topY -= rowHeight;

    		// 0x10000 is 1.0, so the header row is always drawn full.
    		drawCareRow(g1, leftX, topY, rowWidth, gamewindow.getIconForAction(targetId), 0x10000, true);
    		int rowY = topY + 33;
    		index = 0;
    		while (index < 4) {
    			itemIcon = pos[index];
    			if (itemIcon == -1) // no more rows
    				break;
    			int value = pos[index + 1];
    			drawCareRow(g1, leftX, rowY, rowWidth, itemIcon, value, false);
    			index += 2; // icon and value pairs
    			rowY += 33;
    		}

			if (showLabel != 0) {
				costId = -1;
				Sim activeSim = getTown().isFruitTree();
				// A cost line is shown only when the active Sim is the one being described.
				if (activeSim != null && activeSim.getSlot() == targetId)
					costId = gamewindow.getActionCost(getTown().registerSimSpot());
				if (costId == 24)
					costId = -1;
				// The label sits above the rows, one row higher again when a cost line follows it.
				int labelY = topY - rowHeight - 4 - (costId != -1 ? rowHeight : 0);
				int textWidth = rowWidth - 4;
				int pointsMenu[] = new int[] { -8089914, -12432021 };
				g1.fillPolygon(leftX, labelY, rowWidth, rowHeight, 0, pointsMenu);
				int selected = 17;
				int actionIndex = gamewindow.getActionLabel(targetId);
				d2.drawSoftKeyEntry(actionIndex, 0, leftX + (rowWidth >> 1), labelY + 3, selected);
				if (costId != -1) {
					int costY = labelY + rowHeight + 1;
					g1.fillPolygon(leftX, costY, rowWidth, rowHeight, 0, pointsMenu);
					d2.drawMenuItem(g1, costId, 1, leftX + 2, costY + 3, textWidth, selected);
				}
			}
		}
    }
    
    private void drawControls(Graphics g1) {
        GameEngine engine = this.screen;
        int panelMode = overlayMode;
        
        if (engine.getMenuType() != -1) {
			engine.drawMenuSelection(g1);
        } else if (panelMode == 0) {
        	drawRow(g1, footerIconIds, 1);
        } else if (panelMode == 2 || panelMode == 3 || panelMode == 1 || panelMode == 4) {
        	engine.drawBackdrop(g1);
        	drawSecondary(g1);
        } else if (panelMode == 5) {
        	drawFishing(g1);
        }
    }
	
	/**
     * Segmented bar filled in proportion to a 16.16 value, full at 5.
     */
	private void drawProgressBar(Graphics g1, int x, int y, int w, int value) {
		int innerWidth = w - 2;
		// value is 16.16; value >> 10 turns 5.0 (327680) into 320, so 5 fills innerWidth exactly
		// and 2.5 (163840) fills half of it.
		int fillWidth = (value - 0 >> 10) * innerWidth / 320;
		int barHeight = SpriteAnim.getHeight(670, 0);
		int innerX = x + 1;
		int innerY = y + 1;
		SpriteAnim.setPaletteColor(g1, 0x3f);
		g1.drawRect(x, y, w - 1, barHeight + 2 - 1);
		int oldX = g1.getHeight();
		int oldY = g1.getDepth();
		int oldW = g1.getWidth();
		int oldH = g1.getColor();
		g1.clipRect(innerX, oldY, innerWidth, oldH);
		SpriteAnim.drawFrame(g1, 670, 0, innerX, innerY);
		g1.clipRect(oldX, oldY, oldW, oldH);
		SpriteAnim.setPaletteColor(g1, 0x3f);
		for (int step = 1; step < 5; step++) {
			// Four divider lines split the bar into fifths; they are drawn again after the fill so
			// they stay visible over it.
			g1.drawLine(w * step / 5 + x, innerY, 1, barHeight);
		}

		g1.clipRect(innerX, oldY, fillWidth, oldH);
		SpriteAnim.drawFrame(g1, 671, 0, innerX, innerY);
		SpriteAnim.setPaletteColor(g1, 0x3e);
		for (int step = 1; step < 5; step++) {
			g1.drawLine(w * step / 5 + x, innerY, 1, barHeight);
		}

		g1.clipRect(oldX, oldY, oldW, oldH);
	}

	private void handleClickArea(int x, int y) {
		if(isInRegion(x, y, 4128, 256))
		{
			GameEngine eng = screen;
			eng.flushInput();
			eng.saveGameRecords();
			setMenuState(2);
		}
		else
		if(isInRegion(x, y, 0, 512))
		{
			setMenuState(2);
		}
	}

	private void drawSideIcons(Graphics g1) {
		drawRow(g1, cleaningItems, 1);
	}
	
	/**
     * Background bar, then the value bar; values below 35 use the low style.
     */
    private void drawGauge(Graphics g1, int x, int y, int w, int value) {
        drawBarSegment(g1, x, y, w, 65536, 677, 678, 676, 0);
        // 35 << 16 is 35 in 16.16. 6553600 is 100 << 16, so the value is scaled against 100 for a
        // bar whose full length is 65536.
        int style = (value < (35 << 16)) ? 2 : 1;
        drawBarSegment(g1, x, y, w, 
        	FixedMath.div(value, 6553600)
        , 
        677, 678, 
        676, style);
    }

	private void handleTapAt(int x, int y) {
        if(isInRegion(x, y, 0, 5))
           	enterMenu();
        else
        if(isInRegion(x, y, 0x100000, 1024))
           	enterCleaning();
        else
		{
			updateFlags(x, y);
			if(isInRegion(x, y, 2048, 0))
			{
				setAnimState(8);
				setTab(4);
				actionTaken = true;
			}
			else
			if(isInRegion(x, y, 1024, 0))
			{
				setAnimState(8);
				setTab(3);
				actionTaken = true;
			}
		}
    }
	
    private void drawStatusBar(Graphics g1) {
    	GameEngine engine = screen;
        int barHeight = SpriteAnim.getHeight(589, 0);
        int topY = panelY + (barHeight >> 1);
    	int bottomY = panelY + panelHeight - (barHeight >> 1);

        drawFrame(g1, panelX, panelY, panelWidth2, panelHeight, 589, -1);
        engine.drawSoftKeyEntry(124, 0, 1, topY, 2);
        
		// statusData[2] is the zero-based current step and is shown as step + 1. The object type
		// for step n is read from statusData[n + 5], so step 0 uses statusData[5].
		int index = statusData[2] + 5;
		int textId = findObjectByType(statusData[index]).getGrowthTime();
		EncodedString encodedString = engine.nextBuffer();
		engine.appendNumber(statusData[2] + 1);
		engine.appendStringSlot(29);
		engine.appendStringSlot(textId);
		engine.drawStringAt(encodedString, 1, 1, bottomY, 2);

        int iconY = bottomY - (SpriteAnim.getHeight(557, 0) >> 1);
        int rightX = engine.getWidth2() - 3;
    }

	private void queueTouch(int x, int y) {
        // With subtitles on, the touch is stored and played through anim state 3; otherwise it
        // goes straight to menu state 2.
        if(screen.isSubtitlesOn())
        {
            actionIndex = x;
            actionDelay = y;
            setAnimState(3);
        } else
		{
			queueTouchAlt(x, y);
		}
    }

    private void drawByMode(Graphics g1) {
    	GameEngine d = screen;
        switch(bottomEdge)
        {
        case 3:
		case 7:
		case 8:
			drawInfo(g1);
			d.drawBackdrop(g1);
			drawSecondary(g1);
			break;

		case 1:
		case 11:
    	case 4:
    	case 6:
    		drawQueue(g1);
    		break;
    		
		case 5:
		case 9:
		{
			int textId;
			int labelId;
			int price;
			if (bottomEdge == 5) {
				textId = camera.getObjectWidth(currentId);
				labelId = 709;
				price = camera.getObjectPrice(currentId);
			} else {
				// Mode 9 reads the focused actor, so focusActor must be set whenever bottomEdge is
				// 9; mode 5 uses currentId instead.
				textId = camera.getObjectWidth(focusActor.getType());
				labelId = 710;
				price = camera.getObjectSize(focusActor.getType());
			}
			setTextRow(1, textId);
			setTextRow(2, labelId);
			EncodedString encodedString = d.nextBuffer();
			d.appendSigned(price);
			// The price string goes into slot -9, and text row 3 refers to it by that id.
			d.setStringSlotRef(-9, encodedString);
			setTextRow(3, -9);
			drawQueue(g1);
			d.drawBackdrop(g1);
			drawSection(g1, 21);
			measureScene(g1);
			break;
		}

		case 2:
			drawInfo(g1);
			break;

		case 10:
			drawPrompt(g1);
			break;
		}
		measureScene(g1);
    }    
    
    private void queueTouchAlt(int x, int y) {
        actionIndex = x;
        actionDelay = y;
        setMenuState(2);
    }

    private void drawInfo(Graphics g1) {
        GameEngine screen = this.screen;
    	LayoutInfo layout = this.camera;
        int index = layout.findPriceIndex(getCurrentSlot());
        
        if(!layout.isAllowedAtStage(index))
        {
            // A price that is not allowed at the current stage is replaced by text 711.
            setTextRow(1, 711);
        } else
        {
            EncodedString encodedString = screen.nextBuffer();
            screen.appendSigned(layout.getObjectPrice(index));
            screen.setStringSlotRef(-9, encodedString);
            setTextRow(1, -9);
        }
        drawSection(g1, 24);
        measureScene(g1);
    }

    private void queueTouchSecond(int x, int y) {
        actionIndex = x;
        actionDelay = y;
        setAnimState(2);
    }

	private void drawPrompt(Graphics g1) {
		GameEngine d = screen;
		
		setTextRow(1, 771);
		setTextRow(2, 776);
		EncodedString encodedString = d.nextBuffer();
		d.appendSigned(camera.getUpgradeCost());
		d.setStringSlotRef(-9, encodedString);
		setTextRow(3, -9);
		drawQueue(g1);
		d.drawBackdrop(g1);
		drawSection(g1, 21);
		measureScene(g1);

	}

	private void handleKeyPress(int x, int y) {
		// handleMenuKey runs for every key, before the region test.
		handleMenuKey(x);
		if (isInRegion(x, y, 528416, 8))
		{
			refreshLayout();
		}
	}

	private void drawByPage(Graphics g1) {
		switch (careLevel) {
		case 0:
			drawSection(g1, 15); 
			break;

		case 9:
			drawUnitPanel(g1);
			break;

		case 10:
			drawBuildingPanel(g1);
			break;

		case 2:
			drawSection(g1, 18);
			break;

		case 3:
			drawSection(g1, 12);
			break;

		case 1:
			drawStats(g1, false);
			break;
			
		case 4:
			drawCounters(g1);
			break;

		case 6:
        	drawSection(g1, 13);
        	break;
            
		case 5:
			drawHeader2(g1);
			break;
		}
		measureScene(g1);
	}

    private void handleMenuTap(int x, int y) {
        if(isInRegion(x, y, 4128, 28))
        {
            switch(actionType)
            {
            case 0:
                setAnimState(5);
                break;

            case 1:
                showQuit();
                break;

            case 2:
				// When registerSimSpot() returns 159, the town's action is interrupted before
				// switching to state 5.
				if(getTown().registerSimSpot() == 159)
                {
                    getTown().interrupt();
                }
                setAnimState(5);
                break;

            case 3:
            	enterAction(6, -1, -1);
                break;

            case 4:
            	enterAction(7, -1, -1);
                break;
            }
        }
    }
    
	private void drawCounters(Graphics g1) {
		GameEngine d = screen;
		HouseGraph gw = world;
		setTextRow(1, gw.getCurrentId());
		int days = gw.dayIndex();
		EncodedString encodedString = d.nextBuffer();
		d.appendNumber(days);
		d.setStringSlotRef(-9, encodedString);
		setTextRow(2, -9);
		encodedString = d.nextBuffer();

		int earned = gw.totalEarnedAmount();
		d.appendSigned(earned);  
		// Row 2 still refers to slot -9, so the earned amount needs its own slot, -8.
		d.setStringSlotRef(-8, encodedString);
		setTextRow(3, -8);
		drawSection(g1, 11);
	}
    
}
