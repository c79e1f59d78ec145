/*
 * Maintains an encrypted socket session to the cup server, over which tasks are sent and their
 * results awaited. open performs an RSA-wrapped AES key exchange, then starts a reader thread that
 * decrypts each incoming TaskResult into the Monitor and a keep-alive thread that pings every five
 * seconds. runUnhandled sends a task and blocks in Monitor.get until a result with the task's id
 * arrives, restarting through the listener on failures. A watchdog thread fails tasks whose
 * deadline has passed, and a ping failure triggers closeKillnReopen, which reconnects through the
 * ClientConnector and fails every waiting task.
 */
package common.client;

import common.Util;
import common.cache.CacheManager;
import common.context.ClientContext;
import common.context.Context;
import common.intercom.IntercomManager;
import common.log.Logga;
import common.task.FailedTaskResult;
import common.task.Task;
import common.task.TaskManager;
import common.task.TaskResult;
import common.task.login.LoginResult;
import common.task.login.LoginTask;
import common.task.login.SessionLoginTask;
import common.translation.TranslationManager;

import db.task.RunQueryTask;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.TimeoutException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SealedObject;
import javax.crypto.SecretKey;

import modules.EntityFactory;
import modules.common.iface.User;
import modules.common.impl.UserImpl;

public class Client {

    /**
     * Written by ping in the position where send writes a task id, with no sealed object following
     * it.
     */
    public static int PING = 0;

    /**
     * Daemon thread that every ten seconds logs memory use in megabytes (bytes divided by 1000
     * twice), dumps the main stack trace in a client context, and lets the monitor fail timed-out
     * tasks while the client is open.
     */
    private class WatchDog extends Thread {

        public WatchDog() {
            super("Watchdog");
            setDaemon(true);
        }

        @Override
        public void run() {
            while (true) {
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Check runtime
                Logga.Debug("Client",
                        String.format("Runtime with %s allocated, %s free and %s max",
                                Runtime.getRuntime().totalMemory() / 1000 / 1000,
                                Runtime.getRuntime().freeMemory() / 1000 / 1000,
                                Runtime.getRuntime().maxMemory() / 1000 / 1000));
                // Only a ClientContext can print its main thread's stack trace, so other contexts
                // skip this step.
                if (Context.getContext() instanceof ClientContext) {
                    ((ClientContext) Context.getContext()).printMainStackTrace();
                }

                // Check tasks
                if (open)
                    monitor.watch();
            }
        }
    }

    /**
     * Daemon thread that reads from the input stream set up by the handshake; each object is a
     * SealedObject opened with the shared AES decrypt cipher into a TaskResult and handed to the
     * monitor, which wakes the waiting caller.
     */
    private class ReadThread extends Thread {

        /**
         * Set by close so a reader from an earlier connection stops looping once its current read
         * returns, while open is shared by every thread.
         */
        private boolean closed;

        public ReadThread() {
            setDaemon(true);
        }

        public void close() {
            closed = true;
        }

