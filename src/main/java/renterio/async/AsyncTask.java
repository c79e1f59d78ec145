/*
 * Runs runTask through the GUI.rm queue, then runs updateGUI on the SWT display thread, so the GUI
 * step starts only after the task step returns. A task may join a named group: a static map lists
 * each group's running tasks, endTask reports when a group empties so runFinished can fire, and
 * waitForFinish blocks until a group drains. After updateGUI, setFinished marks the task done and
 * runs any runnable given to runOnFinish.
 */
package renterio.async;

import common.HashListMap;
import common.log.Logga;

import org.eclipse.swt.widgets.Display;

import renterio.util.GUI;

/**
 * Generic task to be run in background, and update the GUI when the task is
 * done. GUI runnable is not executed until the task runnable is finished.
 */
public abstract class AsyncTask {

    private class TaskRunnable implements Runnable {

        private AsyncTask owner;

        public TaskRunnable(AsyncTask owner) {
            this.owner = owner;
        }

        public void start() {

            if (groupId != null) {
                startTask(groupId, this);
            }

            // When queue returns true, the task is ended here instead of in run, and runFinished
            // fires if that emptied the group.
            if (GUI.rm.queue(priority, this)) {
                if (endTask(groupId, this)) {
                    runFinished();
                }
            }
        }

        @Override
        public void run() {
            try {
                // gui.start only schedules updateGUI; the task leaves its group later, in
                // GUIRunnable.run.
                runTask();
                gui.start();
            } catch (Exception e) {
                if (endTask(groupId, this)) {
                    runOnCrash();
                }
                Logga.Crash(e);
            } catch (OutOfMemoryError e) {
                // OutOfMemoryError is rethrown untouched. Other errors and exceptions end the task
                // and schedule runFinished on the display thread if the group is now empty.
                throw e;

            } catch (Error e) {
                if (endTask(groupId, this)) {
                    runOnCrash();
                }
                Logga.Crash(e);
            }

        }

        /**
         * Equality follows the owning task, so removing from a group's list matches by owner;
         * hashCode uses only the owner's class.
         */
        @Override
        public boolean equals(Object object) {
            if (object instanceof TaskRunnable) {
                TaskRunnable tr = (TaskRunnable) object;
                return tr.owner.equals(owner);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return owner.getClass().hashCode();
        }

    }

    private class GUIRunnable implements Runnable {

        public void start() {
            Display.getDefault().asyncExec(this);
        }

        @Override
        public void run() {
            try {
                updateGUI();
                if (groupId != null && endTask(groupId, task)) {
                    runFinished();
                }
            } catch (Exception e) {
                Logga.Crash(e);
            } finally {
                // Runs even when updateGUI throws, so the task still leaves its group and is
                // marked finished.
                AsyncTask.endTask(groupId, task);
                setFinished();
            }
        }

    }

    private void runOnCrash() {
        new ASyncRunnable() {
            @Override
            public void run() {
                runFinished();
            }
        };
    }

    private TaskRunnable task = new TaskRunnable(this);
    private GUIRunnable gui = new GUIRunnable();
    private int priority;

    protected String groupId;
    private volatile boolean finished;
    private Runnable runnableOnFinish;
    private static HashListMap<String, TaskRunnable> runningTasks = new HashListMap<String, TaskRunnable>();

    private static synchronized void startTask(String groupId, TaskRunnable runnable) {
        runningTasks.add(groupId, runnable);
    }

    /**
     * notifyAll wakes waitForFinish callers, which wait on the same class lock. Returns true and
     * drops the group key once the group's list is empty.
     */
    private static synchronized boolean endTask(String groupId, TaskRunnable runnable) {
        runningTasks.remove(groupId, runnable);
        AsyncTask.class.notifyAll();
        if (runningTasks.get(groupId).isEmpty()) {
            runningTasks.remove(groupId);
            return true;
        } else {
            Logga.Debug("AsyncTask", "Number of running tasks: " + runningTasks.get(groupId).size());
            return false;
        }
    }

    /**
     * An interrupt is swallowed and the wait goes on. Calling this on the display thread while a
     * member still awaits its updateGUI step would block the very step that ends that member.
     */
    public static synchronized void waitForFinish(String groupId) {
        while (runningTasks.containsKey(groupId) && !runningTasks.get(groupId).isEmpty()) {
            try {
                AsyncTask.class.wait();
            } catch (InterruptedException e) {

            }
        }
    }

    public AsyncTask() {
        this(GUI.PRIORITY_LONG_RUNNING);
    }

    public AsyncTask(int priority) {
        this.priority = priority;
    }

    public void start() {
        task.start();
    }

    public void start(String groupId) {
        this.groupId = groupId;
        start();
    }

    // Method to be run in background
    protected abstract void runTask();

    // Method to be run/scheduled from GUI thread after task is finished
    protected abstract void updateGUI();

    protected void runFinished() {

    }

    /**
     * While the task is unfinished, the runnable is stored for setFinished to run on the display
     * thread. Otherwise it runs at once on the caller's thread, unless a runnable was stored
     * earlier.
     */
    public void runOnFinish(Runnable runnable) {
        // Already finished
        synchronized (this) {
            if (!finished) {
                runnableOnFinish = runnable;
            }
        }

        if (runnableOnFinish == null) {
            runnable.run();
        }
    }

    private void setFinished() {
        synchronized (this) {
            finished = true;
        }

        if (runnableOnFinish != null) {
            runnableOnFinish.run();
        }
    }

}
