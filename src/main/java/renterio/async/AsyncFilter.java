/*
 * Wraps a JFace viewer filter so that each element's verdict is computed by a Monitor through the
 * GUI.rm queue and cached. select returns the cached verdict, or true until the first result for
 * that element arrives. When a batch of queued computations ends, the display thread refreshes the
 * viewer if any verdict changed and then calls handleFinish.
 */
package renterio.async;

import common.log.Logga;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWTException;

public class AsyncFilter extends ViewerFilter {

    private class FilterMonitor extends Monitor<Boolean> {

        public FilterMonitor() {
            super(true);
        }

        @Override
        protected Boolean create(Object object) {
            // The parent element is passed as null, so the wrapped filter must decide from the
            // element alone.
            return filter.select(viewer, null, object);
        }

        @Override
        protected void finish(final boolean hasChanged) {
            if (hasChanged) {
                new ASyncRunnable() {
                    @Override
                    public void run() {
                        try {
                            // An SWTException is ignored and any other exception is logged, so
                            // handleFinish still runs after a failed refresh.
                            viewer.refresh(false);
                        } catch (SWTException e) {

                        } catch (Exception e) {
                            Logga.Crash(e);
                        }
                        try {
                            handleFinish(hasChanged);
                        } catch (SWTException e) {

                        } catch (Exception e) {
                            Logga.Crash(e);
                        }
                    }
                };
            } else {
                new ASyncRunnable() {
                    @Override
                    public void run() {
                        handleFinish(hasChanged);
                    }
                };
            }
        }

    }

    private FilterMonitor monitor = new FilterMonitor();
    private ViewerFilter filter;
    private StructuredViewer viewer;

    public AsyncFilter(ViewerFilter filter) {
        // Unwrapping another AsyncFilter makes the monitor call the plain filter instead of
        // stacking a second asynchronous layer.
        if (filter instanceof AsyncFilter) {
            this.filter = ((AsyncFilter) filter).filter;
        } else {
            this.filter = filter;
        }
    }

    public AsyncFilter(ViewerFilter filter, int priority) {
        this(filter);
        monitor.setPriority(priority);
    }

    /**
     * Hook for subclasses, run on the display thread after each finished batch; hasChanged tells
     * whether the viewer was refreshed first.
     */
    public void handleFinish(boolean hasChanged) {

    }

    @Override
    public boolean select(Viewer viewer, Object parentElement, Object element) {
        // The viewer is stored before retrieve queues any work, because the monitor's create and
        // finish read this field.
        this.viewer = (StructuredViewer) viewer;

        return monitor.retrieve(element);
    }

}
