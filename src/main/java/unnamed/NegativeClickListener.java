/*
 * Click listener that calls closeEditControl(false) on the activity, the same call the back key
 * makes.
 */
package unnamed;

import android.view.View;

import com.ValvaLia.CrimeFiles3.CrimeFiles3;

public final class NegativeClickListener implements View.OnClickListener
{
  final CrimeFiles3 activity;
  
  public NegativeClickListener(CrimeFiles3 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void onClick(View view)
  {
    activity.closeEditControl(false);
  }
}
