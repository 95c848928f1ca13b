/*
 * Tracks changed screen areas as a list of up to 30 rectangles and maps them onto a 26 by 26 grid
 * of 6-pixel cells, so that only those cells are redrawn. Callers add rectangles through
 * addDirtyRect, which clips each one and may merge it with a stored one. markDirtyCells then sets
 * grid flags from the list, fillRegions clears each rectangle to colour 0 and empties the list,
 * and paintDirtyTiles redraws the flagged cells and clears the grid. Because fillRegions zeroes
 * regionCount, markDirtyCells has to run before it in a frame.
 */
import javax.microedition.lcdui.Graphics;

public final class DirtyRegions {
   private static int width;
   private static int height;
   private static int regionCount;
   /**
    * Four ints per rectangle (x, y, width, height), so the 120 entries hold the 30 rectangles the
    * list allows.
    */
   private static int[] regions = new int[120];
   /**
    * Never written, so it stays all false, and copying it over dirtyGrid clears every flag.
    */
   private static boolean[] cleanGrid = new boolean[676];
   private static boolean[] dirtyGrid = new boolean[676];

   public static void setSize(int newWidth, int newHeight) {
      width = 156;
      height = newHeight;
   }

   public static void reset() {
      // Clears the list and the grid, then marks the whole screen so the next frame repaints
      // everything.
      regionCount = 0;
      System.arraycopy(cleanGrid, 0, dirtyGrid, 0, dirtyGrid.length);
      addDirtyRect(0, 0, width, height);
   }

   public static void addDirtyRect(int x, int y, int w, int h) {
      if(width != 0 && height != 0) {
         // once the list is full, collapse everything into one full-screen region
         if(regionCount == 30) {
            regionCount = 0;
            y = x = 0;
            h = height;
            w = width;
         }

         // Clip to the screen; regionWidth and regionHeight are taken after clamping, so x=-4 with
         // w=10 becomes x=0 with width 6.
         int right = Math.min(x + w, width);
         int bottom = Math.min(y + h, height);
         x = Math.max(0, x);
         y = Math.max(0, y);
         int regionWidth = right - x;
         int regionHeight = bottom - y;
         // Empty or fully off-screen rectangles are dropped.
         if(x < right && y < bottom) {
            int slot = regionCount;

            // merge into the first stored region that overlaps enough
            for(int i = 0; i < regionCount; ++i) {
               int base = i * 4;
               int otherX = regions[base];
               int otherY = regions[base + 1];
               int otherRight = regions[base + 2];
               int otherBottom = regions[base + 3];
               otherRight += otherX;
               otherBottom += otherY;
               int overlapHeight = Math.min(bottom, otherBottom) - Math.max(y, otherY);
               int overlapWidth = Math.min(right, otherRight) - Math.max(x, otherX);
               // Merge when the overlap's width plus height is at least a quarter of both
               // rectangles' width-plus-height sums: stored (0,0,10,10) and new (5,0,10,10)
               // overlap by 5+10=15, which is at least 40/4=10, so that slot becomes (0,0,15,10).
               if(overlapWidth > 0 && overlapHeight > 0 && overlapWidth + overlapHeight >= (otherRight - otherX + (otherBottom - otherY) + regionWidth + regionHeight) / 4) {
                  x = Math.min(x, otherX);
                  y = Math.min(y, otherY);
                  regionWidth = Math.max(right, otherRight) - x;
                  regionHeight = Math.max(bottom, otherBottom) - y;
                  slot = i;
                  break;
               }
            }

            regions[slot * 4] = x;
            regions[slot * 4 + 1] = y;
            regions[slot * 4 + 2] = regionWidth;
            regions[slot * 4 + 3] = regionHeight;
            // Only a rectangle that merged with nothing grows the list.
            if(slot == regionCount) {
               ++regionCount;
            }
         }

      }
   }

   public static void markDirtyCells() {
      int left;
      for(int i = 0; i < regionCount; ++i) {
         left = regions[i * 4];
         int top = regions[i * 4 + 1];
         int right = left + regions[i * 4 + 2];
         int bottom = top + regions[i * 4 + 3];
         // The cell index is pixel / 6, using the last covered pixel for the far edges, so x=5
         // with width 8 (pixels 5..12) marks columns 0 to 2; the bottom edge is also capped at
         // pixel 156.
         int firstColumn = left / 6;
         int firstRow = top / 6;
         int lastColumn = (right - 1) / 6;
         int lastRow = (Math.min(bottom, 156) - 1) / 6;

         for(int row = firstRow; row <= lastRow; ++row) {
            int rowStart = row * 26;

            for(int column = firstColumn; column <= lastColumn; ++column) {
               dirtyGrid[rowStart + column] = true;
            }
         }
      }

   }

   public static void fillRegions(Graphics g) {
      int base = 0;

      // Clears each rectangle to colour 0, then empties the list.
      for(int i = 0; i < regionCount; ++i) {
         g.setColor(0);
         g.fillRect(regions[base], regions[base + 1], regions[base + 2], regions[base + 3]);
         base += 4;
      }

      regionCount = 0;
   }

   public static void paintDirtyTiles(Graphics g) {
      int firstRow = 0;
      int lastRow = 26;
      // Mode 1 skips rows above amount/40 and draws the rest with frame 306. Mode 2 draws rows
      // from amount/40 on with frame 306, so amount 200 gives lastRow 5.
      switch(CheatFlags.mode) {
      case 1:
         firstRow = Math.max(0, CheatFlags.amount / 40);
         break;
      case 2:
         lastRow = Math.min(26, CheatFlags.amount / 40);
         break;
      default:
         break;
      }

      // Cells returned by CheatFlags.cellOf for the remaining slots, and the cell to the right of
      // each, are unflagged so they are not repainted, except those above firstRow.
      for(int slot = SkillLevels.firstSlot; slot < 30; ++slot) {
         int cell = CheatFlags.cellOf(slot);
         if(cell != -1 && cell >= firstRow * 26) {
            dirtyGrid[cell] = false;
            dirtyGrid[cell + 1] = false;
         }
      }

      for(int i = 0; i < dirtyGrid.length; ++i) {
         if(dirtyGrid[i]) {
            int cell = i;
            byte code = SkillLevels.codes[cell];
            int row = cell / 26;
            // a -2 cell belongs to the tile on its left
            if(code == -2) {
               --cell;
               code = SkillLevels.codes[cell];
            }

            int column = cell % 26;
            g.setColor(0);
            // Cells coded -1 and rows above firstRow are not drawn.
            if(row >= firstRow && code != -1) {
               if(CheatFlags.mode != 1 && row < lastRow) {
                  Sprite.drawFrame(g, code + 136, column * 6, row * 6, 0);
               } else {
                  Sprite.drawFrame(g, 306, column * 6, row * 6, 0);
               }

               // Jumping to cell + 1, plus the loop's increment, skips the cell to the right of
               // the drawn tile, which that tile covers; a tile reached through its -2 half
               // resumes after that half.
               i = cell + 1;
            }
         }
      }

      // Clears all flags for the next frame.
      System.arraycopy(cleanGrid, 0, dirtyGrid, 0, dirtyGrid.length);
   }
}
