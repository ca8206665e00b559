/*
 * Loads and draws packed sprite animations. loadAnims, loadFrameTable, loadPalette and the image
 * loaders fill static tables that every draw and query method reads, so they must run before any
 * frame is drawn or measured. An anim id picks a row of the command tables, and bit 0x4000 in an
 * id asks for a horizontally mirrored draw. Each frame is a slice of that anim's command array,
 * located through its offset row. Drawing walks the slice, turning sprite commands into regions of
 * the current bank's images and other commands into shapes, colour changes or skipped markers,
 * while the query methods walk the same slice to count fire points, fetch boxes or measure bounds.
 */
package app.anim;

import codes.CodeTable;
import com.ea.sdksdk.Drawable;
import com.ea.sdksdk.Graphics;
import java.io.DataInputStream;
import java.io.IOException;
import sim.AppEngine;

/**
 * Implementing CodeTable brings in the CODES array, whose first 73 entries map a resource id to an
 * image slot in each bank.
 */
public final class SpriteAnim implements CodeTable {
	/**
	 * Valid bank values are 0 to NUM_BANKS - 1; setBank checks this range.
	 */
	private static final int NUM_BANKS = 4;
	/**
	 * Shared by every draw method to pick the image row; it stays 0 until setBank is called and
	 * keeps its value for all later draws.
	 */
	private static int bank;

	/**
	 * Slot i of a bank holds the image for resource CODES[i]; a null slot makes the draw methods
	 * skip any sprite that uses it.
	 */
	private static Drawable[][] images = new Drawable[NUM_BANKS][73];

	// Each frame of an anim is optimised into a compact form, to aid in
	// rendering. Frames are represented as a sequence of drawing commands
	// in the "commands" array; one command per sub-image.
	// Commands are variable-sized, depending on time time required for the
	// parameters. The commands array is packed with these variable-sized
	// commands for each frame, and indexed by setting up an offset for each frame.
	// Additonally, it's helpful to package each anim together, alongside a list of the
	// key-times on which each frame occurs.
	// Command types: 0 sprite, 11 sprite with flipped layout, 1 and 2 boxes (not drawn),
	// 3 rect, 4 filled rect, 5 ellipse, 6 filled ellipse, 7 fire point, 8 line,
	// 10 palette colour.
	private static short[][] animKeys;
	/**
	 * Per anim, the start index of each frame inside that anim's command array; values are stored
	 * as short, so an anim's command array must stay within short range.
	 */
	private static short[][] animOffsets;
	/**
	 * Per anim, frames packed back to back: slot 0 holds the command id, then sprites hold x, y,
	 * sprite index; shapes, boxes and lines hold four values; fire points hold x, y; palette
	 * commands hold one index.
	 */
	private static short[][] animCommands;
	// palette, 3 bytes (r, g, b) per colour
	private static byte[] palette;

	// one row per sprite: image index, x, y, width, height
	private static short[][] spriteTable;

	/**
	 * Only static members are used, so no instance is ever made.
	 */
	private SpriteAnim() {}

	/**
	 * Masking with 0xFF turns signed bytes back into 0 to 255 before packing an opaque ARGB value,
	 * so bytes 0x12, 0x34, 0x56 give 0xFF123456. The palette must already be loaded, and
	 * paletteIdx * 3 + 2 must lie inside it.
	 */
	public static final int getRgb(int paletteIdx) {
		paletteIdx *= 3;  // 3 bytes to store r,g,b
		int rgb = 0xFF000000 |
			((palette[paletteIdx + 0] & 0xFF) << 16) |
			((palette[paletteIdx + 1] & 0xFF) << 8) |
			(palette[paletteIdx + 2] & 0xFF);
		return rgb;
	}

	/**
	 * Packs the colour the same way getRgb does and makes it g's current colour, which later rect,
	 * arc and line commands then use.
	 */
	public static final void setPaletteColor(Graphics g, int paletteIdx) {
		paletteIdx *= 3;  // 3 bytes to store r,g,b
		int rgb = 0xFF000000 |
			((palette[paletteIdx + 0] & 0xFF) << 16) |
			((palette[paletteIdx + 1] & 0xFF) << 8) |
			(palette[paletteIdx + 2] & 0xFF);
		g.setColor(rgb);
	}

	/**
	 * Strips the flip bit, so a flipped id reports the same count as the plain one, equal to the
	 * number of key times read for that anim.
	 */
	public static final int getFrameCount(int animId) {
		animId &= ~0x4000;
		return animKeys[animId].length;
	}

	/**
	 * The outcome of a failed range check depends on AppEngine.checkCondition; the bank is
	 * assigned whether or not the check passes.
	 */
	public static final void setBank(int bank) {
		assertTrue(bank >= 0 && bank < NUM_BANKS, "invalid bank");
		SpriteAnim.bank = bank;
	}
	
	/**
	 * A negative id draws nothing. Because 0x4000 is below the sign bit, a flipped id is still
	 * non-negative and is routed to the mirrored walker with the flag cleared.
	 */
	public static final void drawFrame(Graphics g, int id, int frame, int x, int y) {
		if (id >= 0) {
			if ((id & 0x4000) != 0) {
				drawFrameFlipped(g, id & ~0x4000, frame, x, y);
			} else {
				drawFrameUnflipped(g, id, frame, x, y);
			}
		}
	}

