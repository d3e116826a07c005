/*
 * Key listener for the edit control that passes delete, menu, call and d-pad keys through. Back
 * turns into closeEditControl(false) and enter into closeEditControl(true), and other keys are
 * dropped once the text reaches maxLength.
 */
package unnamed;

import android.text.Editable;
import android.text.method.TextKeyListener;
import android.view.KeyEvent;
import android.view.View;

import com.ValvaLia.CrimeFiles3.CrimeFiles3;

public class LimitedKeyListener
  extends TextKeyListener
{
  final CrimeFiles3 activity;
  /**
   * -1 means no limit.
   */
  int maxLength = -1;
  
  public LimitedKeyListener(CrimeFiles3 activity)
  {
    // No automatic capitalisation and no auto-text.
    super(TextKeyListener.Capitalize.NONE, false);
    this.activity = activity;
  }
  
  public void setMaxLength(int maxLength)
  {
    this.maxLength = maxLength;
  }
  
  @Override
  public boolean onKeyDown(View view, Editable editable, int keyCode, KeyEvent event)
  {
    // delete, menu and call keys are always passed on
    if ((keyCode == KeyEvent.KEYCODE_DEL) || (keyCode == KeyEvent.KEYCODE_MENU) || (keyCode == KeyEvent.KEYCODE_CALL))
    {
      return super.onKeyDown(view, editable, keyCode, event);
    }
    // d-pad keys
    if ((keyCode >= KeyEvent.KEYCODE_DPAD_UP) && (keyCode <= KeyEvent.KEYCODE_DPAD_CENTER))
    {
      return super.onKeyDown(view, editable, keyCode, event);
    }
    // back cancels the input
    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      this.activity.closeEditControl(false);
      return true;
    }
    // enter confirms the input
    if (keyCode == KeyEvent.KEYCODE_ENTER)
    {
      this.activity.closeEditControl(true);
      return true;
    }
    // At the limit the key is consumed without typing anything: with maxLength 8 a ninth character
    // is refused, while delete still works.
    if ((this.maxLength != -1) && (editable.length() >= this.maxLength)) {
      return true;
    }
    return super.onKeyDown(view, editable, keyCode, event);
  }
  
  @Override
  public boolean onKeyUp(View view, Editable editable, int keyCode, KeyEvent event)
  {
    return super.onKeyUp(view, editable, keyCode, event);
  }
}
