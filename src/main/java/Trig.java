/**
 * Integer trigonometry on whole degrees with results scaled by 1024, plus an integer square root.
 * sin folds any angle into 0..90 and reads a lazily built quarter-wave table, while cos shifts its
 * angle by 90 degrees into sin. acos maps a 1024-scaled value through a second lazily built table
 * of 51 entries. sqrt uses Newton's method and needs neither table.
 */
public final class Trig {
   private static byte[] sinTable;
   private static int[] arcTable;

   // sine of an angle in degrees, scaled by 1024
   public static final int sin(int angle) {
      boolean negative = false;
      boolean lowerHalf = false;
      if(angle < 0) {
         negative = true;
         angle = -angle;
      }

      // Reduces the angle to 0..359, then folds 181..359 onto 1..179 with a sign flip and 91..180
      // onto 0..89; for example, 270 becomes 90 with lowerHalf set, giving -1024.
      while(angle >= 360) {
         angle -= 360;
      }

      if(angle > 180) {
         angle = 360 - angle;
         lowerHalf = true;
      }

      if(angle > 90 && angle <= 180) {
         angle = 180 - angle;
      }

      int value;
      if(angle < 90) {
         // quarter-wave table scaled by 256, stored as unsigned bytes
         if(sinTable == null) {
            sinTable = new byte[]{0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 44, 48, 53, 57, 61, 66, 70, 74, 79, 83, 87, 91, 95, 100, 104, 108, 112, 116, 120, 124, -128, -125, -121, -117, -113, -110, -106, -102, -99, -95, -92, -89, -85, -82, -79, -75, -72, -69, -66, -63, -60, -58, -55, -52, -49, -47, -44, -42, -39, -37, -35, -33, -30, -28, -26, -24, -23, -21, -19, -18, -16, -14, -13, -12, -10, -9, -8, -7, -6, -5, -4, -4, -3, -2, -2, -1, -1, -1, -1, -1, -1};
         }

         // Entries of 128 and above are stored as negative bytes, so adding 256 restores the
         // unsigned entry.
         int entry = sinTable[angle];
         value = entry;
         if(entry < 0) {
            value = entry + 256;
         }
      } else {
         // 90 degrees is not in the table; 256 is full scale and becomes 1024 after the final
         // shift by 2.
         value = 256;
      }

      if(lowerHalf) {
         value = -value;
      }

      if(negative) {
         value = -value;
      }

      return value << 2;
   }

   public static final int cos(int angle) {
      return sin(angle + 90);
   }

   // arc cosine of a value scaled by 1024, in degrees
   public static final int acos(int value) {
      boolean negative = false;
      int clamped = value;
      if(value < -1024) {
         clamped = -1024;
      } else if(clamped > 1024) {
         clamped = 1024;
      }

      int magnitude = clamped;
      if(clamped < 0) {
         magnitude = -magnitude;
         negative = true;
      }

      if(arcTable == null) {
         arcTable = new int[]{0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 15, 16, 17, 18, 19, 21, 22, 23, 24, 26, 27, 28, 30, 31, 32, 34, 35, 36, 38, 39, 41, 42, 44, 46, 47, 49, 51, 53, 55, 57, 59, 61, 64, 66, 70, 73, 78, 90};
      }

      // The index is magnitude * 50 / 1024, so 512 maps to entry 25 and 1024 to the last entry;
      // value 0 reads entry 0 and returns 90.
      int index = magnitude * (arcTable.length - 1) >> 10;
      int degrees = arcTable[index];
      if(negative) {
         degrees = -degrees;
      }

      // Mirroring the entry for negative inputs makes the result rise above 90 as value drops
      // below zero.
      return 90 - degrees;
   }

   public static final int sqrt(int value) {
      if(value < 0) {
         // Negative input returns 65535 rather than throwing.
         return 65535;
      } else if(value == 0) {
         return 0;
      } else {
         // Newton runs on 4*value, whose root is twice the answer, and the final >>>1 halves it:
         // value 9 gives 36, 18, 10, 6, 6 and returns 3.
         int scaled = value << 2;
         int guess = scaled;

         // Newton iteration until the estimate stops decreasing
         while(true) {
            int next = (guess + scaled / guess) / 2;
            if(guess <= next) {
               return next >>> 1;
            }

            guess = next;
         }
      }
   }
}
