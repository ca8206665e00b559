/*
 * Lays out, draws and scrolls menu screens built from short arrays of (element type, argument)
 * pairs, and keeps list selection, text-page scrolling and a worker thread's state. drawSlotAt
 * fetches a row through getRowData and hands it to drawRowAt. drawRowAt runs drawStretchRow twice,
 * first with a null Graphics to measure and then to draw. Each pass calls drawElement per pair on
 * one shared int box of {x, y, width, height, argument}. List elements go to drawList, which reads
 * the state set by setListState and changed by updateSelection, moveSelection and
 * handleDragScroll. Text pages use the engine's laid-out text with scrollTop and pageRows, which
 * need initLayout to have run.
 */
package sim;

import app.anim.FixedMath;
import app.anim.FrameSequencer;
import app.anim.SpriteAnim;
import codes.CodeTable;
import codes.Housing;
import com.ea.sdksdk.EncodedString;
import com.ea.sdksdk.Graphics;

/**
 * Subclasses supply the lifecycle, input, paint and tick callbacks; drawElement and drawSortedList
 * cast this to SceneMenu or GameScreen for some element types, so those types only work in those
 * subclasses and throw ClassCastException elsewhere.
 */
public abstract class ScrollableMenu implements Runnable, CodeTable, Housing {
   /**
    * Static and set by every constructor, so every instance and the static draw helpers use the
    * engine of the most recently constructed menu.
    */
   protected static AppEngine screen;
   /**
    * Nine palette entries that rise and fall symmetrically; drawInsetFrame and drawRaisedFrame
    * both use this one gradient.
    */
   protected static final int[] frameColors = new int[]{SpriteAnim.getRgb(11), SpriteAnim.getRgb(12), SpriteAnim.getRgb(13), SpriteAnim.getRgb(14), SpriteAnim.getRgb(15), SpriteAnim.getRgb(14), SpriteAnim.getRgb(13), SpriteAnim.getRgb(12), SpriteAnim.getRgb(11)};
   protected static final int[] iconColors = new int[]{SpriteAnim.getRgb(16), SpriteAnim.getRgb(17), SpriteAnim.getRgb(18), SpriteAnim.getRgb(19), SpriteAnim.getRgb(20)};
   protected static final int[] textColors = new int[]{SpriteAnim.getRgb(21), SpriteAnim.getRgb(22), SpriteAnim.getRgb(23), SpriteAnim.getRgb(24), SpriteAnim.getRgb(25)};
   protected static final int[] scratch = new int[4];
   private static final int[] layoutScratch = new int[6];
   static final int[] cornerColors = new int[]{SpriteAnim.getRgb(16), SpriteAnim.getRgb(17), SpriteAnim.getRgb(18), SpriteAnim.getRgb(19), SpriteAnim.getRgb(20), SpriteAnim.getRgb(20), SpriteAnim.getRgb(19), SpriteAnim.getRgb(18), SpriteAnim.getRgb(17)};
   /**
    * Two-stop gradients: drawItemPanel fills the body above its divider with downColors and below
    * it with upColors.
    */
   static final int[] upColors = new int[]{-5968129, -8734233};
   static final int[] downColors = new int[]{-5838337, -8405782};
   public static final int[] highlightColors = new int[]{-6034193, -8733461};
   public static final int[] selectColors = new int[]{-5907465, -9719065, -9719065, -9719065, -5907465};
   public static final int[] scrollColors = new int[]{-4328465, -7548929};
   public static final int[] borderColors = new int[]{-4328465, -7548929};
   /**
    * Wrap width for setPageText, derived in initLayout from contentWidth less the scrollbar width.
    */
   protected int pageTextWidth;
   /**
    * One line of font 1, the unit for the layout-text elements 21 and 22 and for the rows of
    * drawSortedList.
    */
   protected int rowHeight;
   protected int contentWidth;
   protected int innerWidth;
   protected int panelWidth;
   /**
    * Font 1 line height plus 2; used by elements 20, 25 and 26 and as twice the swipe threshold in
    * handleSwipe.
    */
   protected int lineHeight;
   protected FrameSequencer titleBar;
   protected FrameSequencer headerBar;
   protected FrameSequencer leftArrow;
   protected FrameSequencer rightArrow;
   /**
    * Lines of layout text per page; scrollTop is kept between 0 and the layout length minus
    * pageRows.
    */
   private int pageRows;
   protected Thread thread;
   /**
    * 0 asks run() for one tick, 1 means idle and waiting, values above 1 tick on every loop, 3
    * ends the loop; volatile so a write from the calling thread is seen by the worker's loop.
    */
   protected volatile int threadState;
   protected int stateAfterLoad;
   protected int loadState;
   /**
    * List state for drawList: itemCount entries of itemHeight pixels, scrollOffset the first
    * drawn, visibleCount -1 until drawList has measured, selectedIndex -1 for no selection.
    */
   private int itemCount;
   private int itemHeight;
   private int scrollOffset;
   private int visibleCount;
   private int selectedIndex;
   /**
    * First visible line of the layout text, shared by drawTextBox, drawTextLines, handleSwipe and
    * handleScrollKey.
    */
   private int scrollTop;
   /**
    * Text ids for the string ids -13 to -23: -13 reads slots[0] and -23 reads slots[10]; setSlot
    * writes them by slot index.
    */
   private final short[] slots = new short[11];

   /**
    * Overwrites the shared static engine for all instances.
    */
   protected ScrollableMenu(AppEngine engine) {
      screen = engine;
   }

   /**
    * Sums stretchWeight over a row's (type, argument) pairs; nonzero means the row or a nested row
    * has a stretchable element. The row length must be even.
    */
   private final int sumWeights(short[] row) {
      int total = 0;

      for(int i = 0; i < row.length; i += 2) {
         total += this.stretchWeight(row[i], row[i + 1]);
      }

      return total;
   }

   /**
    * Draws 49-pixel rows from scrollOffset until the height or the items run out. Mode 2 orders
    * rows through dreamAtPosition and uses frame 1 for unlocked, 0 for collected and 2 for uncollected,
    * with cost id 549. Mode 8 uses buffValue and shows sprite 195 for -1. Other modes go by dream
    * index. A 1-pixel divider then marks the right of the icon column.
    */
   private void drawEntries(Graphics g, int x, int y, int width, int height, int mode) {
      AppEngine engine = screen;
      SimAgent agent = engine.getSimAgent();
      int iconX = x + 3;
      // Mode 8 measures the 596 icon, every other mode the 573 icon, frame 0 of each.
      int iconHeight = mode == 8 ? SpriteAnim.getHeight(596, 0) : SpriteAnim.getHeight(573, 0);
      // Centres the icon in a 49-pixel row: an icon 30 high starts 24 - 15 = 9 pixels down.
      int iconTop = 24 - (iconHeight >> 1);
      // The icon height also stands in for the icon column width, so the divider sits 3 pixels
      // right of a square column.
      int dividerX = iconHeight + (x + 3) + 3;
      int textX = dividerX + 3;
      int textWidth = x + width - textX - 3;
      int index = this.getScrollOffset();
      int row = 0;
      int rowY = y;

      // Stops at the bottom of the area or the last item, whichever comes first; a row that starts
      // inside but runs past the bottom is cut by drawList's clip.
      while(rowY < y + height && index < this.getItemCount()) {
         int frame;
         int sprite;
         int textId;
         if (mode == 2) {
            int dream = this.dreamAtPosition(index);
            if (engine.hasCollected(dream)) {
               textId = agent.getDreamTextId(dream);
               if (engine.hasUnlocked(dream)) {
                  frame = 1;
                  sprite = 573;
               } else {
                  frame = 0;
                  sprite = 573;
               }
            } else {
               frame = 2;
               sprite = 573;
               textId = 549;
            }
         } else if (mode == 8) {
            int dream = agent.getActiveDreamSlot(index);
            textId = agent.getDreamTextId(dream);
            frame = 0;
            sprite = dream == -1 ? 195 : 596;
         } else {
            textId = agent.getDreamTextId(agent.personaDreamIndex(index));
            frame = agent.isDreamCompleted(index) ? 1 : 0;
            sprite = 573;
         }

         this.drawRowHighlight(g, x, rowY, width, 49, index);
         // Passes the on-screen row number, starting at 0 for the first drawn row, rather than the
         // item index.
         engine.drawCachedText(row, textId, 1, textWidth, textX, rowY + 24, 6);
         SpriteAnim.drawFrame(g, sprite, frame, iconX, rowY + iconTop);
         rowY += 49;
         // The separator is drawn after rowY moves, so it sits on the bottom edge of the row just
         // drawn.
         this.drawSeparator(g, x, rowY, width);
         ++index;
         ++row;
      }

      // The vertical divider is drawn last over the whole height, on top of the highlights and
      // separators.
      g.setColor(872415231);
      g.fillRect(dividerX, y, 1, height);
   }

   /**
    * Draws a translucent shadow offset by 2 pixels, then either a rounded base with the select
    * gradient inset by 1 pixel, or the plain highlight gradient over the full box.
    */
   public static void drawButtonFrame(Graphics g, int x, int y, int width, int height, boolean selected) {
      g.setArgb(34, 0, 0, 0);
      g.fillRoundRect(x + 2, y + 2, width, height, 5, 5);
      int[] plainColors = highlightColors;
      if (selected) {
         int[] selectedColors = selectColors;
         g.setColor(Integer.MAX_VALUE);
         g.fillRoundRect(x, y, width, height, 10, 10);
         g.fillGradient(x + 1, y + 1, width - 2, height - 2, 3, selectedColors);
      } else {
         g.fillGradient(x, y, width, height, 3, plainColors);
      }

   }

