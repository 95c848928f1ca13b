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

      // Repeated subtraction costs one loop per turn, so very large angles are slow.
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

      angle = angle * 90 / 90;
      int value;
      if(angle < 90) {
         // quarter-wave table scaled by 256, stored as unsigned bytes
         if(sinTable == null) {
            sinTable = new byte[]{(byte)0, (byte)4, (byte)8, (byte)13, (byte)17, (byte)22, (byte)26, (byte)31, (byte)35, (byte)40, (byte)44, (byte)48, (byte)53, (byte)57, (byte)61, (byte)66, (byte)70, (byte)74, (byte)79, (byte)83, (byte)87, (byte)91, (byte)95, (byte)100, (byte)104, (byte)108, (byte)112, (byte)116, (byte)120, (byte)124, Byte.MIN_VALUE, (byte)-125, (byte)-121, (byte)-117, (byte)-113, (byte)-110, (byte)-106, (byte)-102, (byte)-99, (byte)-95, (byte)-92, (byte)-89, (byte)-85, (byte)-82, (byte)-79, (byte)-75, (byte)-72, (byte)-69, (byte)-66, (byte)-63, (byte)-60, (byte)-58, (byte)-55, (byte)-52, (byte)-49, (byte)-47, (byte)-44, (byte)-42, (byte)-39, (byte)-37, (byte)-35, (byte)-33, (byte)-30, (byte)-28, (byte)-26, (byte)-24, (byte)-23, (byte)-21, (byte)-19, (byte)-18, (byte)-16, (byte)-14, (byte)-13, (byte)-12, (byte)-10, (byte)-9, (byte)-8, (byte)-7, (byte)-6, (byte)-5, (byte)-4, (byte)-4, (byte)-3, (byte)-2, (byte)-2, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1};
         }

         int entry = sinTable[angle];
         value = entry;
         // Entries over 127 are stored as negative bytes; adding 256 restores them, so -1 becomes
         // 255.
         if(entry < 0) {
            value = entry + 256;
         }
      } else {
         // At exactly 90 degrees the peak 256 lies outside the 90-entry table.
         value = 256;
      }

      int result = value;
      if(lowerHalf) {
         result = -value;
      }

      value = result;
      if(negative) {
         value = -result;
      }

      // Shifting by two turns the 256 scale into 1024, so sin(90) is 1024.
      return value << 2;
   }

   public static final int cos(int angle) {
      // Cosine is sine shifted by a quarter turn.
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

      // The magnitude maps onto 51 entries; 512 gives index 512*50>>10 = 25, which is 30 degrees,
      // so acos(512) is 60.
      int index = magnitude * (arcTable.length - 1) >> 10;
      int degrees = arcTable[index];
      // A negative input mirrors the angle about 90, giving results from 0 to 180.
      if(negative) {
         degrees = -degrees;
      }

      return 90 - degrees;
   }

   public static final int sqrt(int value) {
      if(value < 0) {
         // Negative inputs give 65535 rather than an error.
         return 65535;
      } else if(value == 0) {
         return 0;
      } else {
         // The input is scaled by 4 so the root carries an extra bit, which is dropped by the
         // final shift.
         int scaled = value << 2;
         int guess = scaled;

         // Newton iteration until the estimate stops decreasing
         while(true) {
            int next = (guess + scaled / guess) / 2;
            // The estimate stops when it no longer falls, giving the floor of the root; sqrt(10)
            // iterates on 40 and returns 3.
            if(guess <= next) {
               return next >>> 1;
            }

            guess = next;
         }
      }
   }
}
