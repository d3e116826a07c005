/*
 * Hides the status bar through the main class and ignores any throwable it raises.
 */
package unnamed;

import com.ValvaLia.CrimeFiles3.CrimeFiles3;

public final class HideStatusBarTask implements Runnable {
    @Override
    public void run() {
        try {
        	CrimeFiles3.showStatusBar(false);
        } catch (Throwable t) {
        }
    }
}
