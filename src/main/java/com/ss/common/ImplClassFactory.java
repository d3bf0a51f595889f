package com.ss.common;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Yields the implementations of a type that are registered for java.util.ServiceLoader, that is
 * in a META-INF/services/ file named after the type.
 */
public class ImplClassFactory<T> implements Iterator<T> {
    private final Iterator<T> iterator;

    public ImplClassFactory(Class<T> type) {
        iterator = ServiceLoader.load(type).iterator();
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public T next() {
        return iterator.next();
    }
}
