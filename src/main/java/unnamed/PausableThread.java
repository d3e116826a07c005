/*
 * Runs a worker loop that subclasses fill in through step() and the hook methods, and that other
 * threads can pause, resume and stop. run() waits on this object's monitor while paused, both
 * before onStart() and after each step(), and unpause() wakes it with notify().
 */
package unnamed;

public class PausableThread extends Thread
{
  private boolean paused;
  private boolean stopped = false;
  // Set once run() has finished its loop
  private boolean exited = false;

  public PausableThread() {this(false);}
  public PausableThread(boolean _paused)
  {
    paused = _paused;
  }

  public void step() {}
  public void onStart() {}
  public void onLoopEnd() {}
  protected void onExit() {}
  @Override
  public final void run()
  {
    synchronized (this) {
      while (paused) {
        try {
          wait();
        }
        catch (InterruptedException e) {}
      }
    }
    onStart();
    while (!stopped) {
      step();
      synchronized (this) {
        while (paused) {
          try {
            wait();
          }
          catch (InterruptedException e) {}
        }
      }
    }
    onLoopEnd();
    exited = true;
    onExit();
  }
  public final boolean isStopped()
  {
    return stopped;
  }

  public final synchronized void requestStop()
  {
    stopped = true;
    // Wakes a paused loop so it can see the stop flag and leave.
    unpause();
  }
  public final synchronized void unpause()
  {
    if (!paused) return;
    paused = false;
    notify();
  }
  public final synchronized void pause()
  {
    if (!stopped) paused = true;
  }
}
