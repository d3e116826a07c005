/*
 * Undoes the override that MaxBrightnessTask applies by reapplying the main class's window
 * attributes without a brightness override, ignoring any exception.
 */
package unnamed;

import android.view.WindowManager;

import com.ValvaLia.CrimeFiles3.CrimeFiles3;

public final class ResetBrightnessTask implements Runnable {
    @Override
    public void run() {
        try {
            WindowManager.LayoutParams layoutParams = CrimeFiles3.instance.getWindow().getAttributes();
            // BRIGHTNESS_OVERRIDE_NONE (-1) hands brightness back to the system setting.
            layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            // The edited attributes take effect only once they are set back on the window.
            CrimeFiles3.instance.getWindow().setAttributes(layoutParams);
        } catch (Exception e) {
        }
    }
}
