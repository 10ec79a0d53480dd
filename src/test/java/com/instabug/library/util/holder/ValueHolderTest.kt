/*
 * Checks that apply runs each transform on the same holder and replaces its value, while map and
 * consume only read that value.
 */
package com.instabug.library.util.holder

import com.instabug.library.util.holder.function.ValueConsumer
import com.instabug.library.util.holder.function.ValueMapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class ValueHolderTest {

    @Test
    fun applyReplacesTheValueInPlaceWhileMapAndConsumeOnlyRead() {
        val holder = ValueHolder.of(2)
        // The value 2 becomes 3 after adding 1, then 30 after multiplying by 10; each apply
        // returns the holder itself.
        assertSame(holder, holder.apply(ValueTransform { it + 1 }).apply(ValueTransform { it * 10 }))
        assertEquals("30", holder.map(ValueMapper<Int, String> { it.toString() }))
        var seen: Int? = null
        holder.consume(ValueConsumer { seen = it })
        assertEquals(listOf(30, 30), listOf(seen, holder.getValue()))
    }
}
