/*
 * Adapts the task-side listener interface to a ClientTaskListener bound to one task. Results
 * passed to notify are forwarded together with that task, while lock, unlock and both login
 * variants are only logged at debug level and otherwise ignored.
 */
package common.client;

import common.log.Logga;
import common.server.SocketThread;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

/**
 * A task listener that passes results on to a {@link ClientTaskListener}
 * 
 * 
 */
public class PipedTaskListener implements TaskListener {

    private ClientTaskListener listener;
    private Task task;

    public PipedTaskListener(ClientTaskListener listener, Task task) {
        this.listener = listener;
        this.task = task;
    }

    @Override
    public void lock() {
        Logga.Debug("Client", "Call to PipedTaskListener lock() ignored");
    }

    @Override
    public void login(int userId, SocketThread.ClientTypes type) {
        Logga.Debug("Client", "Call to PipedTaskListener login(" + userId + ") ignored");
    }

    @Override
    public void login(SocketThread.ClientTypes type) {
        Logga.Debug("Client", "Call to PipedTaskListener login(" + type + ") ignored");
    }

    @Override
    public void notify(TaskResult tr) throws Exception {
        // With no client listener the result is silently dropped, and the boolean the client
        // listener returns is not used.
        if (listener != null) {
            listener.notify(task, tr);
        }
    }

    @Override
    public void unlock() {
        Logga.Debug("Client", "Call to PipedTaskListener unlock() ignored");
    }

}
