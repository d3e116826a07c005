package unnamed;

import android.view.WindowManager;

import com.ValvaLia.CrimeFiles3.CrimeFiles3;

public final class ResetBrightnessTask implements Runnable {
    @Override
    public void run() {
        try {
            WindowManager.LayoutParams layoutParams = CrimeFiles3.instance.getWindow().getAttributes();
            // A value of -1 hands brightness back to the system setting.
            layoutParams.screenBrightness = -1;
            CrimeFiles3.instance.getWindow().setAttributes(layoutParams);
        } catch (Exception e) {
        }
    }
}
