/*
 * Turns Android touch events into calls on GameView. A pointer going down starts a drag, a pointer
 * going up presses, and a move reports every current pointer. Each call carries integer
 * coordinates and a pointer id, so several fingers can be tracked apart. supportsMultitouch asks
 * the package manager for the multitouch feature.
 */
package unnamed;

import android.view.MotionEvent;

import com.ValvaLia.CrimeFiles3.CrimeFiles3;

public class TouchDispatcher {
   public static void dispatchTouch(MotionEvent event, GameView view) {
      int action = event.getAction();
      // The low byte is the action; a secondary pointer has its own down and up actions.
      switch(action & MotionEvent.ACTION_MASK) {
         // The first finger down is always pointer index 0.
         case MotionEvent.ACTION_DOWN: {
            int pointerId = event.getPointerId(0);
            view.dragSlotStart((int)event.getX(0), (int)event.getY(0), pointerId);
            break;
         }
         case MotionEvent.ACTION_UP: {
            int pointerId = event.getPointerId(0);
            view.pressSlot((int)event.getX(0), (int)event.getY(0), pointerId);
            break;
         }
         // One move event holds all active pointers, so each gets its own dragSlot call.
         case MotionEvent.ACTION_MOVE:
            for(int i = 0; i < event.getPointerCount(); ++i) {
               int pointerId = event.getPointerId(i);
               view.dragSlot((int)event.getX(i), (int)event.getY(i), pointerId);
            }

            return;
         case MotionEvent.ACTION_POINTER_DOWN: {
            // The high byte of the action gives the pointer index: 0x0105 is a second pointer,
            // index 1, going down.
            int pNum = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            int pointerId = event.getPointerId(pNum);
            view.dragSlotStart((int)event.getX(pNum), (int)event.getY(pNum), pointerId);
            break;
         }
         case MotionEvent.ACTION_POINTER_UP: {
            int pNum = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            int pointerId = event.getPointerId(pNum);
            // A pointer lifted while others stay down presses just like the last finger up.
            view.pressSlot((int)event.getX(pNum), (int)event.getY(pNum), pointerId);
         }
      }

   }

   /**
    * Multitouch is reported only when the device declares the multitouch touchscreen feature.
    */
   public static boolean supportsMultitouch() {
      return CrimeFiles3.appContext.getPackageManager().hasSystemFeature("android.hardware.touchscreen.multitouch");
   }
}
