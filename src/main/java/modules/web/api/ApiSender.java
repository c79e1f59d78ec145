/*
 * Delivers outgoing API messages to external consumers over HTTP. Each message is first written as
 * a row in a database queue and then held in memory in a per-consumer list. A dedicated thread per
 * consumer sends only the head of its list and removes it only after success, so each consumer
 * receives items strictly in order. Unfinished rows are reloaded at startup. A size-bounded cache
 * of the last content sent per URL skips repeats, and SolidTango and Streamify consumers get their
 * own request building and response handling.
 */
package modules.web.api;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.Weigher;
import com.google.gson.Gson;

import common.HashListMap;
import common.Util;
import common.api.ImportantApiException;
import common.cache.Cached;
import common.cache.NoCup;
import common.cache.Taint;
import common.cache.Taints;
import common.log.Logga;
import common.solidtango.SolidTango;
import common.streamify.Streamify;

import db.DataSet;
import db.Query;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import modules.EntityFactory;
import modules.web.api.model.ApiModel;

/**
 * Puts all msgs in queues, waits for success. doesn't forget about failures, since they are stuck at the head of
 * their queue.
 * Has one thread per consumer.
 * Connects calls : monitor, apiSenderCache and doSend
 * 1. monitor.offer(msg) / monitor.offer(List)
 *      2. consumerThread.run()
 *          3. doSend(peek(consumerId))
 *              4. handleResponse (depending on type)
 *              5. cache
 *          6. poll(consumerId) on success
 *          7. sleep on failure
 */
public class ApiSender {

    /**
     * Rows without a doneTime are the undelivered ones. Ordering by ascending id rebuilds each
     * consumer's queue in its original insertion order.
     */
    @Cached(Taints.api)
    @NoCup
    public static final Query getItemsInQueue = new Query(ApiSender.class, 0,
            "SELECT * FROM web.externalApiQueue WHERE doneTime IS NULL ORDER BY id ASC");

    /**
     * Runs once per delivery attempt, including cache hits and faked responses, so trials counts
     * attempts and not successes.
     */
    @Taint(Taints.api)
    @NoCup
    public static final Query logResponse = new Query(ApiSender.class, 1,
            "UPDATE web.externalApiQueue SET responseTime = %d, responseCode = %d, response = '%s', trials = trials+1" +
            "\tWHERE id = %d");

    @Taint(Taints.api)
    @NoCup
    public static final Query logDone = new Query(ApiSender.class, 2,
            "UPDATE web.externalApiQueue SET doneTime = %d\tWHERE id = %d");

    /**
     * The entity ids are written inside braces as an array literal. The returned id links the
     * in-memory item to its row for logResponse and logDone.
     */
    @Taint(Taints.api)
    @NoCup
    public static final Query addToDatabase = new Query(ApiSender.class, 3,
            "INSERT INTO web.externalApiQueue (url, body, method, apiConsumerId, entityIds, editionId) " +
            "VALUES ('%s','%s','%s',%d,'{%s}', %d) RETURNING id");

    private static Gson gson = new Gson();

    /**
     * A daemon thread, so it does not keep the JVM alive. It is created only through offer, and at
     * most one exists per consumer id.
     */
    public class ConsumerThread extends Thread {

        private Integer consumerId;
        private boolean active = true;

        public ConsumerThread(Integer consumerId) {
            super("ConsumerThread" + consumerId);
            setDaemon(true);

            this.consumerId = consumerId;
        }

        @Override
        public void run() {
            // The outer loop never ends. While a thread is inactive, it checks the flag again
            // every second, and any exception is logged before the loop goes on.
            while (true) {
                try {
                    while (active) {
                        // Blocks until the consumer has an item. A failed item stays at the head,
                        // so it is retried after the 10 s pause plus any sleep inside doSend, and
                        // later items wait behind it.
                        ApiQueueItem message = monitor.peek(consumerId);
                        boolean success = doSend(message);
                        if (success) {
                            // Only this thread removes from its own list, so the removed head is
                            // the item that was just sent.
                            monitor.poll(consumerId);
                        } else {
                            Thread.sleep(10000);
                        }
                    }

                    Thread.sleep(1000);
                } catch (Exception e) {
                    Logga.Crash(e);
                }
            }
        }

        public void setInactive() {
            active = false;
        }

        public void setActive() {
            active = true;
        }
    }

