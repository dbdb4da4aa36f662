package welredex.common.util;

import java.util.LinkedList;

/**
 * A first-in first-out queue that several threads may share.
 */
public class FIFOQueue {
    private LinkedList items = new LinkedList();

    public synchronized void enqueue(Object item) {
        items.addLast(item);
    }

    /**
     * Returns the oldest item without removing it, or null when the queue is empty.
     */
    public synchronized Object peek() {
        return items.isEmpty() ? null : items.getFirst();
    }

    /**
     * Removes and returns the oldest item, or null when the queue is empty.
     */
    public synchronized Object dequeue() {
        return items.isEmpty() ? null : items.removeFirst();
    }

    public synchronized boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * The number of items in the queue now.
     */
    public synchronized int totalEnqueued() {
        return items.size();
    }
}
