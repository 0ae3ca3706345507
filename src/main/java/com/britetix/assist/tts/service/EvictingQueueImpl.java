package com.britetix.assist.tts.service;

import java.util.ArrayList;

/*
* Queue implementation that evicts the oldest item from the front when max capacity is exceeded
* Enables only "add to end" "remove from front" as per queue.
*/
public class EvictingQueueImpl<T> implements EvictingQueue<T> {

    private int maxSize;
    private ArrayList<T> items;

    public EvictingQueueImpl(int maxSize) {
        this.maxSize = maxSize;
        items = new ArrayList<T>();
    }

    /**
     * Once the size passes maxSize the head is dropped. With maxSize 3 holding a,b,c, queueing d
     * leaves b,c,d.
     */
    public boolean queue(T o) {
        boolean result = items.add(o);
        if (items.size() > maxSize) {
            items.remove(0);
        }
        return result;
    }

    /**
     * Throws IndexOutOfBoundsException when empty, so check isEmpty first.
     */
    public T dequeue() {
        return items.remove(0);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public int size() {
        return items.size();
    }
}