	/**
	 * The sequence id from the sequencer may carry the flip bit, which drawFrame handles.
	 */
	public static final void drawAnim(Graphics g, FrameSequencer anim, int x, int y) {
		drawFrame(g, anim.getSequence(), anim.getFrame(), x, y);
	}

	/**
	 * @param points firePoint buffer; 2 elements (x, y)
	 * @return true if a fire point was written to points
	 */
	public static final boolean drawAnimFrame(Graphics g, int id, int frame, int x, int y, int lookupAnim, int lookupFrame, int[] points) {
		// A negative id leaves points untouched and returns false. lookupAnim names a second anim
		// whose frames attach an extra sprite and a fire point to matching sprites of this frame,
		// and lookupFrame picks which extra sprite is drawn.
		boolean success = false;
		
		if (id >= 0) {
			if ((id & 0x4000) != 0) {
				success = drawAnimFrameFlipped(g, id & ~0x4000, frame, x, y, lookupAnim, lookupFrame, points);
			} else {
				success = drawAnimFrameUnflipped(g, id, frame, x, y, lookupAnim, lookupFrame, points);
			}
		}
		
		return success;
	}
	
	/**
	 * Mirrored counterpart of drawAnimFrameUnflipped. Each sprite is placed so it spans the
	 * reflection of its unflipped position around x, and the drawRegion effect chosen for command
	 * 0 and command 11 is swapped.
	 */
	private static final boolean drawAnimFrameFlipped(Graphics g, int id, int frame, int x, int y, int lookupAnim, int lookupFrame, int[] points) {
		
		Drawable[] images = SpriteAnim.images[bank];
		short[][] sprites = spriteTable;

		short[] commands = animCommands[id];
		int cmdIdx = getStart(id, frame);
		int end = getEnd(id, frame);
		
		int anchorX, anchorY;
		
		short[] lookupCommands;
		// A negative lookupAnim turns attachments off. The lookup id is used as given, without
		// stripping the flip bit.
		if (lookupAnim >= 0) {
			lookupCommands = animCommands[lookupAnim];
		} else {
			lookupCommands = null;
		}
		boolean firePointMatched = false;

		// Each step advances by getCommandLength of the id in slot 0, which is how the
		// variable-sized commands are walked.
		while (cmdIdx < end) {
			short cmd = commands[cmdIdx + 0];
			switch (cmd) {
				case 0:
				case 11:
					short spriteIdx = commands[cmdIdx + 3];
					short[] sprite = sprites[spriteIdx];
					// Right edge lands at x - offset. For x = 100, an offset of 10 and a width of
					// 20, the sprite spans 70 to 90, where the unflipped draw spans 110 to 130.
					anchorX = x - commands[cmdIdx + 1] - sprite[3];
					anchorY = y + commands[cmdIdx + 2];
					Drawable img = images[sprite[0] & 0xFFFF];
					if (img != null) {
						// Plain sprites get effect 2 here, and command 11 sprites, which are
						// stored already flipped, get 0.
						int effect = cmd == 0 ? 2 : 0;
						g.drawRegion(img, sprite[1], sprite[2], sprite[3], sprite[4], effect, anchorX, anchorY, 20);
					}
					if (lookupCommands != null) {
						int lookupFrames = getFrameCount(lookupAnim);
						int lookupIdx = 0;
						// Linear scan over every lookup frame, repeated for each sprite drawn, so
						// the cost grows with sprites times lookup frames.
						while (lookupIdx < lookupFrames) {
							int lookupCmdIdx = getStart(lookupAnim, lookupIdx);
							// This check runs on every frame scanned, not only on the one that
							// matches, so each lookup frame must open with a type 0 command.
							assertTrue(lookupCommands[lookupCmdIdx + 0] == 0, "non-sprite in extras anim");
							// the first sprite of a lookup frame names the sprite it belongs to
							if (spriteIdx != (lookupCommands[lookupCmdIdx + 3] & 0xFFFF)) {
								++lookupIdx;
								continue;
							}
							// The opening sprite's position is the lookup anchor, and later
							// offsets are taken relative to it.
							int lookupFrameEnd = getEnd(lookupAnim, lookupIdx);
							short lookupAnchorX = lookupCommands[lookupCmdIdx + 1];
							short lookupAnchorY = lookupCommands[lookupCmdIdx + 2];

							// skip ahead to the requested extra sprite
							int spritesSkipped = 0;
							// Steps at least once past the anchor, then keeps going until
							// lookupFrame type 0 commands have been passed or the frame ends. Type
							// 11 commands are not counted. With sprite, sprite, fire point after
							// the anchor and lookupFrame 2, it stops on the second sprite;
							// lookupFrame 0 or 1 both stop on the first command after the anchor.
							do {
								lookupCmdIdx += getCommandLength(lookupCommands[lookupCmdIdx + 0]);
								if (lookupCmdIdx < lookupFrameEnd && lookupCommands[lookupCmdIdx + 0] == 0) {
									++spritesSkipped;
								}
							} while (spritesSkipped < lookupFrame && lookupCmdIdx < lookupFrameEnd);

							// match
							if (points != null) {
								int firePointCmdIdx = lookupFrameEnd - getCommandLength(7);
								assertTrue(lookupCommands[firePointCmdIdx + 0] == 7, "non-firepoint at end of lookup anim frame");
								points[0] = (lookupCommands[firePointCmdIdx + 1]) + anchorX - lookupAnchorX;
								points[1] = (lookupCommands[firePointCmdIdx + 2]) + anchorY - lookupAnchorY;
								firePointMatched = true;
							}
							// The frame ran out before the requested extra sprite, so nothing more
							// is drawn; the fire point stays written.
							if (lookupCmdIdx >= lookupFrameEnd) {
								break;
							}

							// Draw the matched sprite
							int lookupX = lookupCommands[lookupCmdIdx + 1] - lookupAnchorX;
							int lookupY = lookupCommands[lookupCmdIdx + 2] - lookupAnchorY;
							short[] lookupSprite = sprites[lookupCommands[lookupCmdIdx + 3]];
							Drawable lookupImg = images[lookupSprite[0] & 0xFFFF];
							if (lookupImg != null) {
								int lookupEffect;
								// Under a flipped draw, command 11 hosts appear unmirrored, so the
								// stored offset is kept. Plain hosts are mirrored, so the x offset
								// is negated and shifted by the width difference, keeping the
								// attached sprite in line with the host's right edge. For lookupX
								// 5, an attached width of 12 and a host width of 20, lookupX
								// becomes -5 - (12 - 20) = 3.
								if (cmd == 11) {
									lookupEffect = 0;
								} else {
									lookupX = -lookupX - (lookupSprite[3] - sprite[3]); // adjust for difference in width
									lookupEffect = 2;
								}
								int lookupImgX = anchorX + lookupX;
								int lookupImgY = anchorY + lookupY;
								g.drawRegion(lookupImg, lookupSprite[1], lookupSprite[2], lookupSprite[3], lookupSprite[4], lookupEffect, lookupImgX, lookupImgY, 20);
							}
							// Only the first lookup frame that matches is used for each host
							// sprite.
							break;
						}
					}
					break;

				default:
					// Every command other than a sprite goes here, including boxes and fire
					// points, for which drawCommandMirrored does nothing.
					drawCommandMirrored(g, x, y, commands, cmdIdx);
					break;
			}
			cmdIdx += getCommandLength(cmd);
		}
		
		// True if any sprite matched a lookup frame while points was non-null; a later match
		// overwrites the values an earlier one wrote.
		return firePointMatched;
	}

