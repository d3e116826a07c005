package unnamed;

import android.view.MotionEvent;

import com.ValvaLia.CrimeFiles3.CrimeFiles3;

public class TouchDispatcher {
   public static void dispatchTouch(MotionEvent event, GameView view) {
      int action = event.getAction();
      // The low byte is the action: 0 is down, 1 is up, 2 is move, 5 is a secondary pointer down
      // and 6 is a secondary pointer up.
      switch(action & 255) {
         case 0: {
            int pointerId = event.getPointerId(0);
            view.dragSlotStart((int)event.getX(0), (int)event.getY(0), pointerId);
            break;
         }
         case 1: {
            int pointerId = event.getPointerId(0);
            view.pressSlot((int)event.getX(0), (int)event.getY(0), pointerId);
            break;
         }
         case 2:
            // A move reports every pointer, not just the one that changed.
            for(int i = 0; i < event.getPointerCount(); ++i) {
               int pointerId = event.getPointerId(i);
               view.dragSlot((int)event.getX(i), (int)event.getY(i), pointerId);
            }

            return;
         case 5: {
            // Bits 8-15 hold the index of the pointer that went down or up.
            int pNum = (action & '\uff00') >> 8;
            int pointerId = event.getPointerId(pNum);
            view.dragSlotStart((int)event.getX(pNum), (int)event.getY(pNum), pointerId);
            break;
         }
         case 6: {
            int pNum = (action & '\uff00') >> 8;
            int pointerId = event.getPointerId(pNum);
            view.pressSlot((int)event.getX(pNum), (int)event.getY(pNum), pointerId);
         }
      }

   }

   public static boolean supportsMultitouch() {
      return CrimeFiles3.appContext.getPackageManager().hasSystemFeature("android.hardware.touchscreen.multitouch");
   }
}