   /**
    * Resolves textId through the engine's string slots and draws it centred in a framed button.
    */
   public static void drawFrameStyled(Graphics g, int x, int y, int width, int height, boolean selected, int textId) {
      drawFramePanel(g, x, y, width, height, selected, screen.getStringSlot(textId));
   }

   /**
    * The button frame grows 1 pixel on every side around the given box; selected text uses font 0,
    * otherwise font 1, centred 2 pixels above the box middle.
    */
   public static void drawFramePanel(Graphics g, int x, int y, int width, int height, boolean selected, EncodedString text) {
      int font = selected ? 0 : 1;
      drawButtonFrame(g, x - 1, y - 1, width + 2, height + 2, selected);
      screen.drawStringAt(text, font, x + (width >> 1), y + (height >> 1) - 2, 3);
   }

   // Lays out one UI element and draws it when a Graphics is given; box holds {x, y, width, height, argument}.
   private void drawElement(Graphics g, int type, int[] box) {
      AppEngine engine = screen;
      int x = box[0];
      int y = box[1];
      int width = box[2];
      int height = box[3];
      int arg = box[4];
      int elementHeight = 0;
      // Each case moves x, y and width past what it used and leaves its own height in elementHeight. That
      // value is written to box[3] at the end, where the parent row adds it up.
      switch(type) {
      // An empty element that draws nothing, leaves the position alone and reports height 0.
      case 0:
         elementHeight = 0;
         break;
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      // Framed panel built from sprite 664. Content starts below the header (top-left corner,
      // divider and two left-edge tiles) and inside the left and right edges. Its height is the
      // header plus the content height drawSoftKeys measures, or the corner height when that is
      // not positive. Type 6 ignores the given x and width and centres contentWidth on the screen.
      case 6: {
         if (type == 6) {
            width = this.contentWidth;
            x = screen.getScreenWidth() - width >> 1;
         }

         if (g != null) {
            this.drawItemPanel(g, x, y, width, height, arg, type);
         }

         int screenWidth = engine.getScreenWidth();
         int screenHeight = engine.getScreenHeight() - 0;
         // Called with a null Graphics only to measure the soft-key content height for this width.
         int contentHeight = engine.drawSoftKeys(null, x, y, width, height);
         int cornerHeight = SpriteAnim.getHeight(664, 0);
         int dividerHeight = SpriteAnim.getHeight(664, 12);
         int edgeWidth = SpriteAnim.getWidth(664, 3);
         int edgeHeight = SpriteAnim.getHeight(664, 3);
         // Corner, two left-edge tiles and the divider: the same sum drawItemPanel uses to place
         // its divider, so content starts just below it.
         int headerHeight = dividerHeight + edgeHeight * 2 + cornerHeight;
         // Left edge plus right edge frame widths, so later elements fit between the panel's
         // sides.
         int sideWidth = edgeWidth + SpriteAnim.getWidth(664, 4);
         if (contentHeight <= 0) {
            contentHeight = cornerHeight;
         }

         elementHeight = headerHeight + contentHeight;
         width -= sideWidth;
         x += edgeWidth;
         y += headerHeight;
         break;
      }
      // Draws the drawBox ring but keeps position and width, and reports height 0, so following
      // elements draw inside or over it.
      case 7:
         if (g != null) {
            this.drawBox(g, x, y, width, height);
         }
         break;
      // Background with an 8-pixel inset on each side: width shrinks by 16 and the reported height
      // is the 16 pixels of padding.
      case 8:
         if (g != null) {
            this.drawBackground(g, x, y, width, height);
         }

         elementHeight = 16;
         width -= elementHeight;
         x += 8;
         y += 8;
         break;
      // The same 8-pixel inset as type 8 without drawing a background.
      case 9:
         elementHeight = 16;
         width -= elementHeight;
         x += 8;
         y += 8;
         break;
      // Default frame with a 4-pixel inset on each side, reporting 8 pixels of padding.
      case 10:
         if (g != null) {
            this.drawDefaultFrame(g, x, y, width, height);
         }

         elementHeight = 8;
         width -= elementHeight;
         x += 4;
         y += 4;
         break;
      // Text elements report no height and do not move y, so the next element starts at the same
      // y. 12 and 17 draw at x, 13 at x + 10 and 14 at the right edge less 10, both moved down by
      // half the height, 15 and 18 at the right edge, 16 and 19 at the centre; 17 to 19 use font
      // 0.
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
         if (g != null) {
            EncodedString text = this.getText(arg);
            // getText returns null for a slot holding 24, and the element then draws nothing.
            if (text != null) {
               int textY = y + 1;
               byte anchor;
               int textX;
               if (type != 15 && type != 18) {
                  if (type != 16 && type != 19) {
                     if (type == 13) {
                        anchor = 20;
                        textY += height >> 1;
                        textX = x + 10;
                     } else if (type == 14) {
                        anchor = 24;
                        textY += height >> 1;
                        textX = x + width - 10;
                     } else {
                        anchor = 20;
                        textX = x;
                     }
                  } else {
                     anchor = 17;
                     textX = x + (width >> 1);
                  }
               } else {
                  anchor = 24;
                  textX = x + width;
               }

               engine.drawStringAt(text, type != 17 && type != 18 && type != 19 ? 1 : 0, textX, textY, anchor);
            }
         }
         break;
      // A blank line of lineHeight.
      case 20:
         elementHeight = this.lineHeight;
         y += elementHeight;
         break;
      case 21:
      case 22:
         // Height is at least arg rows of rowHeight, even when the layout is shorter. When
         // drawing, type 22 takes the offered height instead.
         elementHeight = Math.max(arg, engine.getLayoutLength()) * this.rowHeight;
         if (g != null) {
            if (type == 22) {
               elementHeight = height;
            }

            // Draws the layout text centred both ways inside the element's height.
            engine.drawLayoutText(1, x + (width >> 1), y + (elementHeight >> 1), 3);
         }

         y += elementHeight;
         break;
      case 23:
         // A 1-pixel rule inset 1 pixel from the left and 2 from the right, taking 1 pixel of
         // height.
         elementHeight = 1;
         if (g != null) {
            g.setColor(872415231);
            g.fillRect(x + 1, y, width - 3, 1);
         }

         ++y;
         break;
      // A full-screen-width band from y down to 3 pixels above the screen bottom: a 3-pixel strip,
      // then a body. Later elements start at x 0 just under the strip. When measuring, the
      // reported height is the incoming box[3]; when drawing, the offered height less the body
      // height.
      case 24: {
         width = engine.getScreenWidth();
         int bandY = y + 3;
         int bandHeight = engine.getScreenHeight() - 0 - 3 - bandY;
         if (g != null) {
            SpriteAnim.setPaletteColor(g, 63);
            g.fillRect(0, y, width, 3);
            SpriteAnim.setPaletteColor(g, 62);
            g.fillRect(0, bandY, width, bandHeight);
            y = bandY;
            elementHeight = height - bandHeight;
         } else {
            y = bandY;
            elementHeight = height;
         }

         x = 0;
         break;
      }
      case 25:
         // Outline and fill for a box lineHeight + 2 high starting 2 pixels above y; it reports no
         // height and keeps y, so the next element draws over it.
         if (g != null) {
            int boxHeight = this.lineHeight + 2;
            int boxY = y - 2;
            SpriteAnim.setPaletteColor(g, 63);
            g.fillRect(x, boxY, width, 1);
            g.fillRect(x, boxY + boxHeight - 1, width, 1);
            g.setColor(872415231);
            g.fillRect(x, boxY + 1, width, boxHeight - 2);
         }
         break;
      case 26:
         elementHeight = this.lineHeight + 8;
         if (g != null) {
            // A button 4/5 of the width and centred: width 200 gives 160 starting 20 pixels in.
            int buttonWidth = width * 4 / 5;
            int buttonX = x + (width - buttonWidth >> 1);
            this.drawBackground(g, buttonX, y, buttonWidth, elementHeight);
            engine.drawStringAt(this.getText(arg), 0, buttonX + (buttonWidth >> 1), (elementHeight >> 1) + y + 2, 3);
         }

         y += elementHeight;
         break;
      case 27:
         // A spacer only takes space when drawing, where height is its share from the stretch pass.
         // Measuring gives it 0.
         if (g != null) {
            y += height;
            elementHeight = height;
         }
         break;
      case 28:
         // Cases 28 to 31 pad by arg. 28 pads all sides and 29 left and right only. 30 pads top
         // and bottom, using 2*arg but moving y by one pad. 31 pads the top only.
         width -= arg * 2;
         y += arg;
         x += arg;
         elementHeight = arg * 2;
         break;
      case 29:
         width -= arg * 2;
         x += arg;
         break;
      case 30:
         y += arg;
         elementHeight = arg * 2;
         break;
      case 31:
         y += arg;
         elementHeight = arg;
         break;
      case 32:
         // Measuring reports 0; the list gets its space in the draw pass, where stretchWeight
         // gives it weight 1 and drawList returns what it used.
         if (g != null) {
            elementHeight = this.drawList(g, x, y, width, height, arg);
            y += elementHeight;
         }
         break;
      case 33:
         elementHeight = this.drawTextBox(g, box);
         y += elementHeight;
         break;
      case 34: {
         // Text-line height less the soft-key content height measured for the same box.
         int softKeysHeight = engine.drawSoftKeys(null, x, y, width, height);
         int linesHeight = this.drawTextLines(g, box);
         elementHeight = linesHeight - softKeysHeight;
         y += elementHeight;
         break;
      }
      case 35:
         // Nested row: drawStretchRow reads and rewrites this same box, so the offered share in
         // box[3] becomes the nested extra and comes back as the nested total. box[4] is changed
         // inside, but the parent loop sets it again before each element.
         short[] row = this.getRowData(arg);
         this.drawStretchRow(g, row, box);
         elementHeight = box[3];
         y += elementHeight;
         break;
      case 36:
         // Only works when this is a SceneMenu; the cast throws ClassCastException otherwise.
         elementHeight = ((SceneMenu)this).drawDetailBox(g, x, y, width, 0);
         y += elementHeight;
         break;
      case 37:
      case 39:
      case 42:
         // The sorted list always reports six rows plus 8, whether measuring or drawing.
         elementHeight = this.drawSortedList(g, x, y, width, 0, type);
         y += elementHeight;
         break;
      case 38:
         elementHeight = ((GameScreen)this).drawBuildingInfo(g, x, y, width, 0);
         y += elementHeight;
         break;
      case 40:
         elementHeight = ((GameScreen)this).drawItems(g, x, y, width, 0, arg);
         y += elementHeight;
         break;
      case 41:
         elementHeight = ((GameScreen)this).drawStatusRow(g, x, y, width, 0);
         y += elementHeight;
         break;
      // Returns before the write-back below, so box keeps whatever drawSlotIcon leaves in it.
      case 43:
         ((GameScreen)this).drawSlotIcon(g, box);
         return;
      case 44:
         elementHeight = ((GameScreen)this).drawPetRows(g, x, y, width, 0);
         y += elementHeight;
         break;
      case 45:
         elementHeight = engine.drawSoftKeyPanels(g, x, y, width, height);
         y += elementHeight;
         break;
      case 46:
         int leftEdge = SpriteAnim.getWidth(664, 3);
         int rightEdge = SpriteAnim.getWidth(664, 4);
         // Widens the soft-key area by both sprite 664 edge widths and shifts it left by the left
         // edge, undoing the side inset applied by a type 1 to 6 panel.
         elementHeight = engine.drawSoftKeys(g, x - leftEdge, y, width + (leftEdge + rightEdge), height);
         y += elementHeight;
         break;
      default:
         // After the failed check, if control returns, the unknown element reports height 0.
         AppEngine.checkCondition(false, "invalid ui element");
         elementHeight = 0;
      }

      // The next element in the row starts from the moved x, y and width, and box[3] reports this
      // element's height.
      box[0] = x;
      box[1] = y;
      box[2] = width;
      box[3] = elementHeight;
   }

