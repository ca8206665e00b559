package sim;

import app.anim.FixedMath;
import app.anim.FrameSequencer;
import app.anim.SpriteAnim;
import codes.CodeTable;
import codes.Housing;
import com.ea.sdksdk.EncodedString;
import com.ea.sdksdk.Graphics;

public abstract class ScrollableMenu implements Runnable, CodeTable, Housing {
   protected static AppEngine screen;
   protected static final int[] frameColors = new int[]{SpriteAnim.getRgb(11), SpriteAnim.getRgb(12), SpriteAnim.getRgb(13), SpriteAnim.getRgb(14), SpriteAnim.getRgb(15), SpriteAnim.getRgb(14), SpriteAnim.getRgb(13), SpriteAnim.getRgb(12), SpriteAnim.getRgb(11)};
   protected static final int[] iconIds = new int[]{SpriteAnim.getRgb(16), SpriteAnim.getRgb(17), SpriteAnim.getRgb(18), SpriteAnim.getRgb(19), SpriteAnim.getRgb(20)};
   protected static final int[] textIds = new int[]{SpriteAnim.getRgb(21), SpriteAnim.getRgb(22), SpriteAnim.getRgb(23), SpriteAnim.getRgb(24), SpriteAnim.getRgb(25)};
   protected static final int[] scratch = new int[4];
   private static final int[] layoutScratch = new int[6];
   static final int[] cornerIds = new int[]{SpriteAnim.getRgb(16), SpriteAnim.getRgb(17), SpriteAnim.getRgb(18), SpriteAnim.getRgb(19), SpriteAnim.getRgb(20), SpriteAnim.getRgb(20), SpriteAnim.getRgb(19), SpriteAnim.getRgb(18), SpriteAnim.getRgb(17)};
   static final int[] upColors = new int[]{-5968129, -8734233};
   static final int[] downColors = new int[]{-5838337, -8405782};
   public static final int[] highlightColors = new int[]{-6034193, -8733461};
   public static final int[] selectColors = new int[]{-5907465, -9719065, -9719065, -9719065, -5907465};
   public static final int[] scrollColors = new int[]{-4328465, -7548929};
   public static final int[] borderColors = new int[]{-4328465, -7548929};
   protected int titleY;
   protected int rowHeight;
   protected int contentWidth;
   protected int innerWidth;
   protected int panelWidth;
   protected int lineHeight;
   protected FrameSequencer titleBar;
   protected FrameSequencer headerBar;
   protected FrameSequencer upArrow;
   protected FrameSequencer downArrow;
   private int pageRows;
   protected Thread thread;
   protected volatile int threadState;
   protected int spare;
   protected int loadState;
   private int itemCount;
   private int itemHeight;
   private int scrollOffset;
   private int visibleCount;
   private int selectedIndex;
   private int scrollTop;
   private final short[] slots = new short[11];

   /**
    * screen is static, so constructing any menu replaces the engine for every menu.
    */
   protected ScrollableMenu(AppEngine var1) {
      screen = var1;
   }

   /**
    * Sums the stretch weights over (type, argument) pairs, so the array must have an even length.
    * A result of 0 means nothing in the row grows.
    */
   private final int totalWidth(short[] var1) {
      int var2 = 0;

      for(int var3 = 0; var3 < var1.length; var3 += 2) {
         var2 += this.elementSize(var1[var3], var1[var3 + 1]);
      }

      return var2;
   }

   /**
    * Draws 49-pixel rows from scrollOffset until the height or the items run out. Mode 2 orders
    * rows through findItem and uses frame 1 for unlocked, 0 for collected and 2 for uncollected,
    * with cost id 549. Mode 8 uses buffValue and shows sprite 195 for -1. Other modes go by dream
    * index. A 1-pixel divider then marks the right of the icon column.
    */
   private void drawEntries(Graphics var1, int var2, int var3, int var4, int var5, int var6) {
      AppEngine var7 = screen;
      SimAgent var8 = var7.getSaveManager();
      int var9 = var2 + 3;
      int var10 = var6 == 8 ? SpriteAnim.getHeight(596, 0) : SpriteAnim.getHeight(573, 0);
      int var11 = 24 - (var10 >> 1);
      int var12 = var10 + (var2 + 3) + 3;
      int var13 = var12 + 3;
      int var14 = var2 + var4 - var13 - 3;
      int var15 = this.getScrollOffset();
      int var16 = 0;
      int var17 = var3;

      while(var17 < var3 + var5 && var15 < this.getItemCount()) {
         int var18;
         int var19;
         int var20;
         if (var6 == 2) {
            int var21 = this.findItem(var15);
            if (var7.hasCollected(var21)) {
               var20 = var8.getDreamTextId(var21);
               if (var7.hasUnlocked(var21)) {
                  var18 = 1;
                  var19 = 573;
               } else {
                  var18 = 0;
                  var19 = 573;
               }
            } else {
               var18 = 2;
               var19 = 573;
               var20 = 549;
            }
         } else if (var6 == 8) {
            int var21 = var8.getActiveDreamSlot(var15);
            var20 = var8.getDreamTextId(var21);
            var18 = 0;
            var19 = var21 == -1 ? 195 : 596;
         } else {
            var20 = var8.getDreamTextId(var8.personaDreamIndex(var15));
            var18 = var8.isDreamCompleted(var15) ? 1 : 0;
            var19 = 573;
         }

         this.drawRowHighlight(var1, var2, var17, var4, 49, var15);
         var7.drawAnimSprite(var16, var20, 1, var14, var13, var17 + 24, 6);
         SpriteAnim.drawFrame(var1, var19, var18, var9, var17 + var11);
         var17 += 49;
         this.drawSeparator(var1, var2, var17, var4);
         ++var15;
         ++var16;
      }

      var1.setColor(872415231);
      var1.fillRect(var12, var3, 1, var5);
   }

   public static void drawButtonFrame(Graphics var0, int var1, int var2, int var3, int var4, boolean var5) {
      var0.setArgb(34, 0, 0, 0);
      var0.fillRoundRect(var1 + 2, var2 + 2, var3, var4, 5, 5);
      int[] var6 = highlightColors;
      if (var5) {
         int[] var7 = selectColors;
         var0.setColor(Integer.MAX_VALUE);
         var0.fillRoundRect(var1, var2, var3, var4, 10, 10);
         var0.fillGradient(var1 + 1, var2 + 1, var3 - 2, var4 - 2, 3, var7);
      } else {
         var0.fillGradient(var1, var2, var3, var4, 3, var6);
      }

   }

   public static void drawFrameStyled(Graphics var0, int var1, int var2, int var3, int var4, boolean var5, int var6) {
      drawFramePanel(var0, var1, var2, var3, var4, var5, screen.getStringSlot(var6));
   }

   public static void drawFramePanel(Graphics var0, int var1, int var2, int var3, int var4, boolean var5, EncodedString var6) {
      // Font 0 when selected and 1 otherwise. The frame extends 1 pixel past the given box on each
      // side.
      int var7 = var5 ? 0 : 1;
      drawButtonFrame(var0, var1 - 1, var2 - 1, var3 + 2, var4 + 2, var5);
      screen.drawStringAt(var6, var7, var1 + (var3 >> 1), var2 + (var4 >> 1) - 2, 3);
   }

