// Stand-in for the bkotlin library (not served here): a small DSL that builds a SpannableStringBuilder.
package com.bixlabs.bkotlin

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View

/** A run of text and nested spans; [style] (if any) covers the whole run once built. */
class Span internal constructor(private val style: Any?) {
    private val parts = mutableListOf<Any>()

    operator fun String.unaryPlus() {
        parts.add(this)
    }

    fun clickable(
        onClickListener: (View) -> Unit,
        updateDrawState: (TextPaint?) -> Unit = {},
        init: Span.() -> Unit
    ): Span {
        val drawState = updateDrawState
        val clickSpan = object : ClickableSpan() {
            override fun onClick(widget: View) = onClickListener(widget)

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                drawState(ds)
            }
        }
        return child(clickSpan, init)
    }

    fun foregroundColor(color: Int, init: Span.() -> Unit): Span = child(ForegroundColorSpan(color), init)

    private fun child(style: Any, init: Span.() -> Unit): Span = Span(style).apply(init).also { parts.add(it) }

    fun build(): SpannableStringBuilder = SpannableStringBuilder().also { appendTo(it) }

    private fun appendTo(builder: SpannableStringBuilder) {
        val start = builder.length
        for (part in parts) {
            if (part is Span) part.appendTo(builder) else builder.append(part as CharSequence)
        }
        if (style != null) builder.setSpan(style, start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}

fun span(init: Span.() -> Unit): Span = Span(null).apply(init)
