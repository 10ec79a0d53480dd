// Stand-in for the Instabug SDK (not served here): takes a held value.
package com.instabug.library.util.holder.function;

public interface ValueConsumer<T> {
    void accept(T value);
}
