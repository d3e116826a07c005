/*
 * Runs a background thread that redraws the script view about every 20 ms while a level is
 * loading, until the flag clears or requestStop is called.
 */
package unnamed;

import com.ValvaLia.CrimeFiles3.CLevel;
import com.ValvaLia.CrimeFiles3.CrimeFiles3;

public class FrameTicker extends Thread {
   /**
    * Volatile so that a stop requested from another thread is seen by the loop.
    */
   private volatile boolean stopped = false;

   public void requestStop() {
      this.stopped = true;
   }

   @Override
   public void run() {
      while(CLevel.levelLoading && !this.stopped) {
         try {
            CrimeFiles3.scriptView.drawToSurface();
            long t = System.currentTimeMillis() + 20L;

            while(System.currentTimeMillis() <= t) {
               Thread.yield();
               Thread.sleep(10L);
            }
         } catch (Exception e) {
            System.err.println("caught ex " + e.getMessage());
         }
      }

   }
}
