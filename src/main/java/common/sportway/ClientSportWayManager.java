/*
 * Manager that does no sending itself: send and clearQueue each wrap their request in a task,
 * SportWayTask or ClearSportWayTask, and hand it to a task manager.
 */
package common.sportway;

import common.task.ClientTaskManager;
import common.task.TaskManager;

import java.util.Collection;

import modules.common.iface.Entity;

public class ClientSportWayManager extends SportWayManager {

   private TaskManager taskManager;

   public ClientSportWayManager() {

   }

   public ClientSportWayManager(ClientTaskManager taskManager) {
      this.taskManager = taskManager;
   }

   /**
    * Without an injected manager, the global TaskManager is looked up on each call.
    */
   private TaskManager getTaskManager() {
      if (taskManager == null) {
         return TaskManager.me();
      }

      return taskManager;
   }

   protected void send(Collection<? extends Entity> entities, String url, String body, String method) {
      getTaskManager().run(new SportWayTask(entities, url, body, method));
   }

   @Override
   public void clearQueue() {
      getTaskManager().run(new ClearSportWayTask());
   }
}