   // Lays out one UI element and draws it when a Graphics is given; var3 holds {x, y, width, height, argument}.
   private void drawStretchRowState(Graphics var1, int var2, int[] var3) {
      AppEngine var7 = screen;
      int var8 = var3[0];
      int var9 = var3[1];
      int var10 = var3[2];
      int var11 = var3[3];
      int var12 = var3[4];
      int var13 = 0;
      // Each case moves x, y and width past what it used and leaves its own height in var13. That
      // value is written to var3[3] at the end, where the parent row adds it up.
      switch(var2) {
      case 0:
         var13 = 0;
         break;
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      // Framed panel built from sprite 664. Content starts below the header (top-left corner,
      // divider and two left-edge tiles) and inside the left and right edges. Its height is the
      // header plus the content height drawPauseMenu measures, or the corner height when that is
      // not positive. Type 6 ignores the given x and width and centres contentWidth on the screen.
      case 6: {
         if (var2 == 6) {
            var10 = this.contentWidth;
            var8 = screen.getScreenWidth() - var10 >> 1;
         }

         if (var1 != null) {
            this.drawItemPanel(var1, var8, var9, var10, var11, var12, var2);
         }

         int var14 = var7.getScreenWidth();
         int var15 = var7.getScreenHeight() - 0;
         int var16 = var7.drawPauseMenu((Graphics)null, var8, var9, var10, var11);
         int var17 = SpriteAnim.getHeight(664, 0);
         int var18 = SpriteAnim.getHeight(664, 12);
         int var19 = SpriteAnim.getWidth(664, 3);
         int var20 = SpriteAnim.getHeight(664, 3);
         int var21 = var18 + var20 * 2 + var17;
         int var22 = var19 + SpriteAnim.getWidth(664, 4);
         if (var16 <= 0) {
            var16 = var17;
         }

         var13 = var21 + var16;
         var10 -= var22;
         var8 += var19;
         var9 += var21;
         break;
      }
      case 7:
         if (var1 != null) {
            this.drawBox(var1, var8, var9, var10, var11);
         }
         break;
      case 8:
         if (var1 != null) {
            this.drawBackground(var1, var8, var9, var10, var11);
         }

         // Insets by 8 on every side: width loses 16 while x and y move by 8. Type 9 does the same
         // without drawing.
         var13 = 16;
         var10 -= var13;
         var8 += 8;
         var9 += 8;
         break;
      case 9:
         var13 = 16;
         var10 -= var13;
         var8 += 8;
         var9 += 8;
         break;
      case 10:
         if (var1 != null) {
            this.drawDefaultFrame(var1, var8, var9, var10, var11);
         }

         // Same as type 8 with a 4-pixel inset.
         var13 = 8;
         var10 -= var13;
         var8 += 4;
         var9 += 4;
         break;
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
         if (var1 != null) {
            EncodedString var34 = this.getIcon(var12);
            if (var34 != null) {
               int var35 = 1;
               int var42 = var9 + var35;
               byte var44;
               int var47;
               // Types 15 and 18 align to the right edge and 16 and 19 to the centre. 13 and 14
               // sit 10 pixels inside the left or right edge, centred vertically, and 12 and 17
               // start at x. Types 17 to 19 use font 0, the rest font 1.
               if (var2 != 15 && var2 != 18) {
                  if (var2 != 16 && var2 != 19) {
                     if (var2 == 13) {
                        var44 = 20;
                        var42 += var11 >> 1;
                        var47 = var8 + 10;
                     } else if (var2 == 14) {
                        var44 = 24;
                        var42 += var11 >> 1;
                        var47 = var8 + var10 - 10;
                     } else {
                        var44 = 20;
                        var47 = var8;
                     }
                  } else {
                     var44 = 17;
                     var47 = var8 + (var10 >> 1);
                  }
               } else {
                  var44 = 24;
                  var47 = var8 + var10;
               }

               var7.drawStringAt(var34, var2 != 17 && var2 != 18 && var2 != 19 ? 1 : 0, var47, var42, var44);
            }
         }
         break;
      case 20:
         var13 = this.lineHeight;
         var9 += var13;
         break;
      case 21:
      case 22:
         // Height is at least var12 rows of rowHeight, even when the layout is shorter. When
         // drawing, type 22 takes the offered height instead.
         var13 = Math.max(var12, var7.getLayoutLength()) * this.rowHeight;
         if (var1 != null) {
            if (var2 == 22) {
               var13 = var11;
            }

            var7.drawBox(1, var8 + (var10 >> 1), var9 + (var13 >> 1), 3);
         }

         var9 += var13;
         break;
      case 23:
         var13 = 1;
         if (var1 != null) {
            var1.setColor(872415231);
            var1.fillRect(var8 + 1, var9, var10 - 3, 1);
         }

         ++var9;
         break;
      case 24: {
         var10 = var7.getScreenWidth();
         int var48 = var9 + 3;
         int var49 = var7.getScreenHeight() - 0 - 3 - var48;
         if (var1 != null) {
            SpriteAnim.setPaletteColor(var1, 63);
            var1.fillRect(0, var9, var10, 3);
            SpriteAnim.setPaletteColor(var1, 62);
            var1.fillRect(0, var48, var10, var49);
            var9 = var48;
            var13 = var11 - var49;
         } else {
            var9 = var48;
            var13 = var11;
         }

         // The band spans the whole screen width, so x is reset to 0.
         var8 = 0;
         break;
      }
      case 25:
         if (var1 != null) {
            int var33 = this.lineHeight + 2;
            int var41 = var9 - 2;
            SpriteAnim.setPaletteColor(var1, 63);
            var1.fillRect(var8, var41, var10, 1);
            var1.fillRect(var8, var41 + var33 - 1, var10, 1);
            var1.setColor(872415231);
            var1.fillRect(var8, var41 + 1, var10, var33 - 2);
         }
         break;
      case 26:
         var13 = this.lineHeight + 8;
         if (var1 != null) {
            int var32 = var10 * 4 / 5;
            int var40 = var8 + (var10 - var32 >> 1);
            this.drawBackground(var1, var40, var9, var32, var13);
            var7.drawStringAt(this.getIcon(var12), 0, var40 + (var32 >> 1), (var13 >> 1) + var9 + 2, 3);
         }

         var9 += var13;
         break;
      case 27:
         // A spacer only takes space when drawing, where var11 is its share from the stretch pass.
         // Measuring gives it 0.
         if (var1 != null) {
            var9 += var11;
            var13 = var11;
         }
         break;
      case 28:
         // Cases 28 to 31 pad by var12. 28 pads all sides and 29 left and right only. 30 pads top
         // and bottom, using 2*var12 but moving y by one pad. 31 pads the top only.
         var10 -= var12 * 2;
         var9 += var12;
         var8 += var12;
         var13 = var12 * 2;
         break;
      case 29:
         var10 -= var12 * 2;
         var8 += var12;
         break;
      case 30:
         var9 += var12;
         var13 = var12 * 2;
         break;
      case 31:
         var9 += var12;
         var13 = var12;
         break;
      case 32:
         // The list reports a height only when drawing. It adds nothing to the measured height and
         // lives entirely on its stretch share.
         if (var1 != null) {
            var13 = this.drawList(var1, var8, var9, var10, var11, var12);
            var9 += var13;
         }
         break;
      case 33:
         var13 = this.drawGauge(var1, var3);
         var9 += var13;
         break;
      case 34: {
         int var14 = var7.drawPauseMenu((Graphics)null, var8, var9, var10, var11);
         int var15 = this.drawSlider(var1, var3);
         var13 = var15 - var14;
         var9 += var13;
         break;
      }
      case 35:
         short[] var4 = this.getRowData(var12);
         this.drawStretchRow(var1, var4, var3);
         var13 = var3[3];
         var9 += var13;
         break;
      case 36:
         var13 = ((SceneMenu)this).drawDetailBox(var1, var8, var9, var10, 0);
         var9 += var13;
         break;
      case 37:
      case 39:
      case 42:
         var13 = this.drawSortedList(var1, var8, var9, var10, 0, var2);
         var9 += var13;
         break;
      case 38:
         var13 = ((GameScreen)this).drawBuildingInfo(var1, var8, var9, var10, 0);
         var9 += var13;
         break;
      case 40:
         var13 = ((GameScreen)this).drawItems(var1, var8, var9, var10, 0, var12);
         var9 += var13;
         break;
      case 41:
         var13 = ((GameScreen)this).drawStatusRow(var1, var8, var9, var10, 0);
         var9 += var13;
         break;
      // Returns before the write-back below, so var3 keeps whatever drawSlotIcon leaves in it.
      case 43:
         ((GameScreen)this).drawSlotIcon(var1, var3);
         return;
      case 44:
         var13 = ((GameScreen)this).drawPetRows(var1, var8, var9, var10, 0);
         var9 += var13;
         break;
      case 45:
         var13 = var7.drawMenuEntries(var1, var8, var9, var10, var11);
         var9 += var13;
         break;
      case 46:
         int var5 = SpriteAnim.getWidth(664, 3);
         int var6 = SpriteAnim.getWidth(664, 4);
         var13 = var7.drawPauseMenu(var1, var8 - var5, var9, var10 + (var5 + var6), var11);
         var9 += var13;
         break;
      default:
         AppEngine.checkCondition(false, "invalid ui element");
         var13 = 0;
      }

      var3[0] = var8;
      var3[1] = var9;
      var3[2] = var10;
      var3[3] = var13;
   }