   /**
    * Lays out (type, argument) pairs in two passes, with box holding {x, y, width, height,
    * argument}. The first pass draws nothing: it sums the stretch weights and the fixed heights
    * the elements report. When drawing, box[3] on entry is the extra height to share out. A
    * stretchable element gets weight * extra / total weight, so extra 90 with weights 1 and 2
    * gives 30 and 60. Fixed elements are offered whatever height is still unused. On return
    * box[3] is the fixed total after measuring, or extra plus fixed total after drawing.
    */
   private void drawStretchRow(Graphics g, short[] row, int[] box) {
      int x = box[0];
      int y = box[1];
      int width = box[2];
      int extra = box[3];
      int totalWeight = 0;
      int fixedHeight = 0;

      int i;
      int arg;
      for(i = 0; i < row.length; i += 2) {
         short type = row[i];
         // box[4] carries the argument into drawElement; each element moves box[0..2], so the draw
         // pass below resets them first.
         arg = box[4] = row[i + 1];
         this.drawElement(null, type, box);
         int height = box[3];
         totalWeight += this.stretchWeight(type, arg);
         fixedHeight += height;
      }

      if (g != null) {
         // With a stretchable element, fixed elements may use the whole extra plus fixed height;
         // drawRowAt with height 300 and 200 measured gives extra 100 and available 300. Without
         // one, only extra is offered.
         int available = totalWeight > 0 ? extra + fixedHeight : extra;
         box[0] = x;
         box[1] = y;
         box[2] = width;
         int used = 0;

         for(int j = 0; j < row.length; j += 2) {
            int type = row[j];
            arg = box[4] = row[j + 1];
            int weight = this.stretchWeight(type, arg);
            if (weight != 0) {
               AppEngine.checkCondition(totalWeight > 0, "unexpected stretchable found");
               // Integer share: extra 100 with weights 1 and 2 gives 33 and 66, leaving 1 pixel
               // unassigned.
               box[3] = weight * extra / totalWeight;
               this.drawElement(g, type, box);
            } else {
               // A fixed element is offered what is left of available after the elements before
               // it, and reports back its own height.
               box[3] = available - used;
               this.drawElement(g, type, box);
            }

            // used grows by the height each element reports, not by the share it was offered.
            used += box[3];
         }
      }

      // Measuring returns only the fixed total; drawing returns extra plus fixed, so a parent row
      // moves past everything it handed over.
      if (g == null) {
         box[3] = fixedHeight;
      } else {
         box[3] = extra + fixedHeight;
      }

   }

   /**
    * Spacer (27) weighs its argument, list (32) weighs 1 and nested row (35) weighs the sum of its
    * own pairs, recursing through getRowData; every other type weighs 0.
    */
   private final int stretchWeight(int type, int arg) {
      int weight = 0;
      if (type == 27) {
         weight = arg;
      } else if (type == 32) {
         weight = 1;
      } else if (type == 35) {
         weight = this.sumWeights(this.getRowData(arg));
      }

      return weight;
   }

