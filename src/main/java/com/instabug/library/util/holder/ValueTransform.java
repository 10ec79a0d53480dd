package com.instabug.library.util.holder;

/**
 * Gives the value that replaces the held one in ValueHolder.apply.
 */
public interface ValueTransform<T> {

    T transform(T value);
}