    /**
     * Holds the per-consumer lists and threads. Its own monitor lock guards the lists, and peek
     * waits on it for new items.
     */
    public class ApiSenderMonitor {
        public HashListMap<Integer, ApiQueueItem> queue = new HashListMap<>();
        public Map<Integer, ConsumerThread> consumerThreads = new HashMap<>();

        private boolean threadsActive = true;

        public void offer(ApiQueueItem item) {
            offer(Collections.singletonList(item));
        }

        /**
         * Appends each item to its consumer's list and starts a thread for any consumer seen for
         * the first time. It then wakes every waiting peek.
         */
        public synchronized void offer(List<ApiQueueItem> messages) {
            Set<Integer> consumers = new HashSet<>();
            for (ApiQueueItem m : messages) {
                consumers.add(m.apiConsumerId);
                queue.add(m.apiConsumerId, m);
            }

            for (Integer consumerId : consumers) {
                if (!consumerThreads.containsKey(consumerId)) {
                    ConsumerThread thread = new ConsumerThread(consumerId);
                    consumerThreads.put(consumerId, thread);
                    // A thread created while all threads are stopped starts inactive and stays
                    // idle until startAllThreads or startThread.
                    thread.active = threadsActive;
                    thread.start();
                }
            }

            // Wakes every consumer thread. Those whose list is still empty go back to waiting in
            // peek's loop.
            notifyAll();
        }

        public synchronized ApiQueueItem peek(Integer consumerId) {
            // This is a loop and not a single check, because notifyAll also wakes threads whose
            // own list got nothing.
            while (queue.get(consumerId).isEmpty()) {
                try {
                    wait();
                } catch (InterruptedException ignored) {}
            }

            return queue.get(consumerId).get(0);
        }

        public synchronized ApiQueueItem poll(Integer consumerId) {
            return queue.get(consumerId).remove(0);
        }

        /**
         * Only flips flags. A thread already inside doSend finishes that attempt before it idles.
         */
        public void stopAllThreads() {
            threadsActive = false;
            for (ConsumerThread ct : consumerThreads.values()) ct.setInactive();
        }

        public void startAllThreads() {
            threadsActive = true;
            for (ConsumerThread ct : consumerThreads.values()) ct.setActive();
        }

        public void stopThread(int apiConsumerId) {
            ConsumerThread thread = consumerThreads.get(apiConsumerId);
            if (thread != null) thread.setInactive();
        }
        public void startThread(int apiConsumerId) {
            ConsumerThread thread = consumerThreads.get(apiConsumerId);
            if (thread != null) thread.setActive();
        }

        /**
         * Empties only the in-memory lists. The database rows stay without a doneTime, so a later
         * init loads them again.
         */
        public synchronized void clear() {
            queue.clear();
        }
    }
    private ApiSenderMonitor monitor = new ApiSenderMonitor();

    /**
     * Maps a URL without its query string to the last content delivered there. Weight is the
     * content's character count, with a total cap of 1024*1024*10 = 10,485,760 characters. An
     * entry expires 24 hours after it was last read or written.
     */
    private Cache<String, String> apiSenderCache = CacheBuilder.newBuilder()
            .expireAfterAccess(24, TimeUnit.HOURS)
            .maximumWeight(1024 * 1024 * 10)
            .weigher(new Weigher<String, String>() {
                @Override
                public int weigh(String key, String value) {
                    return value == null ? 0 : value.length();
                }
            }).build();

    /**
     * Rebuilds the in-memory queues from every undelivered row. Each offer may start a consumer
     * thread, which then sends right away.
     */
    public void init() {
        /* Initialize manager queue from database */
        DataSet ds = getItemsInQueue.runQuery();

        while (ds.next()) {
            ApiQueueItem item = new ApiQueueItem(ds);
            monitor.offer(item);
        }
    }

    public void stop() {
        monitor.stopAllThreads();
    }
    public void start() {
        monitor.startAllThreads();
    }
    public void stop(int apiConsumerId) {
        monitor.stopThread(apiConsumerId);
    }
    public void start(int apiConsumerId) {
        monitor.startThread(apiConsumerId);
    }

    public void clearLocalQueue() {
        monitor.clear();
    }

