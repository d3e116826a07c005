/*
 * Acts as a static, handle-based int allocator on one shared array. A slot number indexes start
 * and sizes to find its chunk in data, and slot 0 stays reserved. Freed chunks go on a pending
 * list that compact later closes up by sliding the later data down and updating starts. freeList
 * caches up to ten free slot numbers for fast reuse. init must run before anything else, and reset
 * drops all of the arrays.
 */
package unnamed;

public class IntHeap {
   /**
    * Chunks are packed from 0 up to top.
    */
   public static int[] data;
   public static int[] start;
   /**
    * Holds up to ten free slot numbers, with -1 marking an empty cell.
    */
   public static int[] freeList;
   public static int[] sizes;
   public static int top;
   public static int maxIndex;
   /**
    * Lists freed chunks waiting for compact, with freeStart and freeSize kept in step.
    */
   private static int[] freeStart;
   private static int[] freeSize;
   private static int freeCount;

   IntHeap() {
   }

   /**
    * Returns a slot whose chunk has been zeroed. findFreeSlot grows the slot table rather than
    * returning -1.
    */
   public static int allocate(int size) {
      int index = findFreeSlot();
      if (index == -1) {
         index = -1;
      } else {
         // Space is reclaimed first. If the chunk still doesn't fit, data grows by the larger of
         // size and 1024: with a length of 4096, top 4000 and size 200, the new length is 5120.
         if (top + size >= data.length) {
            compact();
            if (top + size >= data.length) {
               int[] temp = new int[(size >= 1024 ? size : 1024) + data.length];
               System.arraycopy(data, 0, temp, 0, data.length);
               data = temp;
            }
         }

         start[index] = top;
         sizes[index] = size;

         for(int i = 0; i < size; ++i) {
            data[top + i] = 0;
         }

         top += size;
      }

      return index;
   }

   public static void reset() {
      data = null;
      start = null;
      sizes = null;
      freeList = null;
      freeStart = null;
      freeSize = null;
      freeCount = 0;
   }

   public static void init(int heapSize, int slotCount) {
      data = new int[heapSize];
      start = new int[slotCount];
      sizes = new int[slotCount];

      // Every slot but 0 starts free, and the first ten free slots, 1 to 10, are cached in
      // freeList.
      for(int i = 1; i < slotCount; ++i) {
         start[i] = -1;
         sizes[i] = -1;
      }

      start[0] = 0;
      sizes[0] = 0;
      top = 0;
      freeList = new int[10];

      for(int i = 0; i < freeList.length; ++i) {
         freeList[i] = i + 1;
      }

      maxIndex = -1;
      freeStart = new int[100];
      freeSize = new int[100];
      freeCount = 0;
   }

   /**
    * Freed chunks at 10 (size 5) and 30 (size 4) with top 50 move data[15..30) to 10 and then
    * data[34..50) to 25. Any start beyond each closed gap drops by that gap's size, and top ends
    * at 41.
    */
   public static void compact() {
      quickSort(0, freeCount - 1);
      int offset = 0;

      // slide the data after each freed chunk down over the gap
      for(int i = 0; i < freeCount; ++i) {
         int cstart = freeStart[i];
         int csize = freeSize[i];
         int end = top;
         if (i + 1 < freeCount) {
            end = freeStart[i + 1];
         }

         int src = cstart + csize;
         int size = end - src;
         System.arraycopy(data, src, data, cstart - offset, size);
         cstart -= offset;

         for(int j = 1; j <= maxIndex; ++j) {
            if (start[j] > cstart) {
               start[j] -= csize;
            }
         }

         offset += csize;
      }

      top -= offset;
      freeCount = 0;
   }

   /**
    * Sorts the pending chunks by start, swapping their sizes along with them.
    */
   private static void quickSort(int left, int right) {
      int piv = freeStart[(left + right) / 2];
      int j = right;

      int k = left;
      int temp;
      while(k <= j) {
         while(freeStart[k] < piv) {
            ++k;
         }

         while(freeStart[j] > piv) {
            --j;
         }

         if (k <= j) {
            temp = freeStart[k];
            freeStart[k] = freeStart[j];
            freeStart[j] = temp;
            temp = freeSize[k];
            freeSize[k] = freeSize[j];
            freeSize[j] = temp;
            ++k;
            --j;
         }
      }

      if (left < j) {
         quickSort(left, j);
      }

      if (k < right) {
         quickSort(k, right);
      }

   }

   public static boolean free(int index) {
      // Index 0, negative indices and slots already freed are refused.
      if (index > 0 && start[index] != -1) {
         // A full pending list is compacted both before and after the entry is recorded, so it
         // never overflows.
         if (freeCount >= freeStart.length) {
            compact();
         }

         int cstart = start[index];
         int csize = sizes[index];
         start[index] = -1;
         sizes[index] = -1;
         freeStart[freeCount] = cstart;
         freeSize[freeCount] = csize;
         ++freeCount;
         if (freeCount == freeStart.length) {
            compact();
         }

         // maxIndex only falls by one, even when the slots below it are free too.
         if (index == maxIndex) {
            --maxIndex;
         }

         // The slot is cached when a cell is empty; otherwise a later scan still finds it through
         // start == -1.
         for(int i = 0; i < freeList.length; ++i) {
            if (freeList[i] == -1) {
               freeList[i] = index;
               break;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   public static int findFreeSlot() {
      int index = -1;

      int i;
      for(i = 0; i < freeList.length; ++i) {
         if (freeList[i] != -1) {
            index = freeList[i];
            freeList[i] = -1;
            break;
         }
      }

      // With the cache empty, a scan from slot 1 returns the first free slot and refills up to ten
      // cache cells with the ones after it.
      if (index == -1) {
         int nextSlot = -1;

         for(i = 1; i < start.length; ++i) {
            if (start[i] == -1) {
               if (nextSlot == -1) {
                  index = i;
               } else {
                  freeList[nextSlot] = i;
               }

               ++nextSlot;
               if (nextSlot == freeList.length) {
                  break;
               }
            }
         }
      }

      // With no free slot left, the table grows by 100 slots and the old length becomes the new
      // slot.
      if (index == -1) {
         index = start.length;
         int ns = start.length + 100;
         int[] temp1 = new int[ns];
         int[] temp2 = new int[ns];
         System.arraycopy(start, 0, temp1, 0, start.length);
         System.arraycopy(sizes, 0, temp2, 0, sizes.length);
         start = temp1;
         sizes = temp2;

         for(i = index; i < ns; ++i) {
            start[i] = -1;
            sizes[i] = -1;
         }
      }

      if (index > maxIndex) {
         maxIndex = index;
      }

      return index;
   }
}
