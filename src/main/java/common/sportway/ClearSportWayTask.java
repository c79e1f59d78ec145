/*
 * Task that empties the Sportway queue of whichever manager SportWayManager.me() returns where the
 * task runs; it returns no result.
 */
package common.sportway;

import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

public class ClearSportWayTask extends Task {

   private static final long serialVersionUID = 832272073153422821L;

   @Override
   public TaskResult run(TaskListener listener) throws Exception {
      SportWayManager.me().clearQueue();
      return null;
   }

}
