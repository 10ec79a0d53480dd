// Stand-in for the BadgeView library (not served here): draws the badge (number in a circle) in the target view's overlay.
package q.rorbin.badgeview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View

class QBadgeView(context: Context?) : View(context), Badge {
    private val density = getContext().resources.displayMetrics.density
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        textSize = 11 * density
    }
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFE84E40.toInt() }
    private var padding = 4 * density
    private var offsetX = 1 * density
    private var offsetY = 1 * density
    private var badgeGravity = Gravity.END or Gravity.TOP
    private var target: View? = null
    private val layoutListener = View.OnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
        overlayDrawable.setBounds(0, 0, v.width, v.height)
    }

    private val overlayDrawable = object : Drawable() {
        override fun draw(canvas: Canvas) = drawBadge(canvas, bounds.width().toFloat(), bounds.height().toFloat())
        override fun setAlpha(alpha: Int) {}
        override fun setColorFilter(colorFilter: ColorFilter?) {}
        @Suppress("OVERRIDE_DEPRECATION")
        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }

    override var badgeNumber: Int = 0
        set(value) {
            field = value
            refresh()
        }

    override fun setBadgeNumber(number: Int): Badge = apply { badgeNumber = number }

    /**
     * The badge is drawn in the target's view overlay and the target stays where it is. The
     * library instead takes the target out of its parent and puts the target and the badge into a
     * new container in its place.
     */
    override fun bindTarget(target: View): Badge = apply {
        this.target?.let {
            it.overlay.remove(overlayDrawable)
            it.removeOnLayoutChangeListener(layoutListener)
        }
        this.target = target
        overlayDrawable.setBounds(0, 0, target.width, target.height)
        target.overlay.add(overlayDrawable)
        target.addOnLayoutChangeListener(layoutListener)
        refresh()
    }

    override fun setBadgeTextSize(size: Float, isDpValue: Boolean): Badge =
        apply { textPaint.textSize = px(size, isDpValue); refresh() }

    override fun setBadgePadding(padding: Float, isDpValue: Boolean): Badge =
        apply { this.padding = px(padding, isDpValue); refresh() }

    override fun setGravityOffset(offsetX: Float, offsetY: Float, isDpValue: Boolean): Badge = apply {
        this.offsetX = px(offsetX, isDpValue)
        this.offsetY = px(offsetY, isDpValue)
        refresh()
    }

    override fun setBadgeBackgroundColor(color: Int): Badge = apply { backgroundPaint.color = color; refresh() }

    override fun setBadgeGravity(gravity: Int): Badge = apply { badgeGravity = gravity; refresh() }

    private fun px(value: Float, isDpValue: Boolean) = if (isDpValue) value * density else value

    private fun refresh() {
        target?.invalidate()
        invalidate()
    }

    private fun label() = if (badgeNumber > 99) "99+" else badgeNumber.toString()

    /** Draws the badge inside a box of the given size, placed by gravity and offsets; nothing for 0. */
    private fun drawBadge(canvas: Canvas, width: Float, height: Float) {
        if (badgeNumber == 0) return
        val text = if (badgeNumber > 0) label() else ""
        val fm = textPaint.fontMetrics
        val textHeight = fm.descent - fm.ascent
        val h = if (badgeNumber > 0) textHeight + 2 * padding else padding * 2
        val w = maxOf(h, textPaint.measureText(text) + 2 * padding)
        val horizontal = Gravity.getAbsoluteGravity(badgeGravity, layoutDirection) and Gravity.HORIZONTAL_GRAVITY_MASK
        val left = when (horizontal) {
            Gravity.LEFT -> offsetX
            Gravity.CENTER_HORIZONTAL -> (width - w) / 2
            else -> width - w - offsetX
        }
        val top = when (badgeGravity and Gravity.VERTICAL_GRAVITY_MASK) {
            Gravity.BOTTOM -> height - h - offsetY
            Gravity.CENTER_VERTICAL -> (height - h) / 2
            else -> offsetY
        }
        canvas.drawRoundRect(left, top, left + w, top + h, h / 2, h / 2, backgroundPaint)
        canvas.drawText(text, left + w / 2, top + h / 2 - (fm.ascent + fm.descent) / 2, textPaint)
    }

    override fun onDraw(canvas: Canvas) {
        drawBadge(canvas, width.toFloat(), height.toFloat())
    }
}
