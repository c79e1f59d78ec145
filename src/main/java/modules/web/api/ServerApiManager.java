package modules.web.api;

import java.util.List;

/**
 * ApiManager for the server side that hands every operation directly to its own ApiSender, which
 * is shared with the poller. The constructor initialises the sender once.
 */
public class ServerApiManager extends ApiManager
{
   private ApiSender sender=new ApiSender();
   private ApiPoller poller=new ApiPoller(sender);
   
   public ServerApiManager()
   {
      sender.init();
   }
   
   @Override
   public void send(List<ApiMessage> messages)
   {
      sender.send(messages);
   }
   
   @Override
   public void stopApiSender()
   {
      sender.stop();
   }

   @Override
   public void startApiSender()
   {
      sender.start();
   }
   
   @Override
   public void stopApiSender(int apiConsumerId)
   {
      sender.stop(apiConsumerId);
   }

   @Override
   public void startApiSender(int apiConsumerId)
   {
      sender.start(apiConsumerId);
   }
   
   @Override
   public void clearLocalQueue()
   {
      sender.clearLocalQueue();
   }
   
   @Override
   public void fillLocalQueue()
   {
      // Refilling the local queue reruns the sender's init, the same call the constructor makes.
      sender.init();
   }
}
