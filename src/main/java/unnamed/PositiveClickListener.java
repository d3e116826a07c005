/*
 * Click listener that calls closeEditControl(true) on the activity, the same call the enter key
 * makes in LimitedKeyListener.
 */
package unnamed;

import android.view.View;

import com.ValvaLia.CrimeFiles3.CrimeFiles3;

public final class PositiveClickListener implements View.OnClickListener {
    final CrimeFiles3 activity;

    public PositiveClickListener(CrimeFiles3 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.closeEditControl(true);
    }
}