	/**
	 * Same walk as the flipped version, but sprites and attachments are offset straight from x and
	 * y, and the mirroring roles of commands 0 and 11 are swapped.
	 */
	private static final boolean drawAnimFrameUnflipped(Graphics g, int id, int frame, int x, int y, int lookupAnim, int lookupFrame, int[] points) {
		
		Drawable[] images = SpriteAnim.images[bank];
		short[][] sprites = spriteTable;
		
		short[] commands = animCommands[id];
		int cmdIdx = getStart(id, frame);
		int end = getEnd(id, frame);
		int anchorX, anchorY;
		
		short[] lookupCommands;
		if (lookupAnim >= 0) {
			lookupCommands = animCommands[lookupAnim];
		} else {
			lookupCommands = null;
		}
		boolean firePointMatched = false;

		while (cmdIdx < end) {
			short cmd = commands[cmdIdx + 0];
			switch (cmd) {
				case 0:
				case 11:
					short spriteIdx = commands[cmdIdx + 3];
					short[] sprite = sprites[spriteIdx];
					anchorX = x + commands[cmdIdx + 1];
					anchorY = y + commands[cmdIdx + 2];
					Drawable img = images[sprite[0] & 0xFFFF];
					if (img != null) {
						// Command 11 sprites get effect 2 here, the same value the flipped walker
						// gives plain sprites.
						int effect = cmd == 0 ? 0 : 2;
						g.drawRegion(img, sprite[1], sprite[2], sprite[3], sprite[4], effect, anchorX, anchorY, 20);
					}
					if (lookupCommands != null) {
						int lookupFrames = getFrameCount(lookupAnim);
						int lookupIdx = 0;
						while (lookupIdx < lookupFrames) {
							int lookupCmdIdx = getStart(lookupAnim, lookupIdx);
							assertTrue(lookupCommands[lookupCmdIdx + 0] == 0, "non-sprite in extras anim");
							// the first sprite of a lookup frame names the sprite it belongs to
							if (spriteIdx != (lookupCommands[lookupCmdIdx + 3] & 0xFFFF)) {
								++lookupIdx;
								continue;
							}
							int lookupFrameEnd = getEnd(lookupAnim, lookupIdx);
							short lookupAnchorX = lookupCommands[lookupCmdIdx + 1];
							short lookupAnchorY = lookupCommands[lookupCmdIdx + 2];

							// skip ahead to the requested extra sprite
							int spritesSkipped = 0;
							do {
								lookupCmdIdx += getCommandLength(lookupCommands[lookupCmdIdx + 0]);
								if (lookupCmdIdx < lookupFrameEnd && lookupCommands[lookupCmdIdx + 0] == 0) {
									++spritesSkipped;
								}
							} while (spritesSkipped < lookupFrame && lookupCmdIdx < lookupFrameEnd);

							// match
							if (points != null) {
								int firePointCmdIdx = lookupFrameEnd - getCommandLength(7);
								assertTrue(lookupCommands[firePointCmdIdx + 0] == 7, "non-firepoint at end of lookup anim frame");
								points[0] = (lookupCommands[firePointCmdIdx + 1]) + anchorX - lookupAnchorX;
								points[1] = (lookupCommands[firePointCmdIdx + 2]) + anchorY - lookupAnchorY;
								firePointMatched = true;
							}
							if (lookupCmdIdx >= lookupFrameEnd) {
								break;
							}

							// Draw the matched sprite
							int lookupX = lookupCommands[lookupCmdIdx + 1] - lookupAnchorX;
							int lookupY = lookupCommands[lookupCmdIdx + 2] - lookupAnchorY;
							short[] lookupSprite = sprites[lookupCommands[lookupCmdIdx + 3]];
							Drawable lookupImg = images[lookupSprite[0] & 0xFFFF];
							if (lookupImg != null) {
								int lookupEffect;
								if (cmd == 11) {
									// A command 11 host is drawn with effect 2, so the attachment
									// is mirrored against it with the same width correction the
									// flipped walker uses for plain hosts.
									lookupX = -lookupX - (lookupSprite[3] - sprite[3]); // adjust for difference in width
									lookupEffect = 2;
								} else {
									lookupEffect = 0;
								}
								int lookupImgX = anchorX + lookupX;
								int lookupImgY = anchorY + lookupY;
								g.drawRegion(lookupImg, lookupSprite[1], lookupSprite[2], lookupSprite[3], lookupSprite[4], lookupEffect, lookupImgX, lookupImgY, 20);
							}
							break;
						}
					}
					break;

				default:
					drawCommand(g, x, y, commands, cmdIdx);
					break;
			}
			cmdIdx += getCommandLength(cmd);
		}
		
		return firePointMatched;
	}

