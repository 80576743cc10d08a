package com.belrito.util;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A thread-safe pool of reusable objects shared by worker threads.
 */
public class Pool<T>
{
    private final ConcurrentLinkedQueue<T> items = new ConcurrentLinkedQueue<T>();

    /**
     * Takes an object out of the pool.
     * @return a pooled object, or null when the pool is empty
     */
    public T borrow()
    {
        return items.poll();
    }

    /**
     * Puts an object back into the pool for reuse.
     */
    public void recycle(T item)
    {
        if (item != null)
        {
            items.offer(item);
        }
    }
}
