/*
 * Handles Android messages whose bundle holds an int "type": 2 adds and 3 removes the view named
 * by the "view" key, 4 creates the edit view, and 5 opens the "url" in a browser. Any other type
 * is ignored.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import com.ValvaLia.CrimeFiles3.CrimeFiles3;

public class MessageRouter extends Handler {
   final CrimeFiles3 owner;

   public MessageRouter(CrimeFiles3 owner) {
      this.owner = owner;
   }

   @Override
   public void handleMessage(Message msg) {
      switch(msg.getData().getInt("type")) {
         case 2:
            CrimeFiles3.handleMessageViewAdd(CrimeFiles3.handleMessageViewGet(msg.getData().getInt("view")));
            break;
         case 3:
            CrimeFiles3.handleMessageViewRemove(CrimeFiles3.handleMessageViewGet(msg.getData().getInt("view")));
            break;
         case 4:
            this.owner.createEditView();
            break;
         case 5:
            String url = msg.getData().getString("url");
            this.owner.openBrowser(url);
      }

   }
}