   /**
    * Lays out (type, argument) pairs in two passes, with var3 holding {x, y, width, height,
    * argument}. The first pass draws nothing: it sums the stretch weights and the fixed heights
    * the elements report. When drawing, var3[3] on entry is the extra height to share out. A
    * stretchable element gets weight * extra / total weight, so extra 90 with weights 1 and 2
    * gives 30 and 60. Fixed elements are offered whatever height is still unused. On return
    * var3[3] is the fixed total after measuring, or extra plus fixed total after drawing.
    */
   private void drawStretchRow(Graphics var1, short[] var2, int[] var3) {
      int var4 = var3[0];
      int var5 = var3[1];
      int var6 = var3[2];
      int var7 = var3[3];
      int var8 = 0;
      int var9 = 0;

      int var10;
      int var12;
      for(var10 = 0; var10 < var2.length; var10 += 2) {
         short var11 = var2[var10];
         var12 = var3[4] = var2[var10 + 1];
         this.drawStretchRowState((Graphics)null, var11, var3);
         int var13 = var3[3];
         var8 += this.elementSize(var11, var12);
         var9 += var13;
      }

      // The measuring pass advanced x, y and width, so they are rewound before drawing.
      if (var1 != null) {
         var10 = var8 > 0 ? var7 + var9 : var7;
         var3[0] = var4;
         var3[1] = var5;
         var3[2] = var6;
         int var16 = 0;

         for(int var17 = 0; var17 < var2.length; var17 += 2) {
            int var14 = var2[var17];
            var12 = var3[4] = var2[var17 + 1];
            int var15 = this.elementSize(var14, var12);
            if (var15 != 0) {
               // A nonzero weight can only occur when the weight sum is positive, so the division
               // below never divides by zero.
               AppEngine.checkCondition(var8 > 0, "unexpected stretchable found");
               var3[3] = var15 * var7 / var8;
               this.drawStretchRowState(var1, var14, var3);
            } else {
               var3[3] = var10 - var16;
               this.drawStretchRowState(var1, var14, var3);
            }

            var16 += var3[3];
         }
      }

      if (var1 == null) {
         var3[3] = var9;
      } else {
         var3[3] = var7 + var9;
      }

   }

   /**
    * Stretch weight of one element. A spacer (27) weighs its argument, a list (32) weighs 1, and a
    * nested row (35) weighs the sum of its own elements. Every other type is fixed-size and weighs
    * 0.
    */
   private final int elementSize(int var1, int var2) {
      int var3 = 0;
      if (var1 == 27) {
         var3 = var2;
      } else if (var1 == 32) {
         var3 = 1;
      } else if (var1 == 35) {
         var3 = this.totalWidth(this.getRowData(var2));
      }

      return var3;
   }

   private void drawSelectionBoxBevel(Graphics var1, int var2, int var3, int var4, int var5, int var6) {
      int var7 = var1.getClipX();
      int var8 = var1.getClipY();
      int var9 = var1.getClipWidth();
      int var10 = var1.getClipHeight();
      var1.setClip(var7, var3, var9, var4);
      int var11 = var3 + 0;
      int var12 = var4 + 0;
      var1.setClip(var2, var11, 5, var12 + 1);
      var1.setArgb(var6, 90, 93, 90);
      var1.drawRect(var2, var11, 5, var12);
      var1.setArgb(var6, 190, 189, 190);
      var1.drawRect(var2 + 1, var11 + 1, 3, var12 - 2);
      var1.setArgb(var6, 239, 239, 239);
      var1.fillRect(var2 + 2, var11 + 2, 2, var12 - 3);
      var1.setArgb(var6, 247, 247, 247);
      var1.drawLine(var2 + 4 - 1, var11 + 2, var2 + 4 - 1, var11 + var12 - 3);
      var1.setArgb(var6, 33, 32, 33);
      var1.drawLine(var2 + 4, var11 + 1, var2 + 4, var11 + var12);
      var1.setClip(var7, var8, var9, var10);
   }

   /**
    * Nine-slice box from sprite var5. Frames 0, 2, 6 and 4 are the corners. Frames 7 and 3 are the
    * left and right edges, clipped to the inner height. Frames 1 and 5 are the top and bottom,
    * clipped to the inner width. A var6 of -1 leaves the inside unfilled. The caller's clip is
    * restored afterwards.
    */
   public static void drawSelectionBox(Graphics var0, int var1, int var2, int var3, int var4, int var5, int var6) {
      int var7 = var0.getClipX();
      int var8 = var0.getClipY();
      int var9 = var0.getClipWidth();
      int var10 = var0.getClipHeight();
      int var11 = SpriteAnim.getWidth(var5, 0);
      int var12 = SpriteAnim.getHeight(var5, 0);
      int var13 = var1 + var11;
      int var14 = var1 + var3 - var11;
      int var15 = var3 - (var11 << 1);
      int var16 = var2 + var12;
      int var17 = var2 + var4 - var12;
      int var18 = var4 - (var12 << 1);
      SpriteAnim.drawFrame(var0, var5, 0, var1, var2);
      SpriteAnim.drawFrame(var0, var5, 2, var14, var2);
      SpriteAnim.drawFrame(var0, var5, 6, var1, var17);
      SpriteAnim.drawFrame(var0, var5, 4, var14, var17);
      var0.setClip(var7, var16, var9, var18);
      SpriteAnim.drawFrame(var0, var5, 7, var1, var16);
      SpriteAnim.drawFrame(var0, var5, 3, var14, var16);
      var0.setClip(var13, var8, var15, var10);
      SpriteAnim.drawFrame(var0, var5, 1, var13, var2);
      SpriteAnim.drawFrame(var0, var5, 5, var13, var17);
      var0.setClip(var7, var8, var9, var10);
      if (var6 != -1) {
         SpriteAnim.setPaletteColor(var0, var6);
         var0.fillRect(var13, var16, var15, var18);
      }

   }

   public static void drawShadedBox(Graphics var0, int var1, int var2, int var3, int var4, boolean var5) {
      int[] var6 = new int[]{-11840941, -9339259};
      var0.fillGradient(var1, var2, var3, var4, 5, var5 ? new int[]{-5527125, -8749702} : var6);
   }

   private int slotValue(int var1) {
      // Local ids run from -13 (slots[0]) down to -23 (slots[10]), matching the 11-entry array.
      return this.slots[-13 - var1];
   }

   /**
    * Maps a display position to a dream index. Collected and unlocked dreams come first. Collected
    * but not unlocked ones follow from position countUnlocked. From position countCollected on,
    * the first uncollected dream found is returned. If nothing matches, the condition check fires
    * and -1 is returned.
    */
   private int findItem(int var1) {
      AppEngine var2 = screen;
      int var3 = var2.getSaveManager().getDreamCount();
      int var4 = var2.countCollected();
      int var5 = var2.countUnlocked();
      int var6 = 0;
      int var7 = 0;
      int var8 = 0;

      int var9;
      for(var9 = var6; var9 < var3; ++var9) {
         if (!var2.hasCollected(var9) && var1 >= var4) {
            return var9;
         }

         if (var2.hasCollected(var9)) {
            if (var2.hasUnlocked(var9)) {
               if (var8 == var1) {
                  return var9;
               }

               ++var8;
            } else {
               if (var7 == var1 - var5 && var1 >= var5) {
                  return var9;
               }

               ++var7;
            }
         }
      }

      AppEngine.checkCondition(false, "no dreams! (shouldn't happen)");
      var9 = -1;
      return var9;
   }

