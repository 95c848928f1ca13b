/*
 * Shared helpers: random numbers from one clock-seeded generator, a binary search and a quicksort
 * that compare only the bits kept by a mask, trimmed lookup of MIDlet application properties, and
 * a sleep that ignores interruption. The search expects an array sorted ascending by masked value
 * under the same mask.
 */
import java.util.Random;

import javax.microedition.midlet.MIDlet;

public final class Utils {
   private static Random random = new Random(System.currentTimeMillis());

   public static int randomDelay(int minDelay, int maxDelay) {
      // Returns a value in the inclusive range between the two arguments, given in either order;
      // for example, (5, 2) gives 2 plus 0..3, so 2 to 5.
      return Math.min(minDelay, maxDelay) + nextRandom(1 + Math.abs(maxDelay - minDelay));
   }

   public static int nextRandom(int bound) {
      // bound must be positive; zero makes % throw ArithmeticException.
      return Math.abs(random.nextInt()) % bound;
   }

   // binary search on masked values; a negative mask or upper bound means "all"
   public static int binarySearchMasked(int[] values, int key, int mask, int high) {
      int low = 0;
      if(mask < 0) {
         // A mask of -1 keeps every bit, so the search compares whole values.
         mask = -1;
      }

      if(high < 0) {
         high = values.length - 1;
      }

      int maskedKey = key & mask;

      while(low <= high) {
         // Shift binds more loosely than +, so this is (low + high) / 2; with duplicate masked
         // values, any matching index may be returned.
         int middle = low + high >> 1;
         int current;
         if((current = values[middle] & mask) == maskedKey) {
            return middle;
         }

         if(maskedKey < current) {
            high = middle - 1;
         } else if(maskedKey > current) {
            low = middle + 1;
         }
      }

      return -1;
   }

   public static String getAppPropertyTrimmed(MIDlet midlet, String name) {
      String value;
      // A missing property returns null unchanged.
      if((value = midlet.getAppProperty(name)) != null) {
         value = value.trim();
      }

      return value;
   }

   public static void sleep(long millis) {
      try {
         // An interruption ends the sleep early and is swallowed.
         Thread.sleep(millis);
      } catch (InterruptedException e) {
      }

   }

   // in-place quicksort of values[low..high] by their masked values
   public static void quickSortMasked(int[] values, int low, int high, int mask) {
      int left = low;
      int right = high;
      // Bounds are inclusive; a range of fewer than two elements is left as it is.
      if(high - low >= 1) {
         // values[low] is the pivot: left moves past masked values no greater than the pivot,
         // right moves past larger ones, and out-of-place pairs are swapped until the scans meet.
         int pivot = values[low] & mask;

         while(right > left) {
            for(; (values[left] & mask) <= pivot && left <= high && right > left; ++left) {
               ;
            }

            for(; (values[right] & mask) > pivot && right >= low && right >= left; --right) {
               ;
            }

            if(right > left) {
               int swap = values[left];
               values[left] = values[right];
               values[right] = swap;
            }
         }

         // Swapping the pivot into position right places it between the two parts, which are then
         // sorted without it.
         int swap = values[low];
         values[low] = values[right];
         values[right] = swap;
         quickSortMasked(values, low, right - 1, mask);
         quickSortMasked(values, right + 1, high, mask);
      }
   }
}
