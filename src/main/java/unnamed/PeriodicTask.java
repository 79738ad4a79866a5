package unnamed;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs a task periodically on its own timer.
 */
public final class PeriodicTask extends TimerTask
{
   private Runnable  task;
   private Timer     timer;

   public PeriodicTask(Runnable task, int milliseconds)
   {
      this.task = task;

      timer = new Timer();
      // The first run starts at once on the timer's own thread, before the constructor returns.
      timer.schedule(this, 0, milliseconds);
   }

   public final void run()
   {
      task.run();
   }

   /**
    * Cancels the underlying Timer to prevent any more
    * runs of the task.
    */
   public final void cancelTimer()
   {
      if (timer != null)
      {
         // Cancelling this task and then the timer ends its thread; a second call does nothing
         // because timer is null.
         cancel();

         timer.cancel();
         timer = null;
      }
   }
}
