/*
 * Monitor callback that refreshes the updated object's entry in a viewer on the SWT display thread
 * and ignores the new value itself.
 */
package renterio.async;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.StructuredViewer;

public class ViewerCallback<S> implements Monitor.MonitorCallback<S> {

    private StructuredViewer viewer;

    public ViewerCallback(StructuredViewer viewer) {
        this.viewer = viewer;
    }

    private Set<Object> running = Collections.synchronizedSet(new HashSet<Object>());

    public void handleUpdate(final Object object, final S value) {

        // Updates for an object whose refresh is already scheduled are dropped. run removes the
        // object before refreshing, so a later update schedules a new refresh.
        if (!running.contains(object)) {

            running.add(object);

            new ASyncRunnable() {
                @Override
                public void run() {
                    running.remove(object);
                    if (viewer.getControl() != null && !viewer.getControl().isDisposed() && object != null) {
                        viewer.refresh(object);
                    }
                }
            };
        }

    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof ViewerCallback<?>) {
            ViewerCallback<?> callback = (ViewerCallback<?>) object;
            return callback.viewer.equals(viewer);
        } else {
            return false;
        }
    }
}