    /**
     * Each message is first inserted as a queue row and then offered with that row's id, so it
     * survives a restart until it is marked done. SolidTango and Streamify consumers get their
     * url, body and method from their own handlers. All other consumers get a JSON PUT for changes
     * or a body-less DELETE for removals.
     */
    public void send(List<ApiMessage> messages) {
        for (ApiMessage msg : messages) {
            int apiConsumerId = msg.getConsumerId();
            ApiConsumer consumer = EntityFactory.get(apiConsumerId, ApiConsumerImpl.class);

            if (consumer.isSolidTango()) {
                ApiModel content = msg.getChangedContent();
                // The entity id stored on the row comes from the changed content for a change, and
                // from the removed id otherwise.
                int entityId = 0;
                if (msg.isChange()) {
                    entityId = content.getId();
                } else {
                    entityId = msg.getRemovedId();
                }
                List<Integer> entities = Collections.singletonList(entityId);
                // A null result means this message needs no request, so nothing is stored or
                // queued.
                SolidTango.SolidTangoApiMessage stam = SolidTango.handleApiMessage(msg);
                if (stam != null) {
                    DataSet ds = addToDatabase.runQuery(
                            stam.url,
                            stam.body,
                            stam.method,
                            apiConsumerId,
                            entities,
                            msg.getEditionId()
                    );
                    ds.next();
                    int id = ds.getInt("id");
                    ApiQueueItem item = new ApiQueueItem(id, stam.url, stam.body, stam.method, apiConsumerId);
                    monitor.offer(item);
                }
                continue;
            } else if (consumer.isStreamify()) {
                ApiModel content = msg.getChangedContent();
                int entityId = 0;
                if (msg.isChange()) {
                    entityId = content.getId();
                } else {
                    entityId = msg.getRemovedId();
                }
                List<Integer> entities = Collections.singletonList(entityId);

                // Errors here are logged and the loop moves to the next message. An exception in
                // the SolidTango branch above is not caught, so it leaves send and drops the
                // remaining messages.
                try {
                    Streamify.StreamifyApiMessage stam = Streamify.handleApiMessage(msg);

                    if (stam != null) {

                        DataSet ds = addToDatabase.runQuery(
                                stam.url,
                                stam.body,
                                stam.method,
                                apiConsumerId,
                                entities,
                                msg.getEditionId()
                        );
                        ds.next();
                        int id = ds.getInt("id");

                        ApiQueueItem item = new ApiQueueItem(id, stam.url, stam.body, stam.method, apiConsumerId);
                        monitor.offer(item);
                    }
                } catch (Exception e) {
                    Logga.Crash(e);
                }
                continue;
            }

            // A message that is neither a change nor a removal produces no row and no item.
            if (msg.isChange()) {
                ApiModel content = msg.getChangedContent();
                List<Integer> entities = Collections.singletonList(content.getId());
                String url = makePutUrl(content.getType(), content.getId(), consumer);
                String body = serializeToJson(content);
                String method = "PUT";

                DataSet ds = addToDatabase.runQuery(
                        url,
                        body,
                        method,
                        apiConsumerId,
                        entities,
                        msg.getEditionId()
                );
                ds.next();
                int id = ds.getInt("id");

                ApiQueueItem item = new ApiQueueItem(id, url, body, method, apiConsumerId);
                monitor.offer(item);

            } else if (msg.isRemoval()) {
                int entityId = msg.getRemovedId();
                ApiTypes type = msg.getRemovedType();
                List<Integer> entities = Collections.singletonList(entityId);
                // The tournament id is part of the URL, so a removal built for several sub-cups
                // sends one DELETE per tournament.
                String url = makeRemoveUrl(type, entityId, consumer, msg.getTournamentId());
                String body = "";
                String method = "DELETE";

                DataSet ds = addToDatabase.runQuery(
                        url,
                        body,
                        method,
                        apiConsumerId,
                        entities,
                        msg.getEditionId()
                );
                ds.next();
                int id = ds.getInt("id");

                ApiQueueItem item = new ApiQueueItem(id, url, body, method, apiConsumerId);
                monitor.offer(item);
            }
        }
    }

    /**
     * Example: for a Sportswik consumer with endpoint E, a match with id 42 gives
     * E/TournamentGameAPI/42. Any other consumer gets E?type=match&id=42, because %s prints the
     * enum constant's name.
     */
    private String makePutUrl(ApiTypes type, int id, ApiConsumer consumer) {
        String url = consumer.getEndPoint();

        if (consumer.isSportswik()) {
            url += getSportswikUrlTypeSuffix(type);
            url += "/" + id;
        } else {
            url += String.format("?type=%s&id=%s", type, id);
        }

        return url;
    }