        /**
         * This thread receives task results from the server.
         */
        @Override
        public void run() {
            while (open && !closed)
                try {
                    SealedObject so = (SealedObject) in.readObject();
                    TaskResult result = (TaskResult) so.getObject(decrypt);
                    monitor.add(result);
                } catch (InvalidObjectException e) {
                    // A stream error naming the Taints class is logged and reading continues; any
                    // other error interrupts the keep-alive thread, whose sleep then throws and
                    // runs the reconnect path, and this thread pauses twenty seconds before
                    // checking its flags again.
                    if (e.getMessage().contains("common.cache.Taints")) {
                        Logga.Debug("Client", "Unknown taint: " + e.getMessage());
                    } else {
                        Logga.Debug("Client", "ReadThread caused " + e.getMessage() + ", closing down...");
                        Logga.Crash(e);
                        keepAlive.interrupt();
                        try {
                            Thread.sleep(20000);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    // Same path as a non-taint stream error: wake keep-alive into reconnecting,
                    // then wait twenty seconds before the loop condition is checked.
                    Logga.Debug("Client", "ReadThread caused " + e.getMessage() + ", closing down...");
                    Logga.Crash(e);
                    keepAlive.interrupt();
                    try {
                        Thread.sleep(20000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
        }
    }

    /**
     * Waits thirty seconds after connecting, then pings every five seconds; any exception,
     * including an interrupt sent by the read thread, ends the loop and triggers a full reconnect.
     */
    private class KeepAlive extends Thread {

        private boolean closed;

        public KeepAlive() {
            super("Keep-Alive");
            setDaemon(true);
        }

        public void close() {
            closed = true;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(30000);
                while (open & !closed) {
                    Logga.Debug("Ping", "Client ping!");
                    ping();
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException interrupted) {
                        // The interrupt is rethrown so it reaches the outer catch and reconnects,
                        // rather than merely cutting the pause short.
                        throw interrupted;
                    }
                }
            } catch (Exception e) {
                Logga.Debug("Client", "Ping caused " + e.getMessage() + " => close, kill all and rebuild...");
                closeKillnReopen(e);
            }
        }
    }

    /**
     * Meeting point between the read thread, the watchdog and callers of runUnhandled, keyed by
     * task id; the public methods are synchronized on this object, so wait and notifyAll share one
     * lock.
     */
    private class Monitor {

        /**
         * Results received per task id in arrival order; one task can receive several unfinished
         * results before a finished one.
         */
        private Map<Integer, Queue<TaskResult>> replies = new HashMap<>();
        /**
         * Deadline in epoch milliseconds for each task id blocked in get, or 0 for no timeout.
         */
        private Map<Integer, Long> waiting = new HashMap<>();

        public synchronized void add(TaskResult result) {
            replies(result.id).offer(result);
            notifyAll();
        }

        /**
         * A deadline of 0 never expires; e.g. a task waiting since 1000 ms with timeout 500 has
         * deadline 1500, and any check after that queues a FailedTaskResult for it and wakes the
         * waiter.
         */
        public synchronized void watch() {
            long now = System.currentTimeMillis();
            for (Integer key : waiting.keySet()) {
                int id = key;
                long time = waiting.get(id);
                if ((time > 0) && (time < now)) {
                    // At least one task has timed out!
                    logThreads();
                    Logga.Debug("Client", "Watchdog timeout! Killing id " + id + " with time: " + time);
                    TimeoutException e = new TimeoutException("No response to task from server!");
                    Logga.Crash(e);
                    replies(id).add(new FailedTaskResult(e));
                    notifyAll();
                }
            }
        }

        /**
         * Writes every live thread's state and stack to a new watchdog_ file named by the current
         * milliseconds in the working directory; if the file cannot be created this is only
         * reported on stderr.
         */
        private void logThreads() {
            Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();
            try {
                PrintWriter pw = new PrintWriter("watchdog_" + System.currentTimeMillis() + ".log");
                for (Thread t : threads.keySet()) {
                    pw.println();
                    pw.println("===========================");
                    pw.println(t + " (" + t.getState() + ")");
                    StackTraceElement[] stack = threads.get(t);
                    for (StackTraceElement el : stack)
                        pw.println("\t" + el);
                }
                pw.flush();
                pw.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        /**
         * Creates the queue on first use, so add, watch and kill can deliver before or after the
         * caller starts waiting; it has no lock of its own and is called from the synchronized
         * methods.
         */
        private Queue<TaskResult> replies(int id) {
            if (!replies.containsKey(id))
                replies.put(id, new LinkedList<TaskResult>());
            return replies.get(id);
        }

        /**
         * Registers the deadline, waits until this id's queue is non-empty, then takes the oldest
         * result; the waiting entry is removed before returning and put back by the next get for a
         * later result.
         */
        public synchronized TaskResult get(Task task, long timeout) {
            int id = task.id;

            // E.g. a timeout of 30000 requested at time T stores T + 30000, while a timeout of 0
            // stores 0, which watch ignores.
            waiting.put(id, timeout == 0 ? 0 : System.currentTimeMillis() + timeout);
            try {
                // Looping on the queue guards against wakeups meant for other ids, since notifyAll
                // wakes every waiter.
                while (replies(id).isEmpty())
                    wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Attach the task to a FailedTaskResult
            Queue<TaskResult> list = replies.get(id);
            // Failures created by watch or kill carry no task, so the task is attached before
            // assemble runs.
            TaskResult result = list.poll();
            if (result instanceof FailedTaskResult)
                ((FailedTaskResult) result).setTask(task);

            // Assemble the result
            result.assemble();

            // List empty?
            result.lonely = list.isEmpty();

            // Cleanup
            waiting.remove(id);
            // The queue is kept while results remain, so the next get returns them without
            // waiting; lonely above tells the caller whether any were left.
            if (list.isEmpty())
                replies.remove(id);

            return result;
        }

        /**
         * Queues a failure for every id still registered as waiting, so blocked callers wake and
         * either rethrow or restart through their listener.
         */
        public synchronized void kill(Exception e) {
            for (Integer key : waiting.keySet()) {
                int id = key;
                Logga.Debug("Client", "Killing id " + id);
                replies(id).add(new FailedTaskResult(e));
            }
            notifyAll();
        }
    }

    /**
     * Volatile because the connecting thread sets it while the reader, keep-alive and watchdog
     * threads read it.
     */
    private volatile boolean open = false;
    private Monitor monitor = new Monitor();

    private ReadThread readThread;
    private KeepAlive keepAlive;
    /**
     * AES session key made in handshake; encrypt seals outgoing tasks and decrypt opens incoming
     * results, and both are replaced on each new handshake.
     */
    private SecretKey key;
    private Cipher encrypt, decrypt;
    private String address;
    private int port;
    /**
     * The default connector retries open every second until it succeeds; setConnector swaps in
     * other connect behaviour.
     */
    private ClientConnector connector;
    private List<ClientListener> listeners = new ArrayList<>();

    /**
     * The watchdog starts once per client and keeps running across reconnects, since it only
     * checks the open flag.
     */
    public Client() {
        connector = new ClientConnector();

        // Start the watch dog
        new WatchDog().start();
    }

    public void setConnector(ClientConnector connector) {
        this.connector = connector;
    }

    /**
     * Stores the endpoint and lets the connector call open(), so reconnects reuse the same address
     * and port.
     */
    public boolean open(String address, int port) {
        this.address = address;
        this.port = port;
        return connector.connect(this);
    }

    public void addClientListener(ClientListener listener) {
        listeners.add(listener);
    }

    /**
     * Connects to the cup server and initiates a socket conversation on the
     * configured address and port.
     */
    public void open() throws UnknownHostException, IOException {

        // Connect to cup server
        socket = new Socket(address, port);
        // Socket-level keep-alive plus no Nagle delay, so small ping and task frames go out at
        // once.
        socket.setKeepAlive(true);
        socket.setTcpNoDelay(true);
        Logga.Debug("Client", "Opened socket to " + address + ":" + port);

        // Make handshake
        try {
            // Any handshake failure is wrapped unchecked, which the connector treats like a failed
            // connect attempt and retries.
            handshake();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Start listen thread
        open = true;
        // open is set before the threads start because both loop only while it is true.
        readThread = new ReadThread();
        readThread.start();

        // Start keep-alive thread
        keepAlive = new KeepAlive();
        keepAlive.start();

        Logga.Debug("Client", "Socket opened with keep-alive");
    }

    /**
     * The order must match the server: read its public key from an ObjectInputStream, send the AES
     * key encrypted with RSA as raw bytes, then switch both ciphers to AES and create the
     * ObjectOutputStream.
     */
    private void handshake() throws IOException, ClassNotFoundException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {

        Logga.Debug("Client", "Handshake initiated");

        OutputStream os = socket.getOutputStream();
        InputStream is = socket.getInputStream();
        in = new ObjectInputStream(is);

        // Listen for public key from server
        PublicKey key_public = (PublicKey) in.readObject();
        Logga.Debug("Client", "Public key recieved");

        // Make AES key
        KeyGenerator keyFactory = KeyGenerator.getInstance("AES");
        // A 128-bit key is 16 bytes, which RSA encrypts in a single doFinal call.
        keyFactory.init(128);
        key = keyFactory.generateKey();

        // Encrypt AES key with public key
        encrypt = Cipher.getInstance("RSA");
        encrypt.init(Cipher.ENCRYPT_MODE, key_public);
        byte[] bytes = encrypt.doFinal(key.getEncoded());

        // Send secret AES key encoded by recieved public key
        os.write(bytes);
        os.flush();
        Logga.Debug("Client", "Secret key sent");

        // Set encryption to use the secret AES key
        encrypt = Cipher.getInstance("AES");
        encrypt.init(Cipher.ENCRYPT_MODE, key);
        decrypt = Cipher.getInstance("AES");
        decrypt.init(Cipher.DECRYPT_MODE, key);

        // Create client-server socket communication
        out = new ObjectOutputStream(os);

        Logga.Debug("Client", "Handshake complete");
    }

    /**
     * Called from keep-alive after a ping failure; the open check lets only a client that is still
     * open reconnect. Listeners hear of the disconnect, reconnect blocks until a new session
     * opens, listeners are told, and all tasks still waiting fail with a
     * ClientReconnectedException.
     */
    private void closeKillnReopen(Exception e) {
        if (open) {
            close();
            try {
                readThread.close();
                keepAlive.close();

                for (ClientListener listener : listeners) {
                    listener.clientDisconnected(this);
                }

                Logga.Debug("Client", "Closed the readThread, the keepAlive and all clientListeners where disconnected. Trying to reconnect");

                connector.reconnect(this);
                Logga.Debug("Client", "Successfully reconnected");

                for (ClientListener listener : listeners) {
                    listener.clientReconnected(this);
                }
                Logga.Debug("Client", "Connected all clientListeners");

                // Fail all waiting tasks with a ClientReconnectedException
                monitor.kill(new ClientReconnectedException(e));

            } catch (Exception ex) {
                e.printStackTrace();
                Logga.Crash(ex);
            }
        }
    }

    /**
     * Moves the session to a new address and port, clearing all caches first so nothing cached
     * from the old server is reused; waiting tasks then fail with a RuntimeException.
     */
    public void closeKillnReopen(String address, int port) {
        if (open) {
            close();
            try {
                readThread.close();
                keepAlive.close();

                for (ClientListener listener : listeners) {
                    listener.clientDisconnected(this);
                }

                this.address = address;
                this.port = port;

                // Clear all caches before reconnecting
                CacheManager.me().clearAll();

                connector.reconnect(this);

                for (ClientListener listener : listeners) {
                    listener.clientReconnected(this);
                }
                monitor.kill(new RuntimeException("Reconnected to satellite server"));

            } catch (Exception ex) {
                ex.printStackTrace();
                Logga.Crash(ex);
            }
        }
    }

    /**
     * Only clears the flag; the threads notice it at their next loop check.
     */
    private void close() {
        open = false;
    }

    private ObjectOutputStream out;
    private ObjectInputStream in;
    private Socket socket;

    /**
     * Sends a piece of work to the cup server.
     *
     * @param task the task to perform on the server
     *
     * @throws IOException               if connection fails
     * @throws IllegalBlockSizeException if the task cannot be sealed
     */
    @SuppressWarnings("resource")
    private synchronized void send(Task task) throws IOException, IllegalBlockSizeException {
        out.writeInt(task.id);
        out.flush();
        out.reset();

        SealedObject so = new SealedObject(task, encrypt);
        out.writeObject(so);
    }

    private synchronized void ping() throws IOException, IllegalBlockSizeException {
        out.writeInt(PING);
        out.flush();
    }

    /**
     * Sends a piece of work to the server and awaits the response. The optional
     * listener is notified of results and may choose to handle an exception
     * (and restart the task) or let it be rethrown.
     *
     * @param task     a work-piece to be performed on the server
     * @param listener result and exception handler
     */
    public <T extends TaskResult> T runUnhandled(Task task, ClientTaskListener listener) throws Exception {
        // Counts failures the listener chose to restart; once it exceeds the task's maximum fail
        // count, the exception is thrown.
        int failed = 0;

        // Tasks flagged to run locally bypass the socket entirely, reporting through a
        // PipedTaskListener wrapping the caller's listener.
        if (task.shouldRunLocally()) {
            Logga.Debug("Client", "Task class " + task.getClass().getName()
                    + " is @LocalWhenDeveloping. Running locally...");
            long start = System.currentTimeMillis();
            TaskResult result = task.run(new PipedTaskListener(listener, task));
            Logga.Debug("Client", "Task " + task + " was successfully run locally ("
                    + (System.currentTimeMillis() - start) + " ms)");
            return (T) result;
        }

        // Each pass sends the task again; it repeats only after a listener-approved restart, and
        // ends with "Client closed" once the connection drops.
        while (open) {
            long start = System.currentTimeMillis();
            send(task);
            boolean restart = false;
            long timeout = task.getTimeout();
            try {
                // Collects results for one send: unfinished results go to the listener, and the
                // first finished one is returned.
                while (!restart && open) {
                    TaskResult result = monitor.get(task, timeout);

                    // Query tasks are logged only when slower than 10 ms in a developer context,
                    // or 10000000 ms otherwise; other tasks log every finished result.
                    long LOG_TIME_LIMIT = Context.getContext().isDeveloperContext() ? 10 : 10000000;
                    long time = System.currentTimeMillis() - start;
                    if (result.finished && (!(task instanceof RunQueryTask) || (time > LOG_TIME_LIMIT))) {
                        String timeStr = Util.pad(time, " ", 4) + " ms";
                        Logga.Debug("Client",
                                "Task finished after " + timeStr + ". Result: " + result + ". Task: " + task);
                    }

                    if (result instanceof FailedTaskResult) {
                        Exception e = ((FailedTaskResult) result).getException();
                        if (e instanceof TimeoutException)
                            Logga.Crash(new TimeoutException("Timeout for task: " + task));
                        if (listener != null)
                            restart = listener.handleException(task, e);
                        // E.g. with a maximum fail count of 2, the first two restarts resend, and
                        // the third failure makes failed 3 and is thrown.
                        if (!restart || (++failed > task.getMaxFailCount()))
                            throw e;
                    } else {
                        if (listener != null)
                            listener.notify(task, result);
                        if (result.finished)
                            return (T) result;
                    }
                }
            } catch (ClassNotFoundException e) {
                // If the server cannot resolve or deserialize the task class, tasks that allow it
                // run locally with the same listener.
                Logga.Debug("Client", "Task class " + task.getClass().getName() + " not found on the server");
                if (!task.canRunLocally())
                    throw e;
                TaskResult result = task.run(new PipedTaskListener(listener, task));
                Logga.Debug("Client", "Task " + task + " was successfully run locally!");
                return (T) result;
            } catch (ObjectStreamException e) {
                Logga.Debug("Client", "Task class " + task.getClass().getName() + " caused a " + e.getClass().getName()
                        + " on the server");
                if (!task.canRunLocally())
                    throw e;
                TaskResult result = task.run(new PipedTaskListener(listener, task));
                Logga.Debug("Client", "Task " + task + " was successfully run locally!");
                return (T) result;
            }
        }
        throw new RuntimeException("Client closed");
    }

    /**
     * Checks if username and password forms a valid combination and if so
     * authenticates the client to act as this user.
     *
     * @param username admins username
     * @param password admins password
     * @return if login was successful
     */
    public static boolean login(String username, String password) {
        // Runs through the task manager; on success the context user is set before the Intercom
        // notification, and a failure in that notification is only logged and does not change the
        // returned result.
        LoginResult result = (LoginResult) TaskManager.me().run(new LoginTask(username, password));
        if (result.getResult()) {
            Context.getContext().setUserId(result.getUserId());

            try {
                User user = (User) EntityFactory.get(result.getUserId(), UserImpl.class);
                // Notify Intercom
                IntercomManager.me().onUserLogin(user, TranslationManager.getLanguage());
            } catch (Exception e) {
                Logga.Crash(e);
            }

        }

        return result.getResult();
    }

    /**
     * Resume a session with a given session id. This is true if that session
     * has not expired yet.
     *
     * @param sessionId
     * @return If login was successfull.
     */
    public static boolean login(String sessionId) {
        // Unlike the password login, a resumed session only sets the context user and sends no
        // Intercom notification.
        LoginResult result = (LoginResult) TaskManager.me().run(new SessionLoginTask(sessionId));
        if (result.getResult()) {
            Context.getContext().setUserId(result.getUserId());
        }
        return result.getResult();
    }

    public boolean isOpen() {
        return open;
    }

}