   /**
    * Derived sizes for a 240-wide screen: contentWidth 216, innerWidth 172, panelWidth 192, titleY
    * 216*17/20 - 4 = 179. pageRows is how many lines fit in 3/5 of the screen height.
    */
   protected void initLayout() {
      AppEngine var1 = screen;
      this.rowHeight = var1.getLineHeight(1);
      this.contentWidth = var1.getScreenWidth() * 9 / 10;
      this.innerWidth = this.contentWidth * 4 / 5;
      this.titleY = this.contentWidth * 17 / 20 - this.getScrollbarWidth();
      this.panelWidth = var1.getScreenWidth() * 4 / 5;
      this.pageRows = var1.getScreenHeight() * 3 / 5 / var1.getLineHeight(1);
      this.lineHeight = var1.getLineHeight(1) + 2;
      this.titleBar = new FrameSequencer();
      this.headerBar = new FrameSequencer();
      this.upArrow = new FrameSequencer();
      this.downArrow = new FrameSequencer();
   }

   public void onOpen() {
      this.playMoveSound();
   }

   public void onClose() {
      this.playSelectSound();
   }

   public void playMoveSound() {
      this.upArrow.setSequence(557, 16);
   }

   public void playSelectSound() {
      this.downArrow.setSequence(559, 16);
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
    * Turns the vertical drag since the last touch point into at most one 49-pixel row of scrolling
    * per call. Dragging down shows earlier rows. Returns true when the selection had to move to
    * stay on screen.
    */
   public boolean handleDragScroll() {
      boolean var1 = false;
      AppEngine var2 = screen;
      int var3 = var2.dragY;
      AppEngine var4 = screen;
      int var5 = var3 - var4.touchY;
      AppEngine var6 = screen;
      int var7 = var5 / 49;
      if (var7 > 0 && this.getScrollOffset() > 0) {
         // The selection is first pulled to the row that will be the last visible one once the
         // offset drops by one.
         if (this.getSelectedIndex() > this.getScrollOffset() + this.getVisibleCount() - 2) {
            this.setSelectedIndex(this.getScrollOffset() + this.getVisibleCount() - 2);
            var1 = true;
         }

         this.setScrollOffset(this.getScrollOffset() - 1);
      }

      if (var7 < 0 && this.getScrollOffset() + this.getVisibleCount() < this.getItemCount()) {
         this.setScrollOffset(this.getScrollOffset() + 1);
         if (this.getSelectedIndex() < this.getScrollOffset()) {
            this.setSelectedIndex(this.getSelectedIndex() + 1);
            var1 = true;
         }
      }

      // Resetting the touch origin means the next row needs another full 49 pixels of drag.
      if (var7 != 0) {
         AppEngine var8 = screen;
         AppEngine var9 = screen;
         var8.touchX = var9.dragX;
         AppEngine var10 = screen;
         AppEngine var11 = screen;
         var10.touchY = var11.dragY;
      }

      return var1;
   }

   protected void resetItems() {
      int var1 = screen.getSaveManager().getDreamCount();
      byte var2 = 49;
      this.setListState(var1, var2, -1);
   }

   /**
    * Steps scrollTop by one line per call once the drag reaches half of lineHeight, clamped to
    * 0..layoutLength-pageRows.
    */
   public void handleSwipe() {
      AppEngine var1 = screen;
      int var2 = var1.dragY;
      AppEngine var3 = screen;
      int var4 = var2 - var3.touchY;
      if (Math.abs(var4) >= this.lineHeight >> 1) {
         int var5 = var4 > 0 ? 1 : -1;
         if (var5 > 0) {
            if (this.scrollTop > 0) {
               this.scrollTop = Math.max(0, this.scrollTop - var5);
            }
         } else if (var5 < 0 && screen.getLayoutLength() > this.scrollTop + this.pageRows) {
            this.scrollTop = Math.min(screen.getLayoutLength() - this.pageRows, this.scrollTop - var5);
         }

         AppEngine var6 = screen;
         AppEngine var7 = screen;
         var6.touchX = var7.dragX;
         AppEngine var8 = screen;
         AppEngine var9 = screen;
         var8.touchY = var9.dragY;
      }

   }

   public int drawHeader(Graphics var1, int var2, int var3, int var4) {
      return this.drawCaption(var1, var2, var3, 25, var4);
   }

   public abstract void onItemAction(int var1);

   public abstract void onItemChange(int var1, int var2);

   public abstract void paintContent(Graphics var1);

   protected void drawFullPanel(Graphics var1, int var2) {
      AppEngine var3 = screen;
      byte var4 = 0;
      byte var5 = 0;
      int var6 = var3.getScreenWidth();
      int var7 = var3.getScreenHeight() - 0;
      this.drawSlotAt(var1, var2, var4, var5, var6, var7);
   }

   /**
    * Nine-slice panel from sprite 664. Frames 0, 2, 5 and 7 are corners, 1 and 6 the top and
    * bottom edges, 3 and 4 the left and right edges, and 12 to 14 the divider under the header. A
    * span that comes out non-positive falls back to one tile so small panels still draw.
    */
   public void drawItemPanel(Graphics var1, int var2, int var3, int var4, int var5, int var6, int var7) {
      AppEngine var8 = screen;
      int var9 = var1.getClipX();
      int var10 = var1.getClipY();
      int var11 = var1.getClipWidth();
      int var12 = var1.getClipHeight();
      int var13 = SpriteAnim.getWidth(664, 0);
      int var14 = SpriteAnim.getWidth(664, 2);
      int var15 = SpriteAnim.getWidth(664, 1);
      int var16 = SpriteAnim.getHeight(664, 1);
      int var17 = var4 - var13 - var14;
      if (var17 <= 0) {
         var17 = var15;
      }

      int var18 = SpriteAnim.getHeight(664, 0);
      int var19 = SpriteAnim.getHeight(664, 2);
      int var20 = SpriteAnim.getWidth(664, 5);
      int var21 = SpriteAnim.getWidth(664, 7);
      int var22 = SpriteAnim.getWidth(664, 6);
      int var23 = SpriteAnim.getHeight(664, 6);
      int var24 = var4 - var20 - var21;
      if (var24 <= 0) {
         var24 = var22;
      }

      int var25 = SpriteAnim.getHeight(664, 5);
      int var26 = SpriteAnim.getHeight(664, 7);
      int var27 = SpriteAnim.getWidth(664, 3);
      int var28 = SpriteAnim.getHeight(664, 3);
      int var29 = var5 - var18 - var25;
      if (var29 <= 0) {
         var29 = var28;
      }

      int var30 = SpriteAnim.getWidth(664, 4);
      int var31 = SpriteAnim.getHeight(664, 4);
      int var32 = var5 - var19 - var26;
      if (var32 <= 0) {
         var32 = var31;
      }

      int var33 = var2 + var27;
      int var34 = var3 + var16;
      int var35 = var4 - var27 - var30;
      if (var35 <= 0) {
         var35 = var14 + var13 + var24 - var27 - var30;
      }

      int var36 = var5 - var16 - var23;
      if (var36 <= 0) {
         var36 = var18 + var25 + var28 - var16 - var23;
      }

      int var37 = SpriteAnim.getWidth(664, 12);
      int var38 = SpriteAnim.getHeight(664, 12);
      int var39 = var3 + var18 + var28 * 2;
      int var40 = SpriteAnim.getWidth(664, 13);
      int var41 = SpriteAnim.getHeight(664, 13);
      int var42 = var2 + SpriteAnim.getWidth(664, 12);
      int var43 = var39 + (var38 >> 1) - (var41 >> 1);
      int var44 = SpriteAnim.getWidth(664, 14);
      int var45 = var2 + var4 - var44;
      int var46 = var4 - var37 - var44;
      if (var46 <= 0) {
         var46 = var37 + var44;
      }

      // top edge
      int var47 = var17 / var15 + 1;
      int var48 = var2 + var13;
      var1.setClip(var48, var3, var17, var16);

      for(int var49 = 0; var49 < var47; ++var49) {
         SpriteAnim.drawFrame(var1, 664, 1, var49 * var15 + var48, var3);
      }

      // bottom edge
      int var50 = var24 / var22 + 1;
      int var51 = var2 + var20;
      int var52 = var5 - var23;
      int var53 = var3 + (var52 <= 0 ? var16 + var36 : var52);
      var1.setClip(var51, var53, var24, var23);

      for(int var54 = 0; var54 < var50; ++var54) {
         SpriteAnim.drawFrame(var1, 664, 6, var54 * var22 + var51, var53);
      }

      // left edge
      int var55 = var29 / var28 + 1;
      int var56 = var3 + var18;
      var1.setClip(var2, var56, var27, var29);

      for(int var57 = 0; var57 < var55; ++var57) {
         SpriteAnim.drawFrame(var1, 664, 3, var2, var57 * var28 + var56);
      }

      // right edge
      int var58 = var32 / var31 + 1;
      int var59 = var4 - var30;
      int var60 = var2 + (var59 <= 0 ? var27 + var35 : var59);
      int var61 = var3 + var19;
      var1.setClip(var60, var61, var30, var32);

      for(int var62 = 0; var62 < var58; ++var62) {
         SpriteAnim.drawFrame(var1, 664, 4, var60, var62 * var31 + var61);
      }

      var1.setClip(var33, var34, var35, var36);
      int var63 = var5 - var23;
      int var64 = var3 + (var63 > 0 ? var63 : var36 + var16) - (var43 + var41);
      // The body is two gradients meeting at the divider, downColors above and upColors below.
      var1.fillGradient(var33, var34, var35, var43 - var34, 0, downColors);
      var1.fillGradient(var33, var43 + var41, var35, var64, 0, upColors);
      var1.setClip(var9, var10, var11, var12);
      SpriteAnim.drawFrame(var1, 664, 12, var2, var39);
      int var65 = var46 / var40 + 1;

      for(int var66 = 0; var66 < var65; ++var66) {
         SpriteAnim.drawFrame(var1, 664, 13, var66 * var40 + var42, var43);
      }

      SpriteAnim.drawFrame(var1, 664, 14, var45, var39);
      SpriteAnim.drawFrame(var1, 664, 0, var2, var3);
      SpriteAnim.drawFrame(var1, 664, 2, var2 + var13 + var17, var3);
      SpriteAnim.drawFrame(var1, 664, 5, var2, var3 + var18 + var29);
      SpriteAnim.drawFrame(var1, 664, 7, var2 + var20 + var24, var3 + var18 + var29);
      int var67 = var2 + (var4 >> 1);
      int var68 = var3 + (var18 + var28 + var28 + var38 >> 1);
      if (var6 != -1) {
         var8.drawStringAt(this.getIcon(var6), 0, var67, var68, 3);
      }

      // Only type 3 draws the arrow animations, inside the left and right edges at the caption's
      // height.
      if (var7 == 3) {
         int var69 = SpriteAnim.getWidth(558, 0);
         int var70 = var68 - (SpriteAnim.getHeight(558, 0) >> 1);
         this.upArrow.paint(var1, var2 + var27 + var69, var70);
         this.downArrow.paint(var1, var2 + var4 - var30 - var69, var70);
      }

      var1.setClip(var9, var10, var11, var12);
   }

   /**
    * The first visible row, and any row reaching the bottom bound var6, leaves its outer corner
    * pixels uncovered so the column looks rounded.
    */
   protected void drawRowFrame(Graphics var1, int var2, int var3, int var4, int var5, int var6, int var7, int var8) {
      var1.setColor(var7);
      if (var8 == this.getScrollOffset()) {
         var1.fillRect(var2 + 1, var3, var4 - 2, 1);
         var1.fillRect(var2, var3 + 1, var4, var5 - 1);
      } else if (var3 + var5 >= var6) {
         var1.fillRect(var2, var3 + 1, var4, var5 - 1 - 1);
         var1.fillRect(var2 + 1, var3 + var5 - 1, var4 - 2, 1);
      } else {
         var1.fillRect(var2, var3 + 1, var4, var5 - 1);
      }

   }

   /**
    * The track is the height minus 1 pixel at each end. The thumb gets the visible share of the
    * track but at least 49 pixels: track 200 with 5 of 20 visible gives 50. Its top is (track -
    * thumb) * offset / (total - visible), so offset 15 puts it at 150. When everything fits, the
    * thumb fills the track and no groove is drawn. var8 selects the more opaque alpha.
    */
   public void drawScrollbar(Graphics var1, int var2, int var3, int var4, int var5, int var6, int var7, boolean var8) {
      int var9 = var3 + 1;
      int var10 = var4 - 2;
      int var11;
      int var12;
      int var13;
      if (var6 >= var7) {
         var11 = var10;
         var12 = var9;
         var13 = 0;
      } else {
         var11 = Math.max(49, var10 * var6 / var7);
         var12 = (var10 - var11) * var5 / (var7 - var6) + var9;
         var13 = 2;
      }

      int var14;
      if (var8) {
         var14 = 200;
      } else {
         var14 = 162;
      }

      if (var13 == 2) {
         var1.setArgb(var14, 49, 48, 49);
         var1.drawRect(var2, var9, 4, var10);
         var1.setArgb(var14, 66, 69, 66);
         var1.drawRect(var2 + 1, var9 + 1, 2, var10 - 2);
         var1.setArgb(var14, 74, 77, 74);
         var9 += 2;
         var1.fillRect(var2 + 2, var9, 1, var10 - 3);
      }

      this.drawSelectionBoxBevel(var1, var2 - 1, var12, var11, var13, var14);
   }

   public void drawBorderedRect(Graphics var1, int var2, int var3, int var4, int var5, int[] var6) {
      var1.setColor(572464927);
      var1.fillRoundRect(var2 + 2, var3 + 2, var4, var5, 10, 10);
      var1.setColor(53477376);
      var1.fillRoundRect(var2 + 1, var3 + 1, var4, var5, 10, 10);
      var1.fillRoundGradient(var2 + 1, var3 + 1, (var4 >> 1) - 1, (var5 >> 1) - 1, 5, var6);
   }

   public void drawSmallIcon(Graphics var1, int var2, int var3, int var4, boolean var5, int var6) {
      SimAgent var7 = screen.getSaveManager();
      int var8 = var7.getPersonaSlot(var4, 0);
      int var9;
      if (var8 == 0) {
         if (var5) {
            var9 = 602;
         } else {
            var9 = 601;
         }
      } else if (var5) {
         var9 = 600;
      } else {
         var9 = 599;
      }

      int var10 = var7.getPersonaSlot(var4, 2);
      // Bank var6 is set only for this draw, then reset to 0.
      SpriteAnim.setBank(var6);
      SpriteAnim.drawFrame(var1, var9, var10, var2, var3);
      SpriteAnim.setBank(0);
   }

   public void drawRow(Graphics var1, short[] var2, int var3) {
      this.drawRowWithIcons(var1, var2, var3, (EncodedString[])null);
   }

   /**
    * Measures the row first. If anything stretches, the row starts at the top and the leftover
    * height (var6 minus measured) goes to the stretchable elements. Otherwise the row is centred:
    * height 300 with 200 measured starts it 50 lower. layoutScratch is static, so every menu
    * shares this one buffer.
    */
   public void drawRowAt(Graphics var1, short[] var2, int var3, int var4, int var5, int var6) {
      int[] var7 = layoutScratch;
      var7[0] = var3;
      var7[1] = var4;
      var7[2] = var5;
      var7[3] = 0;
      this.drawStretchRow((Graphics)null, var2, var7);
      var7[0] = var3;
      var7[2] = var5;
      int var8 = var7[3];
      if (this.totalWidth(var2) != 0) {
         var7[1] = var4;
         var7[3] = var6 - var8;
      } else {
         var7[1] = var4 + (var6 - var8 >> 1);
         var7[3] = var8;
      }

      this.drawStretchRow(var1, var2, var7);
   }

   /**
    * Layout of var2: [0] item count, [1] title id, [2] selected, [3] first visible, [4] maximum
    * visible rows or -1 for all, [5...] item text ids. Flags in var3: 1 adds an inset border, 2
    * and 4 dock to the left or right of the HUD area, 8 gives half width at x 10, 16 drops the
    * title header, 32 selects the highlight style.
    */
   public void drawRowWithIcons(Graphics var1, short[] var2, int var3, EncodedString[] var4) {
      AppEngine var5 = screen;
      House var6 = var5.getHudManager();
      short var7 = var2[0];
      short var8 = var2[3];
      short var9 = var2[2];
      short var10 = var2[4];
      int var11;
      if (var10 != -1) {
         var11 = Math.min(var10, var7);
      } else {
         var11 = var7;
      }

      // A selection outside the visible window resets both the selection and the first visible
      // item to 0, and writes that back into var2.
      if (var9 < var8 || var9 > var8 + var11 - 1) {
         var2[3] = 0;
         var2[2] = 0;
         var9 = 0;
         var8 = 0;
      }

      int var12 = var5.getScreenWidth();
      int var13 = var5.getScreenHeight();
      int var14 = (var3 & 1) != 0 ? 2 : 0;
      int var15;
      if ((var3 & 6) != 0) {
         var15 = 1;
      } else {
         var15 = 0;
      }

      int var16;
      if (var15 != 0) {
         var16 = (var12 >> 1) + 20;
      } else if ((var3 & 8) != 0) {
         var16 = var12 >> 1;
      } else {
         var16 = var12 * 4 / 5;
      }

      int var17 = (var3 & 16) == 0 ? 38 : 0;
      // Height is the header (38, or 0 without a title) + 7 + 60 per row + 1 + twice the border.
      // Three rows with a header and a border give 38+7+180+1+4 = 230.
      int var18 = var17 + 7 + var11 * 60 + 1 + (var14 << 1);
      int var19;
      if ((var3 & 2) != 0) {
         var19 = var6.getAreaX() + 10;
      } else if ((var3 & 4) != 0) {
         var19 = var6.getAreaX() + var6.getAreaWidth() - var16 - 10;
      } else if ((var3 & 8) != 0) {
         var19 = 10;
      } else {
         var19 = var12 - var16 >> 1;
      }

      int var20;
      if (var15 != 0) {
         int var21 = var6.getAreaY();
         var20 = (var6.getAreaHeight() + var21 - var18 >> 1) - ((var3 & 2) != 0 ? 60 : 0);
      } else {
         var20 = var13 - 34 - var18 >> 1;
      }

      // Keeps the box at least 5 pixels from the top.
      if (var20 < 5) {
         var20 = 5;
      }

      if (var14 != 0) {
         var1.setColor(872415231);
         var1.drawRect(var19 + 1, var20 + 1, var16 - 2, var18 - 2);
         var20 += var14;
         var19 += var14;
         var18 -= var14 << 1;
         var16 -= var14 << 1;
      }

      boolean var22 = var11 < var7;
      int var23 = var19 + 2;
      int var24 = var16 - 4;
      int var25 = var23 + (var24 >> 1);
      var1.setColor(1711276032);
      var1.fillRect(var19, var20, var16, var18);
      if ((var3 & 16) == 0) {
         var1.setColor(872415231);
         var1.fillRect(var19, var20 + var17, var16, 1);
         var5.drawScrollerBitmap(0, var1, var2[1], 0, var19 + 3, var20 + 10, var16 - 6, 17);
      }

      int var26 = 0;

      for(int var27 = var20 + var17 + 7; var26 < var11; var27 += 60) {
         int var28 = var8 + var26;
         // Hit regions are numbered from 10 per visible row, matching the 10 to 39 ids
         // moveSelection accepts.
         AppEngine.registerRegion(var26 + 10, var19, var27 - 2, var24, 60);
         short var29 = -1;
         if (var4 == null) {
            var29 = var2[var28 + 5];
         }

         // Items 274 and 275 are never highlighted.
         if (var9 == var28 && var29 != 274 && var29 != 275) {
            if ((var3 & 32) != 0) {
               var1.setColor(1728053247);
               var1.fillRect(var23, var27, var24, 60);
            } else if (var15 != 0) {
               var1.setColor(1728053247);
               var1.fillRect(var23, var27, var24, 60);
            } else {
               var1.setColor(1728053247);
               var1.fillRect(var23, var27, var24, 60);
            }
         }

         int var30 = var5.getSoftKeyLabel(var29);
         if (var30 != -1) {
            int var31 = var5.getTextWidthById(var29, 0);
            int var32 = var5.getSpaceWidth(0) + var31;
            int var33 = var25 - (var5.getTextWidthById(var30, 0) + var32 >> 1);
            var5.drawSoftKeyEntry(var29, 0, var33, var27 + 20, 20);
            var5.drawSoftKeyEntry(var30, 0, var33 + var32, var27 + 20, 20);
         } else if (var29 != -1) {
            if (var9 == var28) {
               var5.drawScrollerBitmap(1, var1, var29, 0, var23, var27 + 20, var24, 17);
            } else {
               var5.drawMenuItem(var1, var29, 0, var23, var27 + 20, var24, 17);
            }
         } else {
            // When var4 is given, texts come from var4, indexed by absolute item number rather
            // than by var2.
            EncodedString var34 = var4[var28];
            if (var9 == var28) {
               var5.drawScrollerString(1, var1, var34, 0, var23, var27 + 20, var24, 17);
            } else {
               var5.drawStringWrapped(var1, var34, 0, var23, var27 + 20, var24, 17);
            }
         }

         ++var26;
      }

      if (var22) {
         this.drawScrollbar(var1, var19 + var16 - 4, var20 + var17, var18 - var17, var8, var11, var7, false);
      }

   }

   /**
    * A match on either mask counts, and the flag is cleared so the same press is not handled
    * twice.
    */
   public boolean isPressed(int var1, int var2, int var3, int var4) {
      boolean var5;
      if ((var1 & var3) != 0 || (var2 & var4) != 0) {
         screen.clearPromptFlags();
         screen.clearFlags(var3);
         var5 = true;
      } else {
         var5 = false;
      }

      return var5;
   }

   public int getScrollbarWidth() {
      return 4;
   }

   /**
    * Keeps one thread per menu; calling again while one exists does nothing.
    */
   protected void startThread() {
      if (this.thread == null) {
         this.thread = new Thread(this);
         this.threadState = 0;
         this.thread.start();
      }

   }

   protected void stopThread() {
      this.thread = null;
      this.threadState = 3;
   }

   /**
    * Height is rows times getSoundDuration(1) plus 16. Rows is the layout length when shorter than
    * pageRows, otherwise max(5, pageRows). With lines of 10, 20 lines and pageRows 8 give 96, and
    * 3 lines give 46. The height is also stored in var2[3] for the layout. The scrollbar takes its
    * width out of the box only when lines exceed pageRows.
    */
   protected int drawGauge(Graphics var1, int[] var2) {
      AppEngine var3 = screen;
      int var4 = var3.getLineHeight(1);
      int var5 = var3.getLayoutLength();
      int var6 = var4 * (var5 >= this.pageRows ? Math.max(5, Math.min(var5, this.pageRows)) : var5) + 16;
      var2[3] = var6;
      if (var1 != null) {
         boolean var7 = this.pageRows < var5;
         int var8 = var2[0];
         int var9 = var2[2] - (var7 ? this.getScrollbarWidth() : 0);
         int var10 = var2[1];
         int var11 = var8 + var9;
         this.drawBackground(var1, var8, var10, var9, var6);
         var3.drawLayoutLines(1, var8 + 8, var10 + 8, 20, this.scrollTop, this.pageRows);
         if (var7) {
            this.drawScrollbar(var1, var11, var10, var6, this.scrollTop, this.pageRows, var5, true);
         }
      }

      return var2[3];
   }

   public abstract void onItemPress(int var1);

   public void showMainPanel(Graphics var1) {
      AppEngine var2 = screen;
      AppEngine.resetRegions();
      this.drawFullPanel(var1, 1);
   }

   protected void drawListPage(Graphics var1, int var2) {
      AppEngine var3 = screen;
      int var4 = var3.getSaveManager().getDreamCount();
      EncodedString var5 = var3.nextBuffer();
      var3.appendTextById(551);
      var3.appendNumber(var3.countUnlocked());
      var3.appendTextById(27);
      var3.appendNumber(var4);
      // Builds "label count separator total" into engine string slot -9 and points local slot 1 at
      // it, so id -14 resolves there. Slot -8 and local slot 2 (id -15) work the same way.
      var3.setStringSlotRef(-9, var5);
      this.setSlot(1, -9);
      EncodedString var6 = var3.nextBuffer();
      var3.appendTextById(550);
      var3.appendNumber(var3.countCollected());
      var3.appendTextById(27);
      var3.appendNumber(var4);
      var3.setStringSlotRef(-8, var6);
      this.setSlot(2, -8);
      this.drawFullPanel(var1, var2);
   }

   protected void drawFixedPanel(Graphics var1, int var2, int var3) {
      AppEngine var4 = screen;
      byte var5 = 0;
      int var7 = var4.getScreenWidth();
      int var8 = var4.getScreenHeight() - 0 - var3;
      this.drawSlotAt(var1, var2, var5, var3, var7, var8);
   }

   protected void drawSeparator(Graphics var1, int var2, int var3, int var4) {
      int[] var5 = new int[]{872415231, -787458, -3748914};
      var1.fillHorizontalGradient(var2, var3, var4, 1, 0, var5);
   }

   /**
    * Same height as drawGauge, but with no background and the scrollbar placed 2 pixels outside
    * the width.
    */
   protected int drawSlider(Graphics var1, int[] var2) {
      AppEngine var3 = screen;
      int var4 = var3.getLineHeight(1);
      int var5 = var3.getLayoutLength();
      int var6 = var2[3] = var4 * (var5 >= this.pageRows ? Math.max(5, Math.min(var5, this.pageRows)) : var5) + 16;
      if (var1 != null) {
         boolean var7 = this.pageRows < var5;
         int var8 = var2[0];
         int var9 = var2[2];
         int var10 = var2[1];
         int var11 = var8 + var9 + 2;
         var3.drawLayoutLines(1, var8 + 8, var10 + 8, 20, this.scrollTop, this.pageRows);
         if (var7) {
            this.drawScrollbar(var1, var11, var10, var6, this.scrollTop, this.pageRows, var5, true);
         }
      }

      return var2[3];
   }

   public void showInfo(Graphics var1) {
      AppEngine var2 = screen;
      AppEngine.resetRegions();
      this.drawFullPanel(var1, 2);
   }

   public void drawAt(Graphics var1, int var2, int var3) {
      this.drawSmallIcon(var1, var2, var3, 0, false, 0);
   }

   public void drawSlotAt(Graphics var1, int var2, int var3, int var4, int var5, int var6) {
      this.drawRowAt(var1, this.getRowData(var2), var3, var4, var5, var6);
   }

   /**
    * Moves var1 toward var2 by var3/2^var4 of the remaining distance, at least one unit and never
    * past the target. From 0 to 100 with var3=1 and var4=2 the step is 25. From 99 to 100 the
    * share rounds to 0, so the step is 1. Negative distances round toward minus infinity under >>,
    * so they step at least as far.
    */
   protected int stepToward(int var1, int var2, int var3, int var4) {
      if (var1 == var2) {
         return var1;
      } else {
         int var5 = var2 - var1;
         int var6 = var3 * var5 >> var4;
         if (var6 == 0) {
            var6 = FixedMath.sign(var5);
         } else if (var5 > 0 && var1 + var6 > var2 || var5 < 0 && var1 + var6 < var2) {
            var6 = var5;
         }

         return var6 + var1;
      }
   }

   /**
    * Visible rows are the height divided by itemHeight, but never fewer than 5, so setListState
    * must already have set a nonzero itemHeight. Returns the drawn height, rows * itemHeight,
    * which can exceed var5.
    */
   protected int drawList(Graphics var1, int var2, int var3, int var4, int var5, int var6) {
      AppEngine var7 = screen;
      int var8 = var2 + 1;
      int var9 = var3 + 0;
      int var10 = Math.max(5, (var5 - 0 - 0) / this.itemHeight);
      int var11 = this.itemCount;
      boolean var12 = var10 < var11;
      int var13 = var4 - 1 - 2;
      int var14 = var10 * this.itemHeight;
      int var15 = var14 - 0 - 0;
      this.drawBackground(var1, var2, var3, var4, var14);
      // Publishing visibleCount here is what enables updateSelection, which does nothing while it
      // is -1.
      this.visibleCount = var10;
      // With a selection, scrolls only as far as needed to keep it visible. Below the window it
      // becomes the last row (offset = selected - rows + 1). Above the window it becomes the first
      // row. Inside the window the offset is kept. For example, 5 rows, offset 0 and selection 7
      // give offset 3.
      if (this.selectedIndex != -1) {
         int var16 = this.selectedIndex;
         int var17 = this.scrollOffset;
         if (var16 >= var17) {
            if (var16 >= var17 + var10) {
               var16 = Math.max(0, var16 - var10 + 1);
            } else {
               var16 = var17;
            }
         }

         this.scrollOffset = var16;
      }

      int var18 = var1.getClipX();
      int var19 = var1.getClipY();
      int var20 = var1.getClipWidth();
      int var21 = var1.getClipHeight();
      var1.setClip(var8, var9, var13, var15);
      SceneMenu var22 = var7.getMenuScene();
      GameScreen var23 = var7.getDialog();
      switch(var6) {
      case 0:
         var22.drawPersonaList(var1, var8, var9, var13, var15);
         break;
      case 1:
         var22.drawDreamList(var1, var8, var9, var13, var15);
         break;
      case 2:
      case 4:
      case 8:
         this.drawEntries(var1, var8, var9, var13, var15, var6);
         break;
      case 3:
         var23.drawHouseRows(var1, var8, var9, var13, var15);
         break;
      case 5:
      case 6:
      case 9:
         var23.drawStatRows(var1, var8, var9, var13, var15, var6);
         break;
      case 7:
         var23.drawBarRows(var1, var8, var9, var13, var15);
         break;
      case 10:
         var23.drawRowList(var1, var8, var9, var13, var15);
         break;
      default:
         AppEngine.checkCondition(false, "unknown list id");
      }

      var1.setClip(var18, var19, var20, var21);
      if (var12) {
         this.drawScrollbar(var1, var2 + var4 - (var12 ? this.getScrollbarWidth() : 0) - 1, var3, var14, this.scrollOffset, var10, var11, true);
      }

      return var15;
   }

   public void showHelp(Graphics var1) {
      this.drawFullPanel(var1, 3);
   }

   protected abstract void tick();

   protected void drawRowHighlight(Graphics var1, int var2, int var3, int var4, int var5, int var6) {
      if ((var6 & 1) != 0) {
         var1.setColor(854519534);
         var1.fillRect(var2 + 1, var3 + 1, var4 - 1, var5 - 2);
      }

   }

   /**
    * Height is fixed at six rows plus 8 (title plus five slots) whatever the slot count. Type 42
    * takes its rows from the selected slot and leaves closed slots blank. Other types show five
    * slots of group 0.
    */
   public int drawSortedList(Graphics var1, int var2, int var3, int var4, int var5, int var6) {
      int var7 = this.rowHeight * 6 + 8;
      if (var1 != null) {
         AppEngine var8 = screen;
         SimAgent var9 = var8.getSaveManager();
         int var11;
         int var12;
         if (var6 == 42) {
            var11 = ((GameScreen)this).getSelectedSlotId();
            var12 = var9.getTraitSlotCount(var11);
         } else {
            var12 = 5;
            var11 = 0;
         }

         this.drawDefaultFrame(var1, var2, var3, var4, var7);
         int var13 = SpriteAnim.getWidth(573, 3);
         int var14 = var3 + 4;
         int var15 = var2 + 4 + var13;
         int var16 = this.rowHeight + var14 + 2;
         int var17 = this.rowHeight - 2;
         int var18 = var4 >> 1;
         var8.drawSoftKeyEntry(var6 == 37 ? 745 : 644, 1, var2 + (var4 >> 1), var14, 17);
         var8.nextBuffer();

         for(int var19 = 0; var19 < var12; ++var19) {
            var8.nextBuffer();
            int var20 = var9.getTrait(var11, var19);
            if (var6 == 42 && !var9.isTraitDiscovered(var11, var20)) {
               var20 = -1;
            }

            if (var20 != -1) {
               var8.drawSoftKeyEntry(var9.getTraitNameId(var20), 1, var15, var16, 20);
               SpriteAnim.drawFrame(var1, 573, 1, var15 - var13, var16 + 2);
            }

            var16 = this.rowHeight + var16;
         }

         if (var6 == 42) {
            ((GameScreen)this).drawCursor(var1, var2, var3, var4, var7);
         } else if (var6 == 39) {
            ((GameScreen)this).drawHighlight(var1, var2, var3, var4, var7);
         }
      }

      return var7;
   }

   public abstract void onPause();

   public abstract void onCommand(int var1, int var2, int var3);

   public abstract void onResume();

   public abstract void onSelect(int var1, int var2, int var3);

   public abstract void onBack();

   public abstract void onChange(int var1, int var2, int var3);

   /**
    * Returns to the top and marks visibleCount unknown until the next drawList. A var3 of -1 means
    * no selection, so keys only scroll.
    */
   protected void setListState(int var1, int var2, int var3) {
      this.itemCount = var1;
      this.itemHeight = var2;
      this.scrollOffset = 0;
      this.visibleCount = -1;
      this.selectedIndex = var3;
   }

   public void drawBox(Graphics var1, int var2, int var3, int var4, int var5) {
      SpriteAnim.setPaletteColor(var1, 63);
      var1.fillRect(var2, var3, var4, 6);
      var1.fillRect(var2, var3 + var5 - 6, var4, 6);
      var1.fillRect(var2, var3 + 6, 6, var5 - 12);
      var1.fillRect(var2 + var4 - 6, var3 + 6, 6, var5 - 12);
   }

   public void drawBackground(Graphics var1, int var2, int var3, int var4, int var5) {
      this.drawDefaultFrame(var1, var2, var3, var4, var5);
   }

   public void drawInsetFrame(Graphics var1, int var2, int var3, int var4, int var5) {
      var1.fillGradient(var2, var3, var4, var5, 5, frameColors);
   }

   public void drawRaisedFrame(Graphics var1, int var2, int var3, int var4, int var5) {
      var1.fillGradient(var2, var3, var4, var5, 5, frameColors);
   }

   public void setSlot(int var1, int var2) {
      this.slots[var1] = (short)var2;
   }

   public void drawDefaultFrame(Graphics var1, int var2, int var3, int var4, int var5) {
      this.drawBorderedRect(var1, var2, var3, var4, var5, borderColors);
   }

   public void drawAltFrame(Graphics var1, int var2, int var3, int var4, int var5) {
      this.drawBorderedRect(var1, var2, var3, var4, var5, scrollColors);
   }

   /**
    * Keys in mask 16640 move down and keys in 8196 move up. Without a selection (-1) they scroll
    * the window, clamped to 0..itemCount-visibleCount (0 when the list fits). With a selection
    * they move it, clamped to 0..itemCount-1. Returns true only if selectedIndex changed, so pure
    * scrolling reports false.
    */
   protected boolean updateSelection(int var1, int var2) {
      boolean var3;
      if (this.visibleCount != -1) {
         int var4 = this.selectedIndex;
         int var5;
         if (this.selectedIndex == -1) {
            var5 = this.scrollOffset;
         } else {
            var5 = this.selectedIndex;
         }

         if (this.isPressed(var1, var2, 16640, 0)) {
            ++var5;
         } else if (this.isPressed(var1, var2, 8196, 0)) {
            --var5;
         }

         if (this.selectedIndex == -1) {
            this.scrollOffset = Math.max(0, Math.min(var5, this.itemCount - this.visibleCount));
         } else {
            this.selectedIndex = Math.max(0, Math.min(var5, this.itemCount - 1));
         }

         var3 = var4 != this.selectedIndex;
      } else {
         var3 = false;
      }

      return var3;
   }

   /**
    * The raised frame starts 3 pixels above y 0 whatever the caller's position, so the returned
    * height drops those 3. var4 25 gives an inset of 19 and a frame of 28, and returns 25.
    */
   public int drawCaption(Graphics var1, int var2, int var3, int var4, int var5) {
      AppEngine var6 = screen;
      int var8 = var4 - 3 - 3;
      int var9 = var8 + 6 + 3;
      this.drawRaisedFrame(var1, var2, -3, var3, var9);
      int var10 = var3 - 6;
      int var11 = var2 + (var3 - var10 >> 1);
      this.drawInsetFrame(var1, var11, 3, var10, var8);
      var6.drawSoftKeyEntry(var5, 0, var11 + (var10 >> 1), (var8 >> 1) + 3 + 2, 3);
      return var9 - 3;
   }

   public void setTitle(int var1, int var2) {
      AppEngine.checkCondition(var2 != -1, "no title supplied to prepareGenericMessageBox!");
      this.setSlot(0, var2);
      screen.layoutText(var1, 1, this.innerWidth);
   }

   public void onResize(int var1) {
      this.setSoundVolume(var1);
   }

   public void setTitleOffset(int var1, int var2) {
      this.setSlot(0, var2);
      screen.layoutText(var1, 1, this.titleY);
      this.scrollTop = 0;
   }

   /**
    * Advances both arrows. Once a one-shot from playMoveSound or playSelectSound ends, the idle
    * animation is restored.
    */
   public void setSoundVolume(int var1) {
      this.upArrow.update(var1);
      this.downArrow.update(var1);
      if (!this.upArrow.isPlaying()) {
         this.upArrow.setSequence(558, 16);
      }

      if (!this.downArrow.isPlaying()) {
         this.downArrow.setSequence(560, 16);
      }

   }

   /**
    * Ids of -12 and above go straight to the engine's string slots. Ids -13 to -23 go through
    * slots, where a stored 24 means no text and yields null. So setTitle's slot 0 is id -13, and
    * drawListPage's slots 1 and 2 are ids -14 and -15.
    */
   protected EncodedString getIcon(int var1) {
      EncodedString var2;
      if (var1 >= -12) {
         var2 = screen.getStringSlot(var1);
      } else {
         AppEngine.checkCondition(var1 >= -23, "invalid string id");
         var1 = this.slotValue(var1);
         if (var1 == 24) {
            var2 = null;
         } else {
            var2 = screen.getStringSlot(var1);
         }
      }

      return var2;
   }

   /**
    * threadState 0 runs one tick and drops to 1. State 1 idles in a timed wait, states above 1
    * tick continuously, and only 3 ends the loop. The 1-second wait limits how long a state change
    * goes unseen when nothing notifies.
    */
   public void run() {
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
            } catch (InterruptedException var3) {
               ;
            }
         }
      }

   }

   protected short[] getRowData(int var1) {
      return screen.getSceneData(var1);
   }

   public void setScrollOffset(int var1) {
      this.scrollOffset = var1;
   }

   /**
    * Region ids 10 to 39 map to rows counted from scrollOffset. Ids past the last item change
    * nothing.
    */
   public boolean moveSelection(int var1) {
      boolean var2;
      if (var1 >= 10 && var1 < 40) {
         if (this.getScrollOffset() + var1 - 10 >= this.getItemCount()) {
            var2 = false;
         } else {
            int var3 = this.selectedIndex;
            this.selectedIndex = this.getScrollOffset() + var1 - 10;
            var2 = var3 != this.selectedIndex;
         }
      } else {
         var2 = false;
      }

      return var2;
   }

   public void setSelectedIndex(int var1) {
      this.selectedIndex = var1;
   }

   public void handleScrollKey(int var1) {
      if (this.isPressed(var1, 0, 8196, 0)) {
         this.scrollTop = Math.max(0, this.scrollTop - 1);
      }

      if (this.isPressed(var1, 0, 16640, 0) && screen.getLayoutLength() > this.scrollTop + this.pageRows) {
         ++this.scrollTop;
      }

   }

   /**
    * If the thread is idling at state 1, setting it back to 0 makes it run exactly one more tick.
    */
   protected void startWith(int var1) {
      screen.updatePulse(var1);
      if (this.thread == null) {
         this.thread = new Thread(this);
         this.threadState = 0;
         this.thread.start();
      } else if (this.threadState == 1) {
         this.threadState = 0;
      }

   }
}