    /**
     * Example: match 42 in tournament 7 gives E/TournamentGameAPI/42?tournament_id=7 for
     * Sportswik, and E?type=match&tournament_id=7&id=42 otherwise.
     */
    private String makeRemoveUrl(ApiTypes type, int id, ApiConsumer consumer, int tournamentId) {
        String url = consumer.getEndPoint();

        if (consumer.isSportswik()) {
            url += getSportswikUrlTypeSuffix(type);
            url += "/" + id;
            url += "?tournament_id=" + tournamentId;
        } else {
            url += String.format("?type=%s&tournament_id=%s&id=%s", type, tournamentId, id);
        }

        return url;
    }

    /**
     * Every constant of ApiTypes has a case here, so the empty default only applies if new
     * constants are added.
     */
    private String getSportswikUrlTypeSuffix(ApiTypes type) {
        switch (type) {
            case tournament: return "/TournamentAPI";
            case category: return "/TournamentClassAPI";
            case club: return "/TournamentClubAPI";
            case event: return "/TournamentMatchEventAPI";
            case group: return "/TournamentGroupAPI";
            case location: return "/TournamentLocationAPI";
            case match: return "/TournamentGameAPI";
            case player: return "/TournamentPlayerAPI";
            case team: return "/TournamentTeamAPI";
            case teamStaff: return "/TournamentTeamStaffAPI";
            default: return "";
        }
    }

    /**
     * Serializes a model object to JSON
     */
    private String serializeToJson(ApiModel content) {
        return gson.toJson(content);
    }

    /**
     * A send job that matches one queue row. The fields are read directly by doSend and
     * makeCacheContent.
     */
    public static class ApiQueueItem {
        int id;
        String url;
        String method;
        String body;
        int apiConsumerId;

        /**
         * Reads the same columns that addToDatabase writes, so items reloaded by init match
         * freshly queued ones.
         */
        public ApiQueueItem(DataSet ds) {
            id = ds.getInt("id");
            url = ds.getString("url");
            method = ds.getString("method");
            body = ds.getString("body");
            apiConsumerId = ds.getInt("apiConsumerId");
        }

        public ApiQueueItem(int id, String url, String body, String method, int apiConsumerId) {
            this.id = id;
            this.url = url;
            this.body = body;
            this.method = method;
            this.apiConsumerId = apiConsumerId;
        }
    }

    /**
     * Sends to that applicable consumer, and logs the event
     *
     * @param item contains apiConsumerId, method, url and body sent to consumer
     * @return success
     */
    private boolean doSend(ApiQueueItem item) {
        Logga.Debug("ApiSender", "Shall try to send " + item.method + " to " + item.url);

        // Example: a PUT and a DELETE to E/TournamentGameAPI/42 share the key
        // E/TournamentGameAPI/42 but differ in content, so they never count as repeats of each
        // other. Non-Sportswik URLs all reduce to the bare endpoint, so only an exact repeat of
        // that consumer's most recently cached send is a hit.
        String cacheKey = stripQueryString(item.url);
        String cacheContent = makeCacheContent(item);

        if (apiSenderCache.asMap().containsKey(cacheKey)) {
            String lastSent = apiSenderCache.getIfPresent(cacheKey);

            if (Util.equals(lastSent, cacheContent)) {
                Logga.Debug("ApiSender", "Api Sender Cache HIT:  " + item.method + " to " + item.url);
                // A hit is recorded as a 200 and marked done without any network call.
                logResponse.executeQuery(System.currentTimeMillis(), 200, "ApiSenderCache HIT!", item.id);
                logDone.executeQuery(System.currentTimeMillis(), item.id);
                return true;
            }
        }

        // Items whose URL starts with this prefix are marked done with a faked 200 and no request.
        if (item.url.startsWith("http://requestb.in/11dstak1")) {
            logResponse.executeQuery(System.currentTimeMillis(), 200, "Faked response", item.id);
            logDone.executeQuery(System.currentTimeMillis(), item.id);
            return true;
        }

        // Likewise, URLs containing both "solid" and "NOT SET" are completed without being sent.
        if (item.url.contains("solid") && item.url.contains("NOT SET")) {
            logResponse.executeQuery(System.currentTimeMillis(), 200, "Faked response", item.id);
            logDone.executeQuery(System.currentTimeMillis(), item.id);
            return true;
        }

        try {
            boolean result;
            ApiConsumer apiConsumer = EntityFactory.get(item.apiConsumerId, ApiConsumerImpl.class);

            String response = "-1";
            int responseCode = -1;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(item.url);
                connection = (HttpURLConnection) url.openConnection();

                // HttpURLConnection rejects PATCH as a request method, so it is sent as POST with
                // an override header.
                if (item.method.equals("PATCH")) {
                    connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
                    connection.setRequestMethod("POST");
                } else {
                    connection.setRequestMethod(item.method);
                }
                // A connect or read timeout raises SocketTimeoutException, which the handler below
                // records as code 400.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(20000);
                // Output is enabled only for a non-empty body, so DELETE items built with "" send
                // no body.
                connection.setDoOutput(item.body.length() > 0);
                connection.setDoInput(true);

                connection.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64)" +
                        " AppleWebKit/537.4 (KHTML, like Gecko) Chrome/22.0.1229.79 Safari/537.4");
                connection.setRequestProperty("Content-Type", "application/json");
                // The consumer's API key is sent under three different header names.
                connection.setRequestProperty("X-Auth", apiConsumer.getApiKey());
                connection.setRequestProperty("Authorization", "TOKEN " + apiConsumer.getApiKey());
                connection.setRequestProperty("api_key", apiConsumer.getApiKey());


