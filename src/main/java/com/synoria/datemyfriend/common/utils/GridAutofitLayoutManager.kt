/*
 * A GridLayoutManager that derives its span count from the free space across its cross axis
 * divided by a fixed column width. Both constructors start with one span and only store the width.
 * The real count is computed lazily in onLayoutChildren, once the view has a size, and is cached
 * until setColumnWidth supplies a different width.
 */
package com.synoria.datemyfriend.common.utils

import android.content.Context
import android.util.TypedValue

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlin.math.max

class GridAutofitLayoutManager : GridLayoutManager{

    private var columnWidth = 0
    private var needsSpanRecalculation = true

    // The real span count is computed from the column width on layout
    constructor(context: Context, columnWidth : Int) : super(context, 1)
    {
        setColumnWidth(resolveColumnWidth(context, columnWidth))

    }

    constructor(context: Context, columnWidth : Int, orientation : Int, reverseLayout : Boolean) : super(context, 1, orientation, reverseLayout)
    {
        setColumnWidth(resolveColumnWidth(context, columnWidth))
        
    }

    private fun resolveColumnWidth(context: Context, columnWidth : Int) : Int
    {
        return when
        {
            columnWidth <= 0 ->
            {
                // Non-positive widths fall back to 48dp in pixels, for example 96 px at density
                // 2.0.
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    48f,
                    context.resources.displayMetrics).toInt()
            }
            else -> columnWidth
        }
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {

        // Recomputation runs only when the flag is set. A later change in view size alone does not
        // reset it.
        if (needsSpanRecalculation && columnWidth > 0)
        {
            val totalSpaceInPixels = when (orientation)
            {
                // A vertical grid places its columns across the width, and a horizontal grid
                // places them down the height.
                VERTICAL -> width - paddingRight - paddingLeft
                else -> height - paddingTop - paddingBottom
            }

            // For example, 1080 px of space with 300 px columns gives 3 spans. A column wider than
            // the space yields 0, which is raised to 1.
            spanCount = max(1, totalSpaceInPixels / columnWidth)


            this.needsSpanRecalculation = false
        }

        super.onLayoutChildren(recycler, state)
    }

    fun setColumnWidth(newColumnWidth : Int)
    {
        // Non-positive or unchanged widths are ignored, so the cached span count stays valid.
        if (newColumnWidth > 0 && newColumnWidth != columnWidth)
        {
            columnWidth = newColumnWidth
            needsSpanRecalculation = true
            return
        }

        return
    }
}
