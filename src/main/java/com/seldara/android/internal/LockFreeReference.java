package com.seldara.android.internal;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A value made on first use from the argument of that use; later uses get the same value.
 */
public final class LockFreeReference<T, A> {
    private final AtomicReference<T> mValue = new AtomicReference<>();
    private final Factory<T, A> mFactory;

    public LockFreeReference(Factory<T, A> factory) {
        mFactory = factory;
    }

    public T get(A argument) {
        T value = mValue.get();
        if (value == null) {
            // Two threads may both build one; the first stored wins.
            mValue.compareAndSet(null, mFactory.create(argument));
            value = mValue.get();
        }
        return value;
    }

    public interface Factory<T, A> {
        T create(A argument);
    }
}