                connection.setRequestProperty("Accept", "application/json");
                connection.setUseCaches(false);

                if (item.body.length() > 0) {
                    DataOutputStream os;
                    os = new DataOutputStream(connection.getOutputStream());
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

                    writer.write(item.body);
                    writer.close();

                    os.flush();
                    os.close();
                }

                // For an HTTP status of 400 or more, getInputStream throws. Control then goes to
                // the generic catch, which reads the error stream and the real status.
                InputStream stream = connection.getInputStream();
                response = Util.readStream(stream);

                responseCode = connection.getResponseCode();
            } catch (SocketTimeoutException e) {
                Logga.Crash(e);
                response = e.getMessage();
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                response += "\n" + sw.toString();
                responseCode = 400;
            } catch (Exception e) {
                response = e.getMessage();
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                response += "\n" + sw.toString();
                try {
                    InputStream stream = connection.getErrorStream();
                    response = Util.readStream(stream) + "\n" + response;
                    responseCode = connection.getResponseCode();
                } catch (Exception e2) {
                    responseCode = 999;
                }
            }

            // Every real attempt is logged, whatever its outcome, before success is decided.
            logResponse.executeQuery(System.currentTimeMillis(), responseCode, response, item.id);
            // For SolidTango and Streamify consumers, every outcome counts as delivered, including
            // 400 and 999. Their items are therefore never retried, and their response goes to the
            // matching handler.
            if ((responseCode >= 200 && responseCode < 300) || apiConsumer.isSolidTango() || apiConsumer.isStreamify() ) {
                logDone.executeQuery(System.currentTimeMillis(), item.id);
                result = true;

                //Cache successful transfer
                apiSenderCache.put(cacheKey, cacheContent);

                // handle confirmation responses according to apiConsumer's requirements
                try {
                    if (apiConsumer.isSolidTango()) {
                        SolidTango.handleApiResponse(response, item.method);
                    }
                    if (apiConsumer.isStreamify()) {
                        Streamify.handleApiResponse(response, item.method);
                    }
                } catch (Exception e) {
                    Logga.Crash(e);
                }

            } else if (responseCode < 400) {
                Logga.Crash(new ImportantApiException(responseCode, response, item.id));
                result = false;
            } else if (responseCode < 500) {
                Logga.Crash(new ImportantApiException(responseCode, response, item.id));
                Thread.sleep(5000);
                result = false;
            } else {
                Logga.Crash(new ImportantApiException(responseCode, response, item.id));
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                result = false;
            }

            // A short pause after every real attempt spaces out consecutive requests to the same
            // consumer.
            Thread.sleep(20);

            return result;
        } catch (Exception e) {
            Logga.Crash(e);
            try {
                Thread.sleep(20000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Example: "PUT E/TournamentGameAPI/42 {...}". The method, full URL and body must all match
     * for a cache hit.
     */
    private static String makeCacheContent(ApiQueueItem item) {
        return item.method + ' ' + item.url + ' ' + item.body;
    }

    /**
     * Example: "E/TournamentGameAPI/42?tournament_id=7" becomes "E/TournamentGameAPI/42", and a
     * URL without "?" is returned unchanged.
     */
    private static String stripQueryString(String url) {
        if (url.contains("?")) {
            return url.substring(0, url.indexOf('?'));
        }

        return url;
    }
}