	/**
	 * Plain draw with no attachments. Sprites are placed at x and y plus their offsets, sprites
	 * whose image slot is null are skipped, boxes (2) and fire points (7) are passed over, and
	 * everything else goes to drawCommand.
	 */
	private static final void drawFrameUnflipped(Graphics g, int id, int frame, int x, int y) {
		Drawable[] images = SpriteAnim.images[bank];
		short[][] sprites = spriteTable;
		short[] commands = animCommands[id];
		int cmdIdx = getStart(id, frame);
		int end = getEnd(id, frame);
		while (cmdIdx < end) {
			short cmd = commands[cmdIdx + 0];
			int x1, y1;
			switch (cmd) {
				case 0:
				case 11:
					// The sprite's image is chosen by sprite table column 0, read as unsigned;
					// columns 1 to 4 give the source region.
					short[] sprite = sprites[commands[cmdIdx + 3]];
					Drawable img = images[sprite[0] & 0xFFFF];
					if (img != null) {
						x1 = x + commands[cmdIdx + 1];
						y1 = y + commands[cmdIdx + 2];
						int effect = cmd == 0 ? 0 : 2;
						g.drawRegion(img, sprite[1], sprite[2], sprite[3], sprite[4], effect, x1, y1, 20);
					}
					break;
				case 2:
				case 7:
					break;
				default:
					drawCommand(g, x, y, commands, cmdIdx);
					break;
			}
			cmdIdx += getCommandLength(cmd);
		}
	}

	/**
	 * Mirrored version of drawFrameUnflipped, using the same right-edge placement and effect swap
	 * as drawAnimFrameFlipped.
	 */
	private static final void drawFrameFlipped(Graphics g, int id, int frame, int x, int y) {
		Drawable[] images = SpriteAnim.images[bank];
		short[][] sprites = spriteTable;
		short[] commands = animCommands[id];
		int cmdIdx = getStart(id, frame);
		int end = getEnd(id, frame);
		while (cmdIdx < end) {
			short cmd = commands[cmdIdx + 0];
			switch (cmd) {
				case 0:
				case 11:
					short[] sprite = sprites[commands[cmdIdx + 3]];
					Drawable img = images[sprite[0] & 0xFFFF];
					if (img != null) {
						int imgLeft = x - commands[cmdIdx + 1] - sprite[3];
						int imgTop = y + commands[cmdIdx + 2];
						int effect = cmd == 0 ? 2 : 0;
						g.drawRegion(img, sprite[1], sprite[2], sprite[3], sprite[4], effect, imgLeft, imgTop, 20);
					}
					break;
				case 2:
				case 7:
					break;
				default:
					drawCommandMirrored(g, x, y, commands, cmdIdx);
					break;
			}
			cmdIdx += getCommandLength(cmd);
		}
	}

	/**
	 * Offsets are relative to x and y. Outline rects and ellipses get one less than the stored
	 * width and height, while fills get the stored size, so w = 10 passes 9 to drawRect but 10 to
	 * fillRect. Ids it does not handle, such as 1, draw nothing.
	 */
	private static final void drawCommand(Graphics g, int x, int y, short[] commands, int cmdIdx) {
		short cmd = commands[cmdIdx + 0];
		switch (cmd) {
			case 3:
			case 4:
			case 5:
			case 6: {
				int left = commands[cmdIdx + 1] + x;
				int top = commands[cmdIdx + 2] + y;
				short w = commands[cmdIdx + 3];
				short h = commands[cmdIdx + 4];
				switch (cmd) {
					case 3:
						g.drawRect(left, top, w - 1, h - 1);
						break;
					case 4:
						g.fillRect(left, top, w, h);
						break;
					case 5:
						// A sweep from 0 through 360 degrees draws the whole ellipse inside the
						// box.
						g.drawArc(left, top, w - 1, h - 1, 0, 360);
						break;
					case 6:
						g.fillArc(left, top, w, h, 0, 360);
						break;
					default:
						break;
				}
				break;
			}
			case 8:
				g.drawLine(commands[cmdIdx + 1] + x, commands[cmdIdx + 2] + y, commands[cmdIdx + 3] + x, commands[cmdIdx + 4] + y);
				break;
			case 10:
				// The colour stays set on g for later commands, in this frame and beyond it.
				setPaletteColor(g, commands[cmdIdx + 1]);
				break;
			default:
				break;
		}
	}

