/*
 * ApiManager for the client side that runs every operation as a task on a task manager instead of
 * acting locally. Each override wraps its arguments in one of the nested Task classes. When run,
 * the task calls the same operation on ApiManager.me(), the manager of the process executing it.
 * Without a task manager from the constructor, TaskManager.me() is looked up on each call.
 */
package modules.web.api;

import common.task.ClientTaskManager;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskManager;
import common.task.TaskResult;

import java.util.List;

public class ClientApiManager extends ApiManager
{
   private TaskManager taskManager;
   public ClientApiManager() {
   }
   
   public ClientApiManager(ClientTaskManager taskManager) {
      this.taskManager=taskManager;
   }
   
   /**
    * Resolved on every call, so an instance made with the no-argument constructor always uses
    * whatever TaskManager.me() returns at that moment.
    */
   private TaskManager getTaskManager() {
      if (taskManager==null) {
         return TaskManager.me();
      } else {
         return taskManager;
      }
   }
   
   public static class SendApiMessagesTask extends Task
   {
      private static final long serialVersionUID = 8380441172273413886L;
      
      /**
       * The messages travel inside the task and are sent by whichever manager runs it.
       */
      private List<ApiMessage> messages;
      public SendApiMessagesTask(List<ApiMessage> messages)
      {
         this.messages=messages;
      }

      @Override
      public TaskResult run(TaskListener listener) throws Exception
      {
         // Sends through the executing process's manager and returns no result.
         ApiManager.me().send(messages);
         return null;
      }
   }
   
   @Override
   public void send(List<ApiMessage> messages)
   {
      getTaskManager().run(new SendApiMessagesTask(messages));
   }
   
   public static class StartStopApiSenderTask extends Task
   {
      private static final long serialVersionUID = 7149684242008171872L;
      private final boolean start;
      /**
       * -1 means the task applies to all consumers; any id of 0 or more targets that single
       * consumer, since the check is greater than -1.
       */
      private final int onlyForApiConsumerId;

      public StartStopApiSenderTask(boolean b)
      {
         this.start=b;
         this.onlyForApiConsumerId=-1;
      }
      
      public StartStopApiSenderTask(boolean b, int apiConsumerId)
      {
         this.start=b;
         this.onlyForApiConsumerId=apiConsumerId;
      }
      
      @Override
      public TaskResult run(TaskListener listener) throws Exception
      {
         // Four cases: start or stop, each either for one consumer or for all.
         if (start) {
            if (onlyForApiConsumerId>-1) {
               ApiManager.me().startApiSender(onlyForApiConsumerId);
            } else {
               ApiManager.me().startApiSender();
            }
         } else {
            if (onlyForApiConsumerId>-1) {
               ApiManager.me().stopApiSender(onlyForApiConsumerId);
            } else {
               ApiManager.me().stopApiSender();
            }
         }
         return null;
      }
   }
   
   public static class ClearApiSenderLocalQueueTask extends Task
   {
      private static final long serialVersionUID = -286757746296954573L;
      
      @Override
      public TaskResult run(TaskListener listener) throws Exception
      {
         // Clears the queue of the manager in the process running this task.
         ApiManager.me().clearLocalQueue();
         return null;
      }
   }
   
   public static class FillApiSenderLocalQueueTask extends Task
   {
      private static final long serialVersionUID = -5444026214981132974L;
      
      @Override
      public TaskResult run(TaskListener listener) throws Exception
      {
         // Fills the queue of the manager in the process running this task.
         ApiManager.me().fillLocalQueue();
         return null;
      }
   }

   @Override
   public void stopApiSender()
   {
      getTaskManager().run(new StartStopApiSenderTask(false));
   }
   
   @Override
   public void stopApiSender(int apiConsumerId)
   {
      getTaskManager().run(new StartStopApiSenderTask(false, apiConsumerId));
   }

   @Override
   public void startApiSender()
   {
      getTaskManager().run(new StartStopApiSenderTask(true));
   }
   
   @Override
   public void startApiSender(int apiConsumerId)
   {
      getTaskManager().run(new StartStopApiSenderTask(true, apiConsumerId));
   }
   
   @Override
   public void clearLocalQueue()
   {
      getTaskManager().run(new ClearApiSenderLocalQueueTask());
   }
   
   @Override
   public void fillLocalQueue()
   {
      getTaskManager().run(new FillApiSenderLocalQueueTask());
   }   

}
