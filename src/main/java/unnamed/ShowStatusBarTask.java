/*
 * Shows the status bar through the main class and ignores any throwable it raises.
 */
package unnamed;

import com.ValvaLia.CrimeFiles3.CrimeFiles3;

public final class ShowStatusBarTask implements Runnable {
    @Override
    public void run() {
        try {
            CrimeFiles3.showStatusBar(true);
        } catch (Throwable t) {
        }
    }
}
