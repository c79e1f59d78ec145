/*
 * Coalesces repeated start calls into finish runs on the SWT display thread. While a run is
 * pending or executing, a further start only sets queuedFinish, and the scheduled loop keeps
 * calling finish until no request is left.
 */
package renterio.async;

import common.log.Logga;

public abstract class AsyncFinisher {

    private Object finishLock = new Object();
    private boolean updating = false;
    private boolean queuedFinish = false;

    public abstract void finish();

    public void start() {
        synchronized (finishLock) {
            if (updating) {
                queuedFinish = true;
                return;
            } else {
                Logga.Debug("Finisher", "Queueing async finish");
                queuedFinish = true;
                updating = true;
            }
        }
        new ASyncRunnable() {
            @Override
            public void run() {
                // The outer check catches a start that arrives after the inner loop ends but
                // before updating is cleared.
                while (queuedFinish) {
                    while (queuedFinish) {
                        queuedFinish = false;

                        finish();
                        Logga.Debug("Finisher", "Finished once");
                    }
                    Logga.Debug("Finisher", "Setting update to false");
                    updating = false;
                }
            }
        };
    }
}
