/*
 * Wraps a WebView for the game so that it never navigates back. Back key presses and regained
 * window focus clear webViewMode and hide message view 2.
 */
package unnamed;

import android.content.Context;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.ValvaLia.CrimeFiles3.CrimeFiles3;

public class GameWebView extends WebView {
   final CrimeFiles3 owner;

   public GameWebView(CrimeFiles3 owner, Context context) {
      super(context);
      this.owner = owner;
   }

   @Override
   public boolean canGoBack() {
      // Reporting no history makes the system treat Back as a key event instead of a history step.
      return false;
   }

   @Override
   public void goBack() {
      // Only logs, so the page history is never walked.
      System.err.println("goBack");
   }

   @Override
   public boolean onKeyDown(int code, KeyEvent ev) {
      System.err.println("onKeyDown " + code);
      boolean eaten = false;
      // Back closes view 2 on both key down and key up and consumes the event.
      if (code == KeyEvent.KEYCODE_BACK) {
         CrimeFiles3.webViewMode = false;
         CrimeFiles3.handleMessageViewHide(2);
         eaten = true;
      } else {
         // All other keys keep the stock WebView behaviour.
         eaten = super.onKeyDown(code, ev);
      }

      return eaten;
   }

   @Override
   public boolean onKeyUp(int code, KeyEvent ev) {
      System.err.println("onKeyUp " + code);
      boolean eaten = false;
      if (code == KeyEvent.KEYCODE_BACK) {
         CrimeFiles3.webViewMode = false;
         CrimeFiles3.handleMessageViewHide(2);
         eaten = true;
      } else {
         eaten = super.onKeyUp(code, ev);
      }

      return eaten;
   }

   @Override
   public void onWindowFocusChanged(boolean hasWindowFocus) {
      System.err.println("onWindowFocusChanged " + hasWindowFocus);
      // Regaining window focus closes view 2 as well; losing focus changes nothing.
      if (hasWindowFocus) {
         CrimeFiles3.webViewMode = false;
         CrimeFiles3.handleMessageViewHide(2);
      }

      System.err.println("onWindowFocusChanged " + hasWindowFocus);
   }
}
