/*
 * Holds the house and lot model: the constructor loads object, item, recipe, room-layout and
 * colour-patch tables from three resources. Later calls build isometric tile layers and a 64 by 64
 * byte grid of tile flags for a home style, a workplace scene or a lot map. That flag grid is the
 * shared state: the layout builders write it, and placement checks, isPassable and the A* search
 * in findPath read it, so initGrid and one builder must run before any of those. The home's
 * furniture lives in 150 parallel slot records that the setters edit, upgradeHouse rewrites and
 * readState/writeState stream. Rendering clips to the play area, paints the tile layer, then
 * depth-sorts and culls the scene objects before drawing them.
 */
package sim;

import app.anim.FixedMath;
import app.anim.ImageLoader;
import app.anim.TileLayer;
import codes.CodeTable;
import codes.Housing;
import com.ea.sdksdk.Drawable;
import com.ea.sdksdk.Graphics;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class House implements CodeTable, Housing
{
	private final AppEngine game;
	
	/**
	 * Home style for each upgrade level, indexed by upgradeLevel; getStyleId reports any of these
	 * styles as 0, which the home-only methods check for.
	 */
	private static final byte[] stageStyles = new byte[] {
		0x00,
		0x01,
		0x02
	};
	
	/**
	 * Animation for each upgrade level, returned by getStageAnim.
	 */
	private static final short[] stageAnims = new short[] {
		0xa5,
		0xa6,
		0xa7
	};
	
	/**
	 * Object-flag bits that allow facings 0 to 3, in that order; getRotationMask builds its result
	 * from these bits and getRotationIndex maps a mask back to the lowest facing present.
	 */
	public static final int[] rotationFlags = new int[] { 0x80, 0x100, 0x200, 0x400 };
	
	/**
	 * Item tables indexed by item number, all filled together by loadObjectData with one entry per
	 * item.
	 */
	private short[] itemIcons;
	private int[] itemFlags;
	private short[] itemBuyPrices;
	private short[] itemSellPrices;
	private byte[] itemMaxStacks;
	/**
	 * Recipe tables indexed by recipe number: the item produced, a hunger byte, and the ingredient
	 * item numbers.
	 */
	private byte[] recipeResults;
	private byte[] recipeHungers;
	private short[][] recipeIngredients;
	/**
	 * Object type of the map object for each style, looked up by initLayout through the scene
	 * state and searched by indexOfMapObjectType.
	 */
	private short[] mapObjectTypes;
	
	/**
	 * Room and doorway layouts per style from resource 76, indexed by style first; buildTileLayers
	 * rewrites a style's door lengths in place so their sign records the doorway's axis.
	 */
	private byte[][] roomXsByStyle;
	private byte[][] roomYsByStyle;
	private byte[][] roomWidthsByStyle;
	private byte[][] roomHeightsByStyle;
	private byte[][] roomWallsByStyle;
	private byte[][] roomTrimsByStyle;
	private byte[][] doorLengthsByStyle;
	private byte[][] doorXsByStyle;
	private byte[][] doorYsByStyle;
	/**
	 * Default object records per style in the same slot order as the home records, so resetHouse
	 * and upgradeHouse can copy them slot by slot.
	 */
	private byte[][] defaultTileXs;
	private byte[][] defaultTileYs;
	private short[][] defaultIds;
	private byte[][] defaultFacings;
	
	/**
	 * Style currently shown; setStyle stores it and initLayout can set it to 0x0d. Home styles
	 * read back as 0 through getStyleId.
	 */
	private int styleId;
	
	/**
	 * Index into stageStyles and stageAnims; only upgradeHouse raises it, reset and resetHouse
	 * return it to 0, and it is the first byte of the saved state.
	 */
	private byte upgradeLevel;
	
	/**
	 * Start and goal of the current search in absolute grid cells, derived from world coordinates
	 * by findPath.
	 */
	private int pathStartX;
	private int pathStartY;
	private int pathGoalX;
	private int pathGoalY;
	/**
	 * Pairs of absolute grid coordinates, x then y, for at most AVOID_MAX tiles; they stay in
	 * force across searches until clearAvoidTiles.
	 */
	private int[] avoidTiles;
	private int avoidCount;
	
	/**
	 * Grid cell that maps to cell (0,0) of the 32 by 32 search window; all search arrays use
	 * window coordinates and add this back to reach the flag grid.
	 */
	private int pathOriginX;
	private int pathOriginY;
	/**
	 * Open and closed cells packed as row shifted left by CELL_SHIFT plus column; both lists are
	 * scanned linearly and hold at most one entry per window cell.
	 */
	private short[] openList;
	private int openCount;
	
	private short[] closedList;
	private int closedCount;
	
	/**
	 * Per-cell search data indexed [column][row] in window coordinates: packed parent cell and the
	 * F, G and H costs.
	 */
	private short[][] parents;
	private int[][] fCosts;
	private int[][] gCosts;
	private int[][] hCosts;
	/**
	 * Packed cells from the goal back toward the start, reversed into the result of findPath.
	 */
	private short[] pathBuffer;
	/**
	 * Flag word of the current search: bit 0 adds the avoid penalty, bits 1 and 2 turn on terrain
	 * costs (bit 1 also makes 0x20 cells cheap), bit 3 adds the turn penalty.
	 */
	private int pathFlags;
	
	/**
	 * Placed-object records of the home, 150 slots each; an id of -1 marks a free slot, and
	 * coordinates are grid cells kept as bytes.
	 */
	private byte[] objectTileXs;
	private byte[] objectTileYs;
	private short[] houseObjects;
	private byte[] objectFacings;
	
	/**
	 * Screen rectangle of the play area, set by setArea and used for clipping, layer bounds and
	 * culling.
	 */
	private int areaX;
	private int areaY;
	private int areaWidth;
	private int areaHeight;
	/**
	 * Pixel origin of the isometric projection, and the same origin shifted left 16 for the
	 * fixed-point conversions.
	 */
	private int originX;
	private int originY;
	private int originScaledX;
	private int originScaledY;
	/**
	 * Size of the flag grid and the offset added to signed grid coordinates, so cell (-32,-32) is
	 * index 0 and (31,31) is the last index.
	 */
	private int gridWidth;
	private int gridHeight;
	private int gridCenterX;
	private int gridCenterY;
	/**
	 * One byte per grid cell: 0x80 blocks the cell for isPassable, 0x40 copies blocks made before
	 * applyEdgeShading and is tested by canPlaceAgainstWall, 0x20 and 0x10 change path cost, and
	 * buildTileLayers keeps a room number plus one in the low four bits.
	 */
	private byte[] tileFlags;
	/**
	 * Base tile layer and the overlay attached to it; auxGrid exists only once buildTileLayers has
	 * run, and -1 in its indices means an empty overlay cell.
	 */
	private TileLayer mainGrid;
	private TileLayer auxGrid;
	
	/**
	 * Scroll offset in fixed point with 16 fraction bits; renderTo and the centre getters shift it
	 * down 16 to get pixels.
	 */
	private int renderOffsetX;
	private int renderOffsetY;
	
	/**
	 * Colour lists from resource 74, each colour forced opaque, and per-persona tables of patch
	 * indices that applyPalette reads.
	 */
	private int[][] patchColors;
	private byte[][] patchData;
	
	/**
	 * Career tiers handled by getStageMask.
	 */
	private static final int STAGE_START = 0x00;
	private static final int STAGE_MIDDLE = 0x01;
	private static final int STAGE_FINAL = 0x02;
	
	/**
	 * Search flag bit that lowers the cost of 0x20 cells from COST_SLOW to 5.
	 */
	private static final int PATH_PERFECT = 0x02;
	
	/**
	 * Side of the square search window, and the shift that packs a row above a column in one
	 * short, which keeps columns below 256.
	 */
	private static final int GRID_SIZE = 0x20;
	private static final int CELL_SHIFT = 0x08;
	/**
	 * Avoid slot limit, turn penalty and the three step costs added by getTileCost; the heuristic
	 * in updateHCost charges 10 per tile.
	 */
	private static final int AVOID_MAX = 0x0a;
	private static final int COST_TURN = 0x14;
	private static final int COST_SLOW = 0x32;
	private static final int COST_MEDIUM = 0x0a;
	private static final int COST_NORMAL = 0x0f;

	/**
	 * Per-type object tables from resource 78, all indexed by object type; animSets, spotXs,
	 * spotYs and objectActions hold one variable-length array per type.
	 */
	private byte[] typeCategories;
	private short[] objectNameIds;
	private short[] objectAnims;
	private int[] objectFlags;
	private short[] autonomyMasks;
	private short[] objectPrices;
	private short[] objectSellPrices;
	private byte[] footprintWidths;
	private byte[] footprintHeights;
	private short[] objectScores;
	private short[][] animSets;
	private byte[][] spotXs;
	private byte[][] spotYs;
	private short[][] objectActions;
	/**
	 * Four animations per anim set, one per facing, read by getDirectionalAnim at set times 4 plus
	 * facing.
	 */
	private short[] directionalAnims;
	/**
	 * For each zone, body and overlay anim sets stored in pairs.
	 */
	private short[][] zoneAnimSets;
	/**
	 * Rows of tile indices used as lookup sets by the layout builders; what a row holds depends on
	 * the row number given to getTileRow, getRoomSlot and indexOfSlot.
	 */
	private byte[][] tileRows;
	private short[] itemNameIds;
	
	// Brightness range and state of the pulsing scroll arrows.
	int pulseMax = 192;
	/**
	 * drawScrollArrows steps pulseAlpha by 15 per call between these bounds and flips pulseRising
	 * at each end.
	 */
	int pulseMin = 16;
	int pulseAlpha = pulseMax;
	boolean pulseRising = false;
	
	/**
	 * Loads the three resources in turn and allocates the search arrays; no layout exists until
	 * initLayout, setStyle or buildLot runs, and a failed read leaves that loader's tables null.
	 */
	public House(AppEngine game)
	{
		this.game = game;
		loadObjectData();
		loadTileData();
		loadColorPatches();
		initPathfinding();
	}
	
	// Joins the wall, window and corner overlay tiles where rooms meet.
	private void fixTilePatterns()
	{
		// Works on both index arrays in place; they share the 64-column shape that buildTileLayers
		// gives both layers.
		final TileLayer grid = mainGrid;
		final byte[] auxIndices = auxGrid.getTileIndices();
		final byte[] mainIndices = grid.getTileIndices();
		final int numCols = grid.getColumns();
		final int numRows = grid.getRows();
		final byte[] floorTiles = getTileRow(4);
		final byte[] floorAltTiles = getTileRow(5);
		final byte[] curtainCornerTiles = getTileRow(26);
		final byte[] northFrameTiles = getTileRow(8);
		final byte[] southFrameTiles = getTileRow(14);
		final byte[] northWallTiles = getTileRow(20);
		final byte[] southWallTiles = getTileRow(21);
		// The first and last columns are skipped because the corner checks read one column to each
		// side. The fixed flag is per column: the first match in a column writes a tall five-tile
		// run above it, and later matches only fill empty overlay cells.
		for (int col = 1; col < numCols - 1; col++) {
			boolean fixed = false;
			// Each step pairs a cell with the one below it, using local copies written back at the
			// end, so the next row sees this step's south cell as its north cell.
			for (int row = 0; row < numRows - 1; row++) {
				final int index = (row + 0) * numCols + col;
				final int belowIndex = index + numCols;
				byte mainNorth = mainIndices[index];
				byte mainSouth = mainIndices[belowIndex];
				byte auxNorth = auxIndices[index];
				byte auxSouth = auxIndices[belowIndex];
				
				// An empty cell below tile 56 or 48 takes the first tile of the south or north
				// frame row.
				if (auxNorth == 56 && auxSouth == -1)
					auxSouth = southFrameTiles[0];
				
				if (auxNorth == 48 && auxSouth == -1)
					auxSouth = northFrameTiles[0];
				
				// A tile from row 27 or the north wall row with nothing under it gets a south
				// frame in the local copy, and the array cell under it, if still empty, gets slot
				// 0 of row 18.
				if ((indexOfSlot(auxNorth, 27) != -1 ||
					 AppEngine.indexOf(auxNorth, northWallTiles) != -1) && 
					auxSouth == -1) {
					
					auxSouth = southFrameTiles[0];
					if (auxIndices[belowIndex] == -1)
						auxIndices[belowIndex] = getRoomSlot(18, 0);
				}

				if ((AppEngine.indexOf(auxNorth, curtainCornerTiles) != -1 ||
					 AppEngine.indexOf(auxNorth, southWallTiles) != -1) &&
					  auxSouth == -1) {
					auxSouth = northFrameTiles[0];
					if (auxIndices[belowIndex] == -1)
						auxIndices[belowIndex] = getRoomSlot(12, 0);
				}

				// A south frame over a cell with no north frame or wall gains a row-18 tile of the
				// same slot when the base tile below is alternate floor; otherwise the north cell
				// becomes the south wall tile of that slot, joining the two pieces.
				final int southFrameIndex = AppEngine.indexOf(auxNorth, southFrameTiles);
				if (southFrameIndex != -1) {
					if (AppEngine.indexOf(auxSouth, northFrameTiles) == -1 && AppEngine.indexOf(auxSouth, northWallTiles) == -1) {
						if (AppEngine.indexOf(mainSouth, floorAltTiles) != -1 && auxSouth == -1)
							auxSouth = getRoomSlot(18, southFrameIndex);
					}
					else {
						auxNorth = southWallTiles[southFrameIndex];
					}
				}

				// Mirror of the block above for north frames, using row 12 and the north wall row.
				final int northFrameIndex = AppEngine.indexOf(auxNorth, northFrameTiles);
				if (northFrameIndex != -1) {
					if (AppEngine.indexOf(auxSouth, southFrameTiles) == -1 && AppEngine.indexOf(auxSouth, southWallTiles) == -1) {
						if (AppEngine.indexOf(mainSouth, floorAltTiles) != -1 && auxSouth == -1)
							auxSouth = getRoomSlot(12, northFrameIndex);
					}
					else {
						auxNorth = northWallTiles[northFrameIndex];
					}
				}

				// Only cells whose base tile is in the alternate floor row go on. The branch
				// depends on the overlay below: a north frame or wall leads to the outermost else,
				// a south frame or wall to the middle else, and neither to the innermost block.
				final int floorIndex = AppEngine.indexOf(mainNorth, floorAltTiles);
				if (floorIndex != -1) {
					int frameIndex = AppEngine.indexOf(auxSouth, northFrameTiles);
					if (frameIndex == -1 && (frameIndex = AppEngine.indexOf(auxSouth, northWallTiles)) == -1) {
						int wallIndex = AppEngine.indexOf(auxSouth, southFrameTiles);
						if (wallIndex == -1 && (wallIndex = AppEngine.indexOf(auxSouth, southWallTiles)) == -1) {
							final byte[] cornerTopTiles = getTileRow(24);
							
							// add some variation in the floor
							if (floorIndex == 3) {
								mainNorth = floorTiles[game.randomInRange(0, floorTiles.length - 1)];
							}
							
							// A north wall to the right starts a wall column: the first time in
							// this column, five tiles go above the current row and a cap six rows
							// up. These writes reach six rows above the current one, so such a
							// match must not fall in the top six rows.
							if (AppEngine.indexOf(auxIndices[col + 1 + row * numCols], northWallTiles) != -1) {
								if (!fixed) {
									final byte tileA = getRoomSlot(30, 0);
									final byte tileB = getRoomSlot(29, 0);
									for (int j = 0; j < 5; j++) {
										auxIndices[(row - j - 1) * numCols + col] = j == 4 ? tileA : tileB;
									}

									auxNorth = getRoomSlot(28, 0);
									auxIndices[(row - 1 - 5) * numCols + col] = getRoomSlot(22, 0);
									fixed = true;
								}
								else if (auxNorth == -1) {
									auxNorth = getRoomSlot(22, 0);
								}

								if (auxSouth == -1) {
									auxSouth = getRoomSlot(23, 0);
								}
							}
							
							// A south wall to the left takes corner tiles whose slot matches the
							// north frame found one row lower in the left column.
							final byte leftTile = auxIndices[col - 1 + row * numCols];
							if (AppEngine.indexOf(leftTile, southWallTiles) != -1) {
								if (auxNorth == -1) {
									final int leftFrameIndex = AppEngine.indexOf(auxIndices[col - 1 + (row + 1) * numCols], northFrameTiles);
									auxNorth = cornerTopTiles[leftFrameIndex];
									auxSouth = getRoomSlot(25, leftFrameIndex);
								}
							}
							else {
								// A curtain corner to the left builds its own five-tile run the
								// first time in a column, then only fills empty cells using the
								// corner's slot.
								int curtainIndex = AppEngine.indexOf(leftTile, curtainCornerTiles);
								if (curtainIndex != -1) {
									if (!fixed) {
										curtainIndex = 0;
										final byte tileA = getRoomSlot(33, 0);
										final byte tileB = getRoomSlot(32, 0);
										for (int j = 0; j < 5; j++) {
											auxIndices[(row - j - 1) * numCols + col] = j == 4 ? tileA : tileB;
										}

										auxNorth = getRoomSlot(31, 0);
										final int cornerIndex = (row - 1 - 5) * numCols + col;
										auxIndices[cornerIndex] = cornerTopTiles[0];
										final int diagonalIndex = cornerIndex - (numCols + 1);
										if (auxIndices[diagonalIndex] == 52)
											auxIndices[diagonalIndex] = 56;

										fixed = true;
									}
									else if (auxNorth == -1) {
										auxNorth = cornerTopTiles[curtainIndex];
									}

									if (auxSouth == -1) {
										auxSouth = getRoomSlot(25, curtainIndex);
									}
								}
							}
						}
						else if (!fixed) {
							final byte tileA = getRoomSlot(16, wallIndex);
							auxNorth = getRoomSlot(17, wallIndex);
							for (int j = 0; j < 5; j++) {
								auxIndices[(row - j - 1) * numCols + col] = j == 3 ? tileA : auxNorth;
							}

							int cornerIndex = (row - 5 - 1) * numCols + col;
							final byte leftCorner = auxIndices[cornerIndex - 1];
							if (indexOfSlot(leftCorner, 15) == -1 && leftCorner != 52) {
								auxIndices[cornerIndex] = 52;
							}
							else {
								auxIndices[cornerIndex] = 56;
							}
							auxIndices[(row - 5 - 0) * numCols + col] = getRoomSlot(15, wallIndex);
							cornerIndex--;
							if (auxIndices[cornerIndex] == 52)
								auxIndices[cornerIndex] = 48;

							int southIndex;
							if ((southIndex = AppEngine.indexOf(auxSouth, southFrameTiles)) != -1) {
								auxSouth = getRoomSlot(19, southIndex);
							}
							else if ((southIndex = AppEngine.indexOf(auxSouth, southWallTiles)) != -1) {
								auxSouth = curtainCornerTiles[southIndex];
							}

							fixed = true;
						}
						else if (auxNorth == -1) {
							auxNorth = 56;
						}
					}
					else if (!fixed) {
						final byte tileA = getRoomSlot(10, frameIndex);
						auxNorth = getRoomSlot(11, frameIndex);
						for (int j = 0; j < 5; j++) {
							auxIndices[(row - j) * numCols + col] = j == 4 ? tileA : auxNorth;
						}

						auxIndices[(row - 5 - 1) * numCols + col] = 52;
						final int capIndex = (row - 5 - 0) * numCols + col;
						auxIndices[capIndex] = getRoomSlot(9, frameIndex);

						if (auxIndices[capIndex - 1] == 52)
							auxIndices[capIndex - 1] = 48;

						int southIndex;
						if ((southIndex = AppEngine.indexOf(auxSouth, northFrameTiles)) != -1) {
							auxSouth = getRoomSlot(13, southIndex);
						}
						else if ((southIndex = AppEngine.indexOf(auxSouth, northWallTiles)) != -1) {
							auxSouth = getRoomSlot(27, southIndex);
						}

						fixed = true;
					}
					else if (auxNorth == -1) {
						auxNorth = 48;
					}
				}

				// Only these four cells are written back, so direct array writes made above this
				// row in the branches survive.
				mainIndices[index] = mainNorth;
				mainIndices[belowIndex] = mainSouth;
				auxIndices[index] = auxNorth;
				auxIndices[belowIndex] = auxSouth;
			}
		}
	}

	/**
	 * Converts a window cell to a grid cell by adding the search origin before testing the blocked
	 * bit.
	 */
	private boolean isWalkableOffset(final int x, final int y)
	{
		return isPassable(pathOriginX + x, pathOriginY + y);
	}
	
	/**
	 * Marks cells under the overlay's rim and wall pieces as blocked, after recording earlier
	 * blocks as 0x40.
	 */
	private void applyEdgeShading()
	{
		TileLayer grid = auxGrid;
		byte[] auxIndices = grid.getTileIndices();
		int numCols = grid.getColumns();
		int numRows = grid.getRows();
		
		// The 0x40 copy is taken before this method blocks anything, so it holds only the room
		// borders and outline written earlier; the cells blocked below get 0x80 without 0x40.
		final byte[] flags = this.tileFlags;
		for (int i = 0; i < tileFlags.length; i++) {
			if ((flags[i] & 0x80) != 0) {
				flags[i] |= 0x40;
			}
		}

		// Overlay cells on the layer's rim or holding a tile from any of the listed wall and frame
		// rows block the grid cell under them.
		for (int col = 0; col < numCols; col++) {
			for (int row = 0; row < numRows; row++) {
				final byte tile = auxIndices[row * numCols + col];
				final boolean onEdge = col == 0 || 
									   col == numCols - 1 || 
									   row == 0 || 
									   row == numRows - 1 || 
					    			   indexOfSlot(tile, 11) != -1 || 
					    			   indexOfSlot(tile, 17) != -1 || 
					    			   indexOfSlot(tile, 31) != -1 || 
					    			   indexOfSlot(tile, 32) != -1 || 
					    			   indexOfSlot(tile, 33) != -1 || 
					    			   indexOfSlot(tile, 8) != -1 || 
					    			   indexOfSlot(tile, 10) != -1 || 
					    			   indexOfSlot(tile, 9) != -1 || 
					    			   indexOfSlot(tile, 14) != -1 || 
					    			   indexOfSlot(tile, 16) != -1 || 
					    			   indexOfSlot(tile, 15) != -1;

				if (onEdge) {
					// A tile position goes to fixed-point screen coordinates through the layer,
					// then through the inverse projection to world coordinates and down to a grid
					// cell.
					final int fixedX = grid.toFixed20(col);
					final int fixedY = grid.toFixed19(row);
					final int worldX = screenToGridX(fixedX, fixedY);
					final int worldY = screenToGridY(fixedX, fixedY);
					setTileFlags(toGridColumn(worldX), toGridRow(worldY), 0xff, 0x80);
				}
			}
		}
	}

	/**
	 * Counts a window cell as unusable when it lies outside the 32 by 32 window, is blocked on the
	 * flag grid, or is already closed.
	 */
	private boolean isClosedOrBlocked(int x, int y)
	{
		boolean result = true;
		if (x >= 0 && y >= 0 && x < GRID_SIZE && y < GRID_SIZE) {
			if (isWalkableOffset(x, y)) {
				final int key = y << CELL_SHIFT | x;
				for (int k = 0; k < closedCount; k++) {
					if (key == closedList[k])
						return true;

				}
				result = false;
			}
		}
		
		return result;
	}

	/**
	 * Opens the flag grid only where the base layer holds tiles from row 34 and around them; used
	 * by initLayout.
	 */
	private void buildTileShading()
	{
		final TileLayer mainGrid = this.mainGrid;
		final byte[] mainTiles = mainGrid.getTileIndices();
		final int numCols = mainGrid.getColumns();
		final int numRows = mainGrid.getRows();
		final byte[] blockedTiles = getTileRow(34);
		// Every cell starts blocked.
		AppEngine.fillBytes(this.tileFlags, 0x80);
		for (int col = 0; col < numCols; col++) {
			for (int row = 0; row < numRows; row++) {
				final int tileIndex = row * numCols + col;
				if (AppEngine.indexOf(mainTiles[tileIndex], blockedTiles) != -1) {
					final int fixedX = mainGrid.toFixed20(col);
					final int fixedY = mainGrid.toFixed19(row);
					final int worldX = screenToGridX(fixedX, fixedY);
					final int worldY = screenToGridY(fixedX, fixedY);
					final int gridCol = toGridColumn(worldX);
					final int gridRow = toGridRow(worldY);
					// The centre cell loses 0x80 and gains 0x20; its neighbours gain 0x10 but stay
					// blocked until the pass below.
					setTileFlags(gridCol, gridRow, 0xffffff7f, 0x20);
					setTileFlags(gridCol + 1, gridRow, 255, 0x10);
					setTileFlags(gridCol - 1, gridRow, 255, 0x10);
					setTileFlags(gridCol, gridRow + 1, 255, 0x10);
					setTileFlags(gridCol, gridRow - 1, 255, 0x10);
				}
			}
		}
		
		// Resolve the marks: 0x20 removes 0x10, and 0x10 removes the block. A neighbour-only cell
		// at 0x90 ends as 0x10 and passable; a centre that is also a neighbour, 0x30, ends as
		// 0x20.
		final byte[] flags = this.tileFlags;
		for (int i = 0; i < flags.length; i++) {
			final byte flag = flags[i];
			int andMask = 0xff;
			if ((flag & 0x20) != 0) {
				andMask = 0xef;
			}
	
			if ((flag & 0x10) != 0) {
				andMask &= 0x7f;
			}
	
			flags[i] = (byte)(flag & andMask);
		}
	}

	/**
	 * Bubble sort of the scene's object array in place, at most one pass per object and stopping
	 * early after a pass without a swap; the projected pixel X decides which pair of screen values
	 * is compared.
	 */
	private void sortByDepth()
	{
		HouseObject[] objects = game.getGameScreen().getObjects();
		for (int i = 0; i < objects.length; i++) {
			boolean swapped = false;
			for (int k = 1; k < objects.length; k++) {
				HouseObject lower = objects[k];
				HouseObject upper = objects[k - 1];
				if (isoToPixelX(lower.getPosX(), lower.getPosY()) < isoToPixelX(upper.getPosX(), upper.getPosY())) {
					if (lower.getScreenY() < upper.getScreenX()) {
						objects[k - 1] = lower;
						objects[k] = upper;
						swapped = true;
					}
				}
				else if (lower.getScreenX() < upper.getScreenY()) {
					objects[k - 1] = lower;
					objects[k] = upper;
					swapped = true;
				}
			}
			
			if (!swapped)
				break;
		}
	}

	private void updateVisibility()
	{
		// Create a bounding box around the play area, with some room around the edges.
		HouseObject[] objects = game.getGameScreen().getObjects();
		// The box reaches 50 px left and right of the play area, 20 px above and 60 px below; the
		// locked flag set here is what renderObjects tests before drawing.
		int areaMinX = areaX - 50;
		int areaMinY = areaY - 20;
		int areaMaxX = areaX + areaWidth + 50;
		int areaMaxY = areaY + areaHeight + 60;
		// isoToPixelX already adds the projection origin; getCenterX then shifts by the play
		// area's centre less the scroll offset.
		int offX = getCenterX();
		int offY = getCenterY();
		for (int k = 0; k < objects.length; k++) {
			HouseObject obj = objects[k];
			int x = isoToPixelX(obj.getPosX(), obj.getPosY()) + offX;
			int y = isoToPixelY(obj.getPosX(), obj.getPosY()) + offY;
			
			// Only objects inside the box are rendered.
			obj.setLocked(x >= areaMinX && 
						  x <= areaMaxX && 
						  y >= areaMinY && 
						  y <= areaMaxY);
		}
	}
	
	/**
	 * isAllowedAtStage rejects a type whose flags share a bit with this mask, so the final tier's
	 * 0 allows every type. An unknown tier fails the check and then falls through to the start
	 * value.
	 */
	private int getStageMask()
	{
		int result;
		switch (game.getSimAgent().getCareerTier())
		{
			default:
				AppEngine.checkCondition(false, "invalid furniture stage");
			case STAGE_START:
				result = 805306368;
				break;
			case STAGE_MIDDLE:
				result = 536870912;
				break;
			case STAGE_FINAL:
				result = 0;
				break;
		}
		
		return result;
	}

	private void loadColorPatches()
	{
		ImageLoader file = game.getLoader();
		try {
			// Resource 74 holds a byte count of patches, each a byte length and that many ints,
			// then a byte count of tables, each a byte length and raw bytes; counts are signed
			// bytes.
			DataInputStream in = new DataInputStream(file.openResource(74));
			int numPatches = in.readByte();
			int[][] patches = new int[numPatches][];
	
			for (int i = 0; i < numPatches; i++) {
				// Load the colors of this patch.
				int[] buffer = new int[in.readByte()];
				for (int k = 0; k < buffer.length; k++)
					buffer[k] = 0xff000000 | in.readInt();
				
				patches[i] = buffer;
			}
			
			int numPaletteDefs = in.readByte();
			byte[][] palettes = new byte[numPaletteDefs][];
			for (int i = 0; i < numPaletteDefs; i++) {
				// Load the palette colors for this patch color set.
				int paletteSize = in.readByte();
				byte[] palette = new byte[paletteSize];
				in.readFully(palette);
				palettes[i] = palette;
			}
	
			in.close();
			// Fields are set only after the whole resource is read, so a failed read leaves them
			// as they were.
			patchColors = patches;
			patchData = palettes;
		}
		catch (IOException e) {
			return;
		}
	}
	
	/**
	 * Allocates the search arrays once; the null test on openList makes repeat calls do nothing.
	 * Each list holds up to 1024 cells, the window's size.
	 */
	private void initPathfinding()
	{
		if (openList == null) {
			openList = new short[GRID_SIZE * GRID_SIZE];
			openCount = 0;
			closedList = new short[GRID_SIZE * GRID_SIZE];
			closedCount = 0;
			parents = new short[GRID_SIZE][];
			for (int i = 0; i < parents.length; i++) {
				parents[i] = new short[GRID_SIZE];
			}
	
			gCosts = new int[GRID_SIZE][];
			for (int i = 0; i < gCosts.length; i++) {
				gCosts[i] = new int[GRID_SIZE];
			}
	
			fCosts = new int[GRID_SIZE][];
			for (int i = 0; i < fCosts.length; i++) {
				fCosts[i] = new int[GRID_SIZE];
			}
	
			hCosts = new int[GRID_SIZE][];
			for (int i = 0; i < hCosts.length; i++) {
				hCosts[i] = new int[GRID_SIZE];
			}
	
			pathBuffer = new short[256];
			avoidCount = 0;
			avoidTiles = new int[2 * AVOID_MAX];
		}
	}
	
	/**
	 * Returns the open-list position, not the cell, with the lowest F, or -1 when the list is
	 * empty; the strict test keeps the earlier entry on ties.
	 */
	private int findLowestFIndex()
	{
		int lowest = Integer.MAX_VALUE;
		int index = -1;
		for (int k = 0; k < openCount; k++) {
			int x = openList[k] & 255;
			int y = (openList[k] & 65280) >> 8;
			AppEngine.checkCondition(x >= 0 && y >= 0 && 
							   x < GRID_SIZE && y < GRID_SIZE, 
							   "pathFindLowestF: open tile rx, ry off pathfind");
			if (lowest > fCosts[x][y]) {
				lowest = fCosts[x][y];
				index = k;
			}
		}
		return index;
	}

	/**
	 * Clears both lists and zeroes the per-cell arrays, so every parent reads as cell (0,0) until
	 * set.
	 */
	private void resetPathfinding()
	{
		closedCount = 0;
		openCount = 0;
		AppEngine.fillShortRows(parents, 0);
		AppEngine.fillIntRows(gCosts, 0);
		AppEngine.fillIntRows(fCosts, 0);
		AppEngine.fillIntRows(hCosts, 0);
	}
	
	/**
	 * Builds the base and overlay layers for a style: marks rooms and doorways on the flag grid,
	 * draws room blocks and doorway strips, then joins overlay pieces and adds edge blocks.
	 */
	private void buildTileLayers(int tileSet)
	{
		AppEngine game = this.game;
		// Both layers are made once and reused for each style; clearGrids drops them so the next
		// call creates new ones.
		if (mainGrid == null) {
			Drawable sprite = game.getLoader().loadImage(13);
			TileLayer grid = new TileLayer(64, 64, sprite);
			grid.setBounds(areaX, areaY, areaWidth, areaHeight);
			grid.setBuffered(true);
			mainGrid = grid;
		}
		
		if (auxGrid == null) {
			Drawable sprite = game.getLoader().loadImage(15);
			TileLayer grid = new TileLayer(64, 64, sprite);
			auxGrid = grid;
			grid.setBounds(areaX, areaY, areaWidth, areaHeight);
			mainGrid.setOverlay(grid);
		}
		
		// All tables below are the chosen style's own arrays; the door lengths are changed in
		// place.
		byte[] roomXs = roomXsByStyle[tileSet];
		byte[] roomYs = roomYsByStyle[tileSet];
		byte[] roomWidths = roomWidthsByStyle[tileSet];
		byte[] roomHeights = roomHeightsByStyle[tileSet];
		byte[] roomWallStyles = roomWallsByStyle[tileSet];
		byte[] roomTrimStyles = roomTrimsByStyle[tileSet];
		byte[] doorXs = doorXsByStyle[tileSet];
		byte[] doorYs = doorYsByStyle[tileSet];
		byte[] doorLengths = doorLengthsByStyle[tileSet];
		int numRooms = roomXs.length;
		int numDoors = doorXs.length;
		
		// Mark each room's tiles with its number and block the tiles around it.
		for (int i = 0; i < numRooms; i++) {
			byte roomX = roomXs[i];
			byte roomY = roomYs[i];
			byte roomWidth = roomWidths[i];
			byte roomHeight = roomHeights[i];
			// Room cells get their number plus one with 0x10, and the one-cell ring around the
			// room is blocked; later rooms overwrite overlaps. A 2 by 2 room at (0,0) fills
			// columns and rows 0 to 1, blocks rows -1 and 2 from column -1 to 2, and columns -1
			// and 2 in rows 0 to 1.
			fillRect(roomX, roomY, roomWidth, roomHeight, 255, i + 1 | 0x10);
			fillRect(roomX - 1, roomY - 1, roomWidth + 2, 1, 255, 128);
			fillRect(roomX - 1, roomY + roomHeight, roomWidth + 2, 1, 255, 128);
			fillRect(roomX - 1, roomY, 1, roomHeight, 255, 128);
			fillRect(roomX + roomWidth, roomY, 1, roomHeight, 255, 128);
		}
		
		// Open the doorways; a negative length marks a doorway running along Y.
		for (int i = 0; i < numDoors; i++) {
			byte doorX = doorXs[i];
			byte doorY = doorYs[i];
			// If the cell left of the doorway's start is blocked, the doorway runs along X;
			// otherwise along Y and the stored length turns negative. -129 is ~0x80 as an int, so
			// only the blocked bit clears and room numbers stay.
			int length = Math.abs(doorLengths[i]);
			if ((getTileFlags(doorX - 1, doorY) & 0x80) != 0) {
				fillRect(doorX, doorY, length, 1, -129, 0);
			}
			else {
				fillRect(doorX, doorY, 1, length, -129, 0);
				doorLengths[i] = (byte) -length;
			}
		}
		
		// Base tiles start as 16 and the overlay as -1 before rooms and doors are drawn over them.
		AppEngine.fillBytes(mainGrid.getTileIndices(), 16);
		AppEngine.fillBytes(auxGrid.getTileIndices(), -1);
		int centerX = this.gridCenterX;
		for (int i = 0; i < numRooms; i++) {
			// Room columns are shifted by gridCenterX (32) before the isometric mapping; rows go
			// through unchanged.
			drawWallBlock(centerX + roomXs[i], 0 + roomYs[i], roomWidths[i], roomHeights[i], roomWallStyles[i], roomTrimStyles[i]);
		}
		
		for (int i = 0; i < numDoors; i++) {
			byte doorX = doorXs[i];
			byte doorY = doorYs[i];
			byte doorLength = doorLengths[i];
			int flagsA;
			int flagsB;
			// The rooms on each side are read from the cells across the doorway, perpendicular to
			// its run.
			if (doorLength > 0) {
				flagsA = getTileFlags(doorX, doorY - 1);
				flagsB = getTileFlags(doorX, doorY + 1);
			}
			else {
				flagsA = getTileFlags(doorX - 1, doorY);
				flagsB = getTileFlags(doorX + 1, doorY);
			}
			
			// The low bits hold the room number, zero outside any room.
			int roomA = (flagsA & 0xf) - 1;
			int roomB = (flagsB & 0xf) - 1;
			// A side outside any room gets wall style 3 and trim 0.
			byte styleA = roomA == -1 ? (byte) 3 : roomWallStyles[roomA];
			byte styleB = roomB == -1 ? (byte) 3 : roomWallStyles[roomB];
			byte trimB = roomB == -1 ? (byte) 0 : roomTrimStyles[roomB];
			drawTileStrip(centerX + doorX, doorY + 0, Math.abs(doorLength), styleA, styleB, trimB, doorLength < 0 ? 2 : 1);
		}
		
		// Overlay joins are fixed only after every room and doorway is drawn, and edge shading
		// runs last so its 0x40 copy sees the room blocks.
		fixTilePatterns();
		applyEdgeShading();
		mainGrid.invalidate();
	}
	
	/**
	 * Blocks the grid cells under the rim of a lot's base layer and under its marker tiles.
	 */
	private void buildOutline(int mapId)
	{
		// Map 52 uses tile row 36 as markers, any other map row 35.
		final int edgeTileCode = mapId == 52 ? 36 : 35;
		byte[] edgeTiles = getTileRow(edgeTileCode);
		TileLayer grid = mainGrid;
		byte[] tileIndices = grid.getTileIndices();
		int numCols = grid.getColumns();
		int numRows = grid.getRows();
		for (int col = 0; col < numCols; col++) {
			for (int row = 0; row < numRows; row++) {
				final boolean isMarker = AppEngine.indexOf(tileIndices[row * numCols + col], edgeTiles) != -1;
				// A right-rim cell that is not a marker is mapped from one column further right.
				if (col == 0 || col == numCols - 1 || row == 0 || row == numRows - 1 || isMarker) {
					final int fixedX = grid.toFixed20(!isMarker && col == numCols - 1 ? col + 1 : col);
					final int fixedY = grid.toFixed19(row);
					final int worldX = screenToGridX(fixedX, fixedY);
					final int worldY = screenToGridY(fixedX, fixedY);
					setTileFlags(toGridColumn(worldX), toGridRow(worldY), 0xff, 0x80);
				}
			}
		}
	}
	
	private final byte[] getTileRow(int row)
	{
		return tileRows[row];
	}
	
	/**
	 * Maps each known shop type to one item-flag bit; an unknown type fails the check and falls
	 * through to the bit for 112.
	 */
	private int getShopItemMask(int shopType)
	{
		int result;
		switch (shopType)
		{
			case 111:
				result = 32768;
				break;
			default:
				AppEngine.checkCondition(false, "unknown shop item");
			case 112:
				result = 4096;
				break;
			case 114:
				result = 8192;
				break;
			case 115:
				result = 16384;
				break;
		}
		
		return result;
	}
	
	/**
	 * Moves the cell at an open-list position to the closed list, shifting later open entries down
	 * to keep the list dense.
	 */
	private void closeOpenNode(int index)
	{
		closedList[closedCount] = openList[index];
		closedCount++;
		
		// Shuffle all open nodes down to close the hole left by the now-closed node.
		for (int i = index; i < openCount - 1; i++) {
			openList[i] = openList[i + 1];
		}
		openCount--;
	}

	/**
	 * Draws a doorway into the overlay: dir bit 0 (a positive length from buildTileLayers) takes
	 * the first branch, otherwise the second; both clear wall tiles along the doorway and cap the
	 * ends with corner and frame tiles from the trim rows.
	 */
	private void drawTileStrip(final int x, final int y, final int length, final int styleA, final int styleB, final int trimStyle, final int dir)
	{
		final int width = mainGrid.getColumns();
		byte[] gridIndices = auxGrid.getTileIndices();
		// The start cell uses toGridX for the column and sumCoords for the row, as drawWallBlock
		// does.
		int mainCornerX = toGridX(x, y);
		int mainCornerY = sumCoords(x, y);
		if (((dir & 0x01) != 0 ? 1 : 0) != 0) {
			// Calculate the tile positions.
			mainCornerX--;
			byte topLeftTile = getRoomSlot(24, trimStyle);
			byte bottomLeftTile = getRoomSlot(25, trimStyle);
			byte wallTile = getRoomSlot(7, styleA);
	
			// Calculate the first tile to overwrite.
			int index = mainCornerY * width + mainCornerX;
			gridIndices[index] = topLeftTile;
			gridIndices[index + width] = bottomLeftTile;
			gridIndices[index + width + width] = wallTile;
			
			// Overwrite all the other tiles.
			for (int i = 0; i < length; i++) {
				mainCornerX++;
				mainCornerY++;
				gridIndices[mainCornerY * width + mainCornerX] = -1;
				gridIndices[mainCornerY * width + width + mainCornerX] = -1;
				gridIndices[mainCornerY * width + width + width + mainCornerX] = wallTile;
			}
			
			mainCornerY++;
			index = mainCornerX + 1 + mainCornerY * width;
			gridIndices[index] = 52;
			// The far end gets frame tiles only where the overlay is still empty, so existing
			// walls stay.
			if (gridIndices[index + width] == -1) {
				gridIndices[index + width] = getRoomSlot(14, trimStyle);
				gridIndices[index + width + width] = getRoomSlot(18, trimStyle);
			}
		}
		else {
			// Calculate the tile positions.
			mainCornerX -= 2;
			mainCornerY += 2;
			byte topLeftTile = getRoomSlot(22, trimStyle);
			byte bottomLeftTile = getRoomSlot(23, trimStyle);
			byte wallTile = getRoomSlot(6, styleA);

			// Calculate the first tile to overwrite.
			int index = (mainCornerY + 0) * width + mainCornerX;
			gridIndices[index] = 52;
			if (gridIndices[index + width] == -1) {
				gridIndices[index + width] = getRoomSlot(8, trimStyle);
				gridIndices[index + width + width] = getRoomSlot(12, trimStyle);
			}
			
			// Overwrite all the other tiles.
			for (int i = 0; i < length; i++) {
				mainCornerX++;
				mainCornerY--;
				gridIndices[(mainCornerY + 0) * width + mainCornerX] = -1;
				gridIndices[(mainCornerY + 0) * width + width + mainCornerX] = -1;
				gridIndices[(mainCornerY + 0) * width + width + width + mainCornerX] = wallTile;
			}
			
			mainCornerY--;
			index = mainCornerX + 1 + (mainCornerY + 0) * width;
			gridIndices[index] = topLeftTile;
			gridIndices[index + width] = bottomLeftTile;
			gridIndices[index + width + width] = wallTile;
		}
	}
	
	/**
	 * Paints a diagonal band of edge tiles into the base layer from the bottom row and blocks the
	 * grid cell under each tile.
	 */
	private void drawEdgeRow(final int axis, final byte[] edgeTiles)
	{
		TileLayer grid = mainGrid;
		byte[] tileIndices = grid.getTileIndices();
		int numCols = grid.getColumns();
		int numRows = grid.getRows();
		
		// Axis 0 starts at column numCols - (length - 1) and walks right; axis 1 starts at length
		// - 2 and walks left. Each step rises one row and paints as many edge tiles as fit above
		// the bottom, so the first step paints one tile and the next two. An empty edge puts the
		// start outside the layer, so nothing runs.
		int startColumn = numCols - (edgeTiles.length - 1);
		int startRow = numRows - 1;
		int increment;
		if (axis == 1) {
			startColumn = edgeTiles.length - 1;
			startColumn--;
			increment = -1;
		}
		else {
			increment = 1;
		}

		final byte[] edge1 = getTileRow(2);
		final byte[] edge2 = getTileRow(3);
		while (startColumn >= 0 && startColumn < numCols) {
			for (int k = 0; startRow + k < numRows && k < edgeTiles.length; k++) {
				byte tile = edgeTiles[k];
				// On even columns, tiles found in row 2 are swapped for the tile in the same slot
				// of row 3.
				if ((startColumn & 0x01) == 0) {
					int tileIndex = AppEngine.indexOf(tile, edge1);
					if (tileIndex != -1) {
						tile = edge2[tileIndex];
					}
				}
				
				// Add the edge tile.
				int paintY = startRow + k;
				tileIndices[paintY * numCols + startColumn] = tile;

				// Block the house tile under it.
				final int fixedX = grid.toFixed20(startColumn);
				final int fixedY = grid.toFixed19(paintY);
				final int worldX = screenToGridX(fixedX, fixedY);
				final int worldY = screenToGridY(fixedX, fixedY);
				int houseCol = toGridColumn(worldX);
				int houseRow = toGridRow(worldY);
				setTileFlags(houseCol, houseRow, 255, 128);
			}
			
			startColumn += increment;
			startRow--;
		}
	}

	private static final void trace(String msg)
	{
		
	}
	
	private static final short readShort(DataInputStream in) throws IOException
	{
		return in.readShort();
	}
	
	/**
	 * Draws one room block: floor into the base layer and wall and frame pieces into the overlay,
	 * following the diamond of a width by height room.
	 */
	private void drawWallBlock(final int x, final int y, final int width, final int height, final int wallStyle, final int trimStyle)
	{
		final TileLayer mainGrid = this.mainGrid;
		final byte[] mainIndices = mainGrid.getTileIndices();
		final byte[] auxIndices = auxGrid.getTileIndices();
		final int numCols = mainGrid.getColumns();
		final int mainTileX = toGridX(x, y);
		final int mainTileY = sumCoords(x, y);
		// topRow moves up one row per column while k is below height - 1, holds once, then moves
		// down; bottomRow moves down while k is below width - 1, holds, then moves up. For width 2
		// and height 1, topRow holds, drops, drops while bottomRow drops, holds, rises.
		final int isoWidth = width + height;
		final byte floorTile = getRoomSlot(5, wallStyle);
		final byte topWallTile = getRoomSlot(12, trimStyle);
		final byte topFrameTile = getRoomSlot(18, trimStyle);
		final byte sideWallTile = getRoomSlot(8, trimStyle);
		final byte sideFrameTile = getRoomSlot(14, trimStyle);
		int topRow = mainTileY + height;
		int column = mainTileX - height;
		int bottomRow = topRow + 1;
		for (int k = 0; k < isoWidth; k++) {
			boolean southSide = k < height;
			boolean eastSide = k < width;
			// The two cells above the top edge get wall tiles in the first height columns and
			// frame tiles after; the cell under the bottom edge gets 56 in the first width columns
			// and 48 after.
			auxIndices[(topRow - 0) * numCols + column] = southSide ? topWallTile 
					: topFrameTile;
			auxIndices[(topRow - 1) * numCols + column] = southSide ? sideWallTile 
					: sideFrameTile;
			auxIndices[(bottomRow + 0) * numCols + column] = eastSide ? (byte) 56 
					: (byte) 48;

			// Fill the floor under this column.
			final int floorLength = bottomRow - topRow + 2;
			for (int i = 0; i < floorLength; i++) {
				mainIndices[(topRow + i) * numCols + column] = floorTile;
			}
			
			// Cap both ends of the block.
			if (k == 0) {
				auxIndices[column - 1 + (topRow + 0) * numCols] = getRoomSlot(20, trimStyle);
			}
			else if (k == isoWidth - 1) {
				auxIndices[column + 1 + (topRow + 0) * numCols] = getRoomSlot(21, trimStyle);
			}
			
			column++;
			if (k != width - 1) {
				bottomRow += eastSide ? 1 : -1;
			}
			
			if (k != height - 1) {
				topRow += southSide ? -1 : 1;
			}
		}
	}
	
	private void traceEvent(String msg)
	{
		
	}
	
	/**
	 * Turns the base layer's animation entries into scene actors at world positions.
	 */
	private void placeObjects(boolean snapToGrid)
	{
		GameScreen dialog = game.getGameScreen();
		TileLayer grid = mainGrid;
		
		// Place all the sprite animations.
		int numAnims = grid.getAnimationCount();
		// Entries are triples of id, pixel X and pixel Y; the pixels go to 16.16, then through the
		// inverse projection to world coordinates. Snapping moves each point to the centre of its
		// grid cell.
		short[] animData = grid.getAnimationData();
		for (int index = 0; index < numAnims; index++) {
			int offset = index * 3;
			short id = animData[offset + 0];
			int x = animData[offset + 1] << 16;
			int y = animData[offset + 2] << 16;
			int worldX = screenToGridX(x, y);
			int worldY = screenToGridY(x, y);
			if (snapToGrid) {
				worldX = toWorldX(toGridColumn(worldX));
				worldY = toWorldY(toGridRow(worldY));
			}
			
			dialog.createActor(id, worldX, worldY, 0, -1);
		}
		
		// Place all the object animations.
		numAnims = grid.getAlternateCount();
		animData = grid.getAlternateData();
		for (int index = 0; index < numAnims; index++) {
			int offset = index * 3;
			short id = animData[offset + 0];
			int x = animData[offset + 1] << 16;
			int y = animData[offset + 2] << 16;
			int world_x = screenToGridX(x, y);
			int world_y = screenToGridY(x, y);
			if (snapToGrid) {
				world_x = toWorldX(toGridColumn(world_x));
				world_y = toWorldY(toGridRow(world_y));
			}
			
			// Alternate entries become actor 98 playing the stored animation; ids 169 to 173 get
			// an offset of -50 and 150 to 153 an offset of -18.
			HouseObject obj = dialog.createActor(98, world_x, world_y, 0, -1);
			obj.playAnim(id);
			
			if (id == 169 || 
				id == 170 || 
				id == 171 || 
				id == 172 || 
				id == 173) {
				obj.setOffset(-50);
			}
			else if (id == 150 || 
					 id == 151 || 
					 id == 152 || 
					 id == 153) {
				obj.setOffset(-18);
			}
		}
	}
	
	private static final short readShortValue(DataInputStream in) throws IOException
	{
		return in.readShort();
	}
	
	private void renderTo(Graphics g)
	{
		TileLayer grid = mainGrid;
		
		// Clip to the play area while rendering.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		// The caller's clip is read first and restored after the objects are drawn, so callers
		// keep their own clip.
		g.setClip(areaX, areaY, areaWidth, areaHeight);
		
		// Render the tile layer.
		grid.setPosX(getRenderOffsetX() - ((areaWidth >> 1) << 16));
		// Both layer coordinates are the scroll offset less half the play area, all in 16.16.
		grid.setPosY(getRenderOffsetY() - ((areaHeight >> 1) << 16));
		grid.paint(g);
		
		// Render the objects, only if they are visible.
		renderObjects(g);
		
		// Restore the clip that was set before the rendering.
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	private void renderObjects(Graphics g)
	{
		// Sort and prepare the objects.
		sortByDepth();
		// Objects draw in array order, so the sort sets draw order; updateVisibility then sets the
		// locked flag checked below.
		updateVisibility();
		
		// Render the visible objects.
		for (HouseObject obj : game.getGameScreen().getObjects()) {
			AppEngine.checkCondition(obj != null, "null object in render");
			// Objects with state flag 0x2000 are skipped even inside the box.
			if (obj.isLocked() && !obj.hasStateFlag(0x2000)) {
				obj.draw(g);
			}
		}
	}
	
	/**
	 * Writes (old & and_mask) | flags to one cell given in signed grid coordinates, ignoring cells
	 * outside the 64 by 64 grid, unlike fillRect.
	 */
	private void setTileFlags(int x, int y, int and_mask, int flags)
	{
		x += gridCenterX;
		y += gridCenterY;
		if (x >= 0 && x < gridWidth && y >= 0 && y < gridHeight) {
			byte[] tiles = tileFlags;
			int index = x + y * gridWidth;
			tiles[index] = (byte)((tiles[index] & and_mask) | flags);
		}
	}
	
	/**
	 * Draws inner walls into the base layer around a width by height block, with one extra column
	 * each side, using fixed tile numbers and random variants.
	 */
	private void drawRoomWalls(final int cx, final int cy, final int width, final int height)
	{
		final AppEngine game = this.game;
		final byte[] tiles = mainGrid.getTileIndices();
		final int numCols = mainGrid.getColumns();
		final int mainTileX = toGridX(cx, cy);
		final int mainTileY = sumCoords(cx, cy);
		final int length = width + height + 2;
		
		// Calculate the corner offset coordinate.
		int column = mainTileX - height - 1;
		int bottomRow = mainTileY + height + 1;
		
		// The corner tiles left of the first column are placed before the loop.
		tiles[column - 1 + (bottomRow - 2) * numCols] = 4;
		tiles[column - 1 + (bottomRow - 1) * numCols] = 12;
		tiles[column - 1 + bottomRow * numCols] = 13;
		tiles[column - 1 + (bottomRow + 1) * numCols] = 21;
		tiles[column - 2 + (bottomRow - 1) * numCols] = 4;
		tiles[column - 2 + bottomRow * numCols] = 21;

		int topRow = bottomRow;
		for (int i = 0; i < length; i++) {
			final boolean northOpened = i < height + 1;
			final boolean eastOpened = i < width + 1;
			
			// Add the floor texture.
			final int floorLength = bottomRow - topRow;
			// floorLength is the gap between the two edges, zero on the first column where both
			// start on the same row.
			for (int k = 0; k < floorLength; k++)
				tiles[(topRow + k) * numCols + column] = game.getRandomPercent() < 50 ? (byte) 6 : (byte) 7;

			// Add the side tile textures.
			tiles[(topRow - 1) * numCols + column] = northOpened ? (byte) 22 : (byte) 23;
			tiles[(topRow - 3) * numCols + column] = northOpened ? (byte) 4 : (byte) 5;
			tiles[bottomRow * numCols + column] = eastOpened ? (byte) 15 : (byte) 14;
			tiles[(bottomRow + 2) * numCols + column] = eastOpened ? (byte) 21 : (byte) 20;
			final int tileCode = game.getRandomPercent() < 50 ? 12 : 13;
			tiles[(topRow - 2) * numCols + column] = (byte)tileCode;
			tiles[(bottomRow + 1) * numCols + column] = (byte)tileCode;
			
			// Calculate the offset coordinate.
			if (i != width)
				bottomRow += eastOpened ? 1 : -1;
			
			// topRow moves up while i is below height, holds at i equal to height, then moves
			// down; bottomRow mirrors this with width.
			if (i != height)
				topRow += northOpened ? -1 : 1;
			
			column++;
		}
		
		// Add the caps for the tile textures.
		tiles[(topRow - 3) * numCols + column] = 5;
		tiles[(topRow - 2) * numCols + column] = 12;
		tiles[(topRow - 1) * numCols + column] = 13;
		tiles[topRow * numCols + column] = 20;
		tiles[column + 1 + (topRow - 2) * numCols] = 5;
		tiles[column + 1 + numCols * (topRow - 1)] = 20;
	}

	/**
	 * Records (cx, cy) as the parent of window cell (rx, ry).
	 */
	private void setPathParent(final int rx, final int ry, final int cx, final int cy)
	{
		// The packed value is row shifted left CELL_SHIFT plus column, so parent (3,5) packs to 5
		// << 8 | 3 = 1283.
		AppEngine.checkCondition(rx >= 0 && ry >= 0 && rx < GRID_SIZE && ry < GRID_SIZE, 
						   "pathSetParent: rx, ry off pathfind");
		
		// Pack the two coordinates into a shortened integer.
		parents[rx][ry] = (short)((cy << CELL_SHIFT) | cx);
	}
	
	/**
	 * True when reaching (rx, ry) from (cx, cy) would cost less than its stored G: the new
	 * parent's G plus the entered tile's cost. The turn penalty that updateGCost may add is not
	 * counted here.
	 */
	private boolean isBetterGCost(final int rx, final int ry, final int cx, final int cy)
	{
		AppEngine.checkCondition(rx >= 0 && ry >= 0 && rx < GRID_SIZE && ry < GRID_SIZE && 
						   cx >= 0 && cy >= 0 && cx < GRID_SIZE && cy < GRID_SIZE, 
						   "pathBetterGCost: (rx, ry) or (cx, cy) off pathfind");
		final int rxGCost = gCosts[rx][ry];
		final int cxGCost = gCosts[cx][cy] + getTileCost(rx, ry);
		return cxGCost < rxGCost;
	}
	
	private final byte getRoomSlot(int code, int slot)
	{
		// code picks the tile row and slot the entry in it, such as a room's wall style.
		return tileRows[code][slot];
	}
	
	private final int indexOfSlot(int code, int slot)
	{
		// Despite the parameter names, code is the tile value searched for and slot picks the tile
		// row; -1 means the tile is not in that row.
		return AppEngine.indexOf(code, tileRows[slot]);
	}
	
	/**
	 * Returns false when the cell is already open, which findPath takes as a revisit and uses to
	 * try a cheaper parent.
	 */
	private boolean addOpen(int rx, int ry)
	{
		short value = (short)((ry << CELL_SHIFT) | rx);
		for (int k = 0; k < openCount; k++) {
			if (openList[k] == value)
				return false;
		}
		
		openList[openCount] = value;
		openCount++;
		return true;
	}
	
	/**
	 * Cost of entering a window cell. Without flag bits 1 or 2 every cell costs 15. With them a
	 * 0x20 cell costs 50, or 5 under PATH_PERFECT, a 0x10 cell costs 10, and others 15; a cell
	 * with both bits is priced as 0x20.
	 */
	private int getTileCost(int rx, int ry)
	{
		AppEngine.checkCondition(rx >= 0 && ry >= 0 && rx < GRID_SIZE && ry < GRID_SIZE, 
						   "pathTileGCost: rx, ry off pathfind");
		int cost;
		if ((pathFlags & 0x6) != 0) {
			int flags = getTileFlags(pathOriginX + rx, pathOriginY + ry);
			if ((flags & 0x20) != 0) {
				cost = (pathFlags & PATH_PERFECT) != 0 ? 5 : COST_SLOW;
			}
			else if ((flags & 0x10) != 0) {
				cost = COST_MEDIUM;
			}
			else {
				cost = COST_NORMAL;
			}
		}
		else {
			cost = COST_NORMAL;
		}
		
		return cost;
	}
	
	private void loadObjectData()
	{
		// Open the object data file.
		ImageLoader file = game.getLoader();
		// Resource 78 holds, in order: per-type records, directional anims, zone anim pairs, two
		// skipped bytes, tile rows, item records and recipe records. The reads must follow this
		// order exactly.
		try {
			DataInputStream in = new DataInputStream(file.openResource(78));
			short numObjects = in.readShort();
			byte[] categories = new byte[numObjects];
			short[] nameIds = new short[numObjects];
			short[] anims = new short[numObjects];
			int[] flags = new int[numObjects];
			short[] autonomyMasks = new short[numObjects];
			short[] prices = new short[numObjects];
			short[] sellPrices = new short[numObjects];
			byte[] footprintWidths = new byte[numObjects];
			byte[] footprintHeights = new byte[numObjects];
			short[] scores = new short[numObjects];
			short[][] animSets = new short[numObjects][];
			byte[][] spotXs = new byte[numObjects][];
			byte[][] spotYs = new byte[numObjects][];
			short[][] objectActions = new short[numObjects][];
	
			for (int index = 0; index < numObjects; index++) {
				// Load the main data of the object.
				categories[index] = in.readByte();
				nameIds[index] = readShort(in);
				anims[index] = readShort(in);
				flags[index] = in.readInt();
				autonomyMasks[index] = readShort(in);
				// An autonomy mask of -1 is stored as 0.
				if (autonomyMasks[index] == -1) {
					autonomyMasks[index] = 0;
				}
	
				prices[index] = in.readShort();
				sellPrices[index] = in.readShort();
				footprintWidths[index] = in.readByte();
				footprintHeights[index] = in.readByte();
				scores[index] = readShort(in);
				int numAnimSets = in.readByte();
				short[] objAnimSets = new short[numAnimSets];
				for (int k = 0; k < numAnimSets; k++) {
					objAnimSets[k] = in.readShort();
				}
				
				// Load the array of interaction spot coordinates.
				int numSpots = in.readByte();
				byte[] objSpotXs = new byte[numSpots];
				byte[] objSpotYs = new byte[numSpots];
				for (int k = 0; k < numSpots; k++) {
					objSpotXs[k] = in.readByte();
					objSpotYs[k] = in.readByte();
				}
				
				// Load the array of object actions
				int numActions = in.readByte();
				short[] objActions = new short[numActions];
				for (int k = 0; k < numActions; k++) {
					objActions[k] = readShort(in);
				}
				
				animSets[index] = objAnimSets;
				spotXs[index] = objSpotXs;
				spotYs[index] = objSpotYs;
				objectActions[index] = objActions;
			}
			
			// Load the table of the directional anims of all anim sets.
			int numDirectionalAnims = in.readShort() << 2;
			short[] directionalAnims = new short[numDirectionalAnims];
			for (int k = 0; k < numDirectionalAnims; k++)
				directionalAnims[k] = readShort(in);
			
			// Load the table of the anim set pairs of all zones.
			int numZones = in.readByte();
			// Each zone stores a byte count of pairs, so its array holds twice that many shorts,
			// body then overlay.
			short[][] zoneAnimSets = new short[numZones][];
			for (int i = 0; i < numZones; i++) {
				// Load the anim set pair array.
				short[] buffer = new short[in.readByte() << 1];
				for (int k = 0; k < buffer.length; k++)
					buffer[k] = in.readShort();
				
				zoneAnimSets[i] = buffer;
			}
			
			// Skip two unused bytes.
			in.readByte();
			in.readByte();
			
			// Load in all the tile data.
			int numTileRows = in.readByte();
			byte[][] tileRows = new byte[numTileRows][];
			for (int i = 0; i < numTileRows; i++) {
				// Load the tile row.
				byte[] buffer = new byte[in.readByte()];
				in.readFully(buffer);
				tileRows[i] = buffer;
			}
			
			// Load in the item data.
			int numItems = in.readByte();
			short[] itemNameIds = new short[numItems];
			short[] itemIcons = new short[numItems];
			int[] itemFlags = new int[numItems];
			short[] itemBuyPrices = new short[numItems];
			short[] itemSellPrices = new short[numItems];
			byte[] itemMaxStacks = new byte[numItems];
			for (int i = 0; i < numItems; i++) {
				// Load the data for this item.
				itemNameIds[i] = readShort(in);
				itemIcons[i] = readShort(in);
				itemFlags[i] = in.readInt();
				itemBuyPrices[i] = in.readShort();
				itemSellPrices[i] = in.readShort();
				itemMaxStacks[i] = in.readByte();
			}

			int numRecipes = in.readByte();
			byte[] results = new byte[numRecipes];
			byte[] hungers = new byte[numRecipes];
			short[][] ingredients = new short[numRecipes][];
			for (int i = 0; i < numRecipes; i++) {
				// Load the data for this recipe.
				results[i] = in.readByte();
				hungers[i] = in.readByte();
				// Ingredients are stored as single bytes and widened to shorts.
				short[] buffer = new short[in.readByte()];
				for (int k = 0; k < buffer.length; k++)
					buffer[k] = in.readByte();
				
				ingredients[i] = buffer;
			}

			// Every table is assigned only after the whole stream is read; a read error leaves
			// them all null.
			in.close();
			this.typeCategories = categories;
			this.objectNameIds = nameIds;
			this.objectAnims = anims;
			this.objectFlags = flags;
			this.autonomyMasks = autonomyMasks;
			this.objectPrices = prices;
			this.objectSellPrices = sellPrices;
			this.footprintWidths = footprintWidths;
			this.footprintHeights = footprintHeights;
			this.objectScores = scores;
			this.animSets = animSets;
			this.spotXs = spotXs;
			this.spotYs = spotYs;
			this.objectActions = objectActions;
			this.directionalAnims = directionalAnims;
			this.zoneAnimSets = zoneAnimSets;
			this.tileRows = tileRows;
			this.itemNameIds = itemNameIds;
			this.itemIcons = itemIcons;
			this.itemFlags = itemFlags;
			this.itemBuyPrices = itemBuyPrices;
			this.itemSellPrices = itemSellPrices;
			this.itemMaxStacks = itemMaxStacks;
			this.recipeResults = results;
			this.recipeHungers = hungers;
			this.recipeIngredients = ingredients;
		}
		catch (IOException e) {
			return;
		}
	}
	
	private void loadTileData()
	{
		// Open the tile data file.
		ImageLoader file = game.getLoader();
		// Resource 76 holds one record per style: a map object type, rooms, doors and default
		// objects. Wall style, trim style and facing are read as shorts and cut to bytes.
		try {
			DataInputStream in = new DataInputStream(file.openResource(76));
			byte numSets = in.readByte();
			short[] mapObjectTypes = new short[numSets];
			byte[][] roomXs = new byte[numSets][];
			byte[][] roomYs = new byte[numSets][];
			byte[][] roomWidths = new byte[numSets][];
			byte[][] roomHeights = new byte[numSets][];
			byte[][] roomWalls = new byte[numSets][];
			byte[][] roomTrims = new byte[numSets][];
			byte[][] doorXs = new byte[numSets][];
			byte[][] doorYs = new byte[numSets][];
			byte[][] doorLengths = new byte[numSets][];
			byte[][] defaultTileXs = new byte[numSets][];
			byte[][] defaultTileYs = new byte[numSets][];
			short[][] defaultObjIds = new short[numSets][];
			byte[][] defaultObjFacings = new byte[numSets][];

			for (int i = 0; i < numSets; i++) {
				// Load the main info about this tile set.
				mapObjectTypes[i] = readShortValue(in);
				byte numRooms = in.readByte();
				byte[] roomX = new byte[numRooms];
				byte[] roomY = new byte[numRooms];
				byte[] roomWidth = new byte[numRooms];
				byte[] roomHeight = new byte[numRooms];
				byte[] roomWall = new byte[numRooms];
				byte[] roomTrim = new byte[numRooms];

				for (int k = 0; k < numRooms; k++) {
					roomX[k] = in.readByte();
					roomY[k] = in.readByte();
					roomWidth[k] = in.readByte();
					roomHeight[k] = in.readByte();
					roomWall[k] = (byte)readShortValue(in);
					roomTrim[k] = (byte)readShortValue(in);
				}
				
				byte numDoors = in.readByte();
				byte[] doorX = new byte[numDoors];
				byte[] doorY = new byte[numDoors];
				byte[] doorLength = new byte[numDoors];

				for (int k = 0; k < numDoors; k++) {
					doorX[k] = in.readByte();
					doorY[k] = in.readByte();
					doorLength[k] = in.readByte();
				}
				
				// Load all the default objects.
				byte defaultObjs = in.readByte();
				byte[] defTileXs = new byte[defaultObjs];
				byte[] defTileYs = new byte[defaultObjs];
				short[] defIds = new short[defaultObjs];
				byte[] defFacings = new byte[defaultObjs];
				
				for (int k = 0; k < defaultObjs; k++) {
					defTileXs[k] = in.readByte();
					defTileYs[k] = in.readByte();
					defIds[k] = readShortValue(in);
					defFacings[k] = (byte)readShortValue(in);
				}
				
				roomXs[i] = roomX;
				roomYs[i] = roomY;
				roomWidths[i] = roomWidth;
				roomHeights[i] = roomHeight;
				roomWalls[i] = roomWall;
				roomTrims[i] = roomTrim;
				doorXs[i] = doorX;
				doorYs[i] = doorY;
				doorLengths[i] = doorLength;
				defaultTileXs[i] = defTileXs;
				defaultTileYs[i] = defTileYs;
				defaultObjIds[i] = defIds;
				defaultObjFacings[i] = defFacings;
			}
			
			in.close();
			this.mapObjectTypes = mapObjectTypes;
			this.roomXsByStyle = roomXs;
			this.roomYsByStyle = roomYs;
			this.roomWidthsByStyle = roomWidths;
			this.roomHeightsByStyle = roomHeights;
			this.roomWallsByStyle = roomWalls;
			this.roomTrimsByStyle = roomTrims;
			this.doorLengthsByStyle = doorLengths;
			this.doorXsByStyle = doorXs;
			this.doorYsByStyle = doorYs;
			this.defaultTileXs = defaultTileXs;
			this.defaultTileYs = defaultTileYs;
			this.defaultIds = defaultObjIds;
			this.defaultFacings = defaultObjFacings;
		}
		catch (IOException e) {
			return;
		}
	}
	
	/**
	 * Sets a window cell's G from the parent recorded by setPathParent, so the parent must be set
	 * first.
	 */
	private void updateGCost(int rx, int ry)
	{
		AppEngine.checkCondition(rx >= 0 && ry >= 0 && rx < GRID_SIZE && ry < GRID_SIZE, 
						   "pathCalculateGCost: rx, ry off pathfind");
		final int parentX = parents[rx][ry] & 255;
		final int parentY = (parents[rx][ry] & 65280) >> 8;
		AppEngine.checkCondition(parentX >= 0 && parentY >= 0 && parentX < GRID_SIZE && parentY < GRID_SIZE, 
						   "pathCalculateGCost: parent off pathfind");
		// G is the parent's G plus the entered tile's cost, plus COST_TURN when flag bit 3 is set
		// and the path bends.
		int parentGCost = gCosts[parentX][parentY];
		
		int turnCost = 0;
		if ((pathFlags & 0x08) != 0) {
			
			// Unpack the grandparent position.
			final int preParentX = parents[parentX][parentY] & 255;
			final int preParentY = (parents[parentX][parentY] & 65280) >> 8;
			
			// Unpack the parent position.
			final int postParentX = parentX;
			final int postParentY = parentY;
			
			// Unpack the child position.
			final int posX = rx;
			final int posY = ry;
			
			// Apply a penalty when the path changes direction.
			if ((preParentX != postParentX || postParentX != posX) && 
				(preParentY != postParentY || postParentY != posY)) {
				
				// The penalty applies unless grandparent, parent and cell all share a column or
				// all share a row: (5,5), (6,5), (7,5) share row 5 and pay nothing, while (5,5),
				// (6,5), (6,6) pay 20.
				turnCost = COST_TURN;
			}
		}
		
		gCosts[rx][ry] = turnCost + (parentGCost + getTileCost(rx, ry));
	}
	
	/**
	 * Sets a 64 by 64 grid centred at (32,32) and the projection origin at pixel (512,264). The
	 * flag array is allocated once and zeroed on every call, so each builder starts from an
	 * all-open grid.
	 */
	private void initGrid()
	{
		this.gridWidth = 64;
		this.gridHeight = 64;
		this.gridCenterX = gridWidth >> 1;
		this.gridCenterY = gridHeight >> 1;
		this.originX = 512;
		this.originScaledX = originX << 16;
		this.originY = 264;
		this.originScaledY = originY << 16;
		if (this.tileFlags == null) {
			this.tileFlags = new byte[gridWidth * gridHeight];
		}
		
		AppEngine.fillBytes(this.tileFlags, 0);
	}
	
	private void updateHCost(int rx, int ry)
	{
		AppEngine.checkCondition(rx >= 0 && ry >= 0 && rx < GRID_SIZE && ry < GRID_SIZE, 
						   "pathCalculateHCost: rx, ry off pathfind");
		
		// Calculate the tile offset between the tile position and the goal.
		final int distX = pathGoalX - pathOriginX - rx;
		final int distY = pathGoalY - pathOriginY - ry;
		int calcDistX = distX < 0 ? -distX : distX;
		int calcDistY = distY < 0 ? -distY : distY;
		
		// The goal is absolute and the cell is window-relative, so the origin is taken off the
		// goal. A goal 3 columns and 4 rows away gives H = 70; an avoid tile adds 250 while flag
		// bit 0 is set.
		int avoid_penalty = 0;
		
		// Avoid certain tiles.
		AppEngine.checkCondition(isWalkableOffset(rx, ry), 
						   "pathCalculateHCost: rx, ry non-walkable");
		// Avoid tiles are compared in absolute grid coordinates, so addAvoidTile must be given
		// grid cells, not world positions.
		if ((pathFlags & 0x01) != 0) {
			for (int k = 0; k < avoidCount; k++) {
				int avoidX = avoidTiles[(k << 1) + 0];
				int avoidY = avoidTiles[(k << 1) + 1];
				if (pathOriginX + rx == avoidX && 
					pathOriginY + ry == avoidY) {
					avoid_penalty = 250;
					break;
				}
			}
		}
		
		// Use the Manhattan distance as the estimated H cost.
		hCosts[rx][ry] = 10 * calcDistX + 10 * calcDistY + avoid_penalty;
	}
	
	/**
	 * Lays the outer edge band and a row of posts along the side the tagged object faces.
	 */
	private void drawBorder()
	{
		GameScreen dialog = game.getGameScreen();
		
		// Add the outer edge tiles along the side the building faces.
		HouseObject obj = dialog.findObjectByTag(10);
		// The object tagged 10 must exist. Direction 1 puts the band on axis 1 and the posts along
		// row 21; any other direction uses axis 0 and column 21.
		int facing = 0;
		if (obj.getDirection() == 1) {
			drawEdgeRow(1, getTileRow(1));
			drawEdgeRow(0, new byte[] {});
			facing = 1;
		}
		else {
			drawEdgeRow(0, getTileRow(0));
			drawEdgeRow(1, new byte[] {});
		}
		
		if (facing == 0) {
			final int gridRow = toGridRow(obj.getPosY());
			dialog.placeActorAt(57, 0x15, gridRow, facing, -1);
			
			// Actor 54 repeats every 4 cells starting 6 away from the object's row, below 15 on
			// one side and above -14 on the other; row 0 gives 6, 10, 14, -6 and -10.
			for (int k = gridRow + 0x06; k < 0x0f; k += 4) {
				dialog.placeActorAt(54, 0x15, k, facing, -1);
			}
			
			for (int k = gridRow - 0x06; k > -14; k -= 4) {
				dialog.placeActorAt(54, 0x15, k, facing, -1);
			}
		}
		else {
			final int col = toGridColumn(obj.getPosX());
			dialog.placeActorAt(57, col, 0x15, facing, -1);
			
			for (int k = col + 0x06; k < 0x0f; k += 4) {
				dialog.placeActorAt(54, k, 0x15, facing, -1);
			}
			
			for (int k = col - 0x06; k > -14; k -= 4) {
				dialog.placeActorAt(54, k, 0x15, facing, -1);
			}
		}
	}

	private void updateFCost(int rx, int ry)
	{
		AppEngine.checkCondition(rx >= 0 && ry >= 0 && rx < GRID_SIZE && ry < GRID_SIZE, 
						   "pathCalculateFCost: rx, ry off pathfind");
		
		// Calculate the F cost from the H and G costs.
		fCosts[rx][ry] = hCosts[rx][ry] + gCosts[rx][ry];
	}
	
	public int getSpotCount(int object_type)
	{
		return spotXs[object_type].length;
	}

	public short[] getObjectActions(int object_type)
	{
		return objectActions[object_type];
	}

	/**
	 * Ranks a type among the types with flag 0x20; a type without it gets -1. With 0x20 on types 1
	 * and 3 only, type 3 gives 1.
	 */
	public int getObjectTypeIndex(int object_type)
	{
		final int[] flags = this.objectFlags;
		int index;
		if ((flags[object_type] & 0x20) == 0) {
			index = -1;
		}
		else {
			index = 0;
			for (int k = 0; k < flags.length; k++) {
				if ((flags[k] & 0x20) != 0) {
					if (k == object_type)
						return index;
	
					index++;
				}
			}
			
			AppEngine.checkCondition(false, "invalid object type");
			index = -1;
		}
		
		return index;
	}
	
	public boolean isAllowedAtStage(int object_type)
	{
		int stageMask = getStageMask();
		int typeFlags = getObjectFlags(object_type);
		return (stageMask & typeFlags) == 0;
	}

	public int getCatalogObject(int index)
	{
		return AppEngine.indexOfNthNotShort(index, objectPrices, -1);
	}

	public int getItemNameId(int item)
	{
		return itemNameIds[item];
	}

	public int getItemIcon(int item)
	{
		return itemIcons[item];
	}

	public int getItemFlags(int item)
	{
		return itemFlags[item];
	}

	public int getItemBuyPrice(int item)
	{
		return itemBuyPrices[item];
	}

	public int getItemSellPrice(int item)
	{
		return itemSellPrices[item];
	}

	public int getItemMaxStack(int item)
	{
		return itemMaxStacks[item];
	}

	public int indexOfItemName(int nameId)
	{
		return AppEngine.indexOf(nameId, itemNameIds);
	}

	public int countShopItems(int shopType)
	{
		// Condense a shop ID into a unique shifted flag.
		int itemMask = getShopItemMask(shopType);
		return AppEngine.countMaskedInts(itemMask, itemFlags);
	}

	public int getRecipeHunger(int recipe)
	{
		int hunger = recipeHungers[recipe] << 16;
		return FixedMath.mul(hunger, 22937);
	}

	public int getRecipeResult(int recipe)
	{
		return recipeResults[recipe];
	}

	public int getIngredientCount(int recipe)
	{
		return recipeIngredients[recipe].length;
	}

	public int indexOfRecipeFor(int item)
	{
		return AppEngine.indexOf(item, recipeResults);
	}
	
	public int getRecipeNameId(int recipe)
	{
		// A recipe's name is the name of the item it produces.
		return itemNameIds[recipeResults[recipe]];
	}
	
	public int indexOfRecipeName(int nameId)
	{
		// Returns the first recipe whose result item has this name, or -1.
		for (int k = 0; k < recipeResults.length; k++) {
			if (getRecipeNameId(k) == nameId)
				return k;
		}
		
		return -1;
	}

	public int[] getPatchColors(int index)
	{
		return patchColors[index];
	}

	public byte[] getPatchData(int index)
	{
		return patchData[index];
	}

	public int getStyleId()
	{
		// Any home stage style reads as 0, which the home-only setters check; other styles come
		// back as stored.
		if (AppEngine.indexOf(styleId, stageStyles) != -1) {
			return 0;
		}

		return styleId;
	}

	public int getMapObjectType(int index)
	{
		return mapObjectTypes[index];
	}

	public int getRotationMask(int object_type, int col, int row)
	{
		// Retrieve the safe flags.
		final int flags = getObjectFlags(object_type);
		// Each facing is tested in turn and its bit kept only if all checks pass: the type allows
		// it, the footprint is free unless flag 0x80000 is set, at least one interaction spot is
		// passable, and the wall flags 0x100000 and 0x200000 hold. The wall test uses the
		// unswapped footprint.
		final int footWidth = getFootprintWidth(object_type);
		final int footHeight = getFootprintHeight(object_type);
		final int spotCount = getSpotCount(object_type);
		int result = 0;
		
		// Check each direction.
		for (int i = 0; i < rotationFlags.length; i++) {
			final int safeFlag = rotationFlags[i];
			
			// Don't add this direction unless it's safe to do so.
			if ((flags & safeFlag) == 0) {
				trace("skip rot");
				continue;
			}

			// Check if the area is free for use.
			int x;
			int y;
			// Facings 1 and 3 swap width and height, so a 2 by 1 object needs a 1 by 2 free area.
			if (i == 1 || i == 3) {
				x = footHeight;
				y = footWidth;
			}
			else {
				x = footWidth;
				y = footHeight;
			}
			
			if (((flags & 0x80000) == 0) && !isAreaFree(col, row, x, y)) {
				trace("skip footprint");
				continue;
			}			

			// Check if the object still has interaction tiles.
			if (spotCount > 0) {
				int validCount = 0;
				for (int k = 0; k < spotCount; k++) {
					int regionX = getSpotX(object_type, k, i) + col;
					int regionY = getSpotY(object_type, k, i) + row;
					if (isPassable(regionX, regionY)) {
						validCount++;
					}
				}
				
				if (validCount < 1) {
					trace("skip interest");
					continue;
				}
			}
			
			// Check if the object must be placed against a wall.
			if ((flags & 0x100000) != 0 && 
				!canPlaceAgainstWall(col, row, footWidth, footHeight, i)) {
				trace("skip !againstWall");
				continue;
			}

			// Check if the object cannot be placed against a wall.
			if ((flags & 0x200000) != 0 && 
				canPlaceAgainstWall(col, row, footWidth, footHeight, i)) {
				trace("skip againstWall");
				continue;
			}
			
			// This rotation produced no error -- add it to the mask.
			trace("ok rot");
			result |= safeFlag;
		}
		
		return result;
	}

	public int addHouseObject(int object_id, int world_x, int world_y, int facing_dir)
	{
		// Home only; takes the first free slot, failing the check when all 150 are used, and
		// stores world positions as grid cells (world >> 19).
		AppEngine.checkCondition(getStyleId() == 0, "buying at non-home house");
		
		// Store the object in a free slot.
		int index = AppEngine.indexOf(-1, houseObjects);
		AppEngine.checkCondition(index != -1, "out of house object slots");
		houseObjects[index] = (short)object_id;
		objectTileXs[index] = (byte)toGridColumn(world_x);
		objectTileYs[index] = (byte)toGridRow(world_y);
		objectFacings[index] = (byte)facing_dir;
		return index;
	}

	public int getZoneAnimSet(int zone, int code, boolean overlay)
	{
		// Retrieve the zone's anim set pairs.
		short[] table = zoneAnimSets[zone];
		
		// Send back the body anim set, or the overlay anim set.
		int setIndex = (code << 1);
		// Entry code*2 is the body set and code*2+1 the overlay. Past the table's end the overlay
		// falls back to 0 and the body to the first entry: code 3 in a six-entry table reads index
		// 6, so the body gets table[0].
		if (overlay) {
			setIndex++;
		}
	
		return setIndex < table.length ? table[setIndex] : (overlay ? 0 : table[0]);
	}

	public int resolveChatId(int random_id, boolean can_open_wall)
	{
		// Non-negative ids come back as is. -2 picks 6 to 9 by quarter of a percent roll; without
		// an openable wall the roll is scaled by 75/100, so a roll of 99 becomes 74 and gives 8,
		// and 9 cannot come up. -3 and -4 pick between two ids at 50 percent; other negative ids
		// come back unchanged.
		int chat_id = random_id;
		if (random_id < 0) {
			int value = game.getRandomPercent();
			if (random_id == -2) {
				int value2 = value;
				if (!can_open_wall) {
					value2 = value * 75 / 100;
				}

				if (value2 < 25) {
					chat_id = 6;
				}
				else if (value2 < 50) {
					chat_id = 7;
				}
				else if (value2 < 75) {
					chat_id = 8;
				}
				else {
					chat_id = 9;
				}

				AppEngine.checkCondition(chat_id != 9 || can_open_wall, "no north chat 04");
			}
			else if (random_id == -3) {
				if (value < 50) {
					chat_id = 10;
				}
				else {
					chat_id = 11;
				}
			}
			else if (random_id == -4) {
				if (value < 50) {
					chat_id = 13;
				}
				else {
					chat_id = 14;
				}
			}
		}

		return chat_id;
	}

	public void setObjectFacing(int obj_index, int new_facing)
	{
		AppEngine.checkCondition(getStyleId() == 0, "rotating at non-home house");
		objectFacings[obj_index] = (byte)new_facing;
	}

	public void fillRect(int centralX, int centralY, int width, int height, int keepMask, int raiseFlag)
	{
		// Run through all tiles and update the tile flags appropriately.
		final byte[] flags = this.tileFlags;
		// Writes (old & keepMask) | raiseFlag for each cell of a rectangle in signed grid
		// coordinates, with no range check, so callers must keep it inside the 64 by 64 grid. Zero
		// or negative width or height writes nothing.
		final int stride = this.gridWidth;
		int offX = gridCenterX + centralX;
		int endX = gridCenterX + centralX + width;
		int offY = gridCenterY + centralY;
		int endY = gridCenterY + centralY + height;
		for (int x = offX; x < endX; x++) {
			for (int y = offY; y < endY; y++) {
				final int index = y * stride + x;
				flags[index] = (byte)((flags[index] & keepMask) | raiseFlag);
			}
		}
	}

	public void applyPalette(int simIndex, int[] sources, int[] patches)
	{
		// Each patchData table maps a persona slot value to a patch index; the eight chosen
		// patches replace fixed patches 11, 34, 20, 30, 31, 32, 33 and 5 in order, and a negative
		// entry makes copyPatch skip its pair.
		SimAgent agent = game.getSimAgent();
		byte indexA = patchData[1][agent.getPersonaSlot(simIndex, 3)];
		byte indexB = patchData[2][agent.getPersonaSlot(simIndex, 4)];
		byte indexC = patchData[3][agent.getPersonaSlot(simIndex, 5)];
		byte indexD = patchData[4][agent.getPersonaSlot(simIndex, 6)];
		byte indexE = patchData[5][agent.getPersonaSlot(simIndex, 7)];
		byte indexF = patchData[6][agent.getPersonaSlot(simIndex, 8)];
		byte indexG = patchData[7][agent.getPersonaSlot(simIndex, 9)];
		byte indexH = patchData[0][agent.getPersonaSlot(simIndex, 1)];
		
		// Copy all of the palette swaps.
		clearPatches(sources, patches);
		copyPatch(sources, patches, 11, indexA);
		copyPatch(sources, patches, 34, indexB);
		copyPatch(sources, patches, 20, indexC);
		copyPatch(sources, patches, 30, indexD);
		copyPatch(sources, patches, 31, indexE);
		copyPatch(sources, patches, 32, indexF);
		copyPatch(sources, patches, 33, indexG);
		copyPatch(sources, patches, 5, indexH);
	}

	public void render(Graphics g)
	{
		renderTo(g);
	}

	public void renderPair(Graphics g, HouseObject charA, HouseObject charB, int offsetX, int offsetY)
	{
		// Draws only the two given objects with a temporary scroll offset and restores the old
		// one; no sort, culling or clip is applied and they draw in scene order.
		int oldOffsetX = this.renderOffsetX;
		int oldOffsetY = this.renderOffsetY;
		this.renderOffsetX = offsetX;
		this.renderOffsetY = offsetY;
		for (HouseObject obj : game.getGameScreen().getObjects()) {
			if (obj == charA || obj == charB) {
				obj.draw(g);
			}
		}
		
		this.renderOffsetX = oldOffsetX;
		this.renderOffsetY = oldOffsetY;
	}

	public void readState(DataInputStream in) throws IOException
	{
		// Reads the level byte, then five bytes per slot (short id, x, y, facing), 751 bytes for
		// 150 slots, mirroring writeState. The slot arrays must already exist, which resetHouse
		// sees to.
		upgradeLevel = in.readByte();
		for (int i = 0; i < houseObjects.length; i++) {
			houseObjects[i] = in.readShort();
			objectTileXs[i] = in.readByte();
			objectTileYs[i] = in.readByte();
			objectFacings[i] = in.readByte();
		}
	}

	public void writeState(DataOutputStream out) throws IOException
	{
		// Field order and sizes must stay in step with readState.
		out.writeByte(upgradeLevel);
		for (int i = 0; i < houseObjects.length; i++) {
			out.writeShort(houseObjects[i]);
			out.writeByte(objectTileXs[i]);
			out.writeByte(objectTileYs[i]);
			out.writeByte(objectFacings[i]);
		}
	}

	public void initLayout(boolean atWorkplace)
	{
		// Builds a scene from base layer 53 and image 14 with no overlay: initGrid opens every
		// cell, buildTileShading then blocks all but the cells under row-34 tiles and their
		// neighbours, and layer animations become actors without snapping.
		initGrid();
		AppEngine game = this.game;
		Drawable sprite = game.getLoader().loadImage(14);
		TileLayer grid = new TileLayer(53, sprite);
		grid.setBounds(areaX, areaY, areaWidth, areaHeight);
		grid.setBuffered(true);
		mainGrid = grid;
		buildTileShading();
		placeObjects(false);
		GameScreen dialog = game.getGameScreen();
		
		// At the workplace the player is spawned along a path to the job object; otherwise a scene
		// state chooses the map object to spawn at and sets style 0x0d, and without one the player
		// and any saved target are recreated at saved coordinates.
		if (atWorkplace) {
			// Place the player at the workplace.
			SimAgent agent = dialog.getWorld();
			int slot = agent.jobOf(0);
			HouseObject obj = dialog.findObjectByType(agent.getJobObjectType(slot));
			AppEngine.checkCondition(obj != null, "couldn't find workplace");
			dialog.spawnAlongPath(0, obj, 0);
			dialog.broadcastAction(159, obj, 0, 0);
		}
		else {
			int sceneId = game.getSceneState();
			if (sceneId != -1) {
				this.styleId = 0x0d;

				HouseObject home_obj = dialog.findObjectByType(getMapObjectType(sceneId));
				dialog.spawnAlongPath(0, home_obj, 0);
			}
			else {
				// Create the player at the saved coordinates.
				dialog.createActor(0, game.getSavedX(), game.getSavedY(), 0, 0);
				
				// Check to see if a saved target exists.
				int targetId = game.getSavedId();
				if (targetId != -1) {
					dialog.createActor(1, game.getTargetX(), game.getTargetY(), 0, targetId);
				}
				
				game.setSceneCursor(null);
			}
		}
	}

	public void clearPatches(int[] src, int[] dest)
	{
		// 0xff00ff marks a free entry for copyPatch.
		AppEngine.checkCondition(src.length == dest.length, "sources and patches must be equal length");
		
		// Clear all the colors in the destination arrays.
		for (int i = 0; i < src.length; i++) {
			src[i] = 0xff00ff;
			dest[i] = 0xff00ff;
		}
	}

	public void copyPatch(int[] src, int[] dest, int src_index, int dest_index)
	{
		// Appends patch src_index's colours to src and dest_index's to dest at the first free
		// entry of src, so each position pairs an original colour with its replacement. Both
		// patches must be the same length, and a negative index on either side skips the call.
		AppEngine.checkCondition(src.length == dest.length, "sources and patches must be equal length");
		if (src_index >= 0 && dest_index >= 0) {
			int[] srcPatch = patchColors[src_index];
			int[] destPatch = patchColors[dest_index];
			AppEngine.checkCondition(srcPatch.length == destPatch.length, "patches must be equal length");
			
			// Find a writing offset where we can start the color copying.
			int index = -1;
			for (int k = 0; k < src.length; k++) {
				if (src[k] == 0xff00ff) {
					index = k;
					break;
				}
			}
			
			// Copy all the colors into the arrays.
			AppEngine.checkCondition(index != -1, "patches array full");
			System.arraycopy(srcPatch, 0, src, index, srcPatch.length);
			System.arraycopy(destPatch, 0, dest, index, destPatch.length);
		}
	}

	public boolean canPlaceAgainstWall(int col, int row, int offsetX, int offsetY, int direction)
	{
		// Run through all the tiles required to allow us to place an object against a wall.
		boolean result = true;
		// Steps offsetX cells back from the anchor along the facing axis, then needs flag 0x40 on
		// offsetY cells in a line across it. Facing 0 at (5,4) with a 2 by 3 footprint checks
		// (3,4), (3,3) and (3,2). Zero offsetY or a facing outside 0 to 3 returns true.
		int baseX = col;
		int baseY = row;
		switch (direction) {
			case 0:
			case 2:
				int dirX = direction == 2 ? -1 : 1;
				baseX -= offsetX * dirX;
				for (int k = 0; k < offsetY && result; k++) {
					result = (getTileFlags(baseX, baseY - k * dirX) & 0x40) != 0 ? true : false;
				}
				break;
				
			case 1:
			case 3:
				int dirY = direction == 3 ? -1 : 1;
				baseY -= offsetX * dirY;
				for (int k = 0; k < offsetY && result; k++) {
					result = (getTileFlags(baseX - k * dirY, baseY) & 0x40) != 0 ? true : false;
				}
				break;
		}
		
		return result;
	}

	public int indexOfMapObjectType(int object_id)
	{
		return AppEngine.indexOf(object_id, mapObjectTypes);
	}

	public int getSpotX(int object_type, int index, int direction)
	{
		// Handle different facing directions.
		int coord_x = spotXs[object_type][index];
		// Facing 0 keeps x, 1 uses the stored y, 2 gives 1 - x - max(height,1) and 3 gives 1 -
		// max(width,1) - y. Spot (1,0) on a 2 by 1 object at facing 2 gives 1 - 1 - 1 = -1.
		byte coord_y = spotYs[object_type][index];
		switch (direction) {
			case 0:
				break;
			case 1:
				coord_x = coord_y;
				break;
			case 2:
				coord_x = 1 - coord_x - Math.max(footprintHeights[object_type], 1);
				break;
			case 3:
				coord_x = 1 - Math.max(footprintWidths[object_type], 1) - coord_y;
				break;
			default:
				AppEngine.checkCondition(false, "invalid facing dir");
				break;
		}
		
		return coord_x;
	}

	public void resetHouse()
	{
		this.upgradeLevel = 0;
		
		// The 150 slots are allocated on the first call only.
		if (objectTileXs == null) {
			objectTileXs = new byte[0x96];
			objectTileYs = new byte[0x96];
			houseObjects = new short[0x96];
			objectFacings = new byte[0x96];
		}
		
		// Clear all of the object state data.
		AppEngine.fillShorts(houseObjects, -1);
		
		// Apply the default objects of the first style.
		byte[] defaultTileXs = this.defaultTileXs[0];
		// Style 0's defaults fill the first slots; later slots keep old coordinates and facings,
		// which are ignored because their ids are -1.
		byte[] defaultTileYs = this.defaultTileYs[0];
		short[] defaultIds = this.defaultIds[0];
		byte[] defaultFacings = this.defaultFacings[0];
		System.arraycopy(defaultTileXs, 0, objectTileXs, 0, defaultTileXs.length);
		System.arraycopy(defaultTileYs, 0, objectTileYs, 0, defaultTileYs.length);
		System.arraycopy(defaultIds, 0, houseObjects, 0, defaultIds.length);
		System.arraycopy(defaultFacings, 0, objectFacings, 0, defaultFacings.length);
	}

	public void setObjectId(int index, int new_id)
	{
		AppEngine.checkCondition(getStyleId() == 0, "changing at non-home house");
		houseObjects[index] = (short)new_id;
	}

	public void setObjectData(int index, int world_x, int world_y, int facing_dir)
	{
		AppEngine.checkCondition(getStyleId() == 0, "changing at non-home house");
		objectTileXs[index] = (byte)toGridColumn(world_x);
		objectTileYs[index] = (byte)toGridRow(world_y);
		objectFacings[index] = (byte)facing_dir;
	}

	public void drawScrollArrows(Graphics g)
	{
		// Each call moves pulseAlpha 15 toward the current bound: from 192 it falls 177, 162 and
		// on to 12, which clamps to 16, then it rises.
		int edges = 0;
		
		// Pulse the arrow brightness up and down.
		if (pulseRising) {
			pulseAlpha += 15;
			if (pulseAlpha >= pulseMax) {
				pulseAlpha = pulseMax;
				pulseRising = false;
			}
		}
		else {
			pulseAlpha -= 15;
			if (pulseAlpha <= pulseMin) {
				pulseAlpha = pulseMin;
				pulseRising = true;
			}
		}
		
		TileLayer grid = mainGrid;
		int viewWidth = grid.getWidth();
		int viewHeight = grid.getHeight();
		int scrollX = grid.getPosX() >> 16;
		int scrollY = grid.getPosY() >> 16;
		// Edge bits: 2 when the view is within 5 px of the left end, 8 of the top, 4 of the right
		// and 16 of the bottom. Each set bit draws three triangles 8 px apart, the outer ones 10
		// and 20 less opaque and clamped at 0.
		if (scrollX <= 5) {
			edges |= 2;
		}
		
		if (scrollY <= 5) {
			edges |= 8;
		}
		
		if (scrollX + viewWidth >= grid.getPixelWidth() - 5) {
			edges |= 4;
		}
		
		if (scrollY + viewHeight >= grid.getPixelHeight() - 5) {
			edges |= 16;
		}
		
		int midAlpha = pulseAlpha - 10;
		int farAlpha = pulseAlpha - 20;
		if (midAlpha < 0) {
			midAlpha = 0;
		}
		
		if (farAlpha < 0) {
			farAlpha = 0;
		}
		
		if ((edges & 2) != 0) {
			int baseY = viewHeight / 2;
			int midY = viewHeight / 2 - 15;
			int tipY = viewHeight / 2 - 30;
			g.setArgb(farAlpha, 211, 211, 211);
			g.fillTriangle(2 + 16, baseY, 17 + 16, midY, 2 + 16, tipY);
			g.setArgb(midAlpha, 211, 211, 211);
			g.fillTriangle(2 + 8, baseY, 17 + 8, midY, 2 + 8, tipY);
			g.setArgb(pulseAlpha, 211, 211, 211);
			g.fillTriangle(2, baseY, 17, midY, 2, tipY);
		}
		
		if ((edges & 4) != 0) {
			int x1 = viewWidth - 2;
			int y1 = viewHeight / 2;
			int x2 = viewWidth - 15 - 2;
			int y2 = viewHeight / 2 - 15;
			int x3 = viewWidth - 2;
			int y3 = viewHeight / 2 - 30;
			g.setArgb(farAlpha, 211, 211, 211);
			g.fillTriangle(x1 - 16, y1, x2 - 16, y2, x3 - 16, y3);
			g.setArgb(midAlpha, 211, 211, 211);
			g.fillTriangle(x1 - 8, y1, x2 - 8, y2, x3 - 8, y3);
			g.setArgb(pulseAlpha, 211, 211, 211);
			g.fillTriangle(x1, y1, x2, y2, x3, y3);
		}
		
		if ((edges & 8) != 0) {
			int x1 = viewWidth / 2 - 15;
			int x2 = viewWidth / 2;
			int x3 = viewWidth / 2 + 15;
			g.setArgb(farAlpha, 211, 211, 211);
			g.fillTriangle(x1, 2 + 16, x2, 17 + 16, x3, 2 + 16);
			g.setArgb(midAlpha, 211, 211, 211);
			g.fillTriangle(x1, 2 + 8, x2, 17 + 8, x3, 2 + 8);
			g.setArgb(pulseAlpha, 211, 211, 211);
			g.fillTriangle(x1, 2, x2, 17, x3, 2);
		}
		
		if ((edges & 0x10) != 0) {
			int x1 = viewWidth / 2 - 15;
			int y1 = viewHeight - 2;
			int x2 = viewWidth / 2;
			int y2 = viewHeight - 15 - 2;
			int x3 = viewWidth / 2 + 15;
			int y3 = viewHeight - 2;
			g.setArgb(farAlpha, 211, 211, 211);
			g.fillTriangle(x1, y1 - 16, x2, y2 - 16, x3, y3 - 16);
			g.setArgb(midAlpha, 211, 211, 211);
			g.fillTriangle(x1, y1 - 8, x2, y2 - 8, x3, y3 - 8);
			g.setArgb(pulseAlpha, 211, 211, 211);
			g.fillTriangle(x1, y1, x2, y2, x3, y3);
		}
	}

	/**
	 * Runs A* on a 32 by 32 window between start and goal and returns world x, y pairs for each
	 * cell after the start up to the goal, at cell centres. It returns an empty array when an end
	 * is blocked or outside the window, or no route exists. flags becomes pathFlags, and avoid
	 * tiles from addAvoidTile still apply.
	 */
	public int[] findPath(final int startX, final int startY, final int goalX, final int goalY, final int flags)
	{
		// Reset the hit counters.
		AppEngine.clearHits();
		
		// Reset the last pathfinding call.
		resetPathfinding();

		// Initialize the pathfinding system.
		pathFlags = flags;
		
		// Calculate the origin and goal tiles.
		pathStartX = toGridColumn(startX);
		pathStartY = toGridRow(startY);
		pathGoalX = toGridColumn(goalX);
		pathGoalY = toGridRow(goalY);
		int x, y;
		if (!isPassable(pathStartX, pathStartY) || 
			 !isPassable(pathGoalX, pathGoalY)) {
			int[] result = new int[0];
		    AppEngine.logEvent("pathfind");
		    return result;
		}
		
		// Calculate the world bounds of the pathfinding area.
		pathOriginX = ((pathStartX + pathGoalX) - GRID_SIZE) >> 1;
		// The origin is the midpoint less half the window: start column 2 and goal column 10 give
		// (12 - 32) >> 1 = -10, placing them at window columns 12 and 20. Ends 31 or more cells
		// apart on one axis always fall outside.
		pathOriginY = ((pathStartY + pathGoalY) - GRID_SIZE) >> 1;
		x = pathStartX - pathOriginX;
		y = pathStartY - pathOriginY;
		if (x < 0 || y < 0 || x >= GRID_SIZE || y >= GRID_SIZE) {
			int[] result = new int[0];
		    AppEngine.logEvent("pathfind");
		    return result;
		}
		
		x = pathGoalX - pathOriginX;
		y = pathGoalY - pathOriginY;
		if (x < 0 || y < 0 || x >= GRID_SIZE || y >= GRID_SIZE) {
			int[] result = new int[0];
		    AppEngine.logEvent("pathfind");
		    return result;
		}
		
		// Add the origin to the open node list.
		addOpen(pathStartX - pathOriginX, pathStartY - pathOriginY);
		
		// Keep searching as long as there are still open nodes to find.
		boolean found_goal = false;
		// Each pass expands the open cell with the lowest F, opening or re-parenting its four
		// neighbours, then closes it; the goal test follows the expansion, so the search ends once
		// the goal is closed.
		while (!found_goal) {
			int index = findLowestFIndex();
			if (index == -1) {
				traceEvent("break");
			    AppEngine.logEvent("pathfind");
			    return new int[0];
			}
			
			// Unpack the position of the node with the lowest F cost.
			int rx = openList[index] & 0xff;
			int ry = (openList[index] & 0xff00) >> CELL_SHIFT;
			for (int dir = 0; dir < 4; dir++) {
				// Iterate through all connecting cells.
				int cx = (dir == 0 ? -1 : dir == 1 ? 1 : 0) + rx;
				int cy = (dir == 2 ? -1 : dir == 3 ? 1 : 0) + ry;
				if (isClosedOrBlocked(cx, cy)) {
					continue;
				}
				
				// If we've never visited this node, add it to the open list and update its cost.
				if (addOpen(cx, cy)) {
					setPathParent(cx, cy, rx, ry);
					updateGCost(cx, cy);
					updateHCost(cx, cy);
					updateFCost(cx, cy);
				}
				else if (isBetterGCost(cx, cy, rx, ry)) {
					 
					// Update the node costs.
					setPathParent(cx, cy, rx, ry);
					// Re-parenting keeps the H cost, which depends only on the cell.
					updateGCost(cx, cy);
					updateFCost(cx, cy);
				}
			}
			
			// Remove this node from the open list, and add it to the closed list.
			closeOpenNode(index);
			
			// Check to see if we're done finding the goal.
			if (rx == pathGoalX - pathOriginX && ry == pathGoalY - pathOriginY) {
				found_goal = true;
			}
		}
		
		// prevX and prevY hold the cell just visited, so a cell that is its own parent ends the
		// walk; cell (0,0) is one, since resetPathfinding leaves every parent at 0.
		int prevX = Integer.MAX_VALUE;
		int prevY = Integer.MAX_VALUE;
		
		// Retrace our steps from the goal to the origin to get the route.
		int rx = pathGoalX - pathOriginX;
		int ry = pathGoalY - pathOriginY;
		int startRx = pathStartX - pathOriginX;
		int startRy = pathStartY - pathOriginY;
		int index = 0;
		
		// Piece the path together by marching up the parent chain.
		while (rx >= 0 &&           ry >= 0 && 
			   rx < GRID_SIZE &&    ry < GRID_SIZE &&
			  (rx != startRx ||     ry != startRy) && 
			  (prevX != rx ||       prevY != ry)) {
			
			// Add this point to the route, and continue to the parent.
			short node_parent = parents[rx][ry];
			
			// Make sure that we can safely follow the parent.
			if (node_parent == -1)
				break;
			
			// Cells are buffered from the goal backward, and the start cell is never added.
			pathBuffer[index] = (short)(ry << CELL_SHIFT | rx);
			index++;
			
			prevY = ry;
			ry = (node_parent & 0xff00) >> 8;
			prevX = rx;
			rx = node_parent & 0xff;
		}
		
		// Calculate all the world positions.
		int[] result = new int[index << 1];
		// Reading the buffer from its end gives start-to-goal order; each cell is turned back into
		// an absolute grid cell and then its world centre.
		for (int i = 0; i < index; i++) {
			int point = index - i - 1;
			int px = (pathBuffer[point] & 0xff) + pathOriginX;
			int py = ((pathBuffer[point] & 0xff00) >> 8) + pathOriginY;
			result[(i << 1) + 0] = toWorldX(px);
			result[(i << 1) + 1] = toWorldY(py);
		}

	    AppEngine.logEvent("pathfind");
		return result;
	}

	/**
	 * Returns -1 at the last level; otherwise 1000 from level 0 or 2500 from level 1, but only
	 * when the sim agent has flag 16 or 32 respectively, and 0 when it does not.
	 */
	public int getUpgradeCost()
	{
		int result;
		if (this.upgradeLevel == stageStyles.length - 1) {
			result = -1;
		}
		else if (this.upgradeLevel == 0) {
			SimAgent agent = game.getSimAgent();
			result = agent.hasFlag(16) ? 1000 : 0;
		}
		else {
			SimAgent agent = game.getSimAgent();
			result = agent.hasFlag(32) ? 2500 : 0;
		}
		
		return result;
	}

	public int getSpotY(int object_type, int index, int direction)
	{
		// Handle different facing directions.
		int coord_x = spotXs[object_type][index];
		// Pairs with getSpotX: facing 0 returns the stored y, 1 the stored x, 2 gives 1 - y -
		// max(width,1) and 3 gives 1 - max(height,1) - x. Spot (1,0) on a 2 by 1 object at facing
		// 2 gives 1 - 0 - 2 = -1. An unknown facing fails the check, then falls into facing 0.
		int coord_y = spotYs[object_type][index];
		switch (direction) {
			default:
				AppEngine.checkCondition(false, "invalid facing dir");
			case 0:
				coord_x = coord_y;
				break;
			case 1:
				break;		
				
			case 2:
				final int min_x = Math.max(footprintWidths[object_type], 1);
				coord_x = 1 - coord_y - min_x;
				break;
			case 3:
				final int min_y = Math.max(footprintHeights[object_type], 1);
				coord_x = 1 - min_y - coord_x;
				break;
		}
		
		return coord_x;
	}

	/**
	 * Home only; frees the slot and passes its index to the sim agent's removePersistent.
	 */
	public void sellObject(int index)
	{
		AppEngine.checkCondition(getStyleId() == 0, "selling at non-home house");
		houseObjects[index] = -1;
		game.getSimAgent().removePersistent(0, index);
	}

	public void setArea(int x, int y, int width, int height)
	{
		this.areaX = x;
		this.areaY = y;
		this.areaWidth = width;
		this.areaHeight = height;
	}

	/**
	 * Home only; true when a placed object with flag 0x80000 sits on grid cell (x, y).
	 */
	public boolean hasBenchTopAt(int x, int y)
	{
		AppEngine.checkCondition(getStyleId() == 0, "check for bench-top in non-player home");
		
		// Run through all of the objects and search for any bench tops.
		byte[] xs = objectTileXs;
		byte[] ys = objectTileYs;
		short[] objects = houseObjects;
		for (int i = 0; i < objects.length; i++) {
			short id = objects[i];
			if (id != -1 && (getObjectFlags(id) & 0x80000) != 0 && 
				x == xs[i] && 
				y == ys[i]) {
				
				return true;
			}
		}
		return false;
	}

	/**
	 * isoToScreenX and isoToScreenY project world coordinates to 16.16 screen coordinates;
	 * screenToGridX and screenToGridY undo them up to the low bits the shifts drop.
	 */
	public int isoToScreenX(int isoX, int isoY)
	{
		// Convert isometric data to the screen X.
		return ((isoX - isoY) << 1) + originScaledX;
	}

	public boolean isMaxUpgrade()
	{
		// Make sure that the player hasn't already unlocked the top tier.
		return upgradeLevel == stageStyles.length - 1;
	}

	public boolean hasObjectOfCategory(int category)
	{
		// Run through all of the objects and search for one of the same category.
		short[] objects = houseObjects;
		for (int k = 0; k < objects.length; k++) {
			short id = objects[k];
			if (id != -1 && getTypeCategory(id) == category)
				return true;
		}
		
		return false;
	}

	/**
	 * The anchor is the area's largest corner: cells run from (col, row) back to (col - width + 1,
	 * row - height + 1), so a 2 by 1 area at (5,5) checks (5,5) and (4,5). Zero width or height
	 * returns true.
	 */
	public boolean isAreaFree(final int col, final int row, final int width, final int height)
	{
		// Make sure that there's nothing clogging up the designated area.
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				if (!isPassable(col - x, row - y))
					return false;
			}
		}
		
		return true;
	}

	public int getUpgradeLevel()
	{
		return upgradeLevel;
	}

	public boolean containsObject(int object_id)
	{
		return AppEngine.indexOf(object_id, houseObjects) != -1;
	}

	public int isoToScreenY(int isoX, int isoY)
	{
		// Convert isometric data to the screen Y.
		return isoX + isoY + originScaledY;
	}

	public int getStageAnim()
	{
		return stageAnims[upgradeLevel];
	}

	/**
	 * Style 0 means the home style of the current level. initGrid must come first to clear the
	 * flags, buildTileLayers then marks rooms and draws walls, and placeObjectsForStyle comes last
	 * since it draws inner walls into the built layer and blocks the border.
	 */
	public void setStyle(int style)
	{
		if (style == 0) {
			 style = stageStyles[upgradeLevel];
		}
		
		// Store the current house style.
		this.styleId = style;
		
		initGrid();
		
		// Create the tile layers.
		buildTileLayers(style);
		
		// Place all the housing objects.
		placeObjectsForStyle(style);
	}

	/**
	 * X uses the difference shifted by 15, twice the Y scale, giving 2:1 diamonds. World (1310720,
	 * 786432), the centre of cell (2,1), maps to pixel (528, 296).
	 */
	public int isoToPixelX(int isoX, int isoY)
	{
		// Convert isometric data to the screen pixel X.
		final int rawX = (isoX - isoY) >> 15;
		return rawX + this.originX;
	}

	public int isoToPixelY(int isoX, int isoY)
	{
		// Convert isometric data to the screen pixel Y.
		final int rawY = (isoX + isoY) >> 16;
		return rawY + this.originY;
	}

	/**
	 * Counts each placed type with flag 0x20000 once, at its last slot, and compares that with the
	 * number of types carrying the flag. Required types 4 and 7 with slots holding 4, 4 and 7 give
	 * 2 against 2, so true.
	 */
	public boolean hasRequiredObjects()
	{
		short[] objects = houseObjects;
		int[] objectFlags = this.objectFlags;
		int totalRequired = 0;
		for (int k = objects.length - 1; k >= 0; k--) {
			short id = objects[k];
			if (id == -1)
				continue;
				
			if ((objectFlags[id] & 0x20000) != 0 && 
				 AppEngine.indexOfFrom(id, objects, k + 1) == -1) {
				
				totalRequired++;
			}
		}
		
		int requiredCount = AppEngine.countMaskedInts(0x00020000, objectFlags);
		return totalRequired == requiredCount;
	}

	/**
	 * Places the style's default objects, or the home's own records for a home style, then inner
	 * walls, the border, the player and resident sims; each object's slot index is passed with it.
	 * setStyle stores the style first, so getStyleId here reflects it.
	 */
	public void placeObjectsForStyle(int style)
	{
		GameScreen dialog = (GameScreen)game.getScene();
		// Place all of the default objects.
		byte[] tileXs = this.defaultTileXs[style];
		byte[] tileYs = this.defaultTileYs[style];
		short[] objectTypes = this.defaultIds[style];
		byte[] facings = this.defaultFacings[style];
		if (getStyleId() == 0) {
			tileXs = this.objectTileXs;
			tileYs = this.objectTileYs;
			objectTypes = this.houseObjects;
			facings = this.objectFacings;
		}
		
		// The first placed object of category 0x10 gets a 3 by 3 ring of inner walls around its
		// cell.
		boolean hasLamp = false;
		final int numObjects = objectTypes.length;
		int lampTileX = 0;
		int lampTileY = 0;
		for (int k = 0; k < numObjects; k++) {
			
			// Check to see if this object still exists.
			short id = objectTypes[k];
			if (id == -1)
				continue;
			
			// Place this object at the selected tile.
			int tileX = tileXs[k];
			int tileY = tileYs[k];
			dialog.placeActorAt(id, tileX, tileY, facings[k], k);
			
			// Save the first object of tile type 16.
			if (!hasLamp && typeCategories[id] == 0x10) {
				lampTileX = tileX;
				lampTileY = tileY;
				hasLamp = true;
			}
		}
		
		// Add the inner walls around that object.
		if (hasLamp) {
			drawRoomWalls(gridCenterX + lampTileX, lampTileY + 0, 3, 3);
		}
		
		// Fill the area around the perimeter.
		drawBorder();
		// Type 2 marks start points at home and type 3 elsewhere; the first is the player's. At
		// home sims take the following type-2 slots in turn, while elsewhere their search starts
		// again from slot 0.
		final int type = getStyleId() == 0 ? 2 : 3;
		int startIndex = AppEngine.indexOf(type, objectTypes);
		AppEngine.checkCondition(startIndex >= 0, "no player start");
		dialog.placeActorAt(0, tileXs[startIndex], tileYs[startIndex], facings[startIndex], 0);
		
		// Run through and place all NPCs by this point.
		startIndex = type != 2 ? -1 : startIndex;
		SimAgent agent = dialog.getWorld();
		int stranger_count = agent.getSimCount();
		for (int i = 1; i < stranger_count; i++) {
			
			// Find out if this NPC resides at this address.
			int address_id = agent.getSimHomeStyle(i);
			if (address_id == style) {
				
				// Check to see if this NPC can be placed.
				int flag_sum = agent.workStatusOf(i);
				// Only sims whose work status has bit 0x08 are placed; with bit 0x10 there is also
				// a 30 percent roll to give them a target.
				if ((flag_sum & 0x08) != 0) {
					startIndex = AppEngine.indexOfFrom(2, objectTypes, startIndex + 1);
					AppEngine.checkCondition(startIndex >= 0, "no NPC start");
					
					// Create the new NPC instance.
					Sim unit = (Sim)dialog.placeActorAt(1, tileXs[startIndex], tileYs[startIndex], facings[startIndex], i);
					
					// Set up the worker target.
					if ((flag_sum & 0x10) != 0 && game.getRandomPercent() < 30) {
						dialog.pickTarget(unit);
					}
				}
			}
		}
	}

	/**
	 * Returns the lowest facing whose bit is in the mask, or -1 when none is.
	 */
	public int getRotationIndex(int mask)
	{
		for (int i = 0; i < 4; i++) {
			if ((rotationFlags[i] & mask) != 0)
				return i;
		}
		
		return -1;
	}

	/**
	 * Advances one level and merges the new home style's defaults slot by slot. A slot holding the
	 * same id keeps its object at the new default cell, taking what stands on it along; a slot
	 * holding another object first copies it to a free slot, giving the old and new slot to
	 * setPersistentLowByte. The sim agent is then marked for a check day.
	 */
	public void upgradeHouse()
	{
		AppEngine.checkCondition(upgradeLevel < stageStyles.length - 1, "invalid house upgrade");
		upgradeLevel++;
		byte newStyle = stageStyles[upgradeLevel];
		
		byte[] defaultTileXs = this.defaultTileXs[newStyle];
		byte[] defaultTileYs = this.defaultTileYs[newStyle];
		short[] defaultObjIds = this.defaultIds[newStyle];
		byte[] defaultFacings = this.defaultFacings[newStyle];
		
		short[] objectIds = this.houseObjects;
		byte[] objectTileXs = this.objectTileXs;
		byte[] objectTileYs = this.objectTileYs;
		byte[] objectFacings = this.objectFacings;
		for (int k = 0; k < defaultObjIds.length; k++) {
			// Get the ID of this upgraded object.
			short newId = defaultObjIds[k];
			byte defaultX = defaultTileXs[k];
			byte defaultY = defaultTileYs[k];
			
			// The object is unchanged: move what stands on it along with it.
			if (newId == objectIds[k]) {
				// When the kept object has flag 0x04, each other object on the same cell without
				// 0x04 or 0x80000 follows it to the new default cell.
				if ((getObjectFlags(newId) & 0x04) != 0) {
					byte col = objectTileXs[k];
					byte row = objectTileYs[k];
					
					for (int k2 = 0; k2 < 0x96; k2++) {
						if (k == k2)
							continue;
						
						short objId2 = objectIds[k2];
						if (objId2 == -1)
							continue;
						
						int id_flags = getObjectFlags(objId2);
						byte objX2 = objectTileXs[k2];
						byte objY2 = objectTileYs[k2];
						if ((id_flags & 0x80004) != 0 || 
							 objX2 != col || 
							 objY2 != row) {
							
							continue;
						}
						
						objectTileXs[k2] = defaultX;
						objectTileYs[k2] = defaultY;
						
						// Move any benchtops with the object.
						if ((id_flags & 0x40000) != 0) {
							// Objects also carrying 0x40000 take any 0x80000 objects in their
							// footprint along by the same shift: moving from (4,4) to (6,3) with a
							// 2 by 1 footprint covers columns 3 to 4 of row 4, so one at (3,4)
							// goes to (5,3).
							int w = getFootprintWidth(objId2);
							int h = getFootprintHeight(objId2);
							byte facing = objectFacings[k2];
							if (facing == 1 || facing == 3) {
								w = getFootprintHeight(objId2);
								h = getFootprintWidth(objId2);
							}
							
							for (int k3 = 0; k3 < 0x96; k3++) {
								short id3 = objectIds[k3];
								if (id3 == -1)
									continue;
								id_flags = getObjectFlags(id3);
								if ((id_flags & 0x80000) == 0)
									continue;
								
								// Check to see if this tile must be moved.
								byte col2 = objectTileXs[k3];
								byte row2 = objectTileYs[k3];
								if (col2 <= objX2 && 
									row2 <= objY2 && 
									col2 > objX2 - w && 
									row2 > objY2 - h) {
									
									objectTileXs[k3] += defaultX - objX2;
									objectTileYs[k3] += defaultY - objY2;
								}
							}
						}
					}
				}
			}
			// Move the replaced object to a free slot.
			else if (objectIds[k] != -1) {
				// The displaced object keeps its coordinates and facing in its new slot.
				int index = AppEngine.indexOf(-1, objectIds);
				AppEngine.checkCondition(index != -1, "no slots left in house records");
				objectIds[index] = objectIds[k];
				objectTileXs[index] = objectTileXs[k];
				objectTileYs[index] = objectTileYs[k];
				objectFacings[index] = objectFacings[k];
				
				game.getSimAgent().setPersistentLowByte(k, index);
			}
			
			// Update the object info.
			objectIds[k] = newId;
			objectTileXs[k] = defaultX;
			objectTileYs[k] = defaultY;
			objectFacings[k] = defaultFacings[k];
		}
		
		SimAgent agent = game.getSimAgent();
		agent.markCheckDay();
	}

	/**
	 * Places marker actors where an object of the given type could go and returns how many. A type
	 * with 0x80000 gets actor 11 on each cell of every 0x40000 object's footprint that has no
	 * 0x80000 object yet; any other type gets actor 10 on each 0x04 object of the same unrotated
	 * footprint size. Either marker faces the first allowed rotation.
	 */
	public int placeStandMarkers(int object_type)
	{
		GameScreen dialog = (GameScreen)game.getScene();
		byte[] objectTileXs = this.objectTileXs;
		byte[] objectTileYs = this.objectTileYs;
		short[] houseObjects = this.houseObjects;
		byte[] objectFacings = this.objectFacings;
		int objectFlags = getObjectFlags(object_type);
		int footWidth = getFootprintWidth(object_type);
		int footHeight = getFootprintHeight(object_type);
		int addCount = 0;
		for (int k = 0; k < houseObjects.length; k++) {
			if (houseObjects[k] == -1)
				continue;

			byte obj_tileX = objectTileXs[k];
			byte obj_tileY = objectTileYs[k];
			byte obj_facing = objectFacings[k];
			int curObjectFlags = getObjectFlags(houseObjects[k]);
			int obj_footW = getFootprintWidth(houseObjects[k]);
			int obj_footH = getFootprintHeight(houseObjects[k]);
			if ((objectFlags & 0x80000) != 0) {
				if ((curObjectFlags & 0x40000) == 0)
					continue;
				
				int foot_w = obj_footW;
				int foot_h = obj_footH;
				// Facings 1 and 3 swap the host's footprint dimensions.
				if (obj_facing == 1 || obj_facing == 3) {
					foot_w = obj_footH;
					foot_h = obj_footW;
				}
				
				for (int dx = 0; dx < foot_w; dx++) {
					for (int dy = 0; dy < foot_h; dy++) {
						final int col = obj_tileX - dx;
						final int row = obj_tileY - dy;
						if (hasBenchTopAt(col, row))
							continue;
						
						final int spawn_mask = getRotationMask(object_type, col, row);
						int spawn_index = getRotationIndex(spawn_mask);
						if (spawn_index != -1) {
							dialog.placeActorAt(11, col, row, spawn_index, -1);
							addCount++;
						}
					}
				}
				
				continue;
			}
			
			if ((curObjectFlags & 0x04) == 0)
				continue;
			
			if (obj_footW != footWidth || 
			    obj_footH != footHeight)
				continue;

			final int spawn_mask = getRotationMask(object_type, obj_tileX, obj_tileY);
			final int spawn_index = getRotationIndex(spawn_mask);
			if (spawn_index == -1)
				continue;
			
			dialog.placeActorAt(10, obj_tileX, obj_tileY, spawn_index, -1);
			addCount++;
		}
		
		return addCount;
	}

	/**
	 * With dx = 2(x - y) and dy = x + y from isoToScreen, (dx/2 + dy)/2 gives x back;
	 * screenToGridY uses -dx/2 to recover y.
	 */
	public int screenToGridX(int screenX, int screenY)
	{
		final int dx = screenX - originScaledX;
		final int dy = screenY - originScaledY;
		final int d0 = dx >> 1;
		return (d0 + dy) >> 1;
	}

	public int screenToGridY(int screenX, int screenY)
	{
		final int dx = screenX - originScaledX;
		final int dy = screenY - originScaledY;
		final int d0 = -dx >> 1;
		return (d0 + dy) >> 1;
	}
	
	public void reset()
	{
		upgradeLevel = 0;
		resetHouse();
	}

	public int getAreaX()
	{
		return areaX;
	}

	/**
	 * Builds a lot from a map id: fresh grid, new base layer, outline blocks, then layer
	 * animations snapped to cell centres. A type-3 object must exist; the player goes there facing
	 * 3, and a saved target one row above is selected and targeted.
	 */
	public void buildLot(int mapId)
	{
		// Create the main tile layer.
		initGrid();
		AppEngine game = this.game;
		Drawable sprite = game.getLoader().loadImage(13);
		TileLayer grid = new TileLayer(mapId, sprite);
		grid.setBounds(areaX, areaY, areaWidth, areaHeight);
		grid.setBuffered(true);
		mainGrid = grid;
		buildOutline(mapId);
		placeObjects(true);
		
		// Retrieve the stage start point
		GameScreen dialog = this.game.getGameScreen();
		HouseObject start_obj = dialog.findObjectByType(3);
		AppEngine.checkCondition(start_obj != null, "no start point!");
		int col = toGridColumn(start_obj.getPosX());
		int row = toGridRow(start_obj.getPosY());
		dialog.placeActorAt(0, col, row, 3, 0);
		
		int target_id = game.getSavedId();
		if (target_id != -1) {
			final HouseObject obj = dialog.placeActorAt(1, col, row - 1, 1, target_id);
			dialog.selectUnit(obj);
			dialog.setTarget(obj);
		}
	}

	/**
	 * Layer column of a cell for the wall drawers; sumCoords gives the matching row, x + y.
	 */
	public int toGridX(int col, int row)
	{
		return col - row;
	}

	public int getAreaY()
	{
		return areaY;
	}

	/**
	 * A cell spans 1 << 19 world units and 0x40000 is half that, so this is the cell's centre:
	 * column 3 maps to 1835008, which toGridColumn shifts back to 3.
	 */
	public int toWorldX(int col)
	{
		return (col << 19) | 0x40000;
	}

	public int sumCoords(int col, int row)
	{
		return col + row;
	}

	public int getAreaWidth()
	{
		return areaWidth;
	}

	public int toWorldY(int row)
	{
		return (row << 19) | 0x40000;
	}

	public boolean isGridOpen(int worldX, int worldY)
	{
		return isPassable(toGridColumn(worldX), toGridRow(worldY));
	}

	public int getAreaHeight()
	{
		return areaHeight;
	}

	/**
	 * The arithmetic shift floors negative values, so -1 maps to cell -1.
	 */
	public int toGridColumn(int worldX)
	{
		return worldX >> 19;
	}
	
	public boolean isPassable(final int col, final int row)
	{
		final int flags = getTileFlags(col, row);
		return (flags & 0x80) == 0;
	}
	
	/**
	 * Dropping both layers makes the next buildTileLayers create and load new ones.
	 */
	public void clearGrids()
	{
		this.mainGrid = null;
		this.auxGrid = null;
	}
	
	public int toGridRow(int worldY)
	{
		return worldY >> 19;
	}

	/**
	 * Signed cells are offset by the grid centre; outside the 64 by 64 grid it returns 128, the
	 * blocked bit, so search and placement treat the outside as walls. Stored bytes are
	 * sign-extended, so a blocked cell reads negative; callers only test bits.
	 */
	public int getTileFlags(final int colIndex, final int rowIndex)
	{
		final int col = gridCenterX + colIndex;
		final int row = gridCenterY + rowIndex;
		if (col >= 0 && col < gridWidth && 
			 row >= 0 && row < gridHeight) {
			return tileFlags[col + row * gridWidth];
		}
		
		return 128;
	}

	/**
	 * Centre of the play area less the pixel part of the scroll offset; updateVisibility adds it
	 * to projected pixels.
	 */
	public int getCenterX()
	{
		return areaX + (areaWidth >> 1) - (getRenderOffsetX() >> 16);
	}

	public int getAnimSet(int object_type, int index)
	{
		return index < animSets[object_type].length ? animSets[object_type][index] : 0;
	}

	public void setRenderOffsetX(int renderOffsetX)
	{
		this.renderOffsetX = renderOffsetX;
	}

	public int getCenterY()
	{
		return areaY + (areaHeight >> 1) - (getRenderOffsetY() >> 16);
	}

	public int getDirectionalAnim(int animSet, int facing)
	{
		return directionalAnims[(animSet << 2) + facing];
	}

	public void setRenderOffsetY(int renderOffsetY)
	{
		this.renderOffsetY = renderOffsetY;
	}

	public int getTypeCategory(int object_type)
	{
		return typeCategories[object_type];
	}

	public TileLayer getMainGrid()
	{
		return mainGrid;
	}

	public int getShopItem(int shopType, int index)
	{
		// Find the item by shop ID.
		int itemMask = getShopItemMask(shopType);
		
		return AppEngine.indexOfNthMasked(index, itemFlags, itemMask);
	}

	public int getRenderOffsetX()
	{
		return renderOffsetX;
	}

	public int getObjectNameId(int object_type)
	{
		return objectNameIds[object_type];
	}
	
	public int getIngredient(int recipe, int index)
	{
		return recipeIngredients[recipe][index];
	}

	public int getRenderOffsetY()
	{
		return renderOffsetY;
	}

	public int getObjectAnim(int object_type)
	{
		return objectAnims[object_type];
	}

	/**
	 * Coordinates are absolute grid cells; at most AVOID_MAX (10) are kept, and they only count in
	 * searches with flag bit 0.
	 */
	public void addAvoidTile(int x, int y)
	{
		AppEngine.checkCondition(avoidCount < AVOID_MAX, "not enough avoid tile slots");
		final int index = avoidCount << 1;
		avoidTiles[index + 0] = x;
		avoidTiles[index + 1] = y;
		avoidCount++;
	}

	public int getCatalogCount()
	{
		return objectPrices.length - AppEngine.countShortValue(-1, objectPrices);
	}

	public int getObjectFlags(int object_type)
	{
		return objectFlags[object_type];
	}

	public int getItemTypeCount()
	{
		return itemNameIds.length;
	}

	public int getAutonomyMask(int object_type)
	{
		return autonomyMasks[object_type];
	}

	public void clearAvoidTiles()
	{
		avoidCount = 0;
	}

	public int getObjectPrice(int object_type)
	{
		return objectPrices[object_type];
	}

	public int getObjectSellPrice(int object_type)
	{
		return objectSellPrices[object_type];
	}

	public int getFootprintWidth(int object_type)
	{
		return footprintWidths[object_type];
	}

	public int getFootprintHeight(int object_type)
	{
		return footprintHeights[object_type];
	}

	public int getScore(int object_type)
	{
		return objectScores[object_type];
	}

}