   /**
    * Draws a 5-pixel-wide bevelled bar from y over height at the given alpha, clipped to its own
    * box, then restores the caller's clip.
    */
   private void drawScrollThumb(Graphics g, int x, int y, int height, int mode, int alpha) {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      g.setClip(clipX, y, clipWidth, height);
      int top = y + 0;
      int length = height + 0;
      g.setClip(x, top, 5, length + 1);
      g.setArgb(alpha, 90, 93, 90);
      g.drawRect(x, top, 5, length);
      g.setArgb(alpha, 190, 189, 190);
      g.drawRect(x + 1, top + 1, 3, length - 2);
      g.setArgb(alpha, 239, 239, 239);
      g.fillRect(x + 2, top + 2, 2, length - 3);
      g.setArgb(alpha, 247, 247, 247);
      // The last two lines add a light inner line and a dark right edge to the bevel.
      g.drawLine(x + 4 - 1, top + 2, x + 4 - 1, top + length - 3);
      g.setArgb(alpha, 33, 32, 33);
      g.drawLine(x + 4, top + 1, x + 4, top + length);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Nine-slice box from the sprite. Frames 0, 2, 6 and 4 are the corners. Frames 7 and 3 are the
    * left and right edges, clipped to the inner height. Frames 1 and 5 are the top and bottom,
    * clipped to the inner width. A fillColor of -1 leaves the inside unfilled. The caller's clip is
    * restored afterwards.
    */
   public static void drawSelectionBox(Graphics g, int x, int y, int width, int height, int sprite, int fillColor) {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      int cornerWidth = SpriteAnim.getWidth(sprite, 0);
      int cornerHeight = SpriteAnim.getHeight(sprite, 0);
      int insideX = x + cornerWidth;
      int rightX = x + width - cornerWidth;
      int insideWidth = width - (cornerWidth << 1);
      int insideY = y + cornerHeight;
      int bottomY = y + height - cornerHeight;
      int insideHeight = height - (cornerHeight << 1);
      SpriteAnim.drawFrame(g, sprite, 0, x, y);
      SpriteAnim.drawFrame(g, sprite, 2, rightX, y);
      SpriteAnim.drawFrame(g, sprite, 6, x, bottomY);
      SpriteAnim.drawFrame(g, sprite, 4, rightX, bottomY);
      // The clip keeps the side frames between the corners, so a frame longer than the inside
      // cannot overdraw them.
      g.setClip(clipX, insideY, clipWidth, insideHeight);
      SpriteAnim.drawFrame(g, sprite, 7, x, insideY);
      SpriteAnim.drawFrame(g, sprite, 3, rightX, insideY);
      g.setClip(insideX, clipY, insideWidth, clipHeight);
      SpriteAnim.drawFrame(g, sprite, 1, insideX, y);
      SpriteAnim.drawFrame(g, sprite, 5, insideX, bottomY);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
      // fillColor is a palette index for setPaletteColor, not an RGB value.
      if (fillColor != -1) {
         SpriteAnim.setPaletteColor(g, fillColor);
         g.fillRect(insideX, insideY, insideWidth, insideHeight);
      }

   }

   public static void drawShadedBox(Graphics g, int x, int y, int width, int height, boolean highlighted) {
      // highlighted swaps in the second colour pair; both arrays are allocated on every call.
      int[] normalColors = new int[]{-11840941, -9339259};
      g.fillGradient(x, y, width, height, 5, highlighted ? new int[]{-5527125, -8749702} : normalColors);
   }

   /**
    * Maps -13 to slots[0] and -23 to slots[10]; getText checks the range first.
    */
   private int slotTextId(int id) {
      return this.slots[-13 - id];
   }

   /**
    * Ordering for mode 2 lists: collected and unlocked dreams first, then collected ones not
    * unlocked, then uncollected. With dreams 0 to 4, collected {1, 3, 4} and unlocked {3},
    * positions 0 to 4 give 3, 1, 4, 0, 0. Every position at or past the collected count returns
    * the first uncollected dream, which drawEntries shows with the same text and frame.
    */
   private int dreamAtPosition(int position) {
      AppEngine engine = screen;
      int count = engine.getSimAgent().getDreamCount();
      int collected = engine.countCollected();
      int unlocked = engine.countUnlocked();
      int first = 0;
      int collectedSeen = 0;
      int unlockedSeen = 0;

      int dream;
      for(dream = first; dream < count; ++dream) {
         // The uncollected test comes first, so it is only reached for positions past all
         // collected dreams.
         if (!engine.hasCollected(dream) && position >= collected) {
            return dream;
         }

         if (engine.hasCollected(dream)) {
            if (engine.hasUnlocked(dream)) {
               if (unlockedSeen == position) {
                  return dream;
               }

               ++unlockedSeen;
            } else {
               // Positions from unlocked up to collected - 1 index into the collected but not
               // unlocked group.
               if (collectedSeen == position - unlocked && position >= unlocked) {
                  return dream;
               }

               ++collectedSeen;
            }
         }
      }

      // Reached only when no dream matches the position; the method then returns -1.
      AppEngine.checkCondition(false, "no dreams! (shouldn't happen)");
      dream = -1;
      return dream;
   }

   /**
    * Derived sizes for a 240-wide screen: contentWidth 216, innerWidth 172, panelWidth 192, pageTextWidth
    * 216*17/20 - 4 = 179. pageRows is how many lines fit in 3/5 of the screen height.
    */
   protected void initLayout() {
      AppEngine engine = screen;
      this.rowHeight = engine.getLineHeight(1);
      this.contentWidth = engine.getScreenWidth() * 9 / 10;
      this.innerWidth = this.contentWidth * 4 / 5;
      this.pageTextWidth = this.contentWidth * 17 / 20 - this.getScrollbarWidth();
      this.panelWidth = engine.getScreenWidth() * 4 / 5;
      // Integer division: a 320-high screen with 20-pixel lines gives 192 / 20 = 9 rows.
      this.pageRows = engine.getScreenHeight() * 3 / 5 / engine.getLineHeight(1);
      this.lineHeight = engine.getLineHeight(1) + 2;
      // New sequencers replace any from an earlier call, dropping their animation state.
      this.titleBar = new FrameSequencer();
      this.headerBar = new FrameSequencer();
      this.leftArrow = new FrameSequencer();
      this.rightArrow = new FrameSequencer();
   }

   /**
    * Plays the one-shot sequence 557 on the left arrow; updateArrows puts back the idle 558 once
    * it ends.
    */
   public void pressLeftArrow() {
      this.playLeftArrow();
   }

   /**
    * Plays the one-shot sequence 559 on the right arrow; updateArrows puts back the idle 560 once
    * it ends.
    */
   public void pressRightArrow() {
      this.playRightArrow();
   }

   public void playLeftArrow() {
      this.leftArrow.setSequence(557, 16);
   }

   public void playRightArrow() {
      this.rightArrow.setSequence(559, 16);
   }

   public int getItemCount() {
      return this.itemCount;
   }

   public int getScrollOffset() {
      return this.scrollOffset;
   }

   public int getVisibleCount() {
      return this.visibleCount;
   }

   public int getSelectedIndex() {
      return this.selectedIndex;
   }

   /**
    * Moves at most one row per call, once the drag passes a whole 49-pixel row. Dragging down
    * shows earlier rows and first pulls the selection up to the new last visible row. Dragging up
    * shows later rows and pushes a selection above the new top down by one. Returns true only when
    * the selection changed.
    */
   public boolean handleDragScroll() {
      boolean moved = false;
      // Truncating division: 48 pixels gives 0 and -60 gives -1.
      int rows = (AppEngine.dragY - AppEngine.touchY) / 49;
      if (rows > 0 && this.getScrollOffset() > 0) {
         if (this.getSelectedIndex() > this.getScrollOffset() + this.getVisibleCount() - 2) {
            this.setSelectedIndex(this.getScrollOffset() + this.getVisibleCount() - 2);
            moved = true;
         }

         this.setScrollOffset(this.getScrollOffset() - 1);
      }

      if (rows < 0 && this.getScrollOffset() + this.getVisibleCount() < this.getItemCount()) {
         this.setScrollOffset(this.getScrollOffset() + 1);
         if (this.getSelectedIndex() < this.getScrollOffset()) {
            this.setSelectedIndex(this.getSelectedIndex() + 1);
            moved = true;
         }
      }

      // The touch anchor moves to the drag point only after a full row, even at either end, so a
      // shorter drag keeps adding up.
      if (rows != 0) {
         AppEngine.touchX = AppEngine.dragX;
         AppEngine.touchY = AppEngine.dragY;
      }

      return moved;
   }

   /**
    * One row per dream, 49 pixels high to match drawEntries, and no selection.
    */
   protected void resetItems() {
      int count = screen.getSimAgent().getDreamCount();
      this.setListState(count, 49, -1);
   }

   /**
    * Half a lineHeight of vertical drag moves the page one line: down shows earlier lines and up
    * later ones, clamped to 0 and the layout length minus pageRows. The step is always 1, so a
    * long drag still moves one line per call.
    */
   public void handleSwipe() {
      int deltaY = AppEngine.dragY - AppEngine.touchY;
      if (Math.abs(deltaY) >= this.lineHeight >> 1) {
         int step = deltaY > 0 ? 1 : -1;
         if (step > 0) {
            if (this.scrollTop > 0) {
               this.scrollTop = Math.max(0, this.scrollTop - step);
            }
         } else if (step < 0 && screen.getLayoutLength() > this.scrollTop + this.pageRows) {
            this.scrollTop = Math.min(screen.getLayoutLength() - this.pageRows, this.scrollTop - step);
         }

         AppEngine.touchX = AppEngine.dragX;
         AppEngine.touchY = AppEngine.dragY;
      }

   }

   /**
    * A caption 25 pixels high, which drawCaption also returns.
    */
   public int drawHeader(Graphics g, int x, int width, int textId) {
      return this.drawCaption(g, x, width, 25, textId);
   }

   public abstract void onStart(int arg);

   public abstract void onInput(int keys, int action);

   public abstract void paintContent(Graphics g);

   /**
    * Lays out the row with the given id over the whole screen.
    */
   protected void drawFullPanel(Graphics g, int layout) {
      AppEngine engine = screen;
      byte x = 0;
      byte y = 0;
      int width = engine.getScreenWidth();
      int height = engine.getScreenHeight() - 0;
      this.drawSlotAt(g, layout, x, y, width, height);
   }

   /**
    * Builds a framed panel from sprite 664: tiled edges, a gradient body split by a tiled divider,
    * corners, a centred caption, and for type 3 the animated arrows. The caller's clip is restored
    * at the end.
    */
   public void drawItemPanel(Graphics g, int x, int y, int width, int height, int textId, int type) {
      AppEngine engine = screen;
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      int topLeftWidth = SpriteAnim.getWidth(664, 0);
      int topRightWidth = SpriteAnim.getWidth(664, 2);
      int topTileWidth = SpriteAnim.getWidth(664, 1);
      int topHeight = SpriteAnim.getHeight(664, 1);
      // Span between the top corners; when the panel is narrower than the corners, one tile width
      // is used instead.
      int topSpan = width - topLeftWidth - topRightWidth;
      if (topSpan <= 0) {
         topSpan = topTileWidth;
      }

      int topLeftHeight = SpriteAnim.getHeight(664, 0);
      int topRightHeight = SpriteAnim.getHeight(664, 2);
      int bottomLeftWidth = SpriteAnim.getWidth(664, 5);
      int bottomRightWidth = SpriteAnim.getWidth(664, 7);
      int bottomTileWidth = SpriteAnim.getWidth(664, 6);
      int bottomHeight = SpriteAnim.getHeight(664, 6);
      int bottomSpan = width - bottomLeftWidth - bottomRightWidth;
      if (bottomSpan <= 0) {
         bottomSpan = bottomTileWidth;
      }

      int bottomLeftHeight = SpriteAnim.getHeight(664, 5);
      int bottomRightHeight = SpriteAnim.getHeight(664, 7);
      int leftWidth = SpriteAnim.getWidth(664, 3);
      int leftTileHeight = SpriteAnim.getHeight(664, 3);
      int leftSpan = height - topLeftHeight - bottomLeftHeight;
      if (leftSpan <= 0) {
         leftSpan = leftTileHeight;
      }

      int rightWidth = SpriteAnim.getWidth(664, 4);
      int rightTileHeight = SpriteAnim.getHeight(664, 4);
      int rightSpan = height - topRightHeight - bottomRightHeight;
      if (rightSpan <= 0) {
         rightSpan = rightTileHeight;
      }

      // Body inside the side and top and bottom edge frames; when it would be empty, a size is
      // derived from the frame pieces instead.
      int bodyX = x + leftWidth;
      int bodyY = y + topHeight;
      int bodyWidth = width - leftWidth - rightWidth;
      if (bodyWidth <= 0) {
         bodyWidth = topRightWidth + topLeftWidth + bottomSpan - leftWidth - rightWidth;
      }

      int bodyHeight = height - topHeight - bottomHeight;
      if (bodyHeight <= 0) {
         bodyHeight = topLeftHeight + bottomLeftHeight + leftTileHeight - topHeight - bottomHeight;
      }

      int dividerLeftWidth = SpriteAnim.getWidth(664, 12);
      int dividerHeight = SpriteAnim.getHeight(664, 12);
      // The divider sits below the top-left corner and two left-edge tiles, the same sum
      // drawElement uses for the header height.
      int dividerY = y + topLeftHeight + leftTileHeight * 2;
      int dividerTileWidth = SpriteAnim.getWidth(664, 13);
      int dividerTileHeight = SpriteAnim.getHeight(664, 13);
      int dividerTileX = x + SpriteAnim.getWidth(664, 12);
      // The divider tile is centred vertically on the divider end pieces.
      int dividerTileY = dividerY + (dividerHeight >> 1) - (dividerTileHeight >> 1);
      int dividerRightWidth = SpriteAnim.getWidth(664, 14);
      int dividerRightX = x + width - dividerRightWidth;
      int dividerSpan = width - dividerLeftWidth - dividerRightWidth;
      if (dividerSpan <= 0) {
         dividerSpan = dividerLeftWidth + dividerRightWidth;
      }

      // top edge
      int topTiles = topSpan / topTileWidth + 1;
      int topX = x + topLeftWidth;
      g.setClip(topX, y, topSpan, topHeight);

      for(int i = 0; i < topTiles; ++i) {
         SpriteAnim.drawFrame(g, 664, 1, i * topTileWidth + topX, y);
      }

      // bottom edge
      int bottomTiles = bottomSpan / bottomTileWidth + 1;
      int bottomX = x + bottomLeftWidth;
      int bottomOffset = height - bottomHeight;
      // The bottom edge sits at height minus its own height, or below the body when the panel is
      // shorter than that.
      int bottomY = y + (bottomOffset <= 0 ? topHeight + bodyHeight : bottomOffset);
      g.setClip(bottomX, bottomY, bottomSpan, bottomHeight);

      for(int i = 0; i < bottomTiles; ++i) {
         SpriteAnim.drawFrame(g, 664, 6, i * bottomTileWidth + bottomX, bottomY);
      }

      // left edge
      int leftTiles = leftSpan / leftTileHeight + 1;
      int leftY = y + topLeftHeight;
      g.setClip(x, leftY, leftWidth, leftSpan);

      for(int i = 0; i < leftTiles; ++i) {
         SpriteAnim.drawFrame(g, 664, 3, x, i * leftTileHeight + leftY);
      }

      // right edge
      int rightTiles = rightSpan / rightTileHeight + 1;
      int rightOffset = width - rightWidth;
      int rightX = x + (rightOffset <= 0 ? leftWidth + bodyWidth : rightOffset);
      int rightY = y + topRightHeight;
      g.setClip(rightX, rightY, rightWidth, rightSpan);

      for(int i = 0; i < rightTiles; ++i) {
         SpriteAnim.drawFrame(g, 664, 4, rightX, i * rightTileHeight + rightY);
      }

      // Body gradients are clipped to the body: downColors from the body top to the divider tile,
      // upColors from under the tile to the bottom edge.
      g.setClip(bodyX, bodyY, bodyWidth, bodyHeight);
      int lowerOffset = height - bottomHeight;
      int lowerHeight = y + (lowerOffset > 0 ? lowerOffset : bodyHeight + topHeight) - (dividerTileY + dividerTileHeight);
      g.fillGradient(bodyX, bodyY, bodyWidth, dividerTileY - bodyY, 0, downColors);
      g.fillGradient(bodyX, dividerTileY + dividerTileHeight, bodyWidth, lowerHeight, 0, upColors);
      // The clip is restored before the divider and corners, which draw over the ends of the tiled
      // edges.
      g.setClip(clipX, clipY, clipWidth, clipHeight);
      SpriteAnim.drawFrame(g, 664, 12, x, dividerY);
      int dividerTiles = dividerSpan / dividerTileWidth + 1;

      for(int i = 0; i < dividerTiles; ++i) {
         SpriteAnim.drawFrame(g, 664, 13, i * dividerTileWidth + dividerTileX, dividerTileY);
      }

      SpriteAnim.drawFrame(g, 664, 14, dividerRightX, dividerY);
      SpriteAnim.drawFrame(g, 664, 0, x, y);
      SpriteAnim.drawFrame(g, 664, 2, x + topLeftWidth + topSpan, y);
      SpriteAnim.drawFrame(g, 664, 5, x, y + topLeftHeight + leftSpan);
      SpriteAnim.drawFrame(g, 664, 7, x + bottomLeftWidth + bottomSpan, y + topLeftHeight + leftSpan);
      int captionX = x + (width >> 1);
      // The caption is centred in the header above the divider, half of corner + two edge tiles +
      // divider height below y.
      int captionY = y + (topLeftHeight + leftTileHeight + leftTileHeight + dividerHeight >> 1);
      if (textId != -1) {
         engine.drawStringAt(this.getText(textId), 0, captionX, captionY, 3);
      }

      // Type 3 also draws the left and right arrows, each one arrow width in from the inner edge,
      // using the sequencers from initLayout.
      if (type == 3) {
         int arrowWidth = SpriteAnim.getWidth(558, 0);
         int arrowY = captionY - (SpriteAnim.getHeight(558, 0) >> 1);
         this.leftArrow.paint(g, x + leftWidth + arrowWidth, arrowY);
         this.rightArrow.paint(g, x + width - rightWidth - arrowWidth, arrowY);
      }

      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * The first visible row, and any row reaching the bottom bound, leaves its outer corner
    * pixels uncovered so the column looks rounded.
    */
   protected void drawRowFrame(Graphics g, int x, int y, int width, int height, int bottom, int color, int index) {
      g.setColor(color);
      if (index == this.getScrollOffset()) {
         g.fillRect(x + 1, y, width - 2, 1);
         g.fillRect(x, y + 1, width, height - 1);
      } else if (y + height >= bottom) {
         // For the bottom row the fill stops 1 pixel short, and a bottom line inset 1 pixel on
         // each side finishes it.
         g.fillRect(x, y + 1, width, height - 1 - 1);
         g.fillRect(x + 1, y + height - 1, width - 2, 1);
      } else {
         g.fillRect(x, y + 1, width, height - 1);
      }

   }

   /**
    * The track is the height minus 1 pixel at each end. The thumb gets the visible share of the
    * track but at least 49 pixels: track 200 with 5 of 20 visible gives 50. Its top is (track -
    * thumb) * offset / (total - visible), so offset 15 puts it at 150. When everything fits, the
    * thumb fills the track and no groove is drawn. opaque selects the more opaque alpha.
    */
   public void drawScrollbar(Graphics g, int x, int y, int height, int offset, int visible, int total, boolean opaque) {
      int trackY = y + 1;
      int trackHeight = height - 2;
      int thumbHeight;
      int thumbY;
      int mode;
      if (visible >= total) {
         thumbHeight = trackHeight;
         thumbY = trackY;
         mode = 0;
      } else {
         thumbHeight = Math.max(49, trackHeight * visible / total);
         // total - visible is positive in this branch because visible is less than total.
         thumbY = (trackHeight - thumbHeight) * offset / (total - visible) + trackY;
         mode = 2;
      }

      int alpha;
      if (opaque) {
         alpha = 200;
      } else {
         alpha = 162;
      }

      // The groove is drawn only while scrolling.
      if (mode == 2) {
         g.setArgb(alpha, 49, 48, 49);
         g.drawRect(x, trackY, 4, trackHeight);
         g.setArgb(alpha, 66, 69, 66);
         g.drawRect(x + 1, trackY + 1, 2, trackHeight - 2);
         g.setArgb(alpha, 74, 77, 74);
         // trackY moves down 2 only for the inner fill; the thumb keeps thumbY from above.
         trackY += 2;
         g.fillRect(x + 2, trackY, 1, trackHeight - 3);
      }

      // The thumb starts 1 pixel left of x so it lies over the groove.
      this.drawScrollThumb(g, x - 1, thumbY, thumbHeight, mode, alpha);
   }

   /**
    * Two rounded fills, offset 2 and 1 pixels, then a rounded gradient at the second fill's
    * position sized from half the width and half the height.
    */
   public void drawBorderedRect(Graphics g, int x, int y, int width, int height, int[] colors) {
      g.setColor(572464927);
      g.fillRoundRect(x + 2, y + 2, width, height, 10, 10);
      g.setColor(53477376);
      g.fillRoundRect(x + 1, y + 1, width, height, 10, 10);
      g.fillRoundGradient(x + 1, y + 1, (width >> 1) - 1, (height >> 1) - 1, 5, colors);
   }

   public void drawSmallIcon(Graphics g, int x, int y, int slot, boolean variant, int bank) {
      SimAgent agent = screen.getSimAgent();
      // Persona field 0 picks the sprite family (0 gives 601 or 602, anything else 599 or 600) and
      // variant picks within it; field 2 gives the frame.
      int kind = agent.getPersonaSlot(slot, 0);
      int sprite;
      if (kind == 0) {
         if (variant) {
            sprite = 602;
         } else {
            sprite = 601;
         }
      } else if (variant) {
         sprite = 600;
      } else {
         sprite = 599;
      }

      int frame = agent.getPersonaSlot(slot, 2);
      // The bank is set only for this draw, then reset to 0.
      SpriteAnim.setBank(bank);
      SpriteAnim.drawFrame(g, sprite, frame, x, y);
      SpriteAnim.setBank(0);
   }

   /**
    * Passes null texts, so item text ids come from the menu array.
    */
   public void drawMenuList(Graphics g, short[] menu, int flags) {
      this.drawMenuListWithTexts(g, menu, flags, null);
   }

   /**
    * Measures the row first. If anything stretches, the row starts at the top and the leftover
    * height (height minus measured) goes to the stretchable elements. Otherwise the row is centred:
    * height 300 with 200 measured starts it 50 lower. layoutScratch is static, so every menu
    * shares this one buffer.
    */
   public void drawRowAt(Graphics g, short[] row, int x, int y, int width, int height) {
      int[] box = layoutScratch;
      box[0] = x;
      box[1] = y;
      box[2] = width;
      box[3] = 0;
      // Measuring pass with no extra height, drawing nothing.
      this.drawStretchRow(null, row, box);
      // The measuring pass moved x, y and width through the box; they are reset before drawing.
      box[0] = x;
      box[2] = width;
      int measured = box[3];
      if (this.sumWeights(row) != 0) {
         box[1] = y;
         box[3] = height - measured;
      } else {
         box[1] = y + (height - measured >> 1);
         box[3] = measured;
      }

      this.drawStretchRow(g, row, box);
   }

   /**
    * Layout of menu: [0] item count, [1] title id, [2] selected, [3] first visible, [4] maximum
    * visible rows or -1 for all, [5...] item text ids. Flags: 1 adds an inset border, 2
    * and 4 dock to the left or right of the HUD area, 8 gives half width at x 10, 16 drops the
    * title header, 32 selects the highlight style.
    */
   public void drawMenuListWithTexts(Graphics g, short[] menu, int flags, EncodedString[] texts) {
      AppEngine engine = screen;
      House house = engine.getHouse();
      short count = menu[0];
      short top = menu[3];
      short selected = menu[2];
      short maxRows = menu[4];
      int rows;
      // Each row is 60 pixels; maxRows -1 shows every item.
      if (maxRows != -1) {
         rows = Math.min(maxRows, count);
      } else {
         rows = count;
      }

      // A selection outside the visible window resets both the selection and the first visible
      // item to 0, and writes that back into menu.
      if (selected < top || selected > top + rows - 1) {
         menu[3] = 0;
         menu[2] = 0;
         selected = 0;
         top = 0;
      }

      int screenWidth = engine.getScreenWidth();
      int screenHeight = engine.getScreenHeight();
      int border = (flags & 1) != 0 ? 2 : 0;
      int docked;
      if ((flags & 6) != 0) {
         docked = 1;
      } else {
         docked = 0;
      }

      int boxWidth;
      if (docked != 0) {
         boxWidth = (screenWidth >> 1) + 20;
      } else if ((flags & 8) != 0) {
         boxWidth = screenWidth >> 1;
      } else {
         boxWidth = screenWidth * 4 / 5;
      }

      int headerHeight = (flags & 16) == 0 ? 38 : 0;
      // Header 38 unless flag 16, a 7-pixel gap, 60 per row, 1 pixel, and the border twice: with a
      // header, 3 rows and no border, 38 + 7 + 180 + 1 = 226.
      int boxHeight = headerHeight + 7 + rows * 60 + 1 + (border << 1);
      int boxX;
      if ((flags & 2) != 0) {
         boxX = house.getAreaX() + 10;
      } else if ((flags & 4) != 0) {
         boxX = house.getAreaX() + house.getAreaWidth() - boxWidth - 10;
      } else if ((flags & 8) != 0) {
         boxX = 10;
      } else {
         boxX = screenWidth - boxWidth >> 1;
      }

      int boxY;
      if (docked != 0) {
         int areaY = house.getAreaY();
         // Docked menus are centred in the HUD area's height, and left-docked ones are raised a
         // further 60 pixels.
         boxY = (house.getAreaHeight() + areaY - boxHeight >> 1) - ((flags & 2) != 0 ? 60 : 0);
      } else {
         // Undocked menus are centred in the screen height less 34.
         boxY = screenHeight - 34 - boxHeight >> 1;
      }

      // The menu never starts closer than 5 pixels to the top.
      if (boxY < 5) {
         boxY = 5;
      }

      // The outline is drawn on the outer box, then the box shrinks by 2 on each side for the
      // contents.
      if (border != 0) {
         g.setColor(872415231);
         g.drawRect(boxX + 1, boxY + 1, boxWidth - 2, boxHeight - 2);
         boxY += border;
         boxX += border;
         boxHeight -= border << 1;
         boxWidth -= border << 1;
      }

      boolean scrolls = rows < count;
      int itemX = boxX + 2;
      int itemWidth = boxWidth - 4;
      int centerX = itemX + (itemWidth >> 1);
      g.setColor(1711276032);
      g.fillRect(boxX, boxY, boxWidth, boxHeight);
      if ((flags & 16) == 0) {
         g.setColor(872415231);
         g.fillRect(boxX, boxY + headerHeight, boxWidth, 1);
         engine.drawScrollerById(0, g, menu[1], 0, boxX + 3, boxY + 10, boxWidth - 6, 17);
      }

      int row = 0;

      for(int rowY = boxY + headerHeight + 7; row < rows; rowY += 60) {
         int item = top + row;
         // Registers touch region 10 + row. moveSelection reads regions 10 to 39 relative to
         // scrollOffset, while this window starts at menu[3].
         AppEngine.registerRegion(row + 10, boxX, rowY - 2, itemWidth, 60);
         // Stays -1 when texts is given, which sends the row to the texts branch below.
         short textId = -1;
         if (texts == null) {
            textId = menu[item + 5];
         }

         // Text ids 274 and 275 never get the selection fill.
         if (selected == item && textId != 274 && textId != 275) {
            if ((flags & 32) != 0) {
               g.setColor(1728053247);
               g.fillRect(itemX, rowY, itemWidth, 60);
            } else if (docked != 0) {
               g.setColor(1728053247);
               g.fillRect(itemX, rowY, itemWidth, 60);
            } else {
               g.setColor(1728053247);
               g.fillRect(itemX, rowY, itemWidth, 60);
            }
         }

         // A toggle label: the item text and its state text are drawn side by side with a space
         // between, centred as a pair. Widths 80 and 30 with a 5-pixel space give an advance of 85
         // and a pair 115 wide starting 57 left of the centre.
         int stateTextId = engine.getToggleLabel(textId);
         if (stateTextId != -1) {
            int labelWidth = engine.getTextWidthById(textId, 0);
            int labelAdvance = engine.getSpaceWidth(0) + labelWidth;
            int labelX = centerX - (engine.getTextWidthById(stateTextId, 0) + labelAdvance >> 1);
            engine.drawTextById(textId, 0, labelX, rowY + 20, 20);
            engine.drawTextById(stateTextId, 0, labelX + labelAdvance, rowY + 20, 20);
         } else if (textId != -1) {
            // The selected item is drawn through the scroller, the others as plain menu items.
            if (selected == item) {
               engine.drawScrollerById(1, g, textId, 0, itemX, rowY + 20, itemWidth, 17);
            } else {
               engine.drawMenuItem(g, textId, 0, itemX, rowY + 20, itemWidth, 17);
            }
         } else {
            // When texts is given, the texts come from it, indexed by absolute item number rather
            // than by menu.
            EncodedString text = texts[item];
            if (selected == item) {
               engine.drawScrollerString(1, g, text, 0, itemX, rowY + 20, itemWidth, 17);
            } else {
               engine.drawStringWrapped(g, text, 0, itemX, rowY + 20, itemWidth, 17);
            }
         }

         ++row;
      }

      if (scrolls) {
         // The scrollbar runs down the box's right inside edge, from under the header to the
         // bottom.
         this.drawScrollbar(g, boxX + boxWidth - 4, boxY + headerHeight, boxHeight - headerHeight, top, rows, count, false);
      }

   }

   /**
    * True when any key in keyMask or any action in actionMask is set. On a press it clears the
    * engine's prompt flags and the keyMask flags before returning.
    */
   public boolean isPressed(int keys, int action, int keyMask, int actionMask) {
      boolean pressed;
      if ((keys & keyMask) != 0 || (action & actionMask) != 0) {
         screen.clearPromptFlags();
         screen.clearFlags(keyMask);
         pressed = true;
      } else {
         pressed = false;
      }

      return pressed;
   }

   /**
    * Fixed at 4; taken from pageTextWidth in initLayout and from scrolling text boxes and lists.
    */
   public int getScrollbarWidth() {
      return 4;
   }

   /**
    * Starts a worker only when none exists; state 0 makes run() call tick once and then go idle.
    */
   protected void startThread() {
      if (this.thread == null) {
         this.thread = new Thread(this);
         this.threadState = 0;
         this.thread.start();
      }

   }

   /**
    * State 3 ends run()'s loop after its current tick or wait; the field is cleared so startThread
    * or updateLoading can create a new thread.
    */
   protected void stopThread() {
      this.thread = null;
      this.threadState = 3;
   }

   /**
    * Height is rows times getLineHeight(1) plus 16. Rows is the layout length when shorter than
    * pageRows, otherwise max(5, pageRows). With lines of 10, 20 lines and pageRows 8 give 96, and
    * 3 lines give 46. The height is also stored in box[3] for the layout. The scrollbar takes its
    * width out of the box only when lines exceed pageRows.
    */
   protected int drawTextBox(Graphics g, int[] box) {
      AppEngine engine = screen;
      int lineSize = engine.getLineHeight(1);
      int lines = engine.getLayoutLength();
      int height = lineSize * (lines >= this.pageRows ? Math.max(5, Math.min(lines, this.pageRows)) : lines) + 16;
      box[3] = height;
      if (g != null) {
         // The scrollbar and its width appear only when there are more lines than pageRows.
         boolean scrolls = this.pageRows < lines;
         int x = box[0];
         int width = box[2] - (scrolls ? this.getScrollbarWidth() : 0);
         int y = box[1];
         int scrollbarX = x + width;
         this.drawBackground(g, x, y, width, height);
         // Draws pageRows lines from scrollTop, 8 pixels in from the box corner.
         engine.drawLayoutLines(1, x + 8, y + 8, 20, this.scrollTop, this.pageRows);
         if (scrolls) {
            this.drawScrollbar(g, scrollbarX, y, height, this.scrollTop, this.pageRows, lines, true);
         }
      }

      return box[3];
   }

   public abstract void onUpdate(int elapsed);

   /**
    * Clears the touch regions before laying out row 1 over the whole screen.
    */
   public void showMainPanel(Graphics g) {
      AppEngine.resetRegions();
      this.drawFullPanel(g, 1);
   }

   /**
    * Fills string slots -9 and -8 with counters (text 551 or 550, the count, text 27, the total)
    * and points menu slots 1 and 2, read as string ids -14 and -15, at them before drawing the
    * layout.
    */
   protected void drawListPage(Graphics g, int layout) {
      AppEngine engine = screen;
      int count = engine.getSimAgent().getDreamCount();
      EncodedString unlockedText = engine.nextBuffer();
      engine.appendTextById(551);
      engine.appendNumber(engine.countUnlocked());
      engine.appendTextById(27);
      engine.appendNumber(count);
      engine.setStringSlotRef(-9, unlockedText);
      this.setSlot(1, -9);
      EncodedString collectedText = engine.nextBuffer();
      engine.appendTextById(550);
      engine.appendNumber(engine.countCollected());
      engine.appendTextById(27);
      engine.appendNumber(count);
      engine.setStringSlotRef(-8, collectedText);
      this.setSlot(2, -8);
      this.drawFullPanel(g, layout);
   }

   /**
    * Lays out the row over the full screen width from top down to the screen bottom.
    */
   protected void drawFixedPanel(Graphics g, int layout, int top) {
      AppEngine engine = screen;
      byte x = 0;
      int width = engine.getScreenWidth();
      int height = engine.getScreenHeight() - 0 - top;
      this.drawSlotAt(g, layout, x, top, width, height);
   }

   /**
    * A 1-pixel-high horizontal gradient across the width, allocating its colours on every call.
    */
   protected void drawSeparator(Graphics g, int x, int y, int width) {
      int[] colors = new int[]{872415231, -787458, -3748914};
      g.fillHorizontalGradient(x, y, width, 1, 0, colors);
   }

   /**
    * Same height as drawTextBox, but with no background and the scrollbar placed 2 pixels outside
    * the width.
    */
   protected int drawTextLines(Graphics g, int[] box) {
      AppEngine engine = screen;
      int lineSize = engine.getLineHeight(1);
      int lines = engine.getLayoutLength();
      // The height is also written to box[3] for the layout pass.
      int height = box[3] = lineSize * (lines >= this.pageRows ? Math.max(5, Math.min(lines, this.pageRows)) : lines) + 16;
      if (g != null) {
         boolean scrolls = this.pageRows < lines;
         int x = box[0];
         int width = box[2];
         int y = box[1];
         // The scrollbar sits 2 pixels right of the box width instead of inside it.
         int scrollbarX = x + width + 2;
         engine.drawLayoutLines(1, x + 8, y + 8, 20, this.scrollTop, this.pageRows);
         if (scrolls) {
            this.drawScrollbar(g, scrollbarX, y, height, this.scrollTop, this.pageRows, lines, true);
         }
      }

      return box[3];
   }

   /**
    * Clears the touch regions before laying out row 2 over the whole screen.
    */
   public void showInfo(Graphics g) {
      AppEngine.resetRegions();
      this.drawFullPanel(g, 2);
   }

   /**
    * Draws persona slot 0's icon with no variant in bank 0.
    */
   public void drawAt(Graphics g, int x, int y) {
      this.drawSmallIcon(g, x, y, 0, false, 0);
   }

   /**
    * Fetches the row data for layout and lays it out in the given area.
    */
   public void drawSlotAt(Graphics g, int layout, int x, int y, int width, int height) {
      this.drawRowAt(g, this.getRowData(layout), x, y, width, height);
   }

   /**
    * Moves current toward target by factor/2^shift of the remaining distance, at least one unit and never
    * past the target. From 0 to 100 with factor=1 and shift=2 the step is 25. From 99 to 100 the
    * share rounds to 0, so the step is 1. Negative distances round toward minus infinity under >>,
    * so they step at least as far.
    */
   protected int stepToward(int current, int target, int factor, int shift) {
      if (current == target) {
         return current;
      } else {
         int distance = target - current;
         int step = factor * distance >> shift;
         if (step == 0) {
            step = FixedMath.sign(distance);
         } else if (distance > 0 && current + step > target || distance < 0 && current + step < target) {
            step = distance;
         }

         return step + current;
      }
   }

   /**
    * Visible rows are the height divided by itemHeight, but never fewer than 5, so setListState
    * must already have set a nonzero itemHeight. Returns the drawn height, rows * itemHeight,
    * which can exceed height.
    */
   protected int drawList(Graphics g, int x, int y, int width, int height, int listId) {
      AppEngine engine = screen;
      int listX = x + 1;
      int listY = y + 0;
      int rows = Math.max(5, (height - 0 - 0) / this.itemHeight);
      int count = this.itemCount;
      boolean scrolls = rows < count;
      int listWidth = width - 1 - 2;
      int boxHeight = rows * this.itemHeight;
      int listHeight = boxHeight - 0 - 0;
      this.drawBackground(g, x, y, width, boxHeight);
      // Stored only here, so updateSelection does nothing until a list has been drawn.
      this.visibleCount = rows;
      // Scrolls to keep the selection visible. Selected 12 with 5 rows below the window gives
      // offset 8, putting it on the last row. A selection above the window becomes the first row,
      // and one inside keeps the offset.
      if (this.selectedIndex != -1) {
         int offset = this.selectedIndex;
         int current = this.scrollOffset;
         if (offset >= current) {
            if (offset >= current + rows) {
               offset = Math.max(0, offset - rows + 1);
            } else {
               offset = current;
            }
         }

         this.scrollOffset = offset;
      }

      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      // Clips to the list area so a row that starts inside but runs past the bottom is cut.
      g.setClip(listX, listY, listWidth, listHeight);
      SceneMenu sceneMenu = engine.getMenuScene();
      GameScreen gameScreen = engine.getGameScreen();
      switch(listId) {
      case 0:
         sceneMenu.drawPersonaList(g, listX, listY, listWidth, listHeight);
         break;
      case 1:
         sceneMenu.drawTraitList(g, listX, listY, listWidth, listHeight);
         break;
      case 2:
      case 4:
      case 8:
         this.drawEntries(g, listX, listY, listWidth, listHeight, listId);
         break;
      case 3:
         gameScreen.drawHouseRows(g, listX, listY, listWidth, listHeight);
         break;
      case 5:
      case 6:
      case 9:
         gameScreen.drawStatRows(g, listX, listY, listWidth, listHeight, listId);
         break;
      case 7:
         gameScreen.drawBarRows(g, listX, listY, listWidth, listHeight);
         break;
      case 10:
         gameScreen.drawRowList(g, listX, listY, listWidth, listHeight);
         break;
      default:
         AppEngine.checkCondition(false, "unknown list id");
      }

      g.setClip(clipX, clipY, clipWidth, clipHeight);
      if (scrolls) {
         // The scrollbar goes 1 pixel left of the scrollbar width from the right edge, over the
         // full box height.
         this.drawScrollbar(g, x + width - (scrolls ? this.getScrollbarWidth() : 0) - 1, y, boxHeight, this.scrollOffset, rows, count, true);
      }

      // Returns rows times itemHeight, the same as boxHeight.
      return listHeight;
   }

   public void showHelp(Graphics g) {
      this.drawFullPanel(g, 3);
   }

   protected abstract void tick();

   /**
    * Odd item indexes get a translucent fill inset 1 pixel, striping the list.
    */
   protected void drawRowHighlight(Graphics g, int x, int y, int width, int height, int index) {
      if ((index & 1) != 0) {
         g.setColor(854519534);
         g.fillRect(x + 1, y + 1, width - 1, height - 2);
      }

   }

   /**
    * Always six rows plus 8, also when measuring. Type 42 lists the selected slot's traits and
    * hides undiscovered ones; other types list five traits of slot 0. Type 37 uses header text
    * 745, the others 644.
    */
   public int drawSortedList(Graphics g, int x, int y, int width, int height, int type) {
      int boxHeight = this.rowHeight * 6 + 8;
      if (g != null) {
         AppEngine engine = screen;
         SimAgent agent = engine.getSimAgent();
         int slot;
         int count;
         if (type == 42) {
            slot = ((GameScreen)this).getSelectedSlotId();
            count = agent.getTraitSlotCount(slot);
         } else {
            count = 5;
            slot = 0;
         }

         this.drawDefaultFrame(g, x, y, width, boxHeight);
         int iconWidth = SpriteAnim.getWidth(573, 3);
         int headerY = y + 4;
         int textX = x + 4 + iconWidth;
         int rowY = this.rowHeight + headerY + 2;
         int textHeight = this.rowHeight - 2;
         int halfWidth = width >> 1;
         engine.drawTextById(type == 37 ? 745 : 644, 1, x + (width >> 1), headerY, 17);
         engine.nextBuffer();

         for(int i = 0; i < count; ++i) {
            engine.nextBuffer();
            int entry = agent.getTrait(slot, i);
            if (type == 42 && !agent.isTraitDiscovered(slot, entry)) {
               entry = -1;
            }

            if (entry != -1) {
               engine.drawTextById(agent.getTraitNameId(entry), 1, textX, rowY, 20);
               // The trait icon, frame 1 of 573, sits just left of the text.
               SpriteAnim.drawFrame(g, 573, 1, textX - iconWidth, rowY + 2);
            }

            rowY = this.rowHeight + rowY;
         }

         // Type 42 draws a cursor over the box and type 39 a highlight; type 37 draws neither.
         if (type == 42) {
            ((GameScreen)this).drawCursor(g, x, y, width, boxHeight);
         } else if (type == 39) {
            ((GameScreen)this).drawHighlight(g, x, y, width, boxHeight);
         }
      }

      return boxHeight;
   }

   public abstract void onPause();

   public abstract void onPointerPressed(int x, int y, int region);

   public abstract void onResume();

   public abstract void onPointerReleased(int x, int y, int region);

   public abstract void onEnd();

   public abstract void onPointerDragged(int x, int y, int region);

   /**
    * Returns to the top and marks visibleCount unknown until the next drawList. A selected index of -1 means
    * no selection, so keys only scroll.
    */
   protected void setListState(int count, int height, int selected) {
      this.itemCount = count;
      this.itemHeight = height;
      this.scrollOffset = 0;
      this.visibleCount = -1;
      this.selectedIndex = selected;
   }

   /**
    * A 6-pixel ring in palette colour 63 with the inside left unfilled.
    */
   public void drawBox(Graphics g, int x, int y, int width, int height) {
      SpriteAnim.setPaletteColor(g, 63);
      g.fillRect(x, y, width, 6);
      g.fillRect(x, y + height - 6, width, 6);
      g.fillRect(x, y + 6, 6, height - 12);
      g.fillRect(x + width - 6, y + 6, 6, height - 12);
   }

   public void drawBackground(Graphics g, int x, int y, int width, int height) {
      this.drawDefaultFrame(g, x, y, width, height);
   }

   /**
    * Fills the box with the shared frameColors gradient; drawRaisedFrame draws the same.
    */
   public void drawInsetFrame(Graphics g, int x, int y, int width, int height) {
      g.fillGradient(x, y, width, height, 5, frameColors);
   }

   public void drawRaisedFrame(Graphics g, int x, int y, int width, int height) {
      g.fillGradient(x, y, width, height, 5, frameColors);
   }

   /**
    * No range check: slot must be 0 to 10, which getText reads back as string ids -13 to -23.
    */
   public void setSlot(int slot, int textId) {
      this.slots[slot] = (short)textId;
   }

   /**
    * Bordered rect with borderColors; drawAltFrame uses scrollColors, which hold the same values.
    */
   public void drawDefaultFrame(Graphics g, int x, int y, int width, int height) {
      this.drawBorderedRect(g, x, y, width, height, borderColors);
   }

   public void drawAltFrame(Graphics g, int x, int y, int width, int height) {
      this.drawBorderedRect(g, x, y, width, height, scrollColors);
   }

   /**
    * Does nothing until drawList sets visibleCount. Without a selection the first mask scrolls
    * forward and the second back, within 0 and itemCount - visibleCount, and the method returns
    * false because selectedIndex stays -1. With a selection the keys move it within 0 and
    * itemCount - 1, and drawList scrolls to it next time.
    */
   protected boolean updateSelection(int keys, int action) {
      boolean changed;
      if (this.visibleCount != -1) {
         int oldSelected = this.selectedIndex;
         int position;
         if (this.selectedIndex == -1) {
            position = this.scrollOffset;
         } else {
            position = this.selectedIndex;
         }

         if (this.isPressed(keys, action, 16640, 0)) {
            ++position;
         } else if (this.isPressed(keys, action, 8196, 0)) {
            --position;
         }

         if (this.selectedIndex == -1) {
            this.scrollOffset = Math.max(0, Math.min(position, this.itemCount - this.visibleCount));
         } else {
            this.selectedIndex = Math.max(0, Math.min(position, this.itemCount - 1));
         }

         changed = oldSelected != this.selectedIndex;
      } else {
         changed = false;
      }

      return changed;
   }

   /**
    * The raised frame starts 3 pixels above y 0 whatever the caller's position, so the returned
    * height drops those 3. A height of 25 gives an inset of 19 and a frame of 28, and returns 25.
    */
   public int drawCaption(Graphics g, int x, int width, int height, int textId) {
      AppEngine engine = screen;
      int insetHeight = height - 3 - 3;
      int frameHeight = insetHeight + 6 + 3;
      this.drawRaisedFrame(g, x, -3, width, frameHeight);
      int insetWidth = width - 6;
      int insetX = x + (width - insetWidth >> 1);
      this.drawInsetFrame(g, insetX, 3, insetWidth, insetHeight);
      engine.drawTextById(textId, 0, insetX + (insetWidth >> 1), (insetHeight >> 1) + 3 + 2, 3);
      return frameHeight - 3;
   }

   /**
    * Puts the title in slot 0, read as string id -13, and wraps the text at innerWidth; a title of
    * -1 fails the check.
    */
   public void setTitle(int textId, int titleId) {
      AppEngine.checkCondition(titleId != -1, "no title supplied to prepareGenericMessageBox!");
      this.setSlot(0, titleId);
      screen.layoutText(textId, 1, this.innerWidth);
   }

   /**
    * Advances both arrows and restores their idle animations.
    */
   public void tickArrows(int elapsed) {
      this.updateArrows(elapsed);
   }

   /**
    * Puts the title in slot 0, wraps the text at pageTextWidth and returns the page to its first
    * line.
    */
   public void setPageText(int textId, int titleId) {
      this.setSlot(0, titleId);
      screen.layoutText(textId, 1, this.pageTextWidth);
      this.scrollTop = 0;
   }

   /**
    * Advances both arrows. Once a one-shot from playLeftArrow or playRightArrow ends, the idle
    * animation is restored.
    */
   public void updateArrows(int elapsed) {
      this.leftArrow.update(elapsed);
      this.rightArrow.update(elapsed);
      if (!this.leftArrow.isPlaying()) {
         this.leftArrow.setSequence(558, 16);
      }

      if (!this.rightArrow.isPlaying()) {
         this.rightArrow.setSequence(560, 16);
      }

   }

   /**
    * Ids -12 and above go straight to the engine's string slots; -13 to -23 go through slots, so a
    * slot can itself name a negative engine slot such as -9. A slot holding 24 gives null, which
    * the text elements skip.
    */
   protected EncodedString getText(int id) {
      EncodedString text;
      if (id >= -12) {
         text = screen.getStringSlot(id);
      } else {
         AppEngine.checkCondition(id >= -23, "invalid string id");
         id = this.slotTextId(id);
         if (id == 24) {
            text = null;
         } else {
            text = screen.getStringSlot(id);
         }
      }

      return text;
   }

   public void run() {
      // State 0 becomes 1 before tick, so one request gives one tick; 1 waits up to 1000 ms or
      // until notified, then checks again; above 1 ticks on every loop; 3 exits. An interrupt only
      // ends the current wait.
      while(this.threadState != 3) {
         if (this.threadState == 0) {
            this.threadState = 1;
            this.tick();
         } else if (this.threadState > 1) {
            this.tick();
         } else {
            try {
               synchronized(this) {
                  this.wait(1000L);
               }
            } catch (InterruptedException e) {
            }
         }
      }

   }

   /**
    * Row arrays come from the engine's scene data; layouts and nested rows both use this.
    */
   protected short[] getRowData(int id) {
      return screen.getSceneData(id);
   }

   public void setScrollOffset(int offset) {
      this.scrollOffset = offset;
   }

   /**
    * Touch regions 10 to 39 select scrollOffset + region - 10 when that item exists: region 12 at
    * offset 5 selects 7. Returns true only when the selection changed.
    */
   public boolean moveSelection(int region) {
      boolean changed;
      if (region >= 10 && region < 40) {
         if (this.getScrollOffset() + region - 10 >= this.getItemCount()) {
            changed = false;
         } else {
            int old = this.selectedIndex;
            this.selectedIndex = this.getScrollOffset() + region - 10;
            changed = old != this.selectedIndex;
         }
      } else {
         changed = false;
      }

      return changed;
   }

   public void setSelectedIndex(int index) {
      this.selectedIndex = index;
   }

   /**
    * One line per call: the second mask moves forward only while a later page exists, the first
    * moves back but not past 0.
    */
   public void handleScrollKey(int keys) {
      if (this.isPressed(keys, 0, 8196, 0)) {
         this.scrollTop = Math.max(0, this.scrollTop - 1);
      }

      if (this.isPressed(keys, 0, 16640, 0) && screen.getLayoutLength() > this.scrollTop + this.pageRows) {
         ++this.scrollTop;
      }

   }

   /**
    * Advances the engine's ticker, creates and starts the worker on the first call, and on later
    * calls sets state 0 again once the worker has gone idle at 1, so it runs another tick.
    */
   protected void updateLoading(int elapsed) {
      screen.updateTicker(elapsed);
      if (this.thread == null) {
         this.thread = new Thread(this);
         this.threadState = 0;
         this.thread.start();
      } else if (this.threadState == 1) {
         this.threadState = 0;
      }

   }
}
