/*
 * Sorts viewer elements by Weight values that a Monitor computes through the GUI.rm queue and
 * caches, so compare uses a cached or default weight and never waits. When a batch of computations
 * changes any weight, an AsyncFinisher schedules one viewer refresh on the display thread, which
 * sorts again with the new weights.
 */
package renterio.async;

import common.sort.Weight;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWTException;

public class AsyncSorter extends ViewerSorter {

    private class WeightMonitor extends Monitor<Weight> {

        private AsyncFinisher finisher = new AsyncFinisher() {
            @Override
            public void finish() {
                AsyncSorter.this.finish();
            }
        };

        public WeightMonitor() {
            super(new Weight());
        }

        @Override
        protected Weight create(Object object) {
            return getWeight(object);
        }

        @Override
        protected void finish(boolean hasChanged) {
            if (hasChanged) {
                finisher.start();
            }
        }

        @Override
        protected Weight init(Object object, MonitorCallback<? super Weight> callback) {

            // A subclass can supply a weight at once through init(Object). When it returns
            // non-null, no computation is queued and nothing is stored, so every later compare
            // asks init again. When it returns null, a computation is queued and an empty Weight
            // is used meanwhile.
            Weight defaultValue = AsyncSorter.this.init(object);

            if (defaultValue == null) {
                defaultValue = super.init(object, callback);
            }

            return defaultValue;
        }

    }

    protected WeightMonitor monitor = new WeightMonitor();

    private StructuredViewer viewer;

    public int compare(Viewer viewer, Object e1, Object e2) {
        this.viewer = (StructuredViewer) viewer;

        Weight w1 = monitor.retrieve(e1);
        Weight w2 = monitor.retrieve(e2);

        return w1.compareTo(w2);
    }

    public void setPriority(int priority) {
        monitor.setPriority(priority);
    }

    /**
     * Override to compute an element's weight; the default returns a new empty Weight for every
     * element.
     */
    public Weight getWeight(Object object) {
        return new Weight();
    }

    public void finish() {
        try {
            // viewer is set by compare, so finish relies on compare having run. The refresh is
            // skipped once the control is disposed.
            if (!viewer.getControl().isDisposed()) {
                viewer.refresh(false);
            }
        } catch (SWTException e) {
        }
    }

    public Weight init(Object object) {
        return null;
    }

    public void clear() {
        monitor.clear();
    }

}
