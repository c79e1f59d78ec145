/*
 * Adapts task results received by a client to a ProgressListener: progress commands are replayed
 * onto it, and every other result goes to a new CacheClientListener.
 */
package common.task;

import common.ProgressListener;
import common.cache.CacheClientListener;
import common.client.ClientTaskListener;

public class ClientTaskProgressListener implements ClientTaskListener {
    private ProgressListener listener;

    public ClientTaskProgressListener(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean notify(Task task, TaskResult result) {
        if (result instanceof TaskProgressListener.ProgressTaskResult) {
            TaskProgressListener.ProgressTaskResult ptr = (TaskProgressListener.ProgressTaskResult) result;
            ptr.apply(listener);
            // Progress results are consumed here and never reach the cache listener.
            return true;
        }
        return new CacheClientListener().notify(task, result);
    }

    @Override
    public boolean handleException(Task task, Exception e) {
        // No exception is handled here.
        return false;
    }
}
