/*
 * Queue contract: add to the end, remove from the front, emptiness check and size.
 */
package com.britetix.assist.tts.service;

interface EvictingQueue<E> {
    public boolean queue(E e);
    public E dequeue();
    public boolean isEmpty();

    public int size();
}