	// same as drawCommand, but mirrored horizontally around x
	private static final void drawCommandMirrored(Graphics g, int x, int y, short[] commands, int cmdIdx) {
		// A box's right edge lands at x - offset, so for x = 100, an offset of 10 and w = 20, left
		// = 100 - 30 = 70. Line endpoints are reflected one by one as x - offset.
		short cmd = commands[cmdIdx + 0];
		switch (cmd) {
			case 3:
			case 4:
			case 5:
			case 6: {
				short w = commands[cmdIdx + 3];
				short h = commands[cmdIdx + 4];
				int left = x - (commands[cmdIdx + 1] + w);
				int top = commands[cmdIdx + 2] + y;
				switch (cmd) {
					case 3:
						g.drawRect(left, top, w - 1, h - 1);
						break;
					case 4:
						g.fillRect(left, top, w, h);
						break;
					case 5:
						g.drawArc(left, top, w - 1, h - 1, 0, 360);
						break;
					case 6:
						g.fillArc(left, top, w, h, 0, 360);
						break;
					default:
						break;
				}
				break;
			}
			case 8:
				g.drawLine(x - commands[cmdIdx + 1], commands[cmdIdx + 2] + y, x - commands[cmdIdx + 3], commands[cmdIdx + 4] + y);
				break;
			case 10:
				setPaletteColor(g, commands[cmdIdx + 1]);
				break;
			default:
				break;
		}
	}

	/**
	 * Returns the key time stored for frame idx; idx must be below getFrameCount.
	 */
	public static final short getKey(int id, int idx) {
		id &= ~0x4000;
		return animKeys[id][idx];
	}

	/**
	 * Finds the index-th fire point in command order, counting from 0. For a flipped id the x
	 * offset is negated, mirroring it around the anim origin. On a miss point is zeroed and false
	 * is returned; point needs at least two elements.
	 */
	public static final boolean getFirePoint(int[] point, int id, int frame, int index) {
		boolean flipped;
		if ((id & 0x4000) != 0) {
			id &= ~0x4000;
			flipped = true;
		} else {
			flipped = false;
		}
		short[] commands = animCommands[id];
		int cmdIdx = getStart(id, frame);
		int end = getEnd(id, frame);
		int found = 0;
		while (cmdIdx < end) {
			short cmd = commands[cmdIdx + 0];
			if (cmd == 7) {
				if (found == index) {
					point[0] = commands[cmdIdx + 1];
					point[1] = commands[cmdIdx + 2];
					if (flipped) {
						point[0] = -point[0];
					}
					return true;
				}
				++found;
			}
			cmdIdx += getCommandLength(cmd);
		}
		point[0] = 0;
		point[1] = 0;
		return false;
	}

	/**
	 * Finds the index-th type 2 box and copies slots 1 to 4 as stored. The flip bit is stripped,
	 * but the values are not mirrored. On a miss all four entries are zeroed; rect needs at least
	 * four elements.
	 */
	public static final boolean getRect(int[] rect, int id, int frame, int index) {
		if ((id & 0x4000) != 0) {
			id &= ~0x4000;
		}
		short[] commands = animCommands[id];
		int cmdIdx = getStart(id, frame);
		int end = getEnd(id, frame);
		int found = 0;
		while (cmdIdx < end) {
			short cmd = commands[cmdIdx + 0];
			if (cmd == 2) {
				if (found == index) {
					rect[0] = commands[cmdIdx + 1];
					rect[1] = commands[cmdIdx + 2];
					rect[2] = commands[cmdIdx + 3];
					rect[3] = commands[cmdIdx + 4];
					return true;
				}
				++found;
			}
			cmdIdx += getCommandLength(cmd);
		}
		rect[0] = 0;
		rect[1] = 0;
		rect[2] = 0;
		rect[3] = 0;
		return false;
	}

	/**
	 * The count bounds the index getFirePoint accepts: 0 to count - 1.
	 */
	public static final int getFirePointCount(int id, int frame) {
		id &= ~0x4000;
		short[] commands = animCommands[id];
		int cmdIdx = getStart(id, frame);
		int end = getEnd(id, frame);
		int count = 0;
		while (cmdIdx < end) {
			short cmd = commands[cmdIdx + 0];
			if (cmd == 7) {
				++count;
			}
			cmdIdx += getCommandLength(cmd);
		}
		return count;
	}

	/**
	 * Expects a plain id; callers strip the flip bit first.
	 */
	private static final int getStart(int id, int frame) {
		return animOffsets[id][frame];
	}

	/**
	 * Exclusive end of a frame: the next frame's offset, or the array length for the last frame.
	 * With offsets {0, 9, 13} and 20 commands, frame 1 covers 9 to 13 and frame 2 covers 13 to 20.
	 */
	private static final int getEnd(int id, int frame) {
		short[] offsets = animOffsets[id];
		return frame < offsets.length - 1 ? (int) offsets[frame + 1] : animCommands[id].length;
	}

