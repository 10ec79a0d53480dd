/*
 * Mutable wrapper around one value. consume passes the value to a consumer, and map returns a
 * derived result; neither changes the held value.
 */
package com.instabug.library.util.holder;

import com.instabug.library.util.holder.function.ValueConsumer;
import com.instabug.library.util.holder.function.ValueMapper;

public class ValueHolder<T> {

    public T value;

    public ValueHolder(T value) {
        this.value = value;
    }

    public static <T> ValueHolder<T> of(T value) {
        return new ValueHolder<>(value);
    }

    /**
     * Overwrites the held value with the transform's result and returns this, so calls can chain,
     * as in of(x).apply(a).apply(b).
     */
    public ValueHolder<T> apply(ValueTransform<T> valueTransform) {

        value = valueTransform.transform(value);

        return this;
    }

    public T getValue() {
        return value;
    }

    public void consume(ValueConsumer<T> consumer) {
        consumer.accept(value);
    }

    public <N> N map(ValueMapper<T, N> mapper) {
        return mapper.map(value);
    }
}
