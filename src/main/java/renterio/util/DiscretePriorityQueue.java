/*
 * A queue of QueueItems grouped by integer priority, served lowest number first and, within one
 * priority, in arrival order. The TreeMap keeps priorities ascending, and each LinkedHashSet keeps
 * one priority's items in insertion order without duplicates. The ranged peek, poll and isEmpty
 * restrict service to a band of priorities.
 */
package renterio.util;

import java.util.AbstractQueue;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TreeMap;

import renterio.util.GUI.RunnableMonitor.QueueItem;

public class DiscretePriorityQueue extends AbstractQueue<QueueItem>{

    private Map<Integer, java.util.LinkedHashSet<QueueItem>> queues = new TreeMap<Integer, java.util.LinkedHashSet<QueueItem>>();

    @Override
    public boolean offer(QueueItem e) {
        // Buckets are created on demand and never removed, so later scans skip empty ones.
        if (!queues.containsKey(e.priority)) {
            queues.put(e.priority, new LinkedHashSet<QueueItem>());
        }
        // An item equal to one already queued is not added again and keeps its first position;
        // true is returned either way.
        queues.get(e.priority).add(e);
        return true;
    }

    @Override
    public void clear() {
        queues.clear();
        
    }

    @Override
    public boolean remove(Object e) {
        if (e instanceof QueueItem) {
            QueueItem item= (QueueItem) e;
            if (queues.containsKey(item.priority)) {
                // Only the bucket of the item's current priority is searched, so the priority must
                // not change while the item is queued.
                return queues.get(item.priority).remove(item);
            }
        }
        return false;
    }

    @Override
    public QueueItem peek() {
        for (LinkedHashSet<QueueItem> queue : queues.values()) {
            if (!queue.isEmpty()) {
                return queue.iterator().next();
            }
        }
        return null;
    }

    @Override
    public QueueItem poll() {
        for (LinkedHashSet<QueueItem> queue : queues.values()) {
            if (!queue.isEmpty()) {
                QueueItem item = queue.iterator().next();
                queue.remove(item);
                return item;
            }
        }
        return null;
    }

    @Override
    public Iterator<QueueItem> iterator() {
        final Iterator<LinkedHashSet<QueueItem>> queueIterator = queues.values().iterator();
        return new Iterator<QueueItem>() {
            Iterator<QueueItem> queue = null;
            
            @Override
            public boolean hasNext() {
                // Moves past empty buckets until one has an item left.
                while (queue == null || !queue.hasNext()) {
                    if (queueIterator.hasNext())
                        queue = queueIterator.next().iterator();
                    else
                        return false;
                }
                return true;
            }

            @Override
            public QueueItem next() {
                // next returns null after the last item instead of throwing.
                while (queue == null || !queue.hasNext()) {
                    if (queueIterator.hasNext())
                        queue = queueIterator.next().iterator();
                    else
                        return null;
                }
                return queue.next();
            }

            @Override
            public void remove() {
                throw new RuntimeException("Not implemented!");
            }
        };
    }

    @Override
    public int size() {
        int size = 0;
        for (LinkedHashSet<QueueItem> queue : queues.values()) {
            size += queue.size();
        }
        return size;
    }

    public boolean isEmpty(int priorityLimit, int priorityTop) {
        return peek(priorityLimit, priorityTop) == null;
    }

    /**
     * Considers only priorities from priorityTop to priorityLimit inclusive; with items at 1, 3
     * and 5, a top of 2 and a limit of 4 yield the first item at 3.
     */
    public QueueItem peek(int priorityLimit, int priorityTop) {
        for (Integer priority : queues.keySet()) {
            // Keys arrive in ascending order, so the first key above the limit ends the scan.
            if (priority > priorityLimit)
                break;
            if (priority < priorityTop)
                continue;
            LinkedHashSet<QueueItem> queue = queues.get(priority);
            if (!queue.isEmpty())
                return queue.iterator().next();
        }
        return null;
    }

    public QueueItem poll(int priorityLimit, int priorityTop) {
        for (Integer priority : queues.keySet()) {
            if (priority > priorityLimit)
                break;
            if (priority < priorityTop)
                continue;
            LinkedHashSet<QueueItem> queue = queues.get(priority);
            if (!queue.isEmpty()) {
                QueueItem item = queue.iterator().next();
                queue.remove(item);
                return item;
            }
        }
        return null;
    }
}