	/**
	 * Left edge in unflipped anim coordinates: slot 1 for sprites, shapes, boxes, fire points and
	 * id 9, and the smaller x for a line. Any other id gives 0, which is why callers skip palette
	 * commands.
	 */
	private static final int getCommandMinX(short[] commands, int cmdIdx) {
		short cmd = commands[cmdIdx + 0];
		int cmdMin;
		switch (cmd) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 9:
			case 11:
				cmdMin = commands[cmdIdx + 1];
				break;
			case 8:
				cmdMin = Math.min(commands[cmdIdx + 1], commands[cmdIdx + 3]);
				break;
			default:
				cmdMin = 0;
				break;
		}
		return cmdMin;
	}

	/**
	 * Vertical counterpart of getCommandMinX; ids it does not list give 0.
	 */
	private static final int getCommandMinY(short[] commands, int cmdIdx) {
		short cmd = commands[cmdIdx + 0];
		int cmdMax;
		switch (cmd) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 9:
			case 11:
				// The y origin: slot 2, or the smaller y for a line. getHeight and getMinY use it
				// as the top.
				cmdMax = commands[cmdIdx + 2];
				break;
			case 8:
				cmdMax = Math.min(commands[cmdIdx + 2], commands[cmdIdx + 4]);
				break;
			default:
				cmdMax = 0;
				break;
		}
		return cmdMax;
	}

	/**
	 * Sprites take their width from sprite table column 3, shapes and boxes from slot 3, and lines
	 * from the absolute x difference. Fire points and other ids give 0, so they count as single
	 * points.
	 */
	private static final int getCommandWidth(short[] commands, int cmdIdx) {
		short cmd = commands[cmdIdx + 0];
		int cmdLen;
		switch (cmd) {
			case 0:
			case 11:
				int spriteIdx = commands[cmdIdx + 3] & 0xFFFF;
				cmdLen = spriteTable[spriteIdx][3];
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				cmdLen = commands[cmdIdx + 3];
				break;
			case 8:
				cmdLen = Math.abs(commands[cmdIdx + 1] - commands[cmdIdx + 3]);
				break;
			default:
				cmdLen = 0;
				break;
		}
		return cmdLen;
	}

	/**
	 * Vertical counterpart of getCommandWidth: sprite table column 4, slot 4, or the absolute y
	 * difference of a line.
	 */
	private static final int getCommandHeight(short[] commands, int cmdIdx) {
		short cmd = commands[cmdIdx + 0];
		int cmdLen;
		switch (cmd) {
			case 0:
			case 11:
				int spriteIdx = commands[cmdIdx + 3] & 0xFFFF;
				cmdLen = spriteTable[spriteIdx][4];
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				cmdLen = commands[cmdIdx + 4];
				break;
			case 8:
				cmdLen = Math.abs(commands[cmdIdx + 2] - commands[cmdIdx + 4]);
				break;
			default:
				cmdLen = 0;
				break;
		}
		return cmdLen;
	}

	/**
	 * Width of the frame's bounding box in unflipped coordinates, from the smallest left edge to
	 * the largest right edge. A sprite at x = -5 with width 20 plus a line from x = 3 to 12 gives
	 * min -5, max 15 and width 20. An empty frame gives 0.
	 */
	public static final int getWidth(int id, int frame) {
		int width;
		id &= ~0x4000;
		short[] commands = animCommands[id];
		int cmdIdx = getStart(id, frame);
		int end = getEnd(id, frame);
		if (cmdIdx == end) {
			width = 0;
		} else {
			int min = Integer.MAX_VALUE;
			int max = Integer.MIN_VALUE;
			int cmdMin, cmdExtent;
			while (cmdIdx < end) {
				// palette commands have no position
				short cmd = commands[cmdIdx + 0];
				if (cmd != 10) {
					cmdMin = getCommandMinX(commands, cmdIdx);
					cmdExtent = getCommandWidth(commands, cmdIdx);
					if (cmdMin < min) min = cmdMin;
					if (cmdMin + cmdExtent > max) max = cmdMin + cmdExtent;
				}
				cmdIdx += getCommandLength(cmd);
			}
			width = max - min;
		}
		return width;
	}

	/**
	 * Height of the bounding box, from the smallest top to the largest bottom, measured the same
	 * way as getWidth; an empty frame gives 0.
	 */
	public static final int getHeight(int id, int frame) {
		int height;
		id &= ~0x4000;
		short[] commands = animCommands[id];
		int cmdIdx = getStart(id, frame);
		int end = getEnd(id, frame);
		if (cmdIdx == end) {
			height = 0;
		} else {
			int min = Integer.MAX_VALUE;
			int max = Integer.MIN_VALUE;
			int cmdMin, cmdExtent;
			while (cmdIdx < end) {
				// palette commands have no position
				short cmd = commands[cmdIdx + 0];
				if (cmd != 10) {
					cmdMin = getCommandMinY(commands, cmdIdx);
					cmdExtent = getCommandHeight(commands, cmdIdx);
					if (cmdMin < min) min = cmdMin;
					if (cmdMin + cmdExtent > max) max = cmdMin + cmdExtent;
				}
				cmdIdx += getCommandLength(cmd);
			}
			height = max - min;
		}
		return height;
	}
	
	/**
	 * Clears only the matching slot in the given bank and returns false if resID is not among the
	 * first 73 CODES entries. bank must be 0 to 3, or indexing throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final boolean unloadImage(int resID, int bank) {
		// find the image slot for this resource
		int imgIdx = 0;
		while (imgIdx < 73 && resID != CODES[imgIdx]) {
			++imgIdx;
		}
		boolean success;
		if (73 == imgIdx) {
			traceUnload("unload aborted (resID not found)");
			success = false;
		} else {
			images[bank][imgIdx] = null;
			success = true;
		}
		return success;
	}

	/**
	 * Reads resource 17 into a fresh array sized by getResourceSize, three bytes per colour. The
	 * palette field is replaced before the read, and any Throwable makes the method return false.
	 */
	public static final boolean loadPalette(ImageLoader loader) {
		DataInputStream dis = new DataInputStream(loader.openResource(17));
		palette = new byte[ImageLoader.getResourceSize(17)];
		boolean success = false;
		try {
			dis.read(palette);
			dis.close();
			success = true;
		} catch (Throwable t) {}
		return success;
	}

	/**
	 * Always loads into bank 0 through the loader's plain image path.
	 */
	public static final boolean loadImage(ImageLoader loader, int resID) {
		return loadImageWithPoints(loader, resID, null, null, 0);
	}
	
	/**
	 * A slot that is already filled is kept, so repeat calls return true without reloading.
	 * Non-null points selects decodePng with points and offsets. A null image leaves the slot null
	 * and returns false, and an unknown resID also returns false.
	 */
	public static final boolean loadImageWithPoints(ImageLoader loader, int resID, int[] points, int[] offsets, int bank) {
		// find the image slot for this resource
		int imgIdx = 0;
		while (imgIdx < 73 && resID != CODES[imgIdx]) {
			++imgIdx;
		}
		traceLoad(ImageLoader.getResourcePath(resID));
		boolean success;
		if (73 == imgIdx) {
			success = false;
		} else {
			Drawable[] images = SpriteAnim.images[bank];
			if (images[imgIdx] == null) {
				Drawable img;
				if (points != null) {
					img = loader.decodePng(resID, points, offsets);
				} else {
					img = loader.loadImage(resID);
				}
				images[imgIdx] = img;
				if (img == null) {
					traceLoad("load fail");
					return false;
				}
			}
			if (images[imgIdx] == null) {
				traceLoad("load 'success', but image is null!");
			}
			
			success = true;
		}
		return success;
	}
	
	/**
	 * Reads resource 16 twice. The first pass only counts, to size each anim's key, offset and
	 * command arrays exactly, and the second fills them. Both passes must see the same data,
	 * because the second writes into arrays sized by the first. The static tables are assigned
	 * between the passes, so an IOException in the second pass leaves sized but partly filled
	 * tables and returns false.
	 */
	public static final boolean loadAnims(ImageLoader loader) {
		trace("loadAnimFile");
		boolean success = false;
		try {
			
			DataInputStream dis = new DataInputStream(loader.openResource(16));

			short[][] keys = new short[723][];
			short[][] offsets = new short[723][];
			short[][] commands = new short[723][];
			
			// pre-read file to calculate sizes
			for (int animIdx = 0; animIdx != 723; ++animIdx) {
				// Each anim starts with an unsigned byte frame count; each frame has a short key
				// time, an unsigned byte command count, then each command's id byte and arguments.
				int numFrames = dis.readUnsignedByte();
				int cmdLen = 0;
				for (int i = 0; i < numFrames; ++i) {
					dis.readShort();
					
					int numCmds = dis.readUnsignedByte();
					for (int j = 0; j < numCmds; ++j) {
						int cmdID = dis.readUnsignedByte();
						// File bytes and in-memory slots differ: a sprite takes 6 bytes on file
						// but 4 shorts in memory (id plus x, y and index).
						int numArgs = getCommandArgSize(cmdID); 
						for (int k = 0; k < numArgs; ++k) {
							dis.readByte();
						}
						cmdLen += getCommandLength(cmdID);
					}
				}
				
				keys[animIdx] = new short[numFrames];
				offsets[animIdx] = new short[numFrames];
				commands[animIdx] = new short[cmdLen];
			}
			animKeys = keys;
			animOffsets = offsets;
			animCommands = commands;
			dis.close();

			// re-load file to read info, taking exact sizes from above
			dis = new DataInputStream(loader.openResource(16));

			for (int animIdx = 0; animIdx != 723; ++animIdx) {
				short[] frameCmds = commands[animIdx];
				short[] frameKeys = keys[animIdx];
				short[] frameOffsets = offsets[animIdx];
				
				// number of frames
				int numFrames = dis.readUnsignedByte();

				// read frames & commands
				int cmdIdx = 0;
				for (int i = 0; i < numFrames; ++i) {
					frameKeys[i] = dis.readShort();
					// Records where this frame's commands begin, which getStart and getEnd rely
					// on.
					frameOffsets[i] = (short)cmdIdx;
					
					int numCmds = dis.readUnsignedByte();
					for (int j = 0; j < numCmds; ++j) {
						
						int cmdID = dis.readUnsignedByte();
						switch (cmdID) {
							case 0:
							case 11:
								// format is sprite idx, x, y
								frameCmds[cmdIdx + 3] = dis.readShort();
								frameCmds[cmdIdx + 1] = dis.readShort();
								frameCmds[cmdIdx + 2] = dis.readShort();
								break;
							case 1:
							case 2:
							case 3:
							case 4:
							case 5:
							case 6:
							case 8:
								// format is x1,y1,x2,y2
								for (int k = 0; k < 4; ++k) {
									frameCmds[cmdIdx + 1 + k] = dis.readShort();
								}
								break;
							case 7:
								// format is x,y
								for (int k = 0; k < 2; ++k) {
									frameCmds[cmdIdx + 1 + k] = dis.readShort();
								}
								break;
							case 10:
								// format is idx
								int arg = dis.readByte();
								frameCmds[cmdIdx + 1] = (short)arg;
								break;
							default:
								break;
						}
						// The id goes in slot 0 after its arguments are placed, and the cursor
						// then moves by the in-memory length.
						frameCmds[cmdIdx + 0] = (short)cmdID;
						cmdIdx += getCommandLength(cmdID);
					}
				}
			}
			dis.close();
		} catch (IOException ioe) {
			return success;
		}

		trace("finished, loadAnimFile");
		return true;
	}
	
	/**
	 * Bytes each command's arguments take on file. These must match what the second pass reads:
	 * three shorts, four shorts, two shorts or one byte. Unknown ids take 0.
	 */
	private static final int getCommandArgSize(int cmdID) {
		int len;
		switch (cmdID) {
			case 0:
			case 11:
				len = 6;  // x, y, sprite idx
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 8:
				len = 8;  // x1,y1,x2,y2
				break;
			case 7:
				len = 4;  // x, y
				break;
			case 10:
				len = 1;  // palette index
				break;
			default:
				len = 0;
				break;
		}
		return len;
	}

	/**
	 * Shorts each command takes in memory, including slot 0 for the id. Unknown ids give 0.
	 */
	private static final int getCommandLength(int cmdID) {
		int len;
		switch (cmdID) {
			case 0:
			case 11:
				len = 4;  // x, y, sprite idx
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 8:
				len = 5;  // x1,y1,x2,y2
				break;
			case 7:
				len = 3;  // x, y
				break;
			case 10:
				len = 2;  // palette index
				break;
			default:
				len = 0;
				break;
		}
		return len;
	}

	/**
	 * Discards its message, like traceUnload and trace.
	 */
	private static final void traceLoad(String msg) {
	}

	private static final void traceUnload(String msg) {
	}

	private static final void trace(String msg) {
	}

	/**
	 * What happens when cond is false is decided by AppEngine.checkCondition.
	 */
	private static final void assertTrue(boolean cond, String msg) {
		AppEngine.checkCondition(cond, msg);
	}

	/**
	 * Smallest left edge over all non-palette commands, in unflipped coordinates, since the flip
	 * bit is stripped. An empty frame gives 0.
	 */
	public static final int getMinX(int id, int frame) {
		int minX;
		id &= ~0x4000;
		short[] commands = animCommands[id];
		int cmdIdx = getStart(id, frame);
		int end = getEnd(id, frame);
		if (cmdIdx == end) {
			minX = 0;
		} else {
			int min = Integer.MAX_VALUE;
			int cmdMin;
			while (cmdIdx < end) {
				// palette commands have no position
				short cmd = commands[cmdIdx + 0];
				if (cmd != 10) {
					cmdMin = getCommandMinX(commands, cmdIdx);
					if (cmdMin < min) min = cmdMin;
				}
				cmdIdx += getCommandLength(cmd);
			}
			minX = min;
		}
		return minX;
	}

	/**
	 * Smallest top over all non-palette commands, using getCommandMinY; an empty frame gives 0.
	 */
	public static final int getMinY(int id, int frame) {
		int minY;
		id &= ~0x4000;
		short[] commands = animCommands[id];
		int cmdIdx = getStart(id, frame);
		int end = getEnd(id, frame);
		if (cmdIdx == end) {
			minY = 0;
		} else {
			int min = Integer.MAX_VALUE;
			int cmdMin;
			while (cmdIdx < end) {
				// palette commands have no position
				short cmd = commands[cmdIdx + 0];
				if (cmd != 10) {
					cmdMin = getCommandMinY(commands, cmdIdx);
					if (cmdMin < min) min = cmdMin;
				}
				cmdIdx += getCommandLength(cmd);
			}
			minY = min;
		}
		return minY;
	}

	/**
	 * Reads resource 44 as a fixed 1473 rows of 9 bytes each: one unsigned byte image index and
	 * four shorts. spriteTable is replaced only after every row is read, so a failure keeps the
	 * old table and returns false. try-with-resources closes the stream either way.
	 */
	public static final boolean loadFrameTable(ImageLoader loader) {
		boolean success = false;
		try (DataInputStream dis = new DataInputStream(loader.openResource(44))) {
			int rows = 1473;
			short[][] data = new short[rows][];
			
			for (int i = 0; i < rows; ++i) {
				// image index, x, y, width, height
				short[] row = data[i] = new short[5];
				// Read unsigned, so indices run 0 to 255, and a draw uses this value to index the
				// bank's images.
				row[0] = (short) dis.readUnsignedByte();
				row[1] = dis.readShort();
				row[2] = dis.readShort();
				row[3] = dis.readShort();
				row[4] = dis.readShort();
			}

			spriteTable = data;
			success = true;
		} catch (Throwable t) {}
		
		return success;
	}
}
