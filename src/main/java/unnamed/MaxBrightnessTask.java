/*
 * Sets the main class's window brightness override to 100.0 by reading, editing and reapplying its
 * layout attributes, ignoring any exception.
 */
package unnamed;

import android.view.WindowManager;

import com.ValvaLia.CrimeFiles3.CrimeFiles3;

public final class MaxBrightnessTask implements Runnable {
    @Override
    public void run() {
        try {
            WindowManager.LayoutParams layoutParams = CrimeFiles3.instance.getWindow().getAttributes();
            layoutParams.screenBrightness = 100.0F;
            CrimeFiles3.instance.getWindow().setAttributes(layoutParams);
        } catch (Exception e) {
        }
    }
}
