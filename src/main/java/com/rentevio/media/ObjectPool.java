package com.rentevio.media;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 对象池
 */
public abstract class ObjectPool<T> {
    private int capacity = 16;
    private List<T> pool;

    public ObjectPool() {
        this(16);
    }

    public ObjectPool(int capacity) {
        // A non-positive capacity keeps the default of 16.
        if (capacity > 0)
            this.capacity = capacity;
        pool = Collections.synchronizedList(new LinkedList<T>());
    }

    public void recycle(T obj) {
        // Objects beyond capacity are dropped rather than pooled.
        if (pool.size() < capacity)
            pool.add(obj);
    }

    public abstract T create();

    public T acquire() {
        // The check and the removal hold the list's lock together, so two threads cannot both
        // take the last pooled object.
        synchronized (pool) {
            if (pool.size() > 0)
                return pool.remove(0);
        }
        // An empty pool falls back to create().
        return create();
    }

    public void clear() {
        pool.clear();
    }
}
