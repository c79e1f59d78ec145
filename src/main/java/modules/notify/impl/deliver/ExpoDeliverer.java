/*
 * Delivers notifications to Expo's push service asynchronously. deliver converts a PushPayload
 * into an ExpoPushPayload and queues it in one shared Monitor. A single daemon ExpoThread, started
 * during class initialisation, keeps taking batches of up to 100 queued messages and posts each
 * batch as JSON through a shared Jersey client. deliver returns as soon as the message is queued,
 * so send errors are only logged by the worker and never reach the caller.
 */
package modules.notify.impl.deliver;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.DefaultClientConfig;

import common.log.Logga;
import common.mail.Mailgun;
import common.mail.TextMailManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.notify.iface.Subscription;

public class ExpoDeliverer extends Deliverer {

    private static String URL = "https://expo.io/--/api/v2/push/send";
    private static Client client;
    private static Monitor monitor;
    private static ExpoThread thread;

    static {
        // JSON serialisation uses Mailgun's provider class, and both connect and read time out
        // after 30 seconds. Because the thread is created here, the worker starts the first time
        // this class is initialised.
        DefaultClientConfig conf = new DefaultClientConfig(Mailgun.InternalJsonProvider.class);
        client = Client.create(conf);
        client.setConnectTimeout(30000);
        client.setReadTimeout(30000);
        monitor = new Monitor();
        thread = new ExpoThread(monitor);
    }

    /**
     * Queue shared by deliver (the producer) and ExpoThread (the consumer), guarded by the
     * monitor's own lock.
     */
    private static class Monitor {
        private List<ExpoPushPayload> list = new ArrayList<>();

        public synchronized void offer(ExpoPushPayload payload) {
            list.add(payload);
            this.notifyAll();
        }

        public synchronized List<ExpoPushPayload> getPayloads() {
            // The loop re-checks emptiness after every wake-up, so the method only proceeds with
            // at least one payload.
            while (list.isEmpty()) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                }
            }
            // Caps a batch at 100 entries. With 250 queued, successive calls return 100, then 100,
            // then 50.
            if (list.size() > 100) {
                // push the first 100
                List<ExpoPushPayload> returnList = new ArrayList<>(list.subList(0, 100));
                // Clearing the subList view removes those entries from the backing list, so each
                // payload is handed out once.
                list.subList(0, 100).clear();
                return returnList;
            }
            else {
                // A copy is returned because the backing list is cleared right after.
                List<ExpoPushPayload> returnList = new ArrayList<>(list);
                list.clear();
                return returnList;
            }

        }
    }

    /**
     * Daemon, so it does not keep the JVM alive; the constructor starts the thread itself.
     */
    public static class ExpoThread extends Thread {
        private Monitor monitor;

        public ExpoThread(Monitor monitor) {
            super("ExpoThread");
            setDaemon(true);
            this.monitor = monitor;
            start();
        }

        @Override
        public void run() {
            // After any exception the worker logs it, sleeps 10 seconds and resumes. The failed
            // batch has already left the queue, so it is not posted again.
            while (true) {
                try {

                    while (true) {
                        List<ExpoPushPayload> payloads = monitor.getPayloads();
                        Logga.Debug("ExpoPush", "Delivering " + payloads.size() + " payloads to Expo");
                        WebResource webResource = client.resource(URL);
                        // Posts the whole batch as one JSON array and binds the reply to
                        // ExpoPushResponse.
                        ExpoPushResponse response = webResource.accept("application/json").type("application/json").post(ExpoPushResponse.class, payloads);
                        Logga.Debug("ExpoPush", "Done delivering " + payloads.size() + " payloads to Expo");
                    }
                } catch (Exception e) {
                    Logga.Crash(e);
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e1) {
                    }
                }
            }

        }
    }

    /**
     * Public fields form one message in the posted JSON. sound defaults to "default", and deliver
     * sets data.
     */
    public static class ExpoPushPayload {
        public String to;
        public Object data;
        public String title;
        public String body;
        public String sound = "default";

        public ExpoPushPayload(String to, String title, String body) {
            this.to = to;
            this.title = title;
            this.body = body;
        }
    }

    /**
     * Shape of the reply: one entry per message, with a status, a message and optional error
     * details.
     */
    public static class ExpoPushResponse {
        List<ExpoPushResponseData> data;

        public static class ExpoPushResponseData {
            public String status;
            public String message;
            public ExpoPushResponseDataDetails details;

            public static class ExpoPushResponseDataDetails {
                public String error;
            }
        }
    }

    @Override
    public void deliver(String address, PushPayload pushPayload, Cup cup, Edition edition, SubCup subCup, Subscription subscription,
            TextMailManager.TextMailPath mailPath) throws DeliveryException {

        ExpoPushPayload payload = new ExpoPushPayload(address, pushPayload.getSubject(), pushPayload.getBody());
        // set payload
        Map<String, Object> data = new HashMap<String, Object>();
        // PushPayload is a HashMap, so a missing tabCode or url is still put here with a null
        // value.
        data.put("tabCode", pushPayload.get(PushPayload.PayloadFields.tabCode));
        data.put("url", pushPayload.get(PushPayload.PayloadFields.url));
        // pushNotificationId is added only when the payload actually holds that key.
        if (pushPayload.containsKey(PushPayload.PayloadFields.pushNotificationId)) data.put("pushNotificationId", pushPayload.get(PushPayload.PayloadFields.pushNotificationId));
        payload.data = data;
        // Queues the payload and wakes the worker; sending happens later on ExpoThread.
        monitor.offer(payload);
    }

}
