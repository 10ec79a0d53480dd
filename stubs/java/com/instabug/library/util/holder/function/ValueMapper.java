// Stand-in for the Instabug SDK (not served here): turns a held value into another.
package com.instabug.library.util.holder.function;

public interface ValueMapper<T, N> {
    N map(T value);
}
