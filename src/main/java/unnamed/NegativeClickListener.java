package unnamed;

import android.view.View;

import com.ValvaLia.CrimeFiles3.CrimeFiles3;

/**
 * Closes the text input without accepting it.
 */
public final class NegativeClickListener implements View.OnClickListener
{
  final CrimeFiles3 files;
  
  public NegativeClickListener(CrimeFiles3 files)
  {
    this.files = files;
  }
  
  @Override
  public void onClick(View view)
  {
    // Passing false means the entered text is not accepted.
    files.closeEditControl(false);
  }
}
